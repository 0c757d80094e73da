/*
 * Builds a matching hide and show Animation pair for an AdView.AnimationType and installs both on
 * the AdView. The caller's listener is attached only to the hide animation, so it hears when the
 * outgoing ad finishes. Flip types rotate about the view's centre, hiding from 0 to 90 degrees and
 * showing from 270 to 360, so the view is edge-on at the switch. Slide and fade use the platform's
 * built-in animation resources.
 */
package net.daum.adam.publisher.impl.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.AdView.AnimationType;

public class AdAnimator {

    private final AdView adView;
    private Animation.AnimationListener listener;

    public AdAnimator(AdView adView, Animation.AnimationListener listener) {
        this.adView = adView;
        this.listener = listener;
    }

    //
    // Animation Factory
    //

    public void applyAnimation(AdView.AnimationType animationType) {
        Animation aniHide = null;
        Animation aniShow = null;

        // The centre is half the current size, e.g. a 320x50 view turns about (160, 25); a view
        // not yet laid out has size 0 and turns about its corner.
        if (animationType == AnimationType.FLIP_HORIZONTAL) {
            aniHide = new FlipAnimation(0, 90, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.f, false);
            aniShow = new FlipAnimation(270, 360, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.f, false);
        } else if (animationType == AnimationType.FLIP_VERTICAL) {
            // The trailing true makes FlipAnimation rotate about the Y axis instead of X.
            aniHide = new FlipAnimation(0, 90, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.f, false, true);
            aniShow = new FlipAnimation(270, 360, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.f, false, true);
        } else if (animationType == AnimationType.SLIDE) {
            aniHide = AnimationUtils.loadAnimation(adView.getContext(), android.R.anim.slide_out_right);
            aniShow = AnimationUtils.loadAnimation(adView.getContext(), android.R.anim.slide_in_left);
        } else if (animationType == AnimationType.FADE) {
            aniHide = AnimationUtils.loadAnimation(adView.getContext(), android.R.anim.fade_out);
            aniShow = AnimationUtils.loadAnimation(adView.getContext(), android.R.anim.fade_in);
        }

        // Both animations last 500 ms; hide accelerates and show decelerates, so motion is fastest
        // at the switch point. With NONE both stay null, and null is what the two setters below
        // receive.
        if (animationType != AnimationType.NONE) {
            aniHide.setAnimationListener(listener);
            aniHide.setDuration(500);
            aniHide.setFillAfter(false);
            aniHide.setInterpolator(new AccelerateInterpolator());

            aniShow.setDuration(500);
            aniShow.setFillAfter(false);
            aniShow.setInterpolator(new DecelerateInterpolator());
        }

        adView.setAnimationHide(aniHide);
        adView.setAnimationShow(aniShow);
    }
}
