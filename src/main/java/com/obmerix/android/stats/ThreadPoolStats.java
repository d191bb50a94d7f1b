/*
 * Holds two thread pool counters and converts them as the nested pool object of
 * SocketControllerStats, under the keys active and size.
 */
package com.obmerix.android.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How busy a thread pool is.
 */
public class ThreadPoolStats {

    public int numActiveCount;
    public int numPoolSize;

    JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("active", numActiveCount).put("size", numPoolSize);
    }

    /**
     * Fills this object in place and returns it for chaining.
     */
    ThreadPoolStats fromJSONObject(JSONObject json) throws JSONException {
        numActiveCount = json.getInt("active");
        numPoolSize = json.getInt("size");
        return this;
    }
}
