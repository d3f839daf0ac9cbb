package melvotra.license;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import melvotra.gui.Application;
import melvotra.gui.GuiTestSupport;

/**
 * For the licence tests: an application that does not end the test run, the CrypKey licence
 * manager, and finding, pressing and reading the dialogs (over GuiTestSupport).
 */
public class DialogDriver extends GuiTestSupport {
    /** An application that records quit() instead of ending the test run. */
    public static class App extends Application {
        /**
         * Set by quit() on whatever thread calls it and read by the test thread, so it is
         * volatile.
         */
        public volatile boolean d_quitCalled;

        public App() {
            super("LicenceTest", ".", new JFrame());
        }

        @Override
        protected void loadLibraries() {
            loadLib("crypkey");
        }

        @Override
        public boolean isInstallFolder(File folder) {
            return false;
        }

        @Override
        public void quit(boolean checkSave) {
            d_quitCalled = true;
        }
    }

    private static App s_app;
    private static LicenseManager s_ck;

    /** The application, made anew if another test has made one since. */
    public static synchronized App app() {
        // A new App is made whenever Application.getApp() no longer returns this one, for example
        // after another test built its own application.
        if (s_app == null || Application.getApp() != s_app) {
            s_app = new App();
        }
        // Every caller starts with no quit recorded, so a test sees only quits made during its own
        // run.
        s_app.d_quitCalled = false;
        return s_app;
    }

    /** The CrypKey licence manager, initialized for PetraSim, with the application around it. */
    public static synchronized LicenseManager crypKey() {
        if (s_ck == null) {
            // The native crypkey library is loaded through the application before the manager is
            // built.
            app().loadLibraries();
            s_ck = new LicenseManager();
            if (s_ck.initCrypkey("petrasim.key", "PetraSim", "PetraSim", 0, 1) != LicenseManager.INIT_OK) {
                throw new IllegalStateException("CrypKey did not initialize");
            }
        }
        return s_ck;
    }

    /** Wait for a showing dialog with this title other than the given ones. */
    public static Window waitFor(String title, Window... not) throws InterruptedException {
        // The excluded windows let a test wait for a second dialog that has the same title as one
        // already showing.
        Window w = waitForWindow(x -> x instanceof Dialog && title.equals(((Dialog)x).getTitle()) &&
            !Arrays.asList(not).contains(x));
        // Gives the just-shown dialog 100 ms before anything in it is pressed or read.
        Thread.sleep(100);
        return w;
    }

    /** Press the button with this text, later (it may open a modal dialog). */
    public static void click(Window w, String text) {
        click(button(w, text));
    }

    public static void close(Window w) {
        // Posted to the event queue, as the title-bar close would be, so the call returns at once.
        EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    public static void waitGone(Window w) throws InterruptedException {
        // Gives up after 200 × 50 ms = 10 s without failing; the caller's later checks catch a
        // window that is still showing.
        for (int i = 0; i < 200 && w.isShowing(); i++) {
            Thread.sleep(50);
        }
    }

    /** All the text the window shows in labels and text components. */
    public static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && ((JLabel)child).getText() != null) {
                sb.append(((JLabel)child).getText()).append('\n');
            } else if (child instanceof JTextComponent) {
                sb.append(((JTextComponent)child).getText()).append('\n');
            }
            // Swing labels and text components are Containers as well, so the walk also descends
            // into them.
            if (child instanceof Container) {
                sb.append(text((Container)child));
            }
        }
        return sb.toString();
    }
}
