/*
 * Drives the library the way Android does, through a Bluetooth state broadcast and a geofence
 * intent handled by BISGeofenceTransitionsIntentService, and checks what reaches a stub server.
 * Before each test a detector is bootstrapped against the stub with a configuration that has only
 * a single-event URL, so each report arrives under "event". The stub is stopped after each test.
 */
package com.talnodor.android.beacon.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import bisserver.BISServerStub;

/**
 * The receiver and the service as Android starts them, against a stored configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class BISComponentsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private BISServerStub server;

    @Before
    public void bootstrap() throws Exception {
        server = new BISServerStub(BISDetectorTest.API_KEY);
        // This detector is not used afterwards; what matters is the key and configuration it
        // leaves in storage for the detectors that the receiver and the service build.
        BISDetectorTest.bootstrapped(server, application, "{\"urlSingleEvent\":[\"" + server.url("/event") + "\"]}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void sendBluetoothState(int state) {
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Broadcasts are delivered on the main looper, so it is idled to run the receiver before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handleGeofenceIntent(Intent intent) {
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(BISGeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void bluetoothOnRangesBeaconsIntoReportsUntilBluetoothOff() throws Exception {
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());

        sendBluetoothState(BluetoothAdapter.STATE_ON);
        // Exactly one callback shows that the STATE_ON broadcast started one scan.
        assertEquals(1, scanner.getScanCallbacks().size());
        // -61 is the RSSI that the reported event must carry; the last argument is the result's
        // timestamp.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -61, 0);
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);

        // The poll waits up to 10 seconds because the report is posted from a networking thread.
        JSONObject event = new JSONObject(server.received.poll(10, TimeUnit.SECONDS)).getJSONObject("event");
        assertEquals("Beacon", event.getString("type"));
        assertEquals("00:11:22:33:44:55", event.getString("beaconAddress"));
        assertEquals(-61, event.getInt("rssi"));

        sendBluetoothState(BluetoothAdapter.STATE_OFF);
        // STATE_OFF must stop the scan even though the receiver builds a new detector, not the one
        // that started it.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void aGeofenceTransitionIsReportedWithItsDirectionAndLocation() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // Transition 2 must come out as direction Exit, and the triggering location's coordinates
        // must reach the event.
        handleGeofenceIntent(new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", 2)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>()));

        JSONObject event = new JSONObject(server.received.poll(10, TimeUnit.SECONDS)).getJSONObject("event");
        assertEquals("GeoFence", event.getString("type"));
        assertEquals("Exit", event.getString("direction"));
        assertEquals(2.35, event.getJSONObject("location").getDouble("longitude"), 1e-9);
    }

    @Test
    public void aGeofenceErrorSendsNothing() throws Exception {
        // An intent carrying an error code must produce no report; a null from the 2-second poll
        // shows that nothing arrived in that time.
        handleGeofenceIntent(new Intent().putExtra("gms_error_code", 1000));

        assertNull(server.received.poll(2, TimeUnit.SECONDS));
    }
}
