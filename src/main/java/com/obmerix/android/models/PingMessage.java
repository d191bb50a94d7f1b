/*
 * A presence announcement of type 0. Its JSON holds the listening port, the bye flag, the
 * nickname, the shared-file count, the latitude, the longitude and the firewall flag under short
 * keys. The sender's UUID is not in the JSON; it travels in the header. Every key is required when
 * reading, so a ping that lacks any of them fails with a RuntimeException.
 */
package com.obmerix.android.models;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Says that a peer is there (or, with bye, that it leaves): the port it listens on, its nickname,
 * how many files it shares and where it is.
 */
public class PingMessage extends JSONMessage {

    private int _listeningPort;
    private boolean _bye;
    private String _nickname;
    private int _numSharedFiles;
    private Peer.Location _location;
    private boolean _firewalled;

    public PingMessage(int listeningPort, boolean bye, String nickname, int numSharedFiles, Peer.Location location, boolean firewalled) {
        // Type 0 marks a ping.
        super((byte) 0);
        _listeningPort = listeningPort;
        _bye = bye;
        _nickname = nickname;
        _numSharedFiles = numSharedFiles;
        _location = location;
        _firewalled = firewalled;
    }

    public PingMessage(byte[] data) {
        super(data);
    }

    public PingMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        try {
            JSONObject json = new JSONObject(messageJSON);
            _listeningPort = json.getInt("p");
            _bye = json.getBoolean("b");
            _nickname = json.getString("n");
            _numSharedFiles = json.getInt("f");
            // The Location is rebuilt from its two numbers; a sender that sent UNKNOWN's -90,0
            // reads back as a place that passes isAntartica.
            _location = new Peer.Location(json.getDouble("la"), json.getDouble("lo"));
            _firewalled = json.getBoolean("fw");
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return this;
    }

    @Override
    public String toJSON() {
        try {
            // _location must be set before serializing, since its latitude and longitude are read
            // directly.
            return new JSONObject().put("p", _listeningPort).put("b", _bye).put("n", _nickname).put("f", _numSharedFiles)
                    .put("la", _location.latitude).put("lo", _location.longitude).put("fw", _firewalled).toString();
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public int getListeningPort() {
        return _listeningPort;
    }

    public boolean getBye() {
        return _bye;
    }

    public String getNickname() {
        return _nickname;
    }

    public int getNumSharedFiles() {
        return _numSharedFiles;
    }

    public Peer.Location getLocation() {
        return _location;
    }

    public boolean isFirewalled() {
        return _firewalled;
    }
}
