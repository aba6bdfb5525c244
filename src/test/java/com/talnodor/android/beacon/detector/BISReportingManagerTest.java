/*
 * Checks how a bootstrapped BISDetector sends GeoFence events to a local BISServerStub, by reading
 * the POST bodies the stub queues. Each test starts a fresh stub and builds a configuration whose
 * URLs point at it. It bootstraps a detector with that configuration, triggers or adds events,
 * then waits on the stub's received queue. The stub answers 404 for unknown paths and 401 for a
 * wrong Authorization key, and the failover and retry tests use these as failing URLs.
 */
package com.talnodor.android.beacon.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bisserver.BISServerStub;

@RunWith(RobolectricTestRunner.class)
public class BISReportingManagerTest {
    /**
     * A new stub is made before each test, so its received queue holds only that test's reports.
     */
    private BISServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new BISServerStub(BISDetectorTest.API_KEY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private BISDetector bootstrapped(String urls) throws InterruptedException {
        return BISDetectorTest.bootstrapped(server, RuntimeEnvironment.getApplication(),
                "{" + urls.replace("SERVER", server.url("")) + ",\"bisData\":{\"session\":7}}");
    }

    static BISCollectionEvent event(BISDetector detector, BISCollectionEvent.BISCollectionEventDirection direction) {
        // Fixed coordinates let the reported latitude be compared exactly.
        Location location = new Location("gps");
        location.setLatitude(53.35);
        location.setLongitude(-6.26);
        return new BISCollectionEvent(detector.getContext(), BISCollectionEvent.BISCollectionEventType.GeoFence,
                detector.applicationState, direction, location);
    }

    private JSONObject nextReport(long seconds) throws Exception {
        // Blocks for up to the given seconds for the next body POSTed to /event or /batch; null
        // means none arrived in that time.
        String body = server.received.poll(seconds, TimeUnit.SECONDS);
        return body == null ? null : new JSONObject(body);
    }

    @Test
    public void aTriggeredEventIsPostedToTheSingleEventUrl() throws Exception {
        BISDetector detector = bootstrapped("\"urlSingleEvent\":[\"SERVER/event\"],\"urlBatchEvent\":[\"SERVER/batch\"]");
        detector.getCollectionManager().triggerEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Enter));

        JSONObject report = nextReport(10);
        // The configuration's bisData travels with each single event, next to the event object.
        assertEquals(7, report.getJSONObject("bisData").getInt("session"));
        JSONObject event = report.getJSONObject("event");
        assertEquals("GeoFence", event.getString("type"));
        assertEquals("Enter", event.getString("direction"));
        // The state comes from detector.applicationState at the moment the event is built.
        assertEquals("Foreground", event.getString("applicationState"));
        assertEquals(53.35, event.getJSONObject("location").getDouble("latitude"), 1e-9);
    }

    @Test
    public void withOnlyBatchUrlsTheBufferGoesOutAsOneBatch() throws Exception {
        BISDetector detector = bootstrapped("\"urlBatchEvent\":[\"SERVER/batch\"]");
        // addEvent only buffers Enter. Triggering Exit then sends the buffer, so both events
        // arrive in one body in the order they were added.
        detector.getReportingManager().addEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Enter));
        detector.getCollectionManager().triggerEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Exit));

        JSONObject report = nextReport(10);
        assertEquals(7, report.getJSONObject("bisData").getInt("session"));
        JSONArray events = report.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("Enter", events.getJSONObject(0).getString("direction"));
        assertEquals("Exit", events.getJSONObject(1).getString("direction"));
    }

    @Test
    public void anEventInFlightIsNotPostedAgainByTheNextAdd() throws Exception {
        BISDetector detector = bootstrapped("\"urlSingleEvent\":[\"SERVER/event\"]");
        detector.getCollectionManager().triggerEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Enter));
        detector.getCollectionManager().triggerEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Exit));

        nextReport(10);
        nextReport(10);
        // Two triggers must give exactly two reports. A third 2 s wait must come back empty, which
        // shows the first event was not sent again with the second.
        assertNull(nextReport(2));
    }

    @Test
    public void aFailedSingleEventUrlFallsOverToTheNext() throws Exception {
        // The stub answers /missing with 404, so the report can only arrive through the second
        // URL.
        BISDetector detector = bootstrapped("\"urlSingleEvent\":[\"SERVER/missing\",\"SERVER/event\"]");
        detector.getCollectionManager().triggerEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Dwell));

        assertEquals("Dwell", nextReport(10).getJSONObject("event").getString("direction"));
    }

    @Test
    public void whenEveryBatchUrlFailsTheEventsWaitForTheNextReport() throws Exception {
        BISDetector detector = bootstrapped("\"urlBatchEvent\":[\"SERVER/missing\",\"SERVER/batch\"]");
        // With a wrong key the stub answers 401 on every path, so both batch URLs fail and the
        // Exit event stays buffered.
        detector.configure("wrong-key", server.url("/configuration"));
        detector.getCollectionManager().triggerEvent(event(detector, BISCollectionEvent.BISCollectionEventDirection.Exit));
        assertNull(nextReport(2));

        // After the key is restored, report() sends the buffer. /missing still fails with 404, so
        // the Exit arrives through /batch as the first of the events.
        detector.configure(BISDetectorTest.API_KEY, server.url("/configuration"));
        detector.getReportingManager().report();
        assertEquals("Exit", nextReport(10).getJSONArray("events").getJSONObject(0).getString("direction"));
    }
}
