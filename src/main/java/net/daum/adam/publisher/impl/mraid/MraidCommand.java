/*
 * Maps MRAID command names sent by the ad's script to handlers on an MraidController and runs them
 * through execute. An unknown name fires an "Unsupported Command" error event. With a controller
 * present, every call, handled or not, ends with fireNativeCallComplete for that name.
 * CommandDispatcher tries its own table first and falls back here.
 */
package net.daum.adam.publisher.impl.mraid;

import android.os.Bundle;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.daum.adam.publisher.impl.AdCommon;

import org.json.JSONException;
import org.json.JSONObject;

class MraidCommand {

	private static final String TAG = "MraidCommand";

	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final Map<String, Command> commands = new HashMap<String, Command>();

	static {
		commands.put("close", new Command() {
			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				viewController.close();
			}
		});

		commands.put("setResizeProperties", new Command() {

			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				viewController.setResizeProperties(params);
			}
		});

		// The resize parameters are stored through setResizeProperties first, so properties sent
		// with resize apply to this resize.
		commands.put("resize", new Command() {

			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				viewController.setResizeProperties(params);
				viewController.resize();
			}
		});

		// Expand properties are stored before expanding so expand sees them. A JSONException from
		// expand becomes an error event, but other exceptions reach the caller.
		commands.put("expand", new Command() {
			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				viewController.setExpandProperties(params);

				try {
					viewController.expand();
				} catch (JSONException e) {
					viewController.fireErrorEvent(e.getMessage(), "expand");
				}
			}
		});

		// Stores the properties and then locks orientation so they take effect at once.
		commands.put("setOrientationProperties", new Command() {
			@Override
			public void handle(JSONObject params, MraidController viewController) {
				AdCommon.debug(TAG, "[setOrientationProperties]");
				viewController.setOrientationProperties(params);
				viewController.lockOrientation(true);
			}
		});

		commands.put("setExpandProperties", new Command() {
			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				AdCommon.debug(TAG, "[setExpandProperties]");
				viewController.setExpandProperties(params);

				try {
					// The useCustomClose key is optional here; when present it must parse as a
					// boolean, or an error event fires.
					if (params.has("useCustomClose")) {
						viewController.setCustomCloseVisible(params.getBoolean("useCustomClose"));
					}
				} catch (JSONException e) {
					viewController.fireErrorEvent(e.getMessage(), "setExpandProperties");
				}
			}
		});

		commands.put("useCustomClose", new Command() {
			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				AdCommon.debug(TAG, "[usecustomclose]");
				try {
					// Unlike setExpandProperties, the key is required here, so a missing one
					// raises an error event.
					viewController.setCustomCloseVisible(params.getBoolean("useCustomClose"));
				} catch (Exception e) {
					viewController.fireErrorEvent(e.getMessage(), "useCustomClose");
				}
			}
		});

		commands.put("open", new Command() {
			@Override
			public void handle(final JSONObject params, final MraidController viewController) {
				try {
					viewController.open(params.getString("url"));
				} catch (Exception e) {
					viewController.fireErrorEvent(e.getMessage(), "open");
				}
			}
		});

		commands.put("playVideo", new Command() {

			@Override
			public void handle(JSONObject params, MraidController viewController) {
				try {
					viewController.playVideo(params.getString("uri"));
				} catch (Exception e) {
					viewController.fireErrorEvent(e.getMessage(), "playVideo");
				}
			}
		});

		commands.put("createCalendarEvent", new Command() {

			@Override
			public void handle(JSONObject params, MraidController viewController) {
				try {
					viewController.createCalendarEvent(params);
				} catch (Exception e) {
					viewController.fireErrorEvent(e.getMessage(), "createCalendarEvent");
				}
			}
		});
		
		commands.put("storePicture", new Command() {

			@Override
			public void handle(JSONObject params, MraidController viewController) {
				try {
					Bundle bundle = new Bundle();
					
					Iterator<String> iterator = params.keys();
					while(iterator.hasNext()) {
						String key = iterator.next();
						bundle.putString(key, params.getString(key));
					}
					
					String uri = bundle.getString("uri");
					if(uri != null && URLUtil.isValidUrl(uri)) {
						viewController.openInBrowser(uri, bundle);
					} else {
						viewController.fireErrorEvent("Invalid picture url", "storePicture");
					}
				} catch (JSONException e) {
					viewController.fireErrorEvent(e.getMessage(), "storePicture");
				}
			}
		});

	}

	/**
	 * Handlers get the raw parameter object and the controller, and report their own failures
	 * through fireErrorEvent.
	 */
	protected static interface Command {

		public void handle(final JSONObject params, final MraidController viewController);
	}

	/**
	 * A null controller returns before fireNativeCallComplete, so nothing is reported for that
	 * call.
	 */
	public static void execute(final String command, JSONObject specOptParams, MraidController viewController) {
		if (viewController == null) {
			AdCommon.debug(TAG, "Cannot execute command. `viewController` doesn't exists.");
			return;
		}
		
		Command c = commands.get(command);

		if (c == null) {
			viewController.fireErrorEvent("Unsupported Command", command);
		} else {
			c.handle(specOptParams, viewController);
		}

		viewController.fireNativeCallComplete(command);
	}
}
