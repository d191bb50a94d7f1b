package com.obmerix.android.util;

import java.io.Closeable;
import java.util.concurrent.CountDownLatch;

/**
 * Small helpers for threads and streams.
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
}
