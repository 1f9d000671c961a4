/*
 * Draws thin dark horizontal stripes across the view, then a radial darkening toward the edges,
 * for laying over other content.
 */
package com.zalnonor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * Scanline overlay with a soft corner vignette; neither clickable nor focusable.
 */
public final class ScanlineView extends View {

    private final Paint line = new Paint();
    private final Paint vignette = new Paint();

    public ScanlineView(Context context) {
        super(context);
        line.setColor(Color.argb(18, 0, 0, 0));
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilt on each size change because centre and radius depend on size; clear out to 60%
        // of a radius of 0.75 times the larger side, then darkening to partly transparent black.
        vignette.setShader(new android.graphics.RadialGradient(
                w / 2f, h / 2f, Math.max(w, h) * 0.75f,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, 0x78000000},
                new float[]{0f, 0.6f, 1f}, android.graphics.Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas c) {
        // Each stripe covers half a step: at density 3 the step is 6 px with 3 px dark; at density
        // 1 the floor of 3 keeps stripes apart.
        int step = Math.max(3, Math.round(2 * getResources().getDisplayMetrics().density));
        for (int y = 0; y < getHeight(); y += step) {
            c.drawRect(0, y, getWidth(), y + step / 2f, line);
        }
        c.drawRect(0, 0, getWidth(), getHeight(), vignette);
    }
}
