/*
 * Three kinds of daemon thread feed the same answer method: one loop reads UDP datagrams, one
 * accepts TCP connections and starts a thread for each, and each of those reads frames whose
 * payload length is the big-endian value in header bytes 25 and 26. Because answer is
 * synchronized, the shared peer map changes under one lock; an item with the same hashCode
 * replaces the kept one. main blocks forever on join, and stop closes both sockets, which ends
 * both loops without printing.
 */
package com.obmerix.android.stubs;

import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.ObmeRixMessageHeader;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.models.PeerListMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for the Altamira peer-list server. It listens on 127.0.0.1 at the port given on the
 * command line, over UDP and TCP (framed messages: the 30-byte header, then the payload), keeps
 * the peer of each peer-list request (type 8) with the address it came from, and answers it with a
 * response (type 9) listing the peers it keeps.
 */
public final class AltamiraStandIn {

    private final DatagramSocket _udp;
    private final ServerSocket _tcp;
    private final Map<Integer, PeerListItem> _peers = new LinkedHashMap<Integer, PeerListItem>();

    public AltamiraStandIn(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        _udp = new DatagramSocket(address);
        _tcp = new ServerSocket();
        _tcp.bind(address);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new AltamiraStandIn(port).start();
        System.out.println("Altamira stand-in listening on 127.0.0.1:" + port + " (UDP and TCP)");
        Thread.currentThread().join();
    }

    public void start() {
        daemon(new Runnable() {
            public void run() {
                byte[] buffer = new byte[65536];
                while (!_udp.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        _udp.receive(packet);
                        byte[] answer = answer(packet.getAddress(), Arrays.copyOf(buffer, packet.getLength()));
                        if (answer != null) {
                            _udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        }
                    } catch (Exception e) {
                        if (!_udp.isClosed()) {
                            System.err.println("UDP: " + e);
                        }
                    }
                }
            }
        });
        daemon(new Runnable() {
            public void run() {
                while (!_tcp.isClosed()) {
                    try {
                        final Socket socket = _tcp.accept();
                        daemon(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        if (!_tcp.isClosed()) {
                            System.err.println("TCP: " + e);
                        }
                    }
                }
            }
        });
    }

    public void stop() throws IOException {
        _udp.close();
        _tcp.close();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[ObmeRixMessageHeader.SIZE];
                in.readFully(header);
                byte[] data = Arrays.copyOf(header, ObmeRixMessageHeader.SIZE + ((header[25] & 0xFF) << 8 | header[26] & 0xFF));
                in.readFully(data, ObmeRixMessageHeader.SIZE, data.length - ObmeRixMessageHeader.SIZE);
                byte[] answer = answer(socket.getInetAddress(), data);
                if (answer != null) {
                    socket.getOutputStream().write(answer);
                }
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Keeps the asking peer of a request and lists the kept peers; null for other messages.
     */
    private synchronized byte[] answer(InetAddress origin, byte[] data) {
        if (new ObmeRixMessage(data).getType() != 8) {
            return null;
        }
        PeerListMessage request = new PeerListMessage(origin, data);
        for (PeerListItem item : request.peers) {
            item.outerAddress = origin;
            item.outerPort = item.outerPort != 0 ? item.outerPort : item.innerPort;
            _peers.put(item.hashCode(), item);
            System.out.println("Keeps " + item.nickname + " at " + origin.getHostAddress() + ":" + item.outerPort);
        }
        return new PeerListMessage((byte) 9, new ArrayList<PeerListItem>(_peers.values())).toBytes();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "AltamiraStandIn");
        thread.setDaemon(true);
        thread.start();
    }
}
