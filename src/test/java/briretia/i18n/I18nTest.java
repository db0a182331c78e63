/*
 * Checks the shared I18n singleton across language switches. It must start in Français, translate
 * keys with and without a formatted argument, ignore an unknown language name, return an unknown
 * key unchanged, and change the UI font only for the escaped-name language. Because getInstance
 * returns shared state, the test ends by switching back to Français so later code sees the
 * starting language.
 */
package briretia.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class I18nTest {

    @Test
    void frenchAtStartThenEnglishAndUnknownNamesAreIgnored() {
        I18n i18n = I18n.getInstance();
        assertTrue(I18n.LANGUAGES.containsKey("English"));
        assertEquals("Français", i18n.getCurrentLanguage());
        assertEquals("BrireTia", i18n.t("app_title"));
        assertEquals("Quitter", i18n.t("menu_quit"));
        assertEquals("Le fichier a.zip n'est pas une archive valide.", i18n.t("dialog_error_invalid_pdf", "a.zip"));

        i18n.setLanguage("English");
        assertEquals("GBR", i18n.getCurrentLanguageCode());
        assertEquals("Quit", i18n.t("menu_quit"));
        assertEquals("Loading a.zip...", i18n.t("status_loading", "a.zip"));

        // Klingon is not a key of LANGUAGES, so the call leaves English active instead of failing.
        i18n.setLanguage("Klingon");
        assertEquals("English", i18n.getCurrentLanguage());
        assertEquals("Quit", i18n.t("menu_quit"));
        assertEquals("no_such_key", i18n.t("no_such_key"));

        Font base = new Font(Font.SERIF, Font.BOLD, 13);
        // With English active, getUIFont returns the very same Font object, not a new one.
        assertSame(base, i18n.getUIFont(base));
        i18n.setLanguage("\uD55C\uAD6D\uC5B4");
        Font korean = i18n.getUIFont(base);
        assertNotEquals(Font.SERIF, korean.getFamily());
        assertEquals(13, korean.getSize());
        assertEquals(korean.getFamily(), I18n.getKoreanAwareFont("\uD55C\uAD6D\uC5B4", base).getFamily());

        i18n.setLanguage("Français");
        assertEquals("Quitter", i18n.t("menu_quit"));
    }
}
