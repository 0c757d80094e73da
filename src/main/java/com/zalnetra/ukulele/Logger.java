/*
 * Thin wrapper over android.util.Log that forwards debug, info and error messages only while the
 * private enabled flag is set, and nothing in the class ever clears it.
 */
package com.zalnetra.ukulele;

import android.util.Log;

public class Logger {
	private static boolean enabled = true;
	
	public static boolean isEnabled(){
		return enabled;
	}
	
	public static void debug(String tag, String msg){
		if(isEnabled()){
			Log.d(tag, msg);
		}
	}
	
	public static void info(String tag, String msg){
		if(isEnabled()){
			Log.i(tag, msg);
		}
	}
	
	public static void error(String tag, String msg){
		if(isEnabled()){
			Log.e(tag, msg);
		}
	}
}
