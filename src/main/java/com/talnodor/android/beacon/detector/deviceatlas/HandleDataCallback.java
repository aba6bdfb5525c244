package com.talnodor.android.beacon.detector.deviceatlas;

/**
 * Receives DataCollector's JSON string, on the UI thread.
 */
public interface HandleDataCallback {
	void handleData(String json);
}
