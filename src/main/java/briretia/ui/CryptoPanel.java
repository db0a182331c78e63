/*
 * Swing panel with two tabs: one encrypts or decrypts a file with a password, and one computes a
 * file digest and can compare it with an expected value. On the encrypt tab, runCrypto checks the
 * fields on the event thread and hands the file work to a single background thread. Results come
 * back through invokeLater, which appends to the log area and shows a dialog. Each edit of the
 * password field rescores it through updateStrength, which sets the bar and label colour. The hash
 * tab computes its digest inside the button handler. The owner calls shutdown when discarding the
 * panel so the worker thread stops.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import briretia.crypto.CryptoManager;

//  Panel pour le chiffrement AES-256, verification de hash, mot de passe
public class CryptoPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * One manager instance serves both tabs for password generation, strength scoring, hashing,
     * encryption and decryption.
     */
    private final CryptoManager crypto = new CryptoManager();
    /**
     * Jobs run one at a time in submission order, so a second click on Exécuter queues behind the
     * first rather than running alongside it. Long file work stays off the event dispatch thread,
     * and the worker thread lives until shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * These component fields are assigned during buildEncryptTab and read later by runCrypto and
     * updateStrength, so they are null until the constructor's buildUI call has run.
     */
    private JTextField sourceField;
    private JTextField destField;
    private JPasswordField passField;
    private JPasswordField confirmField;
    private JProgressBar strengthBar;
    private JLabel strengthLabel;
    private JRadioButton encryptBtn;
    private JRadioButton decryptBtn;
    private JTextArea logArea;

    public CryptoPanel() {
        super(new BorderLayout(10, 10));
        setBackground(Theme.BG_PANEL);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buildUI();
    }

    private void buildUI() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setBackground(Theme.BG_PANEL);

        // The encryption tab is added first, so it is selected and shown when the panel opens.
        tabs.addTab("Chiffrement AES-256", buildEncryptTab());
        tabs.addTab("Vérification de hash", buildHashTab());

        add(tabs, BorderLayout.CENTER);
    }

    private JPanel buildEncryptTab() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        GridBagConstraints g = new GridBagConstraints();
        // One constraints object is reused for every cell, and each add copies its current values.
        // Each later row therefore resets only what differs, and any value it does not reset
        // carries over to the next cell.
        g.insets = new Insets(5, 5, 5, 5); g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;

        // Mode
        encryptBtn = new JRadioButton("Chiffrer"); encryptBtn.setSelected(true);
        decryptBtn = new JRadioButton("Déchiffrer");
        encryptBtn.setBackground(Theme.BG_PANEL); encryptBtn.setForeground(Theme.TEXT_PRIMARY);
        decryptBtn.setBackground(Theme.BG_PANEL); decryptBtn.setForeground(Theme.TEXT_PRIMARY);
        // The group makes the two modes exclusive, and encrypt is preselected, so runCrypto
        // encrypts unless the user switches.
        ButtonGroup bg = new ButtonGroup(); bg.add(encryptBtn); bg.add(decryptBtn);
        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        modePanel.setBackground(Theme.BG_PANEL);
        modePanel.add(encryptBtn); modePanel.add(decryptBtn);
        g.gridx = 0; g.gridy = 0; g.gridwidth = 3;
        p.add(modePanel, g);

        // Source
        g.gridy = 1; g.gridwidth = 1; g.weightx = 0;
        // gridx is still 0 from the mode row, and gridwidth was reset to 1 so the label uses
        // column 0 only.
        p.add(label("Fichier source :"), g);
        // Only column 1 gets weightx 1, so the text fields absorb extra width while labels and
        // buttons keep their preferred size.
        g.gridx = 1; g.weightx = 1;
        sourceField = new JTextField(30); p.add(sourceField, g);
        g.gridx = 2; g.weightx = 0;
        JButton browseSource = Theme.flatButton("Parcourir...");
        browseSource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                // Cancelling the dialog leaves the field's current text unchanged.
                if (fc.showOpenDialog(CryptoPanel.this) == JFileChooser.APPROVE_OPTION)
                    sourceField.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        p.add(browseSource, g);

        // Destination
        g.gridx = 0; g.gridy = 2;
        p.add(label("Fichier destination :"), g);
        g.gridx = 1; g.weightx = 1;
        destField = new JTextField(30); p.add(destField, g);
        g.gridx = 2; g.weightx = 0;
        JButton browseDest = Theme.flatButton("Parcourir...");
        browseDest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A save dialog lets the user type a file name that does not exist yet. Nothing is
                // written here; the path is only used when runCrypto runs.
                JFileChooser fc = new JFileChooser(); fc.setDialogType(JFileChooser.SAVE_DIALOG);
                if (fc.showSaveDialog(CryptoPanel.this) == JFileChooser.APPROVE_OPTION)
                    destField.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        p.add(browseDest, g);

        // Mot de passe
        g.gridx = 0; g.gridy = 3;
        p.add(label("Mot de passe :"), g);
        // The password row has no browse button, so the field spans columns 1 and 2.
        g.gridx = 1; g.gridwidth = 2; g.weightx = 1;
        passField = new JPasswordField(30);
        // The strength display is recomputed on every insertion and removal, including when the
        // generate button replaces the text with setText.
        passField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateStrength(); }
            public void removeUpdate(DocumentEvent e) { updateStrength(); }
            public void changedUpdate(DocumentEvent e) { updateStrength(); }
        });
        p.add(passField, g);

        // Confirmation
        g.gridx = 0; g.gridy = 4; g.gridwidth = 1; g.weightx = 0;
        // gridwidth goes back to 1 because the password row left it at 2.
        p.add(label("Confirmer :"), g);
        g.gridx = 1; g.gridwidth = 2; g.weightx = 1;
        confirmField = new JPasswordField(30); p.add(confirmField, g);

        // Force du mot de passe
        g.gridx = 0; g.gridy = 5; g.gridwidth = 1; g.weightx = 0;
        JLabel strengthText = new JLabel("Force :");
        strengthText.setForeground(Theme.TEXT_SECONDARY); strengthText.setFont(Theme.FONT_SMALL);
        p.add(strengthText, g);
        g.gridx = 1; g.weightx = 1;
        // The range is 0 to 5, and setValue clamps anything outside it. The red colour matches the
        // initial "Aucun" label shown before any typing.
        strengthBar = new JProgressBar(0, 5);
        strengthBar.setPreferredSize(new Dimension(200, 14));
        strengthBar.setForeground(Theme.DANGER);
        p.add(strengthBar, g);
        g.gridx = 2; g.weightx = 0;
        strengthLabel = new JLabel("Aucun"); strengthLabel.setForeground(Theme.TEXT_SECONDARY);
        strengthLabel.setFont(Theme.FONT_SMALL); p.add(strengthLabel, g);

        // Boutons action
        g.gridx = 0; g.gridy = 6; g.gridwidth = 3;
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnRow.setBackground(Theme.BG_PANEL);

        JButton genPwd = Theme.flatButton("Générer un mot de passe sûr");
        genPwd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The generated password is written into both fields so the confirmation check in
                // runCrypto passes without retyping. Setting passField also refreshes the strength
                // bar.
                char[] pwd = crypto.generatePassword(20);
                String s = new String(pwd);
                passField.setText(s); confirmField.setText(s);
                JOptionPane.showMessageDialog(CryptoPanel.this,
                        "Mot de passe généré :\n" + s + "\n\nNotez-le en lieu sur !",
                        "Mot de passe", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JButton runBtn = Theme.accentButton("Exécuter");
        runBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { runCrypto(); }
        });

        btnRow.add(genPwd); btnRow.add(runBtn);
        p.add(btnRow, g);

        // Log
        g.gridy = 7; g.fill = GridBagConstraints.BOTH; g.weighty = 1;
        // This row gets weighty 1 and BOTH fill, so the log takes all spare vertical space.
        // gridwidth is still 3 from the button row.
        logArea = new JTextArea(6, 50);
        logArea.setEditable(false);
        logArea.setBackground(Theme.BG_DARK);
        logArea.setForeground(Theme.TEXT_SECONDARY);
        logArea.setFont(Theme.FONT_MONO);
        JScrollPane scroll = new JScrollPane(logArea);
        scroll.setBorder(BorderFactory.createLineBorder(Theme.BORDER, 1));
        p.add(scroll, g);

        return p;
    }

    private JPanel buildHashTab() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        GridBagConstraints g = new GridBagConstraints();
        // This tab uses its own constraints object with the same reuse pattern as the encryption
        // tab.
        g.insets = new Insets(6, 5, 6, 5); g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;

        g.gridx = 0; g.gridy = 0;
        p.add(label("Fichier :"), g);
        // The component is final so the anonymous listeners below can capture it.
        g.gridx = 1; g.weightx = 1; final JTextField hashFile = new JTextField(30); p.add(hashFile, g);
        g.gridx = 2; g.weightx = 0;
        JButton browse = Theme.flatButton("Parcourir...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                if (fc.showOpenDialog(CryptoPanel.this) == JFileChooser.APPROVE_OPTION)
                    hashFile.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        p.add(browse, g);

        g.gridx = 0; g.gridy = 1;
        p.add(label("Algorithme :"), g);
        g.gridx = 1;
        final JComboBox<String> hashAlgo = new JComboBox<String>(new String[]{"MD5","SHA-1","SHA-256","SHA-512"});
        // Index 2 makes SHA-256 the default choice.
        hashAlgo.setSelectedIndex(2); p.add(hashAlgo, g);

        g.gridx = 0; g.gridy = 2;
        p.add(label("Hash attendu (optionnel) :"), g);
        g.gridx = 1; g.gridwidth = 2; g.weightx = 1;
        final JTextField expectedHash = new JTextField(); p.add(expectedHash, g);

        g.gridx = 0; g.gridy = 3; g.gridwidth = 3;
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        btnRow.setBackground(Theme.BG_PANEL);
        JButton calc = Theme.accentButton("Calculer le hash");
        calc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f = new File(hashFile.getText());
                // A path that does not exist stops here, before hashFile is called.
                if (!f.exists()) { showError("Fichier introuvable"); return; }
                try {
                    String algo = (String) hashAlgo.getSelectedItem();
                    // Unlike encryption, the digest is computed directly on the event dispatch
                    // thread within this click handler.
                    String hash = crypto.hashFile(f, algo);
                    String expected = expectedHash.getText().trim();
                    // With no expected value, only the computed digest is shown.
                    if (!expected.isEmpty()) {
                        // The comparison ignores case, so "AB12" matches "ab12". The input is
                        // trimmed, so leading and trailing spaces are ignored, but spaces inside
                        // it still cause a mismatch.
                        boolean ok = hash.equalsIgnoreCase(expected);
                        String res = ok ? "CORRESPOND" : "NE CORRESPOND PAS";
                        String msg = algo + " : " + hash + "\n\nVerification : "
                                +(ok?"OK ":"ECHEC ")+res;
                        JOptionPane.showMessageDialog(CryptoPanel.this, msg,
                                ok? "Hash valide":"Hash invalide",
                                ok? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                    } else {
                        String msg = algo + " : " + hash;
                        JOptionPane.showMessageDialog(CryptoPanel.this, msg,
                                "Résultat", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) { showError("Erreur : " + ex.getMessage()); }
            }
        });
        btnRow.add(calc); p.add(btnRow, g);

        // Info
        g.gridy = 4; g.weighty = 1; g.fill = GridBagConstraints.BOTH;
        JPanel info = Theme.sectionPanel("À propos du chiffrement");
        // An HTML label is used so the br tags produce line breaks.
        JLabel desc = new JLabel("<html><body>AES-256 mode CBC + PBKDF2-HmacSHA256 (65536 iterations).<br>Compatible FIPS 140-2. Salt et IV aleatoires par fichier.<br>Format .PAEN avec magic bytes pour identification.</body></html>");
        desc.setFont(Theme.FONT_SMALL);
        desc.setForeground(Theme.TEXT_SECONDARY);
        info.add(desc);
        p.add(info, g);

        return p;
    }

    private void runCrypto() {
        // The inputs are read into final locals before submission, so the worker never touches
        // Swing components for its inputs.
        final String src = sourceField.getText().trim();
        final String dst = destField.getText().trim();
        final char[] pwd = passField.getPassword();

        // Only emptiness is checked here. Any failure with the paths themselves surfaces later
        // through the worker's catch block.
        if (src.isEmpty() || dst.isEmpty()) { showError("Veuillez sélectionner les fichiers source et destination."); return; }
        if (pwd.length == 0) { showError("Veuillez saisir un mot de passe."); return; }

        final boolean encrypt = encryptBtn.isSelected();
        // Confirmation is required only when encrypting. Decryption ignores the confirm field.
        // Arrays.equals compares length and every character, so "abc" against "abd" fails.
        if (encrypt) {
            char[] confirm = confirmField.getPassword();
            if (!Arrays.equals(pwd, confirm)) {
                showError("Les mots de passe ne correspondent pas.");
                return;
            }
        }

        // The start line is logged on the event thread before the job is queued, so it appears
        // even while an earlier job is still running.
        log("Démarrage " + (encrypt ? "chiffrement" : "déchiffrement") + " : " + src);

        // The returned Future is discarded. Every exception is therefore caught inside run so it
        // reaches the log and a dialog instead of staying in the Future.
        executor.submit(new Runnable() {
            public void run() {
                try {
                    if (encrypt) {
                        crypto.encryptFile(new File(src), new File(dst), pwd);
                    } else {
                        crypto.decryptFile(new File(src), new File(dst), pwd);
                    }
                    // Swing components are updated only on the event dispatch thread, via
                    // invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            log("OK : " + dst);
                            JOptionPane.showMessageDialog(CryptoPanel.this,
                                    "Opération terminée avec succès.", "Succès",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                } catch (final Exception ex) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // A null message falls back to the exception class name, so a
                            // message-less NullPointerException is shown as
                            // "java.lang.NullPointerException".
                            String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                            log("Erreur : " + msg);
                            showError(msg);
                        }
                    });
                }
            }
        });
    }

    private void updateStrength() {
        char[] pwd = passField.getPassword();
        // The score picks the colour: 0 or 1 gives danger, 2 gives warning, 3 gives a fixed RGB
        // colour, and 4 or more gives success. The same colour is applied to both the bar and the
        // label.
        int score = crypto.passwordStrength(pwd);
        strengthBar.setValue(score);
        String lbl = crypto.strengthLabel(score);
        strengthLabel.setText(lbl);
        Color col;
        if (score <= 1) col = Theme.DANGER;
        else if (score <= 2) col = Theme.WARNING;
        else if (score <= 3) col = new Color(0xE8A020);
        else col = Theme.SUCCESS;
        strengthBar.setForeground(col);
        strengthLabel.setForeground(col);
    }

    private JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(Theme.TEXT_SECONDARY);
        l.setFont(Theme.FONT_UI);
        return l;
    }

    private void log(String msg) {
        logArea.append(msg); logArea.append("\n");
        // Moving the caret to the end of the document makes the scroll pane follow the newest
        // line.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    private void showError(String msg) {
        // The dialog is modal and centred on this panel. Every call shown comes from a listener or
        // an invokeLater task, so it always runs on the event thread.
        JOptionPane.showMessageDialog(this, msg, "Erreur", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * shutdown refuses new jobs but lets queued ones finish. The wait is capped at two seconds,
     * after which a running job simply continues. On interrupt the flag is restored for the
     * caller. After this, runCrypto's submit would throw RejectedExecutionException.
     */
    public void shutdown() { executor.shutdown();
        try { executor.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
