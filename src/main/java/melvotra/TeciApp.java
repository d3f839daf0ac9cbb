/*
 * Starts the program. main installs the crash catcher, then builds TeciApp on the Swing event
 * thread and shows its frame. The constructor adds a status bar that shares one guiStatusMessage
 * with the ModelView, which createView places in the frame's centre and makes the active view.
 * createView casts the document to TeciDoc, which is what createDocument makes.
 */
package melvotra;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import melvotra.gui.Application;
import melvotra.gui.ContextMenu;
import melvotra.gui.CrashCatcher;
import melvotra.gui.Document;
import melvotra.gui.ICrashHandler;
import melvotra.gui.guiFrame;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;

/**
 * The program's start: preferences, the main window with its menu bar and
 * status bar, and the crash catcher.
 */
public class TeciApp extends Application {
    /**
     * Used as the Application name, for the crash catcher and for the preferences filename.
     */
    private static final String APP_NAME = "Teci";
    private static final String VERSION = "1.0";

    private final guiStatusMessage d_status = new guiStatusMessage();

    public TeciApp(String[] args) {
        super(APP_NAME, args);
        guiStatusBar statusBar = new guiStatusBar();
        statusBar.setStatusMessage(d_status);
        getMainFrame().getContentPane().add(statusBar, BorderLayout.SOUTH);
        createView(getDocument());
        d_status.setMessage(Intl.intl("Ready"));
    }

    public static void main(String[] args) throws Exception {
        // Installed before any window is built.
        CrashCatcher.install(APP_NAME, VERSION, new CrashHandler());
        // invokeAndWait builds and shows the frame on the event dispatch thread while main waits;
        // a failure there comes back wrapped in an InvocationTargetException.
        EventQueue.invokeAndWait(() -> new TeciApp(args).getMainFrame().setVisible(true));
    }

    @Override
    protected void loadLibraries() {
        // Two native libraries loaded by name; TeighaJni in the import command is one user.
        loadLib("teigha");
        loadLib("nb3d");
    }

    @Override
    public Document createDocument() {
        return new TeciDoc();
    }

    /** The main window shows the document in a 3D view with its tools. */
    @Override
    public void createView(Document document) {
        ModelView view = new ModelView((TeciDoc) document, d_status);
        getMainFrame().getContentPane().add(view.getComponent(), BorderLayout.CENTER);
        ((guiFrame) getMainFrame()).setView(view);
        setActiveView(view);
    }

    /** The install folder holds the program's lib folder. */
    @Override
    public boolean isInstallFolder(File folder) {
        // A folder counts as the install folder when it holds a lib directory.
        return new File(folder, "lib").isDirectory();
    }

    @Override
    public JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(Intl.intl("File"));
        fileMenu.add(ContextMenu.createMenuItem(new ImportCadCmd()));
        // The quit command is fetched by its name from the Application's commands.
        fileMenu.add(ContextMenu.createMenuItem(getCommand(APP_QUIT_CMD.name())));
        menuBar.add(fileMenu);
        JMenu viewMenu = new JMenu(Intl.intl("View"));
        viewMenu.add(ContextMenu.createMenuItem(ModelView.BG_IMAGE_CMD));
        menuBar.add(viewMenu);
        return menuBar;
    }

    private static class CrashHandler implements ICrashHandler {
        @Override
        public void cleanup(Application app, List<String> extraInfo) {
            // Crash reports gain the path of the preferences file.
            extraInfo.add(Intl.intl("Preferences") + ": " + getPrefsFilename(APP_NAME));
        }

        @Override
        public String getLogFileDir() {
            return null;
        }
    }
}
