package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.standin.CommandClient;
import es.zensavia.transport.standin.UpdateServer;
import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Applying a downloaded package, and rolling a broken one back. */
class ApplyTest {

    @TempDir
    File root;

    private UpdateServer server;

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * The test's properties lines replace the properties file that Fixtures.application made,
     * because put on the same key overwrites it. The folder matches the installation path that
     * Fixtures.settings writes.
     */
    private File install(final String... properties) throws Exception {
        final File install = new File(root, "my install");
        final Map<String, String> files = Fixtures.application("1.0.0", "");
        files.put("conf/myoffice.properties", String.join("\n", properties));
        Fixtures.write(install, files);
        return install;
    }

    @Test
    void updateAppliesTheDownloadedPackage() throws Exception {
        final File install = install("office.name=Central", "printer.name=lp0", "legacy=yes");
        // The new package has no old.jar, so this file shows whether files missing from the
        // package are removed.
        FileUtils.write(new File(install, "lib/old.jar"), "old", "UTF-8");
        final File packages = new File(root, "packages");
        final Map<String, String> next = Fixtures.application("1.1.0",
                "CREATE TABLE tickets (id INT PRIMARY KEY, route VARCHAR(40));\nINSERT INTO tickets VALUES (1, 'Madrid');\n");
        // The assertions below expect office.name to keep the installed Central, printer.name to
        // take the package's lp1, screen to be added and legacy to be dropped.
        next.put("conf/myoffice.properties", "office.name=Default\nprinter.name=lp1\nscreen=big\nupdate.always=printer.name\n");
        packages.mkdirs();
        Fixtures.pack(new File(packages, "1.1.0.zip"), next, "transport");
        // The last argument is true here, the same hold flag that PackagePipelineTest uses when
        // the server says not now. The package is therefore downloaded and waits for the update
        // command.
        server = new UpdateServer(0, packages, null, null, true);
        final Properties settings = Fixtures.settings(root, server.url());
        final int port = Integer.parseInt(settings.getProperty("port"));
        Fixtures.start(root, settings);
        // await returns quietly on timeout, so the assertion on the next line is what fails if no
        // package was downloaded.
        Fixtures.await(() -> Updater.getInstance().isReady(), 20);
        assertEquals("true", CommandClient.send(port, true, "isdownloaded"));

        assertEquals("true", CommandClient.send(port, true, "update"));
        // The name office-1 comes from Fixtures.settings. The wait ends once the server has
        // recorded the installed notice for version 1.1.0.
        Fixtures.await(() -> server.notices().contains("/installed?version=1.1.0&name=office-1"), 60);

        assertEquals("false", CommandClient.send(port, true, "isdownloaded"));
        assertEquals("1.1.0\n", Fixtures.read(new File(install, "lib/version.txt")));
        assertFalse(new File(install, "lib/old.jar").exists());
        assertEquals("started\n", Fixtures.read(new File(install, "started.log")));
        // The package's update.sql created this table and row, so reading them proves the database
        // step ran.
        try (Connection db = DriverManager.getConnection("jdbc:derby:" + install.getAbsolutePath() + "/db/transport");
                ResultSet rows = db.createStatement().executeQuery("SELECT route FROM tickets")) {
            assertTrue(rows.next());
            assertEquals("Madrid", rows.getString(1));
        }
        final PropertiesConfiguration merged = new PropertiesConfiguration(new File(install, "conf/myoffice.properties"));
        assertEquals("Central", merged.getString("office.name"));
        assertEquals("lp1", merged.getString("printer.name"));
        assertEquals("big", merged.getString("screen"));
        assertFalse(merged.containsKey("legacy"));
    }

    @Test
    void aBrokenPackageLeavesTheInstallationAsItWas() throws Exception {
        final File install = install("office.name=Central");
        final File before = new File(root, "before");
        FileUtils.copyDirectory(install, before);
        final File packages = new File(root, "packages");
        packages.mkdirs();
        Fixtures.pack(new File(packages, "1.1.0.zip"), Fixtures.application("1.1.0", "INSERT INTO missing VALUES (1);\n"), "transport");
        // With hold false the update goes on at once, and its SQL inserts into a table that does
        // not exist. Rollback is on by default, so the failure should be undone.
        server = new UpdateServer(0, packages, null, null, false);

        new UpdateTask(new UpdateRequest(Fixtures.settings(root, server.url()))).run();

        // The rollback starts the application again, and the start script adds started.log. That
        // file is deleted before the file counts are compared, because the copy taken before the
        // update lacks it.
        Fixtures.await(() -> new File(install, "started.log").exists(), 10);
        assertEquals("started\n", Fixtures.read(new File(install, "started.log")));
        FileUtils.deleteQuietly(new File(install, "started.log"));
        assertTrue(FileUtils.contentEquals(new File(before, "lib/version.txt"), new File(install, "lib/version.txt")));
        assertTrue(FileUtils.contentEquals(new File(before, "lib/transport.jar"), new File(install, "lib/transport.jar")));
        assertEquals(FileUtils.listFiles(before, null, true).size(), FileUtils.listFiles(install, null, true).size());
        // rollback.clean defaults to true, so the rollback also removes the download folder.
        assertFalse(new File(root, "work/download").exists());
        assertFalse(Updater.getInstance().isReady());
        assertFalse(server.notices().stream().anyMatch(notice -> notice.startsWith("/installed")));
    }
}
