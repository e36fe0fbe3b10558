/*
 * Relays settings from the shared view model to a single MusicPlayer renderer, posting each call
 * into the player onto the libGDX render thread with Gdx.app.postRunnable. getOrCreatePlayer
 * builds the player lazily, and init subscribes the setters to view-model LiveData values with
 * observeForever. Each setter first checks that both the player and Gdx.app exist and drops the
 * update if either is missing, without queueing it. Values that change before the player exists
 * are therefore lost, except album art, which onPlayerReady sends again.
 */
package com.raldefen.lwp.music.apple.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.raldefen.lwp.music.apple.application.DiffuseApplication;
import com.raldefen.lwp.music.apple.visualizer.MusicPlayer;
import com.raldefen.lwp.music.apple.util.Logger;
import com.raldefen.lwp.music.apple.free.R;

public enum PlayerController {
    INSTANCE;

    /**
     * Called on the render thread. It is not called at all when the player or Gdx.app is missing
     * or when takeScreenshot returns null.
     */
    public interface ScreenshotCallback {
        void onPathReady(String path);
    }

    private MusicPlayer currentPlayer;

    public void getScreenshot(ScreenshotCallback screenshotCallback) {
        if (currentPlayer == null || Gdx.app == null) {
            Logger.warn("currentPlayer " + currentPlayer + " | Gdx.app " + Gdx.app + " | when called getScreenshot");
            return;
        }
        Gdx.app.postRunnable(() -> {
            String shotPath = currentPlayer.takeScreenshot(DiffuseApplication.getInstance().getString(R.string.local_album_share_file_name));
            if (shotPath == null) {
                Logger.warn("Screenshot path null");
                return;
            }
            Logger.info("Screenshot path -> " + shotPath);
            screenshotCallback.onPathReady(shotPath);
        });

    }

    /**
     * The player is created on the first call only; later calls return the same instance.
     */
    public MusicPlayer getOrCreatePlayer() {
        if (currentPlayer == null) {
            currentPlayer = new MusicPlayer(new MusicPlayer.PlayerListener() {
                @Override
                public void onPlayerDisposed() {

                }

                @Override
                public void onPlayerReady() {
                    // Passing force = true applies the current album art even when featureAccess
                    // is false. A null value falls back to the default monochrome image.
                    ViewModelHolder.INSTANCE.getViewModel().playerReady.postValue(true);
                    setPlayerTexture(Logger.valueOrDefault(ViewModelHolder.INSTANCE.getViewModel().albumArt, null), true);
                }
            });
        }
        return currentPlayer;
    }

    public void init() {
        // observeForever has no lifecycle owner, so these observers stay registered and a second
        // init would add each one again. A value that is already set is delivered at once and is
        // dropped if the player does not exist yet.
        ViewModelHolder.INSTANCE.getViewModel().debugMode.observeForever(this::setDebug);

        ViewModelHolder.INSTANCE.getViewModel().running.observeForever(this::setRun);

        ViewModelHolder.INSTANCE.getViewModel().albumArt.observeForever(this::setPlayerTexture);

        ViewModelHolder.INSTANCE.getViewModel().beatStrength.observeForever(this::setBeatStrength);

        ViewModelHolder.INSTANCE.getViewModel().noiseScale.observeForever(this::setNoiseScale);

        ViewModelHolder.INSTANCE.getViewModel().performanceMode.observeForever(this::setPerformanceMode);

        // Both limits are read again on every change, so a change to one passes the other's
        // current value. Unset values default to 0.08 and 0.5.
        Runnable setPlaybackSpeedRunnable = () -> {
            setPlayBackSpeed(
                    Logger.valueOrDefault(ViewModelHolder.INSTANCE.getViewModel().adjustSpeedMax, 0.08F),
                    Logger.valueOrDefault(ViewModelHolder.INSTANCE.getViewModel().pitchSpeedMax, 0.5F)
            );
        };
        ViewModelHolder.INSTANCE.getViewModel().adjustSpeedMax.observeForever(adjustSpeedMax -> setPlaybackSpeedRunnable.run());
        ViewModelHolder.INSTANCE.getViewModel().pitchSpeedMax.observeForever(pitchSpeedMax -> setPlaybackSpeedRunnable.run());

        ViewModelHolder.INSTANCE.getViewModel().brightnessFilter.observeForever(this::setBrightnessFilter);
    }

    public void setAudio(double[] data) {
        if (currentPlayer == null || Gdx.app == null) return;
        // The array is captured by reference, so if the caller refills it before the runnable
        // runs, the player receives the newer contents.
        Gdx.app.postRunnable(() -> currentPlayer.setAudio(data));
    }

    /**
     * Entry point for the observer. An albumArt update is applied only when featureAccess is true,
     * unlike the forced call from onPlayerReady.
     */
    private void setPlayerTexture(Bitmap albumArt) {
        setPlayerTexture(albumArt, false);
    }

    public void setPlayerTexture(Bitmap albumArt, boolean force) {
        boolean featureIsUsable = Logger.valueOrDefault(ViewModelHolder.INSTANCE.getViewModel().featureAccess, false);
        Logger.info("setPlayerTexture force = " + force + " featureAccess = " + featureIsUsable + " album not null = " + (albumArt != null));
        // Three cases: null loads the bundled monochrome image unscaled; a bitmap is scaled to an
        // ALBUM_SIZE square when forced or when featureAccess is true; otherwise the call returns
        // and the player's texture is left untouched.
        if (albumArt == null) {
            albumArt = BitmapFactory.decodeResource(DiffuseApplication.getInstance().getResources(), R.mipmap.album_monochrome);
            Logger.info("set default album");
        } else if (force || featureIsUsable) {
            albumArt = Bitmap.createScaledBitmap(albumArt, MusicPlayer.ALBUM_SIZE, MusicPlayer.ALBUM_SIZE, false);
            Logger.info("set scaled album");
        } else {
            Logger.info("not set any album");
            return;
        }

        // The decode or scale above still runs when the player is missing, and its result is then
        // discarded.
        if (currentPlayer == null || Gdx.app == null) return;

        Bitmap finalAlbumArt = albumArt;
        // Upload the bitmap into a new texture on the GL thread
        Gdx.app.postRunnable(() -> {
            // The blank pixmap only sizes the texture and requests mipmaps. texImage2D then
            // replaces its pixels by uploading the bitmap into level 0 of the bound texture.
            Pixmap pixmap = new Pixmap(finalAlbumArt.getWidth(), finalAlbumArt.getHeight(), Pixmap.Format.RGB888);
            Texture texture = new Texture(pixmap, true);
            pixmap.dispose();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, finalAlbumArt, 0);
            // Unbinding leaves no texture bound after the raw GLES calls, so later libGDX code
            // does not start from this binding.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            currentPlayer.setAlbumTexture(texture);
            texture.dispose();
        });
    }

    public void setPlayBack(long accumTime, boolean running) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setPlayBack(accumTime, running));
    }

    public void setRun(boolean isRunning) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setRunning(isRunning));
    }

    public void setBrightnessFilter(float brightness) {
        Logger.info("setBrightnessFilter, currentPlayer = " + currentPlayer + " Gdx.app = " + Gdx.app);
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setBrightnessFilter(brightness));
    }

    /**
     * setBlur and setNoise are not subscribed in init, so they take effect only when called
     * directly.
     */
    public void setBlur(boolean enabled) {
        Logger.info("setBlur, currentPlayer = " + currentPlayer + " Gdx.app = " + Gdx.app);
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setBlur(enabled));
    }

    public void setDebug(boolean showDebug) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setDebug(showDebug));
    }

    public void setPlayBackSpeed(float adjustSpeedMax, float pitchSpeedMax) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setPlayBackSpeed(adjustSpeedMax, pitchSpeedMax));
    }

    public void setBeatStrength(float beatStrength) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setBeatStrength(beatStrength));
    }

    public void setNoiseScale(float noiseScale) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setNoiseScale(noiseScale));
    }

    public void setNoise(boolean enabled) {
        Logger.info("setNoise, currentPlayer = " + currentPlayer + " Gdx.app = " + Gdx.app);
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setNoise(enabled));
    }

    public void setPerformanceMode(boolean enabled) {
        if (currentPlayer == null || Gdx.app == null) return;
        Gdx.app.postRunnable(() -> currentPlayer.setPerformanceMode(enabled));
    }
}
