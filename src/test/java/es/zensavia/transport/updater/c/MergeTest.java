/*
 * Checks PropertiesMerger.merge, which rewrites the installed properties file in place from a
 * package's file and reports through its result whether it merged. The first test traces every
 * kind of key through one merge. The second shows that a missing file on either side gives false
 * and leaves the installed side as it was.
 */
package es.zensavia.transport.updater.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a package's properties merge into the installed ones. */
class MergeTest {

    @TempDir
    File root;

    private File file(final String name, final String text) throws Exception {
        final File file = new File(root, name);
        FileUtils.write(file, text, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    void newKeysAreAddedInstalledValuesKeptListedKeysUpdatedAndGoneKeysMovedToTheFooter() throws Exception {
        final File installed = file("installed.properties", "office.name=Central\nprinter.name=lp0\nprinters=lp0,lp1\nlegacy=yes,no\n");
        // Traced: office.name is not listed in update.always, so Central stays. printer.name and
        // printers are listed, so lp1 and lp0,lp1,lp2 replace the old values, which remain as
        // "was" comments. screen and fonts are new and are added. legacy is gone from the package,
        // so it survives only as a comment. update.always itself is not copied.
        final File offered = file("package.properties",
                "office.name=Default\nprinter.name=lp1\nprinters=lp0,lp1,lp2\nscreen=big\nfonts=x,y\nupdate.always=printer.name,printers\n");

        assertTrue(PropertiesMerger.merge(installed, offered, "update.always"));

        // Reloading through PropertiesConfiguration splits comma-separated values into lists,
        // which is why printers and fonts are read with getList.
        final PropertiesConfiguration merged = new PropertiesConfiguration(installed);
        assertEquals("Central", merged.getString("office.name"));
        assertEquals("lp1", merged.getString("printer.name"));
        assertEquals("big", merged.getString("screen"));
        assertEquals(List.of("lp0", "lp1", "lp2"), merged.getList("printers"));
        assertEquals(List.of("x", "y"), merged.getList("fonts"));
        assertFalse(merged.containsKey("legacy"));
        assertFalse(merged.containsKey("update.always"));
        // Comments are not keys, so the old values are looked for in the raw text.
        final String text = FileUtils.readFileToString(installed, StandardCharsets.UTF_8);
        assertTrue(text.contains("# printer.name was lp0"), text);
        assertTrue(text.contains("# printers was lp0,lp1"), text);
        assertTrue(text.contains("# legacy = yes,no"), text);
    }

    @Test
    void nothingMergesWithoutBothFiles() throws Exception {
        final File offered = file("package.properties", "screen=big\n");
        assertFalse(PropertiesMerger.merge(new File(root, "none.properties"), offered, "update.always"));
        assertFalse(new File(root, "none.properties").exists());
        final File installed = file("installed.properties", "office.name=Central\n");
        assertFalse(PropertiesMerger.merge(installed, new File(root, "missing.properties"), "update.always"));
        assertEquals("office.name=Central\n", FileUtils.readFileToString(installed, StandardCharsets.UTF_8));
    }
}
