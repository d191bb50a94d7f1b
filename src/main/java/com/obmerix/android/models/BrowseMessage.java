package com.obmerix.android.models;

import java.net.InetAddress;

/**
 * Common base class for the browse request and browse response messages.
 */
public abstract class BrowseMessage extends JSONMessage {
    
    /**
     * Constructor - Creates Browse Message if valid Browse Message Type is provided.
     *
     * @param browseMessageType Type of Browse Message
     */
    public BrowseMessage(byte browseMessageType) {
        super(browseMessageType);
        // The assert accepts only 3 (request) and 4 (response), and it is checked only when
        // assertions are enabled, so a bad type otherwise passes silently.
        assert (browseMessageType == 3 || browseMessageType == 4)
                : "Invalid Browse Message Type - Valid values are GlobalConstants.MESSAGE_TYPE_BROWSE_REQUEST, GlobalConstants.MESSAGE_TYPE_BROWSE_RESPONSE";
    }

    /**
     * Builds the message from raw bytes; parsing is left to the superclass.
     */
    public BrowseMessage(byte[] data) {
        super(data);
    }

    public BrowseMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }
}
