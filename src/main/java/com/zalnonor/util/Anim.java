package com.zalnonor.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Small, dependency-free motion toolkit: entrances, press feedback and
 * looping pulse/flicker animators.
 */
public final class Anim {

    /** --md-ease-emphasized approximation. */
    public static final PathInterpolator EMPHASIZED = new PathInterpolator(0.2f, 0f, 0f, 1f);

    private Anim() {}

    /** Fade + rise into place. Starts slightly below, settles in. */
    public static void enter(View v, long delayMs) {
        // Offset scales with density so the rise looks the same on every screen, e.g. 28 × 3.0 =
        // 84 px. Alpha and offset are set at once, so the view stays hidden for the whole start
        // delay.
        final float dy = 28f * v.getResources().getDisplayMetrics().density;
        v.setAlpha(0f);
        v.setTranslationY(dy);
        v.animate()
                .alpha(1f).translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(520)
                .setInterpolator(EMPHASIZED)
                .withLayer()
                .start();
    }

    /** Entrance with a slide from above instead of below. */
    public static void enterFromTop(View v, long delayMs) {
        final float dy = 24f * v.getResources().getDisplayMetrics().density;
        v.setAlpha(0f);
        // Negative offset: the view starts above its place and drops down.
        v.setTranslationY(-dy);
        v.animate()
                .alpha(1f).translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(600)
                .setInterpolator(EMPHASIZED)
                .start();
    }

    /** Staggered entrance for list siblings: each child delayed slightly more. */
    public static void stagger(ViewGroup group, long startMs, long stepMs) {
        // Only direct children are animated. Child i waits startMs + i × stepMs, e.g. 100 + 2 × 60
        // = 220 ms for the third child.
        for (int i = 0; i < group.getChildCount(); i++) {
            enter(group.getChildAt(i), startMs + i * stepMs);
        }
    }

    /**
     * Press feedback via scale: views keep their own click but shrink a touch
     * while held.
     */
    public static void pressable(View v) {
        // Replaces any touch listener already on the view.
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // The start delay is reset because a view's property animator keeps settings
                    // from earlier calls, such as the delay set by enter().
                    view.animate().scaleX(0.95f).scaleY(0.95f)
                            .setDuration(90).setInterpolator(new DecelerateInterpolator()).setStartDelay(0).start();
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f)
                            .setDuration(260).setInterpolator(new android.view.animation.OvershootInterpolator(3f)).setStartDelay(0).start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false; // let click/long-click still happen
        });
    }

    /** Infinite gentle scale pulse. Starts it and returns the animator. */
    public static Animator pulse(View dot) {
        // A 3.5% swell; with REVERSE each grow-and-shrink cycle takes 2 × 1100 = 2200 ms.
        ObjectAnimator sx = ObjectAnimator.ofFloat(dot, View.SCALE_X, 1f, 1.035f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(dot, View.SCALE_Y, 1f, 1.035f);
        for (ObjectAnimator a : new ObjectAnimator[]{sx, sy}) {
            a.setRepeatMode(ObjectAnimator.REVERSE);
            a.setRepeatCount(ObjectAnimator.INFINITE);
            a.setDuration(1100);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        AnimatorSet s = new AnimatorSet();
        s.playTogether(sx, sy);
        s.start();
        // It never ends by itself; the caller must cancel the returned animator.
        return s;
    }

    /** Subtle endless alpha flicker. Starts it and returns the animator. */
    public static Animator flicker(View v) {
        // The five values are spaced evenly, one 650 ms segment each. Starting and ending at 1
        // lets each restart continue without a jump.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.82f, 1f, 0.90f, 1f);
        a.setDuration(2600);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.start();
        return a;
    }
}
