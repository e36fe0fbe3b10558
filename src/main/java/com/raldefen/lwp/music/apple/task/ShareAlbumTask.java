/*
 * Builds a share card off the main thread and hands the resulting file to the system share chooser
 * on the main thread. Any failure in decoding or writing is logged and reported by a toast
 * instead.
 */
package com.raldefen.lwp.music.apple.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.raldefen.lwp.music.apple.free.R;
import com.raldefen.lwp.music.apple.player.HudManager;
import com.raldefen.lwp.music.apple.util.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the player's screenshot, the album art, the title and the artist into one PNG and shares it.
 */
public class ShareAlbumTask {
    private static final String SHARE_FILE_NAME = "album_share.png";

    /**
     * Inputs for one card: the screenshot path, the art to overlay, two lines of text, and whether
     * to blur the background.
     */
    public static class Params {
        final String path;
        final Bitmap albumArt;
        final String trackTitle;
        final String artistName;
        final boolean shouldBlur;

        public Params(String path, Bitmap albumArt, String trackTitle, String artistName, boolean shouldBlur) {
            this.path = path;
            this.albumArt = albumArt;
            this.trackTitle = trackTitle;
            this.artistName = artistName;
            this.shouldBlur = shouldBlur;
        }
    }

    private final Activity activity;

    public ShareAlbumTask(Activity activity) {
        this.activity = activity;
    }

    public void execute(Params params) {
        // draw runs on the io scheduler, while share and the error handler run on the main thread,
        // where starting activities and showing toasts belong.
        Single.fromCallable(() -> draw(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::share, e -> {
                    Logger.error(e);
                    HudManager.getInstance().show(activity.getString(R.string.label_error_reading_screenshot), true);
                });
    }

    private File draw(Params params) throws IOException {
        Bitmap screenshot = BitmapFactory.decodeFile(params.path);
        // An unreadable or missing path surfaces here as an error, which ends in the toast in
        // execute.
        if (screenshot == null) throw new IOException("Cannot read the screenshot " + params.path);
        // The width alone sets every measure, so the card is laid out on a square of that side.
        int size = screenshot.getWidth();
        if (params.shouldBlur) {
            // Scaling down and back up with filtering smears the frame
            screenshot = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(screenshot, size / 16, size / 16, true), size, size, true);
        }
        // Canvas needs a mutable bitmap, hence the copy.
        Bitmap card = screenshot.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(card);
        // The art fills the middle half across and runs from one eighth to five eighths down; for
        // 1024 the box is (256, 128) to (768, 640).
        canvas.drawBitmap(params.albumArt, null, new Rect(size / 4, size / 8, size * 3 / 4, size * 5 / 8), null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 16f);
        // Text is centred horizontally at size/16 high. For 1024 that is 64 pixels, with baselines
        // at 768 and 896.
        canvas.drawText(params.trackTitle, size / 2f, size * 3 / 4f, paint);
        canvas.drawText(params.artistName, size / 2f, size * 7 / 8f, paint);
        // The name is fixed inside the cache folder, so each share overwrites the previous card.
        File file = new File(activity.getCacheDir(), SHARE_FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void share(File file) {
        // The content URI with its read grant lets the receiving app open a file in this app's
        // private cache.
        Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.label_choose_share_style)));
    }
}
