// Stand-in for the ad SDK's client environment provider.
package net.daum.adam.publisher.impl;

import android.content.Context;

public class ClientEnvironmentProvider {
	public static ClientEnvironment get(Context context) {
		return new ClientEnvironment(context.getPackageName());
	}
}
