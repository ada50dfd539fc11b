package com.mivorio.dev453956.app923090;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/** The stand-in host of stubs/host on 127.0.0.1:8923, where the track arrays point. */
final class StandInHost {

    /**
     * Only static helpers, so no instances.
     */
    private StandInHost() {
    }

    /** Serves handler on the host's port, waiting up to 5 minutes while another run holds it. */
    static HttpServer start(HttpHandler handler) throws IOException, InterruptedException {
        HttpServer server = null;
        // tries counts failed binds: after 300 busy answers, each followed by a one second sleep,
        // the next BindException is rethrown, about five minutes in all.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8923), 0);
            } catch (BindException busy) {
                if (tries == 300) throw busy;
                Thread.sleep(1000);
            }
        }
        server.createContext("/", handler);
        // A cached pool gives each concurrent request its own thread, so a slow download does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The file of stubs/host at the request path, or 404. */
    static File fileOf(HttpExchange exchange) {
        // The path is resolved under stubs/host in the working directory, so /episodes/a.wav maps
        // to stubs/host/episodes/a.wav.
        return new File("stubs/host", exchange.getRequestURI().getPath());
    }

    /** Answers with the requested file as it is, or 404 when there is none. */
    static void serveFile(HttpExchange exchange) throws IOException {
        File file = fileOf(exchange);
        if (!file.isFile()) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        // The whole file is read first, so the exact length can be sent before the body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
