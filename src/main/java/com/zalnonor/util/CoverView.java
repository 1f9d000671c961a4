/*
 * Renders a rounded game card in onDraw from state that set, setTagline and setSelectedCard store
 * before calling invalidate. With a bitmap it fills the card by cropping the artwork; without one
 * it paints an accent-to-dark gradient, faint diagonal stripes and a large faint label taken from
 * the title. Both paths then lay a dark bottom gradient, the upper-cased title and an optional
 * tagline inside a rounded clip, and finish with an unclipped border whose weight and colour show
 * selection.
 */
package com.zalnonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a game cover: the cover artwork when present (from the file, or from
 * an asset of the same name), otherwise a gradient poster with diagonal
 * stripes and a big translucent title.
 */
public final class CoverView extends View {

    /**
     * Shared by every fill and stroke step; onDraw changes its shader, colour, stroke width and
     * style, so each step sets what it needs and the style is put back to FILL at the end.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    /**
     * Null selects the gradient poster and the big faint label in onDraw.
     */
    private Bitmap bitmap;
    private String title = "";
    private String tagline = "";
    private boolean selected;
    private int accent = Ui.FG;
    private int dark = Ui.BG;

    public CoverView(Context context) {
        super(context);
        text.setTypeface(Ui.mono(true));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * A cover file that exists is decoded from disk; one that does not is opened by its bare name
     * from the app assets, and that open may throw IOException. A null file leaves bitmap null,
     * giving the poster.
     */
    public void set(String game, int accentColor, int darkColor, File coverFile) throws IOException {
        title = game;
        accent = accentColor;
        dark = darkColor;
        bitmap = null;
        if (coverFile != null) {
            if (!coverFile.exists()) {
                java.io.InputStream in = getContext().getAssets().open(coverFile.getName());
                bitmap = android.graphics.BitmapFactory.decodeStream(in);
                in.close();
            } else {
                bitmap = BitmapFactory.decodeFile(coverFile.getPath(), null);
            }
        }
        invalidate();
    }

    public void setTagline(String line) {
        tagline = line == null ? "" : line;
        invalidate();
    }

    public void setSelectedCard(boolean on) {
        selected = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        final int w = getWidth();
        final int h = getHeight();
        final float r = Ui.dp(getContext(), 14);
        rect.set(0, 0, w, h);
        clip.reset();
        clip.addRoundRect(rect, r, r, Path.Direction.CW);
        c.save();
        c.clipPath(clip);

        paint.setShader(null);
        if (bitmap != null) {
            // The larger ratio makes the image cover both dimensions. Example: a 300x400 view and
            // a 300x900 bitmap give scale max(1, 0.44)=1, x offset 0 and y offset
            // (400-900)/4=-125, so the crop leans toward the top rather than the centre.
            float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 4f);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            c.drawRect(rect, paint);
        } else {
            paint.setShader(new LinearGradient(0, 0, w, h, accent, dark, Shader.TileMode.CLAMP));
            c.drawRect(rect, paint);
            // diagonal scanlines
            paint.setShader(null);
            paint.setColor(Color.argb(28, 255, 255, 255));
            float step = Ui.dp(getContext(), 14);
            paint.setStrokeWidth(Ui.dp(getContext(), 3));
            // Each line rises at 45 degrees from (x, h) to (x + h, 0); starting at -h lets the
            // first lines cross the lower-left corner, so stripes cover the whole card.
            for (float x = -h; x < w; x += step) {
                c.drawLine(x, h, x + h, 0, paint);
            }
        }

        // bottom vignette so the title always reads; an opaque paint colour keeps its full strength
        paint.setColor(Color.BLACK);
        // Darkens from 45% of the height down to the bottom edge; setting black first also clears
        // the faint alpha the stripes left on the paint.
        paint.setShader(new LinearGradient(0, h * 0.45f, 0, h, Color.TRANSPARENT, Color.argb(230, 0, 0, 0),
                Shader.TileMode.CLAMP));
        c.drawRect(rect, paint);
        paint.setShader(null);

        float pad = Ui.dp(getContext(), 16);

        // big translucent monogram when there's no artwork
        text.setShadowLayer(10f, 0, 2f, Color.BLACK);
        if (bitmap == null) {
            // One phrase in the title maps to a fixed label; otherwise one fixed word is removed
            // and the rest trimmed.
            String big = title.contains("New Vegas") ? "NEW VEGAS"
                    : title.replace("Fallout", "").trim();
            text.setColor(Color.argb(40, 255, 255, 255));
            // Labels of at most two characters are drawn at 0.9 of the height with the baseline at
            // 0.78; longer ones use 0.22 and 0.42 so they fit across the card.
            text.setTextSize(h * (big.length() <= 2 ? 0.9f : 0.22f));
            text.setLetterSpacing(0.04f);
            c.drawText(big, pad * 0.6f, h * (big.length() <= 2 ? 0.78f : 0.42f), text);
            text.setLetterSpacing(0f);
        }
        text.setColor(Color.WHITE);

        // title at the bottom, raised when a tagline follows
        text.setTextSize(Math.min(w * 0.075f, h * 0.11f));
        // The size is the smaller of 7.5% of width and 11% of height, e.g. 300x400 gives min(22.5,
        // 44)=22.5 px; with a tagline the baseline rises by 0.55 of that size so the tagline fits
        // beneath.
        float titleY = h - pad - (tagline.isEmpty() ? 0 : text.getTextSize() * 0.55f);
        c.drawText(title.toUpperCase(), pad, titleY, text);
        if (!tagline.isEmpty()) {
            text.setColor(Color.argb(200, 230, 230, 220));
            text.setTextSize(Math.min(w * 0.034f, h * 0.05f));
            text.setLetterSpacing(0.2f);
            c.drawText(tagline.toUpperCase(), pad, h - pad * 0.7f, text);
            text.setLetterSpacing(0f);
        }
        // Ending the rounded clip here keeps the border below from being cut by it.
        c.restore();

        // border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), selected ? 2.5f : 1f));
        paint.setColor(selected ? Ui.FG_LIGHT : Ui.LINE);
        // Insetting by half the stroke width keeps the whole stroke, 2.5 dp when selected and 1 dp
        // otherwise, inside the view bounds.
        rect.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
        c.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
