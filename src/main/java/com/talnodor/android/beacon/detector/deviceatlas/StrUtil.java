package com.talnodor.android.beacon.detector.deviceatlas;

class StrUtil {

	/**
	 * Gives the value's text, or an empty string for null.
	 */
	public static String asString(Object value) {
		return value == null ? "" : value.toString();
	}

}
