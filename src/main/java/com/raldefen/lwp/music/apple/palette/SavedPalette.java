/*
 * A palette stored on disk, with its file kept alongside its id and name.
 */
package com.raldefen.lwp.music.apple.palette;

import java.io.File;

public class SavedPalette extends Palette {
    public final File file;

    public SavedPalette(String id, String name, File file) {
        super(id, name);
        this.file = file;
    }
}
