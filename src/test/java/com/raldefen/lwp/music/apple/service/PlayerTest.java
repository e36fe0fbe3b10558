/*
 * Starts the live-wallpaper service under Robolectric and checks that values set through
 * SharedViewModel, PlayerController, the service's Visualizer or NotificationPeekService end up in
 * MusicPlayer's public fields or back in the view model. The view model and controller are
 * process-wide singletons that outlive each test, so setUp resets the view-model values other
 * tests rely on before starting a fresh service, and tearDown destroys it. Most tests push a
 * change, call drain() from TestSupport so the posted work runs, and only then assert.
 */
package com.raldefen.lwp.music.apple.service;

import static com.raldefen.lwp.music.apple.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.raldefen.lwp.music.apple.player.PlayerController;
import com.raldefen.lwp.music.apple.player.ViewModelHolder;
import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;
import com.raldefen.lwp.music.apple.visualizer.MusicPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Shared with the service under test and with every other test, so whatever a test leaves here
     * carries over to the next one.
     */
    private final SharedViewModel viewModel = ViewModelHolder.INSTANCE.getViewModel();
    private final PlayerController controller = PlayerController.INSTANCE;
    /**
     * An 8×8 image used as album art and as a notification's large icon; its width of 8 is what
     * the notification test reads back from albumArt.
     */
    private final Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private ServiceController<LiveWallpaperService> service;

    @Before
    public void setUp() {
        // featureAccess starts false so that album art is applied only when a caller forces it,
        // which the album-art and notification tests depend on.
        viewModel.albumArt.setValue(null);
        viewModel.featureAccess.setValue(false);
        // Granted before startWallpaper so that the service finds both permissions already held
        // when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        service = startWallpaper();
    }

    @After
    public void tearDown() {
        // Each test starts its own service, so destroying it here keeps one test's running service
        // from reaching the next test.
        service.destroy();
    }

    @Test
    public void startingTheServiceCreatesThePlayerWithMonochromeArt() {
        assertTrue(viewModel.playerReady.getValue());
        assertNotNull(player().albumTexture);
    }

    @Test
    public void settingsReachThePlayer() {
        viewModel.debugMode.setValue(true);
        viewModel.running.setValue(true);
        viewModel.beatStrength.setValue(0.7f);
        viewModel.noiseScale.setValue(0.3f);
        viewModel.performanceMode.setValue(true);
        viewModel.adjustSpeedMax.setValue(0.2f);
        viewModel.pitchSpeedMax.setValue(0.9f);
        viewModel.brightnessFilter.setValue(0.4f);
        controller.setBlur(true);
        controller.setNoise(true);
        // running was set true through the view model above, but this later call passes false, so
        // the player ends with running false and accumTime 1234, as asserted below.
        controller.setPlayBack(1234L, false);
        drain();
        MusicPlayer player = player();
        assertTrue(player.debug && player.performanceMode && player.blur && player.noise && !player.running);
        // A delta of 0 demands exact equality, so each float must arrive unchanged.
        assertArrayEquals(new float[]{0.7f, 0.3f, 0.2f, 0.9f, 0.4f}, new float[]{player.beatStrength, player.noiseScale,
                player.adjustSpeedMax, player.pitchSpeedMax, player.brightnessFilter}, 0);
        assertEquals(1234L, player.accumTime);
    }

    @Test
    public void nothingIsPostedWithoutAPlayer() {
        MusicPlayer player = player();
        // Clears the controller's private player by reflection so the calls below meet the
        // no-player case.
        ReflectionHelpers.setField(controller, "currentPlayer", null);
        // What was posted would run without a player and stop the render thread, so drain would time out
        controller.setDebug(true);
        controller.setAudio(new double[1]);
        controller.setPlayerTexture(art, true);
        // The callback fails the test if it is ever invoked.
        controller.getScreenshot(path -> fail());
        drain();
        // Puts the player back because PlayerController.INSTANCE is shared and later tests use
        // this player.
        ReflectionHelpers.setField(controller, "currentPlayer", player);
    }

    @Test
    public void albumArtIsAppliedOnlyWhenForcedOrWithFeatureAccess() {
        // Cleared first, because a texture may already be set by the time the service has started;
        // a null after drain then proves the unforced call set nothing.
        player().albumTexture = null;
        controller.setPlayerTexture(art, false);
        drain();
        assertNull(player().albumTexture);
        controller.setPlayerTexture(art, true);
        drain();
        // Passes only if the texture's data is a PixmapTextureData whose pixmap has already been
        // disposed when drain returns.
        assertTrue(((PixmapTextureData) player().albumTexture.getTextureData()).consumePixmap().isDisposed());
    }

    @Test
    public void screenshotHandsOnThePathOfTheWrittenFile() {
        AtomicReference<String> path = new AtomicReference<>();
        controller.getScreenshot(path::set);
        drain();
        // The resulting file must decode to an image as wide as MusicPlayer.ALBUM_SIZE, which is
        // 256.
        assertEquals(MusicPlayer.ALBUM_SIZE, BitmapFactory.decodeFile(path.get()).getWidth());
    }

    @Test
    public void fftFramesReachThePlayerAsAudio() {
        // Android's Visualizer accepts setCaptureSize only while disabled, hence disable, resize
        // to 4, then enable again.
        service.get().visualizer.setEnabled(false);
        service.get().visualizer.setCaptureSize(4);
        service.get().visualizer.setEnabled(true);
        ShadowVisualizer visualizer = shadowOf(service.get().visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                System.arraycopy(new byte[]{-2, 1, 3, 4}, 0, fft, 0, 4);
                // 0 is Visualizer.SUCCESS.
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        drain();
        // The expected 2 and 5 equal |−2| and hypot(3, 4), the magnitudes of the first byte and of
        // the pair 3, 4; only the first two entries are compared.
        assertArrayEquals(new double[]{2, 5}, Arrays.copyOf(player().audio, 2), 0);
    }

    @Test
    public void mediaNotificationsShowWhatIsPlaying() {
        NotificationPeekService peek = Robolectric.setupService(NotificationPeekService.class);
        MediaSession session = new MediaSession(RuntimeEnvironment.getApplication(), "test");
        StatusBarNotification chat = notification(new Notification.Builder(peek, "chat").setContentTitle("Song").build());
        StatusBarNotification media = notification(new Notification.Builder(peek, "media").setContentTitle("Song").setContentText("Artist").setLargeIcon(art).setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())).build());
        viewModel.title.setValue(null);
        peek.onNotificationPosted(chat);
        // A notification without MediaStyle leaves the title untouched.
        assertNull(viewModel.title.getValue());
        // With featureAccess still false, the media notification below must fill the view model's
        // album art yet leave this texture null.
        player().albumTexture = null;
        peek.onNotificationPosted(media);
        drain();
        // Title and artist come from the content title and text, the package from the
        // StatusBarNotification, and the width 8 from the large icon.
        assertEquals("Song|Artist|com.example.player|true|8", viewModel.title.getValue() + "|" + viewModel.artist.getValue() + "|"
                + viewModel.activePlayerPackage.getValue() + "|" + viewModel.hasActivePlayer.getValue() + "|" + viewModel.albumArt.getValue().getWidth());
        assertNull(player().albumTexture);
        viewModel.featureAccess.setValue(true);
        peek.onNotificationPosted(media);
        drain();
        assertNotNull(player().albumTexture);
        // Removing the chat notification keeps hasActivePlayer true; only removing the media one
        // clears it, and neither needs a drain.
        peek.onNotificationRemoved(chat);
        assertTrue(viewModel.hasActivePlayer.getValue());
        peek.onNotificationRemoved(media);
        assertFalse(viewModel.hasActivePlayer.getValue());
        session.release();
    }

    private static StatusBarNotification notification(Notification notification) {
        // Both test notifications get the same package, id 1 and null tag, so they differ only in
        // the Notification they carry.
        return new StatusBarNotification("com.example.player", "com.example.player", 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }
}
