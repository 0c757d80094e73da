// Stand-in for the ad SDK's intent helper: whether an installed activity opens the URL.
package net.daum.adam.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
	public static boolean canOpen(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
