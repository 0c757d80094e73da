// Stand-in for the ad SDK's MRAID web view: a WebView with JavaScript on that hands a creative's
// mraid://command?params navigations to handleUrl, runs the controller's initialize() once a page
// has loaded, and injects script into the page.
package net.daum.adam.publisher.impl.mraid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

public class MraidView extends WebView {
	public interface OnOpenListener { void onOpen(); }
	public interface OnCloseListener { void onClose(); }
	public interface OnExpandListener { void onExpand(); }
	public interface OnResizeListener { void onResize(); }
	public interface OnCloseButtonStateChangeListener { void onCloseButtonStateChanged(boolean visible); }

	protected MraidController viewController;
	private OnOpenListener onOpenListener;
	private OnCloseListener onCloseListener;
	private OnExpandListener onExpandListener;
	private OnResizeListener onResizeListener;
	private OnCloseButtonStateChangeListener onCloseButtonStateChangeListener;

	public MraidView(Context context) {
		this(context, false);
	}

	public MraidView(Context context, boolean isInterstitial) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("mraid://")) {
					return false;
				}
				handleUrl(URI.create(url));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				getViewController().initialize();
			}
		});
		setupController(isInterstitial);
	}

	/**
	 * MraidWebView runs the commands.
	 */
	protected void handleUrl(URI uri) {
	}

	protected void setupController(boolean isInterstitial) {
		viewController = new MraidController(this, isInterstitial ? MraidTypes.PlacementType.INTERSTITIAL : MraidTypes.PlacementType.INLINE);
	}

	protected MraidController getViewController() {
		return viewController;
	}

	public void injectJavaScript(String script) {
		loadUrl("javascript:" + script);
	}

	/**
	 * The display rotation in degrees: 0, 90, 180 or -90.
	 */
	public int getOrientation() {
		switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return -90;
			default:
				return 0;
		}
	}

	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	public void loadAdUrl(String url) {
		loadUrl(url);
	}

	@Override
	public void destroy() {
		viewController.destroy();
		super.destroy();
	}

	public OnOpenListener getOnOpenListener() {
		return onOpenListener;
	}

	public OnCloseListener getOnCloseListener() {
		return onCloseListener;
	}

	public OnExpandListener getOnExpandListener() {
		return onExpandListener;
	}

	public OnResizeListener getOnResizeListener() {
		return onResizeListener;
	}

	public OnCloseButtonStateChangeListener getOnCloseButtonStateChangeListener() {
		return onCloseButtonStateChangeListener;
	}
}
