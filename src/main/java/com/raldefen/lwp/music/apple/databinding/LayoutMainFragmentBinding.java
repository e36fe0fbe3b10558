/*
 * Binds the main fragment's layout. setFragment wires each button's click to a fragment method.
 * Once both a lifecycle owner and the shared view model are present, the permission buttons are
 * hidden or shown by observing the granted flags. setSharedViewModel must come after the lifecycle
 * owner is set, because executeBindings does nothing while either is missing.
 */
package com.raldefen.lwp.music.apple.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.raldefen.lwp.music.apple.fragment.MainFragment;
import com.raldefen.lwp.music.apple.free.R;
import com.raldefen.lwp.music.apple.viewmodel.MainFragmentViewModel;
import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;

/**
 * What the data binding compiler generates for layout_main_fragment.
 */
public class LayoutMainFragmentBinding extends ViewDataBinding {
    /**
     * The layout's content container, reached directly by callers.
     */
    public final LinearLayout contentLayout;
    private SharedViewModel sharedViewModel;

    public LayoutMainFragmentBinding(View root) {
        super(root);
        contentLayout = root.findViewById(R.id.contentLayout);
    }

    /**
     * Looks the id up under the root on each call, so the view must exist in this layout.
     */
    private void onClick(int viewId, View.OnClickListener listener) {
        getRoot().findViewById(viewId).setOnClickListener(listener);
    }

    /**
     * Fragment methods that take no View are wrapped in lambdas that drop the clicked view.
     */
    public void setFragment(MainFragment fragment) {
        onClick(R.id.title, fragment::recordClick);
        onClick(R.id.set_live_wallpaper, fragment::setLiveWallpaper);
        onClick(R.id.audio_permission, v -> fragment.requestAudioPermissions());
        onClick(R.id.notification_access, fragment::openNotificationAccessSettings);
        onClick(R.id.restart_notification_listener, v -> fragment.restartNotificationListener());
        onClick(R.id.open_music_app, fragment::openMusicApp);
        onClick(R.id.share_album_art, fragment::shareAlbumArt);
        onClick(R.id.record_screen, fragment::chooseRecordingAudioSource);
        onClick(R.id.default_palette, fragment::openDefaultPaletteSelector);
        onClick(R.id.performance_mode, fragment::togglePerformanceMode);
        onClick(R.id.free_limit, fragment::showFreeLimitDialog);
        onClick(R.id.buy_full_version, fragment::buyFullVersion);
        onClick(R.id.check_purchase, fragment::checkIap);
        onClick(R.id.feedback, fragment::showFeedbackOptions);
        onClick(R.id.email_support, v -> fragment.emailSupport());
        onClick(R.id.email_logs, fragment::emailLogs);
        onClick(R.id.rating_page, v -> fragment.openAppRatingPage());
        onClick(R.id.developer_page, v -> fragment.openDeveloperPage());
        onClick(R.id.troubleshoot_page, v -> fragment.openTroubleshootPage());
        onClick(R.id.translation_help, fragment::showTranslationHelp);
    }

    public void setSharedViewModel(SharedViewModel sharedViewModel) {
        this.sharedViewModel = sharedViewModel;
        // Binding runs right away here rather than being deferred.
        executeBindings();
    }

    public void setViewModel(MainFragmentViewModel viewModel) {
    }

    @Override
    protected void executeBindings() {
        // Without an owner there is nothing to scope the observers to, so binding waits until both
        // are set.
        if (lifecycleOwner == null || sharedViewModel == null) return;
        showWhileMissing(sharedViewModel.audioPermissionGranted, R.id.audio_permission);
        showWhileMissing(sharedViewModel.notificationAccessGranted, R.id.notification_access);
    }

    private void showWhileMissing(LiveData<Boolean> granted, int viewId) {
        View view = getRoot().findViewById(viewId);
        // Null counts as not granted, so a flag that was never set leaves the button visible. Only
        // true hides it, and GONE also frees its space in the layout.
        granted.observe(lifecycleOwner, value -> view.setVisibility(Boolean.TRUE.equals(value) ? View.GONE : View.VISIBLE));
    }
}
