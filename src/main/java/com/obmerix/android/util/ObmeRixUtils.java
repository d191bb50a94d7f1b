package com.obmerix.android.util;

import com.obmerix.android.models.Peer;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers the engine and the screens share.
 */
public final class ObmeRixUtils {

    private static final String[] MESSAGE_TYPES = { "PING", "FINGER_REQUEST", "FINGER_RESPONSE", "BROWSE_REQUEST", "BROWSE_RESPONSE",
            "FILE_METADATA_REQUEST", "SEARCH_QUERY", "SEARCH_RESPONSE", "PEER_LIST_REQUEST", "PEER_LIST_RESPONSE", "CHAT", "FILE_TRANSFER" };

    private ObmeRixUtils() {
    }

    public static boolean isMe(Peer peer) {
        return peer != null && Arrays.equals(peer.getUUID(), GlobalVariables.UUID);
    }

    public static <T> void map(List<T> list, MapFunction<T> function) {
        for (int i = 0, size = list.size(); i < size; i++) {
            function.map(list.get(i));
        }
    }

    public static int decidePortForDestination(Peer peer) {
        return 0;
    }

    public static InetAddress fastResolveAddress(InetAddress address) {
        return address;
    }

    public static String getMessageTypeAsString(int type) {
        return type >= 0 && type < MESSAGE_TYPES.length ? MESSAGE_TYPES[type] : "UNKNOWN(" + type + ")";
    }

    public static void openFile(String path, String mime) {
    }
}
