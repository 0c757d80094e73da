/*
 * Follows chords through the picker, transposing, key changes, saving and a restart, comparing
 * button labels, tags, the diagram and stored presets after each step. The last test checks the
 * fingering registered for every root and chord type against the notes of that chord.
 */
package com.zalnetra.ukulele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ChordJobsTest extends AppTestBase {
	@Test
	public void ninthChordFromThePickerHasItsFingeringAndIsSaved() throws Exception {
		startMain();
		pickChord(7, 0, 10); // C9
		// The ninth-chord fingering is kept in the button's tag, frets listed from string 1.
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, (int[]) chordButton(7).getTag());
		assertEquals(diagramOf(1, 0, 2, 0), diagram());

		soundPool().clearPlayed();
		// C9 is a pro chord, so in the free edition the strum does not sound it and the pro dialog
		// appears instead.
		strum(); // a pro chord in the free edition
		assertTrue(!soundPool().wasResourcePlayed(R.raw.c101));
		assertEquals(activity.getString(R.string.pro_features_only), shadowOf(latestDialog()).getTitle());

		clickMenu(R.string.preset_save);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		List<Song> saved = UkuleleApplication.getInstance().loadPresets();
		// The tab is read after reloadFromJson, so the check covers the fingering as it came back
		// from storage.
		saved.get(0).reloadFromJson();
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, saved.get(0).getTab1()[7].getStrIndexes());
	}

	@Test
	public void transposeMovesEveryChordOfTheTabByTheIntervalFromTheCurrentKey() {
		startMain();
		pickChord(7, 0, 10); // C9
		// C to D is two semitones, so every label moves up two: Em becomes F#m, B becomes C# and
		// C9 becomes D9.
		changeKey(1, true); // C to D
		assertEquals("D,Em,F#m,G,A,Bm,C#,D9", labels());
		Song song = ReflectionHelpers.getField(activity, "currentPreset");
		assertEquals("F#m", song.getTab1()[2].getName());
		assertArrayEquals(new int[] { 0, 2, 1, 2 }, song.getTab1()[2].getStrIndexes());
		// The diagram shows the selected D9 with its own fingering 5, 2, 2, 2, not C9's frets
		// moved up two, which would read 3, 2, 4, 2.
		assertEquals(diagramOf(5, 2, 2, 2), diagram());

		changeKey(3, true); // D to F
		// D to F is three semitones: F#m becomes Am and D9 becomes F9, and button 0's tag becomes
		// F's fingering 0, 1, 0, 2.
		assertEquals("F,Gm,Am,A#,C,Dm,E,F9", labels());
		assertArrayEquals(new int[] { 0, 1, 0, 2 }, (int[]) chordButton(0).getTag());

		// On the right tab, where no chord was ever put, a transpose leaves the labels as they
		// were.
		activity.findViewById(R.id.tab_right).performClick(); // never filled: nothing to move
		changeKey(1, true);
		assertEquals("F,Gm,Am,A#,C,Dm,E,F9", labels());
	}

	@Test
	public void tabIsKeptAcrossARestart() {
		startMain();
		activity.findViewById(R.id.tab_right).performClick();
		// Without transpose the right tab simply gets the chords of G; after the restart both tabs
		// must come back, with the right one still current.
		changeKey(4, false); // G
		controller.pause().stop().destroy();

		startMain();
		assertEquals("G,Am,Bm,C,D,Em,F#,", labels());
		activity.findViewById(R.id.tab_left).performClick();
		assertEquals("C,Dm,Em,F,G,Am,B,", labels());
	}

	@Test
	public void keyDialogOffersFlatAndSharpOnlyWhereTheyExist() {
		startMain();
		clickMenu(R.string.change_key);
		AlertDialog dialog = latestDialog();
		ListView keys = dialog.findViewById(R.id.listView1);
		RadioButton flat = dialog.findViewById(R.id.radioButton1);
		RadioButton natural = dialog.findViewById(R.id.radioButton2);
		RadioButton sharp = dialog.findViewById(R.id.radioButton3);
		// C D E F G A B: no Cb, Fb, E# or B#
		String offered = "";
		for (int key = 0; key < 7; key++) {
			keys.performItemClick(null, key, key);
			offered += (flat.isEnabled() ? "b" : "-") + (sharp.isEnabled() ? "#" : "-") + " ";
			assertEquals(flat.isEnabled() ? View.VISIBLE : View.INVISIBLE, ((View) flat.getParent()).getVisibility());
		}
		// Flat and sharp for C through B in order. Whenever flat is disabled, its row is made
		// invisible rather than gone, so it keeps its place in the layout.
		assertEquals("-# b# b- -# b# b# b- ", offered);

		keys.performItemClick(null, 1, 1);
		flat.setChecked(true);
		assertTrue(!natural.isChecked());
		keys.performItemClick(null, 0, 0); // C has no flat: back to natural
		assertTrue(natural.isChecked() && !flat.isChecked());
		keys.performItemClick(null, 1, 1);
		flat.setChecked(true);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		// D flat gives the chords of that key, labelled with sharp names such as C# and D#m.
		assertEquals("C#,D#m,Fm,F#,G#,A#m,C,", labels());
	}

	@Test
	public void chordOfTheKeyOfESoundsItsOwnNotes() {
		startMain();
		changeKey(2, false); // E
		chordButton(5).performClick();
		assertEquals("C#m", chordButton(5).getText().toString());
		soundPool().clearPlayed();
		strum();
		for (int sound : new int[] { R.raw.c104, R.raw.c200, R.raw.c301, R.raw.c401 }) {
			assertTrue(soundPool().wasResourcePlayed(sound));
		}
	}

	@Test
	public void overwriteAfterSavingANewPresetWritesTheScreensChords() throws Exception {
		startMain();
		clickMenu(R.string.preset_save);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		changeKey(1, false); // D
		clickMenu(R.string.preset_save);
		// The overwrite stores what the screen shows now, the chords of D, not those of the first
		// save: one preset, first chord D, seventh C#.
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE); // Overwrite
		List<Song> saved = UkuleleApplication.getInstance().loadPresets();
		assertEquals(1, saved.size());
		saved.get(0).reloadFromJson();
		assertEquals("D", saved.get(0).getTab1()[0].getName());
		assertEquals("C#", saved.get(0).getTab1()[6].getName());
	}

	@Test
	public void storedTenorKindLeavesTheFreeEditionOnConcert() {
		prefs.edit().putInt("ukulele_kind", 2).commit();
		startMain();
		// A stored kind of 2 is not honoured in the free edition: concert is selected, the strum
		// uses concert sounds, and pausing writes kind 0 back.
		assertTrue(activity.findViewById(R.id.ukulele_c).isSelected());
		chordButton(0).performClick();
		soundPool().clearPlayed();
		strum();
		for (int sound : new int[] { R.raw.c103, R.raw.c200, R.raw.c300, R.raw.c400 }) {
			assertTrue(soundPool().wasResourcePlayed(sound));
		}
		controller.pause();
		assertEquals(0, prefs.getInt("ukulele_kind", -1));
	}

	@Test
	public void everyRegisteredFingeringSoundsOnlyNotesOfItsChord() {
		int[] openStrings = { 9, 4, 0, 7 }; // A E C G, string 1 first
		int[][] intervals = { { 0, 4, 7 }, { 0, 4, 7, 10 }, { 0, 3, 7 }, { 0, 3, 7, 10 }, { 0, 2, 7 }, { 0, 5, 7 },
				{ 0, 3, 6, 9 }, { 0, 4, 8 }, { 0, 4, 7, 9 }, { 0, 4, 7, 11 }, { 0, 2, 4, 7, 10 } };
		SoundManager player = UkuleleApplication.getHelper();
		for (int root = 0; root < 12; root++) {
			for (int type = 0; type < intervals.length; type++) {
				String name = SoundManager.SHARP_NAMES[root] + SoundManager.CHORD_SUFFIXES[type];
				int[] frets = player.getChordFingerings(name);
				for (int string = 0; string < 4; string++) {
					// A string's note is its open note plus the fret, taken mod 12 from the root.
					// For C9, frets 1, 0, 2, 0 give 10, 4, 2, 7, all in its set. floorMod keeps
					// values in 0 to 11: F#m's string 3, C plus one fret minus six, gives -5 and
					// so 7.
					int interval = Math.floorMod(openStrings[string] + frets[string] - root, 12);
					assertTrue(name + " string " + (string + 1), Arrays.stream(intervals[type]).anyMatch(i -> i == interval));
				}
			}
		}
	}
}
