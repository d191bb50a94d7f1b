package com.obmerix.android.util;

import com.obmerix.android.services.Engine;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This device's address (a setting) and the test that tells a remote address from a local one.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * This device's address, the setting obmerix.prefs.network.address; null if it is not valid.
     */
    public static InetAddress getInetAddress() {
        try {
            return InetAddress.getByName(Engine.INSTANCE.CONFIGURATION.getString("obmerix.prefs.network.address"));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Two addresses are remote from each other unless their first three octets are the same.
     */
    public static boolean areRemoteByOctectCheck(InetAddress a, InetAddress b) {
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        if (x.length != y.length) {
            return true;
        }
        for (int i = 0; i < 3; i++) {
            if (x[i] != y[i]) {
                return true;
            }
        }
        return false;
    }
}
