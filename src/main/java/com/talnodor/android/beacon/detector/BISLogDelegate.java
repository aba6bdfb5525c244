package com.talnodor.android.beacon.detector;

/**
 * Receives the library's log messages when set as BISDetector.logDelegate.
 */
public interface BISLogDelegate {
    void onBISLog(int logLevel, String msg);
}
