/*
 * Checks that the free edition's ad follows the stored "ad_rules" list. A rule for the app's
 * language puts one AdView into adLayout, and that view pauses, resumes and is destroyed with the
 * screen; a list without that language leaves adLayout empty.
 */
package com.zalnetra.ukulele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import net.daum.adam.publisher.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The free edition shows the ad of the stored rule for the app's language. */
public class AdsTest extends AppTestBase {
	private ViewGroup startWithRules(String rules) {
		// The rules are stored before the screen starts, since the ad is chosen from them while it
		// starts.
		prefs.edit().putString("ad_rules", rules).commit();
		startMain();
		return activity.findViewById(R.id.adLayout);
	}

	@Test
	public void ruleForTheLanguageShowsOneAdThatFollowsTheScreen() {
		ViewGroup adLayout = startWithRules("[{\"lang\":\"ko\",\"id\":\"other\"},{\"lang\":\"en\",\"id\":\"test-id\"}]");
		assertEquals(1, adLayout.getChildCount());
		AdView ad = (AdView) adLayout.getChildAt(0);
		ShadowWebView web = shadowOf((WebView) ad.getChildAt(0));

		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		// Clears the resume flag so the next check proves that this resume, not an earlier one,
		// reached the ad's WebView.
		ReflectionHelpers.setField(web, "onResumeCalled", false);
		controller.resume();
		assertTrue(web.wasOnResumeCalled());

		// Starting the ads again while a view is shown adds no second one.
		ReflectionHelpers.callInstanceMethod(activity, "initAds");
		assertEquals(1, adLayout.getChildCount());

		assertFalse(web.wasDestroyCalled());
		controller.pause().stop().destroy();
		assertTrue(web.wasDestroyCalled());
	}

	@Test
	public void noRuleForTheLanguageShowsNoAd() {
		assertEquals(0, startWithRules("[{\"lang\":\"ko\",\"id\":\"other\"}]").getChildCount());
	}
}
