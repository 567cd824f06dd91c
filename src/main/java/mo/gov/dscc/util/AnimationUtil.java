/*
 * Builds and starts view animations for fading, sliding and rotating. Each method ending in
 * Animation only constructs an Animation configured with the given duration in milliseconds. The
 * matching view methods handle visibility around it: the show variants make the view VISIBLE
 * before starting, and the hide variants attach a listener that sets it GONE when the animation
 * ends. The combined slide-and-fade builders put a fade and a translate of equal duration into one
 * AnimationSet.
 */
package mo.gov.dscc.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    public static void fadeIn(final View view, long duration) {
        // Visibility must be set first, because a GONE or INVISIBLE view would not draw the fade
        // at all.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(fadeInAnimation(duration));
        }
    }

    public static Animation fadeInAnimation(long duration) {
        Animation fadeAni = new AlphaAnimation(0, 1);
        fadeAni.setDuration(duration);
        return fadeAni;
    }

    public static void fadeOut(final View view, long duration) {
        // A view that is already hidden is left alone, so no fade plays on something not shown.
        // The slide-out methods start regardless of visibility.
        if (view == null || view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
            return;
        }

        Animation ani = fadeOutAnimation(duration);
        // An alpha animation does not keep its end state by default, so without this listener the
        // view would jump back to full opacity. Setting GONE also frees its layout space.
        ani.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(ani);
    }

    public static Animation fadeOutAnimation(long duration) {
        Animation fadeAni = new AlphaAnimation(1, 0);
        fadeAni.setDuration(duration);
        return fadeAni;
    }

    public static Animation rotateAnimation(long duration, float fromDegree, float toDegree) {
        // The pivot is the view's centre, at 0.5 of its own width and height.
        Animation ani = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ani.setDuration(duration);
        return ani;
    }

    public static Animation rotateInfinitelyAnimation(long loopDuration) {
        RotateAnimation ani = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ani.setDuration(loopDuration);
        // INFINITE repeats never end on their own, so the caller must cancel or clear the
        // animation. The linear interpolator keeps the speed constant, so loops join without
        // slowing at each 360 degree boundary.
        ani.setRepeatCount(Animation.INFINITE);
        ani.setInterpolator(new LinearInterpolator());
        return ani;
    }

    public static void slideDownAndFadeIn(final View view, long duration) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            Animation ani = slideDownAndfadeInAnimation(duration);
            view.startAnimation(ani);
        }
    }

    public static Animation slideDownAndfadeInAnimation(long duration) {
        // Passing true makes the fade and the slide share the set's interpolator, so both progress
        // in step.
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(fadeInAnimation(duration));

        // Y runs from -1.0 to 0 of the view's own height. The view starts one full height above
        // its place and lands at rest, so a 40 px tall view starts 40 px higher.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        slideAni.setDuration(duration);
        aniSet.addAnimation(slideAni);

        return aniSet;
    }

    public static void slideDownAndFadeOut(final View view, long duration) {
        if (view != null) {
            Animation ani = slideDownAndFadeOutAnimation(duration);
            ani.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            view.startAnimation(ani);
        }
    }

    public static Animation slideDownAndFadeOutAnimation(long duration) {
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(fadeOutAnimation(duration));

        // Y moves from rest to one own height below, so the view leaves downward while fading.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
        slideAni.setDuration(duration);
        aniSet.addAnimation(slideAni);

        return aniSet;
    }

    public static Animation slideFromLeftAnimation(long duration) {
        // X starts one own width to the left (-1.0) and ends at rest; only the horizontal offset
        // changes.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F);
        slideAni.setDuration(duration);
        return slideAni;
    }

    public static Animation slideFromRightAnimation(long duration) {
        // Mirrors the left slide: the view starts one own width to the right and ends at rest.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F);
        slideAni.setDuration(duration);
        return slideAni;
    }

    public static Animation slideToRightAnimation(long duration) {
        // Moves the view from rest to one width to the right. No listener is attached, so the
        // caller decides what the view shows after the end.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F);
        slideAni.setDuration(duration);
        return slideAni;
    }

    public static void slideUpAndFadeIn(final View view, long duration) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            Animation ani = slideUpAndfadeInAnimation(duration);
            view.startAnimation(ani);
        }
    }

    public static Animation slideUpAndfadeInAnimation(long duration) {
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(fadeInAnimation(duration));

        // The view starts one own height below (1.0) and rises to rest.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, .0F);
        slideAni.setDuration(duration);
        aniSet.addAnimation(slideAni);

        return aniSet;
    }

    public static void slideUpAndFadeOut(final View view, long duration) {
        if (view != null) {
            Animation ani = slideUpAndFadeOutAnimation(duration);
            ani.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            view.startAnimation(ani);
        }
    }

    public static Animation slideUpAndFadeOutAnimation(long duration) {
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(fadeOutAnimation(duration));

        // The view ends one own height above (-1.0), so it exits upward.
        Animation slideAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, .0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
        slideAni.setDuration(duration);
        aniSet.addAnimation(slideAni);

        return aniSet;
    }

}
