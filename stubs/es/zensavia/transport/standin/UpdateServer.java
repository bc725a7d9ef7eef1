package es.zensavia.transport.standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the update server, on loopback. It serves the packages of a folder
 * ({@code VERSION.zip}) and the current copy of the installed file ({@code files/transport.jar}),
 * and answers every URL the updater asks from what the folder holds. Each notice is printed.
 *
 * <pre>java -cp target/updater.jar es.zensavia.transport.standin.UpdateServer --dir=FOLDER [--port=8080] [--user=U --password=P] [--hold]</pre>
 *
 * {@code --hold} answers the check "not now": packages are downloaded but wait for the
 * {@code update} command.
 */
public final class UpdateServer {

    private final File dir;
    private final boolean hold;
    private final HttpServer server;
    private final List<String> notices = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(final int port, final File dir, final String user, final String password, final boolean hold) throws IOException {
        this.dir = dir;
        this.hold = hold;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final HttpContext context = server.createContext("/", this::handle);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("updates") {
                @Override
                public boolean checkCredentials(final String name, final String secret) {
                    return user.equals(name) && secret.equals(password);
                }
            });
        }
        server.start();
    }

    public static void main(final String[] args) throws IOException {
        final Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            final int eq = arg.indexOf('=');
            options.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
        }
        final UpdateServer server = new UpdateServer(Integer.parseInt(options.getOrDefault("--port", "8080")),
                new File(options.getOrDefault("--dir", ".")), options.get("--user"), options.get("--password"), options.containsKey("--hold"));
        System.out.println("Update server on " + server.url() + ", serving " + server.dir.getAbsolutePath());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The notices received so far, as "path?query". */
    public List<String> notices() {
        return notices;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/location":
                answer(exchange, location(query.get("installed")));
                break;
            case "/file":
                final File copy = new File(dir, "files/transport.jar");
                answer(exchange, copy.isFile() && !md5(copy).equals(query.get("md5")) ? url() + "/files/transport.jar" : "");
                break;
            case "/check":
                answer(exchange, "<check><proceed>" + !hold + "</proceed></check>");
                break;
            case "/downloaded":
            case "/installed":
            case "/md5":
            case "/replaced":
                final String notice = path + "?" + exchange.getRequestURI().getQuery();
                System.out.println("notice: " + notice);
                notices.add(notice);
                answer(exchange, "OK");
                break;
            default:
                serve(exchange, path);
        }
    }

    /** The newest package whose version is above the installed one, or blank. */
    private String location(final String installed) {
        String newest = null;
        final File[] files = dir.listFiles((folder, name) -> name.endsWith(".zip"));
        for (File file : files == null ? new File[0] : files) {
            final String version = file.getName().substring(0, file.getName().length() - 4);
            if (compare(version, installed) > 0 && (newest == null || compare(version, newest) > 0)) {
                newest = version;
            }
        }
        return newest == null ? "" : url() + "/packages/" + newest + ".zip";
    }

    /** Compares dotted versions part by part, numbers as numbers. */
    static int compare(final String left, final String right) {
        final String[] a = left.split("\\.");
        final String[] b = right == null ? new String[0] : right.split("\\.");
        for (int n = 0; n < Math.max(a.length, b.length); n++) {
            final String x = n < a.length ? a[n] : "0";
            final String y = n < b.length ? b[n] : "0";
            final int order = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private void serve(final HttpExchange exchange, final String path) throws IOException {
        final String name = path.startsWith("/packages/") ? path.substring(10) : path.startsWith("/files/") ? path.substring(1) : null;
        final File file = name == null || name.contains("..") ? null : new File(dir, name);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void answer(final HttpExchange exchange, final String text) throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        }
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
