/*
 * Reports the display's width and height in pixels and its x and y DPI as JSON, preferring the
 * full physical size over the app's usable area. It uses getRealMetrics on API 17 and above and
 * reflective getRawWidth and getRawHeight on API 14 to 16. When neither yields a value, it falls
 * back to getMetrics.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

class DisplayProperties {
    private static final String WIDTH_PIXELS = "widthPixels";
    private static final String HEIGHT_PIXELS = "heightPixels";
    private static final String X_DPI = "xDpi";
    private static final String Y_DPI = "yDpi";

    private static final String TAG = DisplayProperties.class.getName();

    public static JSONObject getProperties(Context context)
            throws JSONException {
        final DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int realWidth = -1;
        int realHeight = -1;

        // Fills metrics with the usable area first, so every API level has a fallback size.
        display.getMetrics(metrics);

        if (Build.VERSION.SDK_INT >= 17) {
            // Overwrites the same metrics object, so on these versions the DPI values reported
            // below also come from the real metrics.
            display.getRealMetrics(metrics);
            realWidth = metrics.widthPixels;
            realHeight = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth"),
                        mGetRawH = Display.class.getMethod("getRawHeight");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (NoSuchMethodException ignored) {
                // skip
            } catch (InvocationTargetException ignored) {
                // skip
            } catch (IllegalAccessException ignored) {
                // skip
            }
        }

        // -1 marks a failed or skipped lookup. For example, a missing method on API 14 leaves -1,
        // and the getMetrics size is used instead.
        if (realWidth == -1 || realHeight == -1) {
            realWidth = metrics.widthPixels;
            realHeight = metrics.heightPixels;
        }

        final JSONObject props = new JSONObject();
        props.put(WIDTH_PIXELS, realWidth);
        props.put(HEIGHT_PIXELS, realHeight);
        props.put(X_DPI, metrics.xdpi);
        props.put(Y_DPI, metrics.ydpi);

        return props;
    }

}
