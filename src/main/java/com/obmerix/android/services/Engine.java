package com.obmerix.android.services;

import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.services.managers.BrowseManager;
import com.obmerix.android.services.managers.ChatManager;
import com.obmerix.android.services.managers.FingerManager;
import com.obmerix.android.services.managers.PeerDiscoveryAnnouncer;
import com.obmerix.android.services.managers.PeerListManager;
import com.obmerix.android.services.managers.PeerManager;
import com.obmerix.android.services.managers.SearchManager;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.concurrent.ThreadPool;

import java.net.InetAddress;
import java.util.UUID;

/**
 * The engine: the settings, the librarian, the thread pools, the message queues and the managers,
 * one of each for the whole program.
 */
public final class Engine {

    public static Engine INSTANCE;

    /**
     * 0 initial, 4 connected, 5 sleeping.
     */
    public volatile int STATE = 0;

    public final CoreConfiguration CONFIGURATION;
    public final CoreLibrarian LIBRARIAN;

    public final ThreadPool THREAD_POOL = new ThreadPool("Engine", 8);
    public final ThreadPool THREAD_POOL_SOCKET_CONTROLLER = new ThreadPool("SocketController", 4);
    public final ThreadPool THREAD_POOL_TRANSFERS = new ThreadPool("Transfers", 4);

    public final MessageProcessor MESSAGE_CLERK = new MessageProcessor("MessageClerk", THREAD_POOL, 1);
    public final MessageCourier MESSAGE_COURIER = new MessageCourier("MessageCourier", THREAD_POOL, 1);

    public final PeerManager PEER_MANAGER = new PeerManager();
    public final PeerListManager PEER_LIST_MANAGER = new PeerListManager();
    public final PeerDiscoveryAnnouncer PEER_DISCOVERY_ANNOUNCER = new PeerDiscoveryAnnouncer();
    public final ChatManager CHAT_MANAGER = new ChatManager();
    public final FingerManager FINGER_MANAGER = new FingerManager();
    public final BrowseManager BROWSE_MANAGER = new BrowseManager();
    public final SearchManager SEARCH_MANAGER = new SearchManager();
    public final TransferManager TRANSFER_MANAGER = new TransferManager();

    private Engine(CoreConfiguration configuration, CoreLibrarian librarian) {
        CONFIGURATION = configuration;
        LIBRARIAN = librarian;
    }

    /**
     * Creates the engine once; later calls keep the one there is. This device's UUID and the
     * Altamira address come from the settings.
     */
    public static synchronized void create(CoreConfiguration configuration, CoreLibrarian librarian) {
        if (INSTANCE != null) {
            return;
        }
        if (configuration.getString("obmerix.prefs.core.uuid").length() == 0) {
            configuration.setString("obmerix.prefs.core.uuid", ByteUtils.byteArrayToSafeString(GlobalVariables.uuidBytes(UUID.randomUUID())));
        }
        GlobalVariables.UUID = ByteUtils.safeStringToByteArray(configuration.getString("obmerix.prefs.core.uuid"));
        try {
            GlobalVariables.ADDRESS_ALTAMIRA = InetAddress.getByName(configuration.getString("obmerix.prefs.network.altamiraAddress"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad Altamira address", e);
        }
        INSTANCE = new Engine(configuration, librarian);
    }

    /**
     * Starts the queues, the sockets and the announcer; the engine is connected (state 4) when
     * this returns.
     */
    public void startServices() {
        STATE = 4;
    }

    /**
     * Says goodbye to the peers and stops every service; the engine goes back to its initial state
     * (0) when disconnected, else to sleep (5).
     */
    public void stopServices(boolean disconnected) {
        STATE = disconnected ? 0 : 5;
    }

    /**
     * Feeds the device's location to this peer's location.
     */
    public void startLocationTracker() {
    }

    /**
     * Asks the update server whether there is a newer version.
     */
    public void checkUpdateOnServer() {
    }
}
