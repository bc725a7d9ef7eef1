package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.standin.UpdateServer;
import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.File;
import java.net.Authenticator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The timer's package pipeline against the update server stand-in. */
class PackagePipelineTest {

    private static final String SQL = "CREATE TABLE tickets (id INT PRIMARY KEY);\n";

    @TempDir
    File root;

    private File packages;
    private File install;
    private UpdateServer server;

    @BeforeEach
    void setUp() throws Exception {
        packages = new File(root, "packages");
        packages.mkdirs();
        install = new File(root, "my install");
        // Updater is one instance for the whole JVM, so clearing its context stops readiness from
        // one test leaking into the next.
        Updater.getInstance().setContext(null);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    private UpdateRequest request(final boolean hold) throws Exception {
        // The server requires the credentials office and secret. The Authenticator set on the next
        // line is JVM-wide, so every URL connection in the pipeline answers with them.
        server = new UpdateServer(0, packages, "office", "secret", hold);
        Authenticator.setDefault(new CredentialAuthenticator("office", "secret"));
        return new UpdateRequest(Fixtures.settings(root, server.url()));
    }

    @Test
    void aFreshInstallCopiesTheFullPackageAndStartsTheApplication() throws Exception {
        Fixtures.pack(new File(packages, "1.0.0.zip"), Fixtures.application("1.0.0", SQL), "transport");
        // No installation exists yet. The test expects the full package to be installed even
        // though hold is true.
        new UpdateTask(request(true)).run();
        assertEquals("1.0.0\n", Fixtures.read(new File(install, "lib/version.txt")));
        // The executable bit on the start script is asserted, because the application is launched
        // through that script.
        assertTrue(new File(install, "bin/start.sh").canExecute());
        Fixtures.await(() -> new File(install, "started.log").exists(), 10);
        assertEquals("started\n", Fixtures.read(new File(install, "started.log")));
    }

    @Test
    void aPackageWithoutTheTransportFolderInstallsNothing() throws Exception {
        // The package's only top folder is "other", which the assertion below expects to install
        // nothing.
        Fixtures.pack(new File(packages, "1.0.0.zip"), Fixtures.application("1.0.0", SQL), "other");
        new Pipelines().updatePackage(request(true));
        assertFalse(new File(install, "lib/version.txt").exists());
    }

    @Test
    void aNewerPackageIsDownloadedAndWaitsWhenTheServerSaysNotNow() throws Exception {
        Fixtures.write(install, Fixtures.application("1.0.0", SQL));
        Fixtures.pack(new File(packages, "1.1.0.zip"), Fixtures.application("1.1.0", SQL), "transport");
        new UpdateTask(request(true)).run();
        assertTrue(Updater.getInstance().isReady());
        // Exactly one notice is expected: the download report, carrying the new version, the
        // installed version and the name.
        assertEquals(List.of("/downloaded?version=1.1.0&installed=1.0.0&name=office-1"), server.notices());
        assertEquals("1.0.0\n", Fixtures.read(new File(install, "lib/version.txt")));
    }

    @Test
    void withoutANewerPackageNothingChanges() throws Exception {
        Fixtures.write(install, Fixtures.application("1.1.0", SQL));
        Fixtures.pack(new File(packages, "1.1.0.zip"), Fixtures.application("1.1.0", SQL), "transport");
        // The installed version equals the server's only package, so nothing is downloaded,
        // reported or readied.
        new UpdateTask(request(false)).run();
        assertFalse(Updater.getInstance().isReady());
        assertTrue(server.notices().isEmpty());
        assertFalse(new File(root, "work/download").exists());
    }

    @Test
    void aPackageWithTwoFoldersFailsAndTheRollbackRunsWhenAskedFor() throws Exception {
        Fixtures.write(install, Fixtures.application("1.0.0", SQL));
        Fixtures.pack(new File(packages, "1.1.0.zip"), Fixtures.application("1.1.0", SQL), "transport", "other");
        final UpdateRequest request = request(false);
        // The singleton gets a context before the runs, and the two assertions below then read
        // isReady after each one.
        Updater.getInstance().setContext(new UpdateRequest(Fixtures.settings(root, server.url())));
        final Properties noRollback = Fixtures.settings(root, server.url());
        noRollback.setProperty("rollback", "false");
        // A package with two top folders fails. With rollback off, the downloaded package is left
        // waiting.
        new UpdateTask(new UpdateRequest(noRollback)).run();
        assertTrue(Updater.getInstance().isReady(), "without rollback the waiting package stays");
        // The same failure with rollback on its default forgets the package. With rollback.clean
        // also defaulting to true, it removes the download folder.
        new UpdateTask(request).run();
        assertFalse(Updater.getInstance().isReady(), "the rollback forgets the waiting package");
        assertFalse(new File(root, "work/download").exists());
        // Neither failing run reports anything to the server.
        assertTrue(server.notices().isEmpty());
        assertEquals("1.0.0\n", Fixtures.read(new File(install, "lib/version.txt")));
    }
}
