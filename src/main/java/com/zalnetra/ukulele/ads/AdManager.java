package com.zalnetra.ukulele.ads;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.zalnetra.ukulele.R;

import net.daum.adam.publisher.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the free edition's ad: one AdView in adLayout for the stored ad rule of the app's
 * language ("ad_rules", a JSON array of {"lang", "id"} from the update check).
 */
public class AdManager {
	private AdView adView;

	/**
	 * Does nothing while a view is shown, or when no rule is stored for the language.
	 */
	public void init(Activity activity, String lang) {
		if (adView != null) {
			return;
		}
		String rules = PreferenceManager.getDefaultSharedPreferences(activity).getString("ad_rules", null);
		if (rules == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(rules);
			for (int i = 0; i < array.length(); i++) {
				JSONObject rule = array.getJSONObject(i);
				if (lang.equals(rule.optString("lang"))) {
					adView = new AdView(activity);
					adView.setClientId(rule.getString("id"));
					((ViewGroup) activity.findViewById(R.id.adLayout)).addView(adView);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isReady() {
		return adView != null;
	}

	public void resume() {
		if (adView != null) {
			adView.resume();
		}
	}

	public void pause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void destroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
}
