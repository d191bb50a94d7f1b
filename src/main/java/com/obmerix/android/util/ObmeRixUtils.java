/*
 * Gathers stateless helpers for the engine and the screens: recognising this device's own peer by
 * UUID, choosing from the settings which listening port to give a peer, turning received bytes
 * into the message class matching their type byte, naming message types, and opening a file
 * through an Android view intent. toTypedMessage and MESSAGE_TYPES share one numbering of types, 0
 * to 11, so a new type needs an entry in both. The port and address helpers read
 * Engine.INSTANCE.CONFIGURATION, so the engine must exist before they are called.
 */
package com.obmerix.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.models.BrowseRequestMessage;
import com.obmerix.android.models.BrowseResponseMessage;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileMetadataRequestMessage;
import com.obmerix.android.models.FileTransferMessage;
import com.obmerix.android.models.FingerRequestMessage;
import com.obmerix.android.models.FingerResponseMessage;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListMessage;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.models.SearchMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.views.AbstractActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers the engine and the screens share.
 */
public final class ObmeRixUtils {

    /**
     * Indexed by the type byte; the order must match the cases in toTypedMessage.
     */
    private static final String[] MESSAGE_TYPES = { "PING", "FINGER_REQUEST", "FINGER_RESPONSE", "BROWSE_REQUEST", "BROWSE_RESPONSE",
            "FILE_METADATA_REQUEST", "SEARCH_QUERY", "SEARCH_RESPONSE", "PEER_LIST_REQUEST", "PEER_LIST_RESPONSE", "CHAT", "FILE_TRANSFER" };

    private ObmeRixUtils() {
    }

    public static boolean isMe(Peer peer) {
        // Compares the UUID bytes by content; a null peer is never this device.
        return peer != null && Arrays.equals(peer.getUUID(), GlobalVariables.UUID);
    }

    public static <T> void map(List<T> list, MapFunction<T> function) {
        // The size is read once, so the list must not shrink while the function runs, or get
        // throws.
        for (int i = 0, size = list.size(); i < size; i++) {
            function.map(list.get(i));
        }
    }

    /**
     * The port this device listens on for the peer: the internal one for a local peer, the
     * external one for a remote peer.
     */
    public static int decidePortForDestination(Peer peer) {
        CoreConfiguration configuration = Engine.INSTANCE.CONFIGURATION;
        // A null peer is treated as local and gets the internal port.
        return configuration.getInt(peer != null && peer.address.isRemote() ? "obmerix.prefs.network.externalPort" : "obmerix.prefs.network.port");
    }

    /**
     * The same address without a host name, so that using it asks no DNS.
     */
    public static InetAddress fastResolveAddress(InetAddress address) {
        try {
            // Building from the raw bytes gives an address with no host name attached; if the
            // bytes are refused, the address passed in is returned unchanged.
            return InetAddress.getByAddress(address.getAddress());
        } catch (UnknownHostException e) {
            return address;
        }
    }

    /**
     * Reads a message received from origin as the class of its type.
     */
    public static ObmeRixMessage toTypedMessage(InetAddress origin, byte[] data) {
        // The type is the sixth byte, index 5; data of five bytes or fewer maps to -1 and becomes
        // a plain ObmeRixMessage. For example data[5] == 7, a search response, is read by
        // SearchMessage just as 6, a search query, is.
        switch (data.length > 5 ? data[5] : -1) {
            case 0:
                return new PingMessage(origin, data);
            case 1:
                return new FingerRequestMessage(origin, data);
            case 2:
                return new FingerResponseMessage(origin, data);
            case 3:
                return new BrowseRequestMessage(origin, data);
            case 4:
                return new BrowseResponseMessage(origin, data);
            case 5:
                return new FileMetadataRequestMessage(origin, data);
            case 6:
            case 7:
                return new SearchMessage(origin, data);
            case 8:
            // Both the peer list request (8) and response (9) are read by PeerListMessage.
            case 9:
                return new PeerListMessage(origin, data);
            case 10:
                return new ChatMessage(origin, data);
            case 11:
                return new FileTransferMessage(origin, data);
            default:
                return new ObmeRixMessage(origin, data);
        }
    }

    public static String getMessageTypeAsString(int type) {
        // For example 3 gives BROWSE_REQUEST, while 12 or -1 gives UNKNOWN(12) or UNKNOWN(-1).
        return type >= 0 && type < MESSAGE_TYPES.length ? MESSAGE_TYPES[type] : "UNKNOWN(" + type + ")";
    }

    /**
     * Shows the file with the app the device has for its type.
     */
    public static void openFile(String path, String mime) {
        // The resumed screen is preferred; with no screen showing, the application context is
        // used.
        Context context = AbstractActivity.CURRENT != null ? AbstractActivity.CURRENT : ObmeRixApplication.INSTANCE;
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), mime);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, the user gets a long toast instead of a
            // crash.
            UIUtils.showLongMessage(context, "No application can open " + path);
        }
    }
}
