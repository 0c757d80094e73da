// Stand-in for the ad SDK's report manager, which the native crash watcher would run under; here
// stopping it only logs.
package net.daum.adam.common.report.impl;

import android.content.Context;

import net.daum.adam.publisher.impl.AdCommon;

public class ReportManager {
	private static final ReportManager instance = new ReportManager();

	public static ReportManager getInstance() {
		return instance;
	}

	public void stop(Context context) {
		AdCommon.debug("ReportManager", "stopped for " + context.getPackageName());
	}
}
