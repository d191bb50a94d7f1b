/*
 * Holds a socket controller's counters and converts them to and from JSON text with the keys
 * active and sockets, plus an optional pool object.
 */
package com.obmerix.android.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How many sockets a socket controller holds, and how busy its pool is.
 */
public class SocketControllerStats {

    public int numActiveSockets;
    public int numSockets;
    public ThreadPoolStats threadPoolStats;

    public String toJSON() {
        try {
            JSONObject json = new JSONObject().put("active", numActiveSockets).put("sockets", numSockets);
            // The pool key is left out when there are no pool stats, and fromJSON turns its
            // absence back into null.
            if (threadPoolStats != null) {
                json.put("pool", threadPoolStats.toJSONObject());
            }
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills this object and returns it. A missing active or sockets key throws a RuntimeException
     * that wraps the JSONException.
     */
    public SocketControllerStats fromJSON(String text) {
        try {
            JSONObject json = new JSONObject(text);
            numActiveSockets = json.getInt("active");
            numSockets = json.getInt("sockets");
            threadPoolStats = json.has("pool") ? new ThreadPoolStats().fromJSONObject(json.getJSONObject("pool")) : null;
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
