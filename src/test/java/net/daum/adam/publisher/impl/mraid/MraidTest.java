package net.daum.adam.publisher.impl.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.impl.mraid.MraidTypes.MraidFeature;
import net.daum.adam.publisher.impl.mraid.MraidTypes.ViewState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** An AdView's creative drives its MraidWebView through mraid:// navigations, as a page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidTest.ScriptRecorder.class)
public class MraidTest {
	/** Keeps every script a web view is handed, not only the last. */
	@Implements(WebView.class)
	public static class ScriptRecorder extends ShadowWebView {
		/**
		 * Scripts in load order, oldest first, one list per WebView shadow.
		 */
		final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Strips the scheme before recording, then still delegates, so the base shadow's last
			// loaded URL stays correct.
			if (url.startsWith("javascript:")) {
				scripts.add(url.substring("javascript:".length()));
			}
			super.loadUrl(url);
		}
	}

	private Activity activity;
	private AdView adView;
	private MraidWebView web;
	private List<String> scripts;

	@Before
	public void showAd() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new AdView(activity);
		activity.setContentView(adView);
		// Lets posted work run before the AdView's first child is read.
		shadowOf(Looper.getMainLooper()).idle();
		web = (MraidWebView) adView.getChildAt(0);
		scripts = ((ScriptRecorder) Shadow.extract(web)).scripts;
	}

	private boolean navigate(String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private void pageLoaded() {
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://ads.test/creative.html");
		// Drops the startup scripts so each test sees only what its own commands produce.
		scripts.clear();
	}

	private ViewState state() {
		return web.getViewController().getState();
	}

	private String lastScript(int back) {
		// 0 is the newest script and 1 the one before it.
		return scripts.get(scripts.size() - 1 - back);
	}

	private ViewGroup overlay() {
		// While expanded or resized, the web view sits in an overlay container whose layout params
		// carry the size and position.
		return (ViewGroup) web.getParent();
	}

	@Test
	public void loadedCreativeLearnsItsPlacementAndItsCommandsAreAnswered() {
		assertTrue(web.isMraidMode());
		assertFalse(navigate("http://ads.test/landing.html"));

		// Called directly rather than through pageLoaded, so the startup scripts stay for the
		// check below.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://ads.test/creative.html");
		// the orientation event brings the sizes again
		String[] expected = { "setAdamProperties", "\"maxSize\":{\"width\":320,\"height\":470}",
				"\"screenSize\":{\"width\":320,\"height\":470}", "\"orientation\":0", "\"maxSize\"", "\"screenSize\"",
				"\"defaultPosition\":{\"x\":0,\"y\":0,\"width\":320,\"height\":50}", "\"currentPosition\":",
				"\"supports\":{\"sms\":false,\"tel\":false,\"calendar\":false,\"storePicture\":true,\"inlineVideo\":",
				"\"network\":", "\"placementType\":\"inline\"", "\"viewable\":true", "\"state\":\"default\"", "fireReadyEvent()" };
		// Exactly 14 scripts, each holding its fragment, in this order. Adding or reordering a
		// startup script breaks the test.
		assertEquals(scripts.toString(), expected.length, scripts.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(scripts.get(i), scripts.get(i).contains(expected[i]));
		}
		assertEquals(ViewState.DEFAULT, state());

		// An unknown command still gets nativeCallComplete, preceded by an error event that names
		// it.
		assertTrue(navigate("mraid://bogus?x=1"));
		assertEquals("window.mraidbridge.fireErrorEvent(\"Unsupported Command\", \"bogus\");", lastScript(1));
		assertEquals("window.mraidbridge.nativeCallComplete(\"bogus\");", lastScript(0));
	}

	@Test
	public void expandShowsTheAdOverTheScreenUntilItsCloseButtonIsTapped() {
		pageLoaded();
		navigate("mraid://expand?width=300&height=400");
		assertEquals(ViewState.EXPANDED, state());
		assertTrue(scripts.contains("window.mraidbridge.fireChangeEvent({\"state\":\"expanded\"});"));
		RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) overlay().getLayoutParams();
		assertEquals(300, size.width);
		assertEquals(400, size.height);
		assertNotNull("scrim", activity.findViewById(11341075));
		// The close button's view id is the resource value of the platform close-clear-cancel
		// icon.
		ImageButton close = overlay().findViewById(android.R.drawable.ic_menu_close_clear_cancel);
		assertTrue(showsImage(close));

		// the creative draws its own close: the native image goes, its tap area stays
		navigate("mraid://setExpandProperties?useCustomClose=true");
		assertFalse(showsImage(close));
		navigate("mraid://useCustomClose?useCustomClose=false");
		assertTrue(showsImage(close));

		// Closing restores DEFAULT, puts the web view back as the AdView's only child, and removes
		// the view with id 11340561.
		close.performClick();
		assertEquals(ViewState.DEFAULT, state());
		assertEquals(adView, web.getParent());
		assertEquals(1, adView.getChildCount());
		assertNull(activity.findViewById(11340561));
	}

	private static boolean showsImage(ImageButton button) {
		// A close button without its image still holds a BitmapDrawable, just one whose bitmap is
		// null.
		return ((BitmapDrawable) button.getDrawable()).getBitmap() != null;
	}

	@Test
	public void resizeNeedsWidthAndHeightAndPlacesTheAdAtItsOffset() {
		pageLoaded();
		navigate("mraid://resize?width=200");
		// The error script is second to last because a completion script follows it. The state
		// does not change.
		assertEquals("window.mraidbridge.fireErrorEvent(\"width and height must be needed\", \"mraid.resize()\");", lastScript(1));
		assertEquals(ViewState.DEFAULT, state());

		navigate("mraid://resize?width=200&height=100&offsetX=10&offsetY=20&customClosePosition=top-left");
		assertEquals(ViewState.RESIZED, state());
		// Size 200x100 at offset 10,20. With a top-left custom close position the native image is
		// hidden and the button sits 11 from the left.
		assertEquals("200x100+10+20", box());
		assertNull("no scrim unless modal", activity.findViewById(11341075));
		ImageButton close = overlay().findViewById(android.R.drawable.ic_menu_close_clear_cancel);
		assertFalse(showsImage(close));
		assertEquals(11, ((ViewGroup.MarginLayoutParams) close.getLayoutParams()).leftMargin);

		// stored properties are applied again when the screen turns
		navigate("mraid://setResizeProperties?width=150&height=80");
		assertEquals("200x100+10+20", box());
		web.getViewController().fireOrientationChange(0);
		// The orientation change applies the stored 150x80 with offsets 0, since the stored
		// properties gave none.
		assertEquals("150x80+0+0", box());

		navigate("mraid://resize?width=200&height=100&customClosePosition=bottom-center");
		close = overlay().findViewById(android.R.drawable.ic_menu_close_clear_cancel);
		// With bottom-center, the button's top is the height 100 less 50 less 11, so 39.
		assertEquals(100 - 50 - 11, ((ViewGroup.MarginLayoutParams) close.getLayoutParams()).topMargin);
	}

	private String box() {
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) overlay().getLayoutParams();
		return box.width + "x" + box.height + "+" + box.leftMargin + "+" + box.topMargin;
	}

	@Test
	public void resizeWithoutOffscreenKeepsTheAdOnScreen() {
		pageLoaded();
		// Offscreen is allowed by default, so offsetX 300 stands even though 300 + 100 passes the
		// 320 width.
		assertEquals(300, resized("width=100&height=50&offsetX=300&offsetY=-40").leftMargin);
		// Traced: 300 + 100 = 400 overshoots 320 by 80, so the left margin becomes 220, and
		// offsetY -40 becomes 0.
		RelativeLayout.LayoutParams box = resized("width=100&height=50&offsetX=300&offsetY=-40&allowOffscreen=false");
		assertEquals(220, box.leftMargin); // pushed back by its overflow
		assertEquals(0, box.topMargin); // and never above the top
		// wider than the screen: anchored by its close position
		assertEquals(320 - 400, resized("width=400&height=50&allowOffscreen=false&customClosePosition=top-right").leftMargin);
		assertEquals(0, resized("width=400&height=50&offsetX=30&allowOffscreen=false&customClosePosition=top-left").leftMargin);
	}

	private RelativeLayout.LayoutParams resized(String params) {
		navigate("mraid://resize?" + params);
		// Every call must reach RESIZED, so a rejected parameter set fails here.
		assertEquals(ViewState.RESIZED, state());
		return (RelativeLayout.LayoutParams) overlay().getLayoutParams();
	}

	@Test
	public void closeStepsBackOneStateAtATime() {
		pageLoaded();
		navigate("mraid://resize?width=200&height=100");
		scripts.clear();
		navigate("mraid://close");
		assertEquals(ViewState.DEFAULT, state());
		assertEquals(adView, web.getParent());
		// From DEFAULT, a close hides the ad: the state becomes HIDDEN and the web view INVISIBLE.
		navigate("mraid://close");
		assertEquals(ViewState.HIDDEN, state());
		assertEquals(View.INVISIBLE, web.getVisibility());
		// A close while already hidden changes nothing and fires no event, so only two state
		// changes are recorded.
		navigate("mraid://close");
		assertEquals(ViewState.HIDDEN, state());
		List<String> states = new ArrayList<>();
		for (String script : scripts) {
			if (script.contains("\"state\"")) {
				// Keeps just the state value from each change-event script.
				states.add(script.replaceAll(".*\"state\":\"(\\w+)\".*", "$1"));
			}
		}
		assertEquals("[default, hidden]", states.toString());
	}

	@Test
	public void orientationPropertiesLockTheActivity() {
		pageLoaded();
		navigate("mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
		// forceOrientation=landscape with changes disallowed locks the host activity to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void commandsHandOverToOtherApps() throws Exception {
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = "sms.app";
		messenger.activityInfo.name = "Compose";
		// Registers an activity that answers a VIEW intent for an smsto URI, so the package
		// manager can resolve a messaging app. This happens before pageLoaded.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:+82xxxxxxxx")), messenger);
		pageLoaded();

		// The url parameter arrives URL-encoded and must be decoded into the VIEW intent's data.
		navigate("mraid://open?url=" + URLEncoder.encode("http://ads.test/landing?a=1", "UTF-8"));
		assertStarted(Intent.ACTION_VIEW, "http://ads.test/landing?a=1", null);
		navigate("mraid://playVideo?uri=http%3A%2F%2Fads.test%2Fclip.mp4");
		assertStarted(Intent.ACTION_VIEW, "http://ads.test/clip.mp4", "video/*");
		navigate("mraid://makeCall?number=0212345678");
		assertStarted(Intent.ACTION_DIAL, "tel:0212345678", null);
		navigate("mraid://sendSMS?recipient=01012345678&body=hello");
		Intent sms = assertStarted(Intent.ACTION_VIEW, null, "vnd.android-dir/mms-sms");
		// The SMS intent carries no data URI. Recipient and body travel in the address and
		// sms_body extras.
		assertEquals("01012345678/hello", sms.getStringExtra("address") + "/" + sms.getStringExtra("sms_body"));

		navigate("mraid://createCalendarEvent?description=Lesson&start=2024-05-01T10:00%2B0000&end=2024-05-01T11:30%2B0000");
		Intent event = assertStarted(Intent.ACTION_EDIT, null, "vnd.android.cursor.item/event");
		assertEquals("Lesson", event.getStringExtra(CalendarContract.Events.TITLE));
		// Both times carry a +0000 offset. The two extras differ by 5,400,000 ms, the 90 minutes
		// between start and end.
		assertEquals(1714557600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1714563000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("window.mraidbridge.nativeCallComplete(\"createCalendarEvent\");", lastScript(0));
	}

	private static Intent assertStarted(String action, String data, String type) {
		// Reads and removes the next intent from the application's started-activity queue. A null
		// data or type must match a null value exactly.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(action, intent);
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		assertEquals(type, intent.getType());
		return intent;
	}

	@Test
	public void storePictureOffersToSaveTheImageOnceItArrivesOrARetry() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		CountDownLatch sent = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request waits on the latch for up to 5 s, so the test decides when the image
		// arrives. pic.png gets the 8x8 PNG, and any other path gets a 404 with no body.
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
			try {
				sent.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			if (found) {
				exchange.getResponseBody().write(png.toByteArray());
			}
			exchange.close();
		});
		server.start();
		try {
			pageLoaded();
			String base = "http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2F";
			navigate("mraid://storePicture?saveButtonLabel=Save&uri=" + base + "pic.png");
			shadowOf(Looper.getMainLooper()).idle();
			// While the download is held back, the save button stays disabled.
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
			// Releases the held response. The later gone.png request passes the latch at once.
			sent.countDown();
			AlertDialog dialog = awaitButton("Save");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertFalse(dialog.isShowing());

			navigate("mraid://storePicture?retryButtonLabel=Retry&uri=" + base + "gone.png");
			// The 404 for gone.png enables the positive button with the retry label instead.
			awaitButton("Retry");
		} finally {
			// Stopped in finally, so a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}

	/** Waits for the save dialog's positive button to be enabled and show the label. */
	private static AlertDialog awaitButton(String label) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Idles the main looper each round so results posted from the download reach the
			// dialog. It gives up after 100 tries 50 ms apart, about 5 s.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()
					&& label.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no enabled " + label + " button");
	}

	@Test
	public void featureNamesMatchExactly() {
		assertEquals(MraidFeature.storePicture, MraidFeature.fromString("storePicture"));
		assertEquals(MraidFeature.sms, MraidFeature.fromString("sms"));
		// Lookup is case-sensitive and accepts only exact feature names.
		assertNull(MraidFeature.fromString("SMS"));
		assertNull(MraidFeature.fromString("video"));
	}
}
