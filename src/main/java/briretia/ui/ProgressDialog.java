/*
 * Non-modal Swing dialog that a worker thread drives while a file operation runs: the constructor
 * builds every widget once, then setOperation, updateProgress, setBackupProgress and finish may be
 * called from any thread, since each posts its widget changes to the event dispatch thread through
 * invokeLater. The cancel button only raises a volatile flag, which updateProgress checks on the
 * caller's thread. finish turns that button into a close button, and ETA figures are measured from
 * when the dialog was constructed.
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
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Non-modal progress dialog for file operations.
 * Provides per-file and overall progress bars, cancel button, ETA, and operation log.
 */
public class ProgressDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private JLabel operationLabel;
    private JLabel fileLabel;
    private JProgressBar progressBar;
    private JProgressBar overallBar;
    private JTextArea logArea;
    private JButton cancelBtn;
    /**
     * Volatile because the button listener writes it on the event dispatch thread while the worker
     * reads it in updateProgress and isCancelled.
     */
    private volatile boolean cancelled;
    /**
     * Set at the end of construction, so any delay between building the dialog and starting the
     * work inflates the ETA.
     */
    private long startTime;

    public ProgressDialog(Frame parent, String title) {
        // Passing false keeps the dialog non-modal, so showing it does not block the caller that
        // then runs the operation.
        super(parent, title, false);
        // The window's own close control does nothing; the dialog only goes away through the
        // Fermer button that finish installs.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        buildUI();
        pack();
        setMinimumSize(new Dimension(560, 380));
        setLocationRelativeTo(parent);
        startTime = System.currentTimeMillis();
    }

    private void buildUI() {
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Theme.BG_PANEL);

        // Info panel
        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBackground(Theme.BG_PANEL);
        infoPanel.setBorder(BorderFactory.createEmptyBorder(16, 18, 10, 18));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 0, 3, 0);

        operationLabel = new JLabel("Op\u00e9ration en cours...");
        operationLabel.setFont(Theme.FONT_TITLE);
        operationLabel.setForeground(Theme.TEXT_PRIMARY);
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        infoPanel.add(operationLabel, gbc);

        JLabel fileTitle = new JLabel("Fichier en cours :");
        fileTitle.setForeground(Theme.TEXT_SECONDARY);
        fileTitle.setFont(Theme.FONT_SMALL);
        gbc.gridy = 1; gbc.gridwidth = 1;
        infoPanel.add(fileTitle, gbc);

        fileLabel = new JLabel("-");
        fileLabel.setForeground(Theme.TEXT_ACCENT);
        fileLabel.setFont(Theme.FONT_UI);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        infoPanel.add(fileLabel, gbc);

        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(500, 20));
        progressBar.setForeground(Theme.ACCENT);
        progressBar.setBackground(Theme.BG_DARK);
        progressBar.setFont(Theme.FONT_SMALL);
        infoPanel.add(progressBar, gbc);

        gbc.gridy = 3;
        JLabel overallTitle = new JLabel("Progression globale");
        overallTitle.setForeground(Theme.TEXT_SECONDARY);
        overallTitle.setFont(Theme.FONT_SMALL);
        infoPanel.add(overallTitle, gbc);

        gbc.gridy = 4;
        overallBar = new JProgressBar(0, 100);
        overallBar.setStringPainted(true);
        overallBar.setPreferredSize(new Dimension(500, 20));
        overallBar.setForeground(Theme.SUCCESS);
        overallBar.setBackground(Theme.BG_DARK);
        overallBar.setFont(Theme.FONT_SMALL);
        infoPanel.add(overallBar, gbc);

        root.add(infoPanel, BorderLayout.NORTH);

        // Log area
        logArea = new JTextArea(8, 50);
        logArea.setEditable(false);
        logArea.setBackground(Theme.BG_DARK);
        logArea.setForeground(Theme.TEXT_SECONDARY);
        logArea.setFont(Theme.FONT_MONO);
        logArea.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        JScrollPane scroll = new JScrollPane(logArea);
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BORDER));
        root.add(scroll, BorderLayout.CENTER);

        // Cancel button
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 12, 10));
        btnPanel.setBackground(Theme.BG_DARK);
        cancelBtn = Theme.flatButton("Annuler");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancellation is cooperative: the button raises the flag, and the worker's next
                // call to updateProgress throws, which ends the operation in its error path.
                cancelled = true;
                cancelBtn.setText("Annulation...");
                cancelBtn.setEnabled(false);
            }
        });
        btnPanel.add(cancelBtn);
        root.add(btnPanel, BorderLayout.SOUTH);

        setContentPane(root);
    }

    /**
     * Only posts the label change, so the caller may be any thread; it does not check the
     * cancelled flag.
     */
    public void setOperation(final String op) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { operationLabel.setText(op); }
        });
    }

    /**
     * Callback used by operators to report progress on a specific file.
     *
     * @param fileName    Name of the current file being processed
     * @param filesDone   Number of files completed so far
     * @param filesTotal  Total number of files to process
     * @param bytesDone   Bytes processed for the current file
     * @param bytesTotal  Total bytes for the current file
     * @throws CancellationException once the user has pressed Annuler
     */
    public void updateProgress(final String fileName, final int filesDone,
                                final int filesTotal, final long bytesDone, final long bytesTotal) {
        // Thrown before anything is posted, so it reaches the worker's own stack; setOperation,
        // setBackupProgress and finish never check the flag, and a worker reporting only through
        // them would have to poll isCancelled.
        if (cancelled) throw new CancellationException("Op\u00e9ration annul\u00e9e par l'utilisateur");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fileLabel.setText(fileName);

                // Per-file progress
                if (bytesTotal > 0) {
                    // Multiplying in long arithmetic before dividing keeps precision, e.g. 512 of
                    // 2048 bytes gives 51200 / 2048 = 25.
                    int pct = (int)(bytesDone * 100 / bytesTotal);
                    String text = pct + "%  (" + formatSize(bytesDone) + " / " + formatSize(bytesTotal) + ")";
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(pct);
                    progressBar.setString(text);
                } else {
                    // A total of zero or less, such as an empty file or an unknown size, shows an
                    // animated bar instead of a percentage.
                    progressBar.setIndeterminate(true);
                    progressBar.setString("En cours...");
                }

                // Overall progress
                if (filesTotal > 0) {
                    // The 100L literal widens the product to long so large file counts cannot
                    // overflow int.
                    int pct = (int)(filesDone * 100L / filesTotal);
                    long elapsed = System.currentTimeMillis() - startTime;
                    String eta = "";
                    if (elapsed > 0 && pct > 0) {
                        // Linear extrapolation from the rate so far, e.g. 30000 ms elapsed at 25%
                        // gives 30000 * 75 / 25 = 90000 ms, shown as "1m 30s"; the pct > 0 guard
                        // avoids dividing by zero, so no ETA appears until a full percent is done.
                        long remaining = (elapsed * (100 - pct) / pct);
                        eta = " - ETA " + formatTime(remaining);
                    }
                    String text = filesDone + "/" + filesTotal + " fichiers" + eta;
                    overallBar.setValue(pct);
                    overallBar.setString(text);
                }

                // One log line per call, so a file reported several times while its bytes advance
                // is logged several times.
                appendLog(fileName);
            }
        });
    }

    /**
     * Backup-specific progress (percent-based).
     */
    public void setBackupProgress(final String msg, final int percent) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                operationLabel.setText(msg);
                // Both bars receive the same percentage, since backup progress has no separate
                // per-file figure.
                progressBar.setValue(percent);
                progressBar.setString(percent + "%");
                overallBar.setValue(percent);
                overallBar.setString(percent + "%");
                appendLog(msg);
            }
        });
    }

    /**
     * Signal completion of the operation.
     */
    public void finish(final boolean success, final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(false);
                // On failure both bars drop back to 0 rather than keeping the last reported value.
                progressBar.setValue(success ? 100 : 0);
                overallBar.setValue(success ? 100 : 0);
                operationLabel.setText(success ? "Termine" : "Erreur");
                operationLabel.setForeground(success ? Theme.SUCCESS : Theme.DANGER);
                cancelBtn.setText("Fermer");
                cancelBtn.setEnabled(true);
                // The original cancel listener stays attached, so pressing Fermer also sets the
                // cancelled flag before this listener disposes the window.
                cancelBtn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) { dispose(); }
                });
                appendLog(message);
            }
        });
    }

    /**
     * Only called from runnables already on the event dispatch thread; null or empty messages are
     * skipped so no blank lines appear.
     */
    private void appendLog(String msg) {
        if (msg != null && !msg.isEmpty()) {
            logArea.append(msg);
            logArea.append("\n");
            // Moving the caret to the end makes the scroll pane follow the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }
    }

    /**
     * Lets a worker poll for cancellation without relying on the exception from updateProgress.
     */
    public boolean isCancelled() { return cancelled; }

    /**
     * Uses 1024-based units, e.g. 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; there is no
     * larger unit, so gigabyte sizes still print in MB, and String.format uses the default
     * locale's decimal separator.
     */
    private String formatSize(long b) {
        if (b < 1024) return b + " B";
        if (b < 1048576) return String.format("%.1f KB", b / 1024.0);
        return String.format("%.1f MB", b / 1048576.0);
    }

    /**
     * Truncates to whole seconds, e.g. 90000 ms gives "1m 30s" and 59999 ms gives "59s"; there is
     * no hours unit, so long waits print as large minute counts.
     */
    private String formatTime(long ms) {
        long s = ms / 1000;
        if (s < 60) return s + "s";
        return (s / 60) + "m " + (s % 60) + "s";
    }
}
