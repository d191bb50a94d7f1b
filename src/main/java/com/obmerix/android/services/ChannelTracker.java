package com.obmerix.android.services;

import org.jboss.netty.channel.Channel;

/**
 * (skeleton)
 */
public class ChannelTracker {

    public void clear() {
    }

    public void addIncoming(Channel channel) {
    }

    public void addOutgoing(Channel channel) {
    }

    public void remove(Channel channel) {
    }

    public boolean isIncoming(Channel channel) {
        return false;
    }
}
