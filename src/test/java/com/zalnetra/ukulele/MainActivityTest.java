/*
 * Drives the main screen as a user does, through AppTestBase: start-up, chord taps and strums, the
 * chord picker, tabs, presets, the tuning dialog, the ukulele kinds and the menu drawer. Results
 * are read from button labels and states, the diagram's circles, the shadow SoundPool and the
 * analytics log.
 */
package com.zalnetra.ukulele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startShowsTheKeyOfCAndReportsToAnalytics() {
		startMain();
		// Key C fills seven buttons and the eighth stays empty, hence the trailing comma. The C
		// diagram 3, 0, 0, 0 sounds C, E, C, G.
		assertEquals("C,Dm,Em,F,G,Am,B,", labels());
		assertNull(activity.findViewById(R.id.intro));
		assertTrue(chordButton(0).isSelected());
		assertTrue(activity.findViewById(R.id.ukulele_c).isSelected());
		assertEquals(diagramOf(3, 0, 0, 0), diagram());

		String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
		assertTrue(hits, hits.contains("start MainActivity"));
		// The store action comes from DatabaseFactory, whose store name is "google".
		assertTrue(hits, hits.contains("category=store") && hits.contains("action=google"));
		assertTrue(hits, hits.contains("category=paidtype") && hits.contains("action=free"));
	}

	@Test
	public void introWaitsForSlowSoundsWithoutHoldingTheScreen() throws Exception {
		// With the helper cleared, the start must load sounds again. Each load waits on the latch
		// in its own thread, so the main looper keeps running while it waits.
		ReflectionHelpers.setStaticField(UkuleleApplication.class, "helper", null); // no sounds loaded yet
		CountDownLatch screenFree = new CountDownLatch(1);
		List<Thread> loads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			loads.add(new Thread(() -> {
				try {
					screenFree.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				task.run();
			}));
			loads.get(0).start();
		});
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		controller.windowFocusChanged(true);
		idle(4000);
		// After four seconds the intro is still shown, because the sounds are not in yet.
		assertNotNull(activity.findViewById(R.id.intro));
		screenFree.countDown();
		// The join makes sure the load has run before the looper is idled for the intro to go.
		loads.get(0).join();
		idle(600);
		assertNull(activity.findViewById(R.id.intro));
		assertEquals("C,Dm,Em,F,G,Am,B,", labels());
	}

	@Test
	public void tappedChordIsStrummedStringByString() {
		startMain();
		chordButton(5).performClick();
		assertTrue(chordButton(5).isSelected());
		assertFalse(chordButton(0).isSelected());
		// Am is 0, 0, 0, 2, which sounds A, E, C, A.
		assertEquals(diagramOf(0, 0, 0, 2), diagram());

		soundPool().clearPlayed();
		strum();
		for (int sound : new int[] { R.raw.c100, R.raw.c200, R.raw.c300, R.raw.c402 }) {
			// The finger crosses each string once, so each string's sound plays exactly once.
			assertEquals(1, soundPool().getResourcePlaybacks(sound).size());
		}
		assertFalse(soundPool().wasResourcePlayed(R.raw.c103));
	}

	@Test
	public void proOnlyChordPlaysNothingAndShowsTheProDialog() {
		startMain();
		// Cdim can still be put on a button, but strumming it plays none of its strings and brings
		// up the pro dialog.
		pickChord(7, 0, 6); // Cdim
		assertEquals("Cdim", chordButton(7).getText().toString());

		soundPool().clearPlayed();
		strum();
		for (int sound : new int[] { R.raw.c102, R.raw.c203, R.raw.c302, R.raw.c403 }) {
			assertFalse(soundPool().wasResourcePlayed(sound));
		}
		assertEquals(activity.getString(R.string.pro_features_only), shadowOf(latestDialog()).getTitle());
	}

	@Test
	public void chordPickerOffersEverySuffixAndSetsButtonPresetAndDiagram() {
		startMain();
		chordButton(7).performLongClick();
		AlertDialog dialog = latestDialog();
		ListView suffixes = dialog.findViewById(R.id.listView2);
		assertEquals(SoundManager.CHORD_SUFFIXES.length, suffixes.getAdapter().getCount());
		int grey = activity.getResources().getColor(R.color.dialogTextColorDisabled);
		// Suffix 6, the one Cdim uses, is drawn in the disabled colour; suffix 5 is not.
		assertEquals(grey, ((TextView) suffixes.getAdapter().getView(6, null, suffixes)).getCurrentTextColor());
		assertTrue(grey != ((TextView) suffixes.getAdapter().getView(5, null, suffixes)).getCurrentTextColor());
		dialog.cancel();

		pickChord(7, 6, 3); // F#m7
		assertEquals("F#m7", chordButton(7).getText().toString());
		assertTrue(chordButton(7).isSelected());
		Song song = (Song) org.robolectric.util.ReflectionHelpers.getField(activity, "currentPreset");
		assertEquals("F#m7", song.getTab1()[7].getName());
		// F#m7 is 4, 2, 4, 2, which sounds C#, F#, E, A: the fifth, root, seventh and minor third
		// of F#.
		assertEquals(diagramOf(4, 2, 4, 2), diagram());
	}

	@Test
	public void eachTabShowsItsOwnChords() {
		startMain();
		activity.findViewById(R.id.tab_right).performClick();
		changeKey(4, false); // G
		// Changing the key on the right tab leaves the left tab's C chords as they were.
		assertEquals("G,Am,Bm,C,D,Em,F#,", labels());

		activity.findViewById(R.id.tab_left).performClick();
		assertEquals("C,Dm,Em,F,G,Am,B,", labels());
		activity.findViewById(R.id.tab_right).performClick();
		assertEquals("G,Am,Bm,C,D,Em,F#,", labels());
	}

	@Test
	public void savedPresetIsLoadedBackFromThePresetList() throws Exception {
		startMain();
		clickMenu(R.string.preset_save);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE); // blank name: the hint
		changeKey(1, false); // D

		clickMenu(R.string.preset_load);
		// preset_load starts PresetActivity for a result; the test builds that activity from the
		// intent and feeds its result back by hand.
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		PresetActivity presets = Robolectric.buildActivity(PresetActivity.class, list).setup().get();
		ListView listView = presets.getListView();
		assertEquals(activity.getString(R.string.preset_save_default_hint), ((Song) listView.getAdapter().getItem(0)).getTitle());
		listView.performItemClick(null, 0, 0);
		assertTrue(presets.isFinishing());
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, shadowOf(presets).getResultIntent());
		// Loading the preset brings back the C chords saved before the change to D.
		assertEquals("C,Dm,Em,F,G,Am,B,", labels());

		// a second save offers to overwrite the loaded one
		pickChord(7, 0, 1); // C7
		clickMenu(R.string.preset_save);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		List<Song> saved = UkuleleApplication.getInstance().loadPresets();
		// There is still one preset, because the save after loading overwrote it; it now holds C7
		// on the eighth button.
		assertEquals(1, saved.size());
		saved.get(0).reloadFromJson();
		assertEquals("C7", saved.get(0).getTab1()[7].getName());
	}

	@Test
	public void tuningDialogPlaysOpenStringsAndLoopsTheCurrentOne() {
		startMain();
		clickMenu(R.string.tuning_mode);
		AlertDialog dialog = latestDialog();
		soundPool().clearPlayed();
		dialog.findViewById(R.id.button1).performClick();
		dialog.findViewById(R.id.button4).performClick();
		assertTrue(soundPool().wasResourcePlayed(R.raw.c100));
		assertTrue(soundPool().wasResourcePlayed(R.raw.c400));

		((CheckBox) dialog.findViewById(R.id.chkLoop)).setChecked(true);
		dialog.findViewById(R.id.button3).performClick();
		soundPool().clearPlayed();
		idle(2500);
		// With loop on, the last tapped string repeats: three plays in 2.5 s of looper time.
		assertEquals(3, soundPool().getResourcePlaybacks(R.raw.c300).size());

		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		soundPool().clearPlayed();
		idle(3000);
		// Closing the dialog ends the loop.
		assertFalse(soundPool().wasResourcePlayed(R.raw.c300));
	}

	@Test
	public void freeEditionPlaysTheBackingTrackButStaysOnConcert() {
		startMain();
		soundPool().clearPlayed();
		activity.findViewById(R.id.ukulele_s).performClick();
		assertTrue(soundPool().wasResourcePlayed(R.raw.s000));
		assertTrue(activity.findViewById(R.id.ukulele_c).isSelected());
		assertFalse(activity.findViewById(R.id.ukulele_s).isSelected());
		// The backing-track sound plays, but the kind stays concert and the pro dialog appears.
		assertEquals(activity.getString(R.string.pro_features_only), shadowOf(latestDialog()).getTitle());

		soundPool().clearPlayed();
		chordButton(0).performClick();
		strum();
		// The strum still uses the concert sounds.
		assertTrue(soundPool().wasResourcePlayed(R.raw.c103));
	}

	@Test
	public void drawerOpensByHandleAndMenuKeyAndClosesByBack() {
		startMain();
		MultiDirectionSlidingDrawer drawer = activity.findViewById(R.id.menuSlider);
		activity.findViewById(R.id.menuHandle).performClick();
		assertTrue(drawer.isOpened());
		assertTrue(activity.findViewById(R.id.menuContent).isShown());
		activity.onBackPressed();
		assertFalse(drawer.isOpened());
		// Back closes an open drawer instead of leaving the screen.
		assertFalse(activity.isFinishing());

		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(drawer.isOpened());
		activity.onBackPressed();
		activity.onBackPressed();
		// The menu key opens the drawer; with it open, the first back closes it and the second
		// finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
