/*
 * Runs the game-server stub script stubs/src/GameServerStub.java as a child Java process on a free
 * loopback port, and waits until it accepts connections. The first call records its URL in the
 * jeweltd.server system property. Every later call in the same JVM returns that URL, whatever data
 * folder it names.
 */
package com.by122006.jeweltd;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts the game-server stand-in of stubs/ once per JVM, on loopback, and points ApiClient at it. */
public final class StubServer {
    private StubServer() {
    }

    public static synchronized String start() {
        // The default data folder stubs/data is the one other tests read their expected answers
        // from.
        return start("stubs/data");
    }

    /** As start(), with the stand-in serving the data files of the given folder. */
    public static synchronized String start(String dataDir) {
        String url = System.getProperty("jeweltd.server");
        // Once a server runs, the dataDir argument is not used and the first server's URL is
        // returned.
        if (url != null) return url;
        try {
            int port;
            // Binding port 0 lets the OS pick a free port, and the socket is closed so the child
            // process can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The script runs through the java launcher of the running JVM, with the port and the
            // data folder as its arguments.
            Process process = new ProcessBuilder(java, "stubs/src/GameServerStub.java", "" + port, dataDir)
                    .inheritIO().start();
            // The hook stops the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    // The loop polls every 100 ms for up to 60 s, and it stops early if the child
                    // process has died.
                    if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stand-in server did not start", e);
                    Thread.sleep(100);
                }
            }
            url = "http://127.0.0.1:" + port + "/";
            System.setProperty("jeweltd.server", url);
            return url;
        } catch (Exception e) {
            // Checked exceptions, InterruptedException from the sleep included, are rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
