/*
 * Finger request of type 1 with an empty body: toJSON returns an empty string, and fromJSON
 * ignores its input and returns this object unchanged.
 */
package com.obmerix.android.models;

import java.net.InetAddress;

public class FingerRequestMessage extends FingerMessage {

    public FingerRequestMessage(byte[] data) {
        super(data);
    }

    public FingerRequestMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    /**
     * Constructor - Builds a finger request message object (using type GlobalConstants.MESSAGE_TYPE_FINGER_REQUEST)
     */
    public FingerRequestMessage() {
        super((byte) 1);
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        // Nothing is parsed, so any input is accepted, even malformed JSON.
        return this;
    }

    @Override
    public String toJSON() {
        return "";
    }
}
