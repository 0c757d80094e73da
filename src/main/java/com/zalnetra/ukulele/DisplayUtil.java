/*
 * Converts dp to pixels as dp times density, so 16dp at density 2.0 gives 32px. The one-argument
 * form needs setMetrics to have been called first.
 */
package com.zalnetra.ukulele;

import android.util.DisplayMetrics;

public class DisplayUtil {
	static DisplayMetrics metrics;
	
	public static float dpToPx(float dp){
		return dp * metrics.density;
	}
	
	public static float dpToPx(float dp, DisplayMetrics metrics){
		return dp * metrics.density;
	}

	public static void setMetrics(DisplayMetrics metrics) {
		DisplayUtil.metrics = metrics;
	}
}
