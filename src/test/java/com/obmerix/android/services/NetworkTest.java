/*
 * Runs the engine in this JVM against a RawPeer, a UDP socket on loopback that sends and reads
 * messages in their byte form. The tests check discovery, peer-list exchange, bye handling,
 * reassembly of a message split over TCP, cache expiry and the cache's admission rules. setUp
 * builds a new engine on a free port whose discovery list names both its own port and the
 * RawPeer's, and tearDown stops it and closes the RawPeer's socket. Tests that must not reach the
 * RawPeer by discovery overwrite that list before startServices. Waiting is done by polling with
 * await, and the cache tests call PeerManager.onMessageReceived directly with pings parsed from
 * bytes under a chosen origin address.
 */
package com.obmerix.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.ConnectionStarter;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.models.PeerListMessage;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.services.managers.PeerManager;
import com.obmerix.android.stubs.AltamiraStandIn;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.ObmeRixUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The engine in this JVM and a second peer played by raw sockets on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    Engine engine;
    int enginePort;
    RawPeer other;

    @Before
    public void setUp() throws Exception {
        other = new RawPeer();
        // The engine listens on this port and also announces it as its external port.
        enginePort = freePort();
        CoreConfiguration configuration = new CoreConfiguration(ObmeRixApplication.INSTANCE);
        configuration.setInt("obmerix.prefs.network.port", enginePort);
        configuration.setInt("obmerix.prefs.network.externalPort", enginePort);
        // Listing the RawPeer's port makes the engine's discovery pings reach it, which the
        // discovery test relies on.
        configuration.setString("obmerix.prefs.network.discoveryPorts", enginePort + "," + other.port());
        configuration.setString("obmerix.prefs.core.nickname", "engine");
        // The static instance is cleared before create, and each test reads its engine back from
        // it.
        Engine.INSTANCE = null;
        Engine.create(configuration, new CoreLibrarian());
        engine = Engine.INSTANCE;
    }

    @After
    public void tearDown() {
        engine.stopServices(true);
        other.socket.close();
    }

    @Test
    public void discoveryPutsBothPeersInTheCacheAndByeRemoves() throws Exception {
        // STATE must be 4 once the connect attempt returns.
        new ConnectionStarter().connectAttempt();
        assertEquals(4, engine.STATE);
        // Type 0 is the ping; the engine's discovery ping must announce its listening port and the
        // configured nickname.
        PingMessage discovery = (PingMessage) other.receive(0);
        assertEquals(enginePort, discovery.getListeningPort());
        assertEquals("engine", discovery.getNickname());
        other.ping(false);
        // The wait ends only when both the RawPeer and the engine's own entry are found; exactly
        // these two are then cached.
        await(() -> engine.PEER_MANAGER.findPeerByUUID(other.uuid) != null && engine.PEER_MANAGER.getMe() != null);
        assertEquals(2, engine.PEER_MANAGER.getPeers().size());
        // Blocks until a type-8 message arrives, the form the other tests send as a peer-list
        // request. Other datagrams received meanwhile are dropped.
        other.receive(8);
        // A bye ping from the same UUID must remove the RawPeer from the cache.
        other.ping(true);
        await(() -> engine.PEER_MANAGER.findPeerByUUID(other.uuid) == null);
    }

    @Test
    public void messageSplitAcrossTcpReadsReachesTheClerkWhole() throws Exception {
        engine.startServices();
        byte[] data = other.pingMessage(false).toBytes();
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            // The chunks end after 3 and 23 bytes, both before the length bytes at offsets 25 and
            // 26. The engine must therefore hold partial data until the header and then the body
            // are complete. The 100 ms pauses make separate reads likely.
            out.write(data, 0, 3);
            out.flush();
            Thread.sleep(100);
            out.write(data, 3, 20);
            out.flush();
            Thread.sleep(100);
            out.write(data, 23, data.length - 23);
            out.flush();
            await(() -> engine.PEER_MANAGER.findPeerByUUID(other.uuid) != null);
        }
        // The nickname "raw" is only known if the whole body was decoded.
        assertEquals("raw", engine.PEER_MANAGER.findPeerByUUID(other.uuid).getNickname());
    }

    @Test
    public void stoppingSaysGoodByeToThePeers() throws Exception {
        engine.startServices();
        other.ping(false);
        await(() -> engine.PEER_MANAGER.findPeerByUUID(other.uuid) != null);
        // Passing false here, unlike tearDown's true, must leave STATE at 5, send each cached peer
        // a bye ping and empty the cache.
        engine.stopServices(false);
        assertEquals(5, engine.STATE);
        // Any non-bye messages that arrive first are skipped.
        assertTrue(((PingMessage) other.receiveWhere(m -> m.getType() == 0 && ((PingMessage) m).getBye())).getBye());
        assertTrue(engine.PEER_MANAGER.getPeers().isEmpty());
    }

    @Test
    public void altamiraIsAskedOnConnectAgainUntilItAnswersAndItsPeersAreGreeted() throws Exception {
        int altamiraPort = freePort();
        engine.CONFIGURATION.setInt("obmerix.prefs.network.altamiraPort", altamiraPort);
        // Only the engine's own port remains for discovery, so the RawPeer hears from the engine
        // only through the exchange on altamiraPort.
        engine.CONFIGURATION.setString("obmerix.prefs.network.discoveryPorts", "" + enginePort);
        engine.startServices();
        // The engine runs for 400 ms before AltamiraStandIn listens, so the first attempt on
        // altamiraPort finds nothing and a later one has to succeed.
        Thread.sleep(400);
        AltamiraStandIn altamira = new AltamiraStandIn(altamiraPort);
        altamira.start();
        try {
            // The RawPeer sends a type-8 list naming only itself to altamiraPort; the engine must
            // then greet it with a ping carrying the engine's port.
            other.send(new PeerListMessage((byte) 8, Collections.singletonList(new PeerListItem(other.peer()))), altamiraPort);
            PingMessage greeting = (PingMessage) other.receive(0);
            assertEquals(enginePort, greeting.getListeningPort());
            other.ping(false);
            await(() -> engine.PEER_MANAGER.findPeerByUUID(other.uuid) != null);
            // Once the RawPeer is cached, a second type-8 list to the same port must be answered
            // with a type-9 list that includes the engine's own entry.
            other.send(new PeerListMessage((byte) 8, Collections.singletonList(new PeerListItem(other.peer()))), altamiraPort);
            PeerListMessage list = (PeerListMessage) other.receive(9);
            assertTrue(list.peers.contains(new PeerListItem(engine.PEER_MANAGER.getMe())));
        } finally {
            // In finally so the port is released even when an assertion fails.
            altamira.stop();
        }
    }

    @Test
    public void aPeerListRequestIsAnsweredAndTheListedPeersAreGreeted() throws Exception {
        // Discovery targets only the engine itself here, so each message the RawPeer receives
        // answers one it sent.
        engine.CONFIGURATION.setString("obmerix.prefs.network.discoveryPorts", "" + enginePort);
        engine.startServices();
        // The expected answer contains the engine's own entry, so the test waits until it exists.
        await(() -> engine.PEER_MANAGER.getMe() != null);
        // A type-8 list sent straight to the engine must be answered with a type-9 list holding
        // exactly the engine's own item.
        other.send(new PeerListMessage((byte) 8, Collections.singletonList(new PeerListItem(other.peer()))), enginePort);
        PeerListMessage answer = (PeerListMessage) other.receive(9);
        assertEquals(Collections.singletonList(new PeerListItem(engine.PEER_MANAGER.getMe())), answer.peers);
        RawPeer third = new RawPeer();
        try {
            // The type-9 list names a third peer and the engine itself; the third peer must then
            // receive a non-bye ping bearing this JVM's UUID.
            other.send(new PeerListMessage((byte) 9, Arrays.asList(new PeerListItem(third.peer()), new PeerListItem(engine.PEER_MANAGER.getMe()))), enginePort);
            PingMessage greeting = (PingMessage) third.receive(0);
            assertArrayEquals(GlobalVariables.UUID, greeting.getUUID());
            assertFalse(greeting.getBye());
        } finally {
            third.socket.close();
        }
    }

    @Test
    public void expiredPeersAreDroppedWithAGoodBye() throws Exception {
        Object cache = field(engine.PEER_MANAGER, "_peerCache");
        Field timeout = cache.getClass().getDeclaredField("_timeout");
        timeout.setAccessible(true);
        // The private _timeout of the cache inside PeerManager is lowered to 300 by reflection.
        // The RawPeer, which pings only once, must then leave the cache before await's five
        // seconds run out.
        timeout.setLong(cache, 300);
        engine.CONFIGURATION.setString("obmerix.prefs.network.discoveryPorts", "");
        engine.startServices();
        other.ping(false);
        await(() -> engine.PEER_MANAGER.findPeerByUUID(other.uuid) != null);
        await(() -> engine.PEER_MANAGER.getPeers().isEmpty());
        // The engine must send the expired peer a bye ping.
        assertTrue(((PingMessage) other.receiveWhere(m -> m.getType() == 0 && ((PingMessage) m).getBye())).getBye());
    }

    @Test
    public void aFullCacheTakesOnlyLocalPeersAndTheBlackListIsKeptOut() throws Exception {
        PeerManager peers = engine.PEER_MANAGER;
        peers.onMessageReceived(ping(GlobalVariables.UUID, LOCAL));
        for (int i = 1; i < GlobalVariables.MAX_PEERS; i++) {
            peers.onMessageReceived(ping(GlobalVariables.uuidBytes(UUID.randomUUID()), InetAddress.getByName("127.1.0." + i)));
        }
        assertEquals(GlobalVariables.MAX_PEERS, peers.getPeers().size());
        byte[] remote = GlobalVariables.uuidBytes(UUID.randomUUID());
        peers.onMessageReceived(ping(remote, InetAddress.getByName("127.2.0.1")));
        assertNull(peers.findPeerByUUID(remote));
        peers.onMessageReceived(ping(other.uuid, InetAddress.getByName("127.0.0.9")));
        Peer local = peers.findPeerByUUID(other.uuid);
        assertFalse(local.address.isRemote());
        final List<Integer> codes = new ArrayList<Integer>();
        // The observer is added only now, so codes holds only what the repeated ping causes.
        peers.addObserver(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                codes.add(message.what);
            }
        });
        peers.onMessageReceived(ping(other.uuid, InetAddress.getByName("127.0.0.9")));
        // Runs the messages posted to the main looper, so codes is filled before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the same nickname and files again change no peer", codes.contains(10002));

        // Blacklisting removes the cached peer, and a later ping with the same UUID and address is
        // not admitted.
        peers.blackList(local);
        assertNull(peers.findPeerByUUID(other.uuid));
        peers.onMessageReceived(ping(other.uuid, InetAddress.getByName("127.0.0.9")));
        assertNull(peers.findPeerByUUID(other.uuid));
    }

    @Test
    public void aFullCacheDropsItsFarthestPeersOnlyForACloserAllowedOne() throws Exception {
        PeerManager peers = engine.PEER_MANAGER;
        Peer.Location london = new Peer.Location(51.5, -0.13);
        // The engine's own entry is placed at 48.86, 2.35. MAX_PEERS - 4 London peers and three
        // remote ones fill the cache to MAX_PEERS, and two local London peers push it to MAX_PEERS
        // + 2.
        peers.onMessageReceived(ping(GlobalVariables.UUID, LOCAL, new Peer.Location(48.86, 2.35), false));
        for (int i = 1; i <= GlobalVariables.MAX_PEERS - 4; i++) {
            peers.onMessageReceived(ping(GlobalVariables.uuidBytes(UUID.randomUUID()), InetAddress.getByName("127.1.0." + i), london, false));
        }
        byte[] madrid = remotePing(peers, 40.4, -3.7), newYork = remotePing(peers, 40.7, -74), tokyo = remotePing(peers, 35.7, 139.7);
        for (int i = 7; i <= 8; i++) {
            peers.onMessageReceived(ping(GlobalVariables.uuidBytes(UUID.randomUUID()), InetAddress.getByName("127.0.0." + i), london, false));
        }
        assertEquals(GlobalVariables.MAX_PEERS + 2, peers.getPeers().size());

        // Berlin is closer than Tokyo and New York and enters by pushing both out: MAX_PEERS + 2,
        // minus two, plus one gives MAX_PEERS + 1.
        byte[] berlin = remotePing(peers, 52.5, 13.4);
        assertNull(peers.findPeerByUUID(tokyo));
        assertNull("the second farthest leaves too", peers.findPeerByUUID(newYork));
        assertEquals(GlobalVariables.MAX_PEERS + 1, peers.getPeers().size());
        assertTrue(peers.findPeerByUUID(berlin) != null);

        byte[] brussels = GlobalVariables.uuidBytes(UUID.randomUUID());
        PingMessage blackListed = ping(brussels, InetAddress.getByName("127.2.0.1"), new Peer.Location(50.85, 4.35), false);
        // Once Brussels is blacklisted, its ping neither enters the cache nor evicts Madrid.
        peers.blackList(new Peer(null, -1, blackListed.getOriginAddress(), 7777, blackListed));
        peers.onMessageReceived(blackListed);
        assertNull(peers.findPeerByUUID(brussels));
        assertTrue(peers.findPeerByUUID(madrid) != null);

        peers.disconnectAndNotify();
        byte[] firewalled = GlobalVariables.uuidBytes(UUID.randomUUID());
        peers.onMessageReceived(ping(firewalled, InetAddress.getByName("127.2.0.2"), london, true));
        assertTrue(peers.findPeerByUUID(firewalled) != null);
    }

    byte[] remotePing(PeerManager peers, double latitude, double longitude) throws Exception {
        byte[] uuid = GlobalVariables.uuidBytes(UUID.randomUUID());
        peers.onMessageReceived(ping(uuid, InetAddress.getByName("127.3.0." + (int) (latitude + 90)), new Peer.Location(latitude, longitude), false));
        return uuid;
    }

    PingMessage ping(byte[] uuid, InetAddress origin) {
        return ping(uuid, origin, Peer.Location.UNKNOWN, false);
    }

    /**
     * Encodes the ping and parses it back with origin as the sender address, so the cache sees a
     * chosen origin. The ping has listening port 7777, nickname "p" and zero shared files.
     */
    PingMessage ping(byte[] uuid, InetAddress origin, Peer.Location location, boolean firewalled) {
        PingMessage ping = new PingMessage(7777, false, "p", 0, location, firewalled);
        ping.setUUID(uuid);
        return new PingMessage(origin, ping.toBytes());
    }

    /**
     * Reads a private field by reflection from the owner's runtime class; a field declared only in
     * a superclass is not found.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Makes up to 50 attempts 50 ms apart while the engine's TCP listener comes up; only
     * ConnectException is retried.
     */
    Socket connect() throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                return new Socket(LOCAL, enginePort);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("engine does not listen");
    }

    /**
     * Binds an ephemeral loopback port, closes the socket and returns the number for the engine or
     * test to use.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, LOCAL)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" if the condition is still false after 5
     * seconds.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    interface Filter {
        boolean accept(ObmeRixMessage message);
    }

    /**
     * A second peer on a UDP socket of its own.
     */
    class RawPeer {
        /**
         * Bound to an ephemeral loopback port with a 5-second receive timeout, so a receive that
         * gets nothing throws SocketTimeoutException instead of hanging.
         */
        final DatagramSocket socket;
        /**
         * A random UUID in the engine's byte form, so each RawPeer counts as a distinct peer.
         */
        final byte[] uuid = GlobalVariables.uuidBytes(UUID.randomUUID());

        RawPeer() throws Exception {
            socket = new DatagramSocket(new InetSocketAddress(LOCAL, 0));
            socket.setSoTimeout(5000);
        }

        int port() {
            return socket.getLocalPort();
        }

        Peer peer() {
            // The RawPeer as the engine would record it, with its socket port as inner port and no
            // outer address.
            return new Peer(LOCAL, port(), null, -1, pingMessage(false));
        }

        PingMessage pingMessage(boolean bye) {
            // Nickname "raw", 3 shared files, unknown location, not firewalled.
            PingMessage ping = new PingMessage(port(), bye, "raw", 3, Peer.Location.UNKNOWN, false);
            ping.setUUID(uuid);
            return ping;
        }

        void ping(boolean bye) throws Exception {
            send(pingMessage(bye), enginePort);
        }

        void send(ObmeRixMessage message, int port) throws Exception {
            byte[] data = message.toBytes();
            socket.send(new DatagramPacket(data, data.length, LOCAL, port));
        }

        ObmeRixMessage receive(int type) throws Exception {
            return receiveWhere(m -> m.getType() == type);
        }

        ObmeRixMessage receiveWhere(Filter filter) throws Exception {
            // The 64 KiB buffer is reused, so each packet is copied to its own length before being
            // typed; datagrams the filter rejects are discarded.
            byte[] buffer = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ObmeRixMessage message = ObmeRixUtils.toTypedMessage(packet.getAddress(), Arrays.copyOf(buffer, packet.getLength()));
                if (filter.accept(message)) {
                    return message;
                }
            }
        }
    }
}
