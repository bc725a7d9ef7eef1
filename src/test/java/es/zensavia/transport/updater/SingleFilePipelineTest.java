/*
 * Runs one UpdateTask against a local UpdateServer and checks how the installed lib/transport.jar,
 * whose text starts as jar 1.0.0, follows the server's copy under packages/files. A different copy
 * must replace the jar, start the application, which writes started.log, and send exactly the md5
 * and replaced notices in that order. An equal copy must change nothing and send no notice.
 */
package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.standin.UpdateServer;
import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.File;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The timer's single-file pipeline against the update server stand-in. */
class SingleFilePipelineTest {

    @TempDir
    File root;

    private File install;
    private File copy;
    private UpdateServer server;

    @BeforeEach
    void setUp() throws Exception {
        install = new File(root, "my install");
        Fixtures.write(install, Fixtures.application("1.0.0", ""));
        final File packages = new File(root, "packages");
        copy = new File(packages, "files/transport.jar");
        // Port 0 lets the system choose a free port, which url() then reports. A null user turns
        // authentication off, and false hold makes /check answer proceed.
        server = new UpdateServer(0, packages, null, null, false);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void aChangedCopyReplacesTheInstalledFile() throws Exception {
        FileUtils.write(copy, "jar 1.0.1", "UTF-8");
        final String installed = DigestUtils.md5Hex("jar 1.0.0");
        final String downloaded = DigestUtils.md5Hex("jar 1.0.1");

        // The jar is asserted as soon as run() returns, but started.log is polled with
        // Fixtures.await rather than read at once.
        new UpdateTask(new UpdateRequest(Fixtures.settings(root, server.url()))).run();

        assertEquals("jar 1.0.1", Fixtures.read(new File(install, "lib/transport.jar")));
        Fixtures.await(() -> new File(install, "started.log").exists(), 10);
        assertEquals("started\n", Fixtures.read(new File(install, "started.log")));
        // The query carries both digests computed above, and list equality makes the count and the
        // order of the notices part of the check.
        assertEquals(List.of("/md5?installed=" + installed + "&downloaded=" + downloaded, "/replaced?md5=" + downloaded), server.notices());
    }

    @Test
    void anEqualCopyChangesNothing() throws Exception {
        FileUtils.write(copy, "jar 1.0.0", "UTF-8");

        new UpdateTask(new UpdateRequest(Fixtures.settings(root, server.url()))).run();

        assertEquals("jar 1.0.0", Fixtures.read(new File(install, "lib/transport.jar")));
        assertFalse(new File(install, "started.log").exists());
        assertTrue(server.notices().isEmpty());
    }
}
