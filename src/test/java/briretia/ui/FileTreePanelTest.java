/*
 * Checks that choosing a file node in the tree reports exactly that file, once, to the panel's
 * selection listener. The test creates sub/archive.zip under the temporary folder, walks the tree
 * model from its root toward it, expanding each folder node before descending, and finally selects
 * the file's path.
 */
package briretia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTreePanelTest {

    @TempDir File tmp;

    @Test
    void selectingAFileNodeCallsTheListenerWithThatFile() throws Exception {
        // Canonical form so it compares equal to the canonical paths taken from tree nodes even
        // when the temporary folder is reached through a link.
        File target = new File(tmp, "sub/archive.zip").getCanonicalFile();
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), new byte[] {1});

        FileTreePanel panel = new FileTreePanel();
        final List<File> selected = new ArrayList<>();
        panel.setSelectionListener(new FileTreePanel.SelectionListener() {
            public void onFileSelected(File file) { selected.add(file); }
        });
        JTree tree = Find.all(panel, JTree.class).get(0);

        // Walks down from the root, expanding each folder on the way as a user would.
        TreePath path = new TreePath(tree.getModel().getRoot());
        while (true) {
            TreeNode node = (TreeNode) path.getLastPathComponent();
            FileTreePanel.FileNode next = null;
            for (int i = 0; i < node.getChildCount(); i++) {
                FileTreePanel.FileNode child = (FileTreePanel.FileNode) node.getChildAt(i);
                String p = child.file.getCanonicalPath();
                // A child leads to the target when it is the target or a folder above it; adding
                // the separator stops sub from matching a sibling such as subx, and is skipped
                // when p already ends in one, as a root may.
                if (target.getPath().equals(p) || target.getPath().startsWith(p.endsWith(File.separator) ? p : p + File.separator))
                    next = child;
            }
            // Fails with the node name when no child is on the way, instead of looping or throwing
            // a less clear error.
            assertNotNull(next, "no child of " + node + " leads to " + target);
            path = path.pathByAddingChild(next);
            if (next.file.getCanonicalFile().equals(target)) break;
            tree.expandPath(path);
        }
        tree.setSelectionPath(path);

        assertEquals(1, selected.size());
        assertEquals(target, selected.get(0).getCanonicalFile());
    }
}
