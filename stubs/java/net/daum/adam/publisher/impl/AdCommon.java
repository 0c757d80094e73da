// Stand-in for the ad SDK's common settings: the crash-report address (system property
// "adam.reportUrl", a placeholder otherwise), whether reports are sent, and logging.
package net.daum.adam.publisher.impl;

import android.util.Log;

public class AdCommon {
	public static final String reportUrl = System.getProperty("adam.reportUrl", "http://report.example/adam/crash");
	public static boolean reportEnabled = true;

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logError(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
