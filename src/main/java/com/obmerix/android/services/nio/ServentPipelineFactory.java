/*
 * Builds a fresh Netty pipeline for each servent channel, and every handler receives the same
 * socket controller.
 */
package com.obmerix.android.services.nio;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

/**
 * Each channel gets a ChunkedWriteHandler, so uploads can write a ChunkedInput, then its own
 * ServentChannelHandler.
 */
public class ServentPipelineFactory implements ChannelPipelineFactory {

    private final NioSocketController _socketController;

    public ServentPipelineFactory(NioSocketController socketController) {
        _socketController = socketController;
    }

    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
        // In this pipeline, writes from the servent handler travel back through the chunked
        // writer, so a ChunkedInput it writes is split into chunks on the way out.
        pipeline.addLast("servent", new ServentChannelHandler(_socketController));
        return pipeline;
    }
}
