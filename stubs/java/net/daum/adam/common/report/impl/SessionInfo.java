// Stand-in for the ad SDK's session information: the app and when the session started.
package net.daum.adam.common.report.impl;

import android.content.Context;
import android.text.format.Time;

public class SessionInfo {
	private final String packageName;
	private final String startTime;

	public SessionInfo(Context context, Time startTime) {
		this.packageName = context.getPackageName();
		this.startTime = startTime.format2445();
	}

	public String getPackageName() {
		return packageName;
	}

	public String getStartTime() {
		return startTime;
	}
}
