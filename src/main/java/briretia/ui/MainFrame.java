/*
 * Main application window for browsing and manipulating archives. It builds a left-side tab set:
 * the first tab is an archive explorer with a file tree, an entry table and a drop target, and the
 * other tabs hold separate panels. It also builds a toolbar and menus that call the same action
 * methods. Listing, creating, adding, extracting and testing run as tasks on a cached thread pool,
 * and their visible results are posted back to the event dispatch thread with invokeLater. The
 * open archive lives in one field that is set only after a listing succeeds and cleared by
 * closeArchive. Background tasks receive their own copy of that File, so a later change to the
 * field does not affect them.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import briretia.core.ArchiveEntry;
import briretia.core.ArchiveManager;

public class MainFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * One manager instance is shared by every background task, and the cached pool can run several
     * of these tasks at the same time; nothing in this class serializes calls into it.
     */
    private final ArchiveManager  archiveMgr = new ArchiveManager();
    /**
     * A cached pool reuses an idle thread or starts a new one for each submit, so a long
     * extraction does not block a test or listing started after it. The pool is shut down only in
     * shutdownAndExit.
     */
    private final ExecutorService executor   = Executors.newCachedThreadPool();

    private JTabbedPane     mainTabs;
    private ArchiveTablePanel  archiveTable;
    private FileTreePanel      fileTree;
    private JLabel             statusBar;
    private JLabel             archiveNameLabel;
    /**
     * Null means no archive is open. It is assigned only on the event dispatch thread, in
     * openArchive's posted runnable and in closeArchive, and each action checks it before doing
     * any work.
     */
    private File               currentArchive;

    /**
     * The panels are kept in fields so that shutdownAndExit can stop them. The order in which
     * buildUI adds them also fixes the tab indices that the menu items select.
     */
    private CryptoPanel    cryptoPanel;
    private FtpPanel       ftpPanel;
    private BackupPanel    backupPanel;
    private ToolsPanel     toolsPanel;

    public MainFrame() {
        super("Northwind Labs BrireTia");
        // Theme.apply runs before any component is created, so whatever it configures is already
        // in place when buildUI and buildMenuBar build their components.
        Theme.apply();
        setSize(1200, 760);
        setMinimumSize(new Dimension(900, 600));
        // Passing null centres the 1200x760 window on the screen. The minimum size of 900x600
        // keeps the split pane and toolbar usable when the window is resized.
        setLocationRelativeTo(null);
        setIconImage(createAppIcon());
        buildUI();
        buildMenuBar();
    }

    /**
     * Shutdown order: the panels stop their own work first, then the pool stops accepting tasks
     * and gets up to 3 seconds for running ones. After that the JVM exits whether or not those
     * tasks have finished.
     */
    public void shutdownAndExit() {
        if (cryptoPanel != null) cryptoPanel.shutdown();
        if (ftpPanel    != null) ftpPanel.shutdown();
        if (toolsPanel  != null) toolsPanel.shutdown();
        executor.shutdown();
        // If the wait is interrupted, the interrupt flag is restored and the method continues
        // straight on to dispose and exit.
        try { executor.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        dispose();
        System.exit(0);
    }

    private void buildUI() {
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Theme.BG_DARK);
        root.add(buildHeaderBar(), BorderLayout.NORTH);
        // Tabs sit on the left. The addTab order below gives index 0 the explorer, 1 the crypto
        // panel, 2 FTP, 3 backup and 4 tools. buildMenuBar selects tabs by these numbers, so
        // reordering the tabs means updating those menu items too.
        mainTabs = new JTabbedPane(JTabbedPane.LEFT);
        mainTabs.setBackground(Theme.BG_PANEL);
        mainTabs.setFont(Theme.FONT_UI);
        mainTabs.addTab(tabLabel("Archives"), buildArchiveExplorerPanel());
        cryptoPanel = new CryptoPanel();
        mainTabs.addTab(tabLabel("Chiffrement"), cryptoPanel);
        ftpPanel = new FtpPanel();
        mainTabs.addTab(tabLabel("FTP"), ftpPanel);
        backupPanel = new BackupPanel();
        mainTabs.addTab(tabLabel("Sauvegarde"), backupPanel);
        toolsPanel = new ToolsPanel();
        mainTabs.addTab(tabLabel("Outils"), toolsPanel);
        root.add(mainTabs, BorderLayout.CENTER);
        root.add(buildStatusBar(), BorderLayout.SOUTH);
        setContentPane(root);
    }

    private String tabLabel(String text) {
        // The HTML div gives every tab label the same 80px width so the left column lines up. The
        // text is inserted without escaping, so callers pass plain labels only.
        return "<html><div style='width:80px;padding:3px 0'>&nbsp;" + text + "</div></html>";
    }

    private JPanel buildHeaderBar() {
        JPanel bar = new JPanel(new BorderLayout(0, 0));
        bar.setBackground(Theme.BG_TOOLBAR);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 8));
        left.setBackground(Theme.BG_TOOLBAR);
        JLabel logo = new JLabel("BrireTia");
        logo.setForeground(Theme.ACCENT);
        logo.setFont(new Font(Theme.FONT_UI_BOLD.getFamily(), Font.BOLD, 16));
        JLabel ver = new JLabel("Java Edition  |  JRE 8+");
        ver.setForeground(Theme.TEXT_MUTED);
        ver.setFont(Theme.FONT_SMALL);
        left.add(logo);
        left.add(ver);
        bar.add(left, BorderLayout.WEST);
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        toolbar.setBackground(Theme.BG_TOOLBAR);
        JButton btnNew     = toolbarBtn("Nouveau");
        JButton btnOpen    = toolbarBtn("Ouvrir");
        JButton btnAdd     = toolbarBtn("Ajouter");
        JButton btnExtract = toolbarBtn("Extraire");
        JButton btnTest    = toolbarBtn("Tester");
        JButton btnInfo    = toolbarBtn("Infos");
        // Each toolbar button calls the same method as its menu counterpart, so a change to an
        // action applies to both.
        btnNew.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { newArchiveDialog(); } });
        btnOpen.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { openArchiveDialog(); } });
        btnAdd.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { addFilesToArchive(); } });
        btnExtract.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { extractAll(); } });
        btnTest.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { testCurrentArchive(); } });
        btnInfo.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { showArchiveInfo(); } });
        toolbar.add(vSep()); toolbar.add(btnNew); toolbar.add(btnOpen); toolbar.add(vSep());
        toolbar.add(btnAdd); toolbar.add(btnExtract); toolbar.add(vSep());
        toolbar.add(btnTest); toolbar.add(btnInfo);
        bar.add(toolbar, BorderLayout.CENTER);
        // This label shows the open archive's name and entry count; openArchive and closeArchive
        // rewrite it.
        archiveNameLabel = new JLabel("  Aucune archive ouverte  ");
        archiveNameLabel.setForeground(Theme.TEXT_MUTED);
        archiveNameLabel.setFont(Theme.FONT_SMALL);
        bar.add(archiveNameLabel, BorderLayout.EAST);
        return bar;
    }

    private JPanel buildArchiveExplorerPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.setBackground(Theme.BG_PANEL);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The divider position of 230 matches the tree's preferred width set just below.
        split.setDividerLocation(230);
        split.setDividerSize(5);
        split.setBackground(Theme.BG_DARK);
        split.setBorder(BorderFactory.createEmptyBorder());
        fileTree = new FileTreePanel();
        fileTree.setPreferredSize(new Dimension(230, 0));
        fileTree.setSelectionListener(new FileTreePanel.SelectionListener() {
            public void onFileSelected(File file) {
                // Only regular files that detectFormat recognises are opened. Directories,
                // unrecognised files and a null selection are ignored, so browsing the tree does
                // not replace the open archive.
                if (file != null && file.isFile() && !ArchiveManager.detectFormat(file).equals("UNKNOWN"))
                    openArchive(file);
            }
        });
        split.setLeftComponent(fileTree);
        archiveTable = new ArchiveTablePanel();
        // Table callbacks: extracting selected entries goes through extractSelected and its folder
        // prompt; viewing an entry shows its properties dialog.
        archiveTable.setActionListener(new ArchiveTablePanel.ActionListener() {
            public void onExtractSelected(List<ArchiveEntry> entries) { extractSelected(entries); }
            public void onViewFile(ArchiveEntry entry) { showEntryInfo(entry); }
        });
        split.setRightComponent(archiveTable);
        panel.add(split, BorderLayout.CENTER);
        // Dropping an archive opens it; dropping other files creates a new archive from them
        panel.setTransferHandler(new TransferHandler("text") {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean canImport(TransferSupport support) {
                // Only a drag that carries a file list is accepted; dragged plain text or other
                // flavors are refused.
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @Override
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {
                try {
                    List<File> files = (List<File>) support.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                    if (!files.isEmpty()) {
                        File first = files.get(0);
                        // Only the first dropped file decides what happens. Dropping [a.zip,
                        // notes.txt] opens a.zip and ignores notes.txt. Dropping [notes.txt,
                        // a.zip] passes both files to addFilesFromList, which adds them to the
                        // open archive or creates a new ZIP.
                        if (!ArchiveManager.detectFormat(first).equals("UNKNOWN")) {
                            openArchive(first);
                        } else {
                            addFilesFromList(files);
                        }
                    }
                    // The drop is reported as accepted even when the list is empty; only a flavor
                    // or I/O failure returns false.
                    return true;
                } catch (UnsupportedFlavorException ex) { return false; }
                catch (IOException ex) { return false; }
            }
        });
        return panel;
    }

    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(Theme.BG_HEADER);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER));
        statusBar = new JLabel("  Pret \u2014 Glissez une archive dans la fenetre pour l'ouvrir");
        statusBar.setForeground(Theme.TEXT_MUTED);
        statusBar.setFont(Theme.FONT_SMALL);
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
        bar.add(statusBar, BorderLayout.CENTER);
        // Shows the version of the JVM actually running the program, read from the java.version
        // system property.
        JLabel jver = new JLabel("Java " + System.getProperty("java.version") + "  ");
        jver.setForeground(Theme.TEXT_MUTED);
        jver.setFont(Theme.FONT_SMALL);
        bar.add(jver, BorderLayout.EAST);
        return bar;
    }

    private void buildMenuBar() {
        JMenuBar mb = new JMenuBar();
        mb.setBackground(Theme.BG_TOOLBAR);
        mb.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER));

        JMenu mFichier = menu("Fichier");
        // The key codes become Ctrl shortcuts in menuItem, for example VK_N gives Ctrl+N; -1 means
        // the item has no shortcut.
        mFichier.add(menuItem("Nouvelle archive...", KeyEvent.VK_N, new ActionListener() { public void actionPerformed(ActionEvent e) { newArchiveDialog(); } }));
        mFichier.add(menuItem("Ouvrir...",           KeyEvent.VK_O, new ActionListener() { public void actionPerformed(ActionEvent e) { openArchiveDialog(); } }));
        mFichier.addSeparator();
        mFichier.add(menuItem("Ajouter des fichiers...", -1, new ActionListener() { public void actionPerformed(ActionEvent e) { addFilesToArchive(); } }));
        mFichier.add(menuItem("Extraire tout...",    KeyEvent.VK_E, new ActionListener() { public void actionPerformed(ActionEvent e) { extractAll(); } }));
        mFichier.add(menuItem("Extraire ici",        -1, new ActionListener() { public void actionPerformed(ActionEvent e) { extractHere(); } }));
        mFichier.addSeparator();
        mFichier.add(menuItem("Fermer l'archive",    -1, new ActionListener() { public void actionPerformed(ActionEvent e) { closeArchive(); } }));
        mFichier.addSeparator();
        mFichier.add(menuItem("Quitter",             KeyEvent.VK_Q, new ActionListener() { public void actionPerformed(ActionEvent e) { shutdownAndExit(); } }));
        mb.add(mFichier);

        JMenu mArchive = menu("Archive");
        mArchive.add(menuItem("Tester l'archive",    -1, new ActionListener() { public void actionPerformed(ActionEvent e) { testCurrentArchive(); } }));
        mArchive.add(menuItem("Informations",        -1, new ActionListener() { public void actionPerformed(ActionEvent e) { showArchiveInfo(); } }));
        mArchive.addSeparator();
        // Index 4 is the tools panel, the fifth tab added in buildUI.
        mArchive.add(menuItem("Outils avances...",   -1, new ActionListener() { public void actionPerformed(ActionEvent e) { mainTabs.setSelectedIndex(4); } }));
        mb.add(mArchive);

        JMenu mCrypto = menu("Chiffrement");
        // Both crypto items open the same tab, index 1.
        mCrypto.add(menuItem("Chiffrer / Dechiffrer...", -1, new ActionListener() { public void actionPerformed(ActionEvent e) { mainTabs.setSelectedIndex(1); } }));
        mCrypto.add(menuItem("Verifier un hash...",      -1, new ActionListener() { public void actionPerformed(ActionEvent e) { mainTabs.setSelectedIndex(1); } }));
        mb.add(mCrypto);

        JMenu mOutils = menu("Outils");
        mOutils.add(menuItem("Client FTP",           -1, new ActionListener() { public void actionPerformed(ActionEvent e) { mainTabs.setSelectedIndex(2); } }));
        mOutils.add(menuItem("Sauvegarde",           -1, new ActionListener() { public void actionPerformed(ActionEvent e) { mainTabs.setSelectedIndex(3); } }));
        mOutils.addSeparator();
        mOutils.add(menuItem("ZIP par lot...",       -1, new ActionListener() { public void actionPerformed(ActionEvent e) { mainTabs.setSelectedIndex(4); } }));
        mb.add(mOutils);

        JMenu mAide = menu("Aide");
        mAide.add(menuItem("Formats supportes",      -1, new ActionListener() { public void actionPerformed(ActionEvent e) { showFormatsDialog(); } }));
        mAide.add(menuItem("A propos",               -1, new ActionListener() { public void actionPerformed(ActionEvent e) { showAbout(); } }));
        mb.add(mAide);

        setJMenuBar(mb);
    }

    /**
     * Runs three dialogs in turn: options, destination folder, then the files to pack. Cancelling
     * any of them returns before anything is written. The slider covers levels 0 to 9 with 6 as
     * the default, and the label next to it follows its value.
     */
    private void newArchiveDialog() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Theme.BG_PANEL);
        GridBagConstraints g = gbc();
        JTextField nameField = new JTextField("archive", 22);
        JComboBox<String> fmtCombo = new JComboBox<String>(new String[] {"ZIP (.zip)", "TAR.GZ (.tar.gz)", "JAR (.jar)"});
        final JSlider levelSlider = new JSlider(0, 9, 6);
        levelSlider.setBackground(Theme.BG_PANEL);
        final JLabel levelLbl = new JLabel("6");
        levelLbl.setForeground(Theme.ACCENT);
        levelSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) { levelLbl.setText(String.valueOf(levelSlider.getValue())); }
        });
        g.gridx=0; g.gridy=0; panel.add(lbl("Nom :"), g);
        g.gridx=1; g.gridwidth=2; panel.add(nameField, g);
        g.gridx=0; g.gridy=1; g.gridwidth=1; panel.add(lbl("Format :"), g);
        g.gridx=1; g.gridwidth=2; panel.add(fmtCombo, g);
        g.gridx=0; g.gridy=2; g.gridwidth=1; panel.add(lbl("Niveau :"), g);
        g.gridx=1; g.weightx=1; panel.add(levelSlider, g);
        g.gridx=2; g.weightx=0; panel.add(levelLbl, g);

        int res = JOptionPane.showConfirmDialog(this, panel, "Nouvelle archive", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (res != JOptionPane.OK_OPTION) return;

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choisir le dossier de destination");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final String fmt = (String) fmtCombo.getSelectedItem();
        // The extension comes from case-sensitive matches on the combo text. "TAR.GZ (.tar.gz)"
        // contains "tar.gz" and gives ".tar.gz". "JAR (.jar)" contains "jar" and gives ".jar".
        // "ZIP (.zip)" matches neither and gives ".zip".
        final String ext = fmt != null && fmt.contains("tar.gz") ? ".tar.gz" : fmt != null && fmt.contains("jar") ? ".jar" : ".zip";
        // The name is trimmed before the extension is appended. For example, " backup " with JAR
        // chosen becomes backup.jar inside the chosen folder.
        final File destFile = new File(fc.getSelectedFile(), nameField.getText().trim() + ext);
        // The format, file and level are read on the event dispatch thread and stored in final
        // locals before the task is submitted, so the task never touches the dialog's components.
        final int level = levelSlider.getValue();

        JFileChooser filePicker = new JFileChooser();
        filePicker.setMultiSelectionEnabled(true);
        filePicker.setDialogTitle("Selectionner les fichiers a archiver");
        filePicker.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (filePicker.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final List<File> fileList = Arrays.asList(filePicker.getSelectedFiles());

        final ProgressDialog pd = new ProgressDialog(this, "Creation de l'archive");
        pd.setOperation("Compression en cours...");
        pd.setVisible(true);
        executor.submit(new Runnable() { public void run() {
            try {
                ArchiveManager.ProgressListener listener = progressTo(pd);
                // TAR.GZ creation takes no level. JAR and ZIP both go through createZip with the
                // slider level; the only difference between them is the file extension.
                if (fmt != null && fmt.contains("tar.gz"))
                    archiveMgr.createTarGz(fileList, destFile, listener);
                else
                    archiveMgr.createZip(fileList, destFile, level, listener);
                pd.finish(true, "Archive creee : " + destFile.getName());
                // After success the new file is opened on the event dispatch thread, which lists
                // it and makes it the current archive.
                SwingUtilities.invokeLater(new Runnable() { public void run() { openArchive(destFile); } });
            } catch (Exception ex) {
                // Some exceptions have a null message, so the class name is shown instead of
                // "null".
                String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                pd.finish(false, "Erreur : " + errMsg);
            }
        }});
    }

    private void openArchiveDialog() {
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Ouvrir une archive");
        // The extension filter only sets the default view; the accept-all filter is also offered.
        // The format is decided later by detectFormat, not by this filter.
        fc.setFileFilter(new FileNameExtensionFilter("Archives (zip,jar,war,gz)", "zip","jar","war","gz","tgz"));
        fc.setAcceptAllFileFilterUsed(true);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            openArchive(fc.getSelectedFile());
    }

    private void openArchive(final File file) {
        // A null or missing file is ignored without any message. The explorer tab is selected
        // right away, before the listing finishes in the background.
        if (file == null || !file.exists()) return;
        setStatus("Ouverture de " + file.getName() + "...");
        mainTabs.setSelectedIndex(0);
        executor.submit(new Runnable() { public void run() {
            try {
                // A TAR.GZ is read as a tar; every other format is listed with listZip.
                final List<ArchiveEntry> entries = "TAR.GZ".equals(ArchiveManager.detectFormat(file))
                    ? archiveMgr.readTarGz(file, null, null, null) : archiveMgr.listZip(file);
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    // The current archive, table and label change together, only after the listing
                    // succeeds. If opening fails, the previously open archive stays current and
                    // stays displayed.
                    currentArchive = file;
                    archiveTable.setEntries(entries);
                    // The count is the number of listed entries; for example, 12 entries shows
                    // "(12 fichier(s))".
                    archiveNameLabel.setText("  " + file.getName() + "  (" + entries.size() + " fichier(s))  ");
                    setStatus("Archive ouverte : " + file.getAbsolutePath());
                }});
            } catch (final Exception ex) {
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                    setStatus("Erreur : " + errMsg);
                    JOptionPane.showMessageDialog(MainFrame.this,
                        "Impossible d'ouvrir l'archive :\n" + errMsg, "Erreur", JOptionPane.ERROR_MESSAGE);
                }});
            }
        }});
    }

    private void closeArchive() {
        // Only the reference and the display are cleared. Tasks already running keep their own
        // File and are unaffected.
        currentArchive = null;
        archiveTable.clearEntries();
        archiveNameLabel.setText("  Aucune archive ouverte  ");
        setStatus("Archive fermee");
    }

    private void addFilesToArchive() {
        if (currentArchive == null) {
            // An archive must be open before files can be added; with nothing open, the user only
            // gets a message.
            JOptionPane.showMessageDialog(this, "Ouvrez d'abord une archive ZIP.");
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        addFilesFromList(Arrays.asList(fc.getSelectedFiles()));
    }

    /**
     * With no archive open, a new ZIP is created at level 6 in a location the user picks, then
     * opened. With an archive open, the files are added to it at level 6 and it is listed again.
     */
    private void addFilesFromList(final List<File> files) {
        // The archive is captured once, so the choice between creating and adding cannot change if
        // currentArchive changes while dialogs are open or the task runs.
        final File target = currentArchive;
        final File dest;
        if (target == null) {
            JFileChooser fc = new JFileChooser();
            fc.setDialogType(JFileChooser.SAVE_DIALOG);
            // The save dialog suggests archive.zip in the chooser's starting directory.
            fc.setSelectedFile(new File("archive.zip"));
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            dest = fc.getSelectedFile();
        } else {
            dest = target;
        }
        final ProgressDialog pd = new ProgressDialog(this, target == null ? "Creation archive" : "Ajout de fichiers");
        pd.setVisible(true);
        executor.submit(new Runnable() { public void run() {
            try {
                ArchiveManager.ProgressListener listener = progressTo(pd);
                // Both paths use a fixed compression level of 6, unlike newArchiveDialog, which
                // lets the user pick one.
                if (target == null) archiveMgr.createZip(files, dest, 6, listener);
                else archiveMgr.addFilesToZip(dest, files, 6, listener);
                pd.finish(true, (target == null ? "Archive creee : " : "Fichiers ajoutes a ") + dest.getName());
                // Reopening dest lists the archive again so the table shows the added files. After
                // a creation, this also makes the new file the current archive.
                SwingUtilities.invokeLater(new Runnable() { public void run() { openArchive(dest); } });
            } catch (Exception ex) {
                String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                pd.finish(false, "Erreur : " + errMsg);
            }
        }});
    }

    private void extractAll() {
        if (currentArchive == null) {
            JOptionPane.showMessageDialog(this, "Aucune archive ouverte.");
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Extraire vers...");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The folder chooser starts in the directory that holds the archive.
        fc.setCurrentDirectory(currentArchive.getParentFile());
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        doExtract(currentArchive, fc.getSelectedFile(), null);
    }

    private void extractHere() {
        if (currentArchive == null) return;
        // No dialog is shown: entries go into the archive's own parent directory.
        doExtract(currentArchive, currentArchive.getParentFile(), null);
    }

    private void extractSelected(List<ArchiveEntry> entries) {
        // A selection with no entries does nothing, and no folder chooser is shown.
        if (currentArchive == null || entries.isEmpty()) return;
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        doExtract(currentArchive, fc.getSelectedFile(), entries);
    }

    /**
     * Extracts a TAR.GZ with readTarGz and every other format with extractZip; a null selection
     * extracts every entry. The caller passes the archive explicitly, so a later closeArchive
     * does not affect a running extraction.
     */
    private void doExtract(final File archive, final File dest, final List<ArchiveEntry> selection) {
        final ProgressDialog pd = new ProgressDialog(this, "Extraction");
        pd.setOperation("Extraction en cours...");
        pd.setVisible(true);
        executor.submit(new Runnable() { public void run() {
            try {
                ArchiveManager.ProgressListener listener = progressTo(pd);
                // The same readTarGz call that lists an archive in openArchive extracts here,
                // because it is given a destination, the selection and a listener.
                if ("TAR.GZ".equals(ArchiveManager.detectFormat(archive))) archiveMgr.readTarGz(archive, dest, selection, listener);
                else archiveMgr.extractZip(archive, dest, selection, listener);
                pd.finish(true, "Extraction terminee dans : " + dest.getAbsolutePath());
                // setStatus is called here on the worker thread; this works because setStatus
                // posts the label change to the event dispatch thread.
                setStatus("Extraction terminee.");
            } catch (Exception ex) {
                String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                pd.finish(false, "Erreur : " + errMsg);
            }
        }});
    }

    private void testCurrentArchive() {
        if (currentArchive == null) {
            JOptionPane.showMessageDialog(this, "Aucune archive ouverte.");
            return;
        }
        setStatus("Test de l'archive en cours...");
        // The file is copied into a local before the task starts, so closing or switching archives
        // during the test does not change which file is checked.
        final File archiveToTest = currentArchive;
        executor.submit(new Runnable() { public void run() {
            // The result is computed on the worker thread and then read inside the posted
            // runnable, which updates the status bar and shows the dialog on the event dispatch
            // thread.
            boolean ok = archiveMgr.testArchive(archiveToTest);
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                setStatus(ok ? "Archive valide" : "Archive corrompue");
                JOptionPane.showMessageDialog(MainFrame.this,
                    ok ? "Archive valide \u2014 Aucune erreur detectee." : "Archive endommagee ou corrompue !",
                    "Resultat du test", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
            }});
        }});
    }

    private void showArchiveInfo() {
        if (currentArchive == null) {
            JOptionPane.showMessageDialog(this, "Aucune archive ouverte.");
            return;
        }
        // The dialog reads the archive file's own metadata (size, path, modification time), not
        // the entries in the table.
        String fmt = ArchiveManager.detectFormat(currentArchive);
        JOptionPane.showMessageDialog(this,
            "<html><b>" + currentArchive.getName() + "</b><br><br>" +
            "Format : " + fmt + "<br>" +
            "Taille : " + formatSize(currentArchive.length()) + "<br>" +
            "Chemin : " + currentArchive.getAbsolutePath() + "<br>" +
            "Modifi\u00e9 : " + new Date(currentArchive.lastModified()) + "</html>",
            "Informations sur l'archive", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Every value comes from the entry itself; the ratio is printed as returned, with a percent
     * sign appended.
     */
    private void showEntryInfo(ArchiveEntry entry) {
        JOptionPane.showMessageDialog(this,
            "<html><b>" + entry.getName() + "</b><br><br>" +
            "Chemin : " + entry.getFullPath() + "<br>" +
            "Type : " + (entry.isDirectory() ? "Dossier" : "Fichier") + "<br>" +
            "Taille : " + entry.getFormattedSize() + "<br>" +
            "Compresse : " + entry.getFormattedCompressedSize() + "<br>" +
            "Ratio : " + entry.getRatio() + "%<br>" +
            "Methode : " + entry.getMethod() + "<br>" +
            "Date : " + entry.getLastModified() + "</html>",
            "Proprietes du fichier", JOptionPane.INFORMATION_MESSAGE);
    }

    private void showFormatsDialog() {
        // The text shown here is fixed and is not built from ArchiveManager's capabilities.
        JOptionPane.showMessageDialog(this,
            "<html>" +
            "<b>Formats supportes</b><br><br>" +
            "<b>Lecture/Ecriture :</b> ZIP, JAR, WAR, TAR.GZ, TAR.BZ2<br>" +
            "<b>Lecture :</b> 7Z, RAR, CAB, ISO, GZ, BZ2, TAR<br><br>" +
            "<b>Chiffrement :</b> AES-256 CBC (FIPS 140-2)<br>" +
            "<b>Hash :</b> MD5, SHA-1, SHA-256, SHA-512" +
            "</html>",
            "Formats supportes", JOptionPane.INFORMATION_MESSAGE);
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(this,
            "<html><center>" +
            "<h2>BrireTia \u2014 v1.0</h2>" +
            "Compatible JRE 8u201+<br><br>" +
            "Compression ZIP / TAR.GZ / JAR<br>" +
            "Chiffrement AES-256 FIPS 140-2<br>" +
            "Client FTP integre<br>" +
            "Suite de sauvegarde<br>" +
            "Outils batch, decoupe, fusion, conversion<br><br>" +
            "<font color='gray'>100% Java Swing \u2014 aucune dependance externe</font>" +
            "</center></html>",
            "A propos", JOptionPane.INFORMATION_MESSAGE);
    }

    private JButton toolbarBtn(String text) {
        JButton btn = new JButton(text);
        btn.setBackground(Theme.BG_PANEL);
        btn.setForeground(Theme.TEXT_PRIMARY);
        btn.setFocusPainted(false);
        btn.setFont(Theme.FONT_UI);
        // Making the button opaque lets the theme background paint behind the text instead of
        // being skipped.
        btn.setOpaque(true);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Theme.BORDER, 1),
            BorderFactory.createEmptyBorder(4, 10, 4, 10)
        ));
        return btn;
    }

    private JSeparator vSep() {
        JSeparator sep = new JSeparator(JSeparator.VERTICAL);
        // The separator is 22px high, roughly the height of the toolbar buttons, so it reads as a
        // divider between button groups.
        sep.setPreferredSize(new Dimension(1, 22));
        sep.setForeground(Theme.BORDER);
        return sep;
    }

    private JMenu menu(String text) {
        JMenu m = new JMenu(text);
        m.setForeground(Theme.TEXT_PRIMARY);
        m.setFont(Theme.FONT_UI);
        return m;
    }

    private JMenuItem menuItem(String text, int key, ActionListener al) {
        JMenuItem item = new JMenuItem(text);
        item.setForeground(Theme.TEXT_PRIMARY);
        item.setBackground(Theme.BG_PANEL);
        item.setFont(Theme.FONT_UI);
        // Any key of zero or less, such as -1, leaves the item without a shortcut; otherwise the
        // key is bound with Ctrl held.
        if (key > 0) item.setAccelerator(KeyStroke.getKeyStroke(key, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        item.addActionListener(al);
        return item;
    }

    private JLabel lbl(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(Theme.TEXT_SECONDARY);
        l.setFont(Theme.FONT_UI);
        return l;
    }

    /**
     * Callers reuse one constraints object and change gridx, gridy, gridwidth and weightx between
     * add calls. GridBagLayout keeps its own copy at each add, so earlier components keep their
     * settings.
     */
    private GridBagConstraints gbc() {
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(5, 5, 5, 5);
        g.fill   = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;
        g.weightx = 0;
        return g;
    }

    /**
     * Forwards progress to the dialog, whose updateProgress throws once Annuler is pressed.
     * Completion is left to the caller, which calls finish.
     */
    private ArchiveManager.ProgressListener progressTo(final ProgressDialog pd) {
        // onComplete is left empty because callers report the final result themselves by calling
        // the dialog's finish.
        return new ArchiveManager.ProgressListener() {
            public void onProgress(String entryName, int done, int total, long bytes, long totalBytes) {
                pd.updateProgress(entryName, done, total, bytes, totalBytes);
            }
            public void onComplete(boolean success, String message) {}
        };
    }

    private void setStatus(final String msg) {
        // setStatus can be called from any thread because the text change is always posted to the
        // event dispatch thread. Calls run in the order they were posted, so the last message
        // wins.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            statusBar.setText("  " + msg);
        }});
    }

    private String formatSize(long bytes) {
        // Each threshold picks the largest unit that keeps the value under 1024. For example, 512
        // gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". The int product
        // 1024*1024*1024 is 1073741824, which still fits in an int. String.format uses the default
        // locale, so the decimal separator can be a comma.
        if (bytes < 1024)             return bytes + " B";
        if (bytes < 1024 * 1024)      return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private Image createAppIcon() {
        // The icon is a 32x32 ARGB image. The corners outside the rounded rectangle (arc 8) stay
        // transparent, and the two letters are drawn in the accent color with their baseline at
        // y=21.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Theme.BG_TOOLBAR);
        g2.fillRoundRect(0, 0, 32, 32, 8, 8);
        g2.setColor(Theme.ACCENT);
        g2.setFont(new Font(Theme.FONT_UI_BOLD.getFamily(), Font.BOLD, 14));
        g2.drawString("JA", 5, 21);
        g2.dispose();
        return img;
    }
}
