/*
 * A checked exception with only a message, thrown for refused requests.
 */
package com.talnodor.android.beacon.detector;

public class BISException extends Exception {
    public BISException(String message) {
        super(message);
    }
}
