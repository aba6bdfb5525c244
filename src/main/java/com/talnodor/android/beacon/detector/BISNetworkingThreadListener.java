package com.talnodor.android.beacon.detector;

/**
 * Answered once by a BISNetworkingThread, from that thread.
 */
public interface BISNetworkingThreadListener<T> {
    void onSuccess(T result);

    /**
     * t can be a BISException for a refused status, or a JSON or I/O failure.
     */
    void onError(Throwable t);
}
