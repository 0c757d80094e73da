/*
 * Shows the settings screen and turns preference clicks into actions: an update check, a
 * pro-version dialog, and app info, translation and thanks dialogs. onCreate loads the preference
 * XML and keeps each preference found by its key, and onPreferenceTreeClick matches the clicked
 * one by reference. The update check runs an AsyncTask that asks the configured server for the
 * latest version. It may store new store URLs on UkuleleApplication, then either offers the update
 * or reports the app as current.
 */
package com.zalnetra.ukulele;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity {
	private UkuleleApplication app;
	private Context context;
	private Preference checkUpdatePref;
	private Preference proVersionPref;
	private Preference appInfoPref;
	private Preference translationPref;
	private Preference thanksPref;
	
	private CheckBoxPreference useEnglishPref;
	private CheckBoxPreference useLowGPref;
	
	private void applyLowG(){
		
	}
	
	private void applyEnglishUI(){
		
	}
	
	private void showTranslation(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = getLayoutInflater().inflate(R.layout.layout_translation, null);
		
		builder
			.setTitle(R.string.translation)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.create()
			.show();
	}
	
	private void showThanks(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = getLayoutInflater().inflate(R.layout.layout_thanksto, null);
		
		builder
			.setTitle(R.string.speicalthanksto)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.create()
			.show();
	}
	
	private void showAppInfo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// versionName fills the placeholder in app_desc, and the developer line follows after a
		// line break.
		String desc = getString(R.string.app_desc, MainActivity.versionName);
		String dev = getString(R.string.app_developer);
		
		builder
			.setTitle(R.string.app_info)
			.setMessage(desc + "\n" + dev)
			.setNeutralButton(R.string.app_website, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example"));
					startActivity(intent);
				}
			})
			.setPositiveButton(android.R.string.ok, null)
			.create()
			.show();
	}
	
	private void showProDialog(){
		new AlertDialog.Builder(context)
			.setTitle(R.string.app_name_pro)
			.setMessage(R.string.pro_short_desc)
			.setPositiveButton(R.string.pro_detail, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The pro URL is read at click time, so a URL stored by an earlier update
					// check is the one opened.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UkuleleApplication.getInstance().getProUrl()));
					startActivity(intent);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create()
			.show();
	}
	
	@SuppressLint("StaticFieldLeak") private void checkForUpdate(){
		// The task's fields are initialized when it is built on the UI thread, so url and proUrl
		// start as the stored values.
		new AsyncTask<Void, Void, Boolean>(){
			ProgressDialog progressDialog;
			String url = app.getFreeUrl();
			String proUrl = app.getProUrl();
			int chkVer = 0;

			protected Boolean doInBackground(Void... args){
				// There are up to three attempts. Only an exception moves on to the next attempt;
				// any parsed response returns on the attempt that got it.
				for(int retryCount = 0; retryCount < 3; retryCount++){
					try {
						OkHttpClient http = new OkHttpClient();
						
						http.setConnectTimeout(5L, TimeUnit.SECONDS);
						http.setReadTimeout(5L, TimeUnit.SECONDS);

						String vc = String.valueOf(MainActivity.versionCode);
						String vn = MainActivity.versionName;
						String ld = getString(R.string.lang);
						String ls = String.valueOf(Locale.getDefault().getLanguage());
						String market = app.getAppConfig().getMarket();
						// For example, versionCode 20, versionName "1.2", lang "en", locale "en"
						// and market "m1" give "?vc=20&vn=1.2&p=a&ld=en&ls=en&market=m1". The
						// values are appended exactly as they are.
						String param = "?vc=" + vc +
								"&vn=" + vn +
								"&p=a" +
								"&ld=" + ld +
								"&ls=" + ls +
								"&market=" + market;
												
						Request request = new Request.Builder()
							.url(app.getAppConfig().getVersionCheckUrl() + param)
							.header("User-Agent", MainActivity.userAgent)
							.build();
						String json = http.newCall(request).execute().body().string();
						JSONObject jobj = new JSONObject(json);
						
						// Only a response with a "result" key is read. url, urlpro and chkver must
						// then all be present, or getString or getInt throws and the attempt is
						// retried.
						if(jobj.has("result")){
							url = jobj.getString("url");
							proUrl = jobj.getString("urlpro");
							chkVer = jobj.getInt("chkver");
							
							// Both URLs are stored only when the free URL changed, so a changed
							// pro URL on its own is not saved.
							if(!url.equals(app.getFreeUrl())){
								app.setFreeUrl(url);
								app.setProUrl(proUrl);
							}
							
							// For example, chkver 21 against versionCode 20 returns true and
							// offers the update; an equal or lower value returns false.
							if(chkVer > MainActivity.versionCode) {
								return Boolean.TRUE;
							}
						}
						
						return Boolean.FALSE;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// This line is reached only after three failed attempts, so a failure shows the
				// same "already current" toast as a completed check.
				return Boolean.FALSE;
			}
						
			@SuppressWarnings("deprecation") protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				if(progressDialog != null)
					progressDialog.cancel();
				
				// result cannot be null, because every path of doInBackground returns a Boolean.
				if(result == true){
					AlertDialog.Builder ab = new AlertDialog.Builder(context);
					
					ab.setMessage(getString(R.string.newversion_detected) + "\n" + getString(R.string.updatenow))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
						}
					});
					ab.setNegativeButton(android.R.string.no, null);
					ab.create().show();
				} else {
					Toast.makeText(context, R.string.newversion_already, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(context, null, getString(R.string.pleasewait));
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task. AsyncTask then calls
						// onCancelled instead of onPostExecute, so neither the dialog nor the
						// toast appears.
						cancel(true);
					}
				});
			};
		}.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		app = UkuleleApplication.getInstance();
		
		addPreferencesFromResource(R.xml.preference);
		
		checkUpdatePref = findPreference("checkUpdate");
		proVersionPref = findPreference("proVersion");
		thanksPref = findPreference("speicalthanksto");
		translationPref = findPreference("translation");
		appInfoPref = findPreference("appInfo");
		// These casts need the useEnglishUI and useLowG keys to be CheckBoxPreference entries in
		// the preference XML.
		useEnglishPref = (CheckBoxPreference)findPreference("useEnglishUI");
		useLowGPref = (CheckBoxPreference)findPreference("useLowG");
	}
	
	/**
	 * Opens a link for either of the two logo images. Any other view id leaves intent null, and
	 * nothing starts. The public (View) signature fits the android:onClick layout attribute.
	 */
	public void onImageClick(View view){
		Intent intent = null;
		
		switch (view.getId()) {
		case R.id.imgLogoTongguitar:
			Uri storyUri = Uri.parse(getString(R.string.speicalthanksto_tongguitarstory_link));
			intent = new Intent(Intent.ACTION_VIEW, storyUri);
			break;
		case R.id.imgLogoUkuku:
			Uri ukukuUri = Uri.parse("http://www.ukuku.co.kr/");
			intent = new Intent(Intent.ACTION_VIEW, ukukuUri);
			break;
		}
		
		if(intent != null){
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Preferences are matched by reference against the fields set in onCreate. A key missing
		// from the XML leaves its field null, so its branch never matches.
		if(preference == checkUpdatePref){
			checkForUpdate();
		} else if(preference == proVersionPref){
			showProDialog();
		} else if(preference == appInfoPref){
			showAppInfo();
		} else if(preference == translationPref){
			showTranslation();
		} else if(preference == thanksPref){
			showThanks();
		} else if(preference == useEnglishPref){
			applyEnglishUI();
		} else if(preference == useLowGPref){
			applyLowG();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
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
}
