/*
 * Runs the main screen of a ukulele chord player: eight chord buttons in two rows, a ukulele image
 * whose strings sound when touched, a chord diagram, and a sliding menu for key, presets, tuning
 * and settings. onCreate reads display metrics and preferences. If a same-signature ".pro" package
 * is installed it launches that package's activity (request 9999) and finishes setup in
 * onActivityResult; otherwise it binds the views itself, waits for sounds, drops the intro and
 * checks for updates. The current Song holds two tabs of chord slots. loadPreset, transpose, the
 * long-press picker and refreshPresetButtons write the tab chosen by tabIndex and copy names and
 * fingerings onto the buttons' text and tags, which the click handler hands to the SoundManager
 * and ChordView. State is saved to shared preferences in onPause and read back through
 * restoreLastPreset.
 */
package com.zalnetra.ukulele;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.zalnetra.ukulele.ads.AdManager;
import com.zalnetra.ukulele.config.DatabaseFactory;
import com.zalnetra.ukulele.view.ChordView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Locale captured on the first creation and kept across instances, so onResume can switch back
     * to it after the English-UI setting is turned off.
     */
    protected static Locale appLocale;
    /**
     * Filled from the package info in initDisplay and sent as "vn" with the update check.
     */
    protected static String versionName = "";
    /**
     * Compared with the server's "curver" and "minver" to decide whether to offer or force an
     * update.
     */
    protected static int versionCode;
    /**
     * 0 concert, 1 soprano, 2 tenor, as mapped in restoreUkuleleKind and onUkuleleKindClick; saved
     * under "ukulele_kind".
     */
    protected static int ukuleleKind;
    /**
     * Built in initDisplay from the OS release, model and build number, and sent as the User-Agent
     * header of the update request.
     */
    protected static String userAgent = "";
    private Context context;
    /**
     * Context of the ".pro" package, created only when its signature matches this app; used to
     * load the secondary sound set.
     */
    private Context proContext;
    private UkuleleApplication app;
    /**
     * Shared SoundManager from the application; plays strings, holds fret positions and looks up
     * chord fingerings.
     */
    private SoundManager player;

    private SharedPreferences prefs;

    /**
     * Time in ms of the last update check; checkForUpdate skips any call within one hour of it.
     * Loaded from "lastCheckTime" in initDisplay.
     */
    private long lastCheckTime;

    /**
     * 마지막으로 버전체크를 실행한 시점
     */
    private long lastExecTime;
    /**
     * Display metrics used for dp-to-px conversion; filled in onCreate and again in initDisplay.
     */
    private DisplayMetrics metrics;
    /**
     * Screen width in pixels, used to scale the string positions from a 480-pixel-wide layout.
     */
    private int screenWidth;
    private ChordView chordView;
    /**
     * Ids of the chord buttons: row1's children fill indexes 0 to 3, row2's fill 4 to 7, and each
     * index matches the same slot of a tab.
     */
    private int[] buttonIds = new int[8];
    private ViewGroup row1;
    private ViewGroup row2;
    /**
     * Half-width in pixels of the touch band around each string; initDisplay replaces the default
     * with 30 times the scaled density.
     */
    private int touchRadius = 10;
    private View ukuleleImage;
    private boolean[] stringMuted = new boolean[] { false, false, false, false };
    /**
     * X position in pixels of each string on the ukulele image, index 0 being string 1; rescaled
     * in place by initDisplay and handed to the chord view.
     */
    private int[] stringPositions = new int[] { 390, 290, 190, 90 };

    /**
     * String positions for a 480-pixel-wide screen; on a 720-pixel screen 390 becomes 390 * 720 /
     * 480 = 585.
     */
    private final int[] defaultPositions = new int[] { 390, 290, 190, 90 };

    private ImageView kindIcon;

    /**
     * Song whose two tabs feed the chord buttons; serialized to JSON under "lastUsedPreset" on
     * pause.
     */
    private Song currentPreset;
    private PackageInfo packageInfo;
    private boolean hasPro = (Build.VERSION.SDK_INT >= 8) ? true : false;

    /**
     * Non-null marks the paid edition; most free/paid branches in this class test this field.
     */
    private Resources proResources = null;

    /**
     * Song last loaded from the preset picker or last saved; when set, saving asks whether to
     * overwrite it or create a new one.
     */
    private Song savedPreset;

    /**
     * Button currently shown as selected; tab switches reset it to the first button.
     */
    private Button selectedButton = null;

    /**
     * Semitone index of the current key's root as given by SoundManager.noteIndex; loadPreset
     * subtracts it from the new key's index to get the transpose interval.
     */
    private int transposeOffset = 0;
    private MultiDirectionSlidingDrawer menuDrawer;

    private View introView;

    /**
     * False when the selected chord's button is tagged "false"; then string touches don't play and
     * lifting the finger shows the paid-edition dialog.
     */
    private boolean chordButtonsEnabled = true;

    /**
     * Makes sound loading start only on the first window focus, not on later focus changes.
     */
    private boolean focusHandled;
    /**
     * Static, so one ad manager is shared across activity instances; it is created only in the
     * free edition.
     */
    private static AdManager adManager;

    /**
     * Kept in memory only, so the paid-edition dialog reappears after the activity is recreated.
     */
    private boolean proNoticeSuppressed = false;
    /**
     * Persisted with the day of the year it was set, so the server notice stays hidden only for
     * the rest of that day.
     */
    private boolean noticeSuppressed = false;
    /**
     * Set once the intro view is removed; until then kind changes neither play the backing sample
     * nor show the paid-edition dialog.
     */
    private boolean introDone = false;

    /**
     * Shifts every chord in the current tab by offset semitones. It takes the root letter plus an
     * optional '#', maps it to an index, adds the offset modulo the length of SHARP_NAMES, keeps
     * the suffix and looks up the new fingering. Adding the table length before the modulo keeps
     * negative offsets in range: with a 12-name table, root D at index 2 moved by -3 gives 2 + 12
     * - 3 = 11. It does nothing when the tab array is null.
     */
    private void transpose(int offset) {

        TuningPreset[] presets = null;
        // tabIndex 0 reads tab 1 and 1 reads tab 2; any other value leaves presets null and
        // changes nothing.
        if (tabIndex == 0)
            presets = currentPreset.getTab1();
        else if (tabIndex == 1)
            presets = currentPreset.getTab2();

        if (presets != null) {
            for (TuningPreset preset : presets) {
                // A slot of a tab that was never filled is null and stays empty.
                if (preset == null)
                    continue;
                String root = preset.getName();
                // An empty chord name is treated as C so that substring(0, 1) below has a
                // character to take.
                if (root.equals(""))
                    root = "C";
                // Only a '#' second character joins the root; any other second character, a 'b'
                // included, stays part of the suffix.
                String rt = root.substring(0, 1);

                if (root.length() > 1) {
                    if (root.charAt(1) == '#') {
                        rt += "#";
                    }
                }
                int idx = SoundManager.noteIndex(rt);
                // Example: "A#m" has index 10 in a 12-name table; with offset 3 the index becomes
                // (10 + 12 + 3) % 12 = 1, the table's second name, followed by "m".
                idx += SoundManager.SHARP_NAMES.length + offset;
                idx %= SoundManager.SHARP_NAMES.length;
                // The new root keeps the chord's suffix, so "Dm" moved by 2 becomes "Em".
                String name = SoundManager.SHARP_NAMES[idx] + root.substring(rt.length());
                preset.setName(name);
                // The fingering is looked up again so that the slot plays the renamed chord and
                // not the old shape.
                preset.setStrIndexes(player.getChordFingerings(name));
            }
        }
    }

    /**
     * Which of the Song's two tabs the buttons show, 0 or 1; saved as "lastUsedTab".
     */
    private int tabIndex = 0;

    long[] timestamps = new long[8];

    /**
     * Attaches the string-touch listener to the ukulele image, the click and long-click listeners
     * to every button in both rows, and a touch-swallowing listener to the drawer handle spacer.
     * It reads row1, row2, ukuleleImage and metrics, so bindRowViews and the metrics setup must
     * run first.
     */
    private void bindListeners() {
        View.OnTouchListener uktouchL = new View.OnTouchListener() {
            boolean bDrag = false;
            // String number (1 to 4) played last in the current gesture, so sliding along one
            // string does not retrigger it; 0 means none.
            int current = 0;
            int target = 0;
            // Both limits are converted once, when the listener is created, using the metrics of
            // that moment: 43 dp and 30 dp from the top of the image.
            float lLimit = DisplayUtil.dpToPx(43, metrics);
            float hLimit = DisplayUtil.dpToPx(30, metrics);

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int action = e.getAction();

                if (v == ukuleleImage) {
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Touches in the top band of the image are not handled; returning false
                        // lets the event go elsewhere.
                        if (e.getY() < lLimit) {
                            return false;
                        }
                        else if (proResources == null && hLimit > e.getY()) {
                            return false;
                        }

                        float x = e.getX();
                        // Each touch sample tests every string band; if bands overlap, the highest
                        // matching string wins because later matches overwrite target.
                        target = 0;
                        for (int i = 0; i < 4; i++) {
                            // Example: on a 480-pixel screen with touchRadius 30, x = 300 lies
                            // between 290 - 30 and 290 + 30, so target becomes 2.
                            if (x > stringPositions[i] - touchRadius && x < stringPositions[i] + touchRadius) {
                                target = i + 1;
                            }
                        }
                        // A string plays only when the finger reaches a different string. Moving
                        // into a gap sets target to 0 but keeps current, so leaving string 2 and
                        // coming back to it within one gesture does not replay it.
                        if (target > 0 && current != target && chordButtonsEnabled && player.isLoaded()) {
                            current = target;
                            player.playString(target);
                        }

                        bDrag = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing current lets the next touch play the same string again.
                        current = 0;
                        bDrag = false;

                        // In the free edition a disabled chord never sounds, so the paid-edition
                        // dialog is shown when the finger lifts.
                        if (!chordButtonsEnabled) {
                            showProDialog();
                        }
                        break;
                    default:
                        break;
                    }
                }

                // Returning true consumes ACTION_DOWN, which is needed to keep receiving the MOVE
                // and UP events of the gesture.
                return true;
            }
        };

        // Selects the tapped button and sends its fingering, stored in the view tag as an int[],
        // to the player and the chord diagram. A button whose tag was never set keeps the previous
        // fingering.
        View.OnClickListener btnClickL = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button tempBtn = (Button) v;
                if (selectedButton != null)
                    selectedButton.setSelected(false);
                tempBtn.setSelected(true);
                selectedButton = tempBtn;

                if (tempBtn.getTag() != null) {
                    int[] strings = (int[]) tempBtn.getTag();
                    player.setFretPositions(strings);
                    chordView.setString(strings);
                }

                // The keyed tag holds the string "true" or "false" written by updateChordButtons;
                // a missing tag counts as enabled.
                if ("false".equals(tempBtn.getTag(R.string.chordButtonTag))) {
                    chordButtonsEnabled = false;
                }
                else {
                    chordButtonsEnabled = true;
                }
            }
        };

        // Opens a picker with one list of roots and one of suffixes, preselected from the button's
        // text; OK replaces the chord on the button, the player, the diagram and the current tab's
        // slot.
        View.OnLongClickListener longClickL = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Button tempBtn = (Button) v;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_chord, null);

                ListView list1 = dialogView.findViewById(R.id.listView1);
                ListView list2 = dialogView.findViewById(R.id.listView2);
                String chordName = tempBtn.getText().toString();
                if (chordName.equals(""))
                    chordName = "C";

                // Example splits: "F#m7" gives root "F#" and type "m7"; "Am" gives "A" and "m"; a
                // single letter gives an empty type.
                String root = chordName.substring(0, 1);
                String type = "";
                if (chordName.length() > 1)
                    type = chordName.substring(1);

                if (chordName.length() > 1 && chordName.charAt(1) == '#') {
                    root += "#";
                    type = chordName.substring(2);
                }
                System.out.println(root + " " + type);

                ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
                        R.layout.simple_list_item_single_choice, SoundManager.SHARP_NAMES);

                // In the free edition suffixes from position 6 on are drawn in the disabled
                // colour; they remain selectable, and updateChordButtons later tags such choices
                // as not playable.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
                        R.layout.simple_list_item_single_choice, SoundManager.CHORD_SUFFIXES) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);

                        if (position > 5 && proResources == null) {
                            view.setTextColor(getResources().getColor(R.color.dialogTextColorDisabled));
                        }
                        else {
                            view.setTextColor(getResources().getColor(R.color.dialogTextColor));
                        }
                        return view;
                    }
                };

                list1.setAdapter(adapter1);
                list2.setAdapter(adapter2);
                list1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                int idx = -1;
                // If several entries matched, the last one stays checked and scrolled to; with no
                // match the first entry is checked instead.
                for (int i = 0; i < adapter1.getCount(); i++) {
                    if (root.equals(adapter1.getItem(i))) {
                        list1.setItemChecked(i, true);
                        list1.setSelectionFromTop(i, 0);
                        idx = i;
                    }
                }

                if (idx == -1)
                    list1.setItemChecked(0, true);

                idx = -1;
                for (int i = 0; i < adapter2.getCount(); i++) {
                    if (type.equals(adapter2.getItem(i))) {
                        list2.setItemChecked(i, true);
                        list2.setSelectionFromTop(i, 0);
                        idx = i;
                    }
                }

                if (idx == -1)
                    list2.setItemChecked(0, true);

                builder.setView(dialogView).setTitle(R.string.chord_select_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                int selRoot = ((ListView) dialogView.findViewById(R.id.listView1))
                                        .getCheckedItemPosition();
                                int selSuffix = ((ListView) dialogView.findViewById(R.id.listView2))
                                        .getCheckedItemPosition();

                                // getCheckedItemPosition returns a negative value when nothing is
                                // checked; then the dialog closes without changes.
                                if (selRoot < 0 || selSuffix < 0)
                                    return;

                                String id = SoundManager.SHARP_NAMES[selRoot] + SoundManager.CHORD_SUFFIXES[selSuffix];
                                int[] strings = player.getChordFingerings(id);
                                tempBtn.setText(id);
                                // The button's text and tag now carry the new chord, so later taps
                                // and a refresh of the tags read the new values.
                                tempBtn.setTag(strings);

                                if (selectedButton != null)
                                    selectedButton.setSelected(false);

                                selectedButton = tempBtn;
                                selectedButton.setSelected(true);

                                player.setFretPositions(strings);
                                chordView.setString(strings);

                                TuningPreset preset = new TuningPreset();
                                preset.setName(id);
                                preset.setStrIndexes(strings);

                                // The new slot is written into the tab's existing array at the
                                // index whose button id matches, then the array is set back on the
                                // Song.
                                TuningPreset[] btnPresets = null;
                                if (tabIndex == 0)
                                    btnPresets = currentPreset.getTab1();
                                else if (tabIndex == 1)
                                    btnPresets = currentPreset.getTab2();

                                int btnId = tempBtn.getId();
                                for (int i = 0; i < buttonIds.length; i++) {
                                    if (btnId == buttonIds[i])
                                        btnPresets[i] = preset;
                                }

                                if (tabIndex == 0)
                                    currentPreset.setTab1(btnPresets);
                                else if (tabIndex == 1)
                                    currentPreset.setTab2(btnPresets);
                                // Recomputes the availability tags from the new button texts
                                // before the check below reads this button's tag.
                                updateChordButtons();

                                if ("false".equals(tempBtn.getTag(R.string.chordButtonTag))) {
                                    chordButtonsEnabled = false;
                                }
                                else {
                                    chordButtonsEnabled = true;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
                return true;
            }
        };

        // All buttons in both rows share the same click and long-click listeners, which tell them
        // apart by the view passed in.
        for (int i = 0; i < row1.getChildCount(); i++) {
            View view = row1.getChildAt(i);
            view.setOnClickListener(btnClickL);
            view.setOnLongClickListener(longClickL);
            view.setHapticFeedbackEnabled(true);
        }
        for (int i = 0; i < row2.getChildCount(); i++) {
            View view = row2.getChildAt(i);
            view.setOnClickListener(btnClickL);
            view.setOnLongClickListener(longClickL);
            view.setHapticFeedbackEnabled(true);
        }

        ukuleleImage.setOnTouchListener(uktouchL);

        // The spacer consumes every touch so taps on it do not reach the views underneath.
        findViewById(R.id.handleSpacer).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Copies the current tab's names and fingerings onto the buttons, marks the first button as
     * selected and loads that chord into the player and diagram. A null slot leaves its button's
     * previous text and tag.
     */
    private void refreshPresetButtons() {
        System.out.println("MainActivity.refreshPresetButtons()");

        TuningPreset[] presets = null;
        if (tabIndex == 0)
            presets = currentPreset.getTab1();
        else if (tabIndex == 1)
            presets = currentPreset.getTab2();

        for (int i = 0; i < buttonIds.length; i++) {
            Button btn = findViewById(buttonIds[i]);

            if (presets != null) {
                if (presets[i] != null) {
                    int[] strings = presets[i].getStrIndexes();
                    btn.setText(presets[i].getName());
                    btn.setTag(strings);
                }
            }

            // Only the visual selection is reset here; the selectedButton field is set by the tab
            // handlers before they call this method.
            if (i == 0) {
                btn.setSelected(true);
            }
            else {
                btn.setSelected(false);
            }
        }

        // With an empty first slot the player and diagram keep their previous chord and the tags
        // are not recomputed.
        if (presets != null) {
            if (presets[0] != null) {
                updateChordButtons();
                // The first chord goes to the player, so its availability decides whether the
                // strings play.
                chordButtonsEnabled = !"false".equals(findViewById(buttonIds[0]).getTag(R.string.chordButtonTag));
                player.setFretPositions(presets[0].getStrIndexes());
                chordView.setString(presets[0].getStrIndexes());
            }
        }

    }

    /**
     * 코드 버튼의 연주가능 상태를 업데이트한다. - 구성음 비활성 상태의 코드를 수동으로 입력한 경우 연주하지 않도록 하기 위한 동작.
     * 유료버전에서는 비활성 버튼이 없으므로 모두 연주 가능.
     */
    private void updateChordButtons() {
        // The paid edition leaves the tags as they are; an absent tag counts as enabled in the
        // click handlers.
        if (proResources != null)
            return;

        System.out.println("MainActivity.updateChordButtons()");
        for (int i = 0; i < buttonIds.length; i++) {
            Button btn = findViewById(buttonIds[i]);
            String text = btn.getText().toString();
            // Removing '#' and 'b' before splitting makes "Bbm7" read as "Bm7" with type "m7"; any
            // 'b' inside a suffix is removed as well.
            text = text.replace("#", "");
            text = text.replace("b", "");
            if (text.equals(""))
                text = "C";
            String root = text.substring(0, 1);
            String type = "";
            if (text.length() > 1)
                type = text.substring(1);

            String status = "";
            // Only these six types are tagged playable; for example "Cmaj7" has type "maj7", so it
            // gets "false" and the disabled background.
            if (type.equals("") || type.equals("7") || type.equals("m") || type.equals("m7") || type.equals("sus2")
                    || type.equals("sus4")) {
                status = "true";
                btn.setBackgroundResource(R.drawable.btn_chord);
            }
            else {
                status = "false";
                btn.setBackgroundResource(R.drawable.btn_chord_disabled_sel);
            }
            btn.setTag(R.string.chordButtonTag, status);
        }
    }

    /**
     * Lists the diatonic names with flat, natural and sharp radio buttons and a transpose
     * checkbox; OK passes the key with its accidental and the checkbox state to loadPreset. The
     * three radios sit in separate parents, so radioCheckedL keeps them mutually exclusive by
     * hand.
     */
    private void showKeyDialog() {

        final String[] diatonics = SoundManager.DIATONIC_NAMES;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_key, null);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.simple_list_item_single_choice, diatonics);

        final ListView listView1 = dialogView.findViewById(R.id.listView1);
        final RadioButton radioButton1 = dialogView.findViewById(R.id.radioButton1);
        final RadioButton radioButton2 = dialogView.findViewById(R.id.radioButton2);
        final RadioButton radioButton3 = dialogView.findViewById(R.id.radioButton3);

        // Whenever one radio becomes checked, the other two are unchecked.
        CompoundButton.OnCheckedChangeListener radioCheckedL = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (buttonView != radioButton1)
                        radioButton1.setChecked(false);
                    if (buttonView != radioButton2)
                        radioButton2.setChecked(false);
                    if (buttonView != radioButton3)
                        radioButton3.setChecked(false);
                }
            }
        };

        // The dialog opens on the natural accidental and the first list entry.
        radioButton2.setChecked(true);
        listView1.setAdapter(adapter);
        listView1.setItemChecked(0, true);

        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Per list position, whether a flat or sharp variant is offered. Where it is not, the
            // radio's parent is hidden, and a checked flat or sharp falls back to natural; for
            // position 0 the flat is hidden and the sharp shown.
            boolean[] availFlat = new boolean[] { false, true, true, false, true, true, true };
            boolean[] availSharp = new boolean[] { true, true, false, true, true, true, false };

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean flatAvailable = true;
                boolean sharpAvailable = true;

                if (!availFlat[position]) {
                    if (radioButton1.isChecked()) {
                        // The listener is called directly so that the other radios are unchecked
                        // even if natural is already checked and setChecked fires no change.
                        radioCheckedL.onCheckedChanged(radioButton2, true);
                        radioButton2.setChecked(true);
                    }
                    radioButton1.setEnabled(false);
                    ((View) radioButton1.getParent()).setVisibility(View.INVISIBLE);
                    flatAvailable = false;
                }

                if (!availSharp[position]) {
                    if (radioButton3.isChecked()) {
                        radioCheckedL.onCheckedChanged(radioButton2, true);
                        radioButton2.setChecked(true);
                    }
                    radioButton3.setEnabled(false);
                    ((View) radioButton3.getParent()).setVisibility(View.INVISIBLE);
                    sharpAvailable = false;
                }

                if (flatAvailable) {
                    radioButton1.setEnabled(true);
                    ((View) radioButton1.getParent()).setVisibility(View.VISIBLE);
                }
                if (sharpAvailable) {
                    radioButton3.setEnabled(true);
                    ((View) radioButton3.getParent()).setVisibility(View.VISIBLE);
                }
            }
        });

        radioButton1.setOnCheckedChangeListener(radioCheckedL);
        radioButton2.setOnCheckedChangeListener(radioCheckedL);
        radioButton3.setOnCheckedChangeListener(radioCheckedL);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle(R.string.change_key).setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: the entry "D" with the sharp radio checked becomes "D#"; with
                        // natural it stays "D".
                        int pos = listView1.getCheckedItemPosition();
                        String key = adapter.getItem(pos);

                        if (!radioButton2.isChecked()) {
                            if (radioButton1.isChecked()) {
                                key += "b";
                            }
                            else if (radioButton3.isChecked()) {
                                key += "#";
                            }
                        }

                        CheckBox transpose = dialogView.findViewById(R.id.chkTranspose);
                        boolean doChange = transpose.isChecked();
                        loadPreset(key, doChange);
                    }
                }).create();
        alert.show();
    }

    private void openPresetPicker() {
        Intent intent = new Intent(this, PresetActivity.class);
        // Request code 10 is handled in onActivityResult, which reads the chosen preset's JSON.
        startActivityForResult(intent, 10);
    }

    /**
     * Asks for a name, falling back to the hint text when the input is blank after trimming. The
     * copy is made from savedPreset if one exists, else from currentPreset, then saved and made
     * both the saved and the current preset. A failure is only printed and the dialog still
     * closes.
     */
    private void showSaveNewPresetDialog() {
        final EditText nameInput = new EditText(context);
        nameInput.setHint(R.string.preset_save_default_hint);

        new AlertDialog.Builder(context).setTitle(R.string.preset_save).setView(nameInput)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            String name = nameInput.getText().toString().trim();
                            if (name.equals("")) {
                                name = nameInput.getHint().toString();
                            }
                            Song preset = Song.duplicate(name,
                                    savedPreset == null ? currentPreset : savedPreset);
                            UkuleleApplication.getInstance().savePreset(preset);
                            savedPreset = preset;
                            currentPreset = preset;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create().show();
    }

    /**
     * With a previously loaded or saved preset, asks whether to overwrite it or save a new copy;
     * without one, goes straight to the naming dialog. After a load or a save-as, savedPreset and
     * currentPreset are the same object, so chord edits made since are part of what gets
     * overwritten.
     */
    private void savePreset() {
        if (savedPreset != null) {
            new AlertDialog.Builder(context).setTitle(R.string.preset_save_overwirte)
                    .setPositiveButton(R.string.preset_do_overwirte, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UkuleleApplication.getInstance().savePreset(savedPreset);
                        }
                    }).setNegativeButton(R.string.preset_do_createnew, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSaveNewPresetDialog();
                        }
                    }).create().show();
        }
        else {
            showSaveNewPresetDialog();
        }
    }

    /**
     * Rebuilds the last Song from the JSON in "lastUsedPreset", switches to the saved tab (which
     * refreshes the buttons), sets transposeOffset from the first chord's root and refreshes
     * again. Any exception, such as bad JSON or an empty first slot, falls through to loading C
     * without transposing.
     */
    private void restoreLastPreset() {
        String lastPreset = prefs.getString("lastUsedPreset", "");
        tabIndex = prefs.getInt("lastUsedTab", 0);

        if (!lastPreset.equals("")) {
            try {
                JSONObject obj = new JSONObject(lastPreset);
                currentPreset = new Song(obj, true);
                TuningPreset[] tunePreset = currentPreset.getTab1();

                TuningPreset lastPresetFirstChord = tunePreset[0];
                if (tabIndex == 0) {
                    // onTab1Click(null) and onTab2Click(null) also reset the selection and refresh
                    // the buttons; the refresh after the offset is set runs once more with the
                    // final state.
                    onTab1Click(null);
                }
                else if (tabIndex == 1) {
                    onTab2Click(null);
                    TuningPreset[] presets = currentPreset.getTab2();
                    lastPresetFirstChord = presets[0];
                }

                String root = lastPresetFirstChord.getName();
                if (root.equals("")) {
                    root = "C";
                }
                String rt = root.substring(0, 1);

                if (root.length() > 1) {
                    if (root.charAt(1) == '#') {
                        rt += "#";
                    }
                }
                // Example: a first chord "A#m" gives root "A#", so the next key change measures
                // its interval from A#.
                transposeOffset = SoundManager.noteIndex(rt);

                refreshPresetButtons();
                return;
            }
            catch (Exception e) {

            }
        }

        loadPreset("C", false);
    }

    /**
     * Starts the player's tuning loop in non-repeating mode and lets the checkbox switch repeating
     * on and off; closing the dialog by OK or by cancelling stops the loop.
     */
    private void showTuningDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_tuning, null);
        player.startLoop();
        player.setRepeating(false);

        CheckBox loop = view.findViewById(R.id.chkLoop);
        loop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                player.setRepeating(isChecked);
            }
        });
        new AlertDialog.Builder(context).setTitle(R.string.tuning_mode).setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        player.stopLoop();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        player.stopLoop();

                    }
                }).create().show();
    }

    /**
     * Caches the row containers, the ukulele image and the kind icon, records the chord button
     * ids, hands the string positions to the chord diagram and selects the first button. Each row
     * must hold at most four children and every child must be a Button, since row2 fills indexes 4
     * to 7 and the casts are unchecked.
     */
    private void bindRowViews() {
        row1 = findViewById(R.id.btnRow1);
        row2 = findViewById(R.id.btnRow2);
        ukuleleImage = findViewById(R.id.imgUke);
        kindIcon = findViewById(R.id.ukulele_kind_icon);

        for (int i = 0; i < row1.getChildCount(); i++) {
            Button view = (Button) row1.getChildAt(i);
            buttonIds[i] = view.getId();
        }
        for (int i = 0; i < row2.getChildCount(); i++) {
            Button view = (Button) row2.getChildAt(i);
            buttonIds[i + 4] = view.getId();
        }
        chordView = findViewById(R.id.chordView);
        chordView.setStrPos(stringPositions);

        View btn = row1.getChildAt(0);
        btn.setSelected(true);
        selectedButton = (Button) btn;
        menuDrawer = findViewById(R.id.menuSlider);
    }

    /**
     * Maps the stored kind 0, 1 or 2 to its button, treating any other value as concert, and
     * applies it through onUkuleleKindClick; in the free edition that call resets the kind to
     * concert.
     */
    private void restoreUkuleleKind() {
        ukuleleKind = prefs.getInt("ukulele_kind", 0);
        int viewId = R.id.ukulele_c;
        switch (ukuleleKind) {
        case 1:
            viewId = R.id.ukulele_s;
            break;
        case 2:
            viewId = R.id.ukulele_t;
            break;
        default:
            break;
        }

        View target = findViewById(viewId);
        onUkuleleKindClick(target);
    }

    /**
     * Reads the display metrics, sets the touch radius and string positions, reads the version
     * once per instance, and loads the timestamps and notice flag from preferences. Example:
     * scaledDensity 2.0 gives touchRadius 60, and a 1080-pixel screen moves the first string from
     * 390 to 877.
     */
    private void initDisplay() {
        // Get a Display object to access screen details
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        DisplayUtil.setMetrics(metrics);
        screenWidth = display.getWidth();

        float scale = metrics.densityDpi / (float) DisplayMetrics.DENSITY_HIGH;

        System.out.println("scaled density : " + metrics.scaledDensity);
        touchRadius = (int) (30 * metrics.scaledDensity);
        System.out.println(touchRadius);

        System.out.println("MainActivity.initDisplay()");
        Logger.debug("MainActivity", scale + "");
        for (int i = 0; i < 4; i++) {
            // Positions are rewritten in place in the same array the chord view receives, so the
            // diagram and the touch test use the same values.
            stringPositions[i] = (int) ((float) defaultPositions[i] * screenWidth / 480f);
        }

        try {
            if (packageInfo == null) {
                ComponentName comp = new ComponentName(this, MainActivity.class);
                packageInfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        lastExecTime = prefs.getLong("lastexec", 0);
        lastCheckTime = prefs.getLong("lastCheckTime", 0);
        noticeSuppressed = prefs.getBoolean("dontShowNotice", false);
        int lastNoticeDay = prefs.getInt("lastNoticeDay", 0);
        int yearDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Suppression lasts for one calendar day: set on day 40, it is still in force on day 40
        // and cleared when the app starts on day 41.
        if (noticeSuppressed && lastNoticeDay != yearDay) {
            noticeSuppressed = false;
        }

        String ua = String.format("Android %s; %s Build/%s", Build.VERSION.RELEASE, Build.MODEL,
                Build.VERSION.INCREMENTAL);
        try {
            ua = ua.substring(ua.indexOf('(') + 1, ua.indexOf(')'));
        }
        catch (Exception e) {
        }
        userAgent = ua;
    }

    /**
     * Checks the server for a newer version, ad rules and a notice, at most once an hour and only
     * with an active network. The time is stamped before the request starts so that calls in quick
     * succession do not start a second check.
     */
    @SuppressLint("StaticFieldLeak")
    private void checkForUpdate() {
        if (System.currentTimeMillis() < lastCheckTime + (3600 * 1000)) {
            return;
        }

        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();
        lastCheckTime = System.currentTimeMillis();

        if (activeNetwork != null) {
            new AsyncTask<Void, Void, Boolean>() {
                int curVer = 0;
                int minVer = 0;
                String noticeMsg = null;
                String noticeAction = null;
                String url = app.getFreeUrl();
                String urlPro = app.getProUrl();

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Up to three attempts; any parsed response returns at once, and only an
                    // exception moves on to the next attempt.
                    for (int repeatCheck = 0; repeatCheck < 3; repeatCheck++) {
                        try {
                            OkHttpClient client = new OkHttpClient();
                            client.setConnectTimeout(5, TimeUnit.SECONDS);
                            client.setReadTimeout(5, TimeUnit.SECONDS);
                            StringBuilder args = new StringBuilder();
                            // The query carries version code and name, platform "a", the language
                            // resource, the system language and the market, plus "isnew" when
                            // lastExecTime is 0 and "ispro" in the paid edition.
                            args.append("?vc=").append(versionCode);
                            args.append("&vn=").append(versionName);
                            args.append("&p=").append("a");
                            args.append("&ld=" + getString(R.string.lang));
                            args.append("&ls=" + Locale.getDefault().getLanguage());
                            args.append("&market=" + app.getAppConfig().getMarket());

                            if (lastExecTime == 0) {
                                args.append("&isnew=1");
                            }

                            if (proResources != null) {
                                args.append("&ispro=1");
                            }

                            Request request = new Request.Builder()
                                    .url(app.getAppConfig().getVersionCheckUrl() + args.toString())
                                    .header("User-Agent", userAgent)
                                    .build();

                            String body = client.newCall(request).execute().body().string();

                            // lastExecTime is set as soon as a body arrives, so "isnew" is not
                            // sent again unless every attempt fails.
                            lastExecTime = System.currentTimeMillis();

                            JSONObject obj = new JSONObject(body);
                            // The check time is persisted only after the body parses as JSON, so
                            // an unreadable response keeps the previous stored time.
                            prefs.edit().putLong("lastCheckTime", System.currentTimeMillis()).apply();
                            if (obj.has("result")) {
                                // getInt and getString throw on a missing field; that exception is
                                // caught below and the request is tried again.
                                minVer = obj.getInt("minver");
                                curVer = obj.getInt("curver");
                                url = obj.getString("url");
                                urlPro = obj.getString("urlpro");

                                // The application's URLs are replaced only when the free URL
                                // differs from the one already held.
                                if (!url.equals(app.getFreeUrl())) {
                                    app.setFreeUrl(url);
                                    app.setProUrl(urlPro);
                                }

                                // Ad rules are stored as raw JSON with a content rating that
                                // defaults to "G"; the inner try keeps a bad ads section from
                                // discarding the version result.
                                if (obj.has("ads")) {
                                    try {
                                        JSONArray ads = obj.getJSONArray("ads");
                                        String content = ads.toString();
                                        String level = obj.optString("max_ad_content_rating", "G");
                                        prefs.edit()
                                                .putString("max_ad_content_rating", level)
                                                .putString("ad_rules", content)
                                                .apply();
                                        Logger.info("MainActivity", "adset : " + ads.toString(2));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (obj.has("notice")) {
                                    JSONObject notice = obj.getJSONObject("notice");
                                    noticeMsg = notice.getString("message");
                                    if (notice.has("action")) {
                                        noticeAction = notice.getString("action");
                                    }
                                }
                                // Example: server curver 42 against versionCode 40 returns true
                                // and leads to the update dialog.
                                if (curVer > versionCode) {
                                    return true;
                                }
                            }
                            return false;
                        }
                        catch (IOException io) {
                            io.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // every attempt failed, so allow another check soon
                    lastExecTime = 0;
                    // Reloading the stored value undoes the stamp made before the request, so the
                    // one-hour gate counts from the last successful check.
                    lastCheckTime = prefs.getLong("lastCheckTime", 0);

                    return false;
                }

                // Runs on the UI thread. Ads are set up here if none exist yet, for instance on a
                // first run whose ad rules just arrived. A notice, unless hidden for today, is
                // shown first and its cancel button leads on to the update dialog; without a
                // notice the update dialog appears directly.
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (adManager == null) {
                        initAds();
                    }

                    if (noticeMsg != null && !noticeSuppressed) {
                        CheckBox noticeChk = new CheckBox(context);
                        noticeChk.setText(R.string.doNotNotifyMe);
                        noticeChk.setTextColor(getResources().getColor(R.color.dialogTextColor));
                        noticeChk.setChecked(noticeSuppressed);
                        noticeChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                noticeSuppressed = isChecked;
                            }
                        });

                        // Copied into a final local so the cancel listener can decide later
                        // whether to chain the update dialog.
                        final boolean hasUpdates = result;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.notice_title)
                                .setMessage(noticeMsg);

                        if (noticeAction != null) {
                            builder.setNeutralButton(R.string.notice_move, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(noticeAction));
                                    startActivity(intent);
                                }
                            });
                        }
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (hasUpdates) {
                                    showUpdateDialog();
                                }
                            }
                        })
                                .setView(noticeChk)
                                .create()
                                .show();
                    }
                    else if (result) {
                        showUpdateDialog();
                    }
                }

                // The yes button opens the free edition's store URL. When the server's minimum
                // version is above this one, no and cancel both finish the activity, so the app
                // can't be used without updating; for example minver 41 with versionCode 40 forces
                // it.
                private void showUpdateDialog() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.newversion_detected)
                            + "\n"
                            + getString(R.string.updatenow))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getFreeUrl()));
                                    startActivity(intent);
                                }
                            });
                    if (minVer > versionCode) {
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                    else {
                        builder.setNegativeButton(android.R.string.no, null);
                    }
                    builder.create().show();
                }
            }.execute();
        } // if(activeNetwork != null)
    }

    /**
     * Writes the kind, last run time, tab and current Song, plus the notice suppression with
     * today's day when it is set. The chained puts run left to right, so if toJson throws, the
     * kind, time and tab are already queued and commit still writes them.
     */
    private void savePreferences() {
        SharedPreferences.Editor edit = prefs.edit();
        if (noticeSuppressed) {
            edit.putBoolean("dontShowNotice", true)
                    .putInt("lastNoticeDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        }
        try {
            edit.putInt("ukulele_kind", ukuleleKind)
                    .putLong("lastexec", lastExecTime)
                    .putInt("lastUsedTab", tabIndex)
                    .putString("lastUsedPreset", currentPreset.toJson().toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // commit writes synchronously, which keeps the state on disk before onPause returns.
        edit.commit();
        Logger.debug("MainActivity", "status saved");
    }

    /**
     * Shows a dialog pointing to the paid edition unless its checkbox was ticked earlier in this
     * session; the detail button opens the paid edition's page.
     */
    protected void showProDialog() {
        if (!proNoticeSuppressed) {
            CheckBox chk = new CheckBox(context);
            chk.setText(R.string.doNotNotifyMe);
            chk.setChecked(proNoticeSuppressed);
            chk.setTextColor(getResources().getColor(R.color.dialogTextColor));
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    proNoticeSuppressed = isChecked;
                }
            });

            new AlertDialog.Builder(context).setTitle(R.string.pro_features_only)
                    .setMessage(R.string.pro_short_desc)
                    .setView(chk)
                    .setPositiveButton(R.string.pro_detail, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onProVersionClick(null);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();
        }
    }

    /**
     * On the first window focus, loads the sound sets in the background, the secondary set only in
     * the paid edition. The free edition restores the last preset once loading ends; the paid
     * edition does this in the 9999 result instead.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!focusHandled) {
            focusHandled = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        player.loadSounds();
                        if (proResources != null) {
                            player.loadSecondarySounds(proContext, proResources);
                        }
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (proResources == null) {
                        restoreLastPreset();
                    }
                }
            }.execute();
        }
    }

    /**
     * Creates the ad manager only in the free edition, then initializes it with the language
     * resource and resumes it if it reports ready. A manager that already exists is initialized
     * again on each call.
     */
    private void initAds() {
        System.out.println("MainActivity.initAds() admanager " + adManager);
        if (adManager == null && proResources == null) {
            adManager = new AdManager();
        }
        if (adManager != null) {
            adManager.init(this, getString(R.string.lang));
            if (adManager.isReady()) {
                adManager.resume();
            }
        }
    }

    /**
     * Handles three request codes: 10 from the preset picker, 11 from settings and 9999 from the
     * paid-edition activity. Any other code goes straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                try {
                    // The picker returns the chosen Song as JSON in the "preset" extra; it becomes
                    // both the saved and the current preset, and the buttons are rebuilt the same
                    // way restoreLastPreset does it.
                    String jsonString = data.getStringExtra("preset");
                    JSONObject obj = new JSONObject(jsonString);

                    savedPreset = new Song(obj, true);
                    currentPreset = savedPreset;
                    TuningPreset[] tunePreset = currentPreset.getTab1();

                    TuningPreset presetFirstChord = tunePreset[0];
                    if (tabIndex == 0) {
                        onTab1Click(null);
                    }
                    else if (tabIndex == 1) {
                        onTab2Click(null);
                        TuningPreset[] presets = currentPreset.getTab2();
                        presetFirstChord = presets[0];
                    }

                    String root = presetFirstChord.getName();
                    if (root.equals("")) {
                        root = "C";
                    }
                    String rt = root.substring(0, 1);

                    if (root.length() > 1) {
                        if (root.charAt(1) == '#') {
                            rt += "#";
                        }
                    }
                    transposeOffset = SoundManager.noteIndex(rt);

                    refreshPresetButtons();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == 11) {
            // Settings may have changed the low-G option, so the variant is set and the current
            // frets are applied again.
            boolean useLowG = prefs.getBoolean("useLowG", false);
            player.setLowVariant(useLowG);
            player.reapplyFrets();
        }
        else if (requestCode == 9999) {
            // The 100 ms delay lets the activity finish resuming before the result is acted on;
            // the runnable then runs on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isPro = false;
                    if (proResources != null)
                        isPro = true;
                    // wait until the sounds needed for this edition are loaded
                    while (true) {
                        if ((!isPro && player.isLoaded()) || (isPro && player.isSecondaryLoaded())) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    switch (resultCode) {
                    // A valid paid edition: thanks are shown once (until "pro_purchased" is
                    // stored), the views are bound and restored, and the intro, ad layout and ad
                    // manager are removed.
                    case 200: // valid
                        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        if (!pref.contains("pro_purchased")) {
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.pro_thanks)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pref.edit().putBoolean("pro_purchased", true).commit();
                                        }
                                    }).create().show();
                        }

                        bindRowViews();
                        bindListeners();
                        restoreUkuleleKind();
                        restoreLastPreset();
                        // Removing the intro is guarded because getParent returns null once the
                        // view has been removed, which would throw here.
                        try {
                            ((ViewGroup) introView.getParent()).removeView(introView);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        View adLayout = findViewById(R.id.adLayout);
                        if (adLayout != null) {
                            adLayout.setVisibility(View.GONE);
                        }

                        try {
                            if (adManager != null) {
                                adManager.destroy();
                                adManager = null;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // An invalid paid edition falls back to the free one: paid resources are
                    // dropped, the kind is forced to concert, the result code is shown in the
                    // message, for example "(404)", and the free setup with ads runs.
                    case 403:
                    case 404:
                    case 500:
                    case 501:
                        proResources = null;
                        ukuleleKind = 0;
                        onUkuleleKindClick(findViewById(R.id.ukulele_c));

                        if (context == null) {
                            finish();
                        }
                        new AlertDialog.Builder(context)
                                .setMessage(getString(R.string.license_invalid)
                                        + "(" + resultCode + ")\n" + getString(R.string.license_invalid_guide))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onProVersionClick(null);
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).create().show();

                        bindRowViews();
                        bindListeners();
                        restoreUkuleleKind();
                        initAds();
                        restoreLastPreset();

                        ((ViewGroup) introView.getParent()).removeView(introView);
                        break;
                    // Any other code returns early, so the intro stays, introDone stays false and
                    // no update check runs.
                    default:
                        return;
                    }

                    // Reached only from the 200 and error branches, after the intro has been
                    // removed.
                    introDone = true;
                    checkForUpdate();
                }
            }, 100);
        }
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("MainActivity.onActivityResult() " + resultCode);
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key closes an open menu drawer first and leaves the activity only when the
        // drawer is already closed.
        if (menuDrawer.isOpened()) {
            menuDrawer.close();
            return;
        }
        super.onBackPressed();
    }

    public void onChooseKeyClick(View view) {
        showKeyDialog();
    }

    /**
     * Keeps the screen on and sets up the layout, preferences, the player and the display values,
     * then looks for a ".pro" package with the same signature. A match hands setup to that
     * package's activity; otherwise the free edition is bound here. The timing output only logs
     * elapsed milliseconds since entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        long startTime = System.currentTimeMillis();
        long endTime;
        super.onCreate(savedInstanceState);
        if (MainActivity.appLocale == null) {
            MainActivity.appLocale = Locale.getDefault();
        }
        app = UkuleleApplication.getInstance();
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        endTime = System.currentTimeMillis();
        System.out.println("super.oncreate");
        System.out.println("TIME : " + (endTime - startTime));
        context = this;

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        DisplayUtil.setMetrics(metrics);

        endTime = System.currentTimeMillis();
        System.out.println("set metrics");
        System.out.println("TIME : " + (endTime - startTime));
        setContentView(R.layout.activity_main);

        endTime = System.currentTimeMillis();
        System.out.println("setContentView");
        System.out.println("TIME : " + (endTime - startTime));

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        introView = findViewById(R.id.intro);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        player = UkuleleApplication.getHelper();
        initDisplay();

        try {
            ComponentName comp = new ComponentName(this, getClass());
            try {
                packageInfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String proPack = getPackageName() + ".pro";
            // The signature comparison must report a match before any resources are taken from the
            // other package.
            int valid = getPackageManager().checkSignatures(getPackageName(), proPack);
            if (valid == PackageManager.SIGNATURE_MATCH) {
                proContext = createPackageContext(proPack, 0);
                proResources = proContext.getResources();
                int nameId = proResources.getIdentifier("app_name", "string", proPack);
                String proName = proResources.getString(nameId);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.zalnetra.ukulele.pro", "com.zalnetra.ukulele.pro.MainActivity"));

                // The rest of the paid-edition setup waits for this activity's result under
                // request code 9999.
                startActivityForResult(intent, 9999);
            }
        }
        catch (PackageManager.NameNotFoundException e) {

        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        if (proResources == null) {
            bindRowViews();
            bindListeners();
            restoreUkuleleKind();

            // Ads are set up now only if ad rules were stored by an earlier update check;
            // otherwise onPostExecute of the first check sets them up.
            if (prefs.getString("ad_rules", null) != null)
                initAds();

            // The free edition removes the intro after at least 2 s, once the sounds report
            // loaded, and then runs the update check. Until then it looks again every 500 ms,
            // leaving the UI thread free.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!player.isLoaded()) {
                        new Handler().postDelayed(this, 500);
                        return;
                    }
                    ((ViewGroup) introView.getParent()).removeView(introView);

                    introDone = true;
                    checkForUpdate();
                }
            }, 2000);
        }

        Analytics.trackEvent(this, "store", DatabaseFactory.getInstance().getStoreName(), "");
        // Reports whether this run uses the paid or the free edition.
        Analytics.trackEvent(this, "paidtype", proResources != null ? "paid" : "free", "");

        endTime = System.currentTimeMillis();
        System.out.println("end of onCreate");
        System.out.println("TIME : " + (endTime - startTime));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu key opens or closes the sliding menu instead of the options menu.
        menuDrawer.toggle();
        // return false so that no options menu is shown
        return false;
    }

    public void onIgnoreClick(View view) {

    }

    /**
     * Shows the app description with the installed version name and a button that opens the
     * project website in a browser.
     */
    public void onInfoClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dlg = builder.setTitle(R.string.app_info)
                .setMessage(getString(R.string.app_desc, packageInfo.versionName)
                        + "\n"
                        + getString(R.string.app_developer))
                .setNeutralButton(R.string.app_website, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://chords.example"));
                        startActivity(intent);
                    }
                })
                .setPositiveButton(android.R.string.ok, null).create();
        dlg.show();
    }

    public void onLoadPresetClick(View view) {
        openPresetPicker();
    }

    @Override
    protected void onPause() {
        // State is saved before the ad manager pauses, so the app's own state is on disk first.
        savePreferences();
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    public void onProVersionClick(View view) {
        // The paid edition just thanks the user; the free edition opens the paid edition's URL,
        // which the update check may have replaced.
        if (proResources != null) {
            Toast.makeText(context, R.string.pro_thanks, Toast.LENGTH_SHORT).show();
        }
        else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getProUrl()));
            startActivity(browserIntent);
        }
    }

    @Override
    protected void onResume() {
        if (adManager != null) {
            adManager.resume();
        }
        super.onResume();

        // Applies English or the locale captured at first launch on every resume, so a change made
        // in settings takes effect when returning to this screen.
        boolean useEngUI = prefs.getBoolean("useEnglishUI", false);
        if (useEngUI) {
            Locale.setDefault(Locale.ENGLISH);
            Configuration config = new Configuration();
            config.locale = Locale.ENGLISH;
            context.getResources().updateConfiguration(config, null);
        }
        else {
            Locale.setDefault(MainActivity.appLocale);
            Configuration config = new Configuration();
            config.locale = MainActivity.appLocale;
            context.getResources().updateConfiguration(config, null);

        }

        // The low-G option is applied on every resume as well as after settings return.
        boolean useLowG = prefs.getBoolean("useLowG", false);
        player.setLowVariant(useLowG);
    }

    public void onSavePresetClick(View view) {
        savePreset();
    }

    public void onSendToClick(View view) {
        Intent intent = new Intent();

        // Shares a plain-text message containing the app's share URL through the system chooser.
        String message = getString(R.string.sharetoContents, app.getAppConfig().getShareUrl());

        intent.setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, message).setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.sharetoTitle)));
    }

    public void onSettingsClick(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Request code 11 makes onActivityResult apply the low-G option again.
        startActivityForResult(intent, 11);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStop(this);
    }

    /**
     * Shows the first tab's artwork, clears every button's selection, makes the first button the
     * selected one and refreshes the buttons from tab 1.
     */
    public void onTab1Click(View view) {

        System.out.println("MainActivity.onTab1Click()");
        View tabLeft = findViewById(R.id.tab_left);
        tabLeft.setBackgroundResource(R.drawable.tab1_left);
        ImageView tabRight = findViewById(R.id.tab_right);
        tabRight.setImageResource(R.drawable.tab1_right);
        tabIndex = 0;
        selectedButton = null;

        for (int id : buttonIds) {
            findViewById(id).setSelected(false);
        }
        View btn = findViewById(buttonIds[0]);
        selectedButton = (Button) btn;

        refreshPresetButtons();
    }

    /**
     * Same as onTab1Click for tab 2; selectedButton is overwritten directly instead of being
     * cleared first.
     */
    public void onTab2Click(View view) {

        System.out.println("MainActivity.onTab2Click()");
        View tabLeft = findViewById(R.id.tab_left);
        tabLeft.setBackgroundResource(R.drawable.tab2_left);
        ImageView tabRight = findViewById(R.id.tab_right);
        tabRight.setImageResource(R.drawable.tab2_right);
        tabIndex = 1;

        for (int id : buttonIds) {
            findViewById(id).setSelected(false);
        }
        View btn = findViewById(buttonIds[0]);
        selectedButton = (Button) btn;

        refreshPresetButtons();
    }

    public void onTuningClick(View view) {
        showTuningDialog();
    }

    /**
     * Plays an open string in the tuning dialog: button1 to button3 map to strings 1 to 3 and any
     * other view to string 4, passed to the player as a zero-based index. The open string is
     * played once only when the loop is not repeating; setting the current string always switches
     * a running loop to it.
     */
    public void onTuningPlay(View view) {
        int id = view.getId();
        int stringNo = 4;
        switch (id) {
        case R.id.button1: {
            stringNo = 1;
            break;
        }
        case R.id.button2: {
            stringNo = 2;
            break;
        }
        case R.id.button3: {
            stringNo = 3;
            break;
        }
        default:
            break;
        }

        try {
            if (!player.isRepeating()) {
                player.playFret(stringNo - 1, 0);
            }
            player.setCurrentString(stringNo - 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the chosen ukulele kind and plays its backing sample once sounds are loaded and the
     * intro is gone. The paid edition applies the kind, updates the icon and clicks the selected
     * chord again so its fingering is reapplied; the free edition stays on concert and, after the
     * intro, shows the paid-edition dialog for any other kind.
     */
    public void onUkuleleKindClick(View view) {
        View btnC = findViewById(R.id.ukulele_c);
        // All three kind buttons are cleared first so exactly one ends up selected below.
        btnC.setSelected(false);
        findViewById(R.id.ukulele_s).setSelected(false);
        findViewById(R.id.ukulele_t).setSelected(false);

        int kind = 0;
        int kindId = R.drawable.kind_concert_icon;
        switch (view.getId()) {
        case R.id.ukulele_s:
            kind = 1;
            kindId = R.drawable.kind_soprano_icon;
            break;
        case R.id.ukulele_t:
            kind = 2;
            kindId = R.drawable.kind_tenor_icon;
            break;
        default:
            break;
        }

        if (player.isLoaded() && introDone) {
            player.playBackingTrack(kind);
        }

        if (proResources != null) {
            ukuleleKind = kind;
            view.setSelected(true);
            kindIcon.setImageResource(kindId);
            if (selectedButton != null)
                selectedButton.performClick();
        }
        else {
            ukuleleKind = 0;
            btnC.setSelected(true);
            if (introDone && view.getId() != R.id.ukulele_c) {
                showProDialog();
            }
        }
    }

    public void onYoutubeClick(View view) {
        String url = getString(R.string.webpage_youtube);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Moves to a new key. With transpose set, the chords already in the current tab are shifted by
     * the interval between the old and new key; without it, the tab is replaced by the player's
     * chord set for the new key. Either way the buttons, player, diagram and availability tags are
     * updated and the menu drawer is closed.
     */
    private void loadPreset(String key, boolean transpose) {
        System.out.println("MainActivity.loadPreset()" + key);

        int idx = SoundManager.noteIndex(key);
        // The interval from the current key to the new one, e.g. -3 from F (5) to D (2).
        int offset = idx - transposeOffset;
        // The new key's index becomes the base for the next interval, whichever branch runs.
        transposeOffset = idx;

        // The transpose branch relabels the buttons from the presets already in the current tab.
        // A null slot, in a tab that was never filled, leaves its button as it was.
        if (transpose) {
            System.out.println("MainActivity.loadPreset() do Transpose");
            transpose(offset);
            TuningPreset[] presets = null;
            if (tabIndex == 0)
                presets = currentPreset.getTab1();
            else if (tabIndex == 1)
                presets = currentPreset.getTab2();

            for (int i = 0; i < buttonIds.length; i++) {
                Button btn = findViewById(buttonIds[i]);
                if (presets[i] == null)
                    continue;
                int[] strings = presets[i].getStrIndexes();
                btn.setText(presets[i].getName());
                btn.setTag(strings);
            }

            if (presets[0] != null) {
                player.setFretPositions(presets[0].getStrIndexes());
                chordView.setString(presets[0].getStrIndexes());
            }
        }
        else {
            System.out.println("MainActivity.loadPreset() no Transpose");

            // On a first run with no saved preset there is no Song yet, so an empty one is created
            // to hold the tab.
            if (currentPreset == null)
                currentPreset = new Song();

            // Every slot of the returned set is read below without a null check, so the set must
            // hold at least as many chords as there are buttons.
            TuningPreset[] presets = player.getChordSet(idx);
            if (tabIndex == 0)
                currentPreset.setTab1(presets);
            else if (tabIndex == 1)
                currentPreset.setTab2(presets);

            for (int i = 0; i < buttonIds.length; i++) {
                Button btn = findViewById(buttonIds[i]);
                int[] strings = presets[i].getStrIndexes();
                btn.setText(presets[i].getName());
                btn.setTag(strings);
            }
            try {
                // Only setting the frets is guarded; a failure there is printed, and the diagram
                // and buttons still show the new chords.
                player.setFretPositions(presets[0].getStrIndexes());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            chordView.setString(presets[0].getStrIndexes());
        }

        // The availability tags follow the new labels, and the first chord, now on the player,
        // decides whether the strings play.
        updateChordButtons();
        chordButtonsEnabled = !"false".equals(findViewById(buttonIds[0]).getTag(R.string.chordButtonTag));

        // The key dialog is opened from the drawer, so the drawer is closed after the new key is
        // applied.
        if (menuDrawer.isOpened()) {
            menuDrawer.close();
        }
    }
}
