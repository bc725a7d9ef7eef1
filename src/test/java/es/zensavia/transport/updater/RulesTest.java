/*
 * Checks three rules the updater relies on. UpdaterUtils.configPath returns a --config= value only
 * when it names an existing file, and null otherwise. UpdaterUtils.unzip refuses, with an
 * IOException, an entry whose name leads outside the target folder. SqlUpdater.execute throws a
 * StepException naming the file when a folder holds a file its listing lacks, or lacks one it
 * lists.
 */
package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.updater.a.UpdateRequest;
import es.zensavia.transport.updater.c.SqlUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the pipelines rest on: the settings argument, the zip guard, the listings. */
class RulesTest {

    @TempDir
    File root;

    @Test
    void theSettingsArgumentNamesAnExistingFile() throws Exception {
        final File settings = new File(root, "updater.properties");
        // Left empty: only the file's existence matters, as the assert against a path that does
        // not exist shows.
        settings.createNewFile();
        // Other arguments such as -v are passed over, and the path comes back exactly as written
        // after the equals sign.
        assertEquals(settings.getPath(), UpdaterUtils.configPath(new String[] {"-v", "--config=" + settings.getPath()}));
        assertNull(UpdaterUtils.configPath(new String[] {"--config=" + new File(root, "none").getPath()}));
        assertNull(UpdaterUtils.configPath(new String[] {"--other=" + settings.getPath()}));
        assertNull(UpdaterUtils.configPath(new String[] {"--config="}));
        assertNull(UpdaterUtils.configPath(new String[0]));
    }

    @Test
    void aZipEntryOutsideTheFolderIsRefused() throws Exception {
        final File zip = new File(root, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level, so unzipping into root/out would write
            // root/evil.txt.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
            out.closeEntry();
        }
        assertThrows(IOException.class, () -> UpdaterUtils.unzip(zip, new File(root, "out")));
        // Checking that would-be target shows the refused entry left no file behind.
        assertFalse(new File(root, "evil.txt").exists());
    }

    @Test
    void aSyncedFolderMustMatchItsListing() throws Exception {
        final UpdateRequest request = new UpdateRequest(Fixtures.settings(root, "http://127.0.0.1:1"));
        Fixtures.write(request.getInstallation(), Fixtures.application("1.0.0", ""));
        final File offered = new File(request.getPackageFolder(), "transport");

        final Map<String, String> unlisted = Fixtures.application("1.1.0", "");
        // Fixtures.application does not produce this file, so the offered folder holds more than
        // its listing.
        unlisted.put("lib/extra.jar", "extra");
        Fixtures.write(offered, unlisted);
        final StepException notListed = assertThrows(StepException.class, () -> new SqlUpdater().execute(request));
        assertTrue(notListed.getMessage().contains("extra.jar"), notListed.getMessage());

        // Clearing the extra file ends the first failure. Deleting lib/transport.jar from both the
        // package and the installation then leaves a listed file missing, whichever folder is
        // checked first.
        new File(offered, "lib/extra.jar").delete();
        new File(offered, "lib/transport.jar").delete();
        new File(request.getInstallation(), "lib/transport.jar").delete();
        final StepException missing = assertThrows(StepException.class, () -> new SqlUpdater().execute(request));
        assertTrue(missing.getMessage().contains("transport.jar"), missing.getMessage());
    }
}
