package com.obmerix.android.services;

import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FileTransferMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.managers.AbstractManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and uploads.
 */
public final class TransferManager extends AbstractManager<FileTransferMessage> {

    private final List<TransferDownload> _downloads = new ArrayList<TransferDownload>();

    @Override
    public void onMessageReceived(FileTransferMessage message) {
    }

    public void requestDownload(Peer peer, FileDescriptor fd) {
    }

    public List<TransferDownload> getDownloads() {
        return _downloads;
    }

    public boolean isMarkedDownload(FileDescriptor fd) {
        return false;
    }

    public void clearStopped() {
    }

    public void stopAll() {
    }

    public boolean isDownloadingFromPeer(Peer peer) {
        return false;
    }

    public boolean isUploadingToPeer(Peer peer) {
        return false;
    }
}
