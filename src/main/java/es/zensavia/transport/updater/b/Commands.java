package es.zensavia.transport.updater.b;

import es.zensavia.transport.updater.Updater;
import es.zensavia.transport.updater.VersionInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

/** The command port's settings, and the answers to its three commands. */
public class Commands {

    private final int port;

    public Commands(final int port) {
        this.port = port;
    }

    int port() {
        return port;
    }

    /** {@code version}: the updater's version and build number. */
    static void version(final PrintStream out) {
        // Each answer is flushed at once so the client can read it while the connection stays
        // open.
        out.println(VersionInfo.buildSetting());
        out.flush();
    }

    /** {@code isdownloaded}: whether a downloaded package waits to be applied. */
    static void isdownloaded(final PrintStream out) {
        out.println(Updater.getInstance().isReady());
        out.flush();
    }

    /**
     * {@code update}: answers whether a downloaded package waits, closes the connection (the
     * update stops the application that asked), then applies the package.
     */
    static void update(final PrintStream out, final Socket socket) throws IOException {
        final Updater updater = Updater.getInstance();
        out.println(updater.isReady());
        out.flush();
        // Closed before update() so the asking application has its answer before it is stopped; if
        // close() throws, update() is never called.
        socket.close();
        updater.update();
    }
}
