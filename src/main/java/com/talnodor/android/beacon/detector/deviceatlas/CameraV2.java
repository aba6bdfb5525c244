/*
 * Lists each camera through camera2's CameraManager without opening any: the size is the sensor's
 * full pixel array, facing comes from LENS_FACING and flash from FLASH_INFO_AVAILABLE.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cameras through the camera2 API (API 21 and up). A camera that can't be read stops
 * the collection, which records the cause in its errors.
 */
class CameraV2 {

	public static List<Camera> getCameras(Context context) {
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		List<Camera> cameras = new ArrayList<Camera>();
		try {
			for (String id : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				Size size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
				String facing;
				switch (characteristics.get(CameraCharacteristics.LENS_FACING)) {
				case CameraCharacteristics.LENS_FACING_FRONT:
					facing = CameraProperties.FACING_FRONT;
					break;
				case CameraCharacteristics.LENS_FACING_BACK:
					facing = CameraProperties.FACING_BACK;
					break;
				// Any facing other than front or back, such as an external camera, is reported as
				// external.
				default:
					facing = CameraProperties.FACING_EXTERNAL;
				}
				// A missing flash entry counts as no flash, since only Boolean.TRUE passes the
				// equals test.
				cameras.add(new Camera(size.getWidth(), size.getHeight(), facing,
						Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))));
			}
		} catch (CameraAccessException e) {
			// The checked access exception is rethrown unchecked, so the method declares no throws
			// clause.
			throw new IllegalStateException(e);
		}
		return cameras;
	}

}
