/*
 * Provides the shared fixture for the manager tests: one real engine sharing a temporary folder,
 * plus fake peers built from plain sockets on the loopback address. createEngine picks a free port
 * and builds a fresh engine on it; stopEngine stops it in state 4. RawPeer sends and receives UDP
 * messages stamped with its UUID and accepts the engine's TCP connections, and read() parses the
 * typed messages on such a connection. Observer messages are collected on the main looper and read
 * back with observedCodes(), while await() polls conditions that other threads make true.
 */
package com.obmerix.android.services.managers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.ObmeRixMessageHeader;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.ObmeRixUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The engine of this JVM with a temporary shared folder; other peers are raw sockets on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TwoPeers {

    /**
     * Loopback address used both for the engine's sockets and for every RawPeer.
     */
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Engine engine;
    int enginePort;
    /**
     * Filled only on the main looper, so a test must idle it (as observedCodes does) before
     * reading.
     */
    final List<Message> observed = new ArrayList<Message>();
    final Handler observer = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Copies the message because the looper recycles the original once handleMessage
            // returns.
            observed.add(Message.obtain(message));
        }
    };

    @Before
    public void createEngine() throws Exception {
        // Binds port 0 to learn a free port, then closes it so the engine can bind that port
        // itself.
        try (ServerSocket s = new ServerSocket(0, 1, LOCAL)) {
            enginePort = s.getLocalPort();
        }
        CoreConfiguration configuration = new CoreConfiguration(ObmeRixApplication.INSTANCE);
        configuration.setString("obmerix.prefs.core.sharedFolder", folder.getRoot().getPath());
        configuration.setInt("obmerix.prefs.network.port", enginePort);
        // The same port is set as the listening, external and discovery port, so RawPeer.send can
        // always target enginePort.
        configuration.setInt("obmerix.prefs.network.externalPort", enginePort);
        configuration.setString("obmerix.prefs.network.discoveryPorts", String.valueOf(enginePort));
        configuration.setBoolean("obmerix.prefs.network.altamira", false);
        // Clears the singleton so Engine.create builds a new engine with this configuration.
        Engine.INSTANCE = null;
        Engine.create(configuration, new CoreLibrarian());
        engine = Engine.INSTANCE;
    }

    @After
    public void stopEngine() {
        // stopServices runs only when STATE is 4.
        if (engine.STATE == 4) {
            engine.stopServices(true);
        }
    }

    void share(String name, int size) throws Exception {
        // Writes a zero-filled file of the given size into the shared folder, for example
        // share("a.mp3", 200) makes a 200-byte file.
        Files.write(new File(folder.getRoot(), name).toPath(), new byte[size]);
    }

    List<Integer> observedCodes() {
        // Idles first so that messages posted to the observer have been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<Integer>();
        for (Message message : observed) {
            codes.add(message.what);
        }
        return codes;
    }

    /**
     * Re-checks every 20 ms and fails with "timed out" once 5 s have passed without the condition
     * holding.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * The next message of the type on a TCP connection.
     */
    static ObmeRixMessage read(InputStream in, int type) throws Exception {
        // The header is ObmeRixMessageHeader.SIZE bytes long; bytes 25 and 26 hold the payload
        // length in big-endian order and byte 5 holds the type. For example, 0x01 and 0x02 there
        // give a 258-byte payload. Messages of other types are read in full and skipped by
        // recursion.
        DataInputStream data = new DataInputStream(in);
        byte[] bytes = new byte[ObmeRixMessageHeader.SIZE];
        data.readFully(bytes);
        bytes = Arrays.copyOf(bytes, ObmeRixMessageHeader.SIZE + (((bytes[25] & 0xFF) << 8) | (bytes[26] & 0xFF)));
        data.readFully(bytes, ObmeRixMessageHeader.SIZE, bytes.length - ObmeRixMessageHeader.SIZE);
        return bytes[5] == type ? ObmeRixUtils.toTypedMessage(LOCAL, bytes) : read(in, type);
    }

    /**
     * Another peer: a UDP socket, and a TCP server socket on the same port.
     */
    class RawPeer implements AutoCloseable {
        /**
         * A random UUID for each peer, so that two RawPeers are told apart.
         */
        final byte[] uuid = GlobalVariables.uuidBytes(UUID.randomUUID());
        final ServerSocket server = new ServerSocket(0, 5, LOCAL);
        /**
         * The UDP socket shares the TCP server's port, so the single port advertised in the ping
         * serves both.
         */
        final DatagramSocket socket = new DatagramSocket(server.getLocalPort(), LOCAL);
        final String nickname;

        RawPeer(String nickname) throws Exception {
            this.nickname = nickname;
            // The 5 s timeouts make receive and accept throw instead of blocking forever.
            socket.setSoTimeout(5000);
            server.setSoTimeout(5000);
        }

        <T extends ObmeRixMessage> T from(T message) {
            // Stamps this peer's UUID on the message and returns that same object for chaining.
            message.setUUID(uuid);
            return message;
        }

        /**
         * The message as the network hands it to the engine.
         */
        @SuppressWarnings("unchecked")
        <T extends ObmeRixMessage> T arrived(T message) {
            // Round-trips the message through its bytes, giving the typed form the engine would
            // receive from the network.
            return (T) ObmeRixUtils.toTypedMessage(LOCAL, from(message).toBytes());
        }

        PingMessage pingMessage() {
            // Advertises the UDP port, which is also this peer's TCP port.
            return new PingMessage(socket.getLocalPort(), false, nickname, 1, Peer.Location.UNKNOWN, false);
        }

        /**
         * Known to the engine by its ping, over the network.
         */
        Peer ping() throws Exception {
            // The engine must be listening before the ping is sent; ping() returns only once the
            // peer manager knows this UUID.
            engine.startServices();
            send(pingMessage());
            await(() -> engine.PEER_MANAGER.findPeerByUUID(uuid) != null);
            return engine.PEER_MANAGER.findPeerByUUID(uuid);
        }

        void send(ObmeRixMessage message) throws Exception {
            byte[] data = from(message).toBytes();
            socket.send(new DatagramPacket(data, data.length, LOCAL, enginePort));
        }

        ObmeRixMessage receive(int type) throws Exception {
            // 65536 bytes holds any UDP datagram; the copy trims the buffer to the length
            // received, and messages of other types are skipped by recursion until the receive
            // timeout.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            return data[5] == type ? ObmeRixUtils.toTypedMessage(LOCAL, data) : receive(type);
        }

        /**
         * Closing both sockets frees the port for later peers.
         */
        public void close() throws Exception {
            socket.close();
            server.close();
        }
    }
}
