/*
 * Keeps one toast per process and shows it through the application context, so no activity is
 * needed.
 */
package com.raldefen.lwp.music.apple.player;

import android.widget.Toast;

import com.raldefen.lwp.music.apple.application.DiffuseApplication;

/**
 * Shows one message on screen at a time: a new message replaces the one shown.
 */
public class HudManager {
    private static final HudManager instance = new HudManager();
    private Toast toast;

    public static HudManager getInstance() {
        return instance;
    }

    public void show(String text, boolean autoDismiss) {
        // Cancelling the old toast first is what makes the newest message replace the current one
        // rather than queue behind it.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(DiffuseApplication.getInstance(), text, autoDismiss ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Always uses the short duration.
     */
    public void update(String text) {
        show(text, true);
    }
}
