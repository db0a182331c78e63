/*
 * Provides a Swing panel that shows a local folder and an FTP server side by side, moves files
 * between them, and reports progress and messages. Connects, listings, transfers, mkdir and delete
 * on the shared FtpClient are all submitted to one single-thread executor, so they run one after
 * another off the event thread. Their results come back to Swing through invokeLater. The current
 * remote directory is held in remotePath and the local one in currentLocalDir. Double-clicks and
 * path edits change those two fields, and refreshRemote and refreshLocalList then rebuild the
 * tables from them. shutdown disconnects and stops the worker.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import briretia.ftp.FtpClient;

/**
 * Client FTP — navigateur dual-pane (local + distant) avec barre de progression.
 */
public class FtpPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * One connection per panel. Every worker task below reads or changes this same client, so its
     * state follows the order in which tasks were queued.
     */
    private final FtpClient client = new FtpClient();
    /**
     * A single worker thread runs submitted tasks strictly in turn. A listing queued during a
     * transfer therefore waits until the transfer finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ── Connexion ──────────────────────────────────────────────────────────────
    private JTextField  hostField;
    private JSpinner    portSpinner;
    private JTextField  userField;
    private JPasswordField passField;
    private JLabel      statusLabel;
    private JButton     connectBtn;

    // ── Navigateur distant ────────────────────────────────────────────────────
    private DefaultTableModel remoteModel;
    private JTable            remoteTable;
    private JLabel            remotePathLabel;
    /**
     * The remote directory in use, starting at the root. It is built without a trailing slash
     * except at "/", so every path join below checks endsWith("/") before adding a separator.
     */
    private String            remotePath = "/";

    // ── Navigateur local ──────────────────────────────────────────────────────
    private JTable            localTable;
    private DefaultTableModel localModel;
    private JTextField        localPathField;
    /**
     * Local directory shown in the left table. Double-clicks, the path field and the constructor
     * change it. Uploads and downloads resolve names against it at the moment of the click.
     */
    private File              currentLocalDir;

    // ── Journal / progression ─────────────────────────────────────────────────
    private JTextArea   logArea;
    private JProgressBar transferBar;

    public FtpPanel() {
        super(new BorderLayout(0, 0));
        setBackground(Theme.BG_PANEL);
        buildUI();
        // This must come after buildUI, because refreshLocalList writes into localPathField and
        // localModel, which only exist once the UI is built.
        currentLocalDir = new File(System.getProperty("user.home"));
        refreshLocalList();
    }

    // ── Construction de l'IU ──────────────────────────────────────────────────

    private void buildUI() {
        // Barre de connexion (haut)
        JPanel connBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        connBar.setBackground(Theme.BG_TOOLBAR);
        connBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER));

        hostField   = new JTextField("ftp.example.com", 18);
        // The default is 21, limited to 1..65535 in steps of 1. The model holds Integer values,
        // which lets toggleConnect cast getValue() to Integer.
        portSpinner = new JSpinner(new SpinnerNumberModel(21, 1, 65535, 1));
        userField   = new JTextField("anonymous", 10);
        passField   = new JPasswordField("", 10);
        connectBtn  = Theme.accentButton("Connecter");
        connectBtn.addActionListener(e -> toggleConnect());
        statusLabel = new JLabel("Déconnecté");
        statusLabel.setForeground(Theme.DANGER);
        statusLabel.setFont(Theme.FONT_SMALL);

        connBar.add(label("Hôte:"));     connBar.add(hostField);
        connBar.add(label("Port:"));     connBar.add(portSpinner);
        connBar.add(label("Util.:"));    connBar.add(userField);
        connBar.add(label("Mot de passe:")); connBar.add(passField);
        connBar.add(connectBtn);
        connBar.add(statusLabel);
        add(connBar, BorderLayout.NORTH);

        // Milieu : panneau local | distant
        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainSplit.setDividerLocation(400);
        mainSplit.setDividerSize(4);
        mainSplit.setBackground(Theme.BG_DARK);

        mainSplit.setLeftComponent(buildLocalPanel());
        mainSplit.setRightComponent(buildRemotePanel());
        add(mainSplit, BorderLayout.CENTER);

        // Bas : barre de progression + journal
        JPanel bottomPanel = new JPanel(new BorderLayout(0, 4));
        bottomPanel.setBackground(Theme.BG_DARK);
        bottomPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER));

        transferBar = new JProgressBar(0, 100);
        transferBar.setStringPainted(true);
        transferBar.setString("Prêt");
        transferBar.setForeground(Theme.ACCENT);
        transferBar.setBackground(Theme.BG_DARK);
        transferBar.setPreferredSize(new Dimension(0, 18));
        bottomPanel.add(transferBar, BorderLayout.NORTH);

        logArea = new JTextArea(4, 50);
        logArea.setEditable(false);
        logArea.setBackground(Theme.BG_DARK);
        logArea.setForeground(Theme.TEXT_SECONDARY);
        logArea.setFont(Theme.FONT_MONO);
        JScrollPane ls = new JScrollPane(logArea);
        ls.setBorder(BorderFactory.createEmptyBorder());
        bottomPanel.add(ls, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    // ── Panneau local ────────────────────────────────────────────────────────

    private JPanel buildLocalPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.setBackground(Theme.BG_PANEL);

        JPanel top = new JPanel(new BorderLayout(4, 0));
        top.setBackground(Theme.BG_TOOLBAR);
        top.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        JLabel lbl = new JLabel("Local");
        lbl.setForeground(Theme.TEXT_SECONDARY);
        lbl.setFont(Theme.FONT_HEADER);
        localPathField = new JTextField(System.getProperty("user.home"));
        // Pressing Enter moves to the typed folder only if it is an existing directory. Otherwise
        // nothing changes and the typed text stays in the field.
        localPathField.addActionListener(e -> {
            File f = new File(localPathField.getText());
            if (f.isDirectory()) { currentLocalDir = f; refreshLocalList(); }
        });
        top.add(lbl, BorderLayout.WEST);
        top.add(localPathField, BorderLayout.CENTER);
        p.add(top, BorderLayout.NORTH);

        // Rows are read-only, so a double-click navigates instead of starting a cell edit.
        localModel = new DefaultTableModel(new String[]{"Nom","Taille","Type"}, 0) {
            private static final long serialVersionUID = 1L;
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        localTable = buildTable(localModel);
        localTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Only double-clicks navigate. Single clicks just select, and the Envoyer button
                // then acts on that selection.
                if (e.getClickCount() == 2) localDoubleClick();
            }
        });
        p.add(new JScrollPane(localTable), BorderLayout.CENTER);

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        btnRow.setBackground(Theme.BG_TOOLBAR);
        JButton upload = Theme.flatButton("Envoyer");
        upload.addActionListener(e -> uploadSelected());
        btnRow.add(upload);
        p.add(btnRow, BorderLayout.SOUTH);
        return p;
    }

    // ── Panneau distant ──────────────────────────────────────────────────────

    private JPanel buildRemotePanel() {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.setBackground(Theme.BG_PANEL);

        JPanel top = new JPanel(new BorderLayout(4, 0));
        top.setBackground(Theme.BG_TOOLBAR);
        top.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        JLabel lbl = new JLabel("Serveur");
        lbl.setForeground(Theme.TEXT_SECONDARY);
        lbl.setFont(Theme.FONT_HEADER);
        remotePathLabel = new JLabel("/");
        remotePathLabel.setForeground(Theme.ACCENT);
        remotePathLabel.setFont(Theme.FONT_UI);
        top.add(lbl, BorderLayout.WEST);
        top.add(remotePathLabel, BorderLayout.CENTER);
        p.add(top, BorderLayout.NORTH);

        // The Taille column holds "<Dossier>" for directories, and remoteDoubleClick uses that
        // value to tell folders from files.
        remoteModel = new DefaultTableModel(new String[]{"Nom","Taille","Date","Droits"}, 0) {
            private static final long serialVersionUID = 1L;
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        remoteTable = buildTable(remoteModel);
        remoteTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) remoteDoubleClick();
            }
        });
        p.add(new JScrollPane(remoteTable), BorderLayout.CENTER);

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        btnRow.setBackground(Theme.BG_TOOLBAR);
        JButton download = Theme.flatButton("Télécharger");
        download.addActionListener(e -> downloadSelected());
        JButton mkdir = Theme.flatButton("Nouveau dossier");
        mkdir.addActionListener(e -> remoteNewDir());
        JButton del = Theme.flatButton("Supprimer");
        del.addActionListener(e -> remoteDelete());
        JButton refresh = Theme.flatButton("Actualiser");
        refresh.addActionListener(e -> refreshRemote());
        btnRow.add(download); btnRow.add(mkdir); btnRow.add(del); btnRow.add(refresh);
        p.add(btnRow, BorderLayout.SOUTH);
        return p;
    }

    private JTable buildTable(DefaultTableModel m) {
        JTable t = new JTable(m);
        t.setBackground(Theme.BG_TABLE_ROW);
        t.setForeground(Theme.TEXT_PRIMARY);
        t.setSelectionBackground(Theme.BG_TABLE_SEL);
        t.setSelectionForeground(Theme.TEXT_PRIMARY);
        t.setGridColor(Theme.BORDER);
        t.setFont(Theme.FONT_UI);
        t.setRowHeight(22);
        t.getTableHeader().setBackground(Theme.BG_HEADER);
        t.getTableHeader().setForeground(Theme.TEXT_SECONDARY);
        t.getTableHeader().setFont(Theme.FONT_HEADER);
        return t;
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void toggleConnect() {
        // Disconnecting runs directly on the event thread and clears the remote rows. Connecting
        // is handed to the worker instead.
        if (client.isConnected()) {
            client.disconnect();
            remoteModel.setRowCount(0);
            statusLabel.setText("Déconnecté");
            statusLabel.setForeground(Theme.DANGER);
            connectBtn.setText("Connecter");
            log("Déconnecté.");
        } else {
            // The button is disabled until the connect attempt reports back, so a second click
            // cannot queue another connect. Both the success and the error paths re-enable it.
            connectBtn.setEnabled(false);
            // Field values are copied on the event thread before submitting, so the worker never
            // reads Swing components.
            final String host = hostField.getText().trim();
            final int    port = (Integer) portSpinner.getValue();
            final String user = userField.getText().trim();
            final String pass = new String(passField.getPassword());
            executor.submit(new Runnable() { public void run() {
                try {
                    client.connect(host, port, user, pass);
                    SwingUtilities.invokeLater(new Runnable() { public void run() {
                        statusLabel.setText("Connecté à " + host);
                        statusLabel.setForeground(Theme.SUCCESS);
                        connectBtn.setText("Déconnecter");
                        connectBtn.setEnabled(true);
                        log("Connecté à " + host + " en tant que " + user);
                        refreshRemote();
                    }});
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(new Runnable() { public void run() {
                        connectBtn.setEnabled(true);
                        statusLabel.setText("Erreur de connexion");
                        statusLabel.setForeground(Theme.DANGER);
                        // Some exceptions have no message, so the class name is shown instead to
                        // keep the dialog and log from saying "null".
                        String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                        JOptionPane.showMessageDialog(FtpPanel.this, errMsg, "Erreur FTP", JOptionPane.ERROR_MESSAGE);
                        log("Erreur : " + errMsg);
                    }});
                }
            }});
        }
    }

    private void refreshRemote() {
        // Does nothing when disconnected. Otherwise the listing runs on the worker, and only the
        // table update goes back to the event thread.
        if (!client.isConnected()) return;
        executor.submit(new Runnable() { public void run() {
            try {
                final List<FtpClient.FtpEntry> entries = client.list(remotePath);
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    remoteModel.setRowCount(0);
                    // A ".." row is always added first, even at "/". remoteDoubleClick then maps
                    // it to "/".
                    remoteModel.addRow(new Object[]{"..", "", "", ""});
                    for (FtpClient.FtpEntry e : entries) {
                        String size = e.isDir ? "<Dossier>" : formatSize(e.size);
                        remoteModel.addRow(new Object[]{
                            (e.isDir ? "[D] " : "    ") + e.name, size, e.modified, e.permissions});
                    }
                    remotePathLabel.setText(remotePath);
                }});
            } catch (Exception ex) {
                // A failed listing leaves the previous rows and path label in place. Only the log
                // shows the error.
                log("Erreur liste : " + ex.getMessage());
            }
        }});
    }

    private void remoteDoubleClick() {
        int row = remoteTable.getSelectedRow();
        if (row < 0) return;
        // trim removes the four-space file prefix, so only "[D] " is left to strip.
        String name = ((String) remoteModel.getValueAt(row, 0)).trim();
        if (name.startsWith("[D] ")) name = name.substring(4);
        if (name.equals("..")) {
            // The search starts before a possible trailing slash. For "/a/b" it starts at index 2,
            // finds the slash there and gives "/a/". For "/a" or "/a/" it finds index 0, which
            // gives "/".
            int s = remotePath.lastIndexOf('/', remotePath.length()-2);
            remotePath = s <= 0 ? "/" : remotePath.substring(0, s+1);
        } else if ("<Dossier>".equals(remoteModel.getValueAt(row, 1))) {
            remotePath = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
        }
        refreshRemote();
    }

    private void localDoubleClick() {
        int row = localTable.getSelectedRow();
        if (row < 0) return;
        String name = (String) localModel.getValueAt(row, 0);
        // At a filesystem root refreshLocalList adds no ".." row, and getParentFile returns null,
        // so nothing happens there.
        if (name.equals("..")) {
            File parent = currentLocalDir.getParentFile();
            if (parent != null) { currentLocalDir = parent; refreshLocalList(); }
        } else {
            File f = new File(currentLocalDir, name);
            if (f.isDirectory()) { currentLocalDir = f; refreshLocalList(); }
        }
    }

    private void refreshLocalList() {
        localPathField.setText(currentLocalDir.getAbsolutePath());
        localModel.setRowCount(0);
        // Root directories have no parent, so they get no ".." row.
        if (currentLocalDir.getParentFile() != null)
            localModel.addRow(new Object[]{"..", "", ""});
        File[] files = currentLocalDir.listFiles();
        // listFiles returns null when the folder cannot be read or is not a directory. The table
        // is then left with at most the ".." row.
        if (files == null) return;
        // Directories sort before files, and within each group names sort case-insensitively. For
        // example "Docs", "src", "a.txt", "B.txt" come out in that order.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                if (a.isDirectory() && !b.isDirectory()) return -1;
                if (!a.isDirectory() && b.isDirectory()) return 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : files) {
            // The Type column shows "Dossier" for folders, and the upper-case extension or
            // "Fichier" for files.
            String type = f.isDirectory() ? "Dossier" : getExt(f.getName());
            String size = f.isDirectory() ? "" : formatSize(f.length());
            localModel.addRow(new Object[]{f.getName(), size, type});
        }
    }

    private void uploadSelected() {
        if (!client.isConnected()) { JOptionPane.showMessageDialog(this, "Non connecté."); return; }
        final int row = localTable.getSelectedRow();
        if (row < 0) return;
        String name = (String) localModel.getValueAt(row, 0);
        final File f = new File(currentLocalDir, name);
        // Rows for folders and the ".." row are not regular files, so only single files are
        // uploaded.
        if (!f.isFile()) return;
        final String rName = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
        executor.submit(new Runnable() { public void run() {
            try {
                client.upload(f, rName, new FtpClient.FtpListener() {
                    public void onProgress(final String fn, final long done, final long total) {
                        // The product is computed in long before dividing. For done=512 and
                        // total=2048 this gives 25. A total of 0 gives 0 instead of dividing by
                        // zero.
                        final int pct = total > 0 ? (int)(done*100/total) : 0;
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            transferBar.setValue(pct);
                            transferBar.setString("Envoi " + fn + " " + pct + "%");
                        }});
                    }
                    public void onMessage(String m) { log(m); }
                    public void onComplete(boolean ok, String msg) {
                        // refreshRemote only queues a new listing on the worker. It runs after the
                        // current upload task returns.
                        log(msg); refreshRemote();
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            transferBar.setValue(100); transferBar.setString("Terminé");
                        }});
                    }
                });
            } catch (Exception ex) { log("Erreur upload : " + ex.getMessage()); }
        }});
    }

    private void downloadSelected() {
        if (!client.isConnected()) { JOptionPane.showMessageDialog(this, "Non connecté."); return; }
        final int row = remoteTable.getSelectedRow();
        if (row < 0) return;
        String name = ((String) remoteModel.getValueAt(row, 0)).trim();
        // The name is trimmed first, so only the "[D] " check can match here. The remaining name
        // is the bare remote entry name.
        if (name.startsWith("[D] ") || name.startsWith("    ")) name = name.substring(4);
        if (name.equals("..")) return;
        final String rName = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
        final File dest = new File(currentLocalDir, name);
        // Rejects names that resolve outside the current local folder. For example, "../x" in
        // /home/u becomes /home/x, so it is refused before any transfer starts.
        if (!isInsideDir(currentLocalDir, dest)) { log("Nom de fichier invalide : " + name); return; }
        executor.submit(new Runnable() { public void run() {
            try {
                client.download(rName, dest, new FtpClient.FtpListener() {
                    public void onProgress(final String fn, final long done, final long total) {
                        final int pct = total > 0 ? (int)(done*100/total) : 0;
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            transferBar.setValue(pct);
                            // Same percentage rule as in uploadSelected: 0 when the total size is
                            // unknown or 0.
                            transferBar.setString("Telecharg. " + fn + " " + pct + "%");
                        }});
                    }
                    public void onMessage(String m) { log(m); }
                    public void onComplete(boolean ok, String msg) {
                        // The local list is a Swing model, so it is refreshed on the event thread.
                        log(msg);
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            refreshLocalList();
                            transferBar.setValue(100); transferBar.setString("Terminé");
                        }});
                    }
                });
            } catch (Exception ex) { log("Erreur download : " + ex.getMessage()); }
        }});
    }

    private void remoteNewDir() {
        if (!client.isConnected()) return;
        String name = JOptionPane.showInputDialog(this, "Nom du dossier :", "Nouveau dossier", JOptionPane.PLAIN_MESSAGE);
        // A cancelled dialog gives null and an empty entry gives "". Both stop here without
        // contacting the server.
        if (name == null || name.isEmpty()) return;
        final String dirPath = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
        // Queued behind any running transfer, as the other client calls are.
        executor.submit(new Runnable() { public void run() {
            try { client.mkdir(dirPath); refreshRemote(); }
            catch (Exception ex) { log("Erreur mkdir : " + ex.getMessage()); }
        }});
    }

    private void remoteDelete() {
        if (!client.isConnected()) return;
        int row = remoteTable.getSelectedRow();
        if (row < 0) return;
        String name = ((String) remoteModel.getValueAt(row, 0)).trim();
        // This strips the "[D] " prefix the same way downloadSelected does. After trim the file
        // prefix is already gone.
        if (name.startsWith("[D] ") || name.startsWith("    ")) name = name.substring(4);
        if (name.equals("..")) return;
        String confirmMsg = "Supprimer " + name + " ?";
        // A deletion is only queued after the user chooses Yes. Closing the dialog or choosing No
        // leaves the server untouched.
        int c = JOptionPane.showConfirmDialog(this, confirmMsg, "Confirmer", JOptionPane.YES_NO_OPTION);
        if (c == JOptionPane.YES_OPTION) {
            final String delPath = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
            executor.submit(new Runnable() { public void run() {
                // On success the listing is queued right after the delete on the same worker, so
                // it shows the updated directory.
                try { client.delete(delPath); refreshRemote(); }
                catch (Exception ex) { log("Erreur delete : " + ex.getMessage()); }
            }});
        }
    }

    /**
     * Worker threads and listeners call this too, so the append is posted to the event thread.
     * Moving the caret to the end keeps the newest line in view.
     */
    private void log(final String msg) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            logArea.append(msg);
            logArea.append("\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }});
    }

    private static boolean isInsideDir(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            // A separator is added to the base before the prefix test. This way base /home/u does
            // not match /home/ux/f, while /home/u/f does. If the path cannot be resolved, the name
            // is refused.
            return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private JLabel label(String t) {
        JLabel l = new JLabel(t); l.setForeground(Theme.TEXT_SECONDARY);
        l.setFont(Theme.FONT_SMALL); return l;
    }

    private String formatSize(long b) {
        if (b < 1024) return b + " B";
        // 1<<20 is 1048576. For example, 1536 bytes gives "1.5 KB" and 1023 gives "1023 B".
        if (b < 1<<20) return String.format("%.1f KB", b/1024.0);
        if (b < 1<<30) return String.format("%.1f MB", b/(double)(1<<20));
        // The divisor uses 1L<<30, so sizes of a gibibyte or more show two decimals, e.g.
        // 3221225472 gives "3.00 GB".
        return String.format("%.2f GB", b/(double)(1L<<30));
    }

    private String getExt(String name) {
        int i = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "GZ", ".bashrc" gives "BASHRC", and a name
        // with no dot gives "Fichier".
        return i >= 0 ? name.substring(i+1).toUpperCase() : "Fichier";
    }

    public void shutdown() {
        // Errors while disconnecting are ignored, so the executor below is still shut down.
        try { if (client.isConnected()) client.disconnect(); } catch (Exception ignored) {}
        // shutdown stops new tasks but lets queued ones run. The wait gives them up to two
        // seconds, and if interrupted the thread's interrupt flag is set again.
        executor.shutdown();
        try { executor.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
