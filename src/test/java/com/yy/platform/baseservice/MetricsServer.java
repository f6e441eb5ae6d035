/*
 * Starts an HTTP server on a free loopback port and points the JVM's http.proxyHost and
 * http.proxyPort at it, so plain HTTP requests to any host arrive here. Each request's URI is
 * queued and answered with 200 and no body. take reads from the queue. stop must run after each
 * use so that later tests do not inherit the proxy settings.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A local listener that gets the metrics requests meant for the metrics servers, as their HTTP
 * proxy.
 */
public final class MetricsServer {
    private final BlockingQueue<Uri> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public MetricsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A proxied request carries the full URL, so the parsed Uri keeps the host that the
            // tests check.
            requests.add(Uri.parse(exchange.getRequestURI().toString()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * The next request whose path is the given one; others before it are skipped.
     */
    public Uri take(String path) throws InterruptedException {
        Uri request;
        do {
            // Waits up to ten seconds for each request. A request whose path does not match is
            // thrown away, not kept for later take calls.
            request = requests.poll(10, TimeUnit.SECONDS);
            assertNotNull("no request for " + path, request);
        } while (!path.equals(request.getPath()));
        return request;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
