/*
 * Slides a view horizontally by twice its width over 500 ms, either out to the right (then marking
 * it GONE) or in from the right (marking it VISIBLE).
 */
package com.ixtavan.aqtask.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class Animations {
    public static void slideOutToRight(View view) {
        // The distance is measured when the call is made: a width of 300 px moves the view 600 px,
        // while an unmeasured view (width 0) does not move.
        TranslateAnimation animate = new TranslateAnimation(
                0,
                (view.getWidth()*2),
                0,
                0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }
    public static void slideInToLeft(View view) {
        // Starts two widths to the right and ends at the view's laid-out position; fill-after
        // keeps the end position once the animation finishes.
        TranslateAnimation animate = new TranslateAnimation(
                (view.getWidth()*2),
                0,
                0,
                0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }
}
