/*
 * Draws an animated CRT look over whatever lies beneath it: a flickering tint, a bright band
 * rolling down, scanlines and a dark vignette. The view starts GONE, and setOn switches its
 * visibility. While it is on, onDraw reschedules itself every animation frame, so the effect keeps
 * moving without an outside timer. Shaders that depend only on size are rebuilt by build whenever
 * the view's size differs from builtW and builtH.
 */
package com.zalnonor.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

public final class CrtOverlay extends View {

    private final Paint scan = new Paint();
    private final Paint band = new Paint();
    private final Paint glow = new Paint();
    private final Paint vignette = new Paint();
    /**
     * Size the cached scan and vignette shaders were made for; it is 0 until the first draw, so
     * the first frame builds them.
     */
    private int builtW, builtH;
    private boolean on;

    public CrtOverlay(Context context) {
        super(context);
        // Not clickable, so touches fall through to views below; setWillNotDraw(false) makes sure
        // onDraw is called.
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
        setVisibility(GONE);
        // Only the color counts here; onDraw resets the alpha every frame.
        glow.setColor(0x0C1AFF80);
    }

    public void setOn(boolean enabled) {
        // Repeated calls with the same value do nothing, which avoids an extra invalidate when the
        // view is already on.
        if (enabled == on) {
            return;
        }
        on = enabled;
        setVisibility(on ? VISIBLE : GONE);
        if (on) {
            // Starts the self-sustaining redraw loop; once the view is off, onDraw returns early
            // without reposting, and the loop stops.
            postInvalidateOnAnimation();
        }
    }

    private void build(int w, int h) {
        builtW = w;
        builtH = h;
        // Stripe height in px, at least 3. Example: density 2.75 gives round(8.25) = 8, so rows 0
        // to 3 are dark (alpha 0x38) and rows 4 to 7 are transparent, tiled over the whole view.
        int period = Math.max(3, Math.round(3 * getResources().getDisplayMetrics().density));
        Bitmap stripe = Bitmap.createBitmap(1, period, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < period; y++) {
            stripe.setPixel(0, y, y < period / 2 ? 0x38000000 : 0x00000000);
        }
        scan.setShader(new BitmapShader(stripe, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        // The radius is 62% of the diagonal, so the corners, at half the diagonal, fall at about
        // 81% of the gradient, past the 0.62 stop where darkening begins.
        float r = (float) Math.hypot(w, h) * 0.62f;
        vignette.setShader(new RadialGradient(w / 2f, h / 2f, r,
                new int[]{0x00000000, 0x00000000, 0x9A000000},
                new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!on) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // A zero size would hand RadialGradient a zero radius, which it rejects, so nothing is
        // built or drawn until layout.
        if (w == 0 || h == 0) {
            return;
        }
        if (w != builtW || h != builtH) {
            build(w, h);
        }

        long t = SystemClock.uptimeMillis();
        // Faint beam flicker, a raster band wandering down the tube, the scanlines
        // over everything, and a soft corner vignette on top.
        float flicker = 0.85f + 0.15f * (float) Math.abs(Math.sin(t / 47.0) * Math.sin(t / 131.0));
        glow.setAlpha(Math.round(14 * flicker));
        canvas.drawRect(0, 0, w, h, glow);

        float bandH = h * 0.14f;
        // The band top moves linearly over a 7 s cycle from -bandH to h, so it enters fully above
        // the view and leaves fully below. Example: h = 1000 and bandH = 140 give y = 0.5 × 1140 -
        // 140 = 430 halfway through.
        float y = ((t % 7000) / 7000f) * (h + bandH) - bandH;
        // A new gradient is needed each frame because its coordinates follow y.
        band.setShader(new LinearGradient(0, y, 0, y + bandH,
                new int[]{0x00FFFFFF, 0x16C8FFD8, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, y, w, y + bandH, band);

        // Order matters: scanlines and vignette are drawn last so they also darken the glow and
        // the band.
        canvas.drawRect(0, 0, w, h, scan);
        canvas.drawRect(0, 0, w, h, vignette);

        postInvalidateOnAnimation();
    }
}
