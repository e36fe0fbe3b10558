/*
 * A palette whose image is an app resource, referenced by resId.
 */
package com.raldefen.lwp.music.apple.palette;

public class PresetPalette extends Palette {
    public final int resId;

    public PresetPalette(String id, String name, int resId) {
        super(id, name);
        this.resId = resId;
    }
}
