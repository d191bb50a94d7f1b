package com.obmerix.android.services.nio;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * (skeleton)
 */
public class TransferReceiver {

    public TransferReceiver(Channel channel) {
    }

    public boolean isStopped() {
        return true;
    }

    public void write(ChannelHandlerContext ctx, ChannelBuffer buffer) {
    }
}
