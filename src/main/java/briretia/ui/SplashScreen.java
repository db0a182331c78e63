package briretia.ui;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Splash screen displayed for 3 seconds.
 * <p>The window is built and shown synchronously on the EDT.
 */
public class SplashScreen extends JWindow {

    private static final int DURATION_MS = 3000;

    private SplashScreen() {
        URL imgUrl = getClass().getResource("/Images/splashimage.gif");
        // Without the image the window is never packed and keeps zero width, which showAndWait()
        // uses to skip showing it.
        if (imgUrl == null) return;

        ImageIcon icon = new ImageIcon(imgUrl);
        JLabel imgLabel = new JLabel(icon);
        imgLabel.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
        setContentPane(imgLabel);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /**
     * Displays the splash screen for {@value #DURATION_MS} ms, then disposes it.
     * Blocks the calling thread for the duration.
     * The window is created and shown synchronously on the EDT so it appears
     * before the caller continues.
     */
    public static void showAndWait() {
        // The one-element array lets the Runnable hand the instance back, since captured locals
        // must be final.
        final SplashScreen[] ref = new SplashScreen[1];
        try {
            // Blocks until the window is built and shown. If the call fails, no splash is shown
            // and the method returns at once.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ref[0] = new SplashScreen();
                    if (ref[0].getWidth() > 0) {
                        ref[0].setVisible(true);
                    }
                }
            });
        } catch (Exception ex) {
            return;
        }

        try { Thread.sleep(DURATION_MS); } catch (InterruptedException e) { /* ignored */ }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ref[0].setVisible(false);
                ref[0].dispose();
            }
        });
        // Short pause so the posted hide and dispose usually run before the caller continues.
        try { Thread.sleep(80); } catch (InterruptedException e) { /* ignored */ }
    }
}
