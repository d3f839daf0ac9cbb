package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A borderless window showing an image while the program starts.
 */
public class SplashScreen {
    private JWindow d_window;

    /** Shows the image at url in the middle of the screen. */
    public SplashScreen(URL url) {
        SwingUtilities.invokeLater(() -> {
            d_window = new JWindow();
            JLabel label = new JLabel(new ImageIcon(url));
            label.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            d_window.getContentPane().add(label, BorderLayout.CENTER);
            d_window.pack();
            d_window.setLocationRelativeTo(null);
            d_window.setVisible(true);
        });
    }

    public void hideSplash() {
        SwingUtilities.invokeLater(() -> {
            if (d_window != null) {
                d_window.dispose();
                d_window = null;
            }
        });
    }
}
