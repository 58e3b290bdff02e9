/*
 * Builds three view animations: a pop-in that grows and fades in, an endless blink that fades out,
 * and an endless full turn. Each call returns a new object, so callers never share one animation's
 * running state.
 */
package com.jaldanex.faceanimator.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class AnimationFactory {

  public static Animation createOvershootAnimation() {
    // Scales both axes from 0 to 1 around the view's center, since 0.5 relative to self is the
    // midpoint.
    ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    AlphaAnimation alpha = new AlphaAnimation(0, 1);

    // Passing true shares the set's interpolator with both children, so the overshoot pushes the
    // scale past 1 before it settles back.
    AnimationSet animationSet = new AnimationSet(true);
    // The set's duration is applied to both children, so the fade and the growth end together.
    animationSet.setDuration(500);
    animationSet.setInterpolator(new OvershootInterpolator());
    animationSet.addAnimation(alpha);
    animationSet.addAnimation(scale);
    return animationSet;
  }

  public static Animation createBlinkAnimation() {
    Animation blinkAnimation = new AlphaAnimation(1, 0);
    blinkAnimation.setDuration(1000);
    // Each cycle restarts at full opacity and fades out again.
    blinkAnimation.setRepeatCount(Animation.INFINITE);
    blinkAnimation.setInterpolator(new LinearInterpolator());
    return blinkAnimation;
  }

  public static Animation createRotateAnimation() {
    // Turns from 0 to 360 degrees around the view's center.
    RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    // A linear 5000 ms turn gives a steady 72 degrees per second.
    rotateAnimation.setDuration(5000);

    rotateAnimation.setRepeatCount(Animation.INFINITE);

    rotateAnimation.setInterpolator(new LinearInterpolator());

    return rotateAnimation;
  }
}
