/*
 * Receives commands parsed from ad URLs and first looks the name up in its own table of phone
 * commands, makeCall and sendSMS. Any other name goes to MraidCommand.execute. The local handlers
 * act only when the controller is an MraidViewController and report failures through
 * fireErrorEvent.
 */
package net.daum.adam.publisher.impl.mraid;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.daum.adam.publisher.impl.AdCommon;

import org.json.JSONObject;

final class CommandDispatcher extends MraidCommand {

	private static final String TAG = "CommandDispatcher";

	private static final Map<String, Command> commandMap = new HashMap<String, Command>();

	static {
		commandMap.put("makeCall", new Command() {
			@Override
			public void handle(JSONObject params, MraidController mraidController) {
				try {
					// getString throws when the key is absent, so a missing number and an empty
					// one both end in an error event. A present number is sent as a tel: URI, e.g.
					// 123 becomes "tel:123".
					String number = params.getString("number");

					if (TextUtils.isEmpty(number)) {
						throw new Exception("There is no number to call.");
					}

					StringBuilder sb = new StringBuilder();
					sb.append("tel:").append(number);

					if (mraidController instanceof MraidViewController) {
						((MraidViewController)mraidController).makeCall(sb.toString());
					}
				} catch (Exception e) {
					mraidController.fireErrorEvent(e.getMessage(), "makeCall");
				}
			}
		});

		commandMap.put("sendSMS", new Command() {
			@Override
			public void handle(JSONObject params, MraidController mraidController) {
				try {
					if (mraidController instanceof MraidViewController) {
						((MraidViewController)mraidController).sendSms(params);
					}	
				}
				catch (Exception e) {
					mraidController.fireErrorEvent(e.getMessage(), "sendSMS");
				}
			}
		});
	}

	public static void dispatch(final String command, JSONObject specOptParams, MraidController viewController) {
		if (viewController == null) {
			AdCommon.debug(TAG, "Cannot execute command. `viewController` doesn't exists.");
			return;
		}

		// A local handler runs and then fires native-call-complete here; the fallback path fires
		// it inside MraidCommand.execute, so each dispatched command completes once.
		Command c = commandMap.get(command);

		if (c == null) {
			MraidCommand.execute(command, specOptParams, viewController);
		}
		else {
			c.handle(specOptParams, viewController);
			viewController.fireNativeCallComplete(command);
		}
	}

}
