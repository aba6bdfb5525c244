/*
 * Reads GPU details by briefly attaching a GLSurfaceView to the activity's content view on the UI
 * thread; its GpuRenderer reports through the callback once the GL surface exists, and removes the
 * view again.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

/**
 * Loads GPU properties via GLSurfaceView.
 */

class GpuLoader {

	public void load(final Activity activityContext, final DataCollectorTask.AsyncResponse callback) {
		activityContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GLSurfaceView glSurfaceView = new GLSurfaceView(activityContext);
				glSurfaceView.setZOrderOnTop(true);
				final GpuRenderer renderer = new GpuRenderer(activityContext, glSurfaceView, callback);
				glSurfaceView.setRenderer(renderer);

				ViewGroup layout = activityContext.findViewById(android.R.id.content);
				layout.addView(glSurfaceView);
			}
		});
	}

}
