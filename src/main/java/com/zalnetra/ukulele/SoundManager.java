/*
 * Loads ukulele string samples into a SoundPool and plays them, keyed by names built from a kind
 * prefix, a string number and a two-digit fret. loadSounds has to run first: it creates the pool
 * and loads the c samples and three backing tracks, and loadSecondarySounds then adds the s and t
 * samples to that same pool. setFretPositions turns four fret positions into cached sound ids that
 * playString uses, while playFret and the handler look samples up directly. The handler replays
 * the current open string once a second while looping is on, after setRepeating starts it. A
 * static chord-name to fingering map also backs the diatonic chord sets.
 */
package com.zalnetra.ukulele;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
    private SoundPool soundPool;
    private final String TAG = "SoundManager";
    /**
     * Maps sample names such as c203 (prefix, string 1-4, fret 00-05) or cl403 (low fourth string)
     * to SoundPool sound ids; a name is absent when its raw resource was not found.
     */
    protected Map<String, Integer> soundIds = new HashMap<String, Integer>();
    private boolean loaded = false;
    private boolean lowVariant;
    private boolean repeating;
    private boolean looping;
    private boolean secondaryLoaded;
    private float volume = 0.9f;
    /**
     * Last frets passed to setFretPositions, kept so reapplyFrets can rebuild stringSoundIds.
     */
    private int[] fretPositions = { 0, 0, 0, 0 };
    /**
     * Per-string sound ids for playString, index 0 for string 1; -1 means that string does not
     * sound.
     */
    private int[] stringSoundIds = { -1, -1, -1, -1};
    private int[] streamIds = { -1, -1, -1, -1};
    public static final String[] SHARP_NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    public static final String[] FLAT_NAMES = { "C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"};
    public static final String[] CHORD_SUFFIXES = { "", "7", "m", "m7", "sus2", "sus4", "dim", "aug", "6", "M7", "9"};
    public static final String[] DIATONIC_NAMES = { "C", "D", "E", "F", "G", "A", "B"};

    private static Map<String, int[]> chordFingerings = new HashMap<>();
    static {
        // Keys use sharp spellings only, one per type of CHORD_SUFFIXES. Any other name returns
        // null from getChordFingerings.
        for (int i = 0; i < SHARP_NAMES.length; i++) {
            for (int j = 0; j < CHORD_SUFFIXES.length; j++) {
                int[] fp = ChordTable.chordFrets[i][j];
                String name = SHARP_NAMES[i] + CHORD_SUFFIXES[j];
                chordFingerings.put(name, fp);
            }
        }
    }


    /**
     * Matches either spelling, so C# and Db both give 1; an unknown name gives 0, the same as C.
     */
    protected static int noteIndex(String note)
    {
        for (int i = 0; i < SHARP_NAMES.length; i++) {
            if (note.equals(SHARP_NAMES[i]) || note.equals(FLAT_NAMES[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds the key from the prefix for MainActivity.ukuleleKind, the 1-based string and the
     * fret, using the low variant only on string 4: kind 0, string 4, fret 3 gives c403, or cl403
     * with lowVariant set. A negative fret returns -1, and a key with no loaded sample throws
     * NullPointerException, which setFretPositions catches.
     */
    private int lookupSoundId(int str, int fret)
    {
        if (fret < 0) {
            return -1;
        }
        String fmt = "%c%d%02d";
        if (str == 4 && lowVariant) {
            fmt = "%cl%d%02d";
        }
        String key = String.format(fmt, prefixChars[MainActivity.ukuleleKind], str, fret);
        System.out.println(key);
        Integer soundId = soundIds.get(key);
        return soundId.intValue();
    }

    /**
     * Runs once, guarded by the null pool and synchronized against concurrent callers, so later
     * calls do nothing. Only frets 0 to 5 are loaded, so higher frets have no sample.
     */
    protected synchronized void loadSounds()
    {
        if (soundPool == null) {
            // Up to 16 streams can sound at once on the music stream.
            soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
            Context context = UkuleleApplication.getInstance();
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            for (int st = 1; st <= 4; st++) {
                for (int fr = 0; fr <= 5; fr++) {
                    String key = String.format("c%d%02d", st, fr);
                    int resId = resources.getIdentifier(key, "raw", packageName);
                    if (resId == 0)
                        Logger.error(TAG, "load fail: " + key);
                    else {
                        int soundId = soundPool.load(context, resId, 0);
                        soundIds.put(key, soundId);
                        Logger.debug(TAG, "load success: " + key);
                    }
                }
            }
            for (int fr = 0; fr <= 5; fr++) {
                String key = String.format("cl4%02d", fr);
                int resId = resources.getIdentifier(key, "raw", packageName);
                if (resId == 0)
                    Logger.error(TAG, "load fail: " + key);
                else {
                    int soundId = soundPool.load(context, resId, 0);
                    soundIds.put(key, soundId);
                    Logger.debug(TAG, "load success: " + key);
                }
            }
            // Backing tracks use fixed resource ids and take keys for string 0, fret 00, which the
            // string loops never produce since they run from 1 to 4.
            int rawSoundId = soundPool.load(context, R.raw.c000, 0);
            soundIds.put("c000", rawSoundId);
            rawSoundId = soundPool.load(context, R.raw.s000, 0);
            soundIds.put("s000", rawSoundId);
            rawSoundId = soundPool.load(context, R.raw.t000, 0);
            soundIds.put("t000", rawSoundId);
            loaded = true;
        }
    }

    public void playString(int strNo)
    {
        // strNo is 1-based, so 0 or 5 would index outside the arrays.
        int soundId = stringSoundIds[strNo - 1];
        if (soundId < 0)
            return;
        streamIds[strNo - 1] = soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
    }

    protected void playFret(int str, int fret)
    {
        // Takes a 0-based string and adds 1, unlike lookupSoundId, and never uses the low variant;
        // a key with no sample makes the unboxing throw NullPointerException.
        String key = String.format("%c%d%02d", prefixChars[MainActivity.ukuleleKind], str + 1, fret);
        int soundId = soundIds.get(key);
        soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
    }

    /**
     * Needs the pool made by loadSounds, as it calls soundPool.load without creating one. Loads
     * the s and t samples for strings 1-4 and frets 0-5 from the given context, then the low
     * fourth-string variants sl4 and tl4; the flag turns repeat calls into no-ops.
     */
    protected synchronized void loadSecondarySounds(Context context, Resources resources)
    {
        if (!secondaryLoaded) {
            String packageName = context.getPackageName();
            for (int st = 1; st <= 4; st++) {
                for (int fr = 0; fr <= 5; fr++) {
                    String key = String.format("s%d%02d", st, fr);
                    int resId = resources.getIdentifier(key, "raw", packageName);
                    if (resId == 0)
                        Logger.error(TAG, "load fail: " + key);
                    else {
                        int soundId = soundPool.load(context, resId, 0);
                        soundIds.put(key, soundId);
                        Logger.debug(TAG, "load success: " + key);
                    }

                    key = String.format("t%d%02d", st, fr);
                    resId = resources.getIdentifier(key, "raw", packageName);
                    if (resId == 0)
                        Logger.error(TAG, "load fail: " + key);
                    else {
                        int soundId = soundPool.load(context, resId, 0);
                        soundIds.put(key, soundId);
                        Logger.debug(TAG, "load success: " + key);
                    }
                }
            }
            // the low-string samples are resolved through the application context
            Context appContext = UkuleleApplication.getInstance();
            Resources appResources = appContext.getResources();
            String appPackageName = appContext.getPackageName();
            for (int fr = 0; fr <= 5; fr++) {
                String key = String.format("sl4%02d", fr);
                int resId = appResources.getIdentifier(key, "raw", appPackageName);
                if (resId == 0)
                    Logger.error(TAG, "load fail: " + key);
                else {
                    int soundId = soundPool.load(appContext, resId, 0);
                    soundIds.put(key, soundId);
                    Logger.debug(TAG, "load success: " + key);
                }

                key = String.format("tl4%02d", fr);
                resId = appResources.getIdentifier(key, "raw", appPackageName);
                if (resId == 0)
                    Logger.error(TAG, "load fail: " + key);
                else {
                    int soundId = soundPool.load(appContext, resId, 0);
                    soundIds.put(key, soundId);
                    Logger.debug(TAG, "load success: " + key);
                }
            }
            secondaryLoaded = true;
        }
    }

    public void setLowVariant(boolean gVariant)
    {
        this.lowVariant = gVariant;
    }

    /**
     * All four lookups sit in one expression, so if any string's sample is missing the caught
     * NullPointerException leaves every string at -1, not only that one. The array reference is
     * stored as passed.
     */
    public void setFretPositions(int[] fretPositions)
    {
        this.fretPositions = fretPositions;
        try {
            stringSoundIds = new int[]{
                    lookupSoundId(1, fretPositions[0]),
                    lookupSoundId(2, fretPositions[1]),
                    lookupSoundId(3, fretPositions[2]),
                    lookupSoundId(4, fretPositions[3])};
        } catch (NullPointerException exc) {
            stringSoundIds = new int[]{ -1, -1, -1, -1 };
        }
    }

    public void setRepeating(boolean repeating)
    {
        this.repeating = repeating;
        // Removing pending messages first keeps a single timer chain; otherwise each call with
        // true would add another once-a-second replay. The chain only continues while isLooping is
        // true, so startLoop must be on for the repeat to sound.
        handler.removeMessages(1);
        if (repeating) {
            handler.sendEmptyMessage(1);
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public int[] getChordFingerings(String chord)
    {
        return chordFingerings.get(chord);
    }

    public TuningPreset[] getChordSet(int rootIndex)
    {
        // These two parallel arrays give the seven scale degrees their major or minor chords; for
        // rootIndex 7 the offsets wrap modulo 12 to G, Am, Bm, C, D, Em, F#.
        String[] suffixes = new String[] { "", "m", "m", "", "", "m", "" };
        int[] diatonic = { 0, 2, 4, 5, 7, 9, 11 };
        TuningPreset[] presets = new TuningPreset[8];
        for (int i = 0; i < diatonic.length; i++) {
            String name = SHARP_NAMES[(diatonic[i] + rootIndex) % SHARP_NAMES.length] + suffixes[i];
            presets[i] = new TuningPreset();
            presets[i].setName(name);
            // Names are built from SHARP_NAMES, the same spelling the map's keys use.
            presets[i].setStrIndexes(getChordFingerings(name));
        }
        // The eighth slot gets a blank preset so that no entry of the returned array is null.
        presets[7] = new TuningPreset();
        return presets;
    }

    protected void playBackingTrack(int kindIndex)
    {
        // kindIndex 0, 1 or 2 picks a track loaded in loadSounds; the previous stream is stopped
        // first, so only one track plays at a time.
        String[] trackNames = new String[]{ "c000", "s000", "t000" };
        int resId = soundIds.get(trackNames[kindIndex]);
        if (currentStreamId > 0) {
            soundPool.stop(currentStreamId);
        }
        currentStreamId = soundPool.play(resId, volume, volume, 0, 0, 1.0f);
    }

    public boolean isSecondaryLoaded()
    {
        return secondaryLoaded;
    }

    /**
     * Recomputes the cached sound ids from the stored frets, picking up any change to lowVariant
     * or MainActivity.ukuleleKind since the last setFretPositions.
     */
    public void reapplyFrets()
    {
        setFretPositions(fretPositions);
    }

    /**
     * Indexed by MainActivity.ukuleleKind to give the sample prefix c, s or t.
     */
    char[] prefixChars = "cst".toCharArray();
    /**
     * Stream of the backing track now playing; -1 before the first one.
     */
    int currentStreamId = -1;

    /**
     * Message 1 replays the current string's open sample and reposts itself after 1000 ms; once
     * looping is off, the message is dropped and the chain ends.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isLooping()) {
                if (msg.what == 1) {
                    if (currentString >= 0) {
                        playFret(currentString, 0);
                    }
                    sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    };

    public void setCurrentString(int strIndex)
    {
        currentString = strIndex;
    }

    /**
     * 0-based string for the repeat loop; -1 means none, and the loop then only reschedules.
     */
    private int currentString = -1;

    public void stopLoop()
    {
        looping = false;
    }

    public void startLoop()
    {
        looping = true;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public boolean isRepeating() { return repeating; }
}
