/*
 * Application singleton that owns shared state: the instance set in onCreate, a lazily made
 * SoundManager, the store URLs that the update check may replace, the AppConfig, and a private
 * presets directory. Each preset is one file there, named after its createdAt plus ".json.preset"
 * and holding a single JSON line. savePreset writes it, deletePreset removes it, and loadPresets
 * reads them all back with the oldest modification first.
 */
package com.zalnetra.ukulele;

import android.app.Application;

import com.zalnetra.ukulele.config.AppConfig;
import com.zalnetra.ukulele.config.DatabaseFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class UkuleleApplication extends Application {
	private final String TAG = "UkuleleApplication";
	private File presetDir;
	private static UkuleleApplication instance;
	private static SoundManager helper;
	private String freeUrl = "market://details?id=com.zalnetra.ukulele";
	private String proUrl = "market://details?id=com.zalnetra.ukulele.pro";
	private AppConfig appConfig;
	
	public static UkuleleApplication getInstance(){
		// Returns null until onCreate has run.
		return instance;
	}
	
	public static SoundManager getHelper(){
		if(helper == null){
			helper = new SoundManager();
		}
		
		return helper;
	}
	
	public void savePreset(Song preset){
		// createdAt alone names the file, so saving a song again overwrites its own file, and two
		// presets with the same createdAt share one file.
		File file = new File(presetDir, preset.getCreatedAt() + ".json.preset");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// org.json's toString emits no line breaks, so the whole preset is one line, and
			// loadPresets reads it with a single nextLine.
			out.write(preset.toJson().toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFreeUrl(String freeUrl) {
		this.freeUrl = freeUrl;
	}

	public void deletePreset(Song preset){
		File file = new File(presetDir, preset.getCreatedAt() + ".json.preset");
		if(file.exists()){
			file.delete();
		}
	}
	
	public void setProUrl(String proUrl) {
		this.proUrl = proUrl;
	}

	public List<Song> loadPresets(){
		File[] presetFiles = presetDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.endsWith(".json.preset")){
					return true;
				}
				
				return false;
			}
		});
		List<File> presetList = new ArrayList<File>();
		
		for(File preset : presetFiles){
			presetList.add(preset);
		}
		
		// Sorts by last-modified time, ascending. For example, files changed at 100 and at 50 come
		// out 50 then 100, so a preset saved just now lands last.
		Collections.sort(presetList, new Comparator<File>() {
			public int compareFiles(File arg0, File arg1){
				long first = arg0.lastModified();
				long second = arg1.lastModified();
				return first < second ? -1 : (first == second ? 0 : 1);
			}

			public int compare(File arg0, File arg1){
				return compareFiles(arg0, arg1);
			}
		});

		List<Song> presets = new ArrayList<Song>();
		for(File file : presetList){
			try (Scanner scan = new Scanner(file)) {
				String content = scan.nextLine();
				
				JSONObject jobj = new JSONObject(content);
				
				presets.add(new Song(jobj, false));
			} catch (Exception e) {
				e.printStackTrace();
				// A file that cannot be read or parsed is deleted, which drops it from every later
				// load.
				file.delete();
			}
		}
		
		return presets;
	}
	
	public String getFreeUrl() {
		return freeUrl;
	}
	
	public String getProUrl() {
		return proUrl;
	}
	
	public AppConfig getAppConfig() {
		return appConfig;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    instance = this;
	    
	    appConfig = DatabaseFactory.create();
	    presetDir = getDir("presets", MODE_PRIVATE);
	    if(!presetDir.exists()){
	    	presetDir.mkdirs();
	    }
	}
}
