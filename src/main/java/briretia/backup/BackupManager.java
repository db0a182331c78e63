/*
 * Keeps an in-memory list of backup tasks and runs each backup on a single background thread, so
 * submitted runs execute one after another. runBackup names a ZIP after the task and the current
 * time, zips the task's sources through ArchiveManager, and can encrypt the result with
 * CryptoManager, deleting the plain ZIP. It reports progress and the task's log to the listener.
 * The listener is called on the worker thread, not the caller's. shutdown stops new submissions
 * and waits up to three seconds for a running backup.
 */
package briretia.backup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import briretia.core.ArchiveManager;
import briretia.crypto.CryptoManager;

/**
 * Gestionnaire de sauvegardes.
 */
public class BackupManager {

    public enum BackupType {FULL, INCREMENTAL, DIFFERENTIAL}
    public enum Schedule   {MANUAL, DAILY, WEEKLY, MONTHLY}

    // ── Modèle d'une tâche de sauvegarde ─────────────────────────────────
    public static class BackupTask {
        public String       name;
        public List<File>   sources     = new ArrayList<>();
        public File         destination;
        public BackupType   type        = BackupType.FULL;
        public Schedule     schedule    = Schedule.MANUAL;
        public boolean      compress    = true;
        public boolean      encrypt     = false;
        /**
         * Encryption runs only when encrypt is true and this is non-null; otherwise the plain ZIP
         * is kept even if encrypt is set.
         */
        public char[]       password;
        /**
         * Set only after a successful run, in the yyyy-MM-dd HH:mm:ss form produced by now().
         */
        public String       lastRun;
        public boolean      enabled     = true;
        /**
         * Cleared at the start of every run and handed to onComplete as this same list, so a later
         * run of the task rewrites what an earlier listener received.
         */
        public List<String> log         = new ArrayList<>();

        public BackupTask(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }

    // ── Listener ─────────────────────────────────────────────────────────
    public interface BackupListener {
        /**
         * Percent follows a fixed scale: 5 while scanning, 20 before compression, 20 to 80 during
         * compression, 100 at the end.
         */
        void onProgress(String message, int percent);
        void onComplete(boolean success, String message, List<String> log);
    }

    /**
     * getTasks returns this list itself, so callers can change it directly.
     */
    private final List<BackupTask>  tasks    = new ArrayList<>();
    private final ArchiveManager    archiveMgr = new ArchiveManager();
    /**
     * A single worker thread means a second runBackup waits until the first finishes.
     */
    private final ExecutorService   executor = Executors.newSingleThreadExecutor();

    // ── Exécution ────────────────────────────────────────────────────────
    public void runBackup(final BackupTask task, final BackupListener listener) {
        executor.submit(new Runnable() {
            public void run() {
                task.log.clear();
                try {
                    // Construire le nom de l'archive
                    String ts   = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // The timestamp has one-second resolution, so two runs of the same task within
                    // one second produce the same file name.
                    String name = task.name + '_' + ts + ".zip";
                    File   dest = new File(task.destination, name);

                    // The return value is not checked; an existing folder also returns false.
                    task.destination.mkdirs();

                    task.log.add("[" + now() + "] Démarrage sauvegarde : " + task.name);
                    task.log.add("[" + now() + "] Type : " + task.type.name());
                    task.log.add("[" + now() + "] Destination : " + dest.getAbsolutePath());

                    if (listener != null) listener.onProgress("Analyse des sources...", 5);

                    // Recenser les fichiers à sauvegarder
                    List<File> filesToBackup = collectFiles(task);
                    task.log.add("[" + now() + "] Fichiers trouvés : " + filesToBackup.size());

                    if (listener != null) listener.onProgress("Compression en cours...", 20);

                    // Compresser
                    archiveMgr.createZip(task.sources, dest, 6,
                        new ArchiveManager.ProgressListener() {
                            public void onProgress(String fileName, int fileDone,
                                                   int fileTotal, long bytesDone, long bytesTotal) {
                                // Maps compression onto 20–80 with long integer division, e.g. 50
                                // of 200 bytes gives 20 + 3000/200 = 35; with an unknown total of
                                // 0 it stays at 20.
                                int pct = bytesTotal > 0
                                    ? (int)(20 + (bytesDone * 60 / bytesTotal))
                                    : 20;
                                if (listener != null)
                                    listener.onProgress("Compression : " + fileName, pct);
                            }
                            public void onComplete(boolean ok, String m) {}
                        });

                    // With encryption on, the ZIP is replaced by its PAEN form, <name>.zip.paen.
                    if (task.encrypt && task.password != null) {
                        File enc = new File(task.destination, name + ".paen");
                        new CryptoManager().encryptFile(dest, enc, task.password);
                        dest.delete();
                        // dest and name are rebound so the log, size and completion message
                        // describe the encrypted file.
                        dest = enc;
                        name = enc.getName();
                    }

                    task.log.add("[" + now() + "] Archive créée : " + name);
                    task.log.add("[" + now() + "] Taille : " + formatSize(dest.length()));
                    task.lastRun = now();

                    if (listener != null) listener.onProgress("Sauvegarde terminée", 100);
                    if (listener != null) listener.onComplete(true,
                            "Sauvegarde réussie : " + name, task.log);

                } catch (Exception e) {
                    // Exceptions without a message are reported by class name, so the log line is
                    // never "null".
                    String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
                    task.log.add("[" + now() + "] ERREUR : " + errMsg);
                    if (listener != null) listener.onComplete(false,
                            "Erreur : " + errMsg, task.log);
                }
            }
        });
    }

    private List<File> collectFiles(BackupTask task) {
        List<File> all = new ArrayList<>();
        for (File src : task.sources) {
            collectRecursive(src, all);
        }
        return all;
    }

    /**
     * A path that is not a directory, including one that does not exist, is added as a file; a
     * directory whose listFiles returns null is skipped silently.
     */
    private void collectRecursive(File f, List<File> result) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) collectRecursive(c, result);
        } else {
            result.add(f);
        }
    }

    public void addTask(BackupTask t)    { tasks.add(t); }
    public void removeTask(BackupTask t) { tasks.remove(t); }
    public List<BackupTask> getTasks()   { return tasks; }
    public void shutdown() {
        executor.shutdown();
        // Waits at most three seconds; a backup still running after that keeps going. An interrupt
        // is re-flagged on the thread instead of being lost.
        try { executor.awaitTermination(3, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Binary units, e.g. 1536 bytes gives "1.5 KB"; the decimal separator follows the default
     * locale.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024)             return bytes + " B";
        if (bytes < 1024 * 1024)      return String.format("%.1f", bytes / 1024.0) + " KB";
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f", bytes / (1024.0 * 1024)) + " MB";
        return String.format("%.2f", bytes / (1024.0 * 1024 * 1024)) + " GB";
    }
}
