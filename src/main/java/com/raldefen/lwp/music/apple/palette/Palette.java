/*
 * Base for palettes, giving each a stable id and a display name; subclasses add the source, either
 * a resource or a file.
 */
package com.raldefen.lwp.music.apple.palette;

public abstract class Palette {
    /**
     * Saved palette images are stored at this width in pixels.
     */
    public static final int THUMBNAIL_SIZE = 64;

    public final String id;
    public final String name;

    protected Palette(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
