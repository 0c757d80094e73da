// Stand-in for the ad SDK's client environment, handed to a creative's script: app package and OS
// version.
package net.daum.adam.publisher.impl;

import android.os.Build;

public class ClientEnvironment {
	private final String packageName;

	ClientEnvironment(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String toString() {
		return "{\"package\":\"" + packageName + "\",\"os\":\"android " + Build.VERSION.RELEASE + "\"}";
	}
}
