// Stand-in for the ad SDK's device information: model, OS version, language and screen size.
package net.daum.adam.common.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashSet;
import java.util.Locale;

public class DeviceUtils {
	public static HashSet<String> collectInfo(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		HashSet<String> info = new HashSet<String>();
		info.add("model=" + Build.MODEL);
		info.add("os=" + Build.VERSION.RELEASE);
		info.add("lang=" + Locale.getDefault().getLanguage());
		info.add("screen=" + metrics.widthPixels + "x" + metrics.heightPixels);
		return info;
	}
}
