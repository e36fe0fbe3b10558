/*
 * Runs the wallpaper renderer from the player controller and, when audio permissions are held,
 * feeds it live spectrum data. A visualizer on the global output delivers FFT frames, and
 * magnitudes turns each frame into one level per bin before it reaches the controller.
 */
package com.raldefen.lwp.music.apple.service;

import android.media.audiofx.Visualizer;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.raldefen.lwp.music.apple.player.PlayerController;
import com.raldefen.lwp.music.apple.util.Logger;

public class LiveWallpaperService extends AndroidLiveWallpaperService {
    Visualizer visualizer;

    @Override
    public void onCreateApplication() {
        initialize(PlayerController.INSTANCE.getOrCreatePlayer());
        if (Logger.hasAudioPermissions(this)) {
            // Session 0 is the mix of everything the device plays
            visualizer = new Visualizer(0);
            // Waveform capture is off and FFT capture is on, at the fastest rate the device
            // allows.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    PlayerController.INSTANCE.setAudio(magnitudes(fft));
                }
            }, Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
        }
    }

    /** An FFT frame holds the real parts of the first and last bins, then (real, imaginary) pairs. */
    static double[] magnitudes(byte[] fft) {
        // Gives one value per bin. An 8-byte frame gives 4 values: abs of f0, hypot(f2, f3),
        // hypot(f4, f5) and hypot(f6, f7). The bytes are signed, so each part lies between -128
        // and 127.
        double[] magnitudes = new double[fft.length / 2];
        magnitudes[0] = Math.abs(fft[0]);
        for (int k = 1; k < magnitudes.length; k++) {
            magnitudes[k] = Math.hypot(fft[2 * k], fft[2 * k + 1]);
        }
        return magnitudes;
    }

    @Override
    public void onDestroy() {
        // Null when permissions were missing at creation.
        if (visualizer != null) visualizer.release();
        super.onDestroy();
    }
}
