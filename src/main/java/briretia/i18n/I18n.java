/*
 * Loads UI strings and the list of selectable languages from XML records, and serves them to the
 * rest of the program through one lazily created shared instance. At class load, LANGUAGES is
 * filled from LANGUAGES.XML or from a built-in table, mapping display names to codes. setLanguage
 * looks a name up there and reloads the translation map from the matching TRANSLATIONS file, where
 * each record's numeric TRA_INDEX is turned into a string key through INDEX_TO_KEY. t reads that
 * map, and the font helpers swap in a Korean-capable family only when the active or given language
 * equals KOREAN. Both XML readers try the classpath first, then a path relative to the working
 * directory.
 */
package briretia.i18n;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * UI language manager.
 *
 * Translation XMLs (TRANSLATIONS_<CODE>.XML) are loaded from the classpath
 * by language code, falling back to the XML/ directory on the filesystem.
 *
 * Usage:
 *   I18n i18n = I18n.getInstance();
 *   i18n.setLanguage("English");
 *   String s = i18n.t("app_title");
 */
public class I18n {

    /**
     * Created on the first getInstance call; the constructor loads the FRA file, so t returns text
     * before setLanguage is ever called.
     */
    private static I18n instance;

    /** Display name → language code (for TRANSLATIONS_<CODE>.XML resource lookup). */
    public static final Map<String, String> LANGUAGES = new LinkedHashMap<>();

    static {
        // Static initializers run in textual order, so this runs after LANGUAGES is assigned and
        // the map exists when loadLanguages fills it; moved above that declaration, LANGUAGES
        // would still be null here. It touches neither INDEX_TO_KEY nor KOREAN, which are not yet
        // set when it runs.
        loadLanguages();
    }

    /**
     * Hardcoded keys indexed by TRA_INDEX.
     * Index 0 is unused; index N corresponds to TRA_INDEX="N" in the XML.
     */
    private static final String[] INDEX_TO_KEY = {
        /*  0 */ null,
        /*  1 */ "app_title",
        /*  2 */ "app_logo",
        /*  3 */ "no_document",
        /*  4 */ "status_ready",
        /*  5 */ "statusbar_help",
        /*  6 */ "tooltip_open",
        /*  7 */ "tooltip_print",
        /*  8 */ "tooltip_first_page",
        /*  9 */ "tooltip_prev_page",
        /* 10 */ "tooltip_next_page",
        /* 11 */ "tooltip_last_page",
        /* 12 */ "tooltip_zoom_out",
        /* 13 */ "tooltip_zoom_in",
        /* 14 */ "tooltip_fullscreen",
        /* 15 */ "tooltip_rotate_left",
        /* 16 */ "tooltip_rotate_right",
        /* 17 */ "tooltip_search",
        /* 18 */ "tooltip_thumbnails",
        /* 19 */ "tooltip_bookmarks",
        /* 20 */ "zoom_fit_page",
        /* 21 */ "zoom_fit_width",
        /* 22 */ "tab_thumbnails",
        /* 23 */ "tab_bookmarks",
        /* 24 */ "menu_file",
        /* 25 */ "menu_open",
        /* 26 */ "menu_print",
        /* 27 */ "menu_quit",
        /* 28 */ "menu_view",
        /* 29 */ "menu_zoom_in",
        /* 30 */ "menu_zoom_out",
        /* 31 */ "menu_actual_size",
        /* 32 */ "menu_fit_page",
        /* 33 */ "menu_fit_width",
        /* 34 */ "menu_rotate_left",
        /* 35 */ "menu_rotate_right",
        /* 36 */ "menu_fullscreen",
        /* 37 */ "menu_navigate",
        /* 38 */ "menu_first_page",
        /* 39 */ "menu_prev_page",
        /* 40 */ "menu_next_page",
        /* 41 */ "menu_last_page",
        /* 42 */ "menu_goto_page",
        /* 43 */ "menu_tools",
        /* 44 */ "menu_search",
        /* 45 */ "menu_help",
        /* 46 */ "menu_about",
        /* 47 */ "menu_language",
        /* 48 */ "dialog_open_title",
        /* 49 */ "dialog_open_filter",
        /* 50 */ "dialog_error_title",
        /* 51 */ "dialog_error_invalid_pdf",
        /* 52 */ "dialog_error_open",
        /* 53 */ "dialog_error_open_title",
        /* 54 */ "dialog_goto_msg",
        /* 55 */ "dialog_goto_title",
        /* 56 */ "dialog_no_doc_msg",
        /* 57 */ "dialog_no_doc_title",
        /* 58 */ "status_loading",
        /* 59 */ "status_ready_pages",
        /* 60 */ "status_error",
        /* 61 */ "status_page",
        /* 62 */ "status_result",
        /* 63 */ "search_label",
        /* 64 */ "search_prev",
        /* 65 */ "search_next",
        /* 66 */ "search_prev_tip",
        /* 67 */ "search_next_tip",
        /* 68 */ "search_close_tip",
        /* 69 */ "search_no_result",
        /* 70 */ "bookmark_none",
        /* 71 */ "about_title",
        /* 72 */ "about_text",
        /* 73 */ "about_close",
        /* 74 */ "about_generated_with_claude",
        /* 75 */ "about_claude_tagline",
        /* 76 */ "menu_online_help",
        /* 77 */ "menu_forum",
        /* 78 */ "menu_tutorials",
    };

    /**
     * Compared with equals against display names, so it must match the LANGUAGES key for Korean
     * exactly, or isKorean and the font helpers never switch fonts.
     */
    private static final String KOREAN = "\uD55C\uAD6D\uC5B4"; // 한국어

    /**
     * Font families to try for Korean glyphs, in order of preference.
     */
    private static final String[] KOREAN_FONT_CANDIDATES = {
        "Noto Sans CJK KR",
        "Noto Sans KR",
        "Malgun Gothic",
        "Apple SD Gothic Neo",
        "NanumGothic",
        "UnDotum",
        "Dialog"
    };

    /**
     * Key to text for the active language only; load clears it first, so a key absent from the
     * current file falls back to the key itself in t.
     */
    private final Map<String, String> translations = new HashMap<>();
    /**
     * Initial display name paired with the FRA file loaded in the constructor;
     * getCurrentLanguageCode falls back to FRA if this name is not a LANGUAGES key.
     */
    private String currentLanguage = "Français";
    /**
     * Static cache shared by every call to resolveKoreanFontFamily; null means not resolved yet.
     */
    private static String koreanFontFamily = null;

    private I18n() {
        load("FRA");
    }

    /**
     * The first caller builds the instance, which triggers the FRA load.
     */
    public static I18n getInstance() {
        if (instance == null) instance = new I18n();
        return instance;
    }

    /**
     * Return {@code base} unchanged for languages other than Korean; switch to a
     * Korean-capable font family when {@code language} is Korean. The size and
     * style from {@code base} are preserved.
     */
    public static Font getKoreanAwareFont(String language, Font base) {
        // Checks the language passed in, not currentLanguage, unlike getUIFont.
        if (KOREAN.equals(language)) {
            return new Font(resolveKoreanFontFamily(), base.getStyle(), base.getSize());
        }
        return base;
    }

    /** Set active language by display name (must exist in LANGUAGES). */
    public void setLanguage(String displayName) {
        // An unknown or null name gives null here, leaving both the translations and
        // currentLanguage unchanged.
        String code = LANGUAGES.get(displayName);
        if (code != null) {
            // The load runs before the name is recorded; if the file for a known code is missing
            // or fails to parse, translations end up empty yet currentLanguage still changes, so t
            // returns raw keys.
            load(code);
            currentLanguage = displayName;
        }
    }

    public String getCurrentLanguage() { return currentLanguage; }

    /** Return the current language's code (e.g. "FRA"), or "FRA" if unknown. */
    public String getCurrentLanguageCode() {
        // LANGUAGES may come from the XML file, so a currentLanguage not listed there yields FRA.
        String code = LANGUAGES.get(currentLanguage);
        return code != null ? code : "FRA";
    }

    public boolean isKorean() { return KOREAN.equals(currentLanguage); }

    /** Translate a key, with optional MessageFormat arguments. */
    public String t(String key, Object... args) {
        // A missing key returns the key itself; for example, t("menu_file") yields "menu_file"
        // when no record had TRA_INDEX 24.
        String value = translations.getOrDefault(key, key);
        if (args.length > 0) {
            // MessageFormat treats {n} as argument slots and single quotes as escapes; a malformed
            // pattern throws IllegalArgumentException, caught so the unformatted text is returned.
            // Example: stored text "Page {0} of {1}" with arguments 3 and 10 gives "Page 3 of 10".
            try { value = MessageFormat.format(value, args); }
            catch (Exception ignored) { /* fall back to raw value */ }
        }
        return value;
    }

    /**
     * Return {@code base} unchanged for languages other than Korean; return a font
     * derived from a Korean-capable family for Korean.
     */
    public Font getUIFont(Font base) {
        // Same family swap as getKoreanAwareFont, but keyed on the active language.
        if (!isKorean()) return base;
        return new Font(resolveKoreanFontFamily(), base.getStyle(), base.getSize());
    }

    /** Convenience: equivalent to {@code getUIFont(new Font(family, style, size))}. */
    public Font getUIFont(String family, int style, int size) {
        // The base font is built first so its style and size carry over when the Korean family
        // replaces the family.
        return getUIFont(new Font(family, style, size));
    }

    /**
     * Return the family name of the first candidate font that the current JVM
     * can actually resolve, or "SansSerif" if none of them are present. The
     * result is cached after the first call.
     */
    private static String resolveKoreanFontFamily() {
        // Once a result is cached, including the SansSerif fallback, the installed font list is
        // never scanned again.
        if (koreanFontFamily != null) return koreanFontFamily;
        // A set gives quick lookups while walking the candidates; names must match installed
        // family names exactly, case included.
        Set<String> available = new HashSet<>(Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        // Candidates are tried in array order, so the first installed one wins even if later ones
        // are also present.
        for (String candidate : KOREAN_FONT_CANDIDATES) {
            if (available.contains(candidate)) {
                koreanFontFamily = candidate;
                System.out.println("I18n: Korean font resolved to \"" + candidate + "\"");
                return koreanFontFamily;
            }
        }
        // Reached only when no candidate is installed.
        koreanFontFamily = "SansSerif";
        System.err.println("I18n: no dedicated Korean font found, falling back to SansSerif");
        return koreanFontFamily;
    }

    /** Load translations for the given language code, replacing whatever was loaded before. */
    private void load(String code) {
        // Cleared before the file is even located, so any failure below leaves an empty map rather
        // than the previous language's text.
        translations.clear();
        // The code is inserted verbatim, e.g. GBR gives /XML/TRANSLATIONS_GBR.XML; the leading
        // slash makes the lookup start at the classpath root rather than this package.
        String resourcePath = "/XML/TRANSLATIONS_" + code + ".XML";
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            // Fallback to filesystem
            if (is == null) {
                // Relative path, resolved against the process working directory.
                File f = new File("XML/TRANSLATIONS_" + code + ".XML");
                if (f.exists()) is = new FileInputStream(f);
            }
            if (is == null) {
                System.err.println("I18n: resource not found: " + resourcePath);
                return;
            }

            // setFeature throws ParserConfigurationException if the parser implementation lacks a
            // feature; the outer catch then logs and leaves the map empty.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            // The tag lookup searches the whole tree, so RECORD elements at any depth are read in
            // document order; a later record with the same TRA_INDEX overwrites an earlier one.
            NodeList records = doc.getElementsByTagName("RECORD");
            for (int i = 0; i < records.getLength(); i++) {
                Element rec = (Element) records.item(i);
                NodeList idxNodes  = rec.getElementsByTagName("TRA_INDEX");
                NodeList textNodes = rec.getElementsByTagName("TRA_TEXTE");
                if (idxNodes.getLength() > 0 && textNodes.getLength() > 0) {
                    // Only the first TRA_INDEX and TRA_TEXTE inside each record are used; records
                    // lacking either are skipped without a message.
                    String idxStr = idxNodes.item(0).getTextContent().trim();
                    String text   = textNodes.item(0).getTextContent().trim();
                    try {
                        int idx = Integer.parseInt(idxStr);
                        // The valid range is 1 to INDEX_TO_KEY.length - 1, that is 1 to 78;
                        // TRA_INDEX 0 or 79 is reported as out of range, while 12 maps to
                        // tooltip_zoom_out.
                        if (idx >= 1 && idx < INDEX_TO_KEY.length) {
                            String key = INDEX_TO_KEY[idx];
                            if (key != null) translations.put(key, text);
                        } else {
                            System.err.println("I18n: TRA_INDEX " + idx + " out of range in " + code);
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("I18n: invalid TRA_INDEX \"" + idxStr + "\" in " + code);
                    }
                }
            }
            is.close();
        } catch (Exception e) {
            System.err.println("I18n: failed to load " + code + ": " + e.getMessage());
        }
    }

    /** Populate LANGUAGES from XML/LANGUAGES.XML. */
    private static void loadLanguages() {
        String resourcePath = "/XML/LANGUAGES.XML";
        try {
            InputStream is = I18n.class.getResourceAsStream(resourcePath);
            if (is == null) {
                File f = new File("XML/LANGUAGES.XML");
                if (f.exists()) is = new FileInputStream(f);
            }
            if (is == null) {
                System.err.println("I18n: LANGUAGES.XML not found, using defaults");
                loadDefaultLanguages();
                return;
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList records = doc.getElementsByTagName("RECORD");
            // The TreeMap orders rows by LAN_INDEX, so LANGUAGES gets ascending-index order
            // whatever the file order; a repeated index keeps only the last row.
            Map<Integer, String[]> byIndex = new TreeMap<>();
            for (int i = 0; i < records.getLength(); i++) {
                Element rec = (Element) records.item(i);
                String idxStr  = getText(rec, "LAN_INDEX");
                String code    = getText(rec, "LAN_CODE");
                String country = getText(rec, "LAN_COUNTRY");
                // getText returns an empty string for a missing tag, so rows lacking any of the
                // three fields are dropped; non-numeric indexes are dropped below.
                if (idxStr.isEmpty() || code.isEmpty() || country.isEmpty()) continue;
                try {
                    int idx = Integer.parseInt(idxStr);
                    byIndex.put(idx, new String[]{ country, code });
                } catch (NumberFormatException ignored) { /* skip bad row */ }
            }
            for (String[] entry : byIndex.values()) {
                // The country text becomes the display-name key and the code its value; if two
                // rows share a country, the later code replaces the earlier one while
                // LinkedHashMap keeps the first position.
                LANGUAGES.put(entry[0], entry[1]);
            }
            is.close();
            System.out.println("I18n: loaded " + LANGUAGES.size() + " languages from LANGUAGES.XML");
        } catch (Exception e) {
            System.err.println("I18n: failed to load LANGUAGES.XML: " + e.getMessage());
            // Parse and setFeature failures end here, so LANGUAGES still gets the built-in table.
            loadDefaultLanguages();
        }
    }

    /**
     * Built-in display-name-to-code table used when LANGUAGES.XML is absent or unreadable; the
     * insertion order here is the order LANGUAGES iterates.
     */
    private static void loadDefaultLanguages() {
        LANGUAGES.put("Deutsch",     "DEU");
        LANGUAGES.put("Español",   "ESP");
        LANGUAGES.put("Français",  "FRA");
        LANGUAGES.put("English",   "GBR");
        LANGUAGES.put("Italiano",  "ITA");
        LANGUAGES.put("Nederlands","NEE");
        LANGUAGES.put("Polski",    "POL");
        LANGUAGES.put("Português", "POR");
        LANGUAGES.put("العربية",   "ARA");
        LANGUAGES.put("中文",      "CHI");
        LANGUAGES.put("日本語",    "JAP");
        LANGUAGES.put("Русский",   "RUS");
        LANGUAGES.put("Svenska",   "SUE");
        LANGUAGES.put("Ελληνικά", "GRE");
        LANGUAGES.put("한국어",    "COR");
    }

    /**
     * Only the first matching descendant counts, trimmed; the empty string stands for a missing
     * tag and is what the caller tests.
     */
    private static String getText(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
    }
}
