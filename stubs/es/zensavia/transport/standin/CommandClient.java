package es.zensavia.transport.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the transport application's side of the command port: sends one command over
 * TLS with the application's key pair (stubs/client.p12, whose certificate the updater's key
 * store trusts) and prints the answer.
 *
 * <pre>java -cp target/updater.jar es.zensavia.transport.standin.CommandClient [--port=8193] COMMAND</pre>
 */
public final class CommandClient {

    private static final char[] PASSWORD = "zensavia-transport".toCharArray();

    private CommandClient() {
    }

    public static void main(final String[] args) throws IOException, GeneralSecurityException {
        int port = 8193;
        String command = "";
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring(7));
            } else {
                command = arg;
            }
        }
        System.out.println(send(port, true, command));
    }

    /** Sends the command and answers what the updater wrote back; shows the key pair's certificate when asked. */
    public static String send(final int port, final boolean certificate, final String command) throws IOException, GeneralSecurityException {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/client.p12")) {
            store.load(in, PASSWORD);
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
        trust.init(store);
        final SSLContext context = SSLContext.getInstance("TLS");
        final KeyManagerFactory key = KeyManagerFactory.getInstance("SunX509");
        key.init(store, PASSWORD);
        context.init(certificate ? key.getKeyManagers() : null, trust.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(120_000);
            final OutputStream out = socket.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
