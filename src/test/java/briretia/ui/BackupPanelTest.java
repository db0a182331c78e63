/*
 * Checks that Lancer maintenant runs a selected task that was never saved, using the sources and
 * destination currently in the form. The task goes straight into the list model, the form is
 * filled and the button clicked, then the test polls the task until it records a run before
 * looking in the destination.
 */
package briretia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import briretia.backup.BackupManager;

class BackupPanelTest {

    @TempDir File tmp;

    @Test
    @SuppressWarnings("unchecked")
    void aNewTaskRunsWithWhatTheFormHoldsBeforeItIsSaved() throws Exception {
        File src = new File(tmp, "src");
        src.mkdirs();
        Files.write(new File(src, "s.txt").toPath(), "s".getBytes());
        File dest = new File(tmp, "dest");

        BackupPanel panel = new BackupPanel();
        // In layout order the first JList holds tasks and the second the source paths; likewise
        // the second text field is the destination.
        List<JList> lists = Find.all(panel, JList.class);
        JList<BackupManager.BackupTask> tasks = lists.get(0);
        BackupManager.BackupTask task = new BackupManager.BackupTask("neuve");
        ((DefaultListModel<BackupManager.BackupTask>) tasks.getModel()).addElement(task);
        tasks.setSelectedValue(task, false);

        // Typed into the form, not saved with Enregistrer.
        ((DefaultListModel<String>) lists.get(1).getModel()).addElement(src.getAbsolutePath());
        Find.all(panel, JTextField.class).get(1).setText(dest.getAbsolutePath());
        Find.button(panel, "Lancer maintenant").doClick();

        // Up to 200 waits of 50 ms, about ten seconds, so a run that completes later is still
        // seen; on timeout the assertions run anyway.
        for (int i = 0; i < 200 && task.lastRun == null; i++) Thread.sleep(50);
        // The test never creates dest, so the run itself must have made it.
        File[] made = dest.listFiles();
        assertEquals(1, made.length);
        assertTrue(made[0].getName().startsWith("neuve_"));
    }
}
