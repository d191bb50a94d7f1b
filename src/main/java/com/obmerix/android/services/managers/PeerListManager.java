package com.obmerix.android.services.managers;

import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListMessage;

/**
 * (skeleton)
 */
public final class PeerListManager extends AbstractManager<PeerListMessage> {

    @Override
    public void onMessageReceived(PeerListMessage message) {
    }

    public void sendPeerListMessage(Peer peer) {
    }

    public void requestPeerListFromPeer(Peer peer) {
    }

    public void requestPeerListFromAltamira(long delay, int maxTries) {
    }

    public void whiteListPeer(Peer peer) {
    }

    public void removePeerListItem(byte[] uuid) {
    }
}
