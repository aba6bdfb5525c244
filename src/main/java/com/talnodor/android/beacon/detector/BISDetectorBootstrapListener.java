package com.talnodor.android.beacon.detector;

/**
 * Told once how a BISDetector's bootstrap ended.
 */
public interface BISDetectorBootstrapListener {
    /**
     * Called after the detector's configuration and managers are set, possibly on a networking
     * thread.
     */
    void onBootstrapSuccess(BISDetector detector);

    void onBootstrapFailure();
}
