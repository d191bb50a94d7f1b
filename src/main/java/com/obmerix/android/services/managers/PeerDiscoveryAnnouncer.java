package com.obmerix.android.services.managers;

import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.Log;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.ObmeRixUtils;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pings the discovery address at this device's own port (so this device enters its own cache) and
 * at each discovery port every DISCOVERY_INTERVAL, purges the expired peers, lets the peer
 * manager ask Altamira while it knows few peers, and builds the pings the peer manager sends.
 */
public final class PeerDiscoveryAnnouncer {

    private static final String TAG = "FW.PeerDiscoveryAnnouncer";

    private static final long DISCOVERY_INTERVAL = 5000;

    private Timer _timer;

    public synchronized void start() {
        stop();
        _timer = new Timer("PeerDiscoveryAnnouncer", true);
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    announce();
                    Engine.INSTANCE.PEER_MANAGER.purgeOldPeers();
                    Engine.INSTANCE.PEER_MANAGER.probeNewPeers();
                } catch (Exception e) {
                    Log.e(TAG, "Could not announce", e);
                }
            }
        }, 0, DISCOVERY_INTERVAL);
    }

    public synchronized void stop() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private void announce() throws Exception {
        CoreConfiguration configuration = Engine.INSTANCE.CONFIGURATION;
        InetAddress address = InetAddress.getByName(configuration.getString("obmerix.prefs.network.discoveryAddress"));
        int listeningPort = configuration.getInt("obmerix.prefs.network.port");
        Set<Integer> ports = new LinkedHashSet<Integer>();
        ports.add(listeningPort);
        for (String port : configuration.getString("obmerix.prefs.network.discoveryPorts").split(",")) {
            if (port.trim().length() > 0) {
                ports.add(Integer.parseInt(port.trim()));
            }
        }
        for (int port : ports) {
            Engine.INSTANCE.MESSAGE_COURIER.addElement(createDirectedPingMessage(listeningPort, false, address, port, null));
        }
    }

    /**
     * A ping describing this device, addressed to the given address, port and peer UUID.
     */
    public PingMessage createDirectedPingMessage(int listeningPort, boolean bye, InetAddress address, int port, byte[] uuid) {
        PingMessage ping = new PingMessage(listeningPort, bye, Engine.INSTANCE.CONFIGURATION.getString("obmerix.prefs.core.nickname"),
                Engine.INSTANCE.LIBRARIAN.getNumSharedFiles(), Engine.INSTANCE.LOCATION, GlobalVariables.IS_FIREWALLED);
        ping.setDestination(address, port);
        ping.remoteUUID = uuid;
        return ping;
    }

    /**
     * Tells the peer that this device leaves it.
     */
    public void sayGoodBye(Peer peer) {
        if (peer != null && !ObmeRixUtils.isMe(peer)) {
            Engine.INSTANCE.PEER_MANAGER.sendPing(peer, true);
        }
    }
}
