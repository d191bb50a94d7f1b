package com.obmerix.android.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.Log;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FileMetadataRequestMessage;
import com.obmerix.android.models.FileTransferMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.managers.AbstractManager;
import com.obmerix.android.services.nio.ChannelEntry;
import com.obmerix.android.services.nio.ChunkedTransferSender;
import com.obmerix.android.services.nio.NioSocketController;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.UIUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Downloads and uploads. A download asks the peer for the file (type 5); the peer answers on the
 * same channel with the file (type 11 and its segments). Observers get code 50, with the transfer,
 * whenever a transfer moves; on finish a notification opens the file.
 */
public final class TransferManager extends AbstractManager<FileTransferMessage> {

    private static final String TAG = "FW.TransferManager";

    /**
     * A running download that gets no byte for this long times out.
     */
    private static final long TIMEOUT = 30000;
    private static final long NOTIFY_INTERVAL = 500;

    private final List<TransferDownload> _downloads = new CopyOnWriteArrayList<TransferDownload>();
    private final List<TransferUpload> _uploads = new CopyOnWriteArrayList<TransferUpload>();
    private final AtomicInteger _nextDownloadId = new AtomicInteger(1);
    private Timer _timer;
    private volatile long _lastNotified;

    /**
     * A peer asks for one of this device's files (type 5): it is sent on the channel the request
     * came on, or on a new one to the port the request names.
     */
    @Override
    public void onMessageReceived(FileTransferMessage message) {
        if (message.getType() != 5) {
            return;
        }
        FileMetadataRequestMessage request = (FileMetadataRequestMessage) message;
        int uuidHashCode = ByteUtils.uuidToHashCode(request.getUUID());
        ChannelEntry entry = null;
        for (NioSocketController controller : new NioSocketController[] { NioSocketController.INTERNAL, NioSocketController.EXTERNAL }) {
            if (entry == null && controller != null) {
                entry = controller.getEntry(uuidHashCode);
            }
        }
        if (entry == null && NioSocketController.INTERNAL != null) {
            entry = NioSocketController.INTERNAL.newEntry(request.getOriginAddress(), request.listeningTCPPort, uuidHashCode, false);
        }
        if (entry == null) {
            Log.w(TAG, "No channel to send file " + request.fileId + " on");
            return;
        }
        final TransferUpload upload = new TransferUpload(request.getUUID());
        ChunkedTransferSender sender;
        try {
            sender = new ChunkedTransferSender(upload, request.downloadId, request.fileType, request.fileId);
        } catch (Exception e) {
            Log.w(TAG, "Cannot send file " + request.fileType + "/" + request.fileId + ": " + e.getMessage());
            return;
        }
        _uploads.add(upload);
        onTransferMoved(upload, true);
        entry.channel.write(sender).addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    upload.onFail();
                }
                // the downloader's end reads nothing more on this channel: both ends drop it
                NioSocketController.clearEntryByChannelEverywhere(future.getChannel());
            }
        });
    }

    /**
     * Lists the download, waiting, and asks the peer for the file.
     */
    public void requestDownload(Peer peer, FileDescriptor fd) {
        TransferDownload download = new TransferDownload(_nextDownloadId.getAndIncrement(), peer, fd);
        _downloads.add(download);
        onTransferMoved(download, true);
        requestNext(peer);
    }

    /**
     * Asks the peer for its first waiting file, unless one asked is not over yet: a transfer ends
     * by closing its channel, so a peer sends one file at a time.
     */
    synchronized void requestNext(Peer peer) {
        TransferDownload next = null;
        for (TransferDownload download : _downloads) {
            if (download.transferStatus < 3 && download.peer.equals(peer)) {
                if (download.requested) {
                    return;
                }
                next = next == null ? download : next;
            }
        }
        if (next != null) {
            next.requested = true;
            FileMetadataRequestMessage request = new FileMetadataRequestMessage(next.downloadId, next.remoteFileDescriptor.fileType,
                    next.remoteFileDescriptor.id, Engine.INSTANCE.CONFIGURATION.getInt("obmerix.prefs.network.port"));
            request.setDestination(peer);
            Engine.INSTANCE.MESSAGE_COURIER.addElement(request);
            watch(next);
        }
    }

    /**
     * Times the asked download out when a whole TIMEOUT passes without a byte.
     */
    private void watch(final TransferDownload download) {
        if (_timer == null) {
            _timer = new Timer("FW.TransferTimeouts", true);
        }
        _timer.schedule(new TimerTask() {
            private long _written = 0;

            @Override
            public void run() {
                if (download.transferStatus >= 3 || (download.totalBytesWritten == _written && download.stop(4))) {
                    cancel();
                }
                _written = download.totalBytesWritten;
            }
        }, TIMEOUT, TIMEOUT);
    }

    public List<TransferDownload> getDownloads() {
        return _downloads;
    }

    public List<TransferUpload> getUploads() {
        return _uploads;
    }

    public TransferDownload findDownload(int downloadId) {
        for (TransferDownload download : _downloads) {
            if (download.downloadId == downloadId) {
                return download;
            }
        }
        return null;
    }

    /**
     * Whether the file is listed as waiting, downloading, checking or finished.
     */
    public boolean isMarkedDownload(FileDescriptor fd) {
        for (TransferDownload download : _downloads) {
            if (download.transferStatus <= 3 && download.remoteFileDescriptor.equals(fd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the downloads that are over off the list.
     */
    public void clearStopped() {
        for (TransferDownload download : _downloads) {
            if (download.transferStatus >= 3) {
                _downloads.remove(download);
            }
        }
        notifyObservers(50);
    }

    /**
     * Cancels every running download.
     */
    public void stopAll() {
        for (TransferDownload download : _downloads) {
            download.stop(6);
        }
    }

    public boolean isDownloadingFromPeer(Peer peer) {
        for (TransferDownload download : _downloads) {
            if (download.transferStatus < 3 && download.peer.equals(peer)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUploadingToPeer(Peer peer) {
        for (TransferUpload upload : _uploads) {
            if (upload.status < 2 && Arrays.equals(upload.peerUUID, peer.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the observers (code 50); progress alone is told at most every NOTIFY_INTERVAL.
     */
    void onTransferMoved(Object transfer, boolean always) {
        long now = System.currentTimeMillis();
        if (always || now - _lastNotified >= NOTIFY_INTERVAL) {
            _lastNotified = now;
            notifyObservers(50, transfer);
        }
    }

    /**
     * Bytes per second since the start.
     */
    static long speed(long bytes, long startTime) {
        return bytes * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
    }

    /**
     * The notification of a finished download; it opens DownloadsActivity with the file.
     */
    void notifyFinished(TransferDownload download) {
        Context context = ObmeRixApplication.INSTANCE;
        Intent intent = new Intent().setClassName(context, "com.obmerix.android.activities.DownloadsActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("fromNotification", true)
                .putExtra("path", download.localFile.getAbsolutePath())
                .putExtra("mime", download.remoteFileDescriptor.mime)
                .putExtra("notificationId", 0x10000 + download.downloadId);
        PendingIntent pending = PendingIntent.getActivity(context, download.downloadId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        UIUtils.showNotification(0x10000 + download.downloadId, "transfers", "Downloads", download.remoteFileDescriptor.title, "Download finished",
                pending);
    }
}
