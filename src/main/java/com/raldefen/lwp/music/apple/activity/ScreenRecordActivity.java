/*
 * Records the screen to an MP4 file. Creation asks the system for capture consent. The result
 * callback builds and starts a recorder fed by a virtual display that mirrors the screen, and
 * destruction tears the three pieces down in reverse. An intent extra chooses between the
 * microphone and internal audio.
 */
package com.raldefen.lwp.music.apple.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.raldefen.lwp.music.apple.util.Logger;

import java.io.File;
import java.io.IOException;

public class ScreenRecordActivity extends Activity {
    /**
     * Request code that matches the consent result to its request.
     */
    private static final int REQUEST_PROJECTION = 1;

    private MediaProjectionManager projectionManager;
    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, or a refused consent, ends the activity without recording.
        if (requestCode != REQUEST_PROJECTION || resultCode != RESULT_OK) {
            finish();
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The file is named by the current time in milliseconds inside the app's own movies
        // folder, so each recording gets a fresh file.
        File movie = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), System.currentTimeMillis() + ".mp4");
        MediaRecorder mediaRecorder = new MediaRecorder();
        // The extra defaults to false, so without it the internal audio mix is recorded rather
        // than the microphone.
        mediaRecorder.setAudioSource(getIntent().getBooleanExtra("useMic", false)
                ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.REMOTE_SUBMIX);
        // MediaRecorder needs this order: sources, then output format, then file and encoders,
        // then prepare. Moving a setter out of that order breaks its state machine.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(movie.getPath());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Video is captured at the full screen resolution, and the virtual display below uses the
        // same size.
        mediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Logger.error(e);
            // A failed prepare leaves recorder unset, so onDestroy has nothing to stop.
            mediaRecorder.release();
            finish();
            return;
        }
        projection = projectionManager.getMediaProjection(resultCode, data);
        // Newer systems refuse to capture without a callback; a projection stopped by the system ends the recording
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                finish();
            }
        }, null);
        // The mirror display draws into the recorder's input surface at the screen's size and
        // density, which is what feeds video into the file.
        display = projection.createVirtualDisplay("ScreenRecord", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        // Assigned only after start succeeds, so onDestroy stops only a recorder that is actually
        // running.
        recorder = mediaRecorder;
    }

    @Override
    protected void onDestroy() {
        // Teardown goes recorder first, then the display that feeds it, then the projection.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
        if (display != null) display.release();
        if (projection != null) projection.stop();
        super.onDestroy();
    }
}
