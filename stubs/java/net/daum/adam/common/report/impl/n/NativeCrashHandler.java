// Stand-in for the ad SDK's native crash watcher. It needs the SDK's native library, which this
// project lacks, so CrashReporter never starts it; the thread does nothing.
package net.daum.adam.common.report.impl.n;

public class NativeCrashHandler extends Thread {
}
