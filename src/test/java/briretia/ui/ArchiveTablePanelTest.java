/*
 * Verifies that the archive table's size and date columns sort by the underlying numbers and
 * times, using two entries whose display text would order them the other way.
 */
package briretia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.GregorianCalendar;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import briretia.core.ArchiveEntry;

class ArchiveTablePanelTest {

    @Test
    void sizeAndDateColumnsSortByValueNotByText() {
        ArchiveTablePanel panel = new ArchiveTablePanel();
        // As text, "10.0 KB" comes before "9 B", and "01/02/2025" before "02/01/2025".
        panel.setEntries(Arrays.asList(
            new ArchiveEntry("gros.bin", "", 10240, 10240, new GregorianCalendar(2025, 0, 2).getTime(), false, "Store"),
            new ArchiveEntry("petit.txt", "", 9, 9, new GregorianCalendar(2025, 1, 1).getTime(), false, "Store")));
        JTable table = Find.all(panel, JTable.class).get(0);

        // The first toggle on a column sorts ascending, so the 9-byte entry leads; names carry a
        // four-space prefix in column 0.
        table.getRowSorter().toggleSortOrder(2);
        assertEquals("    petit.txt", table.getValueAt(0, 0));
        // Column 5 also starts ascending; GregorianCalendar months are zero-based, so gros.bin
        // holds the earlier time.
        table.getRowSorter().toggleSortOrder(5);
        assertEquals("    gros.bin", table.getValueAt(0, 0));
    }
}
