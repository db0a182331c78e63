/*
 * Shows the file system as a lazily filled tree in a scroll pane under a "Fichiers" header, and
 * reports the file behind each selection. A hidden root holds one node per file system root. A
 * will-expand listener calls loadChildren, which lists a folder once, sorts it and tells the model
 * its structure changed. FileNode carries the File and a loaded flag. The selection listener
 * passes that file, folder or plain file alike, to whatever SelectionListener has been set.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Arborescence du système de fichiers, à gauche de la table des archives.
 * Les dossiers sont lus à leur premier dépliage.
 */
public class FileTreePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Receives the File of each newly selected node, whether it is a folder or a plain file.
     */
    public interface SelectionListener {
        void onFileSelected(File file);
    }

    private final DefaultTreeModel model;
    private final JTree tree;
    /**
     * Null until setSelectionListener is called, so selections made before then are not reported.
     */
    private SelectionListener selectionListener;

    public FileTreePanel() {
        super(new BorderLayout());
        setBackground(Theme.BG_SIDEBAR);

        JLabel title = new JLabel("Fichiers");
        title.setForeground(Theme.TEXT_SECONDARY);
        title.setFont(Theme.FONT_HEADER);
        title.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        add(title, BorderLayout.NORTH);

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Racines");
        File[] roots = File.listRoots();
        // Each root is labelled with its full path, such as / or C:\, since the name of a root is
        // empty.
        if (roots != null) for (File r : roots) root.add(new FileNode(r, r.getPath()));
        // asksAllowsChildren: a folder is never drawn as a leaf, even before it has been read.
        model = new DefaultTreeModel(root, true);
        tree = new JTree(model);
        // The root row is hidden, so root handles are turned on to let the top-level roots be
        // expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setBackground(Theme.BG_SIDEBAR);
        tree.setFont(Theme.FONT_UI);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent e) {
                Object node = e.getPath().getLastPathComponent();
                // Children are added before the node opens, so the expansion already shows them.
                // The hidden root is a plain node that was filled in the constructor.
                if (node instanceof FileNode) loadChildren((FileNode) node);
            }
            public void treeWillCollapse(TreeExpansionEvent e) {}
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Null when the selection is cleared, which the instanceof test turns into no
                // call.
                Object node = tree.getLastSelectedPathComponent();
                if (node instanceof FileNode && selectionListener != null)
                    selectionListener.onFileSelected(((FileNode) node).file);
            }
        });
        // With the root hidden, row 0 is the first file system root. Expanding it fires the
        // will-expand listener and reads that root at once.
        tree.expandRow(0);

        JScrollPane scroll = new JScrollPane(tree);
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER));
        add(scroll, BorderLayout.CENTER);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /** Folders first, then files, each in case-insensitive order. Read once per node. */
    private void loadChildren(FileNode node) {
        // The flag is set before listing, so a folder that cannot be read is not retried and stays
        // empty.
        if (node.loaded) return;
        node.loaded = true;
        // Null when the folder cannot be read or is not a directory.
        File[] children = node.file.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                public int compare(File a, File b) {
                    // Folders sort ahead of files. Within each group, "a.txt" comes before "B.txt"
                    // because case is ignored.
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File c : children) node.add(new FileNode(c, c.getName()));
        }
        // Called even when nothing was added, so the view rereads the node's children after the
        // lazy load.
        model.nodeStructureChanged(node);
    }

    // ── Nœud de l'arbre ──

    static class FileNode extends DefaultMutableTreeNode {
        private static final long serialVersionUID = 1L;
        final File file;
        /**
         * True once loadChildren has listed this folder. Plain files never set it, because as
         * leaves they are never expanded.
         */
        boolean loaded;

        FileNode(File file, String label) {
            // allowsChildren follows isDirectory, and the asksAllowsChildren model uses it to draw
            // files as leaves and folders as expandable.
            super(label, file.isDirectory());
            this.file = file;
        }
    }
}
