/*
 * Runs the archiver's command-line entry on a temporary tile tree and checks the zips it writes.
 * Each tile file holds its own relative path as its content, so reading an entry back checks both
 * its name and its bytes. With a size limit of one byte, each of the three tiles lands alone in
 * tile-0.zip, tile-1.zip and tile-2.zip, in the order of the names array.
 */
package mo.gov.dscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packsEachTileUnderItsPathIntoZipsOfTheGivenSize() throws Exception {
        File tiles = tmp.newFolder("tiles");
        String[] names = {"L00/R00000000/C00000000.png", "L01/R00000000/C00000001.png", "L01/R00000001/C00000000.png"};
        for (String name : names) {
            File f = new File(tiles, name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        File out = new File(tmp.getRoot(), "out");

        // a limit of 1 byte: every tile after the first starts a new zip
        Archiver.main(new String[] {tiles.getPath(), out.getPath(), "1"});

        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            try (ZipFile zip = new ZipFile(new File(out, "tile-" + i + ".zip"))) {
                assertEquals(1, zip.size());
                ZipEntry e = zip.entries().nextElement();
                entries.add(e.getName());
                assertEquals(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Arrays.asList(names), entries);
        // Three tiles give exactly three zips, so no fourth one may exist.
        assertFalse(new File(out, "tile-3.zip").exists());
    }
}
