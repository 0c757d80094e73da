package com.zalnetra.ukulele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ChordJobsTest extends AppTestBase {
	@Test
	public void ninthChordFromThePickerHasItsFingeringAndIsSaved() throws Exception {
		startMain();
		pickChord(7, 0, 10); // C9
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, (int[]) chordButton(7).getTag());
		assertEquals(diagramOf(1, 0, 2, 0), diagram());

		soundPool().clearPlayed();
		strum(); // a pro chord in the free edition
		assertTrue(!soundPool().wasResourcePlayed(R.raw.c101));
		assertEquals(activity.getString(R.string.pro_features_only), shadowOf(latestDialog()).getTitle());

		clickMenu(R.string.preset_save);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		List<Song> saved = UkuleleApplication.getInstance().loadPresets();
		saved.get(0).reloadFromJson();
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, saved.get(0).getTab1()[7].getStrIndexes());
	}

	@Test
	public void transposeMovesEveryChordOfTheTabByTheIntervalFromTheCurrentKey() {
		startMain();
		pickChord(7, 0, 10); // C9
		changeKey(1, true); // C to D
		assertEquals("D,Em,F#m,G,A,Bm,C#,D9", labels());
		Song song = ReflectionHelpers.getField(activity, "currentPreset");
		assertEquals("F#m", song.getTab1()[2].getName());
		assertArrayEquals(new int[] { 0, 2, 1, 2 }, song.getTab1()[2].getStrIndexes());
		assertEquals(diagramOf(5, 2, 2, 2), diagram());

		changeKey(3, true); // D to F
		assertEquals("F,Gm,Am,A#,C,Dm,E,F9", labels());
		assertArrayEquals(new int[] { 0, 1, 0, 2 }, (int[]) chordButton(0).getTag());
	}

	@Test
	public void tabIsKeptAcrossARestart() {
		startMain();
		activity.findViewById(R.id.tab_right).performClick();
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
		assertEquals("-# b# b- -# b# b# b- ", offered);

		keys.performItemClick(null, 1, 1);
		flat.setChecked(true);
		assertTrue(!natural.isChecked());
		keys.performItemClick(null, 0, 0); // C has no flat: back to natural
		assertTrue(natural.isChecked() && !flat.isChecked());
		keys.performItemClick(null, 1, 1);
		flat.setChecked(true);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("C#,D#m,Fm,F#,G#,A#m,C,", labels());
	}
}
