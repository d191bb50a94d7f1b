package com.obmerix.android.services.managers;

import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PingMessage;

import java.net.InetAddress;

/**
 * (skeleton)
 */
public final class PeerDiscoveryAnnouncer {

    public PingMessage createDirectedPingMessage(int listeningPort, boolean bye, InetAddress address, int port, byte[] uuid) {
        return null;
    }

    public void sayGoodBye(Peer peer) {
    }
}
