/*
 * Starts one service for the whole class from a written settings file, then sends each command
 * through its port with CommandClient. The packages folder is never filled, so every answer
 * reflects an installation with no waiting package. A peer connecting without the certificate must
 * fail with an IOException.
 */
package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import es.zensavia.transport.standin.CommandClient;
import es.zensavia.transport.standin.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service started from its settings file, asked through its command port. */
class CommandPortTest {

    @TempDir
    static File root;

    private static UpdateServer server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        server = new UpdateServer(0, new File(root, "packages"), null, null, false);
        final Properties settings = Fixtures.settings(root, server.url());
        port = Integer.parseInt(settings.getProperty("port"));
        Fixtures.start(root, settings);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void versionAnswersTheBuiltVersion() throws Exception {
        assertEquals("1.0.0.000001", CommandClient.send(port, true, "version"));
    }

    @Test
    void isdownloadedAnswersFalseWithoutAPackage() throws Exception {
        assertEquals("false", CommandClient.send(port, true, "isdownloaded"));
    }

    @Test
    void updateAnswersFalseWithoutAPackage() throws Exception {
        assertEquals("false", CommandClient.send(port, true, "update"));
    }

    @Test
    void anUnknownCommandGetsNoAnswer() throws Exception {
        // An unknown command is closed without a reply, which the client reads as an empty string.
        assertEquals("", CommandClient.send(port, true, "reboot"));
    }

    @Test
    void aPeerWithoutTheCertificateIsRefused() {
        // false makes the client connect without the certificate. The refusal surfaces here as an
        // IOException.
        assertThrows(IOException.class, () -> CommandClient.send(port, false, "version"));
    }
}
