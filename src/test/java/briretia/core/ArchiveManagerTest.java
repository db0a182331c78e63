/*
 * Exercises ArchiveManager on real files in a temporary folder. It covers ZIP creation, listing,
 * full and selective extraction, adding to an existing ZIP, cancellation through the progress
 * listener, integrity testing, tar.gz in both directions, and split and merge. The static helpers
 * write and read UTF-8 text, build ZIPs entry by entry the way outside tools do, and reduce a
 * listing to a sorted set of full paths for comparison. The tar tests run the system tar command,
 * so it must be on the PATH.
 */
package briretia.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveManagerTest {

    @TempDir File tmp;
    private final ArchiveManager mgr = new ArchiveManager();

    static File write(File f, String text) throws IOException {
        // Parent folders are created first, so nested paths such as docs/sub/b.txt can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A ZIP as other tools write it: folder entries such as "docs/" beside the files. */
    static File zipOf(File zip, String... namesAndTexts) throws IOException {
        // Arguments come in pairs of name and text; an odd count fails on the missing text.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                // A null text writes no data, which is how folder entries such as docs/ are given.
                if (namesAndTexts[i + 1] != null) zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    static Set<String> fullPaths(List<ArchiveEntry> entries) {
        // A sorted set, so neither order nor repeats in the listing affect the comparison.
        Set<String> names = new TreeSet<>();
        for (ArchiveEntry e : entries) names.add(e.getFullPath());
        return names;
    }

    private List<File> docsAndFile() throws IOException {
        File src = new File(tmp, "src");
        write(new File(src, "docs/a.txt"), "alpha");
        write(new File(src, "docs/sub/b.txt"), "beta");
        write(new File(src, "c.txt"), "gamma");
        // The sources are the docs folder and c.txt, not src, so archive paths start at docs/ and
        // c.txt.
        return Arrays.asList(new File(src, "docs"), new File(src, "c.txt"));
    }

    @Test
    void zipOfFolderAndFileListsAndExtractsItsEntries() throws IOException {
        File zip = new File(tmp, "out.zip");
        mgr.createZip(docsAndFile(), zip, 6, null);

        // An archive made by createZip lists only its files: no docs or docs/sub entry appears.
        assertEquals(new TreeSet<>(Arrays.asList("c.txt", "docs/a.txt", "docs/sub/b.txt")),
                     fullPaths(mgr.listZip(zip)));
        File dest = new File(tmp, "dest");
        mgr.extractZip(zip, dest, null);
        assertEquals("beta", read(new File(dest, "docs/sub/b.txt")));
        assertEquals("gamma", read(new File(dest, "c.txt")));
    }

    @Test
    void extractionSkipsEntriesThatLeaveTheFolder() throws IOException {
        // ../x would resolve to tmp/x, one level above dest.
        File zip = zipOf(new File(tmp, "slip.zip"), "../x", "evil", "ok.txt", "fine");
        File dest = new File(tmp, "out");
        mgr.extractZip(zip, dest, null);
        // Extraction goes on past the rejected entry and throws nothing.
        assertEquals("fine", read(new File(dest, "ok.txt")));
        assertFalse(new File(tmp, "x").exists());
    }

    @Test
    void selectedEntriesOnlyAreExtracted() throws IOException {
        File zip = zipOf(new File(tmp, "sel.zip"),
            "docs/", null, "docs/a.txt", "A", "docs/sub/", null, "docs/sub/b.txt", "B",
            "docsx.txt", "X", "top.txt", "T", "other/c.txt", "C");
        List<ArchiveEntry> selection = new ArrayList<>();
        for (ArchiveEntry e : mgr.listZip(zip))
            if (e.getFullPath().equals("docs") || e.getFullPath().equals("top.txt")) selection.add(e);
        // Exactly two matches shows that docs appears once and that nothing else is named top.txt.
        assertEquals(2, selection.size());

        File dest = new File(tmp, "dest");
        mgr.extractZip(zip, dest, selection, null);
        // Choosing the folder docs pulls in everything below it, here docs/sub/b.txt two levels
        // down.
        assertEquals("B", read(new File(dest, "docs/sub/b.txt")));
        assertEquals("T", read(new File(dest, "top.txt")));
        // docsx.txt shares the prefix docs but is not inside the folder, so matching must stop at
        // the slash.
        assertFalse(new File(dest, "docsx.txt").exists());
        assertFalse(new File(dest, "other").exists());
    }

    @Test
    void folderEntriesGetTheirParentAsPath() throws IOException {
        File zip = zipOf(new File(tmp, "dirs.zip"), "docs/", null, "a/b/", null, "a/b/c.txt", "C");
        for (ArchiveEntry e : mgr.listZip(zip))
            if (e.getName().equals("docs")) assertEquals("", e.getPath());
        // No entry a is listed. Folder entries appear only where the archive holds them, and a/b/
        // comes out as a/b.
        assertEquals(new TreeSet<>(Arrays.asList("a/b", "a/b/c.txt", "docs")), fullPaths(mgr.listZip(zip)));
    }

    @Test
    void addedFilesJoinTheOldEntriesAndReplaceTheirNamesakes() throws IOException {
        File zip = zipOf(new File(tmp, "add.zip"), "keep/", null, "keep/k.txt", "K", "new.txt", "old");
        File newFile = write(new File(tmp, "in/new.txt"), "fresh");
        File folder = new File(tmp, "in/more");
        write(new File(folder, "m.txt"), "M");

        // A file keeps its own name at the top. A folder is added under its own name, giving
        // more/m.txt rather than in/more/m.txt.
        mgr.addFilesToZip(zip, Arrays.asList(newFile, folder), 6, null);

        assertEquals(new TreeSet<>(Arrays.asList("keep", "keep/k.txt", "more/m.txt", "new.txt")),
                     fullPaths(mgr.listZip(zip)));
        File dest = new File(tmp, "dest");
        mgr.extractZip(zip, dest, null);
        // The set of paths would hide a duplicate new.txt; reading fresh here shows that the added
        // file won over the old one.
        assertEquals("fresh", read(new File(dest, "new.txt")));
        assertEquals("K", read(new File(dest, "keep/k.txt")));
        // The temporary copy written beside the archive, with .tmp added to its name, must be gone
        // when the call ends.
        assertFalse(new File(tmp, "add.zip.tmp").exists());
    }

    @Test
    void aListenerThatCancelsStopsTheOperation() throws IOException {
        File zip = zipOf(new File(tmp, "big.zip"), "1.txt", "one", "2.txt", "two", "3.txt", "three");
        File dest = new File(tmp, "dest");
        // The progress dialog's listener throws this once Annuler is pressed.
        ArchiveManager.ProgressListener cancelling = new ArchiveManager.ProgressListener() {
            // Thrown from the first progress report, before any file is finished.
            public void onProgress(String f, int fd, int ft, long bd, long bt) { throw new CancellationException("annule"); }
            public void onComplete(boolean ok, String m) { throw new AssertionError("completed"); }
        };
        // The exception reaches the caller unchanged, and onComplete must not run.
        assertThrows(CancellationException.class, () -> mgr.extractZip(zip, dest, cancelling));
        assertFalse(new File(dest, "2.txt").exists());

        File before = new File(tmp, "before.zip");
        Files.copy(zip.toPath(), before.toPath());
        assertThrows(CancellationException.class,
            () -> mgr.addFilesToZip(zip, Arrays.asList(write(new File(tmp, "n.txt"), "n")), 6, cancelling));
        // A cancelled add leaves the archive byte for byte as it was.
        assertArrayEquals(Files.readAllBytes(before.toPath()), Files.readAllBytes(zip.toPath()));
    }

    @Test
    void soundArchiveTestsTrueAndDamagedFalse() throws IOException {
        File zip = new File(tmp, "t.zip");
        byte[] noise = new byte[50000];
        // Seeded with 1, so every run writes the same 50000 bytes.
        new Random(1).nextBytes(noise);
        File data = new File(tmp, "data.bin");
        Files.write(data.toPath(), noise);
        mgr.createZip(Arrays.asList(data), zip, 0, null);
        assertTrue(mgr.testArchive(zip));

        try (RandomAccessFile raf = new RandomAccessFile(zip, "rw")) {
            // Halving the length cuts off part of the data and the central directory kept at the
            // end of a ZIP.
            raf.setLength(raf.length() / 2);
        }
        assertFalse(mgr.testArchive(zip));
        // A missing file gives false rather than an exception.
        assertFalse(mgr.testArchive(new File(tmp, "missing.zip")));
    }

    @Test
    void tarGzIsReadBackByTar() throws Exception {
        File tgz = new File(tmp, "out.tar.gz");
        List<File> sources = docsAndFile();
        // 186 bytes of UTF-8: more than the name field holds, so its start goes into the prefix.
        String longName = "docs/" + "r\u00e9pertoire-".repeat(8) + "/" + "fichier-".repeat(10) + ".txt";
        write(new File(tmp, "src/" + longName), "long");
        mgr.createTarGz(sources, tgz, null);

        File dest = new File(tmp, "untar");
        dest.mkdirs();
        // The system tar must be installed. Its exit code is checked, and its output becomes the
        // failure message.
        Process p = new ProcessBuilder("tar", "-xzf", tgz.getAbsolutePath(), "-C", dest.getAbsolutePath())
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals("alpha", read(new File(dest, "docs/a.txt")));
        assertEquals("beta", read(new File(dest, "docs/sub/b.txt")));
        assertEquals("gamma", read(new File(dest, "c.txt")));
        // The long path comes back whole, so the name split between prefix and name field was
        // joined again.
        assertEquals("long", read(new File(dest, longName)));
    }

    @Test
    void tarGzIsListedTestedAndExtracted() throws Exception {
        File tgz = new File(tmp, "out.tar.gz");
        mgr.createTarGz(docsAndFile(), tgz, null);
        // A null destination lists the entries without extracting anything.
        List<ArchiveEntry> entries = mgr.readTarGz(tgz, null, null, null);
        assertEquals(new TreeSet<>(Arrays.asList("c.txt", "docs/a.txt", "docs/sub/b.txt")), fullPaths(entries));
        assertTrue(mgr.testArchive(tgz));

        List<ArchiveEntry> selection = new ArrayList<>();
        // Selection is by the entry's own name, yet extraction keeps its full path docs/sub/b.txt.
        for (ArchiveEntry e : entries) if (e.getName().equals("b.txt")) selection.add(e);
        File dest = new File(tmp, "sel");
        mgr.readTarGz(tgz, dest, selection, null);
        assertEquals("beta", read(new File(dest, "docs/sub/b.txt")));
        assertFalse(new File(dest, "c.txt").exists());

        // As tar writes it: folder entries, long names in headers of their own, and a name that
        // would land outside the folder.
        String longName = "sub/" + "x".repeat(120) + ".txt";
        write(new File(tmp, "src/docs/" + longName), "L");
        for (String format : new String[] {"gnu", "posix"}) {
            File tarred = new File(tmp, format + ".tgz");
            // -C starts in src/docs, so the members are sub, its two files and ../c.txt, which -P
            // keeps unchanged.
            Process p = new ProcessBuilder("tar", "--format=" + format, "-czPf", tarred.getPath(),
                "-C", new File(tmp, "src/docs").getPath(), "sub", "../c.txt").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, p.waitFor(), out);
            File untar = new File(tmp, format);
            // The listing shows ../c.txt and the folder entry sub as they were written.
            assertEquals(new TreeSet<>(Arrays.asList("../c.txt", "sub", "sub/b.txt", longName)),
                         fullPaths(mgr.readTarGz(tarred, untar, null, null)));
            assertEquals("L", read(new File(untar, longName)));
            // ../c.txt would land in tmp, beside the format folder, and must not be written.
            assertFalse(new File(tmp, "c.txt").exists());
        }

        try (RandomAccessFile raf = new RandomAccessFile(tgz, "rw")) {
            // A gzip stream ends with an 8-byte CRC and length, and dropping 4 bytes breaks that
            // trailer.
            raf.setLength(raf.length() - 4);
        }
        assertFalse(mgr.testArchive(tgz));
    }

    @Test
    void splitThenMergeGivesBackTheSameBytes() throws IOException {
        byte[] bytes = new byte[300000];
        new Random(7).nextBytes(bytes);
        File src = new File(tmp, "file.bin");
        Files.write(src.toPath(), bytes);
        File parts = new File(tmp, "parts");

        // 300000 bytes in parts of 100000 give exactly three parts.
        mgr.splitArchive(src, parts, 100000, null);
        String[] names = parts.list();
        // list gives no order, so the names are sorted. The three-digit counter makes that sorted
        // order the order of the parts.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"file.bin.part001", "file.bin.part002", "file.bin.part003"}, names);

        List<File> list = new ArrayList<>();
        for (String n : names) list.add(new File(parts, n));
        File merged = new File(tmp, "merged.bin");
        // Parts are joined in the order of the list.
        mgr.mergeParts(list, merged, null);
        assertArrayEquals(bytes, Files.readAllBytes(merged.toPath()));
    }
}
