/*
 * Collects device properties in the background and delivers them once, as a JSON string, on the UI
 * thread. The constructor starts collection at once: a new thread submits a DataCollectorTask,
 * which is given this collector, to a single-thread executor and waits up to TIMEOUT_SEC for it.
 * Results and error strings gather in allData under its own lock. When the wait ends, whether by
 * completion, timeout or failure, the data is wrapped with the version, date and app name and
 * passed to handleData.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.app.Activity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollector {
    private static final String TAG = DataCollector.class.getName();

    //Timeout for loading properties
    private static final long TIMEOUT_SEC = 10;
    /**
     * Written to info.version in the final JSON.
     */
    private static final String VERSION_NUM = "0.2";


    /**
     * Format for timestamps in json output.
     */
    private final static DateFormat DATE_FORMAT;

    static {
        // Minute precision, formatted in UTC, so the offset is always written as +0000.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Collected properties and errors.
     */
    private JSONObject allData = new JSONObject();
    private HandleDataCallback callback;

    private Activity activityContext = null;

    /**
     * Collection begins before the constructor returns, and callback is later invoked on the UI
     * thread of the given activity.
     */
    public DataCollector(Activity context, final HandleDataCallback callback) {
        this.activityContext = context;
        this.callback = callback;

        collectStats();
    }

    /*
    Collect device attributes on a background thread with a timeout
     */
    private void collectStats() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Future<?> dataResult = executor.submit(new DataCollectorTask(activityContext, DataCollector.this));
                    try {
                        // Blocks this helper thread, not the caller, for at most TIMEOUT_SEC
                        // seconds.
                        dataResult.get(TIMEOUT_SEC, TimeUnit.SECONDS);
                    } catch (TimeoutException | InterruptedException | ExecutionException e) {
                        // cancel(true) interrupts the task if it is still running; the failure is
                        // then recorded as an entry in errors.
                        dataResult.cancel(true);
                        DataCollector.this.addError(prepareException(e));
                    } finally {
                        // Runs on every outcome, so the callback fires once with whatever was
                        // collected before the wait ended. If the thread cannot be started at all,
                        // the exception is swallowed and no callback happens.
                        executor.shutdownNow();
                        doCallback();
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Do nothing.
        }
    }

    /**
     * Adds properties to result object.
     */
    protected void addProperties(String key, Object props) {
        try {
            synchronized (allData) {
                allData.put(key, props);
            }
        } catch (JSONException ex) {
            addError(ex.toString());
        }
    }

    /**
     * Adds error string to array.
     */
    protected void addError(String err) {
        if (err == null) return;

        synchronized (allData) {
            try {
                JSONArray errors;
                // The errors array is created on the first error and appended to afterwards, under
                // the same lock that guards property writes.
                if (allData.has(ERRORS)) {
                    errors = allData.getJSONArray(ERRORS);
                } else {
                    errors = new JSONArray();
                }
                errors.put(err);
                allData.put(ERRORS, errors);
            } catch (JSONException ex) {
                // Do nothing
            }
        }
    }


    /**
     * Takes exception and returns text summary.
     */
    private String prepareException(Throwable t) {
        try {
            // Go down to the root cause
            int count = 0;
            // Follows the cause chain toward the root, stopping after 50 steps so that a cyclic
            // chain cannot loop forever.
            while (t.getCause() != null && count < 50) {
                t = t.getCause();
                count++;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(t.toString()).append(" - ");

            final String packageName = getClass().getPackage().getName();
            for (StackTraceElement st : t.getStackTrace()) {
                final String className = st.getClassName();

                // Appends only the first frame from this package, with the package prefix removed,
                // giving for example "java.io.IOException: x - Foo.bar(42)".
                if (className.startsWith(packageName)) {
                    sb.append(className.substring(packageName.length() + 1))
                            .append(".")
                            .append(st.getMethodName())
                            .append("(")
                            .append(st.getLineNumber())
                            .append(")");
                    break;
                }
            }

            return sb.toString();
        } catch (Exception ignored) {
            // Falls back to the message of t as reached so far, which may be null; addError
            // ignores a null string.
            return t.getMessage();
        }
    }


    private static final String VERSION = "version";
    private static final String DATE = "date";
    private static final String SOURCE = "source";
    public static final String INFO = "info";

    public static final String DATA = "data";
    private static final String ERRORS = "errors";

    /**
     * Passes json string to calling activity.
     */
    private void doCallback() {
        // The JSON is built on the background thread; only the handleData call is posted to the UI
        // thread.
        final String toReturn = prepareFinalJsonStr();
        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                callback.handleData(toReturn);
            }
        });
    }

    /**
     * Prepares final result.
     */
    private String prepareFinalJsonStr() {
        synchronized (allData) {
            // Stays empty if any JSON put fails.
            String jsonStr = "";
            try {
                JSONObject info = new JSONObject();
                info.put(VERSION, VERSION_NUM);
                info.put(DATE, DATE_FORMAT.format(new Date()));
                info.put(SOURCE, getAppName());

                // The final shape is {"info": {"version", "date", "source"}, "data": allData},
                // with the errors array inside data.
                JSONObject all = new JSONObject();
                all.put(INFO, info);
                all.put(DATA, allData);

                jsonStr = all.toString();
            } catch (JSONException ignored) {
                // Do nothing
            }
            return jsonStr;
        }
    }

    /**
     * Returns the name of running app.
     */
    private String getAppName() {
        return activityContext.getApplicationInfo()
                .loadLabel(activityContext.getPackageManager()).toString();
    }

}
