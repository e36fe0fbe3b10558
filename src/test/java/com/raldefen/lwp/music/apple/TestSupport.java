/*
 * Helpers that start the wallpaper service under Robolectric and wait for work on the main looper
 * and the libGDX render thread. startWallpaper blocks until the player reports ready. drain waits
 * until everything already posted to the renderer has run.
 */
package com.raldefen.lwp.music.apple;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.raldefen.lwp.music.apple.player.PlayerController;
import com.raldefen.lwp.music.apple.player.ViewModelHolder;
import com.raldefen.lwp.music.apple.service.LiveWallpaperService;
import com.raldefen.lwp.music.apple.visualizer.MusicPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public final class TestSupport {
    public static ServiceController<LiveWallpaperService> startWallpaper() {
        // Reset first, so a ready flag left by an earlier test cannot end the wait early.
        ViewModelHolder.INSTANCE.getViewModel().playerReady.setValue(false);
        ServiceController<LiveWallpaperService> service = Robolectric.buildService(LiveWallpaperService.class).create();
        idleUntil(() -> Boolean.TRUE.equals(ViewModelHolder.INSTANCE.getViewModel().playerReady.getValue()));
        // The first runs after create(), so the second runs after what create() posted
        drain();
        drain();
        return service;
    }

    /**
     * Returns the controller's player, creating it if needed.
     */
    public static MusicPlayer player() {
        return PlayerController.INSTANCE.getOrCreatePlayer();
    }

    public static void drain() {
        CountDownLatch latch = new CountDownLatch(1);
        // Runnables run in posting order, so when this one counts down, everything posted before
        // it has run.
        Gdx.app.postRunnable(latch::countDown);
        idleUntil(() -> latch.getCount() == 0);
    }

    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is ten seconds from now. Each pass idles the main looper, then sleeps 5 ms
        // so other threads can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        // One last idle, then the condition must hold or the test fails with a timeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
