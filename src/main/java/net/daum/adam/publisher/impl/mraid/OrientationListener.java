/*
 * Shares one orientation sensor listener among registered views, turning it on when the first view
 * is added and off when the last is removed. On each sensor event it reads the display rotation.
 * Only when that rotation differs from the last one seen does it re-layout every view, and 300 ms
 * later it reports the rotation to each MraidView whose controller's default state is DEFAULT.
 */
package net.daum.adam.publisher.impl.mraid;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

final class OrientationListener extends OrientationEventListener {
	static final String TAG = "OrientationListener";

	private static OrientationListener instance;
	private final Display display;
	private final List<View> views;
	/**
	 * Starts at -1, which no mapped rotation equals, so the first sensor event always propagates.
	 */
	private int lastOrientation = -1;

	private OrientationListener(Context context) {
		super(context, SensorManager.SENSOR_DELAY_UI);

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		views = new ArrayList<View>();
	}

	public static OrientationListener getInstance(Context context) {
		// The first caller's application context is kept, so no activity outlives its screen;
		// contexts passed on later calls are ignored.
		if (instance == null) instance = new OrientationListener(context.getApplicationContext());
		return instance;
	}

	public void clearViews() {
		super.disable();
		if (!views.isEmpty()) {
			// iterate over a copy, removeView modifies the list
			for (View view : new ArrayList<View>(views)) removeView(view);
		}
	}

	/**
	 * The sensor is enabled only when the list goes from empty to non-empty; a view already
	 * present is not added twice.
	 */
	public synchronized void addView(View view) {
		if (views.isEmpty()) super.enable();
		if (!views.contains(view)) views.add(view);
	}

	public synchronized void removeView(View view) {
		views.remove(view);
		if (views.isEmpty()) super.disable();
	}

	@Override
	public void onOrientationChanged(int sensorOrientation) {
		if(views == null) {
			clearViews();
			return;
		}

		synchronized (this) {
			// Example: ROTATION_270 maps to -90, not 270; a value outside the four constants
			// passes through unchanged.
			int newOrientation = display.getOrientation();
			int newRotation = newOrientation;

			switch (newOrientation) {
				case Surface.ROTATION_0:
					newRotation = 0;
					break;
				case Surface.ROTATION_90:
					newRotation = 90;
					break;
				case Surface.ROTATION_180:
					newRotation = 180;
					break;
				case Surface.ROTATION_270:
					newRotation = -90;
					break;
			}

			if (newRotation != lastOrientation) {
				lastOrientation = newRotation;

				for (View view : views) {
					if(view == null) continue;

					view.requestLayout();
					view.postInvalidate();

					// The delayed task reads lastOrientation when it runs, so if another change
					// arrives within the 300 ms, the newer rotation is sent. Any exception from
					// the view or controller is dropped.
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if(view instanceof MraidView && ((MraidView)view).getViewController().getDefaultState().isDefault()) {
									((MraidView)view).getViewController().fireOrientationChange(lastOrientation);
								}
							} catch (Exception e) {
							}
						}
					}, 300);
				}
            }
		}
	}
}
