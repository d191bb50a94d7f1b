/*
 * Reassembles each TCP byte stream into protocol frames and routes them: complete frames become
 * typed messages handed to the engine's message clerk, and bytes after a type 11 message go to a
 * transfer receiver. handleUpstream dispatches netty events. Reads flow through messageReceived,
 * which keeps unfinished bytes in _cumulation, then into callDecode, which loops over decode and
 * handleObmeRixMessage or handleFileTransferChunk. Open, close and exception events register
 * channels with the controller's tracker or remove them from it and its channel map. The leftover
 * buffer and the receiver are fields, so this handler instance carries them from one event to the
 * next.
 */
package com.obmerix.android.services.nio;

import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.ObmeRixUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;

/**
 * This class handles most of the workload of the entire networking layer.
 * 
 * When a packet arrives, it will determine the protocol, and handle the packet
 * accordingly, usually passing it to the Clerk's queue.
 */
public class ServentChannelHandler implements ChannelUpstreamHandler {

    private static final String TAG = "FW.ServentChannelHandler";
    
    /**
     * Bytes received but not yet consumed, kept between reads until a full frame arrives;
     * cumulation() creates it when first needed and cleanup() drops it.
     */
    private ChannelBuffer _cumulation;

    /**
     * Frame layout: a two-byte unsigned length starts at offset 25 and ends at 27, and the full
     * frame is that length plus 27 plus 3 bytes, so a length field of 100 gives a 130-byte frame.
     */
    private static final int LENGTH_FIELD_OFFSET = 25;
    private static final int LENGTH_FIELD_END_OFFSET = 27;
    private static final int LENGTH_FIELD_LENGTH = 2;
    private static final int LENGTH_FIELD_ADJUSTMENT = 3;

    private final NioSocketController _socketController;
    
    /**
     * Set when a type 11 message arrives; from then on callDecode sends every byte to it instead
     * of parsing frames, and nothing in this class resets it.
     */
    private TransferReceiver _downloadReceiver;
    
    public ServentChannelHandler(NioSocketController socketController) {
        _socketController = socketController;
    }

    /**
     * This method handles upstream events.
     */
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (e instanceof MessageEvent) {
            messageReceived(ctx, (MessageEvent) e);
        } else if (e instanceof ChildChannelStateEvent) {
            ChildChannelStateEvent evt = (ChildChannelStateEvent) e;
            // A child event on a server channel: an open child is registered, and a closed one
            // flushes its leftover bytes before the event is passed on.
            if (evt.getChildChannel().isOpen()) {
                channelOpen(ctx, evt);
            } else {
                cleanup(ctx, evt);
            }
        } else if (e instanceof ChannelStateEvent) {
            ChannelStateEvent evt = (ChannelStateEvent) e;
            switch (evt.getState()) {
                case OPEN:
                    if (Boolean.TRUE.equals(evt.getValue())) {
                        channelOpen(ctx, evt);
                    } else {
                        cleanup(ctx, evt);
                    }
                    break;
                case CONNECTED:
                    // A null value on CONNECTED means the channel disconnected, so leftover bytes
                    // are flushed and the event is passed on.
                    if (evt.getValue() == null) {
                        cleanup(ctx, evt);
                    }
                break;
                default:
                    ctx.sendUpstream(e);
                break;
            }
        } else if (e instanceof ExceptionEvent) {
            // An exception closes the channel and drops its map entry; the event is not passed
            // further upstream.
            cleanupChannel(e.getChannel());
        } else {
            ctx.sendUpstream(e);
        }
    }

    /**
     * This method handles received messages.
     * 
     * @param ctx
     * @param e
     */
    private void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object m = e.getMessage();
        if (!(m instanceof ChannelBuffer)) {
            ctx.sendUpstream(e);
            return;
        }

        ChannelBuffer input = (ChannelBuffer) m;
        if (!input.readable()) {
            return;
        }

        // When leftover bytes exist, new input is appended after them, with already-read bytes
        // discarded first to reclaim space, so a frame split over reads is parsed whole. Otherwise
        // input is parsed in place and only its unconsumed tail is copied into the buffer for
        // later.
        ChannelBuffer cumulation = cumulation(ctx);
        if (cumulation.readable()) {
            cumulation.discardReadBytes();
            cumulation.writeBytes(input);
            callDecode(ctx, e.getChannel(), cumulation, e.getRemoteAddress());
        } else {
            callDecode(ctx, e.getChannel(), input, e.getRemoteAddress());
            if (input.readable()) {
                cumulation.writeBytes(input);
            }
        }
    }

    private void callDecode(ChannelHandlerContext context, Channel channel,
            ChannelBuffer cumulation, SocketAddress remoteAddress) {
        while (cumulation.readable()) {
            // Five bytes are needed before the header check, which reads offsets 0 to 4; with
            // fewer, the loop waits for the next read.
            if (_downloadReceiver == null && cumulation.readableBytes() < 5) {
                break;
            }
            // Bytes that don't start with the header and arrive with no receiver fall through to
            // handleFileTransferChunk, which skips all of them.
            if (_downloadReceiver == null && isObmeRixMessageHeader(cumulation)) {
                ChannelBuffer frameChunk = decode(context, channel, cumulation);
                // An incomplete frame leaves the reader index unchanged, so its bytes stay in the
                // buffer for the next read.
                if (frameChunk == null) {
                    break;
                }
                handleObmeRixMessage(channel, frameChunk);
            } else {
                handleFileTransferChunk(context, cumulation);
            }
        }
    }

    private void cleanup(ChannelHandlerContext ctx, ChannelEvent e) {
        try {
            ChannelBuffer cumulation = _cumulation;
            if (cumulation == null) {
                return;
            }

            // Cleared before decoding so a later read starts with a new buffer; the finally block
            // forwards the event even if decoding throws.
            this._cumulation = null;

            if (cumulation.readable()) {
                callDecode(ctx, ctx.getChannel(), cumulation, null);
            }
        } finally {
            ctx.sendUpstream(e);
        }
    }

    private ChannelBuffer cumulation(ChannelHandlerContext ctx) {
        ChannelBuffer buf = _cumulation;
        if (buf == null) {
            // Uses the channel's configured buffer factory; the dynamic buffer grows as reads are
            // appended.
            buf = ChannelBuffers.dynamicBuffer(ctx.getChannel().getConfig().getBufferFactory());
            _cumulation = buf;
        }
        return buf;
    }

    private ChannelBuffer decode(ChannelHandlerContext ctx, Channel channel,
            ChannelBuffer buffer) {
        ChannelBuffer retVal = null;
        // Fewer than 27 bytes means the length field itself is incomplete.
        if (buffer.readableBytes() < LENGTH_FIELD_END_OFFSET) {
            retVal = null;
        } else {
            int actualLengthFieldOffset = buffer.readerIndex() + LENGTH_FIELD_OFFSET;
            long frameLength = buffer.getUnsignedShort(actualLengthFieldOffset);
            frameLength += (LENGTH_FIELD_END_OFFSET + LENGTH_FIELD_ADJUSTMENT);

            if (buffer.readableBytes() < frameLength) {
                retVal = null;
            } else {
                // The buffer is returned unconsumed; readObmeRixMessage recomputes the frame
                // length and reads exactly that many bytes, which is what advances the loop.
                retVal = buffer;
            }
        }
        return retVal;
    }

    /**
     * Verify if this piece of buffer starts with the FW and returns true if it
     * does.
     * 
     * @param buffer
     * @return
     */
    private boolean isObmeRixMessageHeader(ChannelBuffer buffer) {
        int i = buffer.readerIndex();

        // The byte at offset 2 is not compared.
        return (buffer.getByte(i + 0) == 70 && // F
                buffer.getByte(i + 1) == 87 && // W
                        buffer.getByte(i + 3) == 70 && // F
                        buffer.getByte(i + 4) == 87 // W
                );
    }

    private void channelOpen(ChannelHandlerContext ctx, ChannelEvent evt) {
        
        Channel channel = evt.getChannel();
        
        // The simple class name decides the direction: accepted server channels count as incoming
        // and client channels as outgoing, while any other type is not tracked.
        String channelClassName = channel.getClass().getName()
                .substring(channel.getClass().getName().lastIndexOf('.') + 1);
        
        if (_socketController.newChannelAllowed()) {
            if (channelClassName.equals("NioAcceptedSocketChannel")) {
                _socketController.CHANNEL_TRACKER.addIncoming(channel);
            } else if (channelClassName.equals("NioClientSocketChannel")) {
                _socketController.CHANNEL_TRACKER.addOutgoing(channel);
            }
        } else {
            // Over the controller's channel limit the channel is closed and unmapped, yet the open
            // event is still passed on.
            cleanupChannel(channel);
        }
        ctx.sendUpstream(evt);
    }
    
    private void cleanupChannel (Channel channel) {
        channel.close();
        _socketController.clearEntryByChannel(channel);
    }

    /**
     * This method decodes and processes a ObmeRixMessage
     * 
     * @param channel
     * @param frame
     */
    private void handleObmeRixMessage(Channel channel, ChannelBuffer frame) {
        ObmeRixMessage message = readObmeRixMessage(((InetSocketAddress) channel
                .getRemoteAddress()).getAddress(), frame);
        int senderUUIDHashCode = ByteUtils.uuidToHashCode(message.getUUID());
        // Maps the sender's UUID hash to this channel only if no entry for that hash exists yet.
        _socketController.updateUUID2ChannelEntryMap(senderUUIDHashCode, channel);

        // A type 11 message starts a transfer on this channel: it is not queued, and the bytes
        // that follow go to the new receiver.
        if (message.getType() == 11) {
            _downloadReceiver = new TransferReceiver(channel);
        } else {
            Engine.INSTANCE.MESSAGE_CLERK.addElement(message);
        }
    }

    private ObmeRixMessage readObmeRixMessage(InetAddress originIP,
            ChannelBuffer buffer) {
        int actualLengthFieldStart = buffer.readerIndex() + LENGTH_FIELD_OFFSET;
        int frameLength = buffer.getUnsignedShort(actualLengthFieldStart);
        frameLength += (LENGTH_FIELD_END_OFFSET + LENGTH_FIELD_ADJUSTMENT);
        byte[] messageByteArray = new byte[frameLength];
        // Reading advances the reader index past the frame, which lets callDecode move on to the
        // next frame.
        buffer.readBytes(messageByteArray, 0, frameLength);
        ObmeRixMessage message = ObmeRixUtils.toTypedMessage(originIP, messageByteArray);
        // Marks the message as received over a TCP channel.
        message.viaTcp = true;
        return message;
    }

    // passes raw bytes to the active transfer receiver, or discards them if there is none
    private void handleFileTransferChunk(ChannelHandlerContext ctx,
            ChannelBuffer buffer) {
        if (_downloadReceiver == null || _downloadReceiver.isStopped()) {
            // Without an active receiver, all readable bytes are skipped by moving the reader
            // index to the end, which also ends the callDecode loop.
            buffer.readerIndex(buffer.readerIndex() + buffer.readableBytes());
        } else {
            _downloadReceiver.write(ctx, buffer);
        }
    }
}
