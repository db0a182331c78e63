/*
 * Holds the light theme's shared colours and fonts as constants and builds styled Swing widgets
 * from them. apply copies part of the palette and a single UI font into the UIManager defaults
 * that standard components read. flatButton and accentButton both go through the private button
 * helper, which sets colours, font, hand cursor and a padded line border; accentButton then swaps
 * in the bold font. sectionPanel returns an empty panel whose titled border uses the same border
 * and accent colours.
 */
package briretia.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Thème clair de BrireTia : palette, polices et styles de boutons partagés par toutes les vues.
 */
public final class Theme {

    // ── Couleurs ─────────────────────────────────────────────────
    public static final Color BG_DARK        = new Color(0xE4E8EF);
    public static final Color BG_PANEL       = new Color(0xF5F7FA);
    public static final Color BG_TOOLBAR     = new Color(0xEEF1F6);
    public static final Color BG_HEADER      = new Color(0xE1E6EE);
    public static final Color BG_SIDEBAR     = new Color(0xFFFFFF);
    public static final Color BG_TABLE_ROW   = new Color(0xFFFFFF);
    public static final Color BG_TABLE_ALT   = new Color(0xF3F6FA);
    public static final Color BG_TABLE_SEL   = new Color(0xCFE2F8);
    public static final Color BORDER         = new Color(0xC9D1DD);
    public static final Color ACCENT         = new Color(0x1A6ECC);
    public static final Color TEXT_PRIMARY   = new Color(0x1E2530);
    public static final Color TEXT_SECONDARY = new Color(0x4A5566);
    public static final Color TEXT_MUTED     = new Color(0x7C8797);
    public static final Color TEXT_ACCENT    = new Color(0x1558A6);
    public static final Color SUCCESS        = new Color(0x2E8B47);
    public static final Color DANGER         = new Color(0xC8372D);
    public static final Color WARNING        = new Color(0xD98A00);

    // ── Polices ──────────────────────────────────────────────────
    public static final Font FONT_UI      = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    /**
     * The same sans-serif face in bold at 12 points, used for accent buttons and section titles.
     */
    public static final Font FONT_UI_BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    public static final Font FONT_SMALL   = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    /**
     * Bold at 11 points, one point smaller than the UI font; the file tree's title label uses it.
     */
    public static final Font FONT_HEADER  = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    public static final Font FONT_TITLE   = new Font(Font.SANS_SERIF, Font.BOLD, 15);
    /**
     * Monospaced at 12 points; apply makes it the default for text areas.
     */
    public static final Font FONT_MONO    = new Font(Font.MONOSPACED, Font.PLAIN, 12);

    /**
     * No instances are made: every member is static.
     */
    private Theme() {}

    /**
     * Copies the palette and fonts into the UIManager defaults, so standard dialogs and file
     * choosers match the panels. It must run before the components are built.
     */
    public static void apply() {
        // Only UIManager defaults change here, so a component whose UI was installed earlier keeps
        // its old look until its UI is updated.
        UIManager.put("Panel.background", BG_PANEL);
        UIManager.put("OptionPane.background", BG_PANEL);
        UIManager.put("OptionPane.messageForeground", TEXT_PRIMARY);
        UIManager.put("Label.foreground", TEXT_PRIMARY);
        UIManager.put("TabbedPane.selected", BG_PANEL);
        UIManager.put("ProgressBar.selectionForeground", TEXT_PRIMARY);
        UIManager.put("ProgressBar.selectionBackground", TEXT_PRIMARY);
        String[] fontKeys = {"Label.font", "Button.font", "TextField.font", "PasswordField.font",
            "ComboBox.font", "List.font", "Table.font", "TableHeader.font", "TabbedPane.font",
            "Menu.font", "MenuItem.font", "CheckBox.font", "RadioButton.font", "OptionPane.font",
            "ToolTip.font", "Tree.font", "TitledBorder.font"};
        // Every listed key gets the plain 12-point UI font. A key left out of this list keeps the
        // look and feel's own font.
        for (String key : fontKeys) UIManager.put(key, FONT_UI);
        // Text areas are kept out of the list above and get the monospaced font instead.
        UIManager.put("TextArea.font", FONT_MONO);
    }

    /** Bouton secondaire : fond clair, bordure fine. */
    public static JButton flatButton(String text) {
        // Light panel background, dark text, and the ordinary border colour for the one-pixel
        // line.
        return button(text, BG_PANEL, TEXT_PRIMARY, BORDER);
    }

    /** Bouton d'action principal, sur la couleur d'accent. */
    public static JButton accentButton(String text) {
        // The edge is a darker shade of the accent fill. The bold font set next replaces the plain
        // one that button applied.
        JButton btn = button(text, ACCENT, Color.WHITE, ACCENT.darker());
        btn.setFont(FONT_UI_BOLD);
        return btn;
    }

    /** Panneau encadré d'une bordure titrée. */
    public static JPanel sectionPanel(String title) {
        JPanel p = new JPanel();
        p.setBackground(BG_PANEL);
        // A line border in the border colour, wrapped in a titled border that draws the title in
        // bold accent text at the default place.
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(BORDER), title,
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, FONT_UI_BOLD, ACCENT));
        return p;
    }

    private static JButton button(String text, Color bg, Color fg, Color line) {
        JButton btn = new JButton(text);
        btn.setBackground(bg);
        btn.setForeground(fg);
        btn.setFont(FONT_UI);
        // No focus rectangle is drawn inside the button.
        btn.setFocusPainted(false);
        // Opaque, so the background colour set above is painted over the whole button.
        btn.setOpaque(true);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The outer one-pixel line forms the edge. The inner empty border adds 4 pixels above and
        // below the text and 12 at each side.
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(line, 1),
            BorderFactory.createEmptyBorder(4, 12, 4, 12)));
        return btn;
    }
}
