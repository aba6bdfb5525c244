package com.talnodor.android.beacon.detector.deviceatlas;

/**
 * One camera: its size in pixels, facing (one of CameraProperties' FACING_* strings) and
 * whether it has a flash.
 */
class Camera {
	int widthPixels;
	int heightPixels;
	double megaPixels;
	String facing;
	boolean hasFlash;

	Camera(int widthPixels, int heightPixels, String facing, boolean hasFlash) {
		this.widthPixels = widthPixels;
		this.heightPixels = heightPixels;
		// Casting to double before multiplying keeps the product from overflowing int. For
		// example, 4000 × 3000 gives 12.0 megapixels.
		this.megaPixels = widthPixels * (double) heightPixels / 1000000;
		this.facing = facing;
		this.hasFlash = hasFlash;
	}
}
