package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Starts and stops the stand-in of the ID-document OCR and liveness server (stubs/server/server.js, on
 * node) on loopback. The port is the caller's (0: a free one); the end each session takes is chosen here.
 */
public final class StandInServer {

    private static Process process;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
    }

    private StandInServer() {
    }

    /** Starts it (stopping one that runs) and returns the URL that the web side passes to the plugins. */
    public static synchronized String start(String end, int port, PrintStream log) throws IOException {
        stop();
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        if (!new File("stubs/server/node_modules").isDirectory()) {
            throw new IOException("the stand-in server's packages are missing: npm ci --prefix stubs/server");
        }
        process = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port), end)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening")) {
            stop();
            throw new IOException("the stand-in server did not start: " + first);
        }
        log.println("server: " + first);
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    log.println("server: " + line);
                }
            } catch (IOException ignored) {
                // the server stopped
            }
        });
        pump.setDaemon(true);
        pump.start();
        return "http://127.0.0.1:" + port + "/";
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }
}
