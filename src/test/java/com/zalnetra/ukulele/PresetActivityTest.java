/*
 * Checks the preset list screen. An empty list shows one placeholder row that ignores taps.
 * Renaming asks again for a blank name and keeps the chords, and delete removes a preset from both
 * the list and storage.
 */
package com.zalnetra.ukulele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PresetActivityTest extends AppTestBase {
	private PresetActivity presets;
	private ListView list;

	private void open() {
		// The screen is built without an intent, unlike the one MainActivity starts.
		presets = Robolectric.buildActivity(PresetActivity.class).setup().get();
		list = presets.getListView();
	}

	private void longPress(int position) {
		// Calls the long-press listener directly rather than through a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private static Song song(String title, long createdAt) throws Exception {
		Song song = new Song();
		song.setTitle(title);
		song.setTab1(UkuleleApplication.getHelper().getChordSet(7));
		// createdAt is put into the JSON and the song is rebuilt from it, so each test preset
		// carries the given creation time.
		org.json.JSONObject json = song.toJson().put("createdAt", createdAt);
		return new Song(json);
	}

	@Test
	public void emptyListShowsOnlyThePlaceholderRow() {
		open();
		assertEquals(1, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.textView1);
		assertEquals(presets.getString(R.string.preset_empty), name.getText().toString());
		list.performItemClick(null, 0, 0);
		longPress(0);
		// Neither the tap nor the long press on the placeholder closes the screen.
		assertFalse(presets.isFinishing());
	}

	@Test
	public void renameAsksAgainForABlankNameAndKeepsTheChords() throws Exception {
		UkuleleApplication.getInstance().savePreset(song("Songs", 1000));
		open();
		longPress(0);
		shadowOf(latestDialog()).clickOnItem(0);
		AlertDialog rename = latestDialog();
		((EditText) shadowOf(rename).getView()).setText("  ");
		// Two spaces count as blank, so a new rename dialog appears instead of a save.
		clickButton(rename, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = latestDialog();
		assertNotSame(rename, again);
		((EditText) shadowOf(again).getView()).setText("Ballads");
		clickButton(again, AlertDialog.BUTTON_POSITIVE);

		assertEquals("Ballads", ((Song) list.getAdapter().getItem(0)).getTitle());
		List<Song> saved = UkuleleApplication.getInstance().loadPresets();
		assertEquals(1, saved.size());
		saved.get(0).reloadFromJson();
		assertEquals("Ballads", saved.get(0).getTitle());
		// The chords survive the rename: the first is still G.
		assertEquals("G", saved.get(0).getTab1()[0].getName());
	}

	@Test
	public void deleteRemovesThePreset() throws Exception {
		UkuleleApplication.getInstance().savePreset(song("First", 1000));
		UkuleleApplication.getInstance().savePreset(song("Second", 2000));
		open();
		assertEquals(2, list.getAdapter().getCount());
		longPress(0);
		// Item 1 of the long-press menu deletes; the list and the stored presets both drop to one.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, UkuleleApplication.getInstance().loadPresets().size());
	}
}
