/*
 * Converts dp to pixels, upper-cases a string's first character, and collapses a view with a
 * height animation. Every method is static and keeps no state.
 */
package com.lanrorex.androideraser.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

public class Utility {

    public static int dpToInt(Context context, double dp) {
        // Multiplies by the screen density and rounds to the nearest pixel: 16 dp at density 2.75
        // gives 44.
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Upper-cases the first character: "samsung" becomes "Samsung". Null or empty stays as is.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Shrinks the view's height to 0 at about 1 dp per millisecond, then sets it GONE.
     */
    public static void collapse(final View view) {
        // The view must already be measured, or the measured height is 0 and the animation has
        // nothing to shrink.
        final int initialHeight = view.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        // Pixel height divided by density is the height in dp, used as milliseconds: 300 px at
        // density 2 lasts 150 ms.
        animator.setDuration((long) (initialHeight / view.getResources().getDisplayMetrics().density));
        animator.addUpdateListener(animation -> {
            // Each frame writes the animated value into the layout params, and requestLayout() is
            // needed for the new height to be laid out.
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only once the height reaches 0, so the view stops taking space after
                // it has shrunk.
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }
}
