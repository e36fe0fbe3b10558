/*
 * Backs the app's main screen through data binding. onCreateView inflates the layout and hands the
 * binding this fragment, the shared view model from ViewModelHolder and a fragment-scoped
 * MainFragmentViewModel, so the layout can reach the View-taking handlers below. Most handlers
 * read current values from the shared view model through Logger.valueOrDefault, then open a
 * dialog, start an activity or external intent, or write a value back. Status and error messages
 * go through the HudManager singleton. Timestamps from recordClick flow through an Rx buffer into
 * handleDebugClicks, which can flip the shared debugMode flag, and audio permissions are requested
 * through EasyPermissions under request code 1.
 */
package com.raldefen.lwp.music.apple.fragment;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.raldefen.lwp.music.apple.activity.LaunchMusicAppsActivity;
import com.raldefen.lwp.music.apple.activity.ScreenRecordActivity;
import com.raldefen.lwp.music.apple.activity.SelectDefaultPaletteActivity;
import com.raldefen.lwp.music.apple.application.DiffuseApplication;
import com.raldefen.lwp.music.apple.databinding.LayoutMainFragmentBinding;
import com.raldefen.lwp.music.apple.free.R;
import com.raldefen.lwp.music.apple.player.HudManager;
import com.raldefen.lwp.music.apple.player.IapManager;
import com.raldefen.lwp.music.apple.player.PlayerController;
import com.raldefen.lwp.music.apple.player.ViewModelHolder;
import com.raldefen.lwp.music.apple.service.LiveWallpaperService;
import com.raldefen.lwp.music.apple.service.NotificationPeekService;
import com.raldefen.lwp.music.apple.task.ShareAlbumTask;
import com.raldefen.lwp.music.apple.util.Logger;
import com.raldefen.lwp.music.apple.view.SharePreviewView;
import com.raldefen.lwp.music.apple.view.TranslationHelpView;
import com.raldefen.lwp.music.apple.viewmodel.MainFragmentViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class MainFragment extends Fragment {
    /**
     * Null until onCreateView runs; onResume reads contentLayout from it, so it relies on the view
     * having been created first.
     */
    private LayoutMainFragmentBinding binding;
    /**
     * Receives one Date per recordClick call; as a PublishSubject it replays nothing, so only
     * clicks after subscription reach the buffer.
     */
    private final PublishSubject<Date> dateSubject = PublishSubject.create();

    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment rather than shared
     * like the ViewModelHolder one.
     */
    private MainFragmentViewModel viewModel;
    // Groups each click with the five before it; the seeded old dates keep the first buffers full
    private final Disposable clickSubscription = dateSubject
            .startWithIterable(IntStream.rangeClosed(1, 5)
                    .mapToObj(n -> new Date(n * 2000))
                    .collect(Collectors.toList()))
            .buffer(6, 1)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleDebugClicks,
                    Logger::error);

    private void launchWithMicAudio(Intent intent, DialogInterface dialog, int which) {
        // The "useMic" extra tells the recording screen which audio source to capture; the dialog
        // and which parameters only mirror the button listener shape.
        intent.putExtra("useMic", true);
        startActivity(intent);
    }

    private void launchWithDeviceAudio(Intent intent, DialogInterface dialog, int which) {
        intent.putExtra("useMic", false);
        startActivity(intent);
    }

    private void buyFullVersionFromDialog(View view, DialogInterface dialog, int which) {
        // Same purchase path as buyFullVersion, reached from the free-limit dialog's positive
        // button.
        IapManager.INSTANCE.buyIAP(requireActivity(), view);
    }

    // Six clicks within two seconds of the latest one toggle debug mode
    private void handleDebugClicks(List<Date> clickDates) throws Throwable {
        // The latest date is the click that triggered this buffer. The seeded dates are 2000 to
        // 10000 ms after the epoch, so they never fall inside the window. Example: five quick
        // clicks after start give a buffer of one seed plus five real dates, so count is 5. The
        // latest date is always counted because its own difference is 0.
        Date currentDate = clickDates.get(clickDates.size() - 1);
        long count = clickDates.stream().filter(date -> currentDate.getTime() - date.getTime() < 2000).count();

        ViewModelHolder holder = ViewModelHolder.INSTANCE;
        Boolean isEnabled = Logger.valueOrDefault(holder.getViewModel().debugMode, false);
        // Only a full buffer of six clicks inside the window toggles. The message uses the value
        // before the flip, so an enabled flag reports that debug mode is now disabled.
        if (count == 6) {
            HudManager.getInstance().update(String.format(getString(R.string.debug_mode_now_ed),
                    getString(isEnabled ? R.string.disabled : R.string.enabled)));
            isEnabled = !isEnabled;
            Logger.setValue(holder.getViewModel().debugMode, isEnabled, false);
        } else if (count > 1) {
            HudManager.getInstance().update(String.format(getString(R.string.debug_mode_v_in_s_clicks),
                    getString(isEnabled ? R.string.disable : R.string.enable), 6 - count));
        }
    }

    private void shareScreenshot(Bitmap albumArt, String trackTitle, String artistName, boolean shouldBlur, String path) {
        // Runs as the getScreenshot callback. Album art, title and artist are the values captured
        // when the share dialog opened, not re-read here.
        Logger.debug("PlayerController.INSTANCE.getScreenshot -> " + path);
        new ShareAlbumTask(requireActivity()).execute(new ShareAlbumTask.Params(path, albumArt, trackTitle, artistName, shouldBlur));
    }

    private void onFeedbackOptionChosen(DialogInterface dialogInterface, int which) {
        // which is the index into the list built in showFeedbackOptions, so 0 is the email entry
        // and 1 the rating entry; reordering that list must change these cases too.
        switch (which) {
            case 0:
                emailSupport();
                break;
            case 1:
                openAppRatingPage();
                break;
        }
    }

    private void onShareStyleChosen(AlertDialog alertDialog, Bitmap albumArt, String trackTitle, String artistName, boolean shouldBlur) {
        // The style dialog is dismissed before the HUD opens, so the progress message isn't
        // covered while the screenshot is produced.
        alertDialog.dismiss();
        HudManager.getInstance().show(getString(R.string.label_generating_album), false);
        PlayerController.INSTANCE.getScreenshot(path -> shareScreenshot(albumArt, trackTitle, artistName, shouldBlur, path));
    }


    public boolean openNotificationAccessSettings(View view) {
        // Opens the system notification-listener settings so the user can grant access to
        // NotificationPeekService.
        Toast.makeText(view.getContext(), R.string.toast_enable_diffuse_access_notification, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Component string in the form package/fully.qualified.ServiceClass, sent under the
        // Settings fragment-argument keys both directly and inside a Bundle.
        String componentStringTail = DiffuseApplication.getInstance().getPackageName() + "/" + NotificationPeekService.class.getName();
        Bundle args = new Bundle();
        args.putString(":settings:fragment_args_key", componentStringTail);
        try {
            intent.putExtra(":settings:fragment_args_key", componentStringTail);
            intent.putExtra(":settings:show_fragment_args", args);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }
        // If the first start throws, the same intent is tried once more. The method returns true
        // on the first start that succeeds and false only when both throw.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    public void chooseRecordingAudioSource(View view) {
        // One intent is shared by both buttons, which set only the useMic extra. Dismissing the
        // dialog without choosing starts nothing.
        Intent intent = new Intent(view.getContext(), ScreenRecordActivity.class);
        new MaterialAlertDialogBuilder(view.getContext())
                .setTitle(R.string.label_choose_audio_source_for_recording)
                .setMessage(R.string.label_choose_audio_source_for_recording_desc)
                .setPositiveButton(R.string.label_mic_audio, (dialog, which) -> this.launchWithMicAudio(intent, dialog, which))
                .setNeutralButton(R.string.label_device_audio, (dialog, which) -> this.launchWithDeviceAudio(intent, dialog, which)).show();
    }

    public void showFreeLimitDialog(View view) {
        // The Long is unboxed in the comparison below, so getNextSyncTime must not return null.
        Long startTime = ViewModelHolder.INSTANCE.getViewModel().getNextSyncTime();
        Date date = new Date(startTime);
        // True when the next sync time has already passed. Example: next sync 10:00 and now 10:05
        // gives true, and the dialog offers Sync. Before 10:00 it shows the enforced text with
        // that date instead.
        boolean hasNotEnforced = startTime < System.currentTimeMillis();
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(view.getContext())
                .setPositiveButton(R.string.button_buy_full_version, (dialog, which) -> this.buyFullVersionFromDialog(view, dialog, which))
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                });
        if (hasNotEnforced) {
            // Sync reapplies the current album art as the player texture and stamps lastSyncTime
            // with now. Null art is passed through unchanged.
            dialogBuilder.setNeutralButton(R.string.button_sync, (dialog, which) -> {
                        ViewModelHolder holder = ViewModelHolder.INSTANCE;
                        Bitmap albumArt = Logger.valueOrDefault(holder.getViewModel().albumArt, null);
                        PlayerController.INSTANCE.setPlayerTexture(albumArt, true);
                        holder.getViewModel().lastSyncTime.setValue(System.currentTimeMillis());
                    })
                    .setTitle(R.string.label_free_ver_limitation)
                    .setMessage(R.string.label_free_ver_limitation_desc);
        } else {
            dialogBuilder.setTitle(R.string.label_free_ver_limitation_in_enforce)
                    .setMessage(String.format(getString(R.string.label_free_ver_limitation_in_enforce_dec),
                            date.toString()));
        }
        dialogBuilder.create().show();
    }

    public void emailLogs(View view) {
        // Writes the collected logs to a file in the cache dir, overwriting any earlier copy
        // because append is false. It then shares the file as an email attachment.
        String logs = Logger.collectLogs(view.getContext());
        File file = new File(DiffuseApplication.getInstance().getCacheDir(), DiffuseApplication.getInstance().getString(R.string.local_adb_log_file_name));
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file, false);
            PrintStream printStream = new PrintStream(outputStream);
            printStream.println(logs);

            printStream.close();
            outputStream.flush();
            outputStream.close();

            // FileProvider only maps files under paths declared for this authority, so the cache
            // file must be covered by the provider's path config or this throws into the catch
            // below.
            Uri contentUri = FileProvider.getUriForFile(DiffuseApplication.getInstance(), DiffuseApplication.getInstance().getString(R.string.file_provider_authority), file);
            Intent fileIntent = new Intent(Intent.ACTION_SEND);
            fileIntent.setType("text/plain");
            fileIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
            fileIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_diffuse_logs));
            fileIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.label_send_log_notice));
            fileIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Lets the chosen email app read the content URI without this app exposing the file
            // path.
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(fileIntent, getString(R.string.send_support_email)));
            HudManager.getInstance().show(getString(R.string.select_email_client_send_log), false);
        } catch (Exception e) {
            Logger.error(e);
            HudManager.getInstance().show(getString(R.string.label_error_getting_logs), true);
        }
    }

    public void recordClick(View view) {
        // Each call timestamps one click; the buffered subscription decides whether it counts
        // toward toggling debug mode.
        dateSubject.onNext(new Date());
    }

    public void showTranslationHelp(View view) {
        TranslationHelpView.Listener delegate = new TranslationHelpView.Listener() {
            @Override
            public void onTranslateClicked() {
                // Launch failures, such as no app able to open the URL, are only logged.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.crowdin_url)));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        };
        TranslationHelpView helpView = new TranslationHelpView(view.getContext(), delegate);
        (new MaterialAlertDialogBuilder(view.getContext()))
                .setView(helpView)
                .create().show();
    }

    public void openDefaultPaletteSelector(View view) {
        // requireActivity throws if the fragment is detached, which only happens if this is called
        // outside its attached lifecycle.
        Activity activity = requireActivity();
        Intent intent = new Intent(activity, SelectDefaultPaletteActivity.class);
        activity.startActivity(intent);
    }

    public void showFeedbackOptions(View view) {
        // Entry order fixes the indices that onFeedbackOptionChosen switches on.
        List<CharSequence> mValues = new ArrayList<>();
        mValues.add(getString(R.string.button_write_email));
        mValues.add(getString(R.string.button_leave_rating));
        CharSequence[] choices = mValues.toArray(new CharSequence[0]);
        new MaterialAlertDialogBuilder(view.getContext())
                .setTitle(R.string.feedback)
                .setItems(choices, (dialogInterface, i) -> this.onFeedbackOptionChosen(dialogInterface, i)).show();
    }

    public void openMusicApp(View view) {
        try {
            ViewModelHolder holder = ViewModelHolder.INSTANCE;
            // A known active player is opened directly. Otherwise LaunchMusicAppsActivity lets the
            // user choose an app.
            boolean hasActivePlayer = Logger.valueOrDefault(holder.getViewModel().hasActivePlayer, false);
            PackageManager manager = DiffuseApplication.getInstance().getPackageManager();
            if (hasActivePlayer) {
                String packageName = holder.getViewModel().activePlayerPackage.getValue();
                // A null package, a missing launch intent or an unresolvable activity all end
                // silently without opening anything.
                if (packageName != null) {
                    Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
                    if (launchIntent != null && launchIntent.resolveActivity(manager) != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                }
            } else {
                Activity activity = requireActivity();
                Intent intent = new Intent(activity, LaunchMusicAppsActivity.class);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void restartNotificationListener() {
        Logger.restartNotificationListener();
        HudManager.getInstance().show(getString(R.string.label_done_restart_notification_listener), true);
    }

    public void checkIap(View view) {
        IapManager.INSTANCE.check(requireActivity());
    }

    public void openDeveloperPage() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void openAppRatingPage() {
        // Store URL built from this app's own package name; also reached from feedback option 1.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + DiffuseApplication.getInstance().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void openTroubleshootPage() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/troubleshoot"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void emailSupport() {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps, and the address comes
        // from the support_email resource.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.support_email), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diffuse_troubleshooting));
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_support_email)));
        } catch (Exception e) {
            HudManager.getInstance().show(getString(R.string.label_error_occurred_when_processing_email), true);
            Logger.error(e);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToParent is false because the fragment system adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.layout_main_fragment, container, false);
        binding.setFragment(this);
        // The shared view model is bound next to the fragment-scoped one, so the layout can read
        // player state such as album art and permission flags.
        binding.setSharedViewModel(ViewModelHolder.INSTANCE.getViewModel());
        viewModel = new ViewModelProvider(this).get(MainFragmentViewModel.class);
        binding.setViewModel(viewModel);
        // Without a lifecycle owner, LiveData-backed expressions in the layout would not refresh
        // when values change.
        binding.setLifecycleOwner(this);
        return binding.getRoot();
    }

    public void setLiveWallpaper(View view) {
        final Context context = view.getContext();
        // The change-live-wallpaper action with this service's component opens the system preview
        // for this wallpaper directly.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, LiveWallpaperService.class));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
            try {
                Intent settingsIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(settingsIntent);
            } catch (Exception e2) {
                Logger.error(e2);
            }
        }
    }

    public void shareAlbumArt(View view) {
        ViewModelHolder holder = ViewModelHolder.INSTANCE;
        // With no album art nothing is shared and no dialog opens, only a warning is logged.
        Bitmap albumArt = Logger.valueOrDefault(holder.getViewModel().albumArt, null);
        if (albumArt == null) {
            Logger.warn("albumArt null");
            return;
        }
        // Missing title or artist becomes an empty string, so the share task never receives null
        // text.
        String trackTitle = Logger.valueOrDefault(holder.getViewModel().title, "");
        String artistName = Logger.valueOrDefault(holder.getViewModel().artist, "");
        AlertDialog dialog = new MaterialAlertDialogBuilder(view.getContext())
                .setTitle(R.string.label_choose_share_style)
                .setMessage(R.string.label_share_style_desc)
                .setPositiveButton(R.string.button_cancel, (dialogInterface, i) -> {
                }).create();
        // The view is set after create because its callback must reference the dialog in order to
        // dismiss it.
        dialog.setView(new SharePreviewView(view.getContext(), (shouldBlur) -> this.onShareStyleChosen(dialog, albumArt, trackTitle, artistName, shouldBlur)));
        dialog.show();
    }

    public void togglePerformanceMode(View view) {
        ViewModelHolder holder = ViewModelHolder.INSTANCE;
        // The HUD text reflects the new state, the inverse of wasEnabled. postValue updates
        // asynchronously, so observers see the change on a later main-thread pass.
        boolean wasEnabled = Logger.valueOrDefault(holder.getViewModel().performanceMode, false);
        HudManager.getInstance().show(
                DiffuseApplication.getInstance()
                .getString(!wasEnabled ?
                                R.string.toast_performance_mode_enabled :
                                R.string.toast_performance_mode_disabled),
                true);
        holder.getViewModel().performanceMode.postValue(!wasEnabled);
    }

    /**
     * EasyPermissions calls this method again once request code 1 is fully granted, and then the
     * first branch refreshes the permission state.
     */
    @AfterPermissionGranted(1)
    public void requestAudioPermissions() {
        if (Logger.hasAudioPermissions(getContext())) {
            ViewModelHolder.INSTANCE.getViewModel().refreshPermissionState();
        } else {
            // Do not have permissions, request them now
            PermissionRequest.Builder builder = new PermissionRequest.Builder(this,
                    1,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO);
            builder.setRationale(R.string.label_audio_permission_rationale);
            builder.setPositiveButtonText(R.string.button_agree);
            builder.setNegativeButtonText(R.string.button_cancel);
            EasyPermissions.requestPermissions(builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions invoke the annotated requestAudioPermissions
        // after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // CHANGING transitions are off by default in LayoutTransition; enabling them animates size
        // changes within contentLayout. The layout must declare a transition, or
        // getLayoutTransition returns null here.
        binding.contentLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // Rechecked on every resume because the user may grant or revoke permissions in system
        // settings while away.
        ViewModelHolder.INSTANCE.getViewModel().refreshPermissionState();
    }

    public void buyFullVersion(View view) {
        // Purchase entry used directly from the layout; the dialog path uses
        // buyFullVersionFromDialog.
        IapManager.INSTANCE.buyIAP(requireActivity(), view);
    }
}
