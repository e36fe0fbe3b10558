package com.raldefen.lwp.music.apple.service;

import static com.raldefen.lwp.music.apple.TestSupport.drain;
import static com.raldefen.lwp.music.apple.TestSupport.player;
import static com.raldefen.lwp.music.apple.TestSupport.startWallpaper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.raldefen.lwp.music.apple.player.PlayerController;
import com.raldefen.lwp.music.apple.player.ViewModelHolder;
import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;
import com.raldefen.lwp.music.apple.visualizer.MusicPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
    private final SharedViewModel viewModel = ViewModelHolder.INSTANCE.getViewModel();
    private final Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private ServiceController<LiveWallpaperService> service;

    @Before
    public void setUp() {
        viewModel.albumArt.setValue(null);
        viewModel.featureAccess.setValue(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        service = startWallpaper();
    }

    @After
    public void tearDown() {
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
        PlayerController.INSTANCE.setBlur(true);
        PlayerController.INSTANCE.setNoise(true);
        PlayerController.INSTANCE.setPlayBack(1234L, false);
        drain();
        MusicPlayer player = player();
        assertTrue(player.debug && player.performanceMode && player.blur && player.noise);
        assertEquals(0.7f, player.beatStrength, 0);
        assertEquals(0.3f, player.noiseScale, 0);
        assertEquals(0.2f, player.adjustSpeedMax, 0);
        assertEquals(0.9f, player.pitchSpeedMax, 0);
        assertEquals(0.4f, player.brightnessFilter, 0);
        assertEquals(1234L, player.accumTime);
        assertFalse(player.running);
    }

    @Test
    public void nothingIsPostedWithoutAPlayer() throws Exception {
        drain();
        Field currentPlayer = PlayerController.class.getDeclaredField("currentPlayer");
        currentPlayer.setAccessible(true);
        Object player = currentPlayer.get(PlayerController.INSTANCE);
        Application app = Gdx.app;
        AtomicInteger posted = new AtomicInteger();
        try {
            currentPlayer.set(PlayerController.INSTANCE, null);
            Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("postRunnable")) posted.incrementAndGet();
                        return null;
                    });
            PlayerController.INSTANCE.setDebug(true);
            PlayerController.INSTANCE.setAudio(new double[1]);
            PlayerController.INSTANCE.setPlayerTexture(art, true);
            PlayerController.INSTANCE.getScreenshot(path -> posted.incrementAndGet());
            assertEquals(0, posted.get());
        } finally {
            Gdx.app = app;
            currentPlayer.set(PlayerController.INSTANCE, player);
        }
    }

    @Test
    public void albumArtIsAppliedOnlyWhenForcedOrWithFeatureAccess() {
        player().albumTexture = null;
        PlayerController.INSTANCE.setPlayerTexture(art, false);
        drain();
        assertNull(player().albumTexture);
        PlayerController.INSTANCE.setPlayerTexture(art, true);
        drain();
        assertNotNull(player().albumTexture);
        player().albumTexture = null;
        viewModel.featureAccess.setValue(true);
        viewModel.albumArt.setValue(art);
        drain();
        assertNotNull(player().albumTexture);
    }

    @Test
    public void screenshotHandsOnThePathOfTheWrittenFile() {
        AtomicReference<String> path = new AtomicReference<>();
        PlayerController.INSTANCE.getScreenshot(path::set);
        drain();
        Bitmap shot = BitmapFactory.decodeFile(path.get());
        assertEquals(MusicPlayer.ALBUM_SIZE, shot.getWidth());
    }

    @Test
    public void fftFramesReachThePlayerAsAudio() {
        service.get().visualizer.setEnabled(false);
        service.get().visualizer.setCaptureSize(4);
        service.get().visualizer.setEnabled(true);
        ShadowVisualizer visualizer = shadowOf(service.get().visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                System.arraycopy(new byte[]{-2, 1, 3, 4}, 0, fft, 0, 4);
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        drain();
        assertArrayEquals(new double[]{2, 5}, Arrays.copyOf(player().audio, 2), 0);
    }
}
