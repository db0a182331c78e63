/*
 * Creates, extracts, lists, tests and extends ZIP archives through java.util.zip, writes and reads
 * TAR.GZ archives with its own ustar header code over gzip streams, and splits or joins files byte
 * for byte. Folder sources are walked recursively, and each file gets an entry named relative to
 * its source's parent folder; folders themselves get no entry. Long operations report bytes
 * through an optional ProgressListener and call onComplete only after success; failures surface as
 * exceptions. Extraction compares each entry's canonical path with the destination before writing.
 * detectFormat picks a format string from the file name alone, and testArchive uses it to choose
 * between the TAR.GZ reader and ZipFile.
 */
package briretia.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ArchiveManager – noyau de traitement d'archives
 * Création/extraction/listing/test ZIP, création et lecture TAR.GZ, découpage/fusion de fichiers
 */
public class ArchiveManager {

    // ── Types d'archives ─────────────────────────────────────────
    public enum Format {
        /**
         * Each constant pairs a display name with an extension, which toString joins, e.g. TAR_GZ
         * prints "TAR.GZ (*.tar.gz)".
         */
        ZIP("ZIP", ".zip"),
        ZIP7("7-Zip", ".7z"),
        TAR("TAR", ".tar"),
        TAR_GZ("TAR.GZ", ".tar.gz"),
        TAR_BZ2("TAR.BZ2", ".tar.bz2"),
        GZ("GZIP", ".gz"),
        BZ2("BZIP2", ".bz2"),
        RAR("RAR", ".rar"),
        ISO("ISO", ".iso"),
        CAB("CAB", ".cab"),
        JAR("JAR", ".jar"),
        WAR("WAR", ".war");

        private final String name;
        private final String ext;
        Format(String n, String e) { name = n; ext = e; }
        public String getName() { return name; }
        public String getExt()  { return ext;  }
        @Override
        public String toString() { return name + " (*" + ext + ")"; }
    }

    // ── Interface de progression ─────────────────────────────────
    public interface ProgressListener {
        /** @param filename    fichier en cours
         *  @param bytesDone   octets traités
         *  @param bytesTotal  octets totaux   */
        void onProgress(String filename, int filesDone, int filesTotal,
                        long bytesDone, long bytesTotal);
        /**
         * Every operation in this class calls this only with true, after its work succeeded; a
         * failing one throws and never reaches it. Of onProgress's file counters only ZIP creation
         * fills both: extraction and TAR pass 0, splitArchive passes the current part number, and
         * mergeParts passes the part count as total.
         */
        void onComplete(boolean success, String message);
    }

    // ════════════════════════════════════════════════════════════
    //  COMPRESSION ZIP
    // ════════════════════════════════════════════════════════════
    public void createZip(List<File> sources, File dest, int level,
                          ProgressListener listener) throws IOException {
        // The stream is closed, writing the central directory, before onComplete runs; if anything
        // throws, the listener hears nothing.
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(dest)), UTF8)) {
            // The level follows Deflater levels, 0 to 9 or -1 for the default.
            zos.setLevel(level);
            addSources(zos, sources, listener);
        }
        if (listener != null) listener.onComplete(true, "Archive créée : " + dest.getName());
    }

    /** Writes each source, a folder with all its files, under its own name. */
    private void addSources(ZipOutputStream zos, List<File> sources,
                            ProgressListener listener) throws IOException {
        // Totals are counted first by walking the same trees, so progress can set done against
        // total. filesDone is a one-slot array so all recursive calls share and advance one
        // counter, while done travels by return value.
        long total = countBytes(sources);
        long done  = 0;
        int[] filesDone = {0};
        int  filesTotal = countFiles(sources);
        for (File src : sources) {
            // Names are taken relative to the source's parent, so a source folder /home/u/docs
            // yields entries starting with "docs/".
            done = addToZip(zos, src, src.getParent(), done, total,
                             filesDone, filesTotal, listener);
        }
    }

    /**
     * Returns the running byte count plus the bytes of this file or subtree. A folder writes no
     * entry of its own, so an empty folder leaves nothing in the archive, and a folder whose
     * listFiles returns null is skipped.
     */
    private long addToZip(ZipOutputStream zos, File file, String base,
                           long done, long total, int[] fd, int ft,
                           ProgressListener listener) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    done = addToZip(zos, child, base, done, total, fd, ft, listener);
            }
            return done;
        }

        // Example: base "/home/u" and file "/home/u/docs/a.txt" drop the base and its separator to
        // give "docs/a.txt"; backslashes become '/' as ZIP names use forward slashes.
        String entryName = file.getAbsolutePath().substring(base.length() + 1)
                               .replace('\\', '/');
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);

        // A 64 KiB buffer is allocated for each file.
        byte[] buf = new byte[65536];
        try (FileInputStream fis = new FileInputStream(file)) {
            int len;
            while ((len = fis.read(buf)) > 0) {
                zos.write(buf, 0, len);
                done += len;
                // fd[0] here counts only the files finished before this one.
                if (listener != null)
                    listener.onProgress(file.getName(), fd[0], ft, done, total);
            }
        }
        zos.closeEntry();
        // The file is counted only after its entry is closed.
        fd[0]++;
        return done;
    }

    // ════════════════════════════════════════════════════════════
    //  EXTRACTION ZIP
    // ════════════════════════════════════════════════════════════
    public void extractZip(File archive, File destDir,
                           ProgressListener listener) throws IOException {
        // A null selection means every entry is written.
        extractZip(archive, destDir, null, listener);
    }

    /**
     * Writes only the selected entries, a folder entry with what lies under it; a null selection
     * writes every entry.
     */
    public void extractZip(File archive, File destDir, List<ArchiveEntry> selection,
                           ProgressListener listener) throws IOException {
        // total is the archive's size on disk while done counts decompressed bytes, so done may
        // pass total for compressible content.
        long total = archive.length();
        long done  = 0;
        destDir.mkdirs();
        // Canonical form resolves ".." and symbolic links, so the comparison below sees where a
        // file really lands.
        String destCanonical = destDir.getCanonicalPath();

        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)), UTF8)) {
            ZipEntry entry;
            byte[] buf = new byte[65536];
            while ((entry = zis.getNextEntry()) != null) {
                // ZipInputStream is sequential, so an unselected entry is still closed to move
                // past it.
                if (selection != null && !isSelected(entry.getName(), selection)) {
                    zis.closeEntry();
                    continue;
                }
                File outFile = new File(destDir, entry.getName());
                // ── Mesure anti-Zip Slip ──
                String outCanonical = outFile.getCanonicalPath();
                // Example: dest /out and entry "../etc/x" resolve to /etc/x, which lacks the
                // "/out/" prefix and is skipped; the separator in the prefix also rejects a
                // sibling such as /out2. Equality lets an entry that resolves to dest itself pass.
                if (!outCanonical.startsWith(destCanonical + File.separator)
                        && !outCanonical.equals(destCanonical)) {
                    zis.closeEntry();
                    continue; // entrée suspecte ignorée
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Parents are created here because a file entry may come before, or without,
                    // its folder entry.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int len;
                        while ((len = zis.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                            done += len;
                            if (listener != null)
                                listener.onProgress(entry.getName(), 0, 0, done, total);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
        if (listener != null)
            listener.onComplete(true, "Extraction terminée dans : " + destDir.getPath());
    }

    /**
     * Matches a name equal to a selected getFullPath value or lying beneath it: selection "docs"
     * takes "docs", "docs/" and "docs/a.txt" but not "docs2/a.txt".
     */
    private static boolean isSelected(String entryName, List<ArchiveEntry> selection) {
        for (ArchiveEntry e : selection) {
            String p = e.getFullPath();
            if (entryName.equals(p) || entryName.startsWith(p + "/")) return true;
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════
    //  AJOUT À UNE ARCHIVE ZIP EXISTANTE
    // ════════════════════════════════════════════════════════════
    /**
     * Rewrites the archive through a temporary file beside it: the new files first, named as
     * createZip names them, then every old entry that no new file replaces.
     */
    public void addFilesToZip(File archive, List<File> sources, int level,
                              ProgressListener listener) throws IOException {
        // The temporary file sits beside the archive, in the same folder as the target of the
        // final move.
        File tmp = new File(archive.getAbsolutePath() + ".tmp");
        // Names already started in the new stream, filled by the override below.
        final Set<String> written = new HashSet<>();

        try (ZipFile old = new ZipFile(archive, UTF8);
             ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp)), UTF8) {
                    // Every entry passing through, new or copied, is recorded, so a later old
                    // entry with the same name is skipped rather than making ZipOutputStream
                    // reject a duplicate name.
                    @Override public void putNextEntry(ZipEntry e) throws IOException {
                        written.add(e.getName());
                        super.putNextEntry(e);
                    }
                }) {
            zos.setLevel(level);
            addSources(zos, sources, listener);
            byte[] buf = new byte[65536];
            Enumeration<? extends ZipEntry> en = old.entries();
            while (en.hasMoreElements()) {
                ZipEntry oe = en.nextElement();
                // Example: adding /home/u/a.txt writes "a.txt", so an old "a.txt" is dropped and
                // the new content wins.
                if (written.contains(oe.getName())) continue;
                // The fresh entry keeps only name and time, so the data is recompressed at the
                // given level and an old entry's comment and extra fields are not copied.
                ZipEntry ne = new ZipEntry(oe.getName());
                ne.setTime(oe.getTime());
                zos.putNextEntry(ne);
                try (InputStream is = old.getInputStream(oe)) {
                    int len;
                    while ((len = is.read(buf)) > 0) zos.write(buf, 0, len);
                }
                zos.closeEntry();
            }
        } catch (IOException | RuntimeException e) {
            // On failure the temporary file is removed; the original archive has not been touched
            // yet.
            tmp.delete();
            throw e;
        }
        // The move comes after the try has closed both the old ZipFile and the new stream, so the
        // temporary file is complete and the old archive no longer open when replaced.
        Files.move(tmp.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (listener != null) listener.onComplete(true, "Fichiers ajoutés : " + archive.getName());
    }

    // ════════════════════════════════════════════════════════════
    //  LISTING ZIP
    // ════════════════════════════════════════════════════════════
    public List<ArchiveEntry> listZip(File archive) throws IOException {
        List<ArchiveEntry> entries = new ArrayList<>();
        // ZipFile reads the central directory, so sizes and methods are known without
        // decompressing.
        try (ZipFile zf = new ZipFile(archive, UTF8)) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry ze = en.nextElement();
                // Directory entries end in "/", which is dropped first. For example, "a/b/" gives
                // path "a" and name "b".
                String name = ze.isDirectory() ? ze.getName().substring(0, ze.getName().length() - 1) : ze.getName();
                // An entry at the root gets path "".
                String path = name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : "";
                String fname = name.contains("/") ? name.substring(name.lastIndexOf('/') + 1) : name;
                // Sizes reported as -1 when unknown become 0; any method other than DEFLATED is
                // shown as "Store".
                entries.add(new ArchiveEntry(
                        fname, path,
                        ze.getSize() < 0 ? 0 : ze.getSize(),
                        ze.getCompressedSize() < 0 ? 0 : ze.getCompressedSize(),
                        new Date(ze.getTime()),
                        ze.isDirectory(),
                        ze.getMethod() == ZipEntry.DEFLATED ? "Deflate" : "Store"
                ));
            }
        }
        return entries;
    }

    // ════════════════════════════════════════════════════════════
    //  CRÉATION TAR (implémentation manuelle – POSIX ustar)
    // ════════════════════════════════════════════════════════════
    public void createTarGz(List<File> sources, File dest,
                            ProgressListener listener) throws IOException {
        long total = countBytes(sources);
        long done  = 0;
        // One 512-byte buffer serves as every header and, at the end, as the terminator.
        byte[] buf512 = new byte[512];

        try (GZIPOutputStream gzos = new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(dest)))) {

            for (File src : sources) {
                // Entries are named as in createZip, relative to each source's parent.
                done = writeTarEntries(gzos, src, src.getParent(), buf512, done, total, listener);
            }
            // Double bloc zéro final (fin d'archive TAR)
            Arrays.fill(buf512, (byte) 0);
            // The buffer is cleared first because it still holds the last header written.
            gzos.write(buf512);
            gzos.write(buf512);
        }
        if (listener != null) listener.onComplete(true, "Archive TAR.GZ créée : " + dest.getName());
    }

    /**
     * Walks folders as addToZip does; only files get a header, each followed by its data padded to
     * a multiple of 512 bytes.
     */
    private long writeTarEntries(OutputStream out, File file, String base,
                                  byte[] header, long done, long total,
                                  ProgressListener listener) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    done = writeTarEntries(out, child, base, header, done, total, listener);
            return done;
        }

        String name = file.getAbsolutePath().substring(base.length() + 1).replace('\\', '/');
        // Header TAR (512 octets)
        Arrays.fill(header, (byte) 0);
        byte[] nameBytes = name.getBytes(UTF8);
        // The name field holds at most 100 bytes of UTF-8. A longer name is cut at a '/' into the
        // ustar prefix field (155 bytes at 345) and the name field; one that has no such cut fails.
        int cut = -1;
        // Scans from the end, so it takes the last '/' leaving at most 155 prefix bytes and at
        // most 100 name bytes. Example: a 130-byte name with slashes at 40 and 60 cuts at 60,
        // giving a 60-byte prefix and a 69-byte name. Names of 100 bytes or fewer skip the loop,
        // leaving cut at -1.
        for (int i = nameBytes.length - 1; nameBytes.length > 100 && i >= 0 && cut < 0; i--)
            if (nameBytes[i] == '/' && i <= 155 && nameBytes.length - i - 1 <= 100) cut = i;
        if (nameBytes.length > 100 && cut < 0) throw new IOException("Nom trop long pour TAR : " + name);
        // With cut -1 this copies the whole name from index 0; otherwise only the part after the
        // slash, which itself goes in neither field.
        System.arraycopy(nameBytes, cut + 1, header, 0, nameBytes.length - cut - 1);
        // A cut at 0, a leading slash, leaves the prefix empty.
        if (cut > 0) System.arraycopy(nameBytes, 0, header, 345, cut);
        // Fields hold ASCII octal text: mode 0644, owner and group ids 0.
        putOctal(header, 100, 8, 0644);           // mode
        putOctal(header, 108, 8, 0);              // uid
        putOctal(header, 116, 8, 0);              // gid
        // The size field takes 11 octal digits, up to 8 GiB minus one byte.
        putOctal(header, 124, 12, file.length()); // taille
        // TAR stores whole seconds, so milliseconds are dropped.
        putOctal(header, 136, 12, file.lastModified() / 1000); // mtime
        header[156] = '0';                        // type normal
        // Writes the five bytes "ustar"; byte 262 stays 0 from the fill, giving the "ustar" and
        // NUL magic that readTarGz tests for.
        System.arraycopy(USTAR_BYTES, 0, header, 257, Math.min(USTAR_BYTES.length, 6));
        // Checksum
        Arrays.fill(header, 148, 156, (byte) ' ');
        // The checksum is the sum of all 512 header bytes as unsigned values, taken while its own
        // eight-byte field holds spaces; putOctal then writes seven digits, leaving byte 155 a
        // space.
        int cksum = 0;
        for (byte b : header) cksum += (b & 0xFF);
        putOctal(header, 148, 8, cksum);

        // The header goes out before the data, so its size is file.length() as read above.
        out.write(header);
        // Corps du fichier
        byte[] fbuf = new byte[65536];
        long written = 0;
        try (FileInputStream fis = new FileInputStream(file)) {
            int len;
            while ((len = fis.read(fbuf)) > 0) {
                out.write(fbuf, 0, len);
                written += len;
                done    += len;
                if (listener != null)
                    listener.onProgress(file.getName(), 0, 0, done, total);
            }
        }
        // Padding à 512 octets
        int pad = (int)((512 - (written % 512)) % 512);
        // Example: 1000 bytes written leave 1000 mod 512 = 488, so 24 zero bytes pad; 1024 bytes
        // give (512 - 0) mod 512 = 0 and no padding.
        if (pad > 0) out.write(new byte[pad]);
        return done;
    }

    /**
     * Example: putOctal(header, 100, 8, 0644) writes "0000644" at offsets 100 to 106 and leaves
     * 107 as it was, zero after the fill.
     */
    private void putOctal(byte[] buf, int offset, int length, long value) {
        String s = Long.toOctalString(value);
        // Format TAR : chiffres octaux alignés à droite
        // Le dernier octet du champ n'est pas écrit
        int width = length - 1;
        String padded = "0".repeat(Math.max(0, width - s.length())) + s;
        byte[] b = padded.getBytes(UTF8);
        System.arraycopy(b, 0, buf, offset, Math.min(b.length, width));
    }

    // ════════════════════════════════════════════════════════════
    //  LECTURE TAR.GZ
    // ════════════════════════════════════════════════════════════
    /**
     * Lists the entries of a TAR.GZ. With a destination folder it also writes the selected entries
     * there (every entry for a null selection), skipping those that would land outside it.
     */
    public List<ArchiveEntry> readTarGz(File archive, File destDir, List<ArchiveEntry> selection,
                                        ProgressListener listener) throws IOException {
        // With destDir null nothing is written and every entry's data is only skipped; testArchive
        // relies on that.
        List<ArchiveEntry> entries = new ArrayList<>();
        long total = archive.length();
        long done  = 0;
        if (destDir != null) destDir.mkdirs();
        byte[] block = new byte[512];
        // Holds a name from a GNU or PAX header for the single entry that follows, then is
        // cleared.
        String longName = null;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(archive))))) {
            // Each header block is followed by the file's data in whole blocks; a zero block ends
            // the archive.
            for (in.readFully(block); block[0] != 0; in.readFully(block)) {
                String name = tarText(block, 0, 100);
                // A POSIX header ("ustar" and NUL) may hold the start of a long name at 345.
                if (block[262] == 0 && block[345] != 0) name = tarText(block, 345, 155) + "/" + name;
                // Size and mtime are octal text padded with spaces or NULs; a field that is not
                // octal throws NumberFormatException, not IOException.
                long size = Long.parseLong(tarText(block, 124, 12).trim(), 8);
                Date date = new Date(Long.parseLong(tarText(block, 136, 12).trim(), 8) * 1000);
                byte type = block[156];
                // GNU ('L') and POSIX ('x', 'g') headers carry facts on the next entry, such as a
                // long name, as their data; they are no entry themselves.
                if (type == 'L' || type == 'x' || type == 'g') {
                    // Data is rounded up to whole blocks: size 300 reads 512 bytes, of which only
                    // the first 300 are decoded.
                    byte[] data = new byte[(int) ((size + 511) / 512 * 512)];
                    in.readFully(data);
                    String text = tarText(data, 0, (int) size);
                    int at = text.indexOf(" path=");
                    // A PAX record reads "length path=value" and a newline, so the value runs from
                    // after "path=" to that newline; a 'g' header is read past but never sets
                    // longName.
                    if (type == 'L') longName = text;
                    else if (type == 'x' && at >= 0) longName = text.substring(at + 6, text.indexOf('\n', at));
                    continue;
                }
                // Only the next real entry takes longName, which is then cleared.
                if (longName != null) name = longName;
                longName = null;
                boolean dir = type == '5';
                // Older tars mark regular files with a NUL type. Other types, such as links, are
                // listed but never written as files.
                boolean regular = type == '0' || type == 0;
                // A trailing slash is dropped so the split below works as in listZip.
                if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                String fname = name.substring(name.lastIndexOf('/') + 1);
                // Size is given as the compressed size too, since one gzip stream covers all
                // entries.
                entries.add(new ArchiveEntry(fname, name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : "",
                        size, size, date, dir, "GZip"));

                File outFile = destDir == null ? null : new File(destDir, name);
                // ── Mesure anti-Zip Slip, comme pour extractZip ──
                boolean write = outFile != null && (selection == null || isSelected(name, selection))
                        && outFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator);
                if (write && dir) outFile.mkdirs();
                if (write && regular) outFile.getParentFile().mkdirs();
                // An entry not written still has its data consumed through a null stream, so the
                // next read lands on the following header.
                try (OutputStream out = write && regular ? new FileOutputStream(outFile) : OutputStream.nullOutputStream()) {
                    // Reads size rounded up to whole blocks and writes only the data of the last:
                    // size 700 reads two blocks and writes 512 then 188 bytes. Reusing block is
                    // harmless as this header was already parsed.
                    for (long left = size; left > 0; left -= 512) {
                        in.readFully(block);
                        out.write(block, 0, (int) Math.min(512, left));
                    }
                }
                if (write) {
                    // Progress counts written entries' uncompressed bytes against the archive's
                    // compressed size.
                    done += size;
                    if (listener != null) listener.onProgress(fname, 0, 0, done, total);
                }
            }
            // The rest is read too, so the gzip trailer's checksum is checked.
            while (in.read(block) > 0) { /* lire tout */ }
        }
        return entries;
    }

    /** The text of a header field, up to its first NUL. */
    private static String tarText(byte[] block, int offset, int length) {
        // A field with no NUL is taken whole, as with a name of exactly 100 bytes.
        int end = offset;
        while (end < offset + length && block[end] != 0) end++;
        return new String(block, offset, end - offset, UTF8);
    }

    // ════════════════════════════════════════════════════════════
    //  TEST (vérification d'intégrité ZIP)
    // ════════════════════════════════════════════════════════════
    public boolean testArchive(File archive) {
        try {
            // A TAR.GZ is read through to its gzip trailer, whose checksum covers every entry.
            if ("TAR.GZ".equals(detectFormat(archive))) {
                readTarGz(archive, null, null, null);
                return true;
            }
            try (ZipFile zf = new ZipFile(archive, UTF8)) {
                Enumeration<? extends ZipEntry> en = zf.entries();
                byte[] buf = new byte[65536];
                while (en.hasMoreElements()) {
                    ZipEntry ze = en.nextElement();
                    if (!ze.isDirectory()) {
                        try (InputStream is = zf.getInputStream(ze)) {
                            // Reading each file entry to its end runs the decompression, so
                            // damaged data throws.
                            while (is.read(buf) > 0) { /* lire tout */ }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, including runtime ones such as a bad octal field, counts as a failed
            // test; its cause is not kept.
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════
    //  DÉCOUPAGE D'ARCHIVE (split en parties de 'partSize' octets)
    // ════════════════════════════════════════════════════════════
    public void splitArchive(File archive, File destDir, long partSize,
                             ProgressListener listener) throws IOException {
        destDir.mkdirs();
        String baseName = archive.getName();
        byte[] buf = new byte[65536];
        // partNum is the number the next part will take.
        int partNum = 1;
        long totalDone = 0;
        long total = archive.length();

        try (FileInputStream fis = new FileInputStream(archive)) {
            // A part is opened only when data arrives, so an empty archive creates no part and
            // reports 0 parts.
            FileOutputStream fos = null;
            long partWritten = 0;
            try {
                int len;
                while ((len = fis.read(buf)) > 0) {
                    // A new part starts before a write once the current one has reached partSize.
                    if (fos == null || partWritten >= partSize) {
                        if (fos != null) fos.close();
                        // Names run baseName.part001, .part002 and on; past 999 the number grows
                        // wider.
                        String partName = baseName + ".part" + String.format("%03d", partNum++);
                        fos = new FileOutputStream(new File(destDir, partName));
                        partWritten = 0;
                    }
                    fos.write(buf, 0, len);
                    partWritten += len;
                    totalDone   += len;
                    if (listener != null)
                        listener.onProgress(archive.getName(), partNum - 1, 0, totalDone, total);
                }
            } finally {
                // Closes the last part even on failure; earlier parts were closed when replaced.
                if (fos != null) fos.close();
            }
        }
        if (listener != null)
            listener.onComplete(true, "Archive découpée en " + (partNum - 1) + " parties");
    }

    // ════════════════════════════════════════════════════════════
    //  FUSION (merge de parties)
    // ════════════════════════════════════════════════════════════
    public void mergeParts(List<File> parts, File dest,
                           ProgressListener listener) throws IOException {
        long total = 0;
        for (File p : parts) total += p.length();
        long done = 0;
        byte[] buf = new byte[65536];

        try (FileOutputStream fos = new FileOutputStream(dest)) {
            // Parts are joined in list order, so the caller must sort them, e.g. by their .partNNN
            // suffix.
            for (File part : parts) {
                try (FileInputStream fis = new FileInputStream(part)) {
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                        done += len;
                        if (listener != null)
                            listener.onProgress(part.getName(), 0, parts.size(), done, total);
                    }
                }
            }
        }
        if (listener != null)
            listener.onComplete(true, "Fichiers fusionnés : " + dest.getName());
    }

    // ════════════════════════════════════════════════════════════
    //  UTILITAIRES
    // ════════════════════════════════════════════════════════════
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Declared after UTF8 because static fields initialize in textual order; above it, UTF8 would
     * still be null here.
     */
    private static final byte[] USTAR_BYTES = "ustar".getBytes(UTF8);

    /**
     * Sums file sizes under the sources, walking folders recursively; a folder whose listFiles
     * returns null counts 0.
     */
    private long countBytes(List<File> files) {
        long t = 0;
        for (File f : files) t += f.isDirectory() ? countDirBytes(f) : f.length();
        return t;
    }
    private long countDirBytes(File dir) {
        long t = 0;
        File[] c = dir.listFiles();
        if (c != null) for (File f : c) t += f.isDirectory() ? countDirBytes(f) : f.length();
        return t;
    }
    /**
     * Counts files only, not folders, matching the entries addToZip writes.
     */
    private int countFiles(List<File> files) {
        int n = 0;
        for (File f : files) n += f.isDirectory() ? countDirFiles(f) : 1;
        return n;
    }
    private int countDirFiles(File dir) {
        int n = 0;
        File[] c = dir.listFiles();
        if (c != null) for (File f : c) n += f.isDirectory() ? countDirFiles(f) : 1;
        return n;
    }

    /** Détecte le format d'une archive d'après son nom */
    public static String detectFormat(File f) {
        // Lower-cased so ".ZIP" matches. Order matters: ".tar.gz" is tested before ".gz" and
        // ".tar.bz2" before ".bz2". JAR and WAR report "ZIP".
        String n = f.getName().toLowerCase();
        if (n.endsWith(".tar.gz") || n.endsWith(".tgz"))  return "TAR.GZ";
        if (n.endsWith(".tar.bz2")|| n.endsWith(".tbz2")) return "TAR.BZ2";
        if (n.endsWith(".zip")   || n.endsWith(".jar")
         || n.endsWith(".war"))                           return "ZIP";
        if (n.endsWith(".7z"))                            return "7Z";
        if (n.endsWith(".rar"))                           return "RAR";
        if (n.endsWith(".gz"))                            return "GZ";
        if (n.endsWith(".bz2"))                           return "BZ2";
        if (n.endsWith(".tar"))                           return "TAR";
        if (n.endsWith(".iso"))                           return "ISO";
        if (n.endsWith(".cab"))                           return "CAB";
        return "UNKNOWN";
    }
}
