package com.obmerix.android.services.nio;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

/**
 * (skeleton)
 */
public class ServentPipelineFactory implements ChannelPipelineFactory {

    private final NioSocketController _socketController;

    public ServentPipelineFactory(NioSocketController socketController) {
        _socketController = socketController;
    }

    public ChannelPipeline getPipeline() {
        return Channels.pipeline(new ServentChannelHandler(_socketController));
    }
}
