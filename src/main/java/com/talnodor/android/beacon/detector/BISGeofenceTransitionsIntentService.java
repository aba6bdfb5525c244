/*
 * Handles geofence transition intents on the IntentService worker thread and turns each into a
 * collection event. The intent is parsed into a GeofencingEvent, and an error ends handling before
 * any detector exists. Otherwise a detector is bootstrapped, and on success the transition type is
 * mapped to an enter, exit or dwell direction. That direction is combined with the detector's
 * application state and the triggering location into a GeoFence collection event, which is handed
 * to the collection manager's triggerEvent.
 */
package com.talnodor.android.beacon.detector;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 *
 * Receives geofence transitions and reports them as collection events to the BISCollectionManager.
 *
 */
public class BISGeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitionsIS";
    public static final String INTENT = "BISGeofenceTransitionsIntentService";

    public BISGeofenceTransitionsIntentService() {
        // The name passed to IntentService is used for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Declared outside the try so the catch can reach it; if the failure happens before
        // construction, for example while parsing the intent, it stays null and the crash goes
        // unreported.
        BISDetector detector = null;

        try {

            // read the intent for geofence information
            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // Test that there's no error
            if ( geofencingEvent.hasError() ) {
                String errorMessage = "Geofence error: " + geofencingEvent.getErrorCode();
                Log.e(TAG, errorMessage);
                // Returning here means no detector is created and no event is recorded for this
                // intent.
                return;
            }

            //
            // bootstrap the detector process
            //
            detector = new BISDetector(getApplicationContext());
            // Labels which entry point created this detector instance.
            detector.contextDescription = "GeoFence";
            detector.bootstrap(new BISDetectorBootstrapListener() {

                @Override
                public void onBootstrapSuccess(BISDetector detector) {
                    BISCollectionManager theManager = detector.getCollectionManager();
                    // Without a collection manager the transition is dropped and no event is
                    // created.
                    if ( theManager != null ) {

                        // Stays None when the transition code matches none of the three cases
                        // below, and the event is still sent with that direction.
                        BISCollectionEvent.BISCollectionEventDirection direction = BISCollectionEvent.BISCollectionEventDirection.None;
                        // Get the transition type.
                        int geofenceTransition = geofencingEvent.getGeofenceTransition();
                        // For example, GEOFENCE_TRANSITION_EXIT maps to Exit.
                        switch ( geofenceTransition ) {
                        case Geofence.GEOFENCE_TRANSITION_ENTER:
                            BISLog.d(TAG, "GEOFENCE_TRANSITION_ENTER");
                            direction = BISCollectionEvent.BISCollectionEventDirection.Enter;
                            break;
                        case Geofence.GEOFENCE_TRANSITION_EXIT:
                            BISLog.d(TAG, "GEOFENCE_TRANSITION_EXIT");
                            direction = BISCollectionEvent.BISCollectionEventDirection.Exit;
                            break;
                        case Geofence.GEOFENCE_TRANSITION_DWELL:
                            BISLog.d(TAG, "GEOFENCE_TRANSITION_DWELL");
                            direction = BISCollectionEvent.BISCollectionEventDirection.Dwell;
                            break;
                        }

                        // create a collection event
                        BISCollectionEvent collectionEvent = new BISCollectionEvent(detector.getContext(),
                                                                                    BISCollectionEvent.BISCollectionEventType.GeoFence,
                                                                                    detector.applicationState,
                                                                                    direction,
                                                                                    geofencingEvent.getTriggeringLocation());
                        // process event
                        theManager.triggerEvent(collectionEvent);
                    }
                }

                @Override
                public void onBootstrapFailure() {
                    Log.d(TAG, "Bootstrap failed.");
                }
            });
        }
        catch(Throwable throwable) {
            // Only a detector that was constructed can report the crash.
            if ( detector != null ) {
                detector.reportCrash(throwable);
            }
        }
    }
}
