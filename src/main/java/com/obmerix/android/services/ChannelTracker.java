/*
 * Records open Netty channels in two concurrent sets, so that threads can add, remove and test
 * them without locking; isIncoming tells accepted channels from connected ones.
 */
package com.obmerix.android.services;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

/**
 * The open TCP channels of a socket controller, as incoming (accepted) or outgoing (connected).
 */
public class ChannelTracker {

    private final Set<Channel> _incoming = ConcurrentHashMap.newKeySet();
    private final Set<Channel> _outgoing = ConcurrentHashMap.newKeySet();

    public void clear() {
        _incoming.clear();
        _outgoing.clear();
    }

    public void addIncoming(Channel channel) {
        _incoming.add(channel);
    }

    public void addOutgoing(Channel channel) {
        _outgoing.add(channel);
    }

    /**
     * Removes the channel from both sets, so callers need not know which side it was on.
     */
    public void remove(Channel channel) {
        _incoming.remove(channel);
        _outgoing.remove(channel);
    }

    public boolean isIncoming(Channel channel) {
        return _incoming.contains(channel);
    }
}
