/*
 * Answers whether the device supports the sms, tel, calendar, storePicture and inlineVideo
 * features. Each feature is probed at most once per process and the answer is cached in a static
 * field. Three probes accept either a granted permission or an installed activity that resolves a
 * sample intent. Because the caches are static, the first FeatureChecker to probe a feature fixes
 * the answer for every later instance, whatever Context it holds. isSupported turns any exception
 * into false.
 */
package net.daum.adam.publisher.impl.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

final class FeatureChecker {

	final static String TAG = "FeatureChecker";

	/**
	 * Null means not yet probed; each field is set on first query and never reset.
	 */
	private static Boolean smsAvailable = null;
	private static Boolean telAvailable = null;
	private static Boolean calendarAvailable = null;
	private static Boolean storePictureAvailable = null;
	private static Boolean inlineVideoAvailable = null;

	private final Context context;

	public FeatureChecker(Context context) {
		this.context = context;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean hasInlineVideo() {
		// Set to false before probing, so an exception partway through still leaves false cached.
		if (inlineVideoAvailable == null) {
			inlineVideoAvailable = false;

			// Needs API 16 or later and an Activity context. The result is true only if the decor
			// view reports hardware acceleration and the window also carries
			// FLAG_HARDWARE_ACCELERATED.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && context instanceof Activity) {
				// Hardware acceleration is necessary for inline video
				Activity activity = (Activity)context;

				boolean hardwareAccelerated = isViewHardwareAccelerated(activity.getWindow().getDecorView());
				if (hardwareAccelerated) {
					Window window = activity.getWindow();
					if (window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
						inlineVideoAvailable = true;
					}
				}
			}
		}

		return inlineVideoAvailable;
	}

	/**
	 * True when at least one activity resolves the intent.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		return list.size() > 0;
	}

	/**
	 * Calls isHardwareAccelerated through reflection; a missing method, a failed call or a
	 * non-Boolean result all give false.
	 */
	public static boolean isViewHardwareAccelerated(View view) {
		try {
			Class<?> viewClass = view.getClass();
			Method method = viewClass.getMethod("isHardwareAccelerated");
			Object result = method.invoke(view);

			if (result instanceof Boolean) {
				return ((Boolean)result).booleanValue();
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isStorePictureAvailable() {
		if (storePictureAvailable == null) {
			// storePicture support is reported as true without any check.
			storePictureAvailable = true;
		}
		return storePictureAvailable;
	}

	private boolean isCalendarAvailable() {
		if (calendarAvailable == null) {
			// Both calendar permissions are needed; otherwise an ACTION_EDIT event intent must
			// resolve to some activity.
			boolean havePermission = context.checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED;
			havePermission = havePermission && context.checkCallingOrSelfPermission("android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED;

			if (havePermission) {
				calendarAvailable = true;
			} else {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.parse("content://com.android.calendar"));
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("hasAlarm", 1);

				calendarAvailable = canHandleIntent(context, intent);
			}
		}
		return calendarAvailable;
	}

	private boolean isTelAvailable() {
		if (telAvailable == null) {
			boolean havePermission = context.checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;

			if (havePermission) {
				telAvailable = true;
			} else {
				// Without CALL_PHONE, a dialer that handles ACTION_DIAL for a sample tel URI is
				// enough.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:01011112222"));

				telAvailable = canHandleIntent(context, intent);
			}
		}

		return telAvailable;
	}

	private boolean isSmsAvailable() {
		if (smsAvailable == null) {
			boolean havePermission = context.checkCallingOrSelfPermission("android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED;

			if (havePermission) {
				smsAvailable = true;
			} else {
				// Without SEND_SMS, any activity that can view a sample smsto URI counts as SMS
				// support.
				Uri smsToUri = Uri.parse("smsto:+82xxxxxxxx");
				Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
				intent.putExtra("sms_body", "HelloWorld");

				smsAvailable = canHandleIntent(context, intent);
			}
		}

		return smsAvailable;
	}

	/**
	 * A null feature also returns false, because switching on null throws and the exception is
	 * swallowed.
	 */
	public boolean isSupported(MraidTypes.MraidFeature feature) {
		try {
			switch (feature) {
				case sms:
					return isSmsAvailable();
				case tel:
					return isTelAvailable();
				case calendar:
					return isCalendarAvailable();
				case storePicture:
					return isStorePictureAvailable();
				case inlineVideo:
					return hasInlineVideo();
				default:
					break;
			}
		} catch (Exception e) {
			// ignore
		}

		return false;
	}
}
