/*
 * Holds one observation, a geofence transition or a beacon sighting, with the app's state and an
 * optional location, and turns it into the JSON object that the networking code posts. The
 * timestamp is taken when the object is built, not when it is sent.
 */
package com.talnodor.android.beacon.detector;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thing that the detector saw, as it is reported to the server.
 */
public class BISCollectionEvent {
    public enum BISCollectionEventType { GeoFence, Beacon }

    public enum BISCollectionEventDirection { None, Enter, Exit, Dwell }

    public enum BISApplicationState { Foreground, Background }

    public final BISCollectionEventType type;
    public final BISApplicationState applicationState;
    public final BISCollectionEventDirection direction;
    public final Location location;
    public final long timestamp = System.currentTimeMillis();
    // Set for a Beacon event only: the beacon's address and signal strength.
    public String beaconAddress;
    public Integer rssi;

    public BISCollectionEvent(Context context, BISCollectionEventType type, BISApplicationState applicationState,
                              BISCollectionEventDirection direction, Location location) {
        this.type = type;
        this.applicationState = applicationState;
        this.direction = direction;
        this.location = location;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("direction", direction.name());
        json.put("applicationState", applicationState.name());
        json.put("timestamp", timestamp);
        // putOpt skips a null value, so a geofence event gets no beaconAddress or rssi key at all.
        json.putOpt("beaconAddress", beaconAddress);
        json.putOpt("rssi", rssi);
        // Beacon events are built with a null location, so their JSON has no location object.
        if (location != null) {
            JSONObject locationJson = new JSONObject();
            locationJson.put("latitude", location.getLatitude());
            locationJson.put("longitude", location.getLongitude());
            // Accuracy is the Location's own estimate, in meters.
            locationJson.put("accuracy", location.getAccuracy());
            json.put("location", locationJson);
        }
        return json;
    }
}
