// Stand-in for the ad SDK's URI launcher: hands the URI to its handler, as the message data
// "uri", on the handler's thread.
package net.daum.adam.common;

import android.os.Handler;
import android.os.Message;

public class UriLauncher {
	private final Handler handler;

	public UriLauncher(Handler handler) {
		this.handler = handler;
	}

	public void launch(String uri) {
		Message msg = handler.obtainMessage();
		msg.getData().putString("uri", uri);
		handler.sendMessage(msg);
	}
}
