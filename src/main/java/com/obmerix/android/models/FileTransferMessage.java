/*
 * Base for the binary file-transfer messages: those built from a type byte are stamped with the
 * UUID in GlobalVariables, while received ones are read from raw bytes.
 */
package com.obmerix.android.models;

import com.obmerix.android.util.GlobalVariables;

import java.net.InetAddress;

/**
 * This message is used to establish file streams
 */

public class FileTransferMessage extends ObmeRixMessage {
    
    public FileTransferMessage(byte[] data) {
        super(data);
    }

    public FileTransferMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    public FileTransferMessage(byte messageType) {
        super(messageType);
        setUUID(GlobalVariables.UUID);
    }
}
