/*
 * Sends analytics hits. Each Context gets one Tracker, built lazily and cached in a weak map.
 * trackActivityStart names the screen after the activity's class and sends a view hit, and
 * trackEvent sends category, action and label events. trackActivityStart and trackActivityStop
 * also report the activity's start and stop, and the activities here call them from onStart and
 * onStop.
 */
package com.zalnetra.ukulele;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.WeakHashMap;

public class Analytics {
	/**
	 * Weak keys let an entry drop once nothing else holds its context, so cached trackers do not
	 * keep finished activities alive.
	 */
	private static WeakHashMap<Object, Tracker> trackers = new WeakHashMap<>();
	
	public static Tracker getTracker(Context context){
		Tracker tracker = trackers.get(context);

		if (tracker == null) {
			String trackingId = context.getString(R.string.ga_trackingId);
			
		    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		    
		    tracker = analytics.newTracker(trackingId);
		    tracker.enableAdvertisingIdCollection(true);
		    
		    trackers.put(context, tracker);
		}

		return tracker;
	}
	
	public static void trackActivityStart(Activity activity){
		Tracker tracker = getTracker(activity);
		tracker.setScreenName(activity.getClass().getSimpleName());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
	    analytics.reportActivityStart(activity);
	}
	
	public static void trackEvent(Context context, String category, String action, String label){
		getTracker(context).send(new HitBuilders.EventBuilder(category, action)
			.setLabel(label)
			.build());
	}
	
	public static void trackActivityStop(Activity activity){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
	    analytics.reportActivityStop(activity);
	}
}
