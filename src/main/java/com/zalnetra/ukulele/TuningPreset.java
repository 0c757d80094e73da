/*
 * Holds a tuning preset: a name, four string indexes that default to -1, and a custom flag. It
 * converts to and from JSON with the keys name, strIdx0 to strIdx3 and isCustom. Equality covers
 * all three fields.
 */
package com.zalnetra.ukulele;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TuningPreset implements Serializable {
	private int[] strIndexes = new int[]{-1, -1, -1, -1};
	private String name = "";
	private boolean custom = false;
	
	public TuningPreset() {
	}
	
	public TuningPreset(JSONObject jsonObject) {
		// A missing or wrongly typed key stops parsing silently. Fields read before that key keep
		// their new values and the rest keep their defaults. For example, without strIdx2, the
		// name, strIdx0 and strIdx1 are set, while strIdx2 and strIdx3 stay -1 and custom stays
		// false.
		try {
			name = jsonObject.getString("name");
			strIndexes[0] = jsonObject.getInt("strIdx0");
			strIndexes[1] = jsonObject.getInt("strIdx1");
			strIndexes[2] = jsonObject.getInt("strIdx2");
			strIndexes[3] = jsonObject.getInt("strIdx3");
			custom = jsonObject.optBoolean("isCustom", false);
		} catch (JSONException e){
			
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Stores the caller's array as is. toJson reads indexes 0 to 3, so the array needs at least
	 * four elements.
	 */
	public void setStrIndexes(int[] strIndexes) {
		this.strIndexes = strIndexes;
	}
	
	public int[] getStrIndexes() {
		return strIndexes;
	}
	
	public String getName() {
		return name;
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject jobj = new JSONObject();
		jobj.put("name", name);
		jobj.put("strIdx0", strIndexes[0]);
		jobj.put("strIdx1", strIndexes[1]);
		jobj.put("strIdx2", strIndexes[2]);
		jobj.put("strIdx3", strIndexes[3]);
		jobj.put("isCustom", custom);
		return jobj;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TuningPreset other = (TuningPreset) obj;
		if (custom != other.custom)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (!Arrays.equals(strIndexes, other.strIndexes))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (custom ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + Arrays.hashCode(strIndexes);
		return result;
	}
}
