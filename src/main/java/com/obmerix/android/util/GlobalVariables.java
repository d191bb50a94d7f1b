package com.obmerix.android.util;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Values shared by the whole program. The engine sets this device's UUID and the Altamira address
 * from the settings when it is created.
 */
public final class GlobalVariables {

    private GlobalVariables() {
    }

    public static final byte FILE_TYPE_AUDIO = 0;
    public static final byte FILE_TYPE_PICTURES = 1;
    public static final byte FILE_TYPE_VIDEOS = 2;
    public static final byte FILE_TYPE_DOCUMENTS = 3;
    public static final byte FILE_TYPE_RINGTONES = 4;
    public static final byte FILE_TYPE_APPLICATIONS = 5;

    /**
     * This device's 16-byte UUID.
     */
    public static byte[] UUID = uuidBytes(java.util.UUID.randomUUID());

    public static InetAddress ADDRESS_ALTAMIRA;

    public static boolean IS_FIREWALLED = false;

    /**
     * The text the update server gave with its last advice.
     */
    public static String UPDATE_MESSAGE;

    public static final int MAX_PEERS = 20;

    public static final long ANDROID_PEER_CACHE_TIMEOUT = 60000;

    public static final long PEER_LIST_MANAGER_DELAY = 2000;

    public static final int PEER_LIST_MANAGER_MAX_TRIES = 3;

    public static byte[] uuidBytes(java.util.UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
