/*
 * Shares known peers between devices through peer list messages. Whitelisted peers are stored by
 * hash code and sent back as responses, while a request carries only this device as its first
 * item, so the reply is addressed from that item. Responses are handled the same whatever their
 * origin; one from Altamira also sets a flag that ends the retry loop running on the engine's
 * thread pool. The two volatile flags are shared between the receiving thread and that loop.
 */
package com.obmerix.android.services.managers;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.models.PeerListMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.NetworkUtils;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.concurrent.AbstractRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exchanges peer lists: a request (type 8) carries this device and is answered with a response
 * (type 9) listing the whitelisted peers; each peer of a response not known yet gets a ping, so
 * it answers and enters the cache by the peer manager's rules. Altamira is asked the same way.
 */
public final class PeerListManager extends AbstractManager<PeerListMessage> {

    private static final String TAG = "FW.PeerListManager";

    /**
     * Keyed by Peer.hashCode(), so a second peer with the same hash code replaces the first.
     * Removal looks up ByteUtils.uuidToHashCode(uuid) and only finds an entry whose peer hash code
     * equals that value.
     */
    private final ConcurrentHashMap<Integer, PeerListItem> _whiteList = new ConcurrentHashMap<Integer, PeerListItem>();
    /**
     * Written by the receiving thread and read by the retry loop, so volatile makes an answer
     * visible before the next try.
     */
    private volatile boolean _altamiraAnswered;
    private volatile boolean _askingAltamira;

    @Override
    public void onMessageReceived(PeerListMessage message) {
        // The reply goes to a peer built from the request's first item, not to the message's
        // origin address. A request with a null or empty list gets no answer.
        if (message.getType() == 8) {
            if (message.peers != null && message.peers.size() > 0) {
                send((byte) 9, new ArrayList<PeerListItem>(_whiteList.values()), new Peer(message.peers.get(0)));
            }
            return;
        }
        // Any response from Altamira counts as its answer, even one listing no peers.
        if (GlobalVariables.ADDRESS_ALTAMIRA.equals(message.getOriginAddress())) {
            _altamiraAnswered = true;
        }
        // Peers that are already known or are this device are skipped, so a list received again
        // does not ping them again.
        for (PeerListItem item : message.peers) {
            Peer peer = new Peer(item);
            if (!ObmeRixUtils.isMe(peer) && Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(item.uuid) == null) {
                Engine.INSTANCE.PEER_MANAGER.sendPing(peer, false);
            }
        }
    }

    public void sendPeerListMessage(Peer peer) {
        send((byte) 9, new ArrayList<PeerListItem>(_whiteList.values()), peer);
    }

    public void requestPeerListFromPeer(Peer peer) {
        send((byte) 8, myself(), peer);
    }

    /**
     * Asks Altamira for its peers, again every delay milliseconds until it answers, at most
     * maxTries times.
     */
    public void requestPeerListFromAltamira(final long delay, final int maxTries) {
        // While a loop is running, another call returns at once, and its own delay and tries are
        // never used.
        if (_askingAltamira) {
            return;
        }
        _askingAltamira = true;
        // Cleared so that an answer to an earlier loop does not stop this one before its first
        // try.
        _altamiraAnswered = false;
        Engine.INSTANCE.THREAD_POOL.execute(new AbstractRunnable("PeerListManager::requestPeerListFromAltamira") {
            public void run() {
                try {
                    int port = Engine.INSTANCE.CONFIGURATION.getInt("obmerix.prefs.network.altamiraPort");
                    // The loop also stops once the engine state is no longer 4. With delay 2000
                    // and maxTries 3, requests leave at about 0, 2 and 4 seconds. The thread ends
                    // near 6 seconds, because it sleeps after the last send too.
                    for (int i = 0; i < maxTries && !_altamiraAnswered && Engine.INSTANCE.STATE == 4; i++) {
                        // A new message is built each try, so myself() reflects the current
                        // address and configuration.
                        PeerListMessage request = new PeerListMessage((byte) 8, myself());
                        request.setDestination(GlobalVariables.ADDRESS_ALTAMIRA, port);
                        Engine.INSTANCE.MESSAGE_COURIER.addElement(request);
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "Altamira request interrupted");
                } finally {
                    // Runs after interruption too, so a later call can start a new loop.
                    _askingAltamira = false;
                }
            }
        });
    }

    public void whiteListPeer(Peer peer) {
        _whiteList.put(peer.hashCode(), new PeerListItem(peer));
    }

    public void removePeerListItem(byte[] uuid) {
        _whiteList.remove(ByteUtils.uuidToHashCode(uuid));
    }

    private void send(byte type, List<PeerListItem> peers, Peer destination) {
        ObmeRixMessage message = new PeerListMessage(type, peers);
        message.setDestination(destination);
        Engine.INSTANCE.MESSAGE_COURIER.addElement(message);
    }

    /**
     * This device as a peer list carries it.
     */
    private List<PeerListItem> myself() {
        int port = Engine.INSTANCE.CONFIGURATION.getInt("obmerix.prefs.network.port");
        // The ping has no destination (null address, port 0); it only carries this device's
        // nickname, shared file count, location and firewall flag.
        Peer me = new Peer(NetworkUtils.getInetAddress(), port, null, -1,
                Engine.INSTANCE.PEER_DISCOVERY_ANNOUNCER.createDirectedPingMessage(port, false, null, 0, null));
        return Collections.singletonList(new PeerListItem(me));
    }
}
