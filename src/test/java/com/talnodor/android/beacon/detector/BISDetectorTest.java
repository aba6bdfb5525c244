/*
 * Tests bootstrap against a stub server: the configuration is fetched and then reused for an hour,
 * bootstrap fails with no key or when it is refused and nothing is stored, an outdated stored
 * configuration is the fallback, and device metadata goes out until a report that carries it
 * succeeds. The static helpers bootstrap and bootstrapped are also used by BISComponentsTest to
 * leave a key and configuration in storage.
 */
package com.talnodor.android.beacon.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bisserver.BISServerStub;

@RunWith(RobolectricTestRunner.class)
public class BISDetectorTest {
    /**
     * The stub is built with this key, and the tests expect it to refuse any other.
     */
    static final String API_KEY = "api-key";

    private BISServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new BISServerStub(API_KEY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the detector's bootstrap and tells whether it succeeded. */
    static boolean bootstrap(BISDetector detector) throws InterruptedException {
        // A blocking queue lets the test thread wait for a listener that may run on the networking
        // thread.
        final BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
        detector.bootstrap(new BISDetectorBootstrapListener() {
            @Override
            public void onBootstrapSuccess(BISDetector detector) {
                result.add(true);
            }

            @Override
            public void onBootstrapFailure() {
                result.add(false);
            }
        });
        // poll gives null after 10 seconds with no answer, and unboxing that null to boolean
        // throws, so a bootstrap that hangs fails the test.
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** A detector made from the context, given the server's key and URL and bootstrapped. */
    static BISDetector bootstrapped(BISServerStub server, Context context, String configuration) throws InterruptedException {
        // The stub must hold the configuration before the detector fetches it.
        server.configuration = configuration;
        BISDetector detector = new BISDetector(context);
        // configure only stores the key and the URL; nothing is fetched until bootstrap runs.
        detector.configure(API_KEY, server.url("/configuration"));
        assertTrue(bootstrap(detector));
        return detector;
    }

    @Test
    public void bootstrapFetchesTheServersConfigurationAndKeepsItForAnHour() throws Exception {
        String configuration = "{\"urlSingleEvent\":[\"" + server.url("/event") + "\"],\"bisData\":\"data-1\"}";
        BISDetector detector = bootstrapped(server, RuntimeEnvironment.getApplication(), configuration);

        // One request so far, because the first bootstrap found nothing stored.
        assertEquals(1, server.configurationRequests.get());
        assertEquals(Collections.singletonList(server.url("/event")), detector.getConfiguration().urlSingleEvent);
        assertTrue(detector.getConfiguration().urlBatchEvent.isEmpty());
        assertEquals("data-1", detector.getConfiguration().bisData);

        // A second detector within the hour uses the stored configuration with no request.
        BISDetector second = new BISDetector(RuntimeEnvironment.getApplication());
        assertTrue(bootstrap(second));
        // Still one request, so the second bootstrap read its configuration from storage.
        assertEquals(1, server.configurationRequests.get());
        assertEquals("data-1", second.getConfiguration().bisData);
    }

    @Test
    public void bootstrapFailsWithoutAKeyOrWhenRefusedWithNothingStored() throws Exception {
        BISDetector detector = new BISDetector(RuntimeEnvironment.getApplication());
        // With no key stored, bootstrap fails at once.
        assertFalse(bootstrap(detector));

        detector.configure("wrong-key", server.url("/configuration"));
        // The stub refuses the wrong key and storage holds no configuration, so there is nothing
        // to fall back on.
        assertFalse(bootstrap(detector));
        assertEquals(0, server.configurationRequests.get());
    }

    @Test
    public void aRefusedRequestFallsBackOnAnOutdatedStoredConfiguration() throws Exception {
        BISDetector detector = bootstrapped(server, RuntimeEnvironment.getApplication(), "{\"bisData\":\"stored\"}");
        // A stored time of 0 makes the configuration far older than an hour, which forces a
        // request.
        detector.storage.storeString(BISPersistentStorage.KEY_BIS_CONFIGURATION_MILLISECONDS_SINCE_LAST_STORED, "0");
        detector.configure("wrong-key", server.url("/configuration"));

        // That request is refused, and bootstrap still succeeds with the outdated stored JSON.
        assertTrue(bootstrap(detector));
        assertEquals("stored", detector.getConfiguration().bisData);
    }

    @Test
    public void deviceMetaDataIsStoredOnceAndSentUntilAReportCarryingItSucceeds() throws Exception {
        // Only a detector made from an Activity starts the device metadata collection.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BISDetector detector = bootstrapped(server, activity, "{\"urlSingleEvent\":[\"" + server.url("/event") + "\"]}");
        // Without a GL context the collection ends at the collector's timeout.
        for (int i = 0; i < 150 && !detector.storage.isDeviceMetaDataCollected(); i++) {
            // Idling the main looper lets the collector's UI-thread callback run and store the
            // data; the loop gives up after about 15 seconds (150 rounds of 100 ms).
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        JSONObject stored = new JSONObject(detector.storage.getDeviceMetaDataString());

        // The first report must carry the stored metadata unchanged.
        detector.getCollectionManager().triggerEvent(BISReportingManagerTest.event(detector, BISCollectionEvent.BISCollectionEventDirection.Enter));
        JSONObject sent = new JSONObject(server.received.poll(10, TimeUnit.SECONDS)).getJSONObject("deviceMetaData");
        assertEquals(stored.getJSONObject("info").toString(), sent.getJSONObject("info").toString());
        // The sent flag is set on the networking thread after the success status, so the test
        // waits for it before the next report.
        for (int i = 0; i < 100 && !detector.storage.isDeviceMetaDataSent(); i++) {
            Thread.sleep(100);
        }

        detector.getCollectionManager().triggerEvent(BISReportingManagerTest.event(detector, BISCollectionEvent.BISCollectionEventDirection.Exit));
        // Once the metadata is marked sent, later reports leave it out.
        assertFalse(new JSONObject(server.received.poll(10, TimeUnit.SECONDS)).has("deviceMetaData"));
    }
}
