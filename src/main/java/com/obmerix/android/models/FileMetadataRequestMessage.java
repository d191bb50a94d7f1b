/*
 * Binary request of type 5 for a file's metadata, identified by a download id, a file type and a
 * file id, together with the TCP port on which the requester listens. getPayloadBytes lays out an
 * 11-byte payload, and fromBytes reads the same fields back in the same order after the base class
 * has parsed the header, so the two methods must change together.
 */
package com.obmerix.android.models;

import com.obmerix.android.util.ByteUtils;

import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FileMetadataRequestMessage extends FileTransferMessage {
    
    public int fileId;
    public int downloadId;
    public byte fileType;
    public int listeningTCPPort;

    public FileMetadataRequestMessage(byte[] data) {
        super(data);
    }

    public FileMetadataRequestMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    /**
     * The UUID is set by the FileTransferMessage constructor, not here.
     */
    public FileMetadataRequestMessage(int downloadId, byte fileType, int fileId, int listeningTCPPort) {
        super((byte) 5);
        this.downloadId = downloadId;
        this.fileId = fileId;
        this.fileType = fileType;
        this.listeningTCPPort = listeningTCPPort;
    }

    public void setFileId(int _fileId) {
        fileId = _fileId;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileType(byte _fileType) {
        fileType = _fileType;
    }

    public byte getFileType() {
        return fileType;
    }

    @Override
    public byte[] getPayloadBytes() {
        // Create buffer
        // Size = 4 bytes for downloadId + 1 byte for file type + 4 byte for fileId + 2 bytes for port
        ByteBuffer payload = ByteBuffer.allocate(11);

        // Build Payload
        payload.putInt(downloadId);
        payload.put(fileType);
        payload.putInt(fileId);
        // The port goes out as two bytes, which must match the 2-byte read in fromBytes.
        payload.put(ByteUtils.smallIntToByteArray(listeningTCPPort));

        return payload.array();
    }

    @Override
    public void fromBytes(byte[] data) {
        super.fromBytes(data);

        ByteBuffer wrapper = ByteBuffer.wrap(data);

        // Payload starts right after the 30-byte message header
        int payloadStart = ObmeRixMessageHeader.SIZE;

        ((Buffer) wrapper).position(payloadStart);

        downloadId = wrapper.getInt();
        fileType = wrapper.get();
        fileId = wrapper.getInt();
        byte[] portByteArray = new byte[2];
        wrapper.get(portByteArray);
        listeningTCPPort = ByteUtils.byteArrayToSmallInt(portByteArray);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Equality and hashing use only downloadId, so two requests for different files that share
        // a download id compare equal.
        return ((FileMetadataRequestMessage) obj).downloadId == this.downloadId;
    }

    @Override
    public int hashCode() {
        return this.downloadId;
    }
}
