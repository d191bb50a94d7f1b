/*
 * A peer list request or response whose JSON is an object holding one array, peers, with one
 * PeerListItem per element. Reading rebuilds the list in its order. A single malformed item fails
 * the whole message with a RuntimeException wrapping the JSONException.
 */
package com.obmerix.android.models;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A peer list request (type 8), which carries the asking peer itself, or a peer list response
 * (type 9), which carries the peers the sender knows.
 */
public class PeerListMessage extends JSONMessage {

    public List<PeerListItem> peers;

    /**
     * The type byte is passed on without any check.
     */
    public PeerListMessage(byte type, List<PeerListItem> peers) {
        super(type);
        this.peers = peers;
    }

    public PeerListMessage(byte[] data) {
        super(data);
    }

    public PeerListMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        try {
            JSONArray array = new JSONObject(messageJSON).getJSONArray("peers");
            peers = new ArrayList<PeerListItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                peers.add(new PeerListItem(array.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return this;
    }

    @Override
    public String toJSON() {
        try {
            JSONArray array = new JSONArray();
            // peers must not be null here, since the loop walks it directly; an empty list sends
            // an empty array.
            for (PeerListItem item : peers) {
                array.put(item.toJSON());
            }
            return new JSONObject().put("peers", array).toString();
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
}
