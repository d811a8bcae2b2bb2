/*
 * Application subclass that keeps a static reference to itself and wraps one named
 * SharedPreferences file with load and store helpers, plus a helper that turns a JSON array of
 * numbers into bytes. onCreate replaces the reference with the system-created instance, so
 * preference calls are meant for after the application has started.
 */
package com.norrilin.mobilesdk.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageApp extends Application {

	private static final String TAG = ManageApp.class.getName();

	/**
	 * The eager instance has no context attached; only the one set in onCreate can open
	 * preferences.
	 */
	private static ManageApp instance = new ManageApp();

	public static ManageApp getInstance() {
		if (instance == null) {
			instance = new ManageApp();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public Boolean loadBoolean(String sKey) {
		// Missing keys read as true here, as an empty string in loadStrings and as 0 in loadInt.
		return getSharedPreferences().getBoolean(sKey, true);
	}

	public String loadStrings(String sKey) {

		return getSharedPreferences().getString(sKey, "");
	}

	public int loadInt(String sKey) {
		return getSharedPreferences().getInt(sKey, 0);
	}

	public void storeBoolean(boolean saveData, String key) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(key, saveData);
		editor.commit();
	}

	public void storeStrings(String saveData, String key) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, saveData);
		editor.commit();
	}

	public void storeInt(int saveData, String key) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(key, saveData);
		editor.commit();
	}

	private SharedPreferences getSharedPreferences() {
		return getSharedPreferences(Constants.SHARED_OPTIONS_NAME,
				Constants.SHARED_PREFS_MODE);
	}

	public byte[] jsonarrayTobyte(JSONObject json, String sKey) {
		byte[] jsonBytes = null;
		try {
			JSONArray jArray = json.getJSONArray(sKey);
			jsonBytes = new byte[jArray.length()];
			for (int j = 0; j < jArray.length(); j++) {
				// Each int is narrowed to its low 8 bits, so 200 becomes -56 and 256 becomes 0. A
				// JSONException returns null if the key is missing, or a partly filled array if an
				// element fails.
				jsonBytes[j] = (byte) jArray.getInt(j);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return jsonBytes;
	}

	/** Create a File for saving an image */
	private static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory()
				+ "/Android/data/"
				+ getInstance().getApplicationContext()
						.getPackageName() + "/Files");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
		.format(new Date());
		// Names follow ddMMyyyy_HHmm, so calls within the same minute get the same path; the file
		// itself is not created here.
		String mImageName = "MI_" + timeStamp + ".jpg";
		return new File(mediaStorageDir.getPath()
				+ File.separator + mImageName);
	}
}
