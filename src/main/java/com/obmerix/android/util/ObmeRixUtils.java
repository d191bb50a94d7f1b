package com.obmerix.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.models.Peer;
import com.obmerix.android.views.AbstractActivity;

import java.io.File;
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

    /**
     * Shows the file with the app the device has for its type.
     */
    public static void openFile(String path, String mime) {
        Context context = AbstractActivity.CURRENT != null ? AbstractActivity.CURRENT : ObmeRixApplication.INSTANCE;
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), mime);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UIUtils.showLongMessage(context, "No application can open " + path);
        }
    }
}
