/*
 * Buffers collection events in a fixed ring of 1000 slots and uploads them through BISNetworking,
 * either one request per event or one batch request. Single mode takes precedence whenever
 * urlSingleEvent is non-empty. In both modes a failed upload is retried against the remaining URLs
 * until none are left, and an event leaves the ring only after an upload succeeds. The ring and
 * the in-flight set are both guarded by locking on the buffer array.
 */
package com.talnodor.android.beacon.detector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BISReportingManager {
    private final BISDetector detector;
    /**
     * Index of the next slot to write; once the ring has wrapped, it also points at the oldest
     * event.
     */
    private int bufferHead = 0;
    private int bufferSize = 1000;
    private BISCollectionEvent[] buffer;
    /**
     * Holds events whose single-event upload is in progress, so repeated scans do not send the
     * same event twice at once.
     */
    private final Set<BISCollectionEvent> eventsInFlight = new HashSet<>();
    /**
     * Set while a batch upload chain runs; later batch calls return at once until it is cleared.
     */
    private boolean isBatchReporting = false;

    public BISReportingManager(BISDetector detector) {
        this.detector = detector;
        buffer = new BISCollectionEvent[bufferSize];
    }

    public void addEvent(BISCollectionEvent event) {
        synchronized (buffer) {
            // When the ring is full, the oldest event is overwritten: with 1000 slots, the 1001st
            // add lands in slot 0 and drops whatever was there.
            buffer[bufferHead] = event;
            bufferHead = (bufferHead + 1) % bufferSize;
        }

        // When single-event URLs are configured, each add also re-sends every buffered event whose
        // report is not in flight.
        if (!detector.getConfiguration().urlSingleEvent.isEmpty()) {
            reportSingle(detector.getConfiguration().urlSingleEvent);
        }
    }

    public void report() {
        BISLog.d(getClass().getName(), "report()");
        if (!detector.getConfiguration().urlSingleEvent.isEmpty()) {
            reportSingle(detector.getConfiguration().urlSingleEvent);
        } else if (!detector.getConfiguration().urlBatchEvent.isEmpty()) {
            reportBatch(detector.getConfiguration().urlBatchEvent);
        }
    }

    private void reportSingle(List<String> urls) {
        // Walks from the oldest slot to the newest, skipping the events already in flight.
        synchronized (buffer) {
            for (int i=0; i < buffer.length; i++) {
                // Starts at bufferHead, so with bufferHead 3 the visit order is 3, 4, ..., 999, 0,
                // 1, 2.
                int tempBufferHead = (bufferHead + i) % bufferSize;
                BISCollectionEvent event = buffer[tempBufferHead];
                // Set.add returns false when the event is already in flight, which skips it.
                if (event == null || !eventsInFlight.add(event)) continue;
                reportSingleEvent(urls, event);
            }
        }
    }

    /**
     * Tries the first URL. On error it retries the same event with that URL removed, until the
     * list is empty; then the event is no longer in flight and waits for the next report.
     */
    private void reportSingleEvent(List<String> urls, BISCollectionEvent event) {
        if (urls.isEmpty()) {
            endFlight(event);
            return;
        }
        final String apiUrl = urls.get(0);

        // A null entry at the head of the list also ends the attempt, without trying later URLs.
        if (apiUrl == null) {
            endFlight(event);
            return;
        }
        
        BISNetworking.reportSingleEvent(detector, apiUrl, event, detector.getConfiguration().bisData, new BISNetworkingThreadListener<BISCollectionEvent>() {
            @Override
            public void onSuccess(BISCollectionEvent bisCollectionEvent) {
                removeEvent(bisCollectionEvent);
            }

            @Override
            public void onError(Throwable t) {
                BISLog.e(getClass().getName(), "reportSingleEvent(" + t.getMessage() + ")");
                // Drops every entry equal to the failed URL. For example, [A, B] becomes [B] and
                // then [], at which point the event is released for the next scan.
                List<String> newUrls = new ArrayList<>();
                for (String newUrl : urls) {
                    if (!newUrl.equals(apiUrl)) {
                        newUrls.add(newUrl);
                    }
                }
                reportSingleEvent(newUrls, event);
            }
        });
    }

    private void reportBatch(List<String> urls) {
        if (isBatchReporting) return;
        synchronized (buffer) {
            if (buffer.length <= 0) return;
            isBatchReporting = true;
            reportBatchEvent(urls, buffer);
        }
    }

    private void reportBatchEvent(List<String> urls, BISCollectionEvent[] events) {
        if (urls.isEmpty()) {
            isBatchReporting = false;
            return;
        }

        final String apiUrl = urls.get(0);
        if (apiUrl == null) {
            isBatchReporting = false;
            return;
        }

        // Copies the non-null events under the lock. The same array is passed again on retry, so a
        // retry sends whatever the ring holds by then.
        List<BISCollectionEvent> eventsList = new ArrayList<>();
        synchronized (events) {
            for (BISCollectionEvent event : events) {
                if (event != null) {
                    eventsList.add(event);
                }
            }
        }

        BISNetworking.reportBatchEvent(detector, apiUrl, eventsList, detector.getConfiguration().bisData, new BISNetworkingThreadListener<List<BISCollectionEvent>>() {
            @Override
            public void onSuccess(List<BISCollectionEvent> objects) {
                // Clears only the events the success callback passes in; all other slots keep
                // their events.
                for (BISCollectionEvent event : objects) {
                    removeEvent(event);
                }
                isBatchReporting = false;
            }

            @Override
            public void onError(Throwable t) {
                BISLog.e(getClass().getName(), "reportBatchEvent(" + t.getMessage() + ")");
                List<String> newUrls = new ArrayList<>();
                for (String newUrl : urls) {
                    if (!newUrl.equals(apiUrl)) {
                        newUrls.add(newUrl);
                    }
                }
                if (newUrls.isEmpty()) {
                    isBatchReporting = false;
                    BISLog.e(getClass().getName(), "Failed to report batch event.");
                } else {
                    reportBatchEvent(newUrls, events);
                }
            }
        });
    }

    private void removeEvent(BISCollectionEvent eventToDelete) {
        synchronized (buffer) {
            // Clears every slot that holds an equal event, so an event added more than once is
            // removed from all of its slots.
            for (int i = 0; i < buffer.length; i++) {
                BISCollectionEvent event = buffer[i];
                if (event == null) continue;
                if (event.equals(eventToDelete)) {
                    buffer[i] = null;
                }
            }
            eventsInFlight.remove(eventToDelete);
        }
    }

    /**
     * Takes the buffer lock so that releasing an event cannot interleave with a scan in
     * reportSingle.
     */
    private void endFlight(BISCollectionEvent event) {
        synchronized (buffer) {
            eventsInFlight.remove(event);
        }
    }

}
