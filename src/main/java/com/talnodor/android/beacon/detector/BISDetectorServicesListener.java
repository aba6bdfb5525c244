/*
 * Handles broadcasts and acts only on Bluetooth adapter state changes: each such broadcast creates
 * a fresh detector, bootstraps it, and once bootstrap reports success starts ranging on the
 * collection manager when Bluetooth turned on or stops it when Bluetooth turned off.
 */
package com.talnodor.android.beacon.detector;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver for BIS to detect events
 * Currently used to detect Bluetooth state changes
 *
 *
 */
public class BISDetectorServicesListener extends BroadcastReceiver {

    private static final String TAG = "BIS_LISTENER";

    public BISDetectorServicesListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        BISLog.i(TAG, "Intent action: " + action);

        // Any other action is only logged above and otherwise ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            // A missing extra yields BluetoothAdapter.ERROR, which matches neither case in the
            // switch, so nothing is started or stopped; the same holds for the turning-on and
            // turning-off states.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            BISDetector detector = new BISDetector(context);
            // Labels which entry point created this detector instance.
            detector.contextDescription = "BISDetectorServicesListener";
            try {
                detector.bootstrap(new BISDetectorBootstrapListener() {
                    @Override
                    public void onBootstrapSuccess(BISDetector detector) {
                        // if the collection manager is available, start or stop ranging with the Bluetooth state
                        BISCollectionManager collectionManager = detector.getCollectionManager();
                        // Without a collection manager the state change is dropped.
                        if ( collectionManager != null ) {
                            switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                collectionManager.startRanging();
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                collectionManager.stopRanging();
                                break;
                            }
                        }
                    }
                    @Override
                    public void onBootstrapFailure() {
                        Log.d(TAG, "Bootstrap failed.");
                    }
                });
            }
            catch(Throwable throwable) {
                // The detector is assigned before the try, so it can always be used to report the
                // failure here.
                detector.reportCrash(throwable);
            }
        }
    }
}
