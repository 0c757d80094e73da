// Stand-in for the ad SDK's crash report: its values by ReportKey.
package net.daum.adam.common.report.impl;

import java.util.EnumMap;

public class CrashReport extends EnumMap<ReportKey, String> {
	public CrashReport() {
		super(ReportKey.class);
	}

	public String getParam(ReportKey key) {
		return get(key);
	}
}
