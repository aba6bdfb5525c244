package com.talnodor.android.beacon.detector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's configuration: the URLs that take events one by one or in a batch (empty when
 * absent), and the opaque bisData that every report sends back.
 */
public class BISConfiguration {
    public final List<String> urlSingleEvent;
    public final List<String> urlBatchEvent;
    public final Object bisData;

    BISConfiguration(String json) throws JSONException {
        JSONObject configuration = new JSONObject(json);
        urlSingleEvent = urls(configuration.optJSONArray("urlSingleEvent"));
        urlBatchEvent = urls(configuration.optJSONArray("urlBatchEvent"));
        // Null when absent, and putOpt then leaves bisData out of every report.
        bisData = configuration.opt("bisData");
    }

    /**
     * A missing key gives null from optJSONArray and so an empty list, never null, which lets
     * callers test isEmpty().
     */
    private static List<String> urls(JSONArray array) throws JSONException {
        List<String> urls = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.getString(i));
        }
        return urls;
    }
}
