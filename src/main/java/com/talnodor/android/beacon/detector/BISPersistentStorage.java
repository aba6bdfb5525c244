/*
 * Wraps one private SharedPreferences file that holds string and boolean values. Keys are declared
 * for the API key, the configuration URL and JSON, a storage timestamp, and device metadata with
 * its collected and sent flags. Every write uses commit.
 */
package com.talnodor.android.beacon.detector;

import android.content.Context;
import android.content.SharedPreferences;

class BISPersistentStorage {
    static final String KEY_APIKEY = "BIS_API_KEY";
    static final String KEY_CONFIGURATION_URL = "BIS_CONFIGURATION_URL";
    static final String KEY_BIS_CONFIGURATION_JSON = "KEY_BIS_CONFIGURATION_JSON";
    static final String KEY_BIS_CONFIGURATION_MILLISECONDS_SINCE_LAST_STORED = "KEY_BIS_CONFIGURATION_MILLISECONDS_SINCE_LAST_STORED";

    static final String KEY_DEVICE_METADATA = "KEY_DEVICEATLAS_DATA";
    private static final String KEY_IS_DEVICE_METADATA_SENT = "KEY_IS_DEVICE_METADATA_SENT";
    private static final String KEY_IS_DEVICE_METADATA_COLLECTED = "KEY_IS_DEVICE_METADATA_COLLECTED";

    /**
     * The file name is fixed, so every instance reads and writes the same preferences, whichever
     * Context built it.
     */
    private static final String sharedPreferencesFile = "d97470b5-491e-49db-b200-156dbadca98e";
    private SharedPreferences sharedPreferences;

    public BISPersistentStorage(Context context) {
        sharedPreferences = context.getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
    }

    public void storeString(String key, String value) {
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(key, value);
        // commit writes synchronously before returning; its boolean success result is not checked.
        sharedPreferencesEditor.commit();
    }

    /**
     * Returns null when nothing was stored under the key.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    /**
     * Both metadata flags read as false until they are set, so a fresh install starts with
     * metadata neither collected nor sent.
     */
    public boolean isDeviceMetaDataSent() {
        return sharedPreferences.getBoolean(KEY_IS_DEVICE_METADATA_SENT, false);
    }

    public void setDeviceMetaDataSent(boolean isDataSent) {
        sharedPreferences.edit().putBoolean(KEY_IS_DEVICE_METADATA_SENT, isDataSent).commit();
    }

    public boolean isDeviceMetaDataCollected() {
        return sharedPreferences.getBoolean(KEY_IS_DEVICE_METADATA_COLLECTED, false);
    }

    public void setDeviceMetaDataCollected(boolean isDeviceMetaDataCollected) {
        sharedPreferences.edit().putBoolean(KEY_IS_DEVICE_METADATA_COLLECTED, isDeviceMetaDataCollected).commit();
    }

    public String getDeviceMetaDataString() {
        return getString(KEY_DEVICE_METADATA);
    }

    public void storeDeviceMetaData(String jsonStr) {
        storeString(KEY_DEVICE_METADATA, jsonStr);
    }

}
