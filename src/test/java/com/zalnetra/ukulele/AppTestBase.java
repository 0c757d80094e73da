package com.zalnetra.ukulele;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnetra.ukulele.view.ChordView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the main screen as a user does and drives it: taps, long presses, strums, dialogs.
 * AsyncTasks run inline; the update check waits an hour unless a test clears lastCheckTime.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected SharedPreferences prefs;

	@Before
	public void setUpApp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
		// shared by every MainActivity of a process, so each test starts without them
		ReflectionHelpers.setStaticField(MainActivity.class, "adManager", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "appLocale", null);
	}

	/** Creates the main screen, gives it focus and waits until the sounds are in and the intro is gone. */
	protected MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		controller.windowFocusChanged(true);
		idle(2500);
		return activity;
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected Button chordButton(int slot) {
		ViewGroup row = activity.findViewById(slot < 4 ? R.id.btnRow1 : R.id.btnRow2);
		return (Button) row.getChildAt(slot % 4);
	}

	protected String labels() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			sb.append(i == 0 ? "" : ",").append(chordButton(i).getText());
		}
		return sb.toString();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(100);
	}

	/** Taps the drawer's menu entry with the given label. */
	protected void clickMenu(int labelId) {
		ViewGroup menu = activity.findViewById(R.id.menuContent);
		String label = activity.getString(labelId);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (((TextView) menu.getChildAt(i)).getText().toString().equals(label)) {
				menu.getChildAt(i).performClick();
				idle(100);
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	/** Long-presses a chord button and picks root and suffix (indexes of SHARP_NAMES and CHORD_SUFFIXES). */
	protected void pickChord(int slot, int root, int suffix) {
		chordButton(slot).performLongClick();
		idle(100);
		AlertDialog dialog = latestDialog();
		((ListView) dialog.findViewById(R.id.listView1)).setItemChecked(root, true);
		((ListView) dialog.findViewById(R.id.listView2)).setItemChecked(suffix, true);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	protected ShadowSoundPool soundPool() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(UkuleleApplication.getHelper(), "soundPool"));
	}

	/** Drags a finger across the ukulele image from its right edge to its left, over all four strings. */
	protected void strum() {
		View uke = activity.findViewById(R.id.imgUke);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		float y = 200 * activity.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		uke.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 1, y, 0));
		for (int x = width - 1; x >= 0; x -= 4) {
			uke.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		uke.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, y, 0));
		idle(100);
	}

	/** The diagram's marks, as the centres of the circles it draws. */
	protected static String marks(ChordView view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shadow.getCirclePaintHistoryCount(); i++) {
			sb.append(shadow.getDrawnCircle(i).centerX).append(':').append(shadow.getDrawnCircle(i).centerY).append(' ');
		}
		return sb.toString();
	}

	protected String diagram() {
		return marks(activity.findViewById(R.id.chordView));
	}

	/** The marks the main screen's diagram draws for these frets. */
	protected String diagramOf(int... frets) {
		ChordView shown = activity.findViewById(R.id.chordView);
		ChordView reference = new ChordView(activity, null);
		reference.setStrPos(ReflectionHelpers.getField(activity, "stringPositions"));
		reference.setString(frets);
		reference.layout(0, 0, shown.getWidth(), shown.getHeight());
		return marks(reference);
	}

	/** The key dialog: a key of DIATONIC_NAMES, natural, with or without transpose. */
	protected void changeKey(int key, boolean transpose) {
		clickMenu(R.string.change_key);
		AlertDialog dialog = latestDialog();
		((ListView) dialog.findViewById(R.id.listView1)).performItemClick(null, key, key);
		((CheckBox) dialog.findViewById(R.id.chkTranspose)).setChecked(transpose);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
	}
}
