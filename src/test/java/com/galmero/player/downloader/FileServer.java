package com.galmero.player.downloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Serves byte arrays on 127.0.0.1 for the tests. */
class FileServer {

    private final HttpServer server;
    /** Each request as "path Range", Range being null when the request had none. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    FileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, byte[] body) {
        serve(path, status, body, false, null);
    }

    /**
     * Answers with the status and body; a "bytes=N-" Range gets a 206 with the rest when
     * honourRange is set. With a gate, only the first half is sent until the gate opens.
     */
    void serve(String path, int status, byte[] body, boolean honourRange, CountDownLatch gate) {
        server.createContext(path, ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            int from = honourRange && range != null ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
            if (from > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            ex.sendResponseHeaders(from > 0 ? 206 : status, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                int half = gate != null ? (body.length - from) / 2 : 0;
                out.write(body, from, half);
                out.flush();
                if (gate != null) gate.await();
                out.write(body, from + half, body.length - from - half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    void stop() {
        server.stop(0);
    }
}
