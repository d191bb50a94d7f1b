package com.obmerix.android.services;

import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.MetaFrost;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.nio.TransferReceiver;

import java.io.File;

/**
 * A file asked from a peer. Statuses: 0 waiting, 1 downloading, 2 checking, 3 finished, 4 timed
 * out, 5 out of sources, 6 canceled, 7 failed; from 3 on it is over.
 */
public class TransferDownload {

    public final int downloadId;
    public final Peer peer;
    public final FileDescriptor remoteFileDescriptor;

    public volatile int transferStatus;
    /**
     * The file in the save folder, once the first segment arrives.
     */
    public volatile File localFile;
    /**
     * Its descriptor (with the local path) and hashes, complete once finished.
     */
    public final MetaFrost metaFrost = new MetaFrost();
    public volatile long totalBytesWritten;
    public volatile long averageSpeed;

    /**
     * The peer was asked for the file.
     */
    boolean requested;

    private TransferReceiver _receiver;
    private long _startTime;

    public TransferDownload(int downloadId, Peer peer, FileDescriptor remoteFileDescriptor) {
        this.downloadId = downloadId;
        this.peer = peer;
        this.remoteFileDescriptor = remoteFileDescriptor;
    }

    public boolean isFinished() {
        return transferStatus == 3;
    }

    /**
     * Stops a download that is waiting, downloading or checking; one that timed out, ran out of
     * sources or failed leaves the list.
     */
    public void cancel() {
        if (!stop(6) && transferStatus != 3 && transferStatus != 6) {
            Engine.INSTANCE.TRANSFER_MANAGER.getDownloads().remove(this);
            Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, true);
        }
    }

    /**
     * The receiver takes a waiting download; false when it is no longer waiting.
     */
    public synchronized boolean start(TransferReceiver receiver, File file) {
        if (transferStatus != 0) {
            return false;
        }
        _receiver = receiver;
        _startTime = System.currentTimeMillis();
        localFile = file;
        setStatus(1);
        return true;
    }

    public void onData(long amount) {
        totalBytesWritten += amount;
        averageSpeed = TransferManager.speed(totalBytesWritten, _startTime);
        Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, false);
    }

    /**
     * Moves a running download to downloading (1) or checking (2).
     */
    public synchronized void setStatus(int status) {
        if (transferStatus < 3) {
            transferStatus = status;
            Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, true);
        }
    }

    /**
     * Ends a running download with the given status (3 to 7): closes its receiver and, unless it
     * finished, deletes what was written. False when it had already ended.
     */
    public boolean stop(int status) {
        TransferReceiver receiver;
        synchronized (this) {
            if (transferStatus >= 3) {
                return false;
            }
            transferStatus = status;
            receiver = _receiver;
        }
        if (receiver != null) {
            receiver.close();
        }
        if (status != 3 && localFile != null) {
            localFile.delete();
        }
        Engine.INSTANCE.TRANSFER_MANAGER.onTransferMoved(this, true);
        if (status == 3) {
            Engine.INSTANCE.TRANSFER_MANAGER.notifyFinished(this);
        }
        Engine.INSTANCE.TRANSFER_MANAGER.requestNext(peer);
        return true;
    }
}
