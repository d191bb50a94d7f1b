/*
 * Drives the update check from end to end against a local HTTP server that stands in for the
 * update host. setUp binds that server to a free loopback port, points the update URL at it, and
 * serves the installer bytes at /i.apk. Each test then registers its own /update answer with
 * answer(). When the offered version is newer, the engine downloads the installer and restarts the
 * main activity with Engine.ADVICE_UPDATE, and that activity shows the message in a dialog.
 * tearDown stops the server and any engine a test created.
 */
package com.obmerix.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.obmerix.android.R;
import com.obmerix.android.activities.ObmeRixActivity;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.util.FileUtils;
import com.obmerix.android.util.GlobalVariables;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Served at /i.apk; after a download, the file at FileUtils.UPDATE_INSTALLER_PATH must hold
     * exactly these bytes.
     */
    private final byte[] _installer = {1, 2, 3, 4, 5};
    private Application _app;
    private CoreConfiguration _configuration;
    private HttpServer _server;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Clears the singleton so an engine left by an earlier test is not reused; the activity or
        // Engine.create builds a fresh one.
        Engine.INSTANCE = null;
        _configuration = new CoreConfiguration(_app);
        _configuration.setInt("obmerix.prefs.network.port", 27425);
        _configuration.setString("obmerix.prefs.network.discoveryPorts", "27425");
        _configuration.setBoolean("obmerix.prefs.network.altamira", false);
        _configuration.setBoolean("obmerix.prefs.gui.tosAccepted", true);
        _configuration.setBoolean("obmerix.prefs.gui.initialSettingsOffered", true);
        _configuration.setString("obmerix.prefs.firstInstallObmeRixVersion", "1.0");
        // Port 0 lets the OS choose a free port, and backlog 0 takes the system default; the
        // update URL is built from the port actually bound.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String base = "http://127.0.0.1:" + _server.getAddress().getPort();
        _configuration.setString("obmerix.prefs.update.url", base + "/update");
        // Contexts must be registered before start() so the first request already finds a handler.
        _server.createContext("/i.apk", e -> reply(e, _installer));
        _server.start();
    }

    @After
    public void tearDown() {
        _server.stop(0);
        // Only some tests create an engine, so the null check keeps tearDown from failing in the
        // others.
        if (Engine.INSTANCE != null) {
            Engine.INSTANCE.stopServices(true);
        }
    }

    private void answer(int version, String message) {
        String json = "{\"version\":" + version + ",\"url\":\"http://127.0.0.1:" + _server.getAddress().getPort() + "/i.apk\",\"message\":\"" + message + "\"}";
        _server.createContext("/update", e -> reply(e, json.getBytes()));
    }

    @Test
    public void connectingTracksTheLocationAndFindsANewerVersionThatTheMainScreenAdvises() throws Exception {
        answer(2, "Get it");
        // The activity reads the location only with the permission granted and the network
        // provider enabled; simulateLocation then delivers the latitude the engine must record.
        shadowOf(_app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<ObmeRixActivity> controller = Robolectric.buildActivity(ObmeRixActivity.class).setup();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.5);
        shadowOf(locations).simulateLocation(here);
        Intent advice = null;
        // The check runs off the main thread, so this polls up to 200 times at 20 ms (about 4 s)
        // and idles the main looper each round so a posted activity start can run.
        for (int i = 0; i < 200 && advice == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            advice = shadowOf(_app).getNextStartedActivity();
        }
        // If no advice came within the polling limit, advice is still null and this line fails
        // with a NullPointerException.
        assertEquals(Engine.ADVICE_UPDATE, advice.getAction());
        assertEquals(ObmeRixActivity.class.getName(), advice.getComponent().getClassName());
        assertArrayEquals(_installer, Files.readAllBytes(FileUtils.UPDATE_INSTALLER_PATH.toPath()));
        assertEquals(48.5, Engine.INSTANCE.LOCATION.latitude, 0);

        // Handing the advice intent back to the activity is what makes it show the dialog with the
        // server's message.
        controller.newIntent(advice);
        assertEquals("Get it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void versionNotNewerAdvisesNothing() throws Exception {
        answer(1, "Same");
        Engine.create(_configuration, new CoreLibrarian());
        Engine.INSTANCE.checkUpdateOnServer();
        // Waits up to about 4 s for the pool to finish its first task, taken to be the update
        // check, then idles the main looper so anything it posted has run before the assertions.
        for (int i = 0; i < 200 && Engine.INSTANCE.THREAD_POOL.getCompletedTaskCount() == 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(_app).getNextStartedActivity());
        // Version 1 is not treated as newer, so nothing is downloaded either.
        assertFalse(FileUtils.UPDATE_INSTALLER_PATH.exists());
    }

    @Test
    public void emptyMessageFallsBackAndOkStopsTheServicesAndOpensTheInstaller() throws Exception {
        ActivityController<ObmeRixActivity> controller = Robolectric.buildActivity(ObmeRixActivity.class).setup();
        Files.write(FileUtils.UPDATE_INSTALLER_PATH.toPath(), _installer);
        // An empty message makes the dialog fall back to R.string.update_message.
        GlobalVariables.UPDATE_MESSAGE = "";
        // The state is set by hand so that the drop to 0 after OK shows that the services were
        // stopped.
        Engine.INSTANCE.STATE = 4;
        controller.newIntent(new Intent(Engine.ADVICE_UPDATE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_app.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());

        // Drains the activities started during setup, so the next one read after the click is the
        // installer view.
        while (shadowOf(_app).getNextStartedActivity() != null) {
            // earlier starts
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Engine.INSTANCE.STATE);
        Intent open = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(FileUtils.UPDATE_INSTALLER_PATH), open.getData());
    }

    /**
     * Sends status 200 with the exact body length; closing the body stream in try-with-resources
     * ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
