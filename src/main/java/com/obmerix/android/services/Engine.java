package com.obmerix.android.services;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.core.Log;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.managers.BrowseManager;
import com.obmerix.android.services.managers.ChatManager;
import com.obmerix.android.services.managers.FingerManager;
import com.obmerix.android.services.managers.PeerDiscoveryAnnouncer;
import com.obmerix.android.services.managers.PeerListManager;
import com.obmerix.android.services.managers.PeerManager;
import com.obmerix.android.services.managers.SearchManager;
import com.obmerix.android.services.nio.NioSocketController;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.CoreUtils;
import com.obmerix.android.util.FileUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.NetworkUtils;
import com.obmerix.android.util.concurrent.ThreadPool;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.UUID;

/**
 * The engine: the settings, the librarian, the thread pools, the message queues and the managers,
 * one of each for the whole program.
 */
public final class Engine {

    private static final String TAG = "FW.Engine";

    public static final String ADVICE_UPDATE = "com.obmerix.android.services.Engine.ADVICE_UPDATE";

    public static Engine INSTANCE;

    /**
     * 0 initial, 4 connected, 5 sleeping.
     */
    public volatile int STATE = 0;

    /**
     * This peer's location, as the device last told it; the ping carries it.
     */
    public volatile Peer.Location LOCATION = Peer.Location.UNKNOWN;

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

    public UdpListener UDP_LISTENER;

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
    public synchronized void startServices() {
        if (STATE == 4) {
            return;
        }
        int port = CONFIGURATION.getInt("obmerix.prefs.network.port");
        int externalPort = CONFIGURATION.getInt("obmerix.prefs.network.externalPort");
        try {
            UDP_LISTENER = new UdpListener(NetworkUtils.getInetAddress(), port);
        } catch (SocketException e) {
            Log.e(TAG, "Could not listen on port " + port, e);
            return;
        }
        MESSAGE_CLERK.start();
        MESSAGE_COURIER.start();
        NioSocketController.INTERNAL = new NioSocketController(THREAD_POOL_SOCKET_CONTROLLER, port);
        NioSocketController.INTERNAL.start();
        if (externalPort != port) {
            NioSocketController.EXTERNAL = new NioSocketController(THREAD_POOL_SOCKET_CONTROLLER, externalPort);
            NioSocketController.EXTERNAL.start();
        }
        UDP_LISTENER.start();
        STATE = 4;
        PEER_DISCOVERY_ANNOUNCER.start();
    }

    /**
     * Says goodbye to the peers and stops every service; the engine goes back to its initial state
     * (0) when disconnected, else to sleep (5).
     */
    public synchronized void stopServices(boolean disconnected) {
        // No more pings in or out, so that no peer comes back after the goodbye.
        PEER_DISCOVERY_ANNOUNCER.stop();
        MESSAGE_CLERK.stop();
        PEER_MANAGER.disconnectAndNotify();
        try {
            MESSAGE_COURIER.flush(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        MESSAGE_COURIER.stop();
        for (NioSocketController controller : new NioSocketController[] { NioSocketController.INTERNAL, NioSocketController.EXTERNAL }) {
            if (controller != null) {
                controller.stop();
            }
        }
        NioSocketController.INTERNAL = null;
        NioSocketController.EXTERNAL = null;
        if (UDP_LISTENER != null) {
            UDP_LISTENER.stop();
        }
        // drops what the sockets queued since the first stop, so that a restart does not take it
        MESSAGE_CLERK.stop();
        STATE = disconnected ? 0 : 5;
    }

    /**
     * Feeds the device's location (network provider, else GPS) to this peer's location, if the
     * app may know it.
     */
    public void startLocationTracker() {
        ObmeRixApplication app = ObmeRixApplication.INSTANCE;
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permission to know the location");
            return;
        }
        try {
            LocationManager manager = app.getLocationManager();
            String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            setLocation(manager.getLastKnownLocation(provider));
            manager.requestLocationUpdates(provider, 60000, 100, this::setLocation, Looper.getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "Unable to track the location", e);
        }
    }

    private void setLocation(Location location) {
        if (location != null) {
            LOCATION = new Peer.Location(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Asks the update server (setting update.url) for its newest version, a JSON object with
     * version (a versionCode), url (the installer) and message. When it is newer than this app,
     * fetches the installer to FileUtils.UPDATE_INSTALLER_PATH and sends ADVICE_UPDATE to the
     * main screen. Failures are only logged.
     */
    public void checkUpdateOnServer() {
        THREAD_POOL.execute(new Runnable() {
            public void run() {
                try {
                    final ObmeRixApplication app = ObmeRixApplication.INSTANCE;
                    JSONObject answer = new JSONObject(new String(httpGet(CONFIGURATION.getString("obmerix.prefs.update.url")), "UTF-8"));
                    int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                    if (answer.getInt("version") <= version) {
                        return;
                    }
                    byte[] installer = httpGet(answer.getString("url"));
                    FileOutputStream out = new FileOutputStream(FileUtils.UPDATE_INSTALLER_PATH);
                    try {
                        out.write(installer);
                    } finally {
                        CoreUtils.close(out);
                    }
                    GlobalVariables.UPDATE_MESSAGE = answer.optString("message");
                    final Intent intent = new Intent(ADVICE_UPDATE).setClassName(app, "com.obmerix.android.activities.ObmeRixActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            app.startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Update check failed", e);
                }
            }
        });
    }

    private static byte[] httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(url + " answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                return in.readAllBytes();
            } finally {
                CoreUtils.close(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
