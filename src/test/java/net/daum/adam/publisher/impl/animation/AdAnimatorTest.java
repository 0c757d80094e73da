/*
 * Checks, for every AdView.AnimationType, which animation hides the current ad when loadAd is
 * called. It also checks that the next URL reaches the WebView only when that animation ends, and
 * that a show animation then follows. The hide animation is stepped by hand through
 * getTransformation, with explicit times, instead of waiting for drawn frames.
 */
package net.daum.adam.publisher.impl.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.AdView.AnimationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An AdView hides its ad and shows the next with the animations of its animation type. */
@RunWith(RobolectricTestRunner.class)
public class AdAnimatorTest {
	private static final String NEXT = "http://ads.test/next.html";

	@Test
	public void eachAnimationTypeHidesTheAdBeforeTheNextIsShown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		// Indexed by AnimationType ordinal, so its length and order must follow the enum. The
		// first type has no animation, the next two use FlipAnimation, then come AnimationSet and
		// AlphaAnimation.
		Class<?>[] hides = { null, FlipAnimation.class, FlipAnimation.class, AnimationSet.class, AlphaAnimation.class };
		for (AnimationType type : AnimationType.values()) {
			AdView adView = new AdView(activity);
			content.addView(adView);
			// Idling the main looper lets the AdView finish setting up its WebView child before it
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			WebView web = (WebView) adView.getChildAt(0);
			adView.setAnimationType(type);
			adView.loadAd(NEXT);
			Animation hide = adView.getAnimation();
			// With no hide animation, the URL loads at once.
			if (hides[type.ordinal()] == null) {
				assertNull(hide);
				assertEquals(NEXT, shadowOf(web).getLastLoadedUrl());
				continue;
			}
			assertEquals(type.name(), hides[type.ordinal()], hide.getClass());
			assertEquals(500, hide.getDuration());
			assertNull(type.name(), shadowOf(web).getLastLoadedUrl());

			// once the hide animation has run its course, the next ad comes in with the show animation
			// as the view system runs it, frame by frame
			hide.initialize(adView.getWidth(), adView.getHeight(), content.getWidth(), content.getHeight());
			long start = AnimationUtils.currentAnimationTimeMillis();
			// At 0 and 250 ms of the 500 ms hide nothing is loaded. At 500 ms the animation ends,
			// the URL loads, and a new show animation of the same class is set.
			hide.getTransformation(start, new Transformation());
			hide.getTransformation(start + 250, new Transformation());
			assertNull(shadowOf(web).getLastLoadedUrl());
			hide.getTransformation(start + 500, new Transformation());
			assertEquals(type.name(), NEXT, shadowOf(web).getLastLoadedUrl());
			Animation show = adView.getAnimation();
			assertEquals(hide.getClass(), show.getClass());
			assertTrue(show != hide);
		}
	}
}
