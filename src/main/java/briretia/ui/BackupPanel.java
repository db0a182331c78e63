/*
 * Shows a list of backup tasks on the left and a form on the right for editing and running the
 * selected task. Selecting a task copies its fields into the form through loadTask, and
 * saveCurrentTask writes the form back into that same task object in place. The same task object
 * is handed to backupMgr and to taskListModel, and each add or delete updates both. A run first
 * saves the form, then checks for sources and a destination, then calls backupMgr.runBackup with a
 * listener. That listener defers every update of the progress bar, log and last-run label to the
 * Swing event thread through invokeLater.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import briretia.backup.BackupManager;

/**
 * Panneau de sauvegarde :
 *  - Liste des tâches de backup
 *  - Configuration type/source/destination/planification
 *  - Exécution manuelle
 */
public class BackupPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Every task created or deleted in this panel is also added to or removed from taskListModel,
     * so the manager and the visible list hold the same set of task objects.
     */
    private final BackupManager backupMgr = new BackupManager();
    /**
     * Backs the left-hand task list. saveCurrentTask stores the edited task back at its own index,
     * which makes the list repaint that row after a rename.
     */
    private final DefaultListModel<BackupManager.BackupTask> taskListModel = new DefaultListModel<>();
    private JList<BackupManager.BackupTask> taskList;

    // Panneau de configuration de la tâche sélectionnée
    private JTextField nameField;
    private JList<String> sourceList;
    /**
     * Holds source paths as absolute path strings rather than File objects. loadTask converts File
     * to String, and saveCurrentTask converts each string back into a File.
     */
    private DefaultListModel<String> sourceModel = new DefaultListModel<>();
    private JTextField destField;
    private JComboBox<BackupManager.BackupType> typeCombo;
    private JComboBox<BackupManager.Schedule> scheduleCombo;
    private JCheckBox compressCheck;
    private JTextArea logArea;
    private JProgressBar progressBar;
    private JLabel lastRunLabel;

    public BackupPanel() {
        super(new BorderLayout(6, 6));
        setBackground(Theme.BG_PANEL);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buildUI();
    }

    /**
     * Builds the left column (task list plus new and delete buttons) and the right column
     * (configuration form, log, progress bar and action buttons), and joins them in a split pane.
     * A sample task is added last. The form fields, logArea and progressBar must exist before any
     * listener can fire, because every handler uses them without null checks.
     */
    private void buildUI() {
        // ── Colonne gauche : liste des tâches ──
        JPanel leftPanel = new JPanel(new BorderLayout(0, 4));
        leftPanel.setBackground(Theme.BG_PANEL);
        // A height of 0 leaves the height to BorderLayout. Only the 200-pixel width acts as a
        // hint.
        leftPanel.setPreferredSize(new Dimension(200, 0));

        JLabel tasksLabel = new JLabel("T\u00e2ches de sauvegarde");
        tasksLabel.setForeground(Theme.TEXT_ACCENT);
        tasksLabel.setFont(Theme.FONT_UI_BOLD);

        taskList = new JList<>(taskListModel);
        taskList.setBackground(Theme.BG_SIDEBAR);
        taskList.setForeground(Theme.TEXT_PRIMARY);
        taskList.setSelectionBackground(Theme.BG_TABLE_SEL);
        taskList.setFont(Theme.FONT_UI);
        taskList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Loads the task only once the selection has settled, not on every intermediate
                // event during a mouse drag. A cleared selection passes null, and loadTask ignores
                // it.
                if (!e.getValueIsAdjusting())
                    loadTask(taskList.getSelectedValue());

            }

        });
        JScrollPane taskScroll = new JScrollPane(taskList);
        taskScroll.setBorder(BorderFactory.createLineBorder(Theme.BORDER));

        JPanel taskBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        taskBtns.setBackground(Theme.BG_PANEL);
        JButton newTask = Theme.flatButton("+ Nouvelle");
        newTask.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createNewTask();

            }

        });
        JButton delTask = Theme.flatButton("Supprimer");
        delTask.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedTask();

            }

        });
        taskBtns.add(newTask);
        taskBtns.add(delTask);
        leftPanel.add(tasksLabel, BorderLayout.NORTH);
        leftPanel.add(taskScroll, BorderLayout.CENTER);
        leftPanel.add(taskBtns, BorderLayout.SOUTH);

        // ── Colonne droite : configuration ──
        JPanel rightPanel = new JPanel(new BorderLayout(0, 8));
        rightPanel.setBackground(Theme.BG_PANEL);

        JPanel configPanel = buildConfigPanel();
        rightPanel.add(configPanel, BorderLayout.NORTH);

        // Log
        logArea = new JTextArea(6, 50);
        logArea.setEditable(false);
        logArea.setBackground(Theme.BG_DARK);
        logArea.setForeground(Theme.TEXT_SECONDARY);
        logArea.setFont(Theme.FONT_MONO);
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Theme.BORDER), "Journal", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, Theme.FONT_SMALL, Theme.TEXT_SECONDARY));
        rightPanel.add(logScroll, BorderLayout.CENTER);

        // Barre de progression + boutons d'action
        JPanel bottomPanel = new JPanel(new BorderLayout(8, 0));
        bottomPanel.setBackground(Theme.BG_PANEL);
        // The 0 to 100 range matches the percentage passed to onProgress, so pct can be given to
        // setValue without scaling.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setString("Pr\u00eat");
        progressBar.setForeground(Theme.ACCENT);
        progressBar.setBackground(Theme.BG_DARK);
        progressBar.setPreferredSize(new Dimension(0, 20));

        JPanel actionBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actionBtns.setBackground(Theme.BG_PANEL);
        JButton saveTask = Theme.flatButton("Enregistrer");
        saveTask.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveCurrentTask();

            }

        });
        JButton runNow = Theme.accentButton("Lancer maintenant");
        runNow.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                runSelectedTask();

            }

        });
        actionBtns.add(saveTask);
        actionBtns.add(runNow);

        bottomPanel.add(progressBar, BorderLayout.CENTER);
        bottomPanel.add(actionBtns, BorderLayout.EAST);
        rightPanel.add(bottomPanel, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        // Places the divider a little past the left column's preferred width of 200.
        split.setDividerLocation(210);
        split.setDividerSize(4);
        split.setBackground(Theme.BG_DARK);

        add(split, BorderLayout.CENTER);

        // Tâche exemple
        BackupManager.BackupTask demo = new BackupManager.BackupTask("Sauvegarde Documents");
        demo.sources.add(new File(System.getProperty("user.home")));
        demo.destination = new File(System.getProperty("user.home"), "Backups");
        backupMgr.addTask(demo);
        taskListModel.addElement(demo);
    }

    /**
     * Lays out a four-column grid: labels in column 0, inputs in columns 1 and 2, and buttons or
     * the schedule combo in column 3. A single GridBagConstraints is reused for every add call,
     * and its fields keep their values between calls. Each row therefore resets gridx, gridwidth
     * and weightx itself; otherwise a span or weight from the previous row would carry over.
     */
    private JPanel buildConfigPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Theme.BORDER), "Configuration de la t\u00e2che", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, Theme.FONT_UI_BOLD, Theme.ACCENT));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 6, 4, 6);
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;

        // Nom de la tâche
        g.gridx = 0;
        g.gridy = 0;
        p.add(label("Nom :"), g);
        g.gridx = 1;
        g.weightx = 1;
        g.gridwidth = 2;
        nameField = new JTextField("Nouvelle t\u00e2che");
        p.add(nameField, g);

        // Ligne 1 : type + planification
        g.gridx = 0;
        g.gridy = 1;
        g.gridwidth = 1;
        g.weightx = 0;
        p.add(label("Type :"), g);
        g.gridx = 1;
        // Type and schedule combos each get weight 0.5, so they share the extra width of row 1
        // equally.
        g.weightx = 0.5;
        typeCombo = new JComboBox<>(BackupManager.BackupType.values());
        p.add(typeCombo, g);
        g.gridx = 2;
        p.add(label("Planification :"), g);
        g.gridx = 3;
        g.weightx = 0.5;
        scheduleCombo = new JComboBox<>(BackupManager.Schedule.values());
        p.add(scheduleCombo, g);

        // Sources
        g.gridx = 0;
        g.gridy = 2;
        g.gridwidth = 1;
        g.weightx = 0;
        p.add(label("Sources :"), g);
        g.gridx = 1;
        g.gridwidth = 2;
        g.weightx = 1;
        sourceList = new JList<>(sourceModel);
        sourceList.setBackground(Theme.BG_DARK);
        sourceList.setForeground(Theme.TEXT_PRIMARY);
        sourceList.setFont(Theme.FONT_UI);
        sourceList.setVisibleRowCount(3);
        JScrollPane ss = new JScrollPane(sourceList);
        ss.setPreferredSize(new Dimension(200, 60));
        p.add(ss, g);

        g.gridx = 3;
        g.gridwidth = 1;
        g.weightx = 0;
        JPanel srcBtns = new JPanel(new GridLayout(2, 1, 0, 4));
        srcBtns.setBackground(Theme.BG_PANEL);
        JButton addSrc = Theme.flatButton("Ajouter");
        addSrc.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                fc.setMultiSelectionEnabled(true);
                // Each selected file or folder is appended as an absolute path. Paths already in
                // the list are not filtered out, and cancelling the dialog leaves the list
                // unchanged.
                if (fc.showOpenDialog(BackupPanel.this) == JFileChooser.APPROVE_OPTION)
                    for (File f : fc.getSelectedFiles())
                        sourceModel.addElement(f.getAbsolutePath());

            }

        });
        JButton remSrc = Theme.flatButton("Retirer");
        remSrc.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int[] sel = sourceList.getSelectedIndices();
                // Removes rows from the highest index downward because getSelectedIndices is
                // ascending. For a selection of {1, 3}, removing 1 first would shift the old row 3
                // to index 2, so the next removal would hit the wrong row. Going backwards removes
                // 3, then 1.
                for (int i = sel.length - 1; i >= 0; i--)
                    sourceModel.remove(sel[i]);

            }

        });
        srcBtns.add(addSrc);
        srcBtns.add(remSrc);
        p.add(srcBtns, g);

        // Destination
        g.gridx = 0;
        g.gridy = 3;
        g.gridwidth = 1;
        g.weightx = 0;
        p.add(label("Destination :"), g);
        g.gridx = 1;
        g.gridwidth = 2;
        g.weightx = 1;
        destField = new JTextField();
        p.add(destField, g);
        g.gridx = 3;
        g.weightx = 0;
        g.gridwidth = 1;
        JButton browseDest = Theme.flatButton("Parcourir");
        browseDest.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Only the text field changes here. The task object sees the new destination only
                // after saveCurrentTask runs.
                if (fc.showOpenDialog(BackupPanel.this) == JFileChooser.APPROVE_OPTION)
                    destField.setText(fc.getSelectedFile().getAbsolutePath());

            }

        });
        p.add(browseDest, g);

        // Options
        g.gridx = 0;
        g.gridy = 4;
        g.gridwidth = 4;
        compressCheck = new JCheckBox("Compresser (ZIP)", true);
        compressCheck.setBackground(Theme.BG_PANEL);
        compressCheck.setForeground(Theme.TEXT_PRIMARY);
        compressCheck.setFont(Theme.FONT_UI);
        p.add(compressCheck, g);

        // Dernière exécution
        g.gridy = 5;
        // gridx 0 and gridwidth 4 carry over from the options row, so this label also spans the
        // full width.
        lastRunLabel = new JLabel("Derni\u00e8re ex\u00e9cution : jamais");
        lastRunLabel.setForeground(Theme.TEXT_MUTED);
        lastRunLabel.setFont(Theme.FONT_SMALL);
        p.add(lastRunLabel, g);

        return p;
    }

    /**
     * A null task returns immediately, so the form keeps whatever it last showed. A null
     * destination becomes an empty field, which saveCurrentTask maps back to null. A null lastRun
     * is shown as "jamais".
     */
    private void loadTask(BackupManager.BackupTask t) {
        if (t == null)
            return;
        nameField.setText(t.name);
        typeCombo.setSelectedItem(t.type);
        scheduleCombo.setSelectedItem(t.schedule);
        sourceModel.clear();
        for (File f : t.sources)
            sourceModel.addElement(f.getAbsolutePath());
        destField.setText(t.destination != null ? t.destination.getAbsolutePath() : "");
        compressCheck.setSelected(t.compress);
        String lastRun = t.lastRun != null ? t.lastRun : "jamais";
        lastRunLabel.setText("Derni\u00e8re ex\u00e9cution : " + lastRun);
    }

    /**
     * Edits the selected task object in place rather than creating a new one. The trimmed name is
     * stored even if it is empty. Type and schedule are overwritten only when their combo has a
     * selection. The source list is rebuilt from scratch from sourceModel. A blank or
     * all-whitespace destination becomes null, which runSelectedTask then rejects.
     */
    private void saveCurrentTask() {
        BackupManager.BackupTask t = taskList.getSelectedValue();
        if (t == null)
            return;
        t.name = nameField.getText().trim();
        if (typeCombo.getSelectedItem() != null)
            t.type = (BackupManager.BackupType) typeCombo.getSelectedItem();
        if (scheduleCombo.getSelectedItem() != null)
            t.schedule = (BackupManager.Schedule) scheduleCombo.getSelectedItem();
        t.sources.clear();
        for (int i = 0; i < sourceModel.size(); i++)
            t.sources.add(new File(sourceModel.get(i)));
        t.destination = destField.getText().trim().isEmpty() ? null : new File(destField.getText().trim());
        t.compress = compressCheck.isSelected();
        // Setting the same object at its own index fires a contents-changed event, so the list
        // redraws the row with the new name.
        taskListModel.set(taskList.getSelectedIndex(), t);
        log("T\u00e2che '" + t.name + "' enregistr\u00e9e.");
    }

    /**
     * saveCurrentTask reads the same selection as t, so it edits this exact object before the
     * checks below. The two checks stop the run when no source is listed or no destination is set.
     */
    private void runSelectedTask() {
        BackupManager.BackupTask t = taskList.getSelectedValue();
        if (t == null) {
            JOptionPane.showMessageDialog(this, "S\u00e9lectionnez une t\u00e2che.");
            return;
        }
        // The form is copied into the task first, so the checks below see what the form holds.
        saveCurrentTask();
        if (t.sources.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Ajoutez au moins une source.");
            return;
        }
        if (t.destination == null) {
            JOptionPane.showMessageDialog(this, "S\u00e9lectionnez une destination.");
            return;
        }
        log("D\u00e9marrage sauvegarde : " + t.name);
        backupMgr.runBackup(t, new BackupManager.BackupListener() {

            @Override
            public void onProgress(String msg, int pct) {
                // The listener may be called from any thread. The UI changes are therefore queued
                // on the event thread, where Swing components must be touched.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setValue(pct);
                        progressBar.setString(pct + "% - " + msg);
                        log(msg);

                    }

                });

            }

            @Override
            public void onComplete(boolean ok, String msg, List<String> logs) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // A failed run resets the bar to 0 instead of leaving it at the last
                        // reported percentage. The label re-reads t.lastRun, so it shows whatever
                        // value the task holds when this runnable executes.
                        progressBar.setValue(ok ? 100 : 0);
                        progressBar.setString(ok ? "Termin\u00e9" : "Erreur");
                        for (String l : logs)
                            log(l);
                        String lastRun = t.lastRun != null ? t.lastRun : "jamais";
                        lastRunLabel.setText("Derni\u00e8re ex\u00e9cution : " + lastRun);
                        JOptionPane.showMessageDialog(BackupPanel.this, msg, ok ? "Sauvegarde termin\u00e9e" : "Erreur", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);

                    }

                });

            }

        });
    }

    /**
     * Cancelling the dialog returns null and an empty name is rejected. Whitespace-only names and
     * duplicate names are still accepted. Selecting the new task fires the selection listener,
     * which loads its defaults into the form, and the true argument scrolls it into view.
     */
    private void createNewTask() {
        String name = JOptionPane.showInputDialog(this, "Nom de la t\u00e2che :", "Nouvelle t\u00e2che de sauvegarde", JOptionPane.PLAIN_MESSAGE);
        if (name == null || name.isEmpty())
            return;
        BackupManager.BackupTask t = new BackupManager.BackupTask(name);
        backupMgr.addTask(t);
        taskListModel.addElement(t);
        taskList.setSelectedValue(t, true);
    }

    /**
     * Deletes only after the user answers Yes in the confirmation dialog, and removes the task
     * from both the manager and the list model. If the selection becomes empty afterwards, the
     * listener passes null, and the form keeps the deleted task's values.
     */
    private void deleteSelectedTask() {
        BackupManager.BackupTask t = taskList.getSelectedValue();
        if (t == null)
            return;
        String msg = "Supprimer la t\u00e2che '" + t.name + "' ?";
        if (JOptionPane.showConfirmDialog(this, msg, "Confirmer", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            backupMgr.removeTask(t);
            taskListModel.removeElement(t);
        }
    }

    /**
     * Appends one line and moves the caret to the end of the document, so the scroll pane follows
     * the newest entry. Callers reach it from button handlers or from invokeLater runnables, so it
     * runs on the event thread.
     */
    private void log(String msg) {
        logArea.append(msg);
        logArea.append("\n");
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    /**
     * Gives every form label the same colour and font.
     */
    private JLabel label(String t) {
        JLabel l = new JLabel(t);
        l.setForeground(Theme.TEXT_SECONDARY);
        l.setFont(Theme.FONT_UI);
        return l;
    }

}
