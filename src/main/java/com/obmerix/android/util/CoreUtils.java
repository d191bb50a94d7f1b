package com.obmerix.android.util;

import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;

import java.io.Closeable;
import java.util.concurrent.CountDownLatch;

/**
 * Small helpers for threads, streams and this device's peer.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * Waits for the latch, going on waiting when interrupted.
     */
    public static void await(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Closes quietly; null is fine.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // nothing left to do with it
        }
    }

    /**
     * This device as a peer, once its own ping is in the peer cache; null before.
     */
    public static Peer getMe() {
        return Engine.INSTANCE.PEER_MANAGER.getMe();
    }
}
