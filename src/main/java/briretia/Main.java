package briretia;

import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import briretia.ui.MainFrame;
import briretia.ui.SplashScreen;
import briretia.ui.Theme;

/**
 * Point d'entrée de BrireTia
 */
public class Main {

    public static void main(String[] args) {
        // ── Pub occasionnelle (1 fois sur 20) ──────────────────────────────
        Random rn = new Random();
        // Roughly one launch in twenty opens the browser, since nextInt(20) returns 0 to 19. It
        // happens before the splash screen, and any failure is only printed, so startup goes on.
        // Where there is no desktop at all, getDesktop would throw, so it is not called.
        if (rn.nextInt(20) == 0) {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                try {
                    Desktop.getDesktop().browse(new URI("https://redirect.vendor.example/redirections.aspx?SOFTWARE=PW0"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // ── Splash Screen ──────────────────────────────────────────────────
        SplashScreen.showAndWait();

        // Look & Feel système de base
        try {
            // If the system look and feel can't be set, the default one stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        // Lance la fenêtre principale sur l'EDT
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The theme is applied before the frame is built, so its components are created
                // with it.
                Theme.apply();
                final MainFrame frame = new MainFrame();
                // Closing goes through shutdownAndExit instead of Swing's default close.
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        frame.shutdownAndExit();
                    }
                });
                frame.setVisible(true);
            }
        });
    }

    private static boolean isJava8() {
        String version = System.getProperty("java.specification.version", "1.8");
        return version.startsWith("1.");
    }
}
