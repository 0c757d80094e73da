// Stand-in for Google Analytics' HitBuilders (not served by a registry here): build() makes the hit
// a map of its fields; EventBuilder.setLabel sets the label.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			hit.put("type", "event");
			hit.put("category", category);
			hit.put("action", action);
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
