/*
 * Maps a fixed set of Linux input codes to hand-built vector glyphs and paints them with whatever
 * Paint the caller passes in. A caller can ask has before laying out a button and call draw each
 * frame. draw rejects an unknown code before touching the paint, so a false return leaves the
 * paint as it was. Every coordinate is a fraction of half the box size measured from the centre,
 * so a glyph scales with size. One Path and one RectF are shared by all calls, so draws must not
 * overlap across threads.
 */
package com.zalnonor.controls

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * A small vector icon set for the on-screen control buttons.
 *
 * Icons are pure vector (Canvas path + stroked/filled primitives), with no drawable asset resources.
 *
 * [draw] renders an icon into a [Canvas] centered at `(cx, cy)` in an area of `size x size` pixels,
 * using the supplied [Paint]. The paint is switched to STROKE while drawing and left in FILL style
 * afterwards. It returns false when the code has no icon, so the caller can fall back to another
 * drawing strategy.
 */
internal object FalloutIcons {

    // Linux input event codes.
    private const val ESC = 1
    private const val TAB = 15
    private const val F = 33
    private const val E = 18
    private const val SPACE = 57
    private const val T = 20
    private const val R = 19
    private const val V = 47
    private const val CAPS = 58
    private const val LCTRL = 29
    private const val F5 = 63
    private const val F9 = 67
    private const val BTN_LEFT = 272
    private const val BTN_RIGHT = 273

    /** Keycodes / button codes that have a dedicated icon. */
    private val ICON_CODES = HashSet<Int>(
        listOf(
            BTN_LEFT, BTN_RIGHT,
            E, R, V, LCTRL, CAPS, SPACE, TAB, F, ESC, F5, F9, T,
        )
    )

    /**
     * Checks the same set that gates draw, so has(code) is true exactly when draw(…, code, …)
     * would return true.
     */
    fun has(code: Int): Boolean = code in ICON_CODES

    // Reused scratch objects to avoid per-frame allocation while drawing.
    private val path = Path()
    /**
     * Holds the bounds for drawRoundRect, drawRect and drawArc; each branch that uses it calls set
     * first, so no bounds carry over between icons.
     */
    private val rect = RectF()

    /**
     * Draws the icon for [code] centered at `(cx, cy)` within a `size x size` box.
     * @return true when an icon was drawn, false when [code] has no dedicated icon.
     */
    fun draw(canvas: Canvas, code: Int, cx: Float, cy: Float, size: Float, paint: Paint): Boolean {
        // Returning here, before any paint setter runs, keeps the caller's paint untouched for
        // codes without an icon.
        if (code !in ICON_CODES) return false
        // For example, size 80 gives h 40, so an offset of h * 0.78f is 31.2 px from the centre.
        // No endpoint or radius below goes past 0.98 of h.
        val h = size / 2f
        paint.style = Paint.Style.STROKE
        // The width equals 0.18 of h. For size 80 that is 7.2 px, so strokes at the 0.98h extremes
        // can reach about 1.07h and spill slightly past the box.
        paint.strokeWidth = size * 0.09f
        // Round caps and joins soften the open polyline ends and corners, such as the chevrons,
        // fingers and bracket corners.
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // The shared path still holds segments from the previous call and must be cleared.
        // Branches that draw two separate paths reset it again between them.
        path.reset()

        // Each of the 14 codes in ICON_CODES has a branch, so there is no else case and every
        // accepted code draws something.
        when (code) {
            T -> { // Clock
                // The hands start a little below the centre: one points up to 12 o'clock, and one
                // runs down and right.
                canvas.drawCircle(cx, cy, h * 0.78f, paint)
                path.moveTo(cx, cy - h * 0.44f)
                path.lineTo(cx, cy + h * 0.06f)
                path.lineTo(cx + h * 0.36f, cy + h * 0.30f)
                canvas.drawPath(path, paint)
            }
            F9 -> { // Folder with arrow
                val w = h * 0.80f
                // The tab's top edge sits at -0.44h, higher than the body's top edge at -0.18h.
                // The slanted segment steps down between them, and close draws the bottom edge
                // back to the start.
                val top = cy - h * 0.44f
                val bot = cy + h * 0.66f
                path.moveTo(cx - w, bot)
                path.lineTo(cx - w, top)
                path.lineTo(cx - h * 0.14f, top)
                path.lineTo(cx + h * 0.02f, cy - h * 0.18f)
                path.lineTo(cx + w, cy - h * 0.18f)
                path.lineTo(cx + w, bot)
                path.close()
                canvas.drawPath(path, paint)
                // Clearing here means the folder outline is not stroked a second time with the
                // arrow.
                path.reset()
                // The shaft runs from 0.52h up to 0.04h, and the barbs drop from that top point,
                // so the arrow points upward out of the folder.
                path.moveTo(cx, cy + h * 0.52f)
                path.lineTo(cx, cy + h * 0.04f)
                path.moveTo(cx - h * 0.26f, cy + h * 0.28f)
                path.lineTo(cx, cy + h * 0.04f)
                path.lineTo(cx + h * 0.26f, cy + h * 0.28f)
                canvas.drawPath(path, paint)
            }
            F5 -> { // Floppy disk
                rect.set(cx - h * 0.72f, cy - h * 0.72f, cx + h * 0.72f, cy + h * 0.72f)
                canvas.drawRoundRect(rect, h * 0.14f, h * 0.14f, paint)
                // The upper rectangle shares the disk's top edge as the shutter, and the lower one
                // shares its bottom edge as the label.
                rect.set(cx - h * 0.36f, cy - h * 0.72f, cx + h * 0.36f, cy - h * 0.16f)
                canvas.drawRect(rect, paint)
                rect.set(cx - h * 0.46f, cy + h * 0.14f, cx + h * 0.46f, cy + h * 0.72f)
                canvas.drawRect(rect, paint)
            }
            LCTRL -> { // Crouch - small stick figure in a ducked profile
                // The head is filled and the limbs are stroked, so the style switches back to
                // STROKE before the body path is drawn.
                paint.style = Paint.Style.FILL
                // Rounded head.
                canvas.drawCircle(cx - h * 0.10f, cy - h * 0.64f, h * 0.20f, paint)
                paint.style = Paint.Style.STROKE
                // Body: neck -> hip -> knee -> foot.
                path.moveTo(cx - h * 0.10f, cy - h * 0.38f)
                path.lineTo(cx + h * 0.16f, cy + h * 0.06f)
                path.lineTo(cx - h * 0.22f, cy + h * 0.34f)
                path.lineTo(cx - h * 0.22f, cy + h * 0.84f)
                canvas.drawPath(path, paint)
                // Second leg.
                path.reset()
                path.moveTo(cx + h * 0.16f, cy + h * 0.06f)
                path.lineTo(cx + h * 0.56f, cy + h * 0.34f)
                // Forward arm.
                path.moveTo(cx - h * 0.10f, cy - h * 0.24f)
                path.lineTo(cx + h * 0.46f, cy - h * 0.34f)
                canvas.drawPath(path, paint)
            }
            CAPS -> { // Double chevron
                val w = h * 0.70f
                path.moveTo(cx - w, cy - h * 0.52f)
                path.lineTo(cx - h * 0.12f, cy)
                path.lineTo(cx - w, cy + h * 0.52f)
                // moveTo starts a separate subpath, so the two right-pointing chevrons are not
                // joined by a connecting line.
                path.moveTo(cx + h * 0.12f, cy - h * 0.52f)
                path.lineTo(cx + w, cy)
                path.lineTo(cx + h * 0.12f, cy + h * 0.52f)
                canvas.drawPath(path, paint)
            }
            R -> { // Reload - circular arrow
                rect.set(cx - h * 0.62f, cy - h * 0.62f, cx + h * 0.62f, cy + h * 0.62f)
                // Android measures angles clockwise from 3 o'clock. Sweeping 290° from -40° ends
                // at 250°, leaving a 70° gap at the top. The arc starts near (0.47h, -0.40h),
                // where the right-pointing arrowhead below sits.
                canvas.drawArc(rect, -40f, 290f, false, paint)
                path.moveTo(cx + h * 0.30f, cy - h * 0.76f)
                path.lineTo(cx + h * 0.76f, cy - h * 0.44f)
                path.lineTo(cx + h * 0.30f, cy - h * 0.12f)
                canvas.drawPath(path, paint)
            }
            F -> { // Eye
                val w = h * 0.94f
                path.moveTo(cx - w, cy)
                // Both control points of each lid sit at ±0.76h, so each curve's midpoint, and so
                // the eye's height, reaches three quarters of that: 0.57h above and below the
                // centre.
                path.cubicTo(cx - h * 0.40f, cy - h * 0.76f, cx + h * 0.40f, cy - h * 0.76f, cx + w, cy)
                path.cubicTo(cx + h * 0.40f, cy + h * 0.76f, cx - h * 0.40f, cy + h * 0.76f, cx - w, cy)
                canvas.drawPath(path, paint)
                // The style is still STROKE here, so the pupil is drawn as a ring, not a dot.
                canvas.drawCircle(cx, cy, h * 0.26f, paint)
            }
            E -> { // Hand
                val w = h * 0.46f
                path.moveTo(cx - w, cy + h * 0.18f)
                path.lineTo(cx - w, cy - h * 0.26f)
                path.moveTo(cx - h * 0.16f, cy - h * 0.06f)
                path.lineTo(cx - h * 0.16f, cy - h * 0.60f)
                path.moveTo(cx + h * 0.14f, cy - h * 0.06f)
                path.lineTo(cx + h * 0.14f, cy - h * 0.52f)
                canvas.drawPath(path, paint)
                path.reset()
                // The palm curve runs from the left finger base, round below the centre to the
                // right side, then straight up as the thumb.
                path.moveTo(cx - h * 0.62f, cy + h * 0.10f)
                path.cubicTo(cx - h * 0.62f, cy + h * 0.86f, cx + w, cy + h * 0.94f, cx + h * 0.44f, cy + h * 0.24f)
                path.lineTo(cx + h * 0.44f, cy - h * 0.22f)
                canvas.drawPath(path, paint)
            }
            V -> { // Circle framed by corner brackets
                canvas.drawCircle(cx, cy, h * 0.34f, paint)
                val outer = h * 0.92f
                val inner = h * 0.46f
                // Each corner bracket goes from an inner point to the outer corner and on to the
                // other inner point. The moveTo calls keep the four brackets apart.
                path.moveTo(cx - outer, cy - inner)
                path.lineTo(cx - outer, cy - outer)
                path.lineTo(cx - inner, cy - outer)
                path.moveTo(cx + inner, cy - outer)
                path.lineTo(cx + outer, cy - outer)
                path.lineTo(cx + outer, cy - inner)
                path.moveTo(cx + outer, cy + inner)
                path.lineTo(cx + outer, cy + outer)
                path.lineTo(cx + inner, cy + outer)
                path.moveTo(cx - inner, cy + outer)
                path.lineTo(cx - outer, cy + outer)
                path.lineTo(cx - outer, cy + inner)
                canvas.drawPath(path, paint)
            }
            SPACE -> { // Jump
                // An upward arrow with its tip at -0.86h rises above a ground line at 0.66h.
                path.moveTo(cx, cy - h * 0.86f)
                path.lineTo(cx, cy + h * 0.20f)
                path.moveTo(cx - h * 0.42f, cy - h * 0.42f)
                path.lineTo(cx, cy - h * 0.86f)
                path.lineTo(cx + h * 0.42f, cy - h * 0.42f)
                path.moveTo(cx - h * 0.70f, cy + h * 0.66f)
                path.lineTo(cx + h * 0.70f, cy + h * 0.66f)
                canvas.drawPath(path, paint)
            }
            TAB -> { // Rounded box on two legs
                rect.set(cx - h * 0.68f, cy - h * 0.74f, cx + h * 0.68f, cy + h * 0.34f)
                canvas.drawRoundRect(rect, h * 0.16f, h * 0.16f, paint)
                // Inside the box are two text-like lines, the second one shorter. The legs hang
                // from the box's bottom edge at 0.34h down to 0.84h.
                path.moveTo(cx - h * 0.34f, cy - h * 0.34f)
                path.lineTo(cx + h * 0.34f, cy - h * 0.34f)
                path.moveTo(cx - h * 0.34f, cy - h * 0.04f)
                path.lineTo(cx + h * 0.12f, cy - h * 0.04f)
                path.moveTo(cx - h * 0.44f, cy + h * 0.34f)
                path.lineTo(cx - h * 0.44f, cy + h * 0.84f)
                path.moveTo(cx + h * 0.44f, cy + h * 0.34f)
                path.lineTo(cx + h * 0.44f, cy + h * 0.84f)
                canvas.drawPath(path, paint)
            }
            ESC -> { // Menu - three horizontal lines
                // The three bars are 0.5h apart and 1.44h wide.
                path.moveTo(cx - 0.72f * h, cy - 0.5f * h)
                path.lineTo(cx + 0.72f * h, cy - 0.5f * h)
                path.moveTo(cx - 0.72f * h, cy)
                path.lineTo(cx + 0.72f * h, cy)
                path.moveTo(cx - 0.72f * h, cy + 0.5f * h)
                path.lineTo(cx + 0.72f * h, cy + 0.5f * h)
                canvas.drawPath(path, paint)
            }
            BTN_LEFT -> { // Rounded shape with motion lines
                // The shape has a flat left edge at -0.42h and a right side bulged by one cubic.
                // close draws the top edge back to the start.
                path.moveTo(cx - h * 0.10f, cy - h * 0.46f)
                path.cubicTo(cx + h * 0.34f, cy - h * 0.30f, cx + h * 0.34f, cy + h * 0.30f, cx - h * 0.10f, cy + h * 0.46f)
                path.lineTo(cx - h * 0.42f, cy + h * 0.46f)
                path.lineTo(cx - h * 0.42f, cy - h * 0.46f)
                path.close()
                canvas.drawPath(path, paint)
                path.reset()
                path.moveTo(cx - h * 0.92f, cy - h * 0.30f); path.lineTo(cx - h * 0.62f, cy - h * 0.30f)
                // The middle motion line starts further left, at -0.98h, than the outer two, at
                // -0.92h.
                path.moveTo(cx - h * 0.98f, cy); path.lineTo(cx - h * 0.62f, cy)
                path.moveTo(cx - h * 0.92f, cy + h * 0.30f); path.lineTo(cx - h * 0.62f, cy + h * 0.30f)
                canvas.drawPath(path, paint)
            }
            BTN_RIGHT -> { // Crosshair
                canvas.drawCircle(cx, cy, h * 0.62f, paint)
                val w = h * 0.98f
                // Ticks run from 0.70h to 0.98h on each axis, just outside the ring's radius of
                // 0.62h.
                path.moveTo(cx, cy - w); path.lineTo(cx, cy - h * 0.70f)
                path.moveTo(cx, cy + h * 0.70f); path.lineTo(cx, cy + w)
                path.moveTo(cx - w, cy); path.lineTo(cx - h * 0.70f, cy)
                path.moveTo(cx + h * 0.70f, cy); path.lineTo(cx + w, cy)
                canvas.drawPath(path, paint)
                // The centre dot is filled. The style stays FILL through the reset below.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy, h * 0.14f, paint)
            }
        }
        // Only the style is restored. The stroke width, cap and join set above stay on the
        // caller's paint.
        paint.style = Paint.Style.FILL
        return true
    }
}
