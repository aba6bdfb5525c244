package com.talnodor.android.beacon.detector;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Turns what the detector sees into collection events and hands them to its reporting manager.
 */
public class BISCollectionManager {
    private static final String TAG = "BIS_COLLECTION";

    // The receiver builds a fresh detector for every broadcast, so the running scan's callback is
    // kept once per process, for whichever detector stops it.
    private static ScanCallback scanCallback;

    private final BISDetector detector;

    BISCollectionManager(BISDetector detector) {
        this.detector = detector;
    }

    /**
     * With single-event URLs, addEvent posts the event itself; with only batch URLs, the buffer
     * goes out as one batch.
     */
    public void triggerEvent(BISCollectionEvent event) {
        BISReportingManager reportingManager = detector.getReportingManager();
        reportingManager.addEvent(event);
        if (detector.getConfiguration().urlSingleEvent.isEmpty()) {
            reportingManager.report();
        }
    }

    /**
     * Starts a Bluetooth LE scan unless one runs; each beacon seen becomes a Beacon event.
     */
    public void startRanging() {
        // The lock is on the class because scanCallback is static and shared by every manager.
        // Without it, two broadcasts could both see null and start two scans, and stopRanging
        // could stop only one of them.
        synchronized (BISCollectionManager.class) {
            BluetoothLeScanner scanner = getScanner();
            // With Bluetooth off there is no scanner, and with a callback set a scan already runs,
            // so repeated STATE_ON broadcasts start one scan only.
            if (scanner == null || scanCallback != null) return;
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The callback keeps this manager's detector, so its events use that
                    // detector's configuration and applicationState even after a later detector's
                    // manager has taken over.
                    BISCollectionEvent event = new BISCollectionEvent(detector.getContext(),
                            BISCollectionEvent.BISCollectionEventType.Beacon, detector.applicationState,
                            BISCollectionEvent.BISCollectionEventDirection.None, null);
                    event.beaconAddress = result.getDevice().getAddress();
                    event.rssi = result.getRssi();
                    triggerEvent(event);
                }
            };
            BISLog.i(TAG, "startRanging()");
            scanner.startScan(scanCallback);
        }
    }

    /**
     * Stops the scan that startRanging started, whichever detector's manager that was.
     */
    public void stopRanging() {
        synchronized (BISCollectionManager.class) {
            if (scanCallback == null) return;
            BluetoothLeScanner scanner = getScanner();
            // With Bluetooth already off there is no scanner, and the scan has ended with it.
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            BISLog.i(TAG, "stopRanging()");
            // Cleared even when there was no scanner to stop, so that the next startRanging can
            // start a new scan.
            scanCallback = null;
        }
    }

    /**
     * Gives null while Bluetooth is off; both callers hold the class lock.
     */
    private BluetoothLeScanner getScanner() {
        BluetoothManager bluetoothManager = (BluetoothManager) detector.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().getBluetoothLeScanner();
    }
}
