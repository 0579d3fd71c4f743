/*
 * Slides a view vertically with its ViewPropertyAnimator: moving down translates it by changeRate
 * times its measured height, and moving up returns it to 0, using the given duration and
 * interpolator.
 */
package com.elvavo.elvavo.widget.animation;

import android.view.View;
import android.view.animation.Interpolator;

public class HeightMovingAnimator {
    private Interpolator interpolator;

    public HeightMovingAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void animateTranslation(View toAnimate, boolean directionDown, int changeRate, long duration) {
        toAnimate.animate().translationY(directionDown ? (changeRate * toAnimate.getMeasuredHeight()) : 0).setDuration(duration).setInterpolator(interpolator).start();
    }
}
