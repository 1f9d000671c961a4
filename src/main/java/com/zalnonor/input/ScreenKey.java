package com.zalnonor.input;

import android.content.Context;

import java.util.List;

/** One on-screen button (configurable layout): the codes it sends, its position and size, and optional per-button
 * styling. Pure data + label. The label prefers a user-set {@link #text}, then a {@link #glyph}, falling back to the
 * name of the first key code. */
public final class ScreenKey {
    public final List<Integer> codes;
    public final float x, y;
    public final int size;
    public final String glyph;       // optional custom label; overrides the keycode-name label when non-empty
    public final String text;        // optional user label; overrides glyph/name when non-empty
    public final String image;       // optional user image
    public final float opacity;      // button opacity (default 1)
    public final int shape;          // button shape (default 0)
    public final boolean toggle;     // pressed-toggle latch instead of momentary hold
    public final boolean labels;     // whether the key's label is shown

    public ScreenKey(List<Integer> codes, float x, float y, int size, String glyph, String text, String image,
                     float opacity, int shape, boolean toggle, boolean labels) {
        // Null strings become empty, so shownLabel and the store's escape always get a non-null
        // string. The codes list is kept as passed, not copied.
        this.codes = codes; this.x = x; this.y = y; this.size = size; this.glyph = glyph == null ? "" : glyph;
        this.text = text == null ? "" : text; this.image = image == null ? "" : image;
        this.opacity = opacity; this.shape = shape; this.toggle = toggle; this.labels = labels;
    }

    public List<Integer> getCodes() { return codes; }
    public float getX() { return x; }
    public float getY() { return y; }
    public int getSize() { return size; }
    public String getGlyph() { return glyph; }
    public String getText() { return text; }
    public String getImage() { return image; }
    public float getOpacity() { return opacity; }
    public int getShape() { return shape; }
    public boolean getToggle() { return toggle; }
    public boolean getLabels() { return labels; }

    public String shownLabel(Context ctx) {
        if (!text.isEmpty()) return text;
        if (!glyph.isEmpty()) return glyph;
        // An empty code list falls through to KeyNames.name(0), which gives "#0".
        return KeyNames.name(codes.isEmpty() ? 0 : codes.get(0));
    }

    /** Copy of this key with the given properties replaced; a {@code null} argument keeps the current value. Position,
     * glyph and image are kept. */
    public ScreenKey with(List<Integer> codes, Integer size, String text,
                          Float opacity, Integer shape, Boolean toggle, Boolean labels) {
        // Only null keeps a value. An empty string for text clears the user label, so the glyph or
        // key name shows again.
        return new ScreenKey(codes == null ? this.codes : codes,
                x, y,
                size == null ? this.size : size, glyph, text == null ? this.text : text, image,
                opacity == null ? this.opacity : opacity,
                shape == null ? this.shape : shape,
                toggle == null ? this.toggle : toggle,
                labels == null ? this.labels : labels);
    }

    /** Same key at a new position. */
    public ScreenKey at(float nx, float ny) {
        // Every other field carries over, including the same codes list instance.
        return new ScreenKey(codes, nx, ny, size, glyph, text, image, opacity, shape, toggle, labels);
    }
}
