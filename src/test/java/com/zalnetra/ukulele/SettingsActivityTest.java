/*
 * Robolectric tests that drive SettingsActivity by tapping its preference rows and checking the
 * dialogs and browser intents that follow. clickPreference finds a row by identity with the
 * Preference for a key and clicks it through the ListView, and UpdateCheckTest reuses it. The
 * second test runs under Korean resources. It makes a full round trip from MainActivity's menu
 * into settings and back, so the changed options must take hold when the main screen resumes.
 */
package com.zalnetra.ukulele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class SettingsActivityTest extends AppTestBase {
	/** Taps the preference with the given key in the settings list. */
	static void clickPreference(SettingsActivity settings, String key) {
		// Rows are matched by reference with findPreference, so only the adapter item that is that
		// very Preference object counts. If no row matches, the AssertionError names the key.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle(100);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private String nextViewedUrl(Activity activity) {
		// Robolectric hands out started intents in order and removes each one, so consecutive
		// calls see consecutive launches.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void settingsDialogsShowInfoCreditsThanksAndPro() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		clickPreference(settings, "appInfo");
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains(settings.getString(R.string.app_desc, MainActivity.versionName)));

		clickPreference(settings, "translation");
		assertEquals(settings.getString(R.string.translation), shadowOf(latestDialog()).getTitle());

		clickPreference(settings, "speicalthanksto");
		// The logo image inside the special-thanks dialog is itself the link.
		shadowOf(latestDialog()).getView().findViewById(R.id.imgLogoTongguitar).performClick();
		assertEquals(settings.getString(R.string.speicalthanksto_tongguitarstory_link), nextViewedUrl(settings));

		clickPreference(settings, "proVersion");
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(UkuleleApplication.getInstance().getProUrl(), nextViewedUrl(settings));
	}

	@Test
	@Config(qualifiers = "ko")
	public void englishUiAndLowGAreAppliedOnReturn() {
		startMain();
		assertEquals("키 변경", activity.getString(R.string.change_key));
		clickMenu(R.string.settings);
		// Catches the intent that main sent with startActivityForResult, then pauses main so
		// settings can be built from that intent as if main had launched it.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		clickPreference(settings, "useEnglishUI");
		clickPreference(settings, "useLowG");
		settings.finish();
		// Main gets a cancelled result before it resumes, as a back press out of settings would
		// give.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		controller.resume();

		activity.onChooseKeyClick(null); // the drawer's labels stay as inflated
		assertEquals("Change key", shadowOf(latestDialog()).getTitle());
		latestDialog().cancel();
		// Earlier sounds are cleared so the checks below see only this strum.
		soundPool().clearPlayed();
		strum(); // C
		// With low G on, the C chord plays cl400 and not c400.
		assertTrue(soundPool().wasResourcePlayed(R.raw.cl400));
		assertTrue(!soundPool().wasResourcePlayed(R.raw.c400));
	}
}
