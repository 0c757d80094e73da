// Stand-in for the ad SDK's error reporter: turns an exception into a CrashReport and saves it
// through CrashReporter, which sends it later.
package net.daum.adam.common.report;

import android.util.Log;

import net.daum.adam.common.report.impl.CrashReport;
import net.daum.adam.common.report.impl.CrashReporter;
import net.daum.adam.common.report.impl.ReportKey;
import net.daum.adam.common.report.impl.SessionInfo;

public class ErrorReporter {
	private static final ErrorReporter instance = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return instance;
	}

	public void report(Throwable e) {
		CrashReport report = new CrashReport();
		report.put(ReportKey.SERVICE, "adam");
		SessionInfo session = CrashReporter.getInstance().getSessionInfo();
		if (session != null) {
			report.put(ReportKey.APP, session.getPackageName());
			report.put(ReportKey.SESSION_START, session.getStartTime());
		}
		report.put(ReportKey.ERROR, Log.getStackTraceString(e));
		CrashReporter.getInstance().saveReport(report);
	}
}
