/*
 * Tests that DataCollector, given an Activity and a callback, gathers CPU, display and camera
 * properties into one JSON string with info and data parts. Robolectric stands in for the device:
 * a shadow camera is registered before the collector is built. The test then runs the main
 * looper's tasks until the callback delivers its result.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {

    /** Runs the UI thread's tasks until the collector calls back, as it does after its timeout at the latest. */
    static String awaitCallback(BlockingQueue<String> callbacks) throws InterruptedException {
        // 150 rounds of a 100 ms poll give the callback about 15 s, plus the time spent idling,
        // before null is returned.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String json = callbacks.poll(100, TimeUnit.MILLISECONDS);
            if (json != null) return json;
        }
        return null;
    }

    @Test
    public void collectsCpuDisplayAndCameraPropertiesIntoOneJson() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // 4000 × 3000 = 12,000,000 pixels, which the collector must report as 12.0 megapixels.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // This is the only camera added, so it is the entry read at index 0 of the cameras array
        // below.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
        // The constructor alone starts the collection. Its result is not kept, so the JSON comes
        // back only through callbacks::add.
        new DataCollector(activity, callbacks::add);
        JSONObject all = new JSONObject(awaitCallback(callbacks));

        assertEquals("0.2", all.getJSONObject(DataCollector.INFO).getString("version"));
        JSONObject data = all.getJSONObject(DataCollector.DATA);
        // The expected count is the one this JVM reports, since the test runs inside it.
        assertEquals(Runtime.getRuntime().availableProcessors(), data.getJSONObject("cpu").getInt("availableProcessors"));
        // Only a positive width is required here, not a set value.
        assertTrue(data.getJSONObject("display").getInt("widthPixels") > 0);
        JSONObject camera = data.getJSONArray("cameras").getJSONObject(0);
        // LENS_FACING_FRONT, set on the shadow camera above, must come out as "front".
        assertEquals("front", camera.getString("facing"));
        assertEquals(12.0, camera.getDouble("megaPixels"), 1e-9);
        assertTrue(camera.getBoolean("hasFlash"));
        // Without a GL context the GPU's properties never come, and the collector's timeout ends the task.
        assertTrue(data.getJSONArray("errors").getString(0).startsWith("java.util.concurrent.TimeoutException"));
    }
}
