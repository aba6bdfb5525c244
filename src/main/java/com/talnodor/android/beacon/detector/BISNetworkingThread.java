package com.talnodor.android.beacon.detector;

/**
 * A request that runs on its own thread and answers its listener, when one is set.
 */
class BISNetworkingThread<T> extends Thread {
    /**
     * Set before start(), so that run() sees it.
     */
    public BISNetworkingThreadListener<T> listener;
}
