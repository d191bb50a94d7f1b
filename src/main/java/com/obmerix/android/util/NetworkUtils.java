package com.obmerix.android.util;

import java.net.InetAddress;

/**
 * (skeleton)
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static InetAddress getInetAddress() {
        return null;
    }

    public static boolean areRemoteByOctectCheck(InetAddress a, InetAddress b) {
        return false;
    }
}
