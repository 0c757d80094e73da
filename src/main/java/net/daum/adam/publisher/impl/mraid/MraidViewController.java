/*
 * Controller for MRAID web views. It creates an MraidWebView with MRAID mode on and adds the phone
 * and SMS actions that CommandDispatcher routes to it. It also injects the SDK properties into the
 * page before the base controller initializes. Both actions call the view's open listener before
 * launching an external activity.
 */
package net.daum.adam.publisher.impl.mraid;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.daum.adam.common.util.IntentUtils;
import net.daum.adam.publisher.impl.AdCommon;

import org.json.JSONObject;

class MraidViewController extends MraidController implements MraidBridge {

	private static final String TAG = "MraidViewController";

	public MraidViewController(MraidWebView adView, MraidTypes.PlacementType placementType) {
		super(adView, placementType);
	}

	public MraidWebView getWebView() {
		return (MraidWebView)super.getAdView();
	}

	@Override
	protected MraidView createWebView(Context context) {
		MraidWebView wv = new MraidWebView(context);
		wv.setMraidMode(true);
		return wv;
	}

	/**
	 * Expects a full tel: URI such as the one CommandDispatcher builds. The dial intent carries
	 * FLAG_ACTIVITY_NEW_TASK so it can start from a non-Activity context, and a cancelled
	 * PendingIntent is only logged.
	 */
	public void makeCall(String number) {
		if (number == null) {
			fireErrorEvent("올바른 전화번호가 아닙니다.", "mraid.makeCall()");
			return;
		}

		if (getWebView().getOnOpenListener() != null)
			getWebView().getOnOpenListener().onOpen();

		String message = "전화 기능을 사용할 수 없습니다.";

		try {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);

			try {
				pendingIntent.send();
				return;
			} catch (PendingIntent.CanceledException e) {
				AdCommon.debug(TAG, e.toString());
				return;
			}
		} catch (ActivityNotFoundException e) {
			message = "전화 기능이 지원되지 않습니다.";
		} catch (Throwable t) {
			// ignore exceptions
		}

		// Reached only when building or sending the intent threw: ActivityNotFoundException
		// switches to the not-supported message, while any other throwable keeps the default one.
		fireErrorEvent(message, "mraid.makeCall()");
	}

	public void sendSms(JSONObject params) {
		// Shows a toast and stops when no app handles a sample smsto URI or when neither body nor
		// recipient is given; these cases fire no error event.
		if (!IntentUtils.canOpen(getContext(), "smsto:+82xxxxxxxx")) {
			Toast.makeText(getContext(), "This device cannot handle SMS data.", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!params.has("body") && !params.has("recipient")) {
			Toast.makeText(getContext(), "Need more information to launch SMS application.", Toast.LENGTH_SHORT).show();
			return;
		}

		if (getWebView().getOnOpenListener() != null)
			getWebView().getOnOpenListener().onOpen();

		try {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// either field may be missing
			sendIntent.putExtra("address", params.optString("recipient"));
			sendIntent.putExtra("sms_body", params.optString("body"));
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getContext().startActivity(sendIntent);
		} catch ( Exception e ) {
			fireErrorEvent(e.getMessage(), "mraid.sendSMS()");
		}
	}

	public void injectAdamProperties() {
		getWebView().injectJavaScript("window.mraidbridge.setAdamProperties({'isApp':true, 'sdkType':'AA','sdkVersion':'2.3.4'});");
	}

	/**
	 * Properties go into the page before super.initialize, so they are present before the base
	 * controller's own setup runs.
	 */
	@Override
	public void initialize() {
		// append MRAID data
		injectAdamProperties();

		// at last
		super.initialize();
	}

	@Override
	public MraidView getAdView() {
		return getWebView();
	}
}
