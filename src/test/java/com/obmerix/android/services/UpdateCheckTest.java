package com.obmerix.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.util.FileUtils;
import com.obmerix.android.util.GlobalVariables;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void newerVersionFetchesTheInstallerAndAdvisesTheUpdate() throws Exception {
        final byte[] installer = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/update", e -> reply(e, ("{\"version\":2,\"url\":\"" + base + "/i.apk\",\"message\":\"Get it\"}").getBytes()));
        server.createContext("/i.apk", e -> reply(e, installer));
        server.start();
        try {
            ObmeRixApplication app = ObmeRixApplication.INSTANCE;
            Engine.INSTANCE = null;
            CoreConfiguration configuration = new CoreConfiguration(app);
            configuration.setString("obmerix.prefs.update.url", base + "/update");
            Engine.create(configuration, new CoreLibrarian());

            Engine.INSTANCE.checkUpdateOnServer();
            Intent intent = null;
            for (int i = 0; i < 100 && intent == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(Engine.ADVICE_UPDATE, intent.getAction());
            assertEquals("com.obmerix.android.activities.ObmeRixActivity", intent.getComponent().getClassName());
            assertArrayEquals(installer, Files.readAllBytes(FileUtils.UPDATE_INSTALLER_PATH.toPath()));
            assertEquals("Get it", GlobalVariables.UPDATE_MESSAGE);
        } finally {
            server.stop(0);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
