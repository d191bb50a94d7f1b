package com.obmerix.android.models;

import java.net.InetAddress;

/**
 * Common base class for the finger request and finger response messages.
 */
public abstract class FingerMessage extends JSONMessage {
    
    /**
     * Constructor - Creates Finger Message if valid Finger Message Type is provided.
     *
     * @param fingerMessageType Type of Finger Message
     */
    public FingerMessage(byte fingerMessageType) {
        super(fingerMessageType);
        // Only 1 (request) and 2 (response) are accepted, and only while assertions are enabled.
        assert (fingerMessageType == 1 || fingerMessageType == 2)
                : "Invalid Finger Message Type. Valid values are GlobalConstants.MESSAGE_TYPE_FINGER_REQUEST, GlobalConstants.MESSAGE_TYPE_FINGER_RESPONSE";
    }

    /**
     * Builds the message from raw bytes; parsing is left to the superclass.
     */
    public FingerMessage(byte[] data) {
        super(data);
    }

    public FingerMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }
}
