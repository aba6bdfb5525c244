/*
 * Lists each camera through the old android.hardware.Camera API, recording its largest picture
 * size, which way it faces and whether it supports flash-on mode. Each camera is opened to read
 * its parameters and released in a finally block, even when reading them throws.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cameras through the old camera API (API 9 to 20), opening each in turn.
 */
@SuppressWarnings("deprecation")
class CameraV1 {

	public static List<Camera> getCameras() {
		List<Camera> cameras = new ArrayList<Camera>();
		for (int id = 0; id < android.hardware.Camera.getNumberOfCameras(); id++) {
			CameraInfo info = new CameraInfo();
			android.hardware.Camera.getCameraInfo(id, info);
			android.hardware.Camera camera = android.hardware.Camera.open(id);
			try {
				Parameters parameters = camera.getParameters();
				Size largest = null;
				for (Size size : parameters.getSupportedPictureSizes()) {
					// Example: 640x480 and 1280x720 give 307200 and 921600 pixels, so 1280x720 is
					// kept; on a tie the earlier size stays.
					if (largest == null || size.width * size.height > largest.width * largest.height) {
						largest = size;
					}
				}
				List<String> flashModes = parameters.getSupportedFlashModes();
				cameras.add(new Camera(largest.width, largest.height,
						info.facing == CameraInfo.CAMERA_FACING_FRONT ? CameraProperties.FACING_FRONT : CameraProperties.FACING_BACK,
						flashModes != null && flashModes.contains(Parameters.FLASH_MODE_ON)));
			} finally {
				camera.release();
			}
		}
		return cameras;
	}

}
