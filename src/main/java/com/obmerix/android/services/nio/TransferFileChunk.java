package com.obmerix.android.services.nio;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import org.jboss.netty.channel.FileRegion;

/**
 * A range of an open file that Netty sends as it is; each amount sent goes to the listener. The
 * file channel stays open: its owner closes it.
 */
public class TransferFileChunk implements FileRegion {

    /**
     * Told each amount of bytes as it leaves.
     */
    public interface OnTransferListener {
        void onTransfer(long amount);
    }

    private final FileChannel _fileChannel;
    private final long _position;
    private final long _count;
    private final OnTransferListener _listener;

    public TransferFileChunk(FileChannel fileChannel, long position, long count, OnTransferListener listener) {
        _fileChannel = fileChannel;
        _position = position;
        _count = count;
        _listener = listener;
    }

    public long getPosition() {
        return _position;
    }

    public long getCount() {
        return _count;
    }

    /**
     * Sends from the given position within this range, never past its end.
     */
    public long transferTo(WritableByteChannel target, long position) throws IOException {
        long count = _count - position;
        if (count <= 0) {
            return 0;
        }
        long sent = _fileChannel.transferTo(_position + position, count, target);
        if (sent > 0) {
            _listener.onTransfer(sent);
        }
        return sent;
    }

    public void releaseExternalResources() {
    }
}
