package com.talnodor.android.beacon.detector.deviceatlas;

import android.app.Activity;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * Adds the CPU, display and camera properties to the collector, then waits for the GPU's, which
 * only a live GL context gives. A failure goes up to the collector, which records it in its
 * errors, and so does the collector's own timeout.
 */
class DataCollectorTask implements Callable<Void> {
	private static final String CPU = "cpu";
	private static final String DISPLAY = "display";
	private static final String CAMERAS = "cameras";
	private static final String GPU = "gpu";

	/**
	 * Hands over the GPU's properties once they are read.
	 */
	interface AsyncResponse {
		void completed(Properties props);
	}

	private final Activity activityContext;
	private final DataCollector collector;

	DataCollectorTask(Activity activityContext, DataCollector collector) {
		this.activityContext = activityContext;
		this.collector = collector;
	}

	@Override
	public Void call() throws Exception {
		// A failure in any group throws out of call() before the GPU loads, so the groups after it
		// are not added.
		collector.addProperties(CPU, CpuProperties.getProperties());
		collector.addProperties(DISPLAY, DisplayProperties.getProperties(activityContext));
		collector.addProperties(CAMERAS, CameraProperties.getProperties(activityContext));

		// The GL work answers later, so a latch of one holds call() until completed() has run.
		final CountDownLatch gpuLoaded = new CountDownLatch(1);
		new GpuLoader().load(activityContext, new AsyncResponse() {
			@Override
			public void completed(Properties props) {
				try {
					collector.addProperties(GPU, props.getProperties());
				} catch (JSONException e) {
					collector.addError(e.toString());
				} finally {
					// Counted down in finally, so a JSON failure still releases the wait rather
					// than leaving it to the collector's timeout.
					gpuLoaded.countDown();
				}
			}
		});
		// Waits with no limit of its own; if completed() never runs, only the collector's timeout
		// ends the collection.
		gpuLoaded.await();
		return null;
	}
}
