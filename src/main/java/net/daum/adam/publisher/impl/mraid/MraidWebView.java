/*
 * Web view that turns ad URLs into native commands and gives page script a helper object named
 * AdamSdkApi. handleUrl takes the URI host as the command name and the decoded query pairs as a
 * JSON parameter object. It hands both to CommandDispatcher with this view's MraidViewController,
 * which setupController creates. Script injection depends on mraidMode, which starts false and is
 * switched on by MraidViewController.createWebView.
 */
package net.daum.adam.publisher.impl.mraid;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.List;

import net.daum.adam.common.util.ContentLoader;
import net.daum.adam.common.util.DeviceUtils;
import net.daum.adam.common.util.IntentUtils;
import net.daum.adam.publisher.impl.AdCommon;
import net.daum.adam.publisher.impl.ClientEnvironment;
import net.daum.adam.publisher.impl.ClientEnvironmentProvider;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidWebView extends MraidView {

	static final String TAG = "MraidWebView";

	private boolean mraidMode = false;

	public MraidWebView(final Context context) {
		this(context, false);
	}

	public MraidWebView(final Context context, boolean isInterstitial) {
		super(context, isInterstitial);
	}

	@Override
	public void injectJavaScript(String script) {
		try {
			if (isMraidMode()) {
				super.injectJavaScript(script);
			}
		} catch (Exception e) {
			AdCommon.debug(TAG, e.toString());
		}
	}

	@Override
	protected void handleUrl(URI uri) {
		String command = uri.getHost();
		List<NameValuePair> arguments = URLEncodedUtils.parse(uri, "UTF-8");

		JSONObject specOptParams = new JSONObject();

		// If one pair fails to go in, the loop stops there, and the pairs already copied are still
		// dispatched.
		try {
			for (NameValuePair nvp : arguments) {
				specOptParams.put(nvp.getName(), nvp.getValue());
			}
		} catch (JSONException ex) {
			// ignore!!
		}

		// A URI without a host dispatches nothing.
		if (command != null) {
			CommandDispatcher.dispatch(command, specOptParams, getViewController());
		}
	}

    @Override
    protected void setupController(boolean is_interstitial) {
        // Interstitial views get the INTERSTITIAL placement; all others get INLINE.
        viewController = new MraidViewController(this, is_interstitial ? MraidTypes.PlacementType.INTERSTITIAL : MraidTypes.PlacementType.INLINE);

        // Methods marked @JavascriptInterface are callable from page script as
        // AdamSdkApi.<method>.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public ClientEnvironment getEnvironmentInfo() {
                return ClientEnvironmentProvider.get(getContext());
            }

            @JavascriptInterface
            public boolean canOpenUrl(String url) {
                return IntentUtils.canOpen(getContext(), url);
            }

            @JavascriptInterface
            public String readContent(String url) {
                // Only network URLs are fetched; any other scheme, or a load that throws
                // IOException, returns an empty string.
                String content = "";
                if (!URLUtil.isNetworkUrl(url)) {
                    return content;
                }
                try {
                    content =  ContentLoader.load(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return content;
            }
            @JavascriptInterface
            public HashSet<String> getDeviceInfo() {
                return DeviceUtils.collectInfo(getContext());
            }
        }, "AdamSdkApi");
    }

	public boolean isMraidMode() {
		return mraidMode;
	}
    
	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	protected MraidViewController getViewController() {
		return (MraidViewController)viewController;
	}

	public void setMraidMode(boolean mraidMode) {
		this.mraidMode = mraidMode;
	}
}
