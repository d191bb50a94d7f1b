/*
 * Pairs a Netty channel with an integer hash code and reports whether that channel can be used
 * right now.
 */
package com.obmerix.android.services.nio;

import org.jboss.netty.channel.Channel;

public final class ChannelEntry {

    private String TAG = "FW.ChannelEntry";
    
    public final Channel channel;    
    public final int uuidHashCode;
    
    public ChannelEntry(final NioSocketController nioSocketController, final int UUIDHashCode, final Channel theChannel) {
        
        this.channel = theChannel;
        this.uuidHashCode = UUIDHashCode;
    }
    
    public boolean isAlive() {
        
        // Null is tested first, so the short-circuit never calls the state checks on a missing
        // channel; all four states must hold at once.
        if (channel != null 
         && channel.isConnected()
         && channel.isOpen()
         && channel.isReadable()
         && channel.isWritable()) {
            
            return true;
        }
        
        return false;
    }
}
