package es.zensavia.transport.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/** Installations, packages and settings that the tests build. */
final class Fixtures {

    /**
     * The shell line appends "started" to started.log in the folder above the script's own, which
     * is the installation root. The tests look for that file to tell that the application was
     * launched.
     */
    static final String START = "echo started >> \"$(dirname \"$0\")/../started.log\"\n";

    private Fixtures() {
    }

    /** The files of version {@code version} of the application, by path. */
    static Map<String, String> application(final String version, final String sql) {
        // A LinkedHashMap keeps insertion order, so write and pack handle the files in the order
        // they were put.
        final Map<String, String> files = new LinkedHashMap<>();
        files.put("bin/start.sh", START);
        files.put("bin/files.lst", "start.sh\n");
        files.put("lib/version.txt", version + "\n");
        files.put("lib/transport.jar", "jar " + version);
        files.put("lib/files.lst", "version.txt\ntransport.jar\n");
        files.put("conf/myoffice.properties", "office.name=Default\nprinter.name=lp-" + version + "\n");
        files.put("db/.keep", "");
        // The tests fill this file with SQL that either creates data or fails on purpose, and its
        // content shapes what the update does to the database.
        files.put("update.sql", sql);
        return files;
    }

    static void write(final File folder, final Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> file : files.entrySet()) {
            FileUtils.write(new File(folder, file.getKey()), file.getValue(), StandardCharsets.UTF_8);
        }
    }

    /** A package: one zip holding the given top folders, each with the given files. */
    static void pack(final File zip, final Map<String, String> files, final String... folders) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String folder : folders) {
                for (Map.Entry<String, String> file : files.entrySet()) {
                    // Each entry is prefixed with its top folder, so the same files repeat under
                    // every folder. For example, folders transport and other give two full copies.
                    out.putNextEntry(new ZipEntry(folder + "/" + file.getKey()));
                    out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
        }
    }

    static Properties settings(final File root, final String server) throws IOException {
        final Properties settings = new Properties();
        // a folder name with a space, as a user's may have
        settings.setProperty("installation", new File(root, "my install").getPath());
        settings.setProperty("work", new File(root, "work").getPath());
        settings.setProperty("server.url", server);
        settings.setProperty("name", "office-1");
        // The port was free when freePort closed its socket. The service binds it later, by which
        // time it is not reserved.
        settings.setProperty("port", Integer.toString(freePort()));
        settings.setProperty("period", "3600");
        return settings;
    }

    /** Starts the service as its start command does, from a settings file holding these settings. */
    static void start(final File root, final Properties settings) throws IOException, InterruptedException {
        final File file = new File(root, "updater.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        // The service reads its settings back from this file, as its start command would.
        Main.main(new String[] {"--config=" + file.getPath()});
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(final BooleanSupplier condition, final int seconds) throws InterruptedException {
        // The loop polls every 100 ms for at most seconds*10 rounds. For 20 seconds that is up to
        // 200 checks, and a timeout raises nothing.
        for (int n = 0; n < seconds * 10 && !condition.getAsBoolean(); n++) {
            Thread.sleep(100);
        }
    }

    static String read(final File file) throws IOException {
        // A missing file reads as an empty string, so an equality assertion fails with a clear
        // difference instead of an exception.
        return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
    }
}
