/*
 * Drives the main fragment through Robolectric. Each test opens a fresh main activity, clicks a
 * button, and checks the resulting toast, dialog, started intent or shared view model value. The
 * shared view model lives for the whole process, so tests reset the fields they read. Started
 * activities are not run but taken from the shadow's queue, and the main looper is idled after
 * each click so posted work finishes.
 */
package com.raldefen.lwp.music.apple.fragment;

import static com.raldefen.lwp.music.apple.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.LayoutTransition;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.raldefen.lwp.music.apple.activity.*;
import com.raldefen.lwp.music.apple.free.R;
import com.raldefen.lwp.music.apple.palette.*;
import com.raldefen.lwp.music.apple.player.*;
import com.raldefen.lwp.music.apple.service.*;
import com.raldefen.lwp.music.apple.task.ShareAlbumTask;
import com.raldefen.lwp.music.apple.util.Logger;
import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import appstore.AppStore;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * This is the process-wide model, so values written by one test stay visible to the next
     * unless reset.
     */
    private final SharedViewModel viewModel = ViewModelHolder.INSTANCE.getViewModel();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Small placeholder album art for the wallpaper and share tests.
     */
    private final Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private MainFragment fragment;

    @Before
    public void setUp() {
        // Starts every test without full-version access.
        viewModel.featureAccess.setValue(false);
        fragment = mainFragment();
    }

    private static MainFragment mainFragment() {
        // FileProvider keeps the paths of the first test's data folder; each test has its own
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The main activity places the fragment into its content view, so it is the only fragment
        // present.
        return (MainFragment) Robolectric.setupActivity(MainActivity.class).getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * The assertion fails when the view has no click listener, and idling afterwards runs work the
     * click posted to the main thread.
     */
    private void click(int viewId) {
        assertTrue(view(viewId).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The first child of the dialog's custom panel, which is the view given to the dialog as its
     * content.
     */
    private static ViewGroup dialogView() {
        return (ViewGroup) ((ViewGroup) latestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * Registers an activity and an intent filter so package queries and implicit intents resolve
     * to it.
     */
    private static void installActivity(ComponentName component, String action, String category) {
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        manager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        manager.addIntentFilterForActivity(component, filter);
    }

    /**
     * For chooser launches, this unwraps the intent carried inside the chooser.
     */
    private Intent chosen() {
        return started().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Pops the next started activity off the shadow's queue, so each call consumes one entry.
     */
    private Intent started() {
        return shadowOf(fragment.requireActivity()).getNextStartedActivity();
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void clickButton(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogTitle() {
        return ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * The button shows while the permission is not granted. After the grant is applied and the
     * result delivered, the binding hides it with GONE.
     */
    @Test
    public void opensWithAnimatedContentAndAudioPermissionGrantedHidesItsButton() {
        assertTrue(((ViewGroup) view(R.id.contentLayout)).getLayoutTransition().isTransitionTypeEnabled(LayoutTransition.CHANGING));
        assertEquals(View.VISIBLE, view(R.id.audio_permission).getVisibility());
        click(R.id.audio_permission);
        String[] permissions = shadowOf(fragment.requireActivity()).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // Grant results of 0 mean both requested permissions were granted.
        fragment.onRequestPermissionsResult(1, permissions, new int[]{0, 0});
        // Waits because the refreshed flag reaches the button through LiveData observers.
        idleUntil(() -> view(R.id.audio_permission).getVisibility() == View.GONE);
    }

    /**
     * Tap 2 reports four taps remaining, so the sixth tap turns debug mode on.
     */
    @Test
    public void sixQuickTapsOnTheTitleToggleDebugMode() {
        viewModel.debugMode.setValue(false);
        for (int tap = 1; tap <= 6; tap++) {
            click(R.id.title);
            if (tap == 2) assertEquals("Enable debug mode in 4 more clicks", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Debug mode now enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(viewModel.debugMode.getValue());
    }

    /**
     * The settings intent carries this app's listener, as package slash class name, in the
     * fragment-args key.
     */
    @Test
    public void notificationAccessSettingsNameThisAppsListener() {
        click(R.id.notification_access);
        Intent intent = started();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName() + "/" + NotificationPeekService.class.getName(), intent.getStringExtra(":settings:fragment_args_key"));
    }

    @Test
    public void emailLogsAttachesTheKeptLinesThroughTheFileProvider() throws Exception {
        // Logged before the click so it is among the kept lines written to the attachment.
        Logger.info("kept line");
        click(R.id.email_logs);
        Uri uri = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
        File file = new File(app.getCacheDir(), app.getString(R.string.local_adb_log_file_name));
        // The attachment is the cache file named by the log file resource.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("kept line"));
    }

    /**
     * Feedback item 0 opens an email chooser and item 1 opens the store rating page, while the
     * developer and troubleshooting buttons open their pages directly.
     */
    @Test
    public void feedbackOffersEmailAndRatingAndPagesOpen() {
        click(R.id.feedback);
        // Each feedback click opens a new dialog, so the latest dialog is the one just shown.
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("support@example.com", chosen().getData().getSchemeSpecificPart());
        click(R.id.feedback);
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), started().getDataString());
        click(R.id.developer_page);
        assertTrue(started().getDataString().startsWith("https://play.google.com/store/apps/dev"));
        click(R.id.troubleshoot_page);
        assertEquals("https://support.example/troubleshoot", started().getDataString());
    }

    @Test
    public void setLiveWallpaperNamesTheServiceAndFallsBackToTheChooser() {
        // Without resolution checks, the first intent is recorded as started, and it names this
        // app's wallpaper service.
        click(R.id.set_live_wallpaper);
        assertEquals(new ComponentName(app, LiveWallpaperService.class), started().getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // From here startActivity throws when nothing resolves. The wallpaper intent has no
        // handler, so the fragment falls back to the set-wallpaper action, which only the
        // installed chooser answers.
        shadowOf(app).checkActivities(true);
        installActivity(new ComponentName("com.example.wallpapers", "Chooser"), Intent.ACTION_SET_WALLPAPER, Intent.CATEGORY_DEFAULT);
        click(R.id.set_live_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, started().getAction());
    }

    @Test
    public void performanceModeToggles() {
        // Starts from off, so one click yields on along with its toast.
        viewModel.performanceMode.setValue(false);
        click(R.id.performance_mode);
        assertEquals(app.getString(R.string.toast_performance_mode_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(viewModel.performanceMode.getValue());
    }

    @Test
    public void restartNotificationListenerRequestsARebind() {
        // Compared with the count before the click rather than with a fixed number.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        click(R.id.restart_notification_listener);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void buyAndCheckFollowTheStore() {
        // The store starts unpaid, so buying shows the failure toast and checking writes false.
        click(R.id.buy_full_version);
        click(R.id.check_purchase);
        assertEquals(app.getString(R.string.label_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(viewModel.featureAccess.getValue());
        // The store reports paid for the rest of the try block, and finally puts it back so later
        // tests see an unpaid store.
        AppStore.setPaidForTest(true);
        try {
            click(R.id.buy_full_version);
            assertTrue(viewModel.featureAccess.getValue());
            // Reset between buy and check, so the value seen next is the check's own result.
            viewModel.featureAccess.setValue(false);
            click(R.id.check_purchase);
            assertTrue(viewModel.featureAccess.getValue());
        } finally {
            AppStore.setPaidForTest(false);
        }
    }

    /**
     * The first sync in an interval applies the album art through the neutral button and stores
     * the time. A second open then shows the enforced-limit title with the neutral button hidden.
     */
    @Test
    public void freeLimitDialogSyncsOnceAnInterval() {
        ServiceController<LiveWallpaperService> service = startWallpaper();
        // drain lets the renderer pick up the art, then the texture is cleared so only the
        // dialog's sync can set it again.
        viewModel.albumArt.setValue(art);
        drain();
        player().albumTexture = null;
        click(R.id.free_limit);
        assertEquals(app.getString(R.string.label_free_ver_limitation), dialogTitle());
        assertEquals("Buy full version|Cancel", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText() + "|"
                + latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The neutral button is the one that syncs now.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        drain();
        assertNotNull(player().albumTexture);
        service.destroy();
        // Kept in the preferences, so the limit holds after a restart
        assertTrue(app.getSharedPreferences("settings", 0).getLong("lastSyncTime", 0) > 0);
        // The stored time is inside the interval, so this open shows the enforced-limit title.
        click(R.id.free_limit);
        assertEquals(app.getString(R.string.label_free_ver_limitation_in_enforce), dialogTitle());
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * Without art nothing opens. With art and a running wallpaper, choosing the blurred style
     * yields a PNG sent through a chooser, and a screenshot path that cannot be read ends in the
     * error toast.
     */
    @Test
    public void shareAlbumArtEndsInAChooserCarryingAPng() {
        viewModel.albumArt.setValue(null);
        click(R.id.share_album_art);
        // Null shows that this click opened no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        ServiceController<LiveWallpaperService> service = startWallpaper();
        viewModel.albumArt.setValue(art);
        click(R.id.share_album_art);
        // Child 1 of the share preview is the blurred button.
        dialogView().getChildAt(1).performClick();
        // The card is drawn on a background thread, so the test waits until the chooser has been
        // started.
        idleUntil(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        Intent send = chosen();
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's last segment is the file name inside the cache folder, and that file must
        // decode as an image.
        assertNotNull(BitmapFactory.decodeFile(new File(app.getCacheDir(), uri.getLastPathSegment()).getPath()));
        // No file named missing exists, so decoding fails and the error path runs.
        new ShareAlbumTask(fragment.requireActivity()).execute(new ShareAlbumTask.Params("missing", art, "", "", false));
        idleUntil(() -> app.getString(R.string.label_error_reading_screenshot).equals(ShadowToast.getTextOfLatestToast()));
        service.destroy();
    }

    /**
     * With an active player the fragment launches it directly. Without one it opens the music app
     * picker, whose first item is the same installed player.
     */
    @Test
    public void openMusicAppLaunchesTheActivePlayerOrTheChosenApp() {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        // The launcher category serves the direct launch, and the music category serves the
        // picker's query.
        installActivity(player, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        installActivity(player, Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        viewModel.activePlayerPackage.setValue(player.getPackageName());
        viewModel.hasActivePlayer.setValue(true);
        click(R.id.open_music_app);
        assertEquals(player, started().getComponent());
        viewModel.hasActivePlayer.setValue(false);
        click(R.id.open_music_app);
        // The picker is built from the intent the fragment sent, so it runs as the fragment asked.
        LaunchMusicAppsActivity chooser = Robolectric.buildActivity(LaunchMusicAppsActivity.class, started()).setup().get();
        ((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals(player, shadowOf(chooser).getNextStartedActivity().getComponent());
    }

    /**
     * Position 2 in the selector list has the id fire, and a tap also finishes the selector.
     */
    @Test
    public void defaultPaletteSelectorSelectsTheTappedPalette() {
        click(R.id.default_palette);
        SelectDefaultPaletteActivity selector = Robolectric.buildActivity(SelectDefaultPaletteActivity.class, started()).setup().get();
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        // The fragment's list and the selector's list must hold the same number of palettes.
        assertEquals(PaletteStore.getInstance().getAllPalette().size(), list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals("fire", viewModel.selectedPalette.getValue());
        assertTrue(selector.isFinishing());
    }

    /**
     * Positive picks the microphone and neutral picks internal audio; either way,
     * ScreenRecordActivity is started with the choice in useMic.
     */
    @Test
    public void recordScreenAsksForTheAudioSource() {
        click(R.id.record_screen);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(started().getBooleanExtra("useMic", false));
        click(R.id.record_screen);
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        Intent intent = started();
        assertEquals(ScreenRecordActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("useMic", true));
    }

    /**
     * Consent with the mic gives the MIC source. Consent without it gives REMOTE_SUBMIX, with the
     * recorder running. A cancelled consent never assigns recorder, so the helper returns null.
     */
    @Test
    public void screenRecordingRunsOnConsentWithTheChosenAudioSource() {
        assertEquals(MediaRecorder.AudioSource.MIC, record(true, Activity.RESULT_OK).getAudioSource());
        ShadowMediaRecorder recorder = record(false, Activity.RESULT_OK);
        assertEquals(MediaRecorder.AudioSource.REMOTE_SUBMIX, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertNull(record(true, Activity.RESULT_CANCELED));
    }

    private ShadowMediaRecorder record(boolean useMic, int consent) {
        ScreenRecordActivity activity = Robolectric.buildActivity(ScreenRecordActivity.class, new Intent().putExtra("useMic", useMic)).setup().get();
        Binder projection = new Binder();
        // A binder whose IMediaProjection methods all return null is enough for getMediaProjection
        // to build a projection here.
        projection.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class}, (proxy, method, args) -> null), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        // Delivers the consent result to the request the activity made in onCreate.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, consent, new Intent().putExtras(extras));
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "recorder");
        return recorder == null ? null : shadowOf(recorder);
    }

    /**
     * After one palette is saved, the full list has 24 entries, presets first and the saved one
     * last, with a thumbnail 64 pixels wide. Deleting the selected palette moves the selection to
     * monochrome and leaves 23.
     */
    @Test
    public void paletteStoreListsPresetsThenSavedAndDeletesTheSelectedOne() {
        PaletteStore store = PaletteStore.getInstance();
        // The input is 100 pixels square, so a file 64 pixels wide shows that it was scaled down.
        String id = store.savePalette(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        List<Palette> palettes = store.getAllPalette(true);
        assertEquals(24, palettes.size());
        assertTrue(palettes.get(22) instanceof PresetPalette);
        SavedPalette saved = (SavedPalette) palettes.get(23);
        assertEquals(id, saved.id);
        assertEquals(Palette.THUMBNAIL_SIZE, BitmapFactory.decodeFile(saved.file.getPath()).getWidth());
        viewModel.selectedPalette.setValue(id);
        store.deleteSavedPalette(saved);
        assertEquals("monochrome", viewModel.selectedPalette.getValue());
        assertEquals(23, store.getAllPalette().size());
    }

    @Test
    public void translationHelpOpensTheTranslationSite() {
        click(R.id.translation_help);
        // Child 1 of the help view is its button, and the started intent opens the URL held in the
        // string resource.
        dialogView().getChildAt(1).performClick();
        assertEquals(app.getString(R.string.crowdin_url), started().getDataString());
    }
}
