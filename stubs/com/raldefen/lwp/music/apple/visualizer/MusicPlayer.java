package com.raldefen.lwp.music.apple.visualizer;

import android.graphics.Bitmap;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.graphics.Texture;
import com.raldefen.lwp.music.apple.application.DiffuseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the visualizer's renderer, which is not rebuilt here: it draws nothing, keeps each
 * value that it is handed, and its screenshot is a plain black frame.
 */
public class MusicPlayer implements ApplicationListener {
    public static final int ALBUM_SIZE = 256;

    public interface PlayerListener {
        void onPlayerReady();

        void onPlayerDisposed();
    }

    private final PlayerListener listener;
    public double[] audio;
    public Texture albumTexture;
    public long accumTime;
    public boolean running, blur, debug, noise, performanceMode;
    public float brightnessFilter, adjustSpeedMax, pitchSpeedMax, beatStrength, noiseScale;

    public MusicPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void create() {
        listener.onPlayerReady();
    }

    @Override
    public void resize(int width, int height) { }

    @Override
    public void render() { }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void dispose() {
        listener.onPlayerDisposed();
    }

    public String takeScreenshot(String name) {
        Bitmap frame = Bitmap.createBitmap(ALBUM_SIZE, ALBUM_SIZE, Bitmap.Config.ARGB_8888);
        File file = new File(DiffuseApplication.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    public void setAudio(double[] audio) { this.audio = audio; }
    public void setAlbumTexture(Texture albumTexture) { this.albumTexture = albumTexture; }

    public void setPlayBack(long accumTime, boolean running) {
        this.accumTime = accumTime;
        this.running = running;
    }

    public void setRunning(boolean running) { this.running = running; }
    public void setBrightnessFilter(float brightnessFilter) { this.brightnessFilter = brightnessFilter; }
    public void setBlur(boolean blur) { this.blur = blur; }
    public void setDebug(boolean debug) { this.debug = debug; }

    public void setPlayBackSpeed(float adjustSpeedMax, float pitchSpeedMax) {
        this.adjustSpeedMax = adjustSpeedMax;
        this.pitchSpeedMax = pitchSpeedMax;
    }

    public void setBeatStrength(float beatStrength) { this.beatStrength = beatStrength; }
    public void setNoiseScale(float noiseScale) { this.noiseScale = noiseScale; }
    public void setNoise(boolean noise) { this.noise = noise; }
    public void setPerformanceMode(boolean performanceMode) { this.performanceMode = performanceMode; }
}
