package com.raldefen.lwp.music.apple;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.badlogic.gdx.Gdx;
import com.raldefen.lwp.music.apple.activity.MainActivity;
import com.raldefen.lwp.music.apple.fragment.MainFragment;
import com.raldefen.lwp.music.apple.player.PlayerController;
import com.raldefen.lwp.music.apple.player.ViewModelHolder;
import com.raldefen.lwp.music.apple.service.LiveWallpaperService;
import com.raldefen.lwp.music.apple.visualizer.MusicPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the live wallpaper as the system would, and waits until its player is ready. */
    public static ServiceController<LiveWallpaperService> startWallpaper() {
        ViewModelHolder.INSTANCE.getViewModel().playerReady.setValue(false);
        ServiceController<LiveWallpaperService> service = Robolectric.buildService(LiveWallpaperService.class).create();
        idleUntil(() -> Boolean.TRUE.equals(ViewModelHolder.INSTANCE.getViewModel().playerReady.getValue()));
        // The first runs after create(), so the second runs after what create() posted
        drain();
        drain();
        return service;
    }

    public static MusicPlayer player() {
        return PlayerController.INSTANCE.getOrCreatePlayer();
    }

    /** Waits until the render thread ran what was posted to it, then runs the main looper. */
    public static void drain() {
        CountDownLatch latch = new CountDownLatch(1);
        Gdx.app.postRunnable(latch::countDown);
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static MainFragment mainFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) return (MainFragment) fragment;
        }
        throw new AssertionError("no MainFragment");
    }

    public static void click(MainFragment fragment, int viewId) {
        assertTrue(fragment.requireView().findViewById(viewId).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
