/*
 * Shows an archive's entries in a sortable table, with a search field above it and a totals line
 * below it. setEntries copies the entries into allEntries, and filterEntries rebuilds
 * visibleEntries from them by a case-insensitive substring match on name or path. It then
 * refreshes the table and the status line. ArchiveTableModel reads visibleEntries directly, so a
 * model row index is an index into that list, and view rows are converted through the row sorter
 * before lookup. Double-click and the context menu pass entries to the listener given to
 * setActionListener; while none is set, both do nothing.
 */
package briretia.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import briretia.core.ArchiveEntry;

/**
 * Panel affichant la liste des entrées d'une archive
 * dans un JTable personnalisé.
 */
public class ArchiveTablePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    // Colonnes
    private static final String[] COLUMNS = {
        "Nom", "Type", "Taille", "Compressé", "Ratio", "Date", "Méthode"
    };
    /**
     * Widths are applied by position to the seven COLUMNS entries; the loop stops at whichever of
     * the two counts is shorter.
     */
    private static final int[] COL_WIDTHS = { 250, 60, 90, 90, 60, 140, 80 };

    private JTable table;
    private ArchiveTableModel model;
    private JLabel statusLabel;
    private JTextField searchField;

    /**
     * allEntries holds every entry last passed to setEntries; visibleEntries is the filtered
     * subset that the table model, the status line and selection lookups all index.
     */
    private final List<ArchiveEntry> allEntries     = new ArrayList<>();
    private final List<ArchiveEntry> visibleEntries = new ArrayList<>();

    /**
     * Inside this class the simple name ActionListener means this interface, which is why the menu
     * item below names java.awt.event.ActionListener in full.
     */
    public interface ActionListener {
        void onExtractSelected(List<ArchiveEntry> entries);
        void onViewFile(ArchiveEntry entry);
    }

    /**
     * Stays null until setActionListener is called; every callback site checks for null first.
     */
    private ActionListener actionListener;

    public ArchiveTablePanel() {
        super(new BorderLayout());
        setBackground(Theme.BG_PANEL);
        buildUI();
    }

    private void buildUI() {
        // Barre de recherche
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        toolbar.setBackground(Theme.BG_TOOLBAR);
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER));

        JLabel searchLabel = new JLabel("Rechercher :");
        searchLabel.setForeground(Theme.TEXT_SECONDARY);
        searchLabel.setFont(Theme.FONT_SMALL);
        searchField = new JTextField(20);
        searchField.setPreferredSize(new Dimension(200, 26));
        // Each insert or removal re-filters, so typing two characters rebuilds visibleEntries
        // twice.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { filterEntries(); }
            @Override public void removeUpdate(DocumentEvent e)  { filterEntries(); }
            @Override public void changedUpdate(DocumentEvent e) { filterEntries(); }
        });

        toolbar.add(searchLabel);
        toolbar.add(searchField);
        add(toolbar, BorderLayout.NORTH);

        // Table
        model = new ArchiveTableModel();
        table = new JTable(model);
        table.setBackground(Theme.BG_TABLE_ROW);
        table.setForeground(Theme.TEXT_PRIMARY);
        table.setSelectionBackground(Theme.BG_TABLE_SEL);
        table.setSelectionForeground(Theme.TEXT_PRIMARY);
        table.setGridColor(Theme.BORDER);
        table.setShowGrid(true);
        table.setRowHeight(22);
        table.setFont(Theme.FONT_UI);
        table.setFillsViewportHeight(true);
        // With the sorter, view row numbers no longer match model rows, so every lookup into
        // visibleEntries goes through convertRowIndexToModel.
        table.setAutoCreateRowSorter(true);

        // Largeurs de colonnes
        TableColumnModel tcm = table.getColumnModel();
        for (int i = 0; i < COL_WIDTHS.length && i < tcm.getColumnCount(); i++) {
            tcm.getColumn(i).setPreferredWidth(COL_WIDTHS[i]);
        }

        // En-tête
        JTableHeader header = table.getTableHeader();
        header.setBackground(Theme.BG_HEADER);
        header.setForeground(Theme.TEXT_SECONDARY);
        header.setFont(Theme.FONT_HEADER);
        header.setReorderingAllowed(true);

        // Renderer cellules
        table.setDefaultRenderer(Object.class, new ArchiveCellRenderer());

        // Double-clic → visualiser
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && actionListener != null) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        int modelRow = table.convertRowIndexToModel(row);
                        // Guards against a stale view row left over after the list shrank.
                        if (modelRow < visibleEntries.size())
                            actionListener.onViewFile(visibleEntries.get(modelRow));
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The popup check runs on both release and press because platforms differ on which
                // of the two is the popup trigger.
                if (e.isPopupTrigger()) showContextMenu(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) showContextMenu(e);
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(Theme.BG_TABLE_ROW);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);

        // Barre de statut
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 3));
        statusBar.setBackground(Theme.BG_DARK);
        statusBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER));

        statusLabel = new JLabel("Prêt");
        statusLabel.setForeground(Theme.TEXT_SECONDARY);
        statusLabel.setFont(Theme.FONT_SMALL);
        statusBar.add(statusLabel);
        add(statusBar, BorderLayout.SOUTH);
    }

    private void showContextMenu(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        // A right-click below the last row selects nothing and opens no menu.
        if (row < 0) return;
        // Replaces any existing selection with the clicked row, so the menu's extract action
        // receives that row.
        table.setRowSelectionInterval(row, row);

        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(Theme.BG_PANEL);

        JMenuItem extract = new JMenuItem("Extraire la sélection...");
        extract.setForeground(Theme.TEXT_PRIMARY);
        extract.setBackground(Theme.BG_PANEL);
        extract.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(ActionEvent ev) {
                if (actionListener != null)
                    actionListener.onExtractSelected(getSelectedEntries());
            }
        });
        menu.add(extract);
        menu.show(table, e.getX(), e.getY());
    }

    // ── Données ──

    private void filterEntries() {
        // Lower-casing both sides makes the match case-insensitive; for example "  TXT " becomes
        // "txt" and matches "readme.txt", while a query of only spaces shows everything.
        String q = searchField.getText().toLowerCase().trim();
        visibleEntries.clear();
        if (q.isEmpty()) {
            visibleEntries.addAll(allEntries);
        } else {
            for (ArchiveEntry e : allEntries)
                if (e.getName().toLowerCase().contains(q) || e.getPath().toLowerCase().contains(q))
                    visibleEntries.add(e);
        }
        // Must come after visibleEntries is rebuilt so the table and its sorter re-read the new
        // rows.
        model.fireTableDataChanged();
        updateStatus();
    }

    public void setEntries(List<ArchiveEntry> entries) {
        allEntries.clear();
        // Copies the element references, so later changes to the caller's list do not alter the
        // panel; the current search text is then applied to the new entries.
        allEntries.addAll(entries);
        filterEntries();
    }

    /**
     * Leaves the search text in place and resets the status to its initial text instead of showing
     * totals.
     */
    public void clearEntries() {
        allEntries.clear();
        visibleEntries.clear();
        model.fireTableDataChanged();
        statusLabel.setText("Prêt");
    }

    private List<ArchiveEntry> getSelectedEntries() {
        List<ArchiveEntry> sel = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            int modelRow = table.convertRowIndexToModel(row);
            if (modelRow < visibleEntries.size()) sel.add(visibleEntries.get(modelRow));
        }
        return sel;
    }

    private void updateStatus() {
        long totalSize = 0, totalComp = 0;
        for (ArchiveEntry e : visibleEntries) {
            totalSize += e.getSize();
            totalComp += e.getCompressedSize();
        }
        // Integer arithmetic truncates: with 1000 bytes compressed to 333, 33300 / 1000 = 33,
        // giving a ratio of 67%; an empty or zero-size set gives 0.
        int ratio = totalSize > 0 ? (int)(100 - totalComp * 100 / totalSize) : 0;
        statusLabel.setText(
            visibleEntries.size() + " fichier(s)  |  " +
            formatSize(totalSize) + "  ->  " + formatSize(totalComp) +
            "  (ratio " + ratio + "%)"
        );
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Uses binary steps, so 1536 becomes "1.5 KB"; String.format uses the default locale, so the
     * decimal mark may be a comma.
     */
    private String formatSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
        return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
    }

    // ── Modèle de table ──

    class ArchiveTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * Pattern gives day/month/year followed by 24-hour time.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        @Override public int getRowCount()    { return visibleEntries.size(); }
        @Override public int getColumnCount() { return COLUMNS.length; }
        @Override public String getColumnName(int col) { return COLUMNS[col]; }
        /**
         * The size, compressed, ratio and date columns hold Sorted cells, so the sorter compares
         * their values; the other columns compare the displayed text.
         */
        @Override public Class<?> getColumnClass(int col) { return col >= 2 && col <= 5 ? Sorted.class : String.class; }

        @Override
        public Object getValueAt(int row, int col) {
            // Returns an empty cell for a row past the end instead of throwing.
            if (row >= visibleEntries.size()) return "";
            ArchiveEntry e = visibleEntries.get(row);
            switch (col) {
                // Files get four spaces in place of the "[D] " marker so names line up.
                case 0: return (e.isDirectory() ? "[D] " : "    ") + e.getName();
                // Uses the text after the last dot, so "a.tar.gz" gives "GZ", "notes" gives
                // "Fichier" and "name." gives an empty type.
                case 1: return e.isDirectory() ? "Dossier" : getExt(e.getName());
                // Directories show blank text but still carry their numeric size for sorting.
                case 2: return new Sorted(e.isDirectory() ? "" : formatSize(e.getSize()), e.getSize());
                case 3: return new Sorted(e.isDirectory() ? "" : formatSize(e.getCompressedSize()), e.getCompressedSize());
                case 4: return new Sorted(e.isDirectory() ? "" : e.getRatio() + "%", e.getRatio());
                // An entry without a date sorts by Long.MIN_VALUE, placing it before every dated
                // entry in ascending order.
                case 5: return e.getLastModified() != null
                    ? new Sorted(sdf.format(e.getLastModified()), e.getLastModified().getTime()) : new Sorted("", Long.MIN_VALUE);
                case 6: return e.getMethod();
                default: return "";
            }
        }

        private String getExt(String name) {
            int i = name.lastIndexOf('.');
            return i >= 0 ? name.substring(i + 1).toUpperCase() : "Fichier";
        }
    }

    /** Cell that shows its text and sorts by its value. */
    static final class Sorted implements Comparable<Sorted> {
        private final String text;
        private final long   value;

        Sorted(String text, long value) { this.text = text; this.value = value; }

        /**
         * Ordering uses only value; two cells with equal values compare as 0 even when their texts
         * differ.
         */
        @Override public int compareTo(Sorted o) { return Long.compare(value, o.value); }
        @Override public String toString()      { return text; }
    }

    // ── Renderer cellules ──

    static class ArchiveCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean sel, boolean focus, int row, int col) {
            // The super call sets the text from value and applies the selection colours, which the
            // striping below overrides only for unselected rows.
            super.getTableCellRendererComponent(table, value, sel, focus, row, col);
            if (!sel) {
                // Here row is a view row, so the stripes follow display order after sorting.
                setBackground(row % 2 == 0 ? Theme.BG_TABLE_ROW : Theme.BG_TABLE_ALT);
                setForeground(Theme.TEXT_PRIMARY);
            }
            // Overwrites whatever border super set, including the focus border, with 6-pixel side
            // padding.
            setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            setFont(Theme.FONT_UI);
            return this;
        }
    }
}
