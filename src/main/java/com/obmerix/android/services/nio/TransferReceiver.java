package com.obmerix.android.services.nio;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.FileSegmentHash;
import com.obmerix.android.models.FileTransferHeader;
import com.obmerix.android.services.Engine;
import com.obmerix.android.services.TransferDownload;
import com.obmerix.android.util.CoreUtils;
import com.obmerix.android.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Reads a download from its channel, after the transfer message (type 11): per segment a
 * 37-byte header, the segment's bytes and their 16-byte MD5. Writes the file into the save
 * folder and checks each segment; once the download ends, the channel is closed and forgotten.
 */
public class TransferReceiver {

    private static final String TAG = "FW.TransferReceiver";

    private static final int HEADER_SIZE = 37;
    private static final int HASH_SIZE = 16;

    private final Channel _channel;
    private final ChannelBuffer _pending = ChannelBuffers.buffer(HEADER_SIZE);
    private final MD5 _segmentMD5 = new MD5();
    private final MD5 _fileMD5 = new MD5();
    private final List<FileSegmentHash> _segments = new ArrayList<FileSegmentHash>();

    private TransferDownload _download;
    private FileOutputStream _out;
    // the segment being read, null while its header is awaited
    private FileTransferHeader _header;
    private long _segmentLeft;
    private long _written;
    private volatile boolean _stopped;

    public TransferReceiver(Channel channel) {
        _channel = channel;
    }

    public boolean isStopped() {
        return _stopped;
    }

    /**
     * Takes every readable byte of the buffer; what comes after the end of the download is
     * dropped.
     */
    public void write(ChannelHandlerContext ctx, ChannelBuffer buffer) {
        try {
            while (buffer.readable() && !_stopped) {
                if (_header != null && _segmentLeft > 0) {
                    byte[] bytes = new byte[(int) Math.min(_segmentLeft, buffer.readableBytes())];
                    buffer.readBytes(bytes);
                    _out.write(bytes);
                    _segmentMD5.update(bytes, 0, bytes.length);
                    _fileMD5.update(bytes, 0, bytes.length);
                    _segmentLeft -= bytes.length;
                    _written += bytes.length;
                    _download.onData(bytes.length);
                } else {
                    int size = _header == null ? HEADER_SIZE : HASH_SIZE;
                    buffer.readBytes(_pending, Math.min(size - _pending.readableBytes(), buffer.readableBytes()));
                    if (_pending.readableBytes() == size) {
                        if (_header == null) {
                            onHeader(new FileTransferHeader(_pending));
                        } else {
                            byte[] hash = new byte[HASH_SIZE];
                            _pending.readBytes(hash);
                            onHash(hash);
                        }
                        _pending.clear();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write the download", e);
            end(7);
        }
        buffer.skipBytes(buffer.readableBytes());
    }

    private void onHeader(FileTransferHeader header) throws IOException {
        if (_download == null) {
            TransferDownload download = Engine.INSTANCE.TRANSFER_MANAGER.findDownload(header.downloadId);
            if (download == null || !Arrays.equals(header.UUID, download.peer.getUUID())) {
                Log.w(TAG, "No download " + header.downloadId + " from this peer");
                close();
                return;
            }
            File file = newLocalFile(download.remoteFileDescriptor.title);
            _out = new FileOutputStream(file);
            if (!download.start(this, file)) {
                close();
                file.delete();
                return;
            }
            _download = download;
        }
        // segments come in order, one after the other, within the file
        if (header.downloadId != _download.downloadId || header.offset != _written || header.segmentSize < 0
                || _written + header.segmentSize > _download.remoteFileDescriptor.fileSize) {
            Log.w(TAG, "Unexpected segment at " + header.offset + " for download " + header.downloadId);
            end(7);
            return;
        }
        _header = header;
        _segmentLeft = header.segmentSize;
    }

    private void onHash(byte[] hash) throws IOException {
        _download.setStatus(2);
        if (!Arrays.equals(hash, _segmentMD5.digest())) {
            Log.w(TAG, "Segment at " + _header.offset + " of " + _download.remoteFileDescriptor.title + " is corrupt");
            end(7);
            return;
        }
        FileSegmentHash segment = new FileSegmentHash();
        segment.offset = _header.offset;
        segment.size = _header.segmentSize;
        segment.hash = hash;
        _segments.add(segment);
        _header = null;
        if (_written < _download.remoteFileDescriptor.fileSize) {
            _download.setStatus(1);
            return;
        }
        _out.close();
        _download.metaFrost.hashedSegments = _segments;
        _download.metaFrost.entireFileHash = _fileMD5.digest();
        // the librarian's own descriptor of the saved file: this device serves it as its own
        _download.metaFrost.fileDescriptor = Engine.INSTANCE.LIBRARIAN.getFileDescriptor(_download.localFile);
        end(3);
    }

    private void end(int status) {
        if (_download == null || !_download.stop(status)) {
            close();
        }
    }

    /**
     * Stops reading: closes the file and the channel, and clears the channel's entry so that
     * later messages to the peer open a new one.
     */
    public void close() {
        _stopped = true;
        CoreUtils.close(_out);
        _channel.close();
        NioSocketController.clearEntryByChannelEverywhere(_channel);
    }

    /**
     * A new file in the save folder named after the title; "name (1).ext" and on when taken.
     */
    private static File newLocalFile(String title) throws IOException {
        File folder = new File(Engine.INSTANCE.CONFIGURATION.getString("obmerix.prefs.core.saveFolder"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        String name = title.replaceAll("[/\\\\:*?\"<>|]", "_");
        name = name.trim().length() == 0 ? "download" : name;
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File file = new File(folder, name);
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(folder, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        return file;
    }
}
