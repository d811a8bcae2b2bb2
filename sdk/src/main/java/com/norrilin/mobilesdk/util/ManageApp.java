package com.norrilin.mobilesdk.util;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageApp extends Application {
    /**
     * This starts as an instance created with new, which has no base context. onCreate replaces it
     * with the Application the system creates, so calls made before onCreate get the unattached
     * instance.
     */
    private static ManageApp s_instance = new ManageApp();

    private static final String TAG = ManageApp.class.getName();

    /**
     * Gets the instance of the ManageApp application.
     * @return the instance of the ManageApp.
     */
    public static ManageApp getInstance()
    {
        if(s_instance == null) {
            s_instance = new ManageApp();
        }

            return s_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
    }

    /**
     * Reads a JSON array of integers as bytes.
     * @param json to use.
     * @param key key to use.
     * @return array of bytes retrieved.
     */
    public byte[] getByteArray(JSONObject json, String key) {
        byte[] jsonBytes = null;
        try {
            JSONArray array = json.getJSONArray(key);
            // Each int keeps only its low 8 bits, e.g. 200 becomes -56 and 256 becomes 0. A
            // missing key returns null. A bad element midway returns the already allocated array
            // with zeros from that index on.
            jsonBytes = new byte[array.length()];
            for (int i = 0; i < array.length(); i++)
                jsonBytes[i] = (byte) array.getInt(i);
        } catch (JSONException e) {
            Utils.logDebug(TAG, e.getMessage());
        }
        return jsonBytes;
    }
}
