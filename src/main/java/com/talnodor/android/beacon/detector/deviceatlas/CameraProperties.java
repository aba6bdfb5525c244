/*
 * Builds a JSON array with one object per camera, holding its pixel size, megapixels, facing and
 * flash flag. The camera list comes from CameraV2 on API 21 and above, and from CameraV1 on API 9
 * to 20.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
class CameraProperties {
	protected static final String WIDTH_PIXELS = "widthPixels";
	protected static final String HEIGHT_PIXELS = "heightPixels";
	protected static final String FACING = "facing";
	protected static final String FACING_FRONT = "front";
	protected static final String FACING_BACK = "back";
	protected static final String FACING_EXTERNAL = "external";
	protected static final String HAS_FLASH = "hasFlash";
	protected static final String MEGA_PIXELS = "megaPixels";
	
	private static final String TAG = CameraProperties.class.getName();
						
		
	public static JSONArray getProperties(Context context)
		throws JSONException {
		
		List<Camera> cameras = new ArrayList<Camera>();
		
		// Below API 9 the list stays empty and the result is an empty array.
		if (Build.VERSION.SDK_INT >= 21) {
			cameras = CameraV2.getCameras(context);
		} else if (Build.VERSION.SDK_INT >= 9) {
			cameras = CameraV1.getCameras();
		}
		
		final JSONArray toReturn = new JSONArray();
		for (Camera cam : cameras) {
			JSONObject props = new JSONObject();
			props.put(WIDTH_PIXELS, cam.widthPixels);
			props.put(HEIGHT_PIXELS, cam.heightPixels);
			props.put(MEGA_PIXELS, cam.megaPixels);
			// facing is stored exactly as the camera object holds it; the FACING_* constants are
			// not applied here.
			props.put(FACING, cam.facing);
			props.put(HAS_FLASH, cam.hasFlash);
			
			toReturn.put(props);
		}
		
		return toReturn;
	}
	
}
