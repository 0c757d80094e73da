// Stand-in for the ad SDK's report keys; lower-cased they are the posted parameter names.
package net.daum.adam.common.report.impl;

public enum ReportKey {
	SERVICE, APP, SESSION_START, ERROR, REFERER
}
