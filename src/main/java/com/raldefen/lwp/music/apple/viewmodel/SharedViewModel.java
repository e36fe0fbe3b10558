/*
 * Holds the app-wide state as LiveData shared by screens, services and the wallpaper. Every field
 * except lastSyncTime starts unset, so getValue returns null until something writes it.
 * lastSyncTime is loaded from private preferences and written back to them.
 */
package com.raldefen.lwp.music.apple.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.raldefen.lwp.music.apple.application.DiffuseApplication;
import com.raldefen.lwp.music.apple.util.Logger;

public class SharedViewModel extends ViewModel {
    /** The free version may apply album art once in this interval. */
    public static final long SYNC_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Preference key shared by the load, the write-back and getNextSyncTime.
     */
    private static final String LAST_SYNC_TIME = "lastSyncTime";

    public final MutableLiveData<Boolean> playerReady = new MutableLiveData<>();
    public final MutableLiveData<Boolean> debugMode = new MutableLiveData<>();
    public final MutableLiveData<Boolean> running = new MutableLiveData<>();
    public final MutableLiveData<Boolean> performanceMode = new MutableLiveData<>();
    public final MutableLiveData<Boolean> featureAccess = new MutableLiveData<>();
    public final MutableLiveData<Boolean> hasActivePlayer = new MutableLiveData<>();
    public final MutableLiveData<Boolean> audioPermissionGranted = new MutableLiveData<>();
    public final MutableLiveData<Boolean> notificationAccessGranted = new MutableLiveData<>();
    public final MutableLiveData<Float> beatStrength = new MutableLiveData<>();
    public final MutableLiveData<Float> noiseScale = new MutableLiveData<>();
    public final MutableLiveData<Float> adjustSpeedMax = new MutableLiveData<>();
    public final MutableLiveData<Float> pitchSpeedMax = new MutableLiveData<>();
    public final MutableLiveData<Float> brightnessFilter = new MutableLiveData<>();
    public final MutableLiveData<Bitmap> albumArt = new MutableLiveData<>();
    public final MutableLiveData<String> title = new MutableLiveData<>();
    public final MutableLiveData<String> artist = new MutableLiveData<>();
    public final MutableLiveData<String> activePlayerPackage = new MutableLiveData<>();
    public final MutableLiveData<String> selectedPalette = new MutableLiveData<>();
    /**
     * Zero when nothing is stored yet.
     */
    public final MutableLiveData<Long> lastSyncTime = new MutableLiveData<>(preferences().getLong(LAST_SYNC_TIME, 0L));

    /**
     * observeForever calls back at once with the current value, so the loaded time is written
     * straight back. The observer is never removed, which matches the process-long instance held
     * in ViewModelHolder.
     */
    public SharedViewModel() {
        // Kept in the preferences, so a restart does not lift the free version's limit
        lastSyncTime.observeForever(time -> preferences().edit().putLong(LAST_SYNC_TIME, time).apply());
    }

    private static SharedPreferences preferences() {
        // Fetched on each use, so the application instance must already exist.
        return DiffuseApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored time rather than the LiveData. With nothing saved, the result is 0 plus
     * 86,400,000 ms, a moment long past, so the first sync is allowed.
     */
    public Long getNextSyncTime() {
        return preferences().getLong(LAST_SYNC_TIME, 0L) + SYNC_INTERVAL;
    }

    public void refreshPermissionState() {
        Context context = DiffuseApplication.getInstance();
        // Uses setValue, so this must be called on the main thread.
        audioPermissionGranted.setValue(Logger.hasAudioPermissions(context));
        // Notification access counts as granted when this app's package is among the enabled
        // listeners.
        notificationAccessGranted.setValue(NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName()));
    }
}
