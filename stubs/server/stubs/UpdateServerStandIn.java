package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the update server dl.vendor.example:8080: serves the files of a folder (stubs/update
 * holds the version file SmartRouter2.json and the package it points at) under /SmartRouter/. The host
 * name resolves to this machine through the JVM hosts file (stubs/hosts).
 */
public class UpdateServerStandIn {

    private final HttpServer server;

    public UpdateServerStandIn(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("dl.vendor.example"), 8080), 0);
        server.createContext("/SmartRouter/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/SmartRouter/".length()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
