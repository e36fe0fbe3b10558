/*
 * Keeps the app's palette catalogue as a single enum instance: two fixed preset lists built when
 * the enum loads, plus a list of user-saved palettes mirrored from JPEG thumbnails in a private
 * files subdirectory. Saving writes a scaled thumbnail there and deleting removes the file. Both
 * then call refreshSavedPalettes, which rebuilds savedPalettes from the directory listing so the
 * list follows what is on disk. getAllPalette concatenates the three lists. DiffuseApplication's
 * instance must exist before the enum is first touched, because its field initialisers and
 * constructor read strings and the files directory from it.
 */
package com.raldefen.lwp.music.apple.player;

import android.graphics.Bitmap;

import com.raldefen.lwp.music.apple.application.DiffuseApplication;
import com.raldefen.lwp.music.apple.free.R;
import com.raldefen.lwp.music.apple.palette.Palette;
import com.raldefen.lwp.music.apple.palette.PresetPalette;
import com.raldefen.lwp.music.apple.palette.SavedPalette;
import com.raldefen.lwp.music.apple.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public enum PaletteStore {
    INSTANCE;

    public static PaletteStore getInstance() {
        return INSTANCE;
    }

    public ArrayList<Palette> savedPalettes = new ArrayList<>();
    /**
     * Display names come from string resources once, at enum initialisation, so they use the
     * locale active then and are not refreshed afterwards.
     */
    public ArrayList<Palette> gradientPalettes = new ArrayList<Palette>() {{
        add(new PresetPalette("monochrome", DiffuseApplication.getInstance().getString(R.string.text_monochrome), R.mipmap.album_monochrome));
        add(new PresetPalette("rainbow", DiffuseApplication.getInstance().getString(R.string.text_rainbow), R.mipmap.album_rainbow));
        add(new PresetPalette("fire", DiffuseApplication.getInstance().getString(R.string.text_fire), R.mipmap.album_fire));
        add(new PresetPalette("beach", DiffuseApplication.getInstance().getString(R.string.text_beach), R.mipmap.album_beach));
        add(new PresetPalette("lime", DiffuseApplication.getInstance().getString(R.string.text_lime), R.mipmap.album_lime));
        add(new PresetPalette("twilight", DiffuseApplication.getInstance().getString(R.string.text_twilight), R.mipmap.album_twilight));
        add(new PresetPalette("blue_marble", DiffuseApplication.getInstance().getString(R.string.text_blue_marble), R.mipmap.album_blue_marble));
        add(new PresetPalette("nightclub", DiffuseApplication.getInstance().getString(R.string.text_night_club), R.mipmap.album_nightclub));
        add(new PresetPalette("flamingo_on_water", DiffuseApplication.getInstance().getString(R.string.text_flamingo_on_water), R.mipmap.album_flamingo_on_water));
        add(new PresetPalette("aurora", DiffuseApplication.getInstance().getString(R.string.text_aurora), R.mipmap.album_aurora));
    }};

    /**
     * Album presets take literal titles instead of string resources, so these names are the same
     * in every locale.
     */
    public ArrayList<Palette> albumPalettes = new ArrayList<Palette>() {{
        add(new PresetPalette("midnight_pretenders", "Midnight Pretenders", R.mipmap.album_midnight_pretenders));
        add(new PresetPalette("abbey_road", "Abbey Road", R.mipmap.album_abbey_road));
        add(new PresetPalette("color_of_autumn", "Color Of Autumn", R.mipmap.album_color_of_autumn));
        add(new PresetPalette("7_days", "7 Days", R.mipmap.album_7_days));
        add(new PresetPalette("sapphire", "Sapphire", R.mipmap.album_sapphire));
        add(new PresetPalette("caught_in_the_act", "Caught in the Act", R.mipmap.album_caught_in_the_act));
        add(new PresetPalette("modal_soul", "Modal Soul", R.mipmap.album_modal_soul));
        add(new PresetPalette("blue_neighbourhood", "Blue Neighbourhood", R.mipmap.album_blue_neighbourhood));
        add(new PresetPalette("dirty_bit", "Dirty Bit", R.mipmap.album_dirty_bit));
        add(new PresetPalette("my_jinji", "My Jinji", R.mipmap.album_my_jinji));
        add(new PresetPalette("summer_breeze", "Summer Breeze", R.mipmap.album_summer_breeze));
        add(new PresetPalette("little_bit", "Little Bit", R.mipmap.album_little_bit));
        add(new PresetPalette("broken_clocks", "Broken Clocks", R.mipmap.album_broken_clocks));
    }};

    /**
     * Instance field initialisers run before this body, so savedPalettes already exists when it is
     * filled from disk here.
     */
    PaletteStore() {
        refreshSavedPalettes();
    }

    public void deleteSavedPalette(SavedPalette palette) {
        // If the deleted palette is the current selection (an unset selection counts as
        // monochrome), the selection is moved back to monochrome so it does not keep pointing at a
        // removed file.
        boolean selected = Logger.valueOrDefault(ViewModelHolder.INSTANCE.getViewModel().selectedPalette, "monochrome").equals(palette.id);
        if (selected) Logger.setValue(ViewModelHolder.INSTANCE.getViewModel().selectedPalette, "monochrome", false);
        File fileLocation = palette.file;
        // A palette without a file skips deletion but still triggers the refresh, and the refresh
        // reflects whatever is actually left on disk.
        if (fileLocation != null) fileLocation.delete();
        refreshSavedPalettes();
    }

    public List<Palette> getAllPalette() {
        return getAllPalette(false);
    }

    /**
     * Returns a new list on each call, ordered gradients, albums, then saved palettes, so callers
     * can modify it without changing the store's lists; the Palette objects themselves are shared.
     */
    public List<Palette> getAllPalette(boolean refreshSavedPalettes) {
        if (refreshSavedPalettes) refreshSavedPalettes();
        ArrayList<Palette> r = new ArrayList<>();
        r.addAll(gradientPalettes);
        r.addAll(albumPalettes);
        r.addAll(savedPalettes);
        return r;
    }

    public File getSavedPaletteDirectory() {
        // The path is returned even if creation failed; refreshSavedPalettes copes with that
        // because listFiles then yields null.
        File f = new File(DiffuseApplication.getInstance().getFilesDir(), "saved_palettes");
        if (!f.exists()) {
            try {
                f.mkdirs();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return f;
    }

    public void refreshSavedPalettes() {
        File[] files = getSavedPaletteDirectory().listFiles();
        // listFiles returns null when the directory is missing or unreadable, and the current list
        // is then kept rather than emptied.
        if (files != null) {
            List<Palette> collect = Arrays.stream(files)
                    .sorted(new Comparator<File>() {
                        @Override
                        public int compare(File file, File t1) {
                            // Arguments are swapped to sort names in descending string order; for
                            // equal-length numeric names such as 13-digit millisecond timestamps,
                            // this puts the newest save first.
                            return t1.getName().compareTo(file.getName());
                        }
                    })
                    .map(file -> {
                        String fileName = file.getName();
                        String fileNameDisplay;
                        try {
                            // Names made by savePalette(Bitmap) are epoch milliseconds and are
                            // shown as a date-time in the default locale format; any other name
                            // fails to parse, is logged and is shown as is.
                            long unixTimestamp = Long.parseLong(fileName);
                            Date date = new Date(unixTimestamp);
                            DateFormat dateFormat = DateFormat.getDateTimeInstance();
                            fileNameDisplay = dateFormat.format(date);
                        } catch (Exception e) {
                            Logger.error(e);
                            fileNameDisplay = fileName;
                        }
                        // The raw file name becomes the palette id, which deleteSavedPalette
                        // compares against the selected palette value.
                        return new SavedPalette(fileName, fileNameDisplay, file);
                    })
                    .collect(Collectors.toList());
            // The list is cleared and refilled rather than reassigned, so code holding a reference
            // to this public list sees the new contents.
            savedPalettes.clear();
            savedPalettes.addAll(collect);
        }
    }

    public String savePalette(Bitmap bitmap) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A timestamp name contains only digits, so URL-encoding leaves it unchanged and the
        // returned string equals the saved palette's id.
        return savePalette(bitmap, timestamp) ? timestamp : null;
    }

    public boolean savePalette(Bitmap bitmap, String fileName) {
        // Scaled to a THUMBNAIL_SIZE square without filtering, so a non-square source is
        // stretched.
        bitmap = Bitmap.createScaledBitmap(bitmap, Palette.THUMBNAIL_SIZE, Palette.THUMBNAIL_SIZE, false);
        try {
            // Encoding keeps a caller-supplied name to a single path segment, e.g. "a/b" becomes
            // "a%2Fb". If encoding throws, the raw name is used.
            fileName = URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.error(e);
        }
        File targetFile = new File(getSavedPaletteDirectory(), fileName);
        // A failed write returns false, and the listing is still refreshed.
        boolean saved = false;
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            // JPEG at quality 90, so a saved thumbnail carries no alpha channel.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshSavedPalettes();
        return saved;
    }
}
