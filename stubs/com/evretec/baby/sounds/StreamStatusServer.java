package com.evretec.baby.sounds;

import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a stream server, which cannot be had here: a real HTTP server on the loopback
 * address that serves the server's status page "/7.html" from the figures it is given. The body
 * is one comma-separated line: current listeners, stream status (1 online, 0 offline), peak
 * listeners, max listeners, unique listeners, bitrate, song title. Until it is given figures it
 * answers 404, as a server with no status page does. It serves no audio.
 */
public final class StreamStatusServer {

    private final HttpServer server;
    private volatile String line;

    public StreamStatusServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = line;
                byte[] page = body == null ? new byte[0]
                        : ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, page.length > 0 ? page.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
        });
        server.start();
    }

    /** Sets the figures the status page shows; the song title is escaped as HTML text. */
    public void setStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        line = currentListeners + "," + streamStatus + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners + "," + bitrate + "," + TextUtils.htmlEncode(songTitle);
    }

    /** A stream URL on this server, whose status page is the one served here. */
    public String streamUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/stream";
    }

    public void stop() {
        server.stop(0);
    }
}
