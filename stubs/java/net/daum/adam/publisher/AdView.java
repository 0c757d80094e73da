// Stand-in for the ad network SDK's banner view (the ad service is not rebuilt here): a FrameLayout
// holding an MraidWebView in MRAID mode. It fetches no ads; loadAd shows the creative at a URL,
// with the hide and show animations AdAnimator gives for the animation type.
package net.daum.adam.publisher;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import net.daum.adam.common.report.impl.CrashReporter;
import net.daum.adam.publisher.impl.animation.AdAnimator;
import net.daum.adam.publisher.impl.mraid.MraidWebView;

public class AdView extends FrameLayout {
	public enum AnimationType { NONE, FLIP_HORIZONTAL, FLIP_VERTICAL, SLIDE, FADE }

	private final MraidWebView mraidView;
	private String clientId;
	private Animation animationHide;
	private Animation animationShow;
	private String nextAdUrl;

	public AdView(Context context) {
		super(context);
		CrashReporter.getInstance().initialize(context);
		// a report saved by an earlier session goes out now
		CrashReporter.getInstance().sendReport(null);

		mraidView = new MraidWebView(context);
		mraidView.setMraidMode(true);
		addView(mraidView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * context.getResources().getDisplayMetrics().density)));
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setAnimationType(AnimationType animationType) {
		new AdAnimator(this, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mraidView.loadAdUrl(nextAdUrl);
				startAnimation(animationShow);
			}
		}).applyAnimation(animationType);
	}

	public void setAnimationHide(Animation animationHide) {
		this.animationHide = animationHide;
	}

	public void setAnimationShow(Animation animationShow) {
		this.animationShow = animationShow;
	}

	/**
	 * Shows the creative at url; with an animation type set, the current ad is hidden first.
	 */
	public void loadAd(String url) {
		if (animationHide == null) {
			mraidView.loadAdUrl(url);
		} else {
			nextAdUrl = url;
			startAnimation(animationHide);
		}
	}

	public void resume() {
		mraidView.onResume();
	}

	public void pause() {
		mraidView.onPause();
	}

	public void destroy() {
		removeView(mraidView);
		mraidView.destroy();
	}
}
