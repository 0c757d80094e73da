/*
 * Loads the native reporting library at most once per process, trying the primary name and then
 * the fallback. A static flag records success, and CrashReporter checks it before starting its
 * native handler.
 */
package net.daum.adam.common.report.impl.n;

public class NativeLibraryLoader {
	private static String primaryLibrary = "MobileReportLibrary";
	private static String fallbackLibrary = "DaumMobileReportLibrary";
	private static boolean loaded = false;
	
	public static boolean isLoaded() {
		return loaded;
	}
	public static void loadLibraries() {
		if(loaded) return;
		try {
			System.loadLibrary(primaryLibrary);
			loaded = true;
		} catch(UnsatisfiedLinkError e1) {
			try {
				System.loadLibrary(fallbackLibrary);
				loaded = true;
			} catch(UnsatisfiedLinkError e2) {}
		}
	}
}
