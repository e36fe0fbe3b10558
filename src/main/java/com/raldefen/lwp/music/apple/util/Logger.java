/*
 * Writes to the system log and also keeps a bounded in-memory copy, which collectLogs joins for
 * sending. It also holds small LiveData, permission and listener helpers used across the app.
 */
package com.raldefen.lwp.music.apple.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.raldefen.lwp.music.apple.application.DiffuseApplication;
import com.raldefen.lwp.music.apple.service.NotificationPeekService;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayDeque;
import java.util.Date;

/**
 * Logs to android.util.Log and keeps the last lines for the log email.
 */
public class Logger {
    private static final String TAG = "MusicApple";
    /**
     * Cap on kept entries; once the cap is reached, each new entry drops the oldest one.
     */
    private static final int KEPT_LINES = 300;
    /**
     * Guarded by the class lock through the synchronized keep and collectLogs.
     */
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public static void info(String message) {
        Log.i(TAG, message);
        keep("I", message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
        keep("W", message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
        keep("D", message);
    }

    /**
     * The whole stack trace becomes one kept entry, even though it spans many text lines.
     */
    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
        keep("E", Log.getStackTraceString(throwable));
    }

    private static synchronized void keep(String level, String message) {
        if (lines.size() == KEPT_LINES) lines.removeFirst();
        // Each entry reads as the local time, a level letter, then the message.
        lines.addLast(new Date() + " " + level + " " + message);
    }

    public static synchronized String collectLogs(Context context) {
        return String.join("\n", lines);
    }

    public static <T> T valueOrDefault(LiveData<T> data, T defaultValue) {
        T value = data.getValue();
        // The default also covers LiveData that was never set.
        return value != null ? value : defaultValue;
    }

    /** Posts the value when called off the main thread (post), otherwise sets it at once. */
    public static <T> void setValue(MutableLiveData<T> data, T value, boolean post) {
        if (post) data.postValue(value);
        else data.setValue(value);
    }

    public static boolean hasAudioPermissions(Context context) {
        // True only when both permissions are granted.
        return EasyPermissions.hasPermissions(context, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    public static void restartNotificationListener() {
        // Asks the system to rebind this app's notification listener component.
        NotificationListenerService.requestRebind(new ComponentName(DiffuseApplication.getInstance(), NotificationPeekService.class));
    }
}
