package com.talnodor.android.beacon.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.talnodor.android.beacon.detector.BISDetector;
import com.talnodor.android.beacon.detector.BISDetectorBootstrapListener;
import com.talnodor.android.beacon.detector.BISGeofenceTransitionsIntentService;
import com.talnodor.android.beacon.detector.deviceatlas.DataCollector;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bisserver.BISServerStub;

/**
 * The README's example, not a test: the part of the app that embeds the library, and of Android,
 * run under Robolectric against the stand-in server. Run it with: mvn test -Dtest=BISExample
 */
@RunWith(RobolectricTestRunner.class)
public class BISExample {
    /**
     * This must match the key given to the stub and to configure(). Otherwise every request gets
     * 401.
     */
    private static final String API_KEY = "example-api-key";

    private final Application application = RuntimeEnvironment.getApplication();

    private void sendBluetoothState(int state) {
        // The broadcast is only queued. idle() delivers it on the main looper before this returns.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        BISServerStub server = new BISServerStub(API_KEY);
        // Only a single-event URL is served, so each event is posted on its own. Here bisData is a
        // string, not an object.
        server.configuration = "{\"urlSingleEvent\":[\"" + server.url("/event") + "\"],\"bisData\":\"example\"}";

        // The app gives the library its API key and the server's configuration URL, once.
        BISDetector detector = new BISDetector(application);
        detector.configure(API_KEY, server.url("/configuration"));
        final CountDownLatch bootstrapped = new CountDownLatch(1);
        detector.bootstrap(new BISDetectorBootstrapListener() {
            @Override
            public void onBootstrapSuccess(BISDetector detector) {
                bootstrapped.countDown();
            }

            @Override
            public void onBootstrapFailure() {
                System.out.println("Bootstrap failed.");
            }
        });
        // The result of await is ignored. After a failed bootstrap, the example goes on once 10 s
        // have passed.
        bootstrapped.await(10, TimeUnit.SECONDS);

        // Android turns Bluetooth on, and the scan that the library started sees a beacon.
        sendBluetoothState(BluetoothAdapter.STATE_ON);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        // Every callback registered with the shadow scanner gets the result: RSSI -59, timestamp
        // 0, no scan record.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -59, 0));
        }

        // Android hands the library's service a geofence enter transition.
        Location location = new Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        // These extras are the ones Play services' GeofencingEvent reads. Transition 1 is an
        // enter, and the geofence list is empty.
        Robolectric.buildIntentService(BISGeofenceTransitionsIntentService.class, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", 1)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>()))
                .create().handleIntent();

        sendBluetoothState(BluetoothAdapter.STATE_OFF);
        // The server prints each of the two reports as it arrives.
        for (int i = 0; i < 2; i++) {
            // The body returned is not used, because the stub prints it. Each wait ends after 10
            // s, so the loop finishes even if fewer reports arrive.
            server.received.poll(10, TimeUnit.SECONDS);
        }
        // The device properties below are collected without the server.
        server.stop();

        // The app collects the device's properties from an Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlockingQueue<String> properties = new LinkedBlockingQueue<>();
        new DataCollector(activity, properties::add);
        String json = null;
        // This is the same bounded loop as DataCollectorTest.awaitCallback. If no callback comes
        // within about 15 s, json stays null and prints as "null".
        for (int i = 0; i < 150 && json == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            json = properties.poll(100, TimeUnit.MILLISECONDS);
        }
        System.out.println("Device properties: " + json);
    }
}
