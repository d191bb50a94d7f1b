/*
 * main reads the installer and builds the JSON once, before serving, so each request to either
 * path, whatever its method, gets status 200 and the same bytes.
 */
package com.obmerix.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A stand-in for the update server: on 127.0.0.1, /update answers the newest version (a
 * versionCode), the installer's address and a message as JSON, and /installer.apk serves the
 * installer's bytes.
 * Arguments: PORT VERSION INSTALLER_FILE [MESSAGE].
 */
public final class UpdateServerStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        final byte[] installer = Files.readAllBytes(Paths.get(args[2]));
        final byte[] answer = new JSONObject().put("version", Integer.parseInt(args[1]))
                .put("url", "http://127.0.0.1:" + port + "/installer.apk")
                .put("message", args.length > 3 ? args[3] : "").toString().getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/update", exchange -> send(exchange, "application/json", answer));
        server.createContext("/installer.apk", exchange -> send(exchange, "application/vnd.android.package-archive", installer));
        server.start();
        System.out.println("Update server stand-in at http://127.0.0.1:" + port + "/update");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
