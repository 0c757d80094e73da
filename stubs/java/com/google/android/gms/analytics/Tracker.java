// Stand-in for Google Analytics' Tracker (not served by a registry here): the screen name and
// advertising-id collection are kept, and each hit sent is logged under the tag "GoogleAnalytics".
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

	public void enableAdvertisingIdCollection(boolean advertisingIdCollection) {
		this.advertisingIdCollection = advertisingIdCollection;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(GoogleAnalytics.TAG, trackingId + " screen=" + screenName + " adid=" + advertisingIdCollection + " " + hit);
	}
}
