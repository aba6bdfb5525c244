/*
 * Builds event reports and POSTs them to the server, one event or a batch per request, each on its
 * own BISNetworkingThread. Both entry points feed postEvents, which turns the events into JSON,
 * adds the opaque bisData and the stored device metadata when that is still unsent, and sends the
 * body with the stored API key as the Authorization header. The listener is called from the worker
 * thread, not the caller's.
 */
package com.talnodor.android.beacon.detector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * The library's requests to its server, each sent on a BISNetworkingThread of its own.
 */
class BISNetworking {

    /**
     * The stored API key is sent as it is, with no scheme prefix.
     */
    static String getAuthorizationHeader(BISDetector detector) {
        return detector.storage.getString(BISPersistentStorage.KEY_APIKEY);
    }

    static void reportSingleEvent(BISDetector detector, String url, BISCollectionEvent event, Object bisData,
                                  BISNetworkingThreadListener<BISCollectionEvent> listener) {
        // The listener gets back the same event it was given, so the caller knows which report
        // finished.
        postEvents(detector, url, Collections.singletonList(event), false, bisData, event, listener);
    }

    static void reportBatchEvent(BISDetector detector, String url, List<BISCollectionEvent> events, Object bisData,
                                 BISNetworkingThreadListener<List<BISCollectionEvent>> listener) {
        // Here the result handed back is the list of events itself.
        postEvents(detector, url, events, true, bisData, events, listener);
    }

    /**
     * POSTs the events with bisData, and with the stored device metadata until a report that
     * carries it succeeds. Status 200 hands the result to the listener; anything else is an error.
     */
    private static <T> void postEvents(final BISDetector detector, final String url, final List<BISCollectionEvent> events,
                                       final boolean batch, final Object bisData, final T result,
                                       BISNetworkingThreadListener<T> listener) {
        BISNetworkingThread<T> thread = new BISNetworkingThread<T>() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    JSONArray eventsJson = new JSONArray();
                    for (BISCollectionEvent event : events) {
                        eventsJson.put(event.toJSON());
                    }
                    JSONObject body = new JSONObject();
                    // A single report puts its one event object under "event"; a batch puts the
                    // whole array under "events", for example {"events":[{...},{...}]} for two
                    // events.
                    body.put(batch ? "events" : "event", batch ? eventsJson : eventsJson.get(0));
                    body.putOpt("bisData", bisData);
                    // The metadata is read once per request, before sending, so a report that
                    // started before another one marked it sent still carries it.
                    String deviceMetaData = detector.storage.isDeviceMetaDataSent() ? null : detector.storage.getDeviceMetaDataString();
                    if (deviceMetaData != null) {
                        // The stored string is parsed back into an object so that it nests as JSON
                        // rather than as a quoted string.
                        body.put("deviceMetaData", new JSONObject(deviceMetaData));
                    }

                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Authorization", getAuthorizationHeader(detector));
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode blocks until the server answers, and the 30-second read
                    // timeout bounds that wait.
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode != BISNetworkingGetThread.STATUS_SUCCESS) {
                        throw new BISException("STATUS_CODE is " + responseCode);
                    }
                    // The metadata is marked sent only after a success status, so a failed report
                    // leaves it to go out with a later one.
                    if (deviceMetaData != null) {
                        detector.storage.setDeviceMetaDataSent(true);
                    }
                    listener.onSuccess(result);
                } catch (Throwable t) {
                    listener.onError(t);
                } finally {
                    // The connection is released on success and on failure; it stays null when
                    // building the body failed before a connection was opened.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        };
        thread.listener = listener;
        thread.start();
    }
}
