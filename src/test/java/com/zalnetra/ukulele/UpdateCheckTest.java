/*
 * Tests the app's version check, both at startup and from the settings screen, against one
 * StandInServerProcess shared by the class. Each test writes a reply JSON into the server's
 * release file. It then starts MainActivity or taps checkUpdate and checks the dialogs, started
 * intents, toasts and preferences that result. Before each test the check URL property is pointed
 * at the server and lastCheckTime is removed, so every startMain runs a fresh check.
 */
package com.zalnetra.ukulele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Both update checks against the stand-in version server on 127.0.0.1. */
public class UpdateCheckTest extends AppTestBase {
	private static StandInServerProcess server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The release file lives in a fresh temp directory. Port 0 lets the process pick a free
		// port, which is read back as server.port.
		server = new StandInServerProcess(Files.createTempDirectory("release").resolve("release.json"), 0);
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@Before
	public void pointAtServer() {
		System.setProperty("ukulele.versionCheckUrl", "http://127.0.0.1:" + server.port + "/version");
		// Without this, the hourly throttle tested in checksAreAnHourApart would skip the check on
		// later starts.
		prefs.edit().remove("lastCheckTime").commit();
	}

	private static void release(String json) throws Exception {
		Files.writeString(server.release, json);
	}

	/**
	 * chkver always equals curver. extra is spliced in raw before the closing brace, so it must be
	 * empty or start with a comma, as in the notice and ads tests.
	 */
	private static String release(int minver, int curver, String extra) {
		return "{\"result\":1,\"minver\":" + minver + ",\"curver\":" + curver + ",\"chkver\":" + curver
				+ ",\"url\":\"market://new\",\"urlpro\":\"market://newpro\"" + extra + "}";
	}

	private String updateMessage() {
		return activity.getString(R.string.newversion_detected) + "\n" + activity.getString(R.string.updatenow);
	}

	@Test
	public void newerVersionShowsTheUpdateDialogWhoseYesOpensTheNewStoreUrl() throws Exception {
		// minver 1 with curver 2 brings up the update dialog, while curver 1 in the settings test
		// gives the already-latest toast.
		release(release(1, 2, ""));
		startMain();
		AlertDialog dialog = latestDialog();
		assertEquals(updateMessage(), shadowOf(dialog).getMessage());
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://new", intent.getDataString());
		// The reply's urlpro becomes the pro URL.
		assertEquals("market://newpro", UkuleleApplication.getInstance().getProUrl());
		// Yes only opens the store. Unlike No below the minimum version, it leaves the activity
		// running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void belowTheMinimumVersionNoClosesTheApp() throws Exception {
		// minver 2 puts the app below the minimum, so No finishes the activity.
		release(release(2, 2, ""));
		startMain();
		clickButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noticeComesFirstAndDontShowTodayHoldsUntilTheNextDay() throws Exception {
		release(release(1, 2, ",\"notice\":{\"message\":\"Hello\",\"action\":\"http://news.example\"}"));
		startMain();
		AlertDialog notice = latestDialog();
		assertEquals("Hello", shadowOf(notice).getMessage());
		((CheckBox) shadowOf(notice).getView()).setChecked(true);
		// The notice dialog's view is its don't-show-today CheckBox, checked just before No. The
		// update dialog then follows.
		clickButton(notice, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(updateMessage(), shadowOf(latestDialog()).getMessage());
		controller.pause().stop().destroy();

		// Later the same day, with the check allowed again, the notice stays hidden and the update
		// dialog comes straight up.
		prefs.edit().remove("lastCheckTime").commit();
		startMain();
		assertEquals(updateMessage(), shadowOf(latestDialog()).getMessage());
		controller.pause().stop().destroy();

		// Setting lastNoticeDay to yesterday's day of year brings the notice back.
		int yesterday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
		prefs.edit().remove("lastCheckTime").putInt("lastNoticeDay", yesterday).commit();
		startMain();
		assertEquals("Hello", shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void adRulesAndRatingAreStoredAndTheAdShows() throws Exception {
		release(release(1, 1, ",\"ads\":[{\"lang\":\"en\",\"id\":\"unit-en\"}],\"max_ad_content_rating\":\"T\""));
		startMain();
		// The ad rules are kept verbatim as the JSON array text, and the rating as given.
		assertEquals("[{\"lang\":\"en\",\"id\":\"unit-en\"}]", prefs.getString("ad_rules", null));
		assertEquals("T", prefs.getString("max_ad_content_rating", null));
		assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.adLayout)).getChildCount());
	}

	@Test
	public void checksAreAnHourApart() throws Exception {
		release(release(1, 2, ""));
		startMain();
		latestDialog().dismiss();
		controller.pause().stop().destroy();

		// Resets Robolectric's dialog record, so latestDialog is null unless this start shows a
		// new dialog.
		ShadowAlertDialog.reset();
		startMain();
		assertNull(latestDialog());
		controller.pause().stop().destroy();

		// 3601 seconds back is one second past the hour, so the check runs again.
		prefs.edit().putLong("lastCheckTime", System.currentTimeMillis() - 3601 * 1000).commit();
		startMain();
		assertEquals(updateMessage(), shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void storedUrlsChangeOnlyWithTheUpdateUrl() throws Exception {
		UkuleleApplication app = UkuleleApplication.getInstance();
		String pro = app.getProUrl();
		// The url equals the current free URL, so the differing urlpro is not taken either.
		release("{\"result\":1,\"minver\":1,\"curver\":1,\"chkver\":1,\"url\":\"" + app.getFreeUrl() + "\",\"urlpro\":\"market://newpro\"}");
		startMain();
		assertEquals(pro, app.getProUrl());
	}

	@Test
	public void replyWithoutResultIsNoUpdate() throws Exception {
		// minver and curver of 9 would demand an update, but with no result field nothing is
		// applied: no dialog appears and the free URL stays.
		release("{\"minver\":9,\"curver\":9,\"chkver\":9,\"url\":\"market://new\",\"urlpro\":\"market://newpro\"}");
		startMain();
		assertNull(latestDialog());
		assertFalse("market://new".equals(UkuleleApplication.getInstance().getFreeUrl()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivityTest.clickPreference(settings, "checkUpdate");
		assertEquals(settings.getString(R.string.newversion_already), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsCheckShowsWaitThenUpdateOrLatestAndToastsWhenTheServerIsDown() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		release(release(1, 2, ""));
		SettingsActivityTest.clickPreference(settings, "checkUpdate");
		boolean waited = false;
		// The progress dialog is searched for among all shown dialogs, because the result dialog
		// is now the latest.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			waited |= d instanceof ProgressDialog;
		}
		assertTrue(waited);
		assertEquals(settings.getString(R.string.newversion_detected) + "\n" + settings.getString(R.string.updatenow),
				shadowOf(latestDialog()).getMessage());
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://new", shadowOf(settings).getNextStartedActivity().getDataString());

		release(release(1, 1, ""));
		SettingsActivityTest.clickPreference(settings, "checkUpdate");
		assertEquals(settings.getString(R.string.newversion_already), ShadowToast.getTextOfLatestToast());

		// Cleared so the last assertion cannot pass on the earlier toast.
		ShadowToast.reset();
		int closed;
		// The socket closes when the block ends, leaving a port with nothing listening, so the
		// check cannot connect. It still toasts newversion_already.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("ukulele.versionCheckUrl", "http://127.0.0.1:" + closed + "/version");
		SettingsActivityTest.clickPreference(settings, "checkUpdate");
		assertEquals(settings.getString(R.string.newversion_already), ShadowToast.getTextOfLatestToast());
	}
}
