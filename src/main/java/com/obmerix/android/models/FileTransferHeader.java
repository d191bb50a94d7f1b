package com.obmerix.android.models;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * FileTransferHeader - This header is sent right before a segment of
 * bytes in a file is sent. It is the structure to announce an incoming
 * byte stream.
 */

public class FileTransferHeader {
    
    public int downloadId;
    public byte[] UUID;
    public byte fileType;
    public int fileId;
    public long offset;
    public int segmentSize;

    public FileTransferHeader() {
    }

    /**
     * Reads the header from the buffer at once, moving its reader index forward.
     */
    public FileTransferHeader(ChannelBuffer header) {
        readBytes(header);
    }
    
    /**
     * The field order must match readBytes: 4+16+1+4+8+4 = 37 bytes.
     */
    public void writeBytes(ChannelBuffer writer) {
        writer.writeInt(downloadId);
        // UUID must be exactly 16 bytes, because readBytes reads back a fixed 16.
        writer.writeBytes(UUID);
        writer.writeByte(fileType);
        writer.writeInt(fileId);
        writer.writeLong(offset);
        writer.writeInt(segmentSize);
    }

    public void readBytes(ChannelBuffer buffer) {
        downloadId = buffer.readInt();

        UUID = new byte[16];
        buffer.readBytes(UUID);

        fileType = buffer.readByte();
        fileId = buffer.readInt();
        offset = buffer.readLong();
        segmentSize = buffer.readInt();
    }
}
