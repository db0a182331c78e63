/*
 * Holds one archive entry's name, folder path, sizes, date, method and compression ratio, with the
 * ratio computed once in the constructor. Helpers build the full in-archive path and
 * human-readable sizes from these stored values.
 */
package briretia.core;

import java.util.Date;

/**
 * Représente une entrée (fichier ou dossier) dans une archive.
 */
public class ArchiveEntry {

    private String name;
    private String path;
    private long   size;
    private long   compressedSize;
    private Date   lastModified;
    private boolean isDirectory;
    private String method;
    private int    ratio;

    public ArchiveEntry(String name, String path, long size, long compressedSize,
                        Date lastModified, boolean isDirectory, String method) {
        this.name           = name;
        this.path           = path;
        this.size           = size;
        this.compressedSize = compressedSize;
        this.lastModified   = lastModified;
        this.isDirectory    = isDirectory;
        this.method         = method;
        // Integer percentage saved, e.g. size 1000 and compressed 250 gives 100 - 25 = 75; a size
        // of 0 gives 0, and a compressed size larger than size gives a negative value.
        this.ratio          = size > 0 ? (int)(100 - (compressedSize * 100 / size)) : 0;
    }

    public String getName()           { return name; }
    public String getPath()           { return path; }
    public long   getSize()           { return size; }
    public long   getCompressedSize() { return compressedSize; }
    public Date   getLastModified()   { return lastModified; }
    public boolean isDirectory()      { return isDirectory; }
    public String getMethod()         { return method; }
    public int    getRatio()          { return ratio; }

    /** Chemin complet dans l'archive */
    public String getFullPath() {
        // An empty path means the entry sits at the archive root, so only the name is returned,
        // with no leading slash.
        return path.isEmpty() ? name : path + "/" + name;
    }

    /** Taille lisible ex: 1.4 MB */
    public String getFormattedSize() {
        return formatBytes(size);
    }

    /** Taille compressée lisible */
    public String getFormattedCompressedSize() {
        return formatBytes(compressedSize);
    }

    /**
     * Same binary thresholds as the backup size formatter, but with the unit inside the format
     * string; 3221225472 bytes gives "3.00 GB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L)                   return bytes + " B";
        if (bytes < 1024L * 1024)            return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024)     return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
