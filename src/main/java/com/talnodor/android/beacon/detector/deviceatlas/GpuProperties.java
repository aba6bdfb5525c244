/*
 * Captures the GL vendor and renderer strings at construction and exposes them as a JSON object.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

class GpuProperties implements Properties {
    public static final String VENDOR = "vendor";
    public static final String RENDERER = "renderer";

    private static final String TAG = GpuProperties.class.getName();

    private final String vendor;
    private final String renderer;

    /**
     * Must run on the GL thread while a context is current. Reading the strings here lets
     * getProperties run later on any thread.
     */
    public GpuProperties(GL10 gl) {
        vendor = gl.glGetString(GL10.GL_VENDOR);
        renderer = gl.glGetString(GL10.GL_RENDERER);
    }

    @Override
    public JSONObject getProperties()
            throws JSONException {
        final JSONObject props = new JSONObject();
        props.put(VENDOR, vendor);
        props.put(RENDERER, renderer);
        return props;
    }

}
