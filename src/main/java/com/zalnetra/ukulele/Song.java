/*
 * Holds a named song with two banks of eight tuning presets and a creation time, and converts it
 * to and from JSON. toJson writes title, createdAt and the arrays tab1 and tab2 with eight entries
 * each, and the JSON constructors read the same keys back. A round trip through toJson and
 * Song(JSONObject) therefore copies a song, which duplicate relies on. Song(json, false) keeps the
 * JSON and leaves the tabs null until reloadFromJson fills them, and isLoaded checks the first
 * tab1 slot to tell which state a song is in.
 */
package com.zalnetra.ukulele;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Serializable {

    private String title = "untitle";
    /**
     * Both banks have a fixed length of 8 and every loop here assumes it, so arrays passed to
     * setTab1 or setTab2 need at least eight slots or toJson runs past their end.
     */
    private TuningPreset[] tab1 = new TuningPreset[8];
    private TuningPreset[] tab2 = new TuningPreset[8];
    /**
     * Set only by Song(json, shallow) as the source for reloadFromJson; being transient it is left
     * out of Java serialization, so it is null in a deserialized song as well as in one built by
     * the other constructors.
     */
    private transient JSONObject json;
    private long createdAt;
    private boolean dirty;

    public Song()
    {
        createdAt = System.currentTimeMillis();
    }

    /**
     * Reads all eight presets of each bank; throws JSONException if a key is missing or either
     * array holds fewer than eight objects.
     */
    public Song(JSONObject json) throws JSONException
    {
        createdAt = json.getLong("createdAt");
        this.title = json.getString("title");
        JSONArray tab1Array = json.getJSONArray("tab1");
        JSONArray tab2Array = json.getJSONArray("tab2");
        for (int i = 0; i < 8; i++) {
            JSONObject preset = tab1Array.getJSONObject(i);
            JSONObject preset2 = tab2Array.getJSONObject(i);
            this.tab1[i] = new TuningPreset(preset);
            this.tab2[i] = new TuningPreset(preset2);
        }
    }

    /**
     * With shallow true the tabs are parsed at once, as in Song(JSONObject); with shallow false
     * only title and createdAt are read and the tabs stay null until reloadFromJson. In both cases
     * the JSON is kept.
     */
    public Song(JSONObject json, boolean shallow) throws JSONException
    {
        createdAt = json.getLong("createdAt");
        this.title = json.getString("title");
        this.json = json;

        if (shallow) {
            JSONArray tab1Array = json.getJSONArray("tab1");
            JSONArray tab2Array = json.getJSONArray("tab2");
            for (int i = 0; i < 8; i++) {
                JSONObject preset = tab1Array.getJSONObject(i);
                JSONObject preset2 = tab2Array.getJSONObject(i);
                this.tab1[i] = new TuningPreset(preset);
                this.tab2[i] = new TuningPreset(preset2);
            }
        } else {
            dirty = false;
        }
    }

    /**
     * Copies by serializing src and parsing the result, so the new song gets its own TuningPreset
     * objects instead of sharing those of src; it then takes the given title and the current time,
     * and JSON errors come back as an unchecked exception.
     */
    public static Song duplicate(String title, Song src)
    {
        try {
            JSONObject obj = src.toJson();
            Song song2 = new Song(obj);
            song2.createdAt = System.currentTimeMillis();
            song2.title = title;
            return song2;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTab1(TuningPreset[] tab1)
    {
        this.tab1 = tab1;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * Whether the tabs have been read from the json. Song(json, false) leaves that to
     * reloadFromJson.
     */
    public boolean isLoaded()
    {
        return tab1[0] != null;
    }

    public long getCreatedAt()
    {
        return createdAt;
    }

    public void setTab2(TuningPreset[] tab2)
    {
        this.tab2 = tab2;
    }

    /**
     * Parses both banks from the JSON kept by Song(json, shallow) and replaces whatever presets
     * the arrays held.
     */
    public void reloadFromJson() throws JSONException
    {
        JSONArray tab1Array = json.getJSONArray("tab1");
        JSONArray tab2Array = json.getJSONArray("tab2");
        for (int i = 0; i < 8; i++) {
            JSONObject preset = tab1Array.getJSONObject(i);
            JSONObject preset2 = tab2Array.getJSONObject(i);
            this.tab1[i] = new TuningPreset(preset);
            this.tab2[i] = new TuningPreset(preset2);
        }
    }

    public TuningPreset[] getTab1()
    {
        return tab1;
    }

    public TuningPreset[] getTab2()
    {
        return tab2;
    }

    public String getTitle()
    {
        return title;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject root = new JSONObject();
        root.put("title", title);
        root.put("createdAt", createdAt);
        // This one empty object fills every null slot, so both arrays always have eight entries
        // for the constructors' index loops to read back.
        JSONObject empty = new JSONObject();
        JSONArray tab1Array = new JSONArray();
        JSONArray tab2Array = new JSONArray();
        for (int i = 0; i < 8; i++) {
            if (this.tab1[i] != null) {
                tab1Array.put(i, tab1[i].toJson());
            } else {
                tab1Array.put(i, empty);
            }
            if (this.tab2[i] != null) {
                tab2Array.put(i, tab2[i].toJson());
            } else {
                tab2Array.put(i, empty);
            }
        }
        root.put("tab1", tab1Array);
        root.put("tab2", tab2Array);
        return root;
    }
}
