/*
 * Performs one authorized HTTP GET on a worker thread and reports the outcome to the inherited
 * listener. run builds the Authorization header from the detector, connects, and treats any status
 * other than 200 as an error. On 200 the body is read as UTF-8 text and passed to onSuccess.
 * Exceptions anywhere in the request go to onError, and cleanup always closes the stream and
 * disconnects.
 */
package com.talnodor.android.beacon.detector;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class BISNetworkingGetThread extends BISNetworkingThread<String> {
    public static final int STATUS_SUCCESS = 200;

    private static final String TAG = "BIS_NETWORK_REQUEST";
    private final String uri;
    private final BISDetector detector;

    public BISNetworkingGetThread(BISDetector detector, String uri) {
        this.detector = detector;
        this.uri = uri;
    }

    /**
     * Joins the lines without their terminators, so a body of "a\nb" comes back as "ab".
     */
    private String readStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        StringBuilder fullString = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            fullString.append(line);
        }

        return fullString.toString();
    }

    @Override
    public void run() {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            String authorizationHeader = BISNetworking.getAuthorizationHeader(detector);
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", authorizationHeader);
            // The connect and the read each time out after 30 seconds.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();

            // Any other code, including other 2xx values such as 204, ends the request here
            // without reading the body.
            if (responseCode != STATUS_SUCCESS) {
                if (listener != null) {
                    listener.onError(new BISException("Not found"));
                }
                Log.i(TAG, "STATUS_CODE is " + responseCode);
                return;
            }

            in = new BufferedInputStream(urlConnection.getInputStream());
            String json = readStream(in);
            if (listener != null) {
                listener.onSuccess(json);
            }
        } catch (Throwable e) {
            // Because Throwable is caught, runtime errors and errors such as out-of-memory also
            // reach the listener instead of ending the thread silently.
            if (listener != null) {
                listener.onError(e);
            }
        } finally {
            // Failures during cleanup go to the detector's reportCrash rather than the listener,
            // which has already been told the outcome.
            try {
                if (in != null) in.close();
                if (urlConnection != null) urlConnection.disconnect();
            } catch (Throwable e) {
                detector.reportCrash(e);
            }
        }
    }
}
