/*
 * Base for messages that carry UTF-8 JSON: subclasses only turn their fields into JSON text and
 * back, and this class does the byte encoding.
 */
package com.obmerix.android.models;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * A message whose payload is JSON text.
 */
public abstract class JSONMessage extends ObmeRixMessage {

    public JSONMessage(byte type) {
        super(type);
    }

    /**
     * fromJSON runs inside this super constructor, before any subclass field initializers; a
     * subclass field that fromJSON sets must have no initializer, or the initializer would
     * overwrite what was read.
     */
    public JSONMessage(byte[] data) {
        super(data);
    }

    public JSONMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    @Override
    public void fromBytes(byte[] data) {
        super.fromBytes(data);
        fromJSON(new String(getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getPayloadBytes() {
        return toJSON().getBytes(StandardCharsets.UTF_8);
    }

    public abstract JSONMessage fromJSON(String messageJSON);

    public abstract String toJSON();
}
