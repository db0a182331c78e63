/*
 * Checks BackupManager end to end in a temporary folder, with a plain run, an encrypted run and a
 * run without a destination. Each test builds a BackupTask and hands it to run. run starts
 * runBackup with a listener and blocks until onComplete fills a future with the success flag and
 * message. The test then inspects the destination folder and the task's fields. A new manager is
 * created for each test and shut down after it.
 */
package briretia.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import briretia.crypto.CryptoManager;

class BackupManagerTest {

    @TempDir File tmp;
    /**
     * JUnit makes a new instance for each test, so every test gets its own manager, which stop
     * shuts down.
     */
    private final BackupManager mgr = new BackupManager();

    @AfterEach
    void stop() { mgr.shutdown(); }

    /** Runs the task and waits for onComplete: success flag and message. */
    private Object[] run(BackupManager.BackupTask task) throws Exception {
        // Completed from the listener on whatever thread the manager uses, so the test thread can
        // wait for it.
        final CompletableFuture<Object[]> done = new CompletableFuture<>();
        mgr.runBackup(task, new BackupManager.BackupListener() {
            public void onProgress(String message, int percent) {}
            public void onComplete(boolean success, String message, List<String> log) {
                done.complete(new Object[] {success, message});
            }
        });
        // If onComplete never comes, this throws a TimeoutException after 20 seconds instead of
        // hanging the build.
        return done.get(20, TimeUnit.SECONDS);
    }

    private BackupManager.BackupTask docsTask() throws Exception {
        File docs = new File(tmp, "docs");
        docs.mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes());
        BackupManager.BackupTask task = new BackupManager.BackupTask("docs");
        task.sources.add(docs);
        // The backups folder is not created here, so the run must create it; otherwise listFiles
        // below would return null.
        task.destination = new File(tmp, "backups");
        return task;
    }

    private static Set<String> zipNames(File zip) throws Exception {
        Set<String> names = new TreeSet<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) names.add(e.getName());
        }
        return names;
    }

    @Test
    void aRunWritesATimestampedZipOfTheSources() throws Exception {
        BackupManager.BackupTask task = docsTask();

        Object[] result = run(task);

        assertEquals(Boolean.TRUE, result[0], (String) result[1]);
        File[] made = task.destination.listFiles();
        assertEquals(1, made.length);
        // The name is the task name followed by an eight-digit group and a six-digit group, each
        // after an underscore.
        assertTrue(made[0].getName().matches("docs_\\d{8}_\\d{6}\\.zip"), made[0].getName());
        // Entries start with the source folder's own name, not with the temporary folder above it.
        assertEquals(Set.of("docs/a.txt"), zipNames(made[0]));
        assertNotNull(task.lastRun);
    }

    @Test
    void anEncryptedTaskLeavesOnlyThePaenArchive() throws Exception {
        BackupManager.BackupTask task = docsTask();
        task.encrypt = true;
        task.password = "secret".toCharArray();

        Object[] result = run(task);

        assertEquals(Boolean.TRUE, result[0], (String) result[1]);
        File[] made = task.destination.listFiles();
        // A single file here means the plain ZIP made before encryption is gone.
        assertEquals(1, made.length);
        assertTrue(made[0].getName().matches("docs_\\d{8}_\\d{6}\\.zip\\.paen"), made[0].getName());
        File zip = new File(tmp, "back.zip");
        // Decrypting with the same password must give back a readable ZIP holding the same entry.
        new CryptoManager().decryptFile(made[0], zip, "secret".toCharArray());
        assertEquals(Set.of("docs/a.txt"), zipNames(zip));
    }

    @Test
    void aTaskWithoutDestinationFails() throws Exception {
        BackupManager.BackupTask task = new BackupManager.BackupTask("rien");
        task.sources.add(tmp);

        Object[] result = run(task);

        assertEquals(Boolean.FALSE, result[0]);
        assertTrue(((String) result[1]).startsWith("Erreur"));
        // The failure is also written to the task's log, not only returned in the message.
        assertFalse(task.log.isEmpty());
    }
}
