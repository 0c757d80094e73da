// Stand-in for Google Analytics' Tracker (not served by a registry here): a(boolean) turns on
// advertising-id collection, a(String) sets the screen name, a(Map) sends a hit, which is logged
// under the tag "GoogleAnalytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private boolean advertisingIdCollection;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void a(boolean advertisingIdCollection) {
		this.advertisingIdCollection = advertisingIdCollection;
	}

	public void a(String screenName) {
		this.screenName = screenName;
	}

	public void a(Map<String, String> hit) {
		Log.i(GoogleAnalytics.TAG, trackingId + " screen=" + screenName + " adid=" + advertisingIdCollection + " " + hit);
	}
}
