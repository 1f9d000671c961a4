/*
 * Paints a full-screen loading screen and redraws it every animation frame. It shows slowly
 * zooming game art, a bottom shade, scanlines, the logo, a sweeping segment bar, an animated
 * LOADING label, rotating tips and the game title. finish starts a 500 ms fade; once the fade
 * ends, onDraw hides the view and removes it from its parent. The background art is cached in a
 * static field shared by instances for the same game, and still renders one frame into a bitmap
 * without attaching the view.
 */
package com.zalnonor.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class LoadingOverlay extends View {

    private static final String[] TIPS = {
            "Swipe back to open the panel: button color and opacity, FPS cap, and look sensitivity",
            "Use two fingers to zoom the third-person camera in or out",
            "In the Pip-Boy and menus: tap to select, swipe to scroll, pinch the map to zoom",
            "Buttons hide automatically in menus, dialogue, and cutscenes",
            "The first launch takes longer while the engine builds shaders for your GPU",
            "Load saves directly from the launcher: Saves > Load",
            "Launcher graphics settings apply to both games",
    };

    /**
     * Holds the background for the game recorded in sharedFo3; an overlay for the other game
     * replaces it.
     */
    private static Bitmap shared;
    private static boolean sharedFo3;

    private final boolean fo3;
    private final int accent;

    private final Paint img = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint();
    private final Paint segment = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scan = new Paint();
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    /**
     * Time origin for the animation; t in onDraw counts seconds from construction.
     */
    private final long start = SystemClock.uptimeMillis();
    private final int tipOffset;
    private Bitmap picture;
    private Bitmap logo;
    /**
     * -1 means no fade has begun; otherwise it holds the uptime at which finish was first called.
     */
    private long fadeFrom = -1;

    public LoadingOverlay(Context context, boolean fallout3) {
        super(context);
        fo3 = fallout3;
        accent = fallout3 ? 0xFF1AFF80 : 0xFFFFB840;
        // A random first tip, so successive screens don't always open on the same one.
        tipOffset = new Random().nextInt(TIPS.length);
        // Clickable so that it takes touches itself instead of passing them to views beneath while
        // loading.
        setClickable(true);

        if (shared == null || sharedFo3 != fallout3) {
            shared = load(context, fallout3
                    ? "loading/Fallout3LoadingScreen.jpg"
                    : "loading/FalloutNVLoadingScreen.jpg");
            sharedFo3 = fallout3;
        }
        picture = shared;
        // Either bitmap may be null if its asset is missing or can't be decoded; onDraw then skips
        // it.
        logo = load(context, fallout3 ? "art/logo_fo3.png" : "art/logo_fnv.png");

        Typeface face;
        try {
            face = Typeface.createFromAsset(context.getAssets(), "fonts/FalloutMonofonto.ttf");
        } catch (RuntimeException fallback) {
            face = Typeface.MONOSPACE;
        }
        text.setTypeface(face);
        text.setColor(accent);
        small.setTypeface(face);
        small.setColor(0xFFE8E2CC);
        scan.setColor(0x22000000);
    }

    /**
     * Lays the view out at exactly w × h and draws one frame into an RGB_565 bitmap. Construction
     * has just happened, so t is about 0: no extra zoom, the first tip after the random offset,
     * and the bar head at cell 0.
     */
    public static android.graphics.Bitmap still(Context context, boolean fallout3, int w, int h) {
        LoadingOverlay overlay = new LoadingOverlay(context, fallout3);
        overlay.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        overlay.layout(0, 0, w, h);
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.RGB_565);
        overlay.draw(new Canvas(out));
        return out;
    }

    /**
     * Returns null on any failure instead of throwing.
     */
    private static Bitmap load(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception missing) {
            return null;
        }
    }

    private static Bitmap pick(Context context, String prefix) {
        try {
            String[] names = context.getAssets().list("loading");
            List<String> keep = new ArrayList<>();
            if (names != null) {
                for (String name : names) {
                    if (name.startsWith(prefix)) {
                        keep.add(name);
                    }
                }
            }
            if (keep.isEmpty()) {
                return null;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            try (InputStream in = context.getAssets().open("loading/" + keep.get(new Random().nextInt(keep.size())))) {
                return BitmapFactory.decodeStream(in, null, o);
            }
        } catch (Exception missing) {
            return null;
        }
    }

    // Starts the half-second fade out; the view removes itself once it is done.
    public void finish() {
        // Only the first call records a start time, so repeated calls don't restart the fade.
        if (fadeFrom < 0) {
            fadeFrom = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public boolean finishing() {
        return fadeFrom >= 0;
    }

    private float dp(float d) {
        return d * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float t = (now - start) / 1000f;

        float alpha = 1f;
        if (fadeFrom >= 0) {
            // A linear fade over 500 ms. Example: 250 ms after finish gives alpha 0.5, and a =
            // round(127.5) = 128 for everything drawn.
            alpha = 1f - (now - fadeFrom) / 500f;
            if (alpha <= 0f) {
                // The removal is posted instead of done during drawing, and the visibility check
                // keeps it from being posted twice.
                if (getVisibility() != GONE) {
                    setVisibility(GONE);
                    post(() -> {
                        if (getParent() instanceof ViewGroup) {
                            ((ViewGroup) getParent()).removeView(this);
                        }
                    });
                }
                return;
            }
        }
        int a = Math.round(255 * alpha);
        canvas.drawColor(Color.argb(a, 0, 0, 0));

        if (picture != null) {
            // A cover-fit scale, times a zoom growing from 1 to 1.08 over 20 s. Example: 1920×1080
            // art in a 2400×1080 view gives max(1.25, 1.0) = 1.25, and at t = 10 s 1.25 × 1.04 =
            // 1.3; the translate then centers it at x = (2400 - 2496) / 2 = -48.
            float zoom = Math.max(w / (float) picture.getWidth(), h / (float) picture.getHeight())
                    * (1f + 0.08f * Math.min(1f, t / 20f));
            matrix.reset();
            matrix.postScale(zoom, zoom);
            matrix.postTranslate((w - picture.getWidth() * zoom) / 2f,
                    (h - picture.getHeight() * zoom) / 2f);
            img.setAlpha(a);
            canvas.drawBitmap(picture, matrix, img);
        }

        // Darkening gradient toward the bottom, behind the bar and text.
        shade.setShader(new LinearGradient(0, h * 0.35f, 0, h,
                Color.TRANSPARENT, Color.argb(Math.round(225 * alpha), 0, 0, 0), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, shade);

        // Soft scanlines.
        scan.setAlpha(Math.round(34 * alpha));
        // Stripes are at least 3 px apart, and each covers the top half of its period.
        float period = Math.max(3, dp(3));
        for (float y = 0; y < h; y += period) {
            canvas.drawRect(0, y, w, y + period / 2f, scan);
        }

        if (logo != null) {
            float lh = h * 0.16f;
            // The width keeps the logo's aspect ratio at a height of 16% of the view.
            float lw = lh * logo.getWidth() / logo.getHeight();
            rect.set(dp(28), dp(22), dp(28) + lw, dp(22) + lh);
            img.setAlpha(a);
            canvas.drawBitmap(logo, null, rect, img);
        }

        // The power bar: a lit segment sweeps left to right on a loop.
        float left = dp(28);
        float right = w - dp(28);
        float barY = h - dp(64);
        float barH = dp(10);
        int cells = 24;
        float gap = dp(3);
        // The bar width is split into 24 cells with 23 gaps between them.
        float cellW = (right - left - gap * (cells - 1)) / cells;
        // The head wraps at 30, not 24, so its six-cell trail runs fully off the end before it
        // starts again; one cycle lasts 30 / 14 ≈ 2.14 s.
        int sweep = cells + 6;
        float head = ((t * 14f) % sweep);
        for (int i = 0; i < cells; i++) {
            float d = head - i;
            // Cells up to six behind the head fade linearly. Example: a head of 10.5 lights cell
            // 10 at 0.92 and cell 5 at 0.08, while cell 4 stays at the base level of 40.
            float bright = (d >= 0 && d < 6) ? 1f - d / 6f : 0f;
            int level = Math.round((40 + 215 * bright) * alpha);
            segment.setColor(Color.argb(level, Color.red(accent), Color.green(accent), Color.blue(accent)));
            float cx = left + i * (cellW + gap);
            canvas.drawRect(cx, barY, cx + cellW, barY + barH, segment);
        }

        text.setTextSize(dp(20));
        text.setAlpha(a);
        // Zero to three dots, changing every 0.4 s.
        int dots = (int) (t * 2.5f) % 4;
        canvas.drawText("LOADING" + "....".substring(0, dots), left, barY - dp(14), text);

        small.setTextSize(dp(13));
        small.setAlpha(Math.round(220 * alpha));
        // Moves on one tip every 5 s from the random offset, wrapping around the list.
        String tip = TIPS[(tipOffset + (int) (t / 5f)) % TIPS.length];
        canvas.drawText(tip, left, barY + barH + dp(24), small);

        String badge = fo3 ? "FALLOUT 3" : "FALLOUT: NEW VEGAS";
        // Right-aligned to the bar's end by measuring the text width.
        float bw = text.measureText(badge);
        canvas.drawText(badge, right - bw, barY - dp(14), text);

        postInvalidateOnAnimation();
    }
}
