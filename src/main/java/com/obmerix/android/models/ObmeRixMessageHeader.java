package com.obmerix.android.models;

import java.nio.ByteBuffer;

/**
 * The 30-byte header before every message: 'F','W' at bytes 0-1, the protocol version at 2,
 * 'F','W' at 3-4, the message type at 5, the sender's 16-byte UUID at 6-21, the payload length as
 * an unsigned short at 25-26; bytes 22-24 and 27-29 are zero.
 */
public class ObmeRixMessageHeader {

    public static final int SIZE = 30;

    private static final byte VERSION = 1;

    private byte _type;
    private byte[] _uuid;
    private int _payloadSize;

    public ObmeRixMessageHeader() {
    }

    public ObmeRixMessageHeader(byte type, byte[] uuid, int payloadSize) {
        _type = type;
        _uuid = uuid;
        _payloadSize = payloadSize;
    }

    public void fromBytes(byte[] data) {
        if (data.length < SIZE || data[0] != 'F' || data[1] != 'W' || data[3] != 'F' || data[4] != 'W') {
            throw new IllegalArgumentException("Not a message header");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        _type = data[5];
        _uuid = new byte[16];
        buffer.position(6);
        buffer.get(_uuid);
        _payloadSize = buffer.getShort(25) & 0xFFFF;
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE);
        buffer.put((byte) 'F').put((byte) 'W').put(VERSION).put((byte) 'F').put((byte) 'W').put(_type);
        buffer.put(_uuid == null ? new byte[16] : _uuid);
        buffer.putShort(25, (short) _payloadSize);
        return buffer.array();
    }

    public byte getType() {
        return _type;
    }

    public byte[] getUUID() {
        return _uuid;
    }

    public int getPayloadSize() {
        return _payloadSize;
    }
}
