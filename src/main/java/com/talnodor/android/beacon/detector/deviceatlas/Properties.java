package com.talnodor.android.beacon.detector.deviceatlas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of device properties that is ready as a JSON object.
 */
interface Properties {
	/**
	 * May throw when a value can't be put, for example a NaN double.
	 */
	JSONObject getProperties() throws JSONException;
}
