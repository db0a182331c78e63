/*
 * Builds a four-tab Swing panel of archive tools (integrity test, split and merge, one ZIP per
 * file, format conversion), and each tab hands its work to one shared ArchiveManager. Each button
 * handler reads its fields on the event thread and checks them. It then submits a task to a single
 * worker thread, so jobs from every tab run one at a time in click order. Results come back as
 * lines appended to a log area through SwingUtilities.invokeLater, or through a ProgressDialog
 * that the task closes with finish. Helpers supply the common layout constraints, labels and file
 * choosers, and shutdown stops the worker.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import briretia.core.ArchiveManager;

/**
 * Panneau outils avancés : tester, découper, fusionner, ZIP par lot, convertir.
 */
public class ToolsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all four tabs and only called from tasks on the executor below, so no two of its
     * operations run at the same time.
     */
    private final ArchiveManager       archiveMgr = new ArchiveManager();
    /**
     * One worker thread for the whole panel: a second click queues its job behind the one still
     * running instead of running alongside it.
     */
    private final ExecutorService      executor   = Executors.newSingleThreadExecutor();

    public ToolsPanel() {
        super(new BorderLayout(8, 8));
        setBackground(Theme.BG_PANEL);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buildUI();
    }

    /**
     * Each build method returns a finished panel with its listeners already wired, so the tab
     * order here is only display order.
     */
    private void buildUI() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setBackground(Theme.BG_PANEL);
        tabs.addTab("Tester une archive",   buildTestTab());
        tabs.addTab("Découper / Fusionner", buildSplitTab());
        tabs.addTab("ZIP par lot",          buildBatchTab());
        tabs.addTab("Convertir",            buildConvertTab());
        add(tabs, BorderLayout.CENTER);
    }

    // ── Tab: Test ─────────────────────────────────────────────────────────────

    private JPanel buildTestTab() {
        // Every row uses the same constraints object, and only gridy changes between rows, so
        // later rows inherit any fill or weight set earlier; the stretching settings are therefore
        // applied last.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        GridBagConstraints g = gbc();

        g.gridy = 0;
        p.add(infoLabel("Verification integrite : lecture complete de tous les fichiers et CRC."), g);
        g.gridy = 1;
        p.add(new JSeparator(), g);
        g.gridy = 2;
        p.add(label("Archive a tester :"), g);
        g.gridy = 3;
        final JTextField archField = new JTextField(40);
        JButton browse = Theme.flatButton("Parcourir...");
        // The chooser only fills the text field, so a path typed by hand works the same way.
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                // The filter only limits what the dialog lists by extension; the field accepts any
                // file.
                fc.setFileFilter(new FileNameExtensionFilter("Archives", "zip", "jar", "war"));
                if (fc.showOpenDialog(ToolsPanel.this) == JFileChooser.APPROVE_OPTION)
                    archField.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        p.add(rowPanel(archField, browse), g);

        final JTextArea result = new JTextArea(8, 50);
        result.setEditable(false);
        result.setBackground(Theme.BG_DARK);
        result.setForeground(Theme.TEXT_SECONDARY);
        result.setFont(Theme.FONT_MONO);
        g.gridy = 4;
        JButton testBtn = Theme.accentButton("Tester l'archive");
        testBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty or blank path does nothing and gives no message.
                String path = archField.getText().trim();
                if (path.isEmpty()) return;
                final File f = new File(path);
                // setText rather than append, so each run clears the previous output before the
                // worker starts.
                result.setText("Test en cours : " + f.getName() + " ...\n");
                // The archive is read on the worker thread so a large archive does not freeze the
                // window; every update to the text area is posted back with invokeLater.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Wall-clock time around testArchive only, so a run that waited in the
                            // executor queue does not count its wait; for example a start at 1000
                            // and an end at 1250 prints 250 ms.
                            long start = System.currentTimeMillis();
                            boolean ok   = archiveMgr.testArchive(f);
                            long elapsed = System.currentTimeMillis() - start;
                            // A false result and a thrown exception give different lines: false
                            // means testArchive finished and reported damage, and an exception
                            // means it could not finish.
                            final String msg = ok
                                ? "OK Archive valide (" + elapsed + " ms)\n"
                                : "ERREUR : archive endommagee ou corrompue\n";
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() { result.append(msg); }
                            });
                        } catch (final Exception ex) {
                            // getMessage() peut être null -> repli sur le nom de la classe
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    String errMsg = ex.getMessage() != null
                                        ? ex.getMessage()
                                        : ex.getClass().getName();
                                    result.append("Erreur : " + errMsg + '\n');
                                }
                            });
                        }
                    }
                });
            }
        });
        p.add(testBtn, g);

        // Set last so only the result area takes the spare height; rows added after this would
        // inherit BOTH and weighty 1.0.
        g.gridy = 5; g.fill = GridBagConstraints.BOTH; g.weighty = 1.0;
        p.add(new JScrollPane(result), g);
        return p;
    }

    // ── Tab: Split/Merge ──────────────────────────────────────────────────────

    private JPanel buildSplitTab() {
        // The outer panel holds one cell with a nested tabbed pane, and split and merge each build
        // their own constraints object.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        GridBagConstraints g = gbc();

        JTabbedPane st = new JTabbedPane();
        st.setBackground(Theme.BG_PANEL);

        // Sous-onglet Découper
        JPanel splitPanel = new JPanel(new GridBagLayout());
        splitPanel.setBackground(Theme.BG_PANEL);
        splitPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints sg = gbc();

        sg.gridy = 0;
        splitPanel.add(label("Fichier source :"), sg);
        sg.gridy = 1;
        final JTextField splitSrc = new JTextField(35);
        JButton bSrc = Theme.flatButton("...");
        bSrc.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { browse(splitSrc, false); }
        });
        splitPanel.add(rowPanel(splitSrc, bSrc), sg);

        sg.gridy = 2;
        splitPanel.add(label("Dossier de sortie :"), sg);
        sg.gridy = 3;
        final JTextField splitDst = new JTextField(35);
        JButton bDst = Theme.flatButton("...");
        bDst.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { browseDir(splitDst); }
        });
        splitPanel.add(rowPanel(splitDst, bDst), sg);

        sg.gridy = 4;
        splitPanel.add(label("Taille de chaque partie :"), sg);
        sg.gridy = 5;
        // Sizes are labels parsed by parseSizeMB, and the combo is editable so any value can be
        // typed, for example "2 GB" or a bare "300".
        final JComboBox<String> sizeCombo = new JComboBox<String>(
            new String[]{"1 MB","5 MB","10 MB","25 MB","50 MB","100 MB","650 MB","700 MB","4700 MB"});
        sizeCombo.setEditable(true);
        splitPanel.add(sizeCombo, sg);

        final JTextArea splitLog = new JTextArea(5, 40);
        splitLog.setEditable(false);
        splitLog.setBackground(Theme.BG_DARK);
        splitLog.setForeground(Theme.TEXT_SECONDARY);
        splitLog.setFont(Theme.FONT_MONO);

        sg.gridy = 6;
        JButton splitBtn = Theme.accentButton("Découper");
        splitBtn.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                final File src = new File(splitSrc.getText().trim());
                final File dst = new File(splitDst.getText().trim());
                // The source must exist, while the output folder only needs non-empty text; dst is
                // built from the trimmed text but the check uses the raw text.
                if (!src.exists() || splitDst.getText().isEmpty()) {
                    JOptionPane.showMessageDialog(ToolsPanel.this, "Sélectionnez source et destination.");
                    return;
                }
                // Converted to bytes here on the event thread, so the worker gets a fixed number;
                // for example "650 MB" gives 681,574,400.
                final long size = parseSizeMB(sizeCombo.getSelectedItem().toString());
                // The cast requires the panel to sit inside a Frame window; the dialog is shown
                // before the task is queued.
                final ProgressDialog pd = new ProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(ToolsPanel.this), "Découpage");
                pd.setVisible(true);
                executor.submit(new Runnable() {
                    @Override public void run() {
                        try {
                            // Each onProgress call is treated as one finished part, with fd used
                            // as the part number in the log.
                            archiveMgr.splitArchive(src, dst, size, new ArchiveManager.ProgressListener() {
                                @Override public void onProgress(String fn, int fd, int ft, long bd, long bt) {
                                    // Called from the worker thread; only the log append below is
                                    // posted to the event thread here.
                                    pd.updateProgress(fn, fd, ft, bd, bt);
                                    // Built outside the posted Runnable because the lambda-free
                                    // inner class needs a final value; for example part 3 named
                                    // x.003 logs "Partie 3 : x.003".
                                    final String line = "Partie " + fd + " : " + fn + '\n';
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override public void run() { splitLog.append(line); }
                                    });
                                }
                                // Left empty because success and failure are reported through
                                // pd.finish after splitArchive returns or throws.
                                @Override public void onComplete(boolean ok, String msg) {}
                            });
                            // Reached only if splitArchive returned without throwing, so the
                            // dialog always closes with either this message or the error below.
                            pd.finish(true, "Découpage terminé");
                        } catch (Exception ex) {
                            // getMessage may be null, so the class name is used instead, the same
                            // fallback as in the other tabs.
                            String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                            pd.finish(false, "Erreur : " + errMsg);
                        }
                    }
                });
            }
        });
        splitPanel.add(splitBtn, sg);

        sg.gridy = 7; sg.fill = GridBagConstraints.BOTH; sg.weighty = 1.0;
        splitPanel.add(new JScrollPane(splitLog), sg);
        st.addTab("Découper", splitPanel);

        // Sous-onglet Fusionner
        JPanel mergePanel = new JPanel(new GridBagLayout());
        mergePanel.setBackground(Theme.BG_PANEL);
        mergePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints mg = gbc();

        mg.gridy = 0; mergePanel.add(label("Parties (sélection multiple) :"), mg);
        mg.gridy = 1;
        // Holds absolute paths as strings; adding the same file twice keeps both entries.
        final DefaultListModel<String> partModel = new DefaultListModel<String>();
        final JList<String> partList = new JList<String>(partModel);
        partList.setBackground(Theme.BG_DARK);
        partList.setForeground(Theme.TEXT_PRIMARY);
        partList.setFont(Theme.FONT_UI);
        JScrollPane ps = new JScrollPane(partList);
        ps.setPreferredSize(new Dimension(400, 100));
        mergePanel.add(ps, mg);

        mg.gridy = 2;
        JPanel partBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        partBtns.setBackground(Theme.BG_PANEL);
        JButton addParts = Theme.flatButton("Ajouter parties...");
        addParts.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                // Several files per pick; each pick appends after what is already listed, so list
                // order is the order of selection and of adding.
                fc.setMultiSelectionEnabled(true);
                if (fc.showOpenDialog(ToolsPanel.this) == JFileChooser.APPROVE_OPTION)
                    for (File f : fc.getSelectedFiles()) partModel.addElement(f.getAbsolutePath());
            }
        });
        JButton clearParts = Theme.flatButton("Vider");
        clearParts.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { partModel.clear(); }
        });
        partBtns.add(addParts); partBtns.add(clearParts);
        mergePanel.add(partBtns, mg);

        mg.gridy = 3; mergePanel.add(label("Fichier de sortie :"), mg);
        mg.gridy = 4;
        final JTextField mergeDst = new JTextField(35);
        JButton bmDst = Theme.flatButton("...");
        bmDst.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                // A save dialog so a file that does not yet exist can be named.
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                if (fc.showSaveDialog(ToolsPanel.this) == JFileChooser.APPROVE_OPTION)
                    mergeDst.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        mergePanel.add(rowPanel(mergeDst, bmDst), mg);

        mg.gridy = 5;
        JButton mergeBtn = Theme.accentButton("Fusionner");
        mergeBtn.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Needs at least one part and non-empty output text, otherwise the click does
                // nothing and gives no message.
                if (partModel.isEmpty() || mergeDst.getText().isEmpty()) return;
                final List<File> parts = new ArrayList<File>();
                // Copied in list order on the event thread, so mergeParts receives the parts in
                // the order shown, and later edits to the list do not change a queued job.
                for (int i = 0; i < partModel.size(); i++)
                    parts.add(new File(partModel.get(i)));
                final ProgressDialog pd = new ProgressDialog(
                    (Frame) SwingUtilities.getWindowAncestor(ToolsPanel.this), "Fusion");
                pd.setVisible(true);
                executor.submit(new Runnable() {
                    @Override public void run() {
                        try {
                            // The output path is taken from the field when the task runs, not when
                            // the button was clicked.
                            archiveMgr.mergeParts(parts, new File(mergeDst.getText()),
                                new ArchiveManager.ProgressListener() {
                                    @Override public void onProgress(String fn, int fd, int ft, long bd, long bt) {
                                        pd.updateProgress(fn, fd, ft, bd, bt);
                                    }
                                    // Left empty; the dialog is closed by pd.finish after
                                    // mergeParts returns or throws.
                                    @Override public void onComplete(boolean ok, String msg) {}
                                });
                            pd.finish(true, "Fusion terminée");
                        } catch (Exception ex) {
                            String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                            pd.finish(false, "Erreur : " + errMsg);
                        }
                    }
                });
            }
        });
        mergePanel.add(mergeBtn, mg);
        st.addTab("Fusionner", mergePanel);

        // A single cell filling both directions, so the inner tabbed pane takes the whole tab.
        g.gridy = 0; g.fill = GridBagConstraints.BOTH;
        g.weightx = 1; g.weighty = 1;
        p.add(st, g);
        return p;
    }

    // ── Tab: Batch ZIP ────────────────────────────────────────────────────────

    private JPanel buildBatchTab() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        GridBagConstraints g = gbc();

        g.gridy = 0;
        // Each entry of the source folder becomes its own archive named after it, for example
        // notes.txt becomes notes.txt.zip in the destination folder.
        p.add(infoLabel("Cree une archive ZIP separee pour chaque fichier du dossier source."), g);
        g.gridy = 1; p.add(label("Dossier source :"), g);
        g.gridy = 2;
        final JTextField batchSrc = new JTextField(35);
        JButton bSrc = Theme.flatButton("...");
        bSrc.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { browseDir(batchSrc); }
        });
        p.add(rowPanel(batchSrc, bSrc), g);
        g.gridy = 3; p.add(label("Dossier destination :"), g);
        g.gridy = 4;
        final JTextField batchDst = new JTextField(35);
        JButton bDst = Theme.flatButton("...");
        bDst.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { browseDir(batchDst); }
        });
        p.add(rowPanel(batchDst, bDst), g);

        g.gridy = 5;
        JPanel opts = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        opts.setBackground(Theme.BG_PANEL);
        JLabel levelLbl = new JLabel("Niveau :");
        levelLbl.setForeground(Theme.TEXT_SECONDARY);
        // Range 0 to 9 with a default of 6; the value is passed as the level argument of
        // createZip.
        final JSlider levelSlider = new JSlider(0, 9, 6);
        levelSlider.setBackground(Theme.BG_PANEL);
        final JLabel levelVal = new JLabel("6");
        levelVal.setForeground(Theme.TEXT_ACCENT);
        // Only refreshes the number label; the level the job uses is read once when the button is
        // clicked.
        levelSlider.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                levelVal.setText(String.valueOf(levelSlider.getValue()));
            }
        });
        opts.add(levelLbl); opts.add(levelSlider); opts.add(levelVal);
        p.add(opts, g);

        final JTextArea batchLog = new JTextArea(8, 50);
        batchLog.setEditable(false);
        batchLog.setBackground(Theme.BG_DARK);
        batchLog.setForeground(Theme.TEXT_SECONDARY);
        batchLog.setFont(Theme.FONT_MONO);

        g.gridy = 6;
        JButton runBatch = Theme.accentButton("Lancer le ZIP par lot");
        runBatch.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                final File srcDir = new File(batchSrc.getText().trim());
                final File dstDir = new File(batchDst.getText().trim());
                // The source must be a directory, but the destination only needs to exist.
                if (!srcDir.isDirectory() || !dstDir.exists()) {
                    JOptionPane.showMessageDialog(ToolsPanel.this, "Sélectionnez les dossiers source et destination.");
                    return;
                }
                // Listed on the event thread at click time, so files added to the folder while the
                // job waits or runs are not included; listFiles is non-recursive and returns null
                // if the folder cannot be read.
                final File[] files = srcDir.listFiles();
                // This message is appended without clearing the log, unlike a started run, which
                // clears it first.
                if (files == null || files.length == 0) {
                    batchLog.append("Aucun fichier trouvé.\n"); return;
                }
                final int level = levelSlider.getValue();
                // Cleared only once the run is sure to start, so the log shows just this batch.
                batchLog.setText("");
                executor.submit(new Runnable() {
                    @Override public void run() {
                        // Each file has its own try block, so one failure is logged as ERR and the
                        // loop goes on to the next file.
                        for (final File f : files) {
                            try {
                                // A zip with the same name already in the destination is passed to
                                // createZip as is, with no check here.
                                final File zipFile = new File(dstDir, f.getName() + ".zip");
                                List<File> src = new ArrayList<File>();
                                src.add(f);
                                // A one-element list per call, so each archive holds a single
                                // source entry; the null is passed as the progress listener
                                // argument.
                                archiveMgr.createZip(src, zipFile, level, null);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override public void run() {
                                        batchLog.append("OK " + zipFile.getName() + '\n');
                                    }
                                });
                            } catch (final Exception ex) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override public void run() {
                                        String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                                        batchLog.append("ERR " + f.getName() + " : " + errMsg + '\n');
                                    }
                                });
                            }
                        }
                        // Posted after every per-file line from this loop, so the end marker is
                        // always the last line appended by the batch.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() { batchLog.append("=== Terminé ===\n"); }
                        });
                    }
                });
            }
        });
        p.add(runBatch, g);

        // The log row is added last so it alone takes the spare height.
        g.gridy = 7; g.fill = GridBagConstraints.BOTH; g.weighty = 1.0;
        p.add(new JScrollPane(batchLog), g);
        return p;
    }

    // ── Tab: Convert ──────────────────────────────────────────────────────────

    private JPanel buildConvertTab() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        GridBagConstraints g = gbc();

        g.gridy = 0;
        p.add(infoLabel("Convertit une archive via extraction puis recompression."), g);
        g.gridy = 1; p.add(label("Archive source :"), g);
        g.gridy = 2;
        final JTextField convSrc = new JTextField(35);
        JButton bSrc = Theme.flatButton("...");
        bSrc.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { browse(convSrc, false); }
        });
        p.add(rowPanel(convSrc, bSrc), g);

        g.gridy = 3; p.add(label("Format de destination :"), g);
        g.gridy = 4;
        // Only the exact text "TAR.GZ" selects the tar writer; "ZIP" and "JAR" both go to
        // createZip.
        final JComboBox<String> fmtCombo = new JComboBox<String>(new String[]{"ZIP","TAR.GZ","JAR"});
        p.add(fmtCombo, g);

        g.gridy = 5; p.add(label("Archive de sortie :"), g);
        g.gridy = 6;
        final JTextField convDst = new JTextField(35);
        JButton bDst = Theme.flatButton("...");
        bDst.addActionListener(new ActionListener() {
            // The output uses a save dialog so a new file name can be typed; the source uses an
            // open dialog.
            @Override public void actionPerformed(ActionEvent e) { browse(convDst, true); }
        });
        p.add(rowPanel(convDst, bDst), g);

        final JTextArea convLog = new JTextArea(6, 50);
        convLog.setEditable(false);
        convLog.setBackground(Theme.BG_DARK);
        convLog.setForeground(Theme.TEXT_SECONDARY);
        convLog.setFont(Theme.FONT_MONO);

        g.gridy = 7;
        JButton convertBtn = Theme.accentButton("Convertir");
        convertBtn.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                final File src = new File(convSrc.getText().trim());
                final File dst = new File(convDst.getText().trim());
                // The source must exist; the output only needs non-empty raw text.
                if (!src.exists() || convDst.getText().isEmpty()) {
                    JOptionPane.showMessageDialog(ToolsPanel.this, "Complétez les champs."); return;
                }
                // Read on the event thread so a change of selection after the click does not
                // affect a queued job.
                final String fmt = (String) fmtCombo.getSelectedItem();
                convLog.setText("Conversion en cours...\n");
                executor.submit(new Runnable() {
                    @Override public void run() {
                        // A new folder under the system temp directory, named with the current
                        // milliseconds, for example jaconv_1700000000000, so each run gets a
                        // separate folder.
                        File tmpDir = new File(System.getProperty("java.io.tmpdir"),
                            "jaconv_" + System.currentTimeMillis());
                        try {
                            tmpDir.mkdirs();
                            // A TAR.GZ source is read as a tar, any other one with extractZip.
                            if ("TAR.GZ".equals(ArchiveManager.detectFormat(src))) archiveMgr.readTarGz(src, tmpDir, null, null);
                            else archiveMgr.extractZip(src, tmpDir, null);
                            List<File> files = new ArrayList<File>();
                            // What the extraction folder holds goes into the new archive, so the
                            // entries keep their own names.
                            files.addAll(Arrays.asList(tmpDir.listFiles()));
                            // ZIP and JAR outputs use a fixed level of 6; the output format
                            // follows only the combo, not the output file's extension.
                            if ("TAR.GZ".equals(fmt)) archiveMgr.createTarGz(files, dst, null);
                            else archiveMgr.createZip(files, dst, 6, null);
                            // Reached only when both extraction and recompression finished without
                            // throwing.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    convLog.append("OK Conversion terminee : " + dst.getName() + '\n');
                                }
                            });
                        } catch (final Exception ex) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                                    convLog.append("Erreur : " + errMsg + '\n');
                                }
                            });
                        } finally {
                            // Runs on success and on failure, so the extracted copy is removed
                            // either way.
                            deleteDir(tmpDir);
                        }
                    }
                });
            }
        });
        p.add(convertBtn, g);

        // The log row is added last so it alone grows vertically.
        g.gridy = 8; g.fill = GridBagConstraints.BOTH; g.weighty = 1.0;
        p.add(new JScrollPane(convLog), g);
        return p;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private GridBagConstraints gbc() {
        // A fresh object per call, so tabs never share constraints; gridx 0 makes every layout a
        // single column whose rows are chosen by gridy.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        // weightx 1 with HORIZONTAL fill makes each row as wide as the panel; vertical growth is
        // opted into per row by the callers.
        g.weightx = 1; g.gridx = 0; return g;
    }

    private JLabel label(String t) {
        JLabel l = new JLabel(t);
        l.setForeground(Theme.TEXT_SECONDARY);
        l.setFont(Theme.FONT_UI);
        return l;
    }

    private JLabel infoLabel(String t) {
        JLabel l = new JLabel(t);
        l.setForeground(Theme.TEXT_MUTED);
        l.setFont(Theme.FONT_SMALL);
        return l;
    }

    /**
     * BorderLayout gives the text field all spare width and keeps the button at its preferred
     * width on the right.
     */
    private JPanel rowPanel(JTextField field, JButton btn) {
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.setBackground(Theme.BG_PANEL);
        row.add(field, BorderLayout.CENTER);
        row.add(btn, BorderLayout.EAST);
        return row;
    }

    private void browse(JTextField field, boolean save) {
        JFileChooser fc = new JFileChooser();
        // The save flag only picks the dialog type; no file filter is set, and cancelling leaves
        // the field unchanged.
        int result = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION)
            field.setText(fc.getSelectedFile().getAbsolutePath());
    }

    private void browseDir(JTextField field) {
        JFileChooser fc = new JFileChooser();
        // Only folders can be picked; the absolute path of the chosen folder replaces the field
        // text.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            field.setText(fc.getSelectedFile().getAbsolutePath());
    }

    private long parseSizeMB(String s) {
        // GB is checked before MB. The number is the text without its unit, so "2.5 GB" and
        // "2.5GB" give 2,684,354,560. A bare "100" counts as megabytes and gives 104,857,600.
        try {
            // Case is checked only for all-caps and all-lowercase units; the regex then removes
            // either unit with any case before parsing.
            if (s.contains("GB") || s.contains("gb"))
                return (long)(Double.parseDouble(s.replaceAll("(?i)[gm]b", "").trim()) * 1024 * 1024 * 1024);
            if (s.contains("MB") || s.contains("mb"))
                return (long)(Double.parseDouble(s.replaceAll("(?i)[gm]b", "").trim()) * 1024 * 1024);
            // Text without a unit must be a whole number, since Long.parseLong rejects "2.5";
            // anything that fails to parse, or a null from the combo, lands in the catch and gives
            // 10 MB, that is 10,485,760 bytes.
            return Long.parseLong(s.trim()) * 1024 * 1024;
        } catch (Exception e) { return 10 * 1024 * 1024L; }
    }

    private void deleteDir(File dir) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty; a null listing, for example from an unreadable folder, skips the children.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) deleteDir(f);
        }
        // The boolean result is not checked, so a file that cannot be deleted is left in place
        // without any error.
        dir.delete();
    }

    public void shutdown() {
        // Queued tasks still run after this call; it only stops new submissions.
        executor.shutdown();
        // Waits at most 2 seconds and then returns even if a job is still running; if interrupted,
        // the interrupt flag is restored for the caller.
        try { executor.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
