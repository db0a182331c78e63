/*
 * Collects components of one type by a recursive depth-first walk, listing each component before
 * its own descendants, so tests can pick them by index.
 */
package briretia.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/** Looks up the components of a panel built headless, in layout order. */
final class Find {

    private Find() {}

    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText())) return b;
        // Thrown as AssertionError so a missing label fails the test and names the text looked
        // for.
        throw new AssertionError("no button " + text);
    }
}
