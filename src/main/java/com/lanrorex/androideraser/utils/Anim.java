package com.lanrorex.androideraser.utils;

import android.view.View;

public class Anim {

    /**
     * Shows the view and fades it to full opacity over duration milliseconds.
     */
    public static void fadeIn(View view, long duration) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(duration);
    }

    /**
     * Fades the view out over duration milliseconds and then sets it GONE; a duration of 0 hides
     * it at once.
     */
    public static void fadeOut(final View view, long duration) {
        view.animate().cancel();
        if (duration <= 0) {
            view.setAlpha(0f);
            view.setVisibility(View.GONE);
            return;
        }
        view.animate().alpha(0f).setDuration(duration).withEndAction(() -> view.setVisibility(View.GONE));
    }
}
