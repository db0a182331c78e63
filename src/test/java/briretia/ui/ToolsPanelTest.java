/*
 * Drives the Convertir and ZIP par lot tabs of ToolsPanel through their text fields and buttons,
 * then checks the archives written to a temporary folder. Helpers find a tab by its title and read
 * a ZIP's entry paths through ArchiveManager. Each test calls shutdown on the panel before it
 * inspects the output files.
 */
package briretia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import briretia.core.ArchiveEntry;
import briretia.core.ArchiveManager;

class ToolsPanelTest {

    @TempDir File tmp;
    private final ArchiveManager mgr = new ArchiveManager();

    private static JPanel tab(ToolsPanel panel, String title) {
        JTabbedPane tabs = Find.all(panel, JTabbedPane.class).get(0);
        // indexOfTab gives -1 for an unknown title, which makes getComponentAt throw rather than
        // return null.
        return (JPanel) tabs.getComponentAt(tabs.indexOfTab(title));
    }

    private static Set<String> zipPaths(ArchiveManager mgr, File zip) throws Exception {
        // A TreeSet so the result compares equal to Set.of whatever the entry order, with
        // duplicate paths collapsed.
        Set<String> names = new TreeSet<>();
        for (ArchiveEntry e : mgr.listZip(zip)) names.add(e.getFullPath());
        return names;
    }

    @Test
    void convertKeepsTheSourceEntriesInZipAndTarGz() throws Exception {
        File docs = new File(tmp, "docs");
        docs.mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        File src = new File(tmp, "src.zip");
        // Zipping the docs folder itself yields the single entry docs/a.txt, which every output
        // below must keep.
        mgr.createZip(Arrays.asList(docs), src, 6, null);
        File toZip = new File(tmp, "out.zip");
        File toTgz = new File(tmp, "out.tar.gz");

        ToolsPanel panel = new ToolsPanel();
        JPanel convert = tab(panel, "Convertir");
        List<JTextField> fields = Find.all(convert, JTextField.class);
        @SuppressWarnings("unchecked")
        JComboBox<String> fmt = Find.all(convert, JComboBox.class).get(0);
        fields.get(0).setText(src.getPath());
        fields.get(1).setText(toZip.getPath());
        // The format box is still at its initial choice here, which the assertions expect to be
        // ZIP.
        Find.button(convert, "Convertir").doClick();
        fields.get(1).setText(toTgz.getPath());
        fmt.setSelectedItem("TAR.GZ");
        Find.button(convert, "Convertir").doClick();
        // The TAR.GZ just made is read as a tar, not as a ZIP.
        File back = new File(tmp, "back.zip");
        fields.get(0).setText(toTgz.getPath());
        fields.get(1).setText(back.getPath());
        fmt.setSelectedItem("ZIP");
        Find.button(convert, "Convertir").doClick();
        panel.shutdown();

        assertEquals(Set.of("docs/a.txt"), zipPaths(mgr, toZip));
        assertEquals(Set.of("docs/a.txt"), zipPaths(mgr, back));
        // Lists the TAR.GZ with the system tar command, so tar must be on the PATH; the output is
        // read fully before waitFor so a full pipe cannot stall the process.
        Process tar = new ProcessBuilder("tar", "-tzf", toTgz.getPath()).start();
        // trim drops the trailing newline, leaving exactly one entry line to compare.
        String listing = new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, tar.waitFor());
        assertEquals("docs/a.txt", listing);
    }

    @Test
    void batchZipMakesOneZipPerEntryOfTheFolder() throws Exception {
        File in = new File(tmp, "in");
        new File(in, "folder").mkdirs();
        Files.write(new File(in, "folder/f.txt").toPath(), "f".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(in, "one.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp, "out");
        out.mkdirs();

        ToolsPanel panel = new ToolsPanel();
        JPanel batch = tab(panel, "ZIP par lot");
        List<JTextField> fields = Find.all(batch, JTextField.class);
        fields.get(0).setText(in.getPath());
        fields.get(1).setText(out.getPath());
        Find.button(batch, "Lancer le ZIP par lot").doClick();
        panel.shutdown();

        // Each top-level entry of in, file or folder, becomes its own archive named after the
        // entry plus .zip.
        assertEquals(Set.of("folder.zip", "one.txt.zip"), new TreeSet<>(Arrays.asList(out.list())));
        // The folder's archive keeps the folder name as a path prefix, while the file's archive
        // holds only the bare file name.
        assertEquals(Set.of("folder/f.txt"), zipPaths(mgr, new File(out, "folder.zip")));
        assertEquals(Set.of("one.txt"), zipPaths(mgr, new File(out, "one.txt.zip")));
    }
}
