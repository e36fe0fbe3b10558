/*
 * Keeps the running application in a static field for code without a context, and starts the
 * player controller at process start.
 */
package com.raldefen.lwp.music.apple.application;

import android.app.Application;

import com.raldefen.lwp.music.apple.player.PlayerController;

public class DiffuseApplication extends Application {
    private static DiffuseApplication instance;

    public static DiffuseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init, so code reached from init can already use getInstance; before
        // onCreate, getInstance returns null.
        instance = this;
        PlayerController.INSTANCE.init();
    }
}
