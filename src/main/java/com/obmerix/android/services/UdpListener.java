package com.obmerix.android.services;

import com.obmerix.android.core.Log;
import com.obmerix.android.util.ObmeRixUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Reads the datagrams that reach this device's address and listening port and hands each, as the
 * message class of its type, to the clerk. The courier sends UDP from the same socket, so peers
 * see the listening port as the source.
 */
public final class UdpListener implements Runnable {

    private static final String TAG = "FW.UdpListener";

    private final DatagramSocket _socket;

    public UdpListener(InetAddress address, int port) throws SocketException {
        _socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public void start() {
        Thread thread = new Thread(this, "UdpListener:" + _socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        _socket.close();
    }

    public void send(byte[] data, InetAddress address, int port) throws IOException {
        _socket.send(new DatagramPacket(data, data.length, address, port));
    }

    public void run() {
        byte[] buffer = new byte[65536];
        while (!_socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                _socket.receive(packet);
                Engine.INSTANCE.MESSAGE_CLERK.addElement(ObmeRixUtils.toTypedMessage(packet.getAddress(), Arrays.copyOf(buffer, packet.getLength())));
            } catch (IOException e) {
                if (!_socket.isClosed()) {
                    Log.w(TAG, "Could not receive: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Dropped a bad datagram from " + packet.getAddress() + ": " + e.getMessage());
            }
        }
    }
}
