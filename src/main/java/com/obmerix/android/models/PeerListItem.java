/*
 * A flat, JSON-ready copy of a Peer's fields, used when peers are relayed, and Peer(PeerListItem)
 * turns it back into a Peer. As with Peer, identity is the UUID alone. In JSON each field has a
 * short key. An absent address leaves out its port as well, and reading treats a missing address,
 * port or firewall flag as null, 0 or false.
 */
package com.obmerix.android.models;

import com.obmerix.android.util.ByteUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A peer as peer lists, search results and Altamira carry it.
 */
public class PeerListItem {

    public byte[] uuid;
    public String nickname;
    public int numSharedFiles;
    public InetAddress innerAddress;
    public int innerPort;
    public InetAddress outerAddress;
    public int outerPort;
    public double latitude;
    public double longitude;
    public boolean isFirewalled;

    public PeerListItem(Peer peer) {
        uuid = peer.getUUID();
        nickname = peer.getNickname();
        numSharedFiles = peer.getNumSharedFiles();
        innerAddress = peer.address.innerInetAddress;
        innerPort = peer.address.innerListeningPort;
        outerAddress = peer.address.outerInetAddress;
        outerPort = peer.address.outerListeningPort;
        latitude = peer.getLocation().latitude;
        longitude = peer.getLocation().longitude;
        isFirewalled = peer.isFirewalled;
    }

    /**
     * The UUID, nickname, file count, latitude and longitude are required; if any of them is
     * missing a JSONException is thrown.
     */
    public PeerListItem(JSONObject json) throws JSONException {
        uuid = ByteUtils.safeStringToByteArray(json.getString("u"));
        nickname = json.getString("n");
        numSharedFiles = json.getInt("f");
        innerAddress = address(json.optString("ia", null));
        innerPort = json.optInt("ip");
        outerAddress = address(json.optString("oa", null));
        outerPort = json.optInt("op");
        latitude = json.getDouble("la");
        longitude = json.getDouble("lo");
        isFirewalled = json.optBoolean("fw");
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("u", ByteUtils.byteArrayToSafeString(uuid));
        json.put("n", nickname);
        json.put("f", numSharedFiles);
        if (innerAddress != null) {
            // The port is written only with its address, so an item without an inner address reads
            // back with innerPort 0.
            json.put("ia", innerAddress.getHostAddress()).put("ip", innerPort);
        }
        if (outerAddress != null) {
            json.put("oa", outerAddress.getHostAddress()).put("op", outerPort);
        }
        json.put("la", latitude).put("lo", longitude).put("fw", isFirewalled);
        return json;
    }

    /**
     * A text that cannot be resolved becomes a JSONException, so callers handle just one kind of
     * parse failure.
     */
    private static InetAddress address(String text) throws JSONException {
        try {
            return text == null ? null : InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public int hashCode() {
        return ByteUtils.uuidToHashCode(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PeerListItem && Arrays.equals(uuid, ((PeerListItem) obj).uuid);
    }
}
