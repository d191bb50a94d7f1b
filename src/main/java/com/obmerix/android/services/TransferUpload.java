package com.obmerix.android.services;

import com.obmerix.android.models.FileDescriptor;

/**
 * A file this device sends to a peer. Statuses: 0 waiting, 1 uploading, 2 finished, 3 stopped (the
 * channel failed before the end).
 */
public class TransferUpload {

    /**
     * The UUID of the peer the file goes to.
     */
    public final byte[] peerUUID;

    public FileDescriptor fileDescriptor;
    public volatile int status;
    public volatile long totalSent;
    public volatile long averageSpeed;

    private final long _startTime = System.currentTimeMillis();

    public TransferUpload(byte[] peerUUID) {
        this.peerUUID = peerUUID;
    }

    public void onUploading(long totalSent) {
        this.totalSent = totalSent;
        status = 1;
        averageSpeed = TransferManager.speed(totalSent, _startTime);
        Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, false);
    }

    public void onFinish() {
        status = 2;
        Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, true);
    }

    /**
     * The channel failed or closed before the whole file was sent.
     */
    public void onFail() {
        if (status < 2) {
            status = 3;
            Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, true);
        }
    }
}
