package com.zalnonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

/**
 * Full-screen backdrop view: a custom or bundled image, or, when neither can be
 * loaded, a procedurally drawn wasteland scene. Supports an adjustable zoom and
 * draws a darkening vignette on top.
 */
public final class WastelandBackdrop extends View {

    /**
     * This Paint is shared by every draw step. Each step that uses a shader clears it before any
     * solid-colour fill.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float zoom = 1f;   // 1.0 = native size
    /**
     * Random is reseeded from this value on every draw, so each frame repeats the same scene.
     */
    private long seed = 1977L; // fixed seed so the procedural scene is stable
    /**
     * Null means neither image could be decoded, and the procedural scene is drawn instead.
     */
    private Bitmap image;

    public WastelandBackdrop(Context c) { super(c); image = load(c); }

    /** Where a custom background image can be stored. */
    public static File customFile(Context c) { return new File(c.getFilesDir(), "splash_bg"); }

    /** Load the custom background (downsampled) or, failing that, the bundled splash. */
    private static Bitmap load(Context ctx) {
        // A custom background takes precedence over the bundled splash.
        File custom = customFile(ctx);
        if (custom.exists()) {
            BitmapFactory.Options ob = new BitmapFactory.Options();
            // The first pass reads only the dimensions; no pixels are allocated.
            ob.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(custom.getPath(), ob);
            int sample = 1;
            while (ob.outWidth / (sample * 2) >= 1920) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(custom.getPath(), o);
            // An unreadable custom file falls through to the bundled splash.
            if (decoded != null) return decoded;
        }
        try (InputStream in = ctx.getAssets().open("splash.jpg")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value is not clamped; onDraw scales about the pivot by exactly this factor.
     */
    public void setZoom(float z) { zoom = z; invalidate(); }
    public float getZoom()       { return zoom; }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Before layout the size is 0. Without this return, the vignette's RadialGradient would
        // get a radius of 0, which it rejects.
        if (w == 0 || h == 0) return;

        // Zoom about a fixed point at 62% across and 55% down.
        float px = getWidth() * 0.62f, py = getHeight() * 0.55f;
        canvas.save();
        canvas.scale(zoom, zoom, px, py);

        if (image != null) {
            // Photo path: scale the bitmap to cover the view, centred.
            float scale = Math.max((float) getWidth() / image.getWidth(),
                    (float) getHeight() / image.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate(
                    (getWidth()  - image.getWidth()  * scale) / 2f,
                    (getHeight() - image.getHeight() * scale) / 2f);
            // The paint may still hold last frame's vignette shader.
            paint.setShader(null);
            canvas.drawBitmap(image, m, paint);
        } else {
            drawProcedural(canvas, getWidth(), getHeight());
        }
        // The transform is restored before the overlay, so the darkening always spans the whole
        // view whatever the zoom.
        canvas.restore();

        // Darkening gradient and vignette, drawn outside the zoom transform.
        paint.setColor(Color.BLACK);
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                Color.argb(40, 0, 0, 0), Color.argb(170, 0, 0, 0),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(new RadialGradient(
                getWidth() / 2f, getHeight() / 2f,
                Math.max(getWidth(), getHeight()) * 0.75f,
                new int[]{ Color.TRANSPARENT, Color.argb(150, 0, 0, 0) },
                new float[]{ 0.55f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
    }

    private void drawProcedural(Canvas c, int w, int h) {
        // Sky: dark at the top, warming to orange at the horizon.
        float horizon = h * 0.68f;
        paint.setShader(new LinearGradient(0, 0, 0, horizon,
                new int[]{ Color.rgb(28, 32, 44), Color.rgb(92, 70, 72),
                        Color.rgb(214, 132, 70), Color.rgb(250, 196, 120) },
                new float[]{ 0f, 0.45f, 0.82f, 1f }, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, horizon, paint);

        // The sun, low on the right.
        float sr = h * 0.55f;
        paint.setShader(new RadialGradient(w * 0.82f, horizon - h * 0.05f, sr,
                new int[]{ Color.argb(255, 255, 236, 190), Color.argb(120, 255, 170, 90), Color.TRANSPARENT },
                new float[]{ 0f, 0.18f, 1f }, Shader.TileMode.CLAMP));
        // This covers the whole sky; CLAMP beyond the sun's radius uses the transparent last stop.
        c.drawRect(0, 0, w, horizon, paint);
        paint.setShader(null);

        // Dark cloud bands across the sky.
        Random rnd = new Random(seed);
        for (int i = 0; i < 26; i++) {
            // Clouds stay within the upper 60% of the sky.
            float cx = rnd.nextFloat() * w, cy = rnd.nextFloat() * horizon * 0.6f;
            float cw = w * (0.08f + rnd.nextFloat() * 0.18f), ch = h * (0.015f + rnd.nextFloat() * 0.04f);
            paint.setColor(Color.argb(40 + rnd.nextInt(60), 30 + rnd.nextInt(30), 28 + rnd.nextInt(20), 40 + rnd.nextInt(20)));
            c.drawOval(cx - cw, cy - ch, cx + cw, cy + ch, paint);
        }

        // A skyline of ruined blocks silhouetted against the sun.
        paint.setColor(Color.argb(150, 70, 60, 70));
        Path ridge = new Path();
        ridge.moveTo(0, horizon);
        ridge.lineTo(w * 0.30f, horizon);
        // Each step advances by at least 0.8% of w, so the loop ends. The last block may extend
        // past 0.78 w.
        for (float x = w * 0.30f; x < w * 0.78f; ) {
            float bw = w * (0.008f + rnd.nextFloat() * 0.02f), bh = h * (0.03f + rnd.nextFloat() * 0.12f);
            ridge.lineTo(x, horizon - bh); ridge.lineTo(x + bw, horizon - bh); ridge.lineTo(x + bw, horizon);
            x += bw + rnd.nextFloat() * w * 0.006f;
        }
        // The path returns along the horizon and closes, so the fill stays above it.
        ridge.lineTo(w, horizon);
        ridge.close();
        c.drawPath(ridge, paint);

        // A thin tower with a rounded top.
        paint.setColor(Color.argb(170, 60, 52, 62));
        c.drawRect(w * 0.56f - w * 0.003f, horizon - h * 0.26f, w * 0.56f + w * 0.003f, horizon, paint);
        c.drawOval(w * 0.56f - w * 0.022f, horizon - h * 0.27f, w * 0.56f + w * 0.022f, horizon - h * 0.235f, paint);

        // Ground: rust brown fading to near-black, drawn with an opaque paint colour so it is solid.
        paint.setColor(Color.BLACK);
        paint.setShader(new LinearGradient(0, horizon, 0, h,
                new int[]{ Color.rgb(120, 92, 70), Color.rgb(54, 42, 34), Color.rgb(22, 18, 16) },
                null, Shader.TileMode.CLAMP));
        c.drawRect(0, horizon, w, h, paint);
        paint.setShader(null);

        // Dark foreground structures on the left.
        paint.setColor(Color.argb(235, 26, 22, 22));
        float berm = horizon + h * 0.04f;     // a little below the horizon
        c.drawRect(0, horizon - h * 0.2f, w * 0.30f, horizon - h * 0.17f, paint); // horizontal beam
        // Posts and a block reaching below the horizon.
        c.drawRect(w * 0.04f, horizon - h * 0.17f, w * 0.05f, berm, paint);
        c.drawRect(w * 0.24f, horizon - h * 0.17f, w * 0.25f, berm, paint);
        c.drawRect(w * 0.12f, horizon - h * 0.07f, w * 0.15f, berm, paint);
        // A mast above the beam carrying a wide panel.
        c.drawRect(w * 0.27f, horizon - h * 0.42f, w * 0.285f, horizon - h * 0.20f, paint);
        paint.setColor(Color.argb(235, 40, 34, 30));
        c.drawRect(w * 0.06f, horizon - h * 0.54f, w * 0.31f, horizon - h * 0.4f, paint);
    }
}
