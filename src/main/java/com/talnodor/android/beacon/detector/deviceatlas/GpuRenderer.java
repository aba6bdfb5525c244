/*
 * A renderer whose only job is to read GPU strings once the GL surface is created, then detach its
 * view and hand the result to the callback on the UI thread; it draws nothing.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GpuRenderer implements GLSurfaceView.Renderer {

	private Activity activityContext;
	private GLSurfaceView glSurfaceView;
	private DataCollectorTask.AsyncResponse callback;

	protected GpuRenderer(Activity activityContext, GLSurfaceView glSurfaceView,
						  DataCollectorTask.AsyncResponse callback) {
		this.activityContext = activityContext;
		this.glSurfaceView = glSurfaceView;
		this.callback = callback;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		//Prepare properties before losing GL10
		final GpuProperties props = new GpuProperties(gl);

		// Notify completion
		activityContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is removed on the UI thread because onSurfaceCreated runs on the GL
				// thread.
				ViewGroup layout = activityContext.findViewById(android.R.id.content);
				layout.removeView(glSurfaceView);
				callback.completed(props);
			}
		});
	}

	/**
	 * Left empty because nothing is rendered; the surface exists only to obtain a GL context.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
