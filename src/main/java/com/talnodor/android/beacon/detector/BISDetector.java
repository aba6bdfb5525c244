package com.talnodor.android.beacon.detector;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.talnodor.android.beacon.detector.deviceatlas.DataCollector;
import com.talnodor.android.beacon.detector.deviceatlas.HandleDataCallback;

import org.json.JSONException;

/**
 * The library's entry point. The app gives its API key and the configuration URL once with
 * configure(); every detector, those that the receiver and the service build included, then
 * bootstraps from what is stored.
 */
public class BISDetector {
    private static final String TAG = "BIS_DETECTOR";
    // A stored configuration younger than this is used with no request.
    private static final long CONFIGURATION_MAX_AGE_MILLISECONDS = 60 * 60 * 1000;

    public static BISLogDelegate logDelegate;

    /**
     * Labels the crash logs written by reportCrash.
     */
    public String contextDescription;
    // Whether the app was in the foreground or the background when the detector was made.
    public final BISCollectionEvent.BISApplicationState applicationState;

    final BISPersistentStorage storage;
    private final Context context;
    private BISConfiguration configuration;
    private BISReportingManager reportingManager;
    private BISCollectionManager collectionManager;

    public BISDetector(Context context) {
        this.context = context;
        storage = new BISPersistentStorage(context);

        // Fills in this process's importance at this moment, so a detector that the receiver or
        // service makes while no activity is shown reports Background.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        applicationState = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ? BISCollectionEvent.BISApplicationState.Foreground
                : BISCollectionEvent.BISApplicationState.Background;

        // The device's properties are collected once, from the first detector made from an Activity.
        if (context instanceof Activity && !storage.isDeviceMetaDataCollected()) {
            // The JSON is stored before the flag is set, so the flag never claims data that is not
            // stored. Until the callback runs, each new detector made from an Activity starts
            // another collection.
            new DataCollector((Activity) context, new HandleDataCallback() {
                @Override
                public void handleData(String json) {
                    storage.storeDeviceMetaData(json);
                    storage.setDeviceMetaDataCollected(true);
                }
            });
        }
    }

    /**
     * Stores the app's API key and the URL of the server's configuration.
     */
    public void configure(String apiKey, String configurationUrl) {
        storage.storeString(BISPersistentStorage.KEY_APIKEY, apiKey);
        storage.storeString(BISPersistentStorage.KEY_CONFIGURATION_URL, configurationUrl);
    }

    /**
     * Uses the stored configuration while it is fresh, else fetches it; a failed fetch falls back
     * on the stored one. The listener is called once, from the fetching thread when there is one.
     */
    public void bootstrap(final BISDetectorBootstrapListener listener) {
        String configurationUrl = storage.getString(BISPersistentStorage.KEY_CONFIGURATION_URL);
        // With the key or the URL missing, the listener fails at once on the calling thread, and
        // no request is made.
        if (storage.getString(BISPersistentStorage.KEY_APIKEY) == null || configurationUrl == null) {
            listener.onBootstrapFailure();
            return;
        }

        // Read before the request so that onError can fall back on it whatever its age.
        final String storedJson = storage.getString(BISPersistentStorage.KEY_BIS_CONFIGURATION_JSON);
        String storedMilliseconds = storage.getString(BISPersistentStorage.KEY_BIS_CONFIGURATION_MILLISECONDS_SINCE_LAST_STORED);
        // Age is now minus the stored time. For example, a configuration stored 30 minutes ago
        // gives 1,800,000 < 3,600,000 and is used as it is.
        if (storedJson != null && storedMilliseconds != null
                && System.currentTimeMillis() - Long.parseLong(storedMilliseconds) < CONFIGURATION_MAX_AGE_MILLISECONDS) {
            start(storedJson, listener);
            return;
        }

        BISNetworkingGetThread request = new BISNetworkingGetThread(this, configurationUrl);
        request.listener = new BISNetworkingThreadListener<String>() {
            @Override
            public void onSuccess(String json) {
                storage.storeString(BISPersistentStorage.KEY_BIS_CONFIGURATION_JSON, json);
                // The fetch time is stored, which restarts the hour.
                storage.storeString(BISPersistentStorage.KEY_BIS_CONFIGURATION_MILLISECONDS_SINCE_LAST_STORED,
                        String.valueOf(System.currentTimeMillis()));
                start(json, listener);
            }

            @Override
            public void onError(Throwable t) {
                BISLog.e(TAG, "bootstrap(" + t.getMessage() + ")");
                if (storedJson != null) {
                    start(storedJson, listener);
                } else {
                    listener.onBootstrapFailure();
                }
            }
        };
        request.start();
    }

    /**
     * The configuration is set first, then the managers, then the listener is told, so
     * onBootstrapSuccess sees a complete detector. JSON that doesn't parse goes to reportCrash,
     * fails the bootstrap and leaves the managers as they were.
     */
    private void start(String json, BISDetectorBootstrapListener listener) {
        try {
            configuration = new BISConfiguration(json);
        } catch (JSONException e) {
            reportCrash(e);
            listener.onBootstrapFailure();
            return;
        }
        reportingManager = new BISReportingManager(this);
        collectionManager = new BISCollectionManager(this);
        listener.onBootstrapSuccess(this);
    }

    public void reportCrash(Throwable throwable) {
        Log.e(TAG, "Crash in " + contextDescription, throwable);
    }

    public Context getContext() {
        return context;
    }

    public BISConfiguration getConfiguration() {
        return configuration;
    }

    public BISCollectionManager getCollectionManager() {
        return collectionManager;
    }

    BISReportingManager getReportingManager() {
        return reportingManager;
    }
}
