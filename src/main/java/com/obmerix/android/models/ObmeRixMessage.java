package com.obmerix.android.models;

import com.obmerix.android.util.GlobalVariables;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * A message of the protocol: the 30-byte header, then the payload. Read from bytes, it keeps the
 * payload as it came; the classes of each type read it into their fields.
 */
public class ObmeRixMessage {

    /**
     * The UUID of the peer at the other end of the connection, for the courier.
     */
    public byte[] remoteUUID;

    public boolean viaTcp;

    private byte _type;
    private byte[] _uuid;
    private byte[] _payload = new byte[0];
    private InetAddress _originAddress;
    private InetAddress _destinationAddress;
    private int _destinationPort;

    /**
     * A new message of the given type from this device.
     */
    public ObmeRixMessage(byte type) {
        _type = type;
        _uuid = GlobalVariables.UUID;
    }

    public ObmeRixMessage(byte[] data) {
        fromBytes(data);
    }

    public ObmeRixMessage(InetAddress origin, byte[] data) {
        _originAddress = origin;
        fromBytes(data);
    }

    public void fromBytes(byte[] data) {
        ObmeRixMessageHeader header = new ObmeRixMessageHeader();
        header.fromBytes(data);
        _type = header.getType();
        _uuid = header.getUUID();
        _payload = Arrays.copyOfRange(data, ObmeRixMessageHeader.SIZE, ObmeRixMessageHeader.SIZE + header.getPayloadSize());
    }

    public byte[] toBytes() {
        byte[] payload = getPayloadBytes();
        if (payload.length > 0xFFFF) {
            throw new IllegalStateException("Payload too large: " + payload.length);
        }
        byte[] data = Arrays.copyOf(new ObmeRixMessageHeader(_type, _uuid, payload.length).toBytes(), ObmeRixMessageHeader.SIZE + payload.length);
        System.arraycopy(payload, 0, data, ObmeRixMessageHeader.SIZE, payload.length);
        return data;
    }

    public byte[] getPayloadBytes() {
        return _payload;
    }

    /**
     * The payload as read from bytes.
     */
    protected byte[] getPayload() {
        return _payload;
    }

    public byte getType() {
        return _type;
    }

    public byte[] getUUID() {
        return _uuid;
    }

    public void setUUID(byte[] uuid) {
        _uuid = uuid;
    }

    public InetAddress getOriginAddress() {
        return _originAddress;
    }

    /**
     * Addresses the message to the peer: its inner address if known, else its outer one.
     */
    public void setDestination(Peer peer) {
        remoteUUID = peer.getUUID();
        if (peer.address.innerInetAddress != null) {
            setDestination(peer.address.innerInetAddress, peer.address.innerListeningPort);
        } else {
            setDestination(peer.address.outerInetAddress, peer.address.outerListeningPort);
        }
    }

    public void setDestination(InetAddress address, int port) {
        _destinationAddress = address;
        _destinationPort = port;
    }

    public InetAddress getDestinationAddress() {
        return _destinationAddress;
    }

    public int getDestinationPort() {
        return _destinationPort;
    }
}
