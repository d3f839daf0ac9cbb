/*
 * Sets up and runs a Swing desktop application held as one process-wide instance. The full
 * constructor reads saved properties, overlays command-line -D settings, may apply safe-mode
 * settings and show a splash screen, picks a look and feel, asks the subclass for libraries and a
 * document, and then builds the main frame, whose size and position come from the stored
 * properties. Frames, commands and the active view are tracked so that static commands and
 * wait-cursor calls can reach every window. Quitting writes the frame geometry and all properties
 * to a per-user file before the VM exits.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import melvotra.Intl;
import melvotra.util.TeciProps;

public abstract class Application {
    
	/**
	 * Only the presence of this key is tested, so a bare -DSafeMode argument, stored with an empty
	 * value, is enough to turn safe mode on.
	 */
	public static final String PROP_SAFEMODE = "SafeMode";
	public static final TeciProps.Prop<Boolean> PROP_SHOWSPLASH = new TeciProps.Prop<>("ShowSplash", true);
	
    /**
     * A default of -1 makes loadFrameProps treat the size as unsaved and fall back to ratio
     * sizing; any non-positive stored value has the same effect.
     */
    public static final TeciProps.Prop<Integer> PROP_SIZE_WIDTH = new TeciProps.Prop<>("Application.size.width", -1);
    public static final TeciProps.Prop<Integer> PROP_SIZE_HEIGHT = new TeciProps.Prop<>("Application.size.height", -1);
    /**
     * Declared with a type but no default, so a missing offset reads as null and loadFrameProps
     * centres the frame instead.
     */
    public static final TeciProps.Prop<Integer> PROP_OFFSET_X = new TeciProps.Prop<>("Application.offset.x", Integer.class);
    public static final TeciProps.Prop<Integer> PROP_OFFSET_Y = new TeciProps.Prop<>("Application.offset.y", Integer.class);
    public static final TeciProps.Prop<Integer> PROP_EXTENDED_STATE = new TeciProps.Prop<>("Application.extendedState", JFrame.NORMAL);
    
    
    /**
     * Shared command instances are created once when the class loads; they reach the running
     * application through getApp().
     */
    public static final CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD = new CloseAllFramesCmd();
    public static final AppQuitCommand APP_QUIT_CMD = new AppQuitCommand();
    public static final OptionsCmd OPTIONS_CMD = new OptionsCmd();
    
    /** The application window is initially sized to this ratio of the virtual desktop. */
    public static final double MAIN_FRAME_RATIO = 0.7;

    /**
     * Captured once at class initialisation from the default screen device.
     */
    private static final GraphicsConfiguration s_defGC = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    /**
     * Every constructor overwrites this, so getApp() returns the most recently constructed
     * application.
     */
    private static Application s_theApp;

    private String d_installDir;
    protected TeciProps d_props;
    private JFrame d_mainFrame;
    private String d_appName;
    protected Document d_document;
    private View d_activeView;
    /**
     * Starts with just the quit command; addEditor and addCommand replace the whole array rather
     * than changing it in place.
     */
    private Command[] d_commands = {APP_QUIT_CMD};
    /**
     * Every registered window, main frame included; getWaitMgrs also locks the Vector for its
     * whole loop.
     */
    private Vector<JFrame> d_frameList = new Vector<JFrame>();

    private SplashScreen d_splash;
    private final boolean d_safeMode;
    
    /**
     * Lightweight constructor: it adopts the caller's frame as the main frame and starts from an
     * empty property set. It reads no preferences, shows no splash, sets no look and feel and
     * creates no document.
     */
    public Application(String name, String installDir, JFrame frame) {
        s_theApp = this;
        d_installDir = installDir;
        d_mainFrame = frame;
        d_appName = name;
        d_frameList.add(frame);
        d_safeMode = false;
        d_props = new TeciProps();
     }
    
    public Application(String name, String[] args) {
    	this(name, args, null);
    }
    
    /**
     * Order matters: preferences must be loaded before the command-line overlay writes into
     * d_props and before the safe-mode and splash checks read it, and the window listener can only
     * be attached once createDefaultFrame has set d_mainFrame.
     */
    public Application(String name, String[] args, URL splashURL) {
        // Store reference to ourselves
        s_theApp = this;
        d_appName = name;
        d_installDir = null;

        // Get the user's preferences
        readPreferences();

        // Augment the preferences with command line args
        updatePreferences(args);
        
        // safe mode: drop the flag and apply the safe-mode settings
        d_safeMode = (d_props.getProperty(PROP_SAFEMODE) != null);
        // With -DSafeMode the key is removed again, so it is not written back to the props file
        // when the application quits.
        if (d_safeMode) {
        	System.out.println("Starting in SAFE MODE");
        	d_props.remove(PROP_SAFEMODE);
        	loadSafeModeProps(d_props);
        }
        
        // are we going to show a splash screen?
        Boolean enabled = d_props.getBoolean(PROP_SHOWSPLASH);
        // A splash needs all three: a URL, the ShowSplash preference, and no "nosplash" system
        // property. Safe mode clears ShowSplash just above, so it also suppresses the splash.
        if (splashURL != null && enabled && System.getProperty("nosplash") == null)
        {
            d_splash = new SplashScreen(splashURL);
        }
        else
        {
        	d_splash = null;
        }

        // Load any native libraries here
        loadLibraries();

        // Set the Metal Look and Feel
        MetalLookAndFeel.setCurrentTheme(new guiTheme());
        // On Mac and Windows the system look and feel replaces Metal. Elsewhere, or if loading
        // fails (the error is only printed), the Metal theme set above stays in effect.
        String os = System.getProperty("os.name");
        if (os.startsWith("Mac") || os.startsWith("Windows")) {
            try {
                //The system look-and-feel is called like this:
                String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
                System.out.println("loading custom look and feel: " + lookAndFeel);
                UIManager.setLookAndFeel(lookAndFeel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create the main document (no view)
        d_document = createDocument();

        // Create the main frame
        createDefaultFrame();

        // Hide the splash screen once the main frame has opened
        d_mainFrame.addWindowListener(new WindowAdapter() {
            // The listener removes itself after the first open, so the splash is hidden at most
            // once.
            @Override
            public void windowOpened(WindowEvent e) {
            	if (d_splash != null) {
            		d_splash.hideSplash();
            		d_splash = null;
            	}
                d_mainFrame.removeWindowListener(this);
            }
        });

        // add decimal listener for locale support
        EventQueue.invokeLater(new Runnable() {
			// Runs later on the event thread and installs the replacer on the current keyboard
			// focus manager, so it sees key events for every window.
			@Override public void run() {
		        DecimalReplacer dec = new DecimalReplacer();
		        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dec);
			}
        });
    }
    
    public SplashScreen getSplash() { return d_splash; }
    
    public boolean isSafeMode() { return d_safeMode; }
    
    /**
     * Subclass hook, called after the safe-mode flag is removed and before the splash decision;
     * the base version only disables the splash.
     */
    protected void loadSafeModeProps(TeciProps props) {
    	props.set(PROP_SHOWSPLASH, false);
    }

    /**
     * Called from the full constructor before the look and feel and the document are set up;
     * implementations can use loadLib.
     */
    protected abstract void loadLibraries();

    public static void loadLib(String name) {
    	System.out.print("loading " + name + "...");
    	// If the library cannot be found this throws an UnsatisfiedLinkError, and "done" is never
    	// printed.
    	System.loadLibrary(name);
    	System.out.println("done");
    }

    /**
     * In the full constructor d_mainFrame is still null until the last line here. Closing this
     * frame runs the quit command, which saves preferences and exits.
     */
    private void createDefaultFrame() {
        guiFrame frame = new guiFrame();
        d_frameList.add(frame);

        // Set the freme attributes
        frame.setTitle(d_appName);
        frame.setCloseCommand(APP_QUIT_CMD);

        loadFrameProps(frame);

        // Create the menu bar
        JMenuBar menuBar = createMenuBar();
        frame.setJMenuBar(menuBar);

        // Save the main frame
        d_mainFrame = frame;
    }

    /**
     * Unions the bounds of every configuration on every screen, so two 1920x1080 screens side by
     * side give a region 3840 wide. If the union has zero width or height, the default toolkit's
     * screen size is used instead.
     */
    public static Rectangle getVirtualBounds() {
        Rectangle bounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i=0; i < gc.length; i++) {
                bounds = bounds.union(gc[i].getBounds());
            }
        }
        if (bounds.width == 0 || bounds.height == 0)
        {
        	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        	bounds = new Rectangle(screenSize);
        }
        return bounds;
    }

    /**
     * A stored size is clamped to the virtual desktop: 5000x900 on a 3840x1080 desktop becomes
     * 3840x900. A stored position is then clamped so that the whole frame fits. With a 1920-wide
     * desktop and a 1344-wide frame, maxX is 576, so a stored x of 1000 becomes 576.
     */
    protected void loadFrameProps(guiFrame frame) {
        // Retrieve the props.
    	Integer x = d_props.get(PROP_OFFSET_X);
    	Integer y = d_props.get(PROP_OFFSET_Y);
    	int width = d_props.getInt(PROP_SIZE_WIDTH);
    	int height = d_props.getInt(PROP_SIZE_HEIGHT);
    	int extendedState = d_props.getInt(PROP_EXTENDED_STATE);

        Rectangle vRect = null;
        if (width > 0 && height > 0)
        {
        	vRect = getVirtualBounds();
        	width = Math.min(vRect.width, width);
        	height = Math.min(vRect.height, height);
            // This fallback is reached only when the virtual bounds themselves have a non-positive
            // dimension.
            if (width > 0 && height > 0) {
                frame.setSize(width, height);
            } else
                frame.setSize(MAIN_FRAME_RATIO);
        }
        else
            frame.setSize(MAIN_FRAME_RATIO); // set the default size by ratio of virtual desktop.

        // If either offset is missing, the frame is centred and the other one is ignored.
        if (x == null || y == null)
        {
            frame.center();
        } else {
        	// Reuses the bounds computed during sizing when they exist, to avoid querying the
        	// screens twice.
        	vRect = (null == vRect) ? getVirtualBounds() : vRect;
            int minX = 0;
            int minY = 0;
            // Uses the frame's actual size after setSize, including the ratio-based size, so the
            // clamp covers the whole frame.
            int maxX = vRect.width - frame.getSize().width;
            int maxY = vRect.height - frame.getSize().height;
            
            if (x < minX)
                x = minX;
            else if (x > maxX)
                x = maxX;
            if (y < minY)
                y = minY;
            else if (y > maxY)
                y = maxY;
            
            frame.setLocation(x,y);            
        }
        
        // The saved state comes from the properties, so a frame saved as maximised reopens
        // maximised over the bounds set above.
        frame.setExtendedState(extendedState);
    }

    /**
     * Counterpart of loadFrameProps, using the same keys. Bounds are written only when the frame
     * has recorded some, but the extended state is always written.
     */
    protected void saveFrameProps(guiFrame frame) {
        if (frame == null)
            return;
        
        guiFrame.FrameProps props = frame.getFrameProps();
        
        Rectangle lastBounds = props.lastBounds;
        if (lastBounds != null) {
        	// save the offset of the full screen
            d_props.set(PROP_OFFSET_X, lastBounds.x);
            d_props.set(PROP_OFFSET_Y, lastBounds.y);
            d_props.set(PROP_SIZE_WIDTH, lastBounds.width);
            d_props.set(PROP_SIZE_HEIGHT, lastBounds.height);
        }
        d_props.set(PROP_EXTENDED_STATE, props.lastExtendedState);
    }

    /**
     * Called once from createDefaultFrame; the base version returns an empty bar for subclasses to
     * replace.
     */
    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    public JFrame getMainFrame () {
        return d_mainFrame;
    }

    public String getAppName() {
        return d_appName;
    }

    @Override
    public String toString() {
        return getAppName();
    }

    /**
     * The new frame is registered through addFrame, so it takes part in wait-cursor calls and
     * close-all.
     */
    public guiFrame createFrame() {
        guiFrame frame = new guiFrame();
        addFrame(frame);
        return frame;
    }

    public void addFrame(JFrame frame)
    {
        // Copies the main frame's icons, so it must not be called before the main frame exists.
        frame.setIconImages(d_mainFrame.getIconImages());
        d_frameList.add(frame);
    }

    public void addEditor(Editor editor)
    {
        Command[] cmds = editor.getCommands();
        d_commands = Command.merge(d_commands, cmds);
    }

    /**
     * Builds a new array one element longer; duplicates are not checked, so adding a command twice
     * stores it twice.
     */
    public void addCommand(Command cmd)
    {
        List<Command> tmp = new ArrayList<>(Arrays.asList(d_commands));
        tmp.add(cmd);
        d_commands = tmp.toArray(new Command[tmp.size()]);
    }

    public void loadMenu(String menuFile) {
    }

    public void loadToolbar(String toolFile) {
    }

    public void setActiveView(View view) {
        d_activeView = view;
    }

    public View getActiveView() {
        return d_activeView;
    }

    /**
     * A linear scan by name() that does not stop at a match, so if several commands share a name,
     * the last one wins. A key with no match, or a null key, gives null.
     */
    public Command getCommand(String key) {
        Command rc = null;

        // Search the linear array for find the selected command
        for (int i=0; i < d_commands.length; ++i)
            if ((d_commands[i].name()).equals(key))
                rc = d_commands[i];

        // Return the command
        return rc;
    }

    public void createView(Document document) {
    }
    
    public Document createDocument() {
        return null;
    }
    
    /**
     * Whatever createDocument returned during construction; the base version returns null.
     */
    public Document getDocument() {
        return d_document;
    }

    /**
     * Every error overload ends in error(String, guiError); the title defaults to the application
     * name.
     */
    public void error(String errorstring) {
        this.error(getAppName(), errorstring);
    }
    
    public void error(guiError e) {
        this.error(getAppName(), e);
    }

    public void error(String errorTitle, final String errorString) {
        // Wraps the plain text in an anonymous guiError whose message is that text.
        guiError e = new guiError()
        {
            @Override
            public String getMessage() {
                return errorString;
            }};
        this.error(errorTitle, e);
    }

    /**
     * The dialog always runs on the event thread: directly if the caller is already on it,
     * otherwise through invokeAndWait, which blocks the caller until the dialog is dismissed.
     */
    public void error(final String errorTitle, final guiError e) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(d_mainFrame, e.getMessage(), errorTitle, JOptionPane.ERROR_MESSAGE);
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception ex) {
        }
    }

    public void error(int messageType) {
    }

    /**
     * Final and always throws, so neither callers nor subclasses can use the no-argument form.
     */
    public final void quit() throws Exception {
        throw new Exception("This method is gone. Use the other quit() method now.");
    }
    
    /**
     * Must run on the event thread, which is checked only when assertions are enabled. Preferences
     * are saved first because System.exit does not return.
     */
    public void quit(boolean checkSave) {
        assert EventQueue.isDispatchThread();

        savePreferences();
        System.exit(0);
    }

    /**
     * Null until an Application has been constructed.
     */
    public static Application getApp() {
        return s_theApp;
    }

    public static GraphicsConfiguration getDefaultGraphicsConfiguration() {
        return s_defGC;
    }

    /**
     * Returns a list of WaitCursorMgr objects retrieved from all of the guiFrames
     * managed by this Application.
     */
    public List<WaitCursorMgr> getWaitMgrs() {
        // Builds a snapshot under the lock, so callers iterate without holding it; frames without
        // a wait manager are skipped.
        List<WaitCursorMgr> waitMgrs;
        synchronized (d_frameList) {
            waitMgrs = new ArrayList<>(d_frameList.size());
            for (JFrame f : d_frameList) {
                WaitCursorMgr mgr = guiUtil.getWaitMgr(f);
                if (mgr != null)
                    waitMgrs.add(mgr);
            }
        }
        return waitMgrs;
    }

    /**
     * Works on a snapshot, so frames added while the operation runs are not reached.
     */
    public void performWaitOp(Consumer<WaitCursorMgr> waitOp) {
        getWaitMgrs().stream().forEach(waitOp);
    }

    public void beginWaitCursor() {
        performWaitOp((mgr) -> {
            mgr.beginWaitCursor();
        });
    }

    public void beginWaitCursor(final boolean blockInput) {
        performWaitOp((mgr) -> {
            mgr.beginWaitCursor(blockInput);
        });
    }

    public void beginWaitCursor(final int timeOut) {
        performWaitOp((mgr) -> {
            mgr.beginWaitCursor(timeOut);
        });
    }

    /**
     * Returns false when the component has no wait manager.
     */
    public boolean isInputBlocking(Component guiComp) {
        WaitCursorMgr mgr = guiUtil.getWaitMgr(guiComp);
        return (mgr != null) ? mgr.isInputBlocked() : false;
    }

    public void endWaitCursor() {
        performWaitOp(WaitCursorMgr::endWaitCursor);
    }

    public void removeFrame(JFrame frame) {
        d_frameList.remove(frame);
    }

    /**
     * Returns the first guiFrame showing the active view, or the main frame if none does. When no
     * view is active, a guiFrame whose view is null also matches.
     */
    public JFrame getActiveFrame() {
        for (Iterator<JFrame> iter = d_frameList.iterator(); iter.hasNext();) {
            JFrame jf = iter.next();
            if (jf instanceof guiFrame) {
                guiFrame gf = (guiFrame)jf;
                if (gf.getView() == d_activeView)
                    return gf;
            }
        }

        return d_mainFrame;
    }

    /**
     * The main frame's geometry is copied into d_props first, so the single store below writes
     * both it and every other property. A missing parent folder is created; on failure the error
     * is only printed.
     */
    public void savePreferences() {
        // Save the mainframe and first document if they exist
        if (d_mainFrame instanceof guiFrame)
            saveFrameProps((guiFrame)d_mainFrame);

        // Save some of the application wide props
        String filename = getPropertyFilename();
        try {
            File f = new File(getPropertyFilename()).getParentFile();
            if (!f.exists())
            	if (!f.mkdirs())
            		throw new FileNotFoundException("Unable to create folder: " + f);

            OrderedProperties props = new OrderedProperties(d_props);
            props.store(new FileOutputStream(filename), null);
        } catch (IOException e) {
            System.out.println("Error saving preferences to file: " + filename);
        }
    }

    /**
     * Any IOException, including a missing file on first run, leaves the defaults-only property
     * set in place.
     */
    public void readPreferences() {
        // load the saved settings, falling back to the defaults
    	try {
    		d_props = loadPreferences();
		} catch (IOException e) {
            System.err.println("Error retrieving preferences: " + e.getMessage());
            System.err.println("Using default preferences.");
            d_props = new TeciProps(getDefaultProperties());
		}
    }
    
    /**
     * The defaults from getDefaultProperties are passed in before the file is loaded on top of
     * them.
     */
    protected TeciProps loadPreferences() throws IOException {
        String filename = getPropertyFilename();

        TeciProps props = new TeciProps(getDefaultProperties());
        props.load(new FileInputStream(filename));

        return props;
    }
    
    /**
     * Only -Dkey, -Dkey= and -Dkey=value are honoured: "-DWorkingDir=/tmp" sets WorkingDir, while
     * "-DSafeMode" and "-DSafeMode=" both store an empty value, because split drops trailing empty
     * strings. "-Da=b=c" splits into three parts and is ignored, as are arguments without -D.
     */
    public void updatePreferences(String[] args) {
        // Process the command line arguments here
        for (int i = 0; i < args.length; i++) {
        	String arg = args[i];
        	if (arg.startsWith("-D")) {
        		String[] parts = arg.substring(2).split("=");
        		if (parts.length == 1)
        			d_props.setProperty(parts[0], "");
        		else if (parts.length == 2)
        			d_props.setProperty(parts[0], parts[1]);
        	}
        }
    }
    
    public Properties getDefaultProperties() {
    	return null;
    }

    public String getPreference(String prefName) {
        return d_props.getProperty(prefName);
    }

    /**
     * Returns null both when the preference is missing and when it is not an integer, such as
     * "12a".
     */
    public Integer getIntPreference(String prefName) {
        String str = getPreference(prefName);
        if (str == null)
            return null;

        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * True only for "true" in any letter case; a missing preference gives false.
     */
    public boolean getBooleanPreference(String prefName) {
        String str = getPreference(prefName);
        return Boolean.valueOf(str).booleanValue();
    }
    
    public TeciProps getPrefs() { return d_props; }

    public void setPreference(String prefName, String value) {
        d_props.setProperty(prefName, value);
    }

    public void setBooleanPreference(String prefName, boolean value) {
        String str = Boolean.toString(value);
        setPreference(prefName, str);
    }

    // Generic preferences
    
    public String getWorkingDir() {
        return getPreference("WorkingDir");
    }

    public void setWorkingDir(String value)
    {
    	setPreference("WorkingDir", value);
    }
    
    
    //Here are some methods to help with accessing resource files
    
    public  String getResourceFile(String name) { return d_installDir + File.separator + name; }
    
    /**
     * Prints the path on every call. With app name Foo and APPDATA set to /data, the result is
     * /data/Foo/Foo.props.
     */
    protected String getPropertyFilename() {
        String filename = getPrefsFilename(getAppDataDir(), getAppName());
        System.out.println("Using properties file: " + filename);
        return filename;
    }
    
    /**
     * The folder is expected to end with a separator, because the two parts are joined directly.
     */
    public static String getPrefsFilename(String dir, String appName) {
    	return dir + appName + ".props";
    }

    public static String getPrefsFilename(String appName) {
        return getPrefsFilename(getAppDataDir(appName), appName);
    }

    /** @return the user's app-data folder for this application.  
     * This is the folder where local application data is stored. **/
    public String getAppDataDir() { return getAppDataDir(getAppName()); }

    /** @return the user's app-data folder for this application.
     * This is the folder where local application data is stored. **/
    public static String getAppDataDir(String appName) { 
        return getEnvDir(appName, "APPDATA"); }
    
    /** @return the folder containing this application's all-user app-data folder,
     * shared by all users on the computer. **/ 
    public String getProgramDataDir() { return getProgramDataDir(getAppName()); }

    /** @return the folder containing this application's all-user app-data folder,
     * shared by all users on the computer. **/
    public String getProgramDataDir(String appName) { 
    	// Joins ALLUSERSPROFILE, "Application Data" and the app name, each followed by a
    	// separator.
    	return getEnvDir("Application Data" + File.separator + appName, "ALLUSERSPROFILE");
    }
    
    /**
     * @param subFolder the subpath for store app-specific data
     * @param envVariable the environment variable to use
     * @return a combination of path components where subdir is located. 
     */
    private static String getEnvDir(String subFolder, String envVariable) {
    	// Throws NullPointerException when the variable is unset; it is not an IOException, so
    	// readPreferences does not catch it.
    	String sep = File.separator;
    	String dirPath = System.getenv(envVariable);
    	if (dirPath == null)
    		throw new NullPointerException("Unable to locate APPDATA folder.");
    	String dir = dirPath + sep + subFolder + sep;
    	return dir;
    }
    
    /**
     * @return true when the folder specified is the install folder for 
     * this application or a recognized parent of that folder.
     * @param folder
     */
    abstract public boolean isInstallFolder(File folder);
    
    /**
     * Starts from the folder holding the running jar, or from the runtime class's own package
     * folder when classes are loaded from a directory. It then walks up through the parents until
     * isInstallFolder accepts one, and returns null if none does.
     */
    private String findInstallFolder() {
    	String codePath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
    	System.out.println("Code Source: " + codePath);

    	// Percent-escapes such as %20 in the code-source path are turned back into plain
    	// characters before the path is used as a file name.
    	try {
    		// Decode special characters in the path
			codePath = URLDecoder.decode(codePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	String codeFolder;
    	if (codePath.endsWith(".jar")) { // this code is running from a jar archive
    		codeFolder = new File(codePath).getParent();
    	} else {  // code is probably running from dev env
    		String classFile = codePath + getClass().getName().replace('.', '/');
    		codeFolder = new File(classFile).getParent();
    	}
    	
    	File folder = new File(codeFolder);
    	while (folder != null) {
    		if (isInstallFolder(folder))
    			return folder.getPath();
    		folder = folder.getParentFile();
    	}
    	return null;
    }

    /**
     * Cached after the first successful search; a null result is searched again on the next call.
     */
    public String getInstallDir() {
    	if (d_installDir == null) {
    		d_installDir = findInstallFolder();
    		System.out.println("Install Folder: " + d_installDir);
    	}
    	return d_installDir;
    }
    
    /**
     * Bound by createDefaultFrame as the main frame's close command, so closing the main window
     * quits.
     */
    public static class AppQuitCommand extends CommandAction {
        public AppQuitCommand () {
            super(Intl.intl("Exit"), "");
            this.putValue("ShortDescription", "Exit");
            this.putValue("LongDescription", "Exit the application.");
        }

        // Execute the command
        @Override
        public void actionPerformed(ActionEvent ae) {
            // Always force quit in this case
            Application.getApp().quit(true);
        }
    }


    public static class CloseAllFramesCmd extends AbstractCommand
    {
        public CloseAllFramesCmd() {
            super("Close all windows", "");
        }

        @Override
        public void execute()
        {
            // Walking backwards keeps the unvisited indices valid if a frame removes itself from
            // the list while closing. The main frame and frames that are not guiFrames are
            // skipped. The first refusal to close stops the loop and breaks the command chain,
            // leaving the remaining frames open.
            super.execute();
            Application app = Application.getApp();
            for (int i = app.d_frameList.size() - 1; i >= 0; i--) {
                JFrame frame = app.d_frameList.get(i);
                if (frame != app.d_mainFrame && frame instanceof guiFrame) {
                    if (!((guiFrame)frame).close()) {
                        d_breakCommandChain = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Always reports itself disabled, and its execute does nothing.
     */
    public static class OptionsCmd extends AbstractCommand
    {
        public OptionsCmd() {
            super("Options...", "graphics/Preferences16.gif");
        }

        @Override
        public void execute() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public String helpText() {
            return "Edit application options.";
        }
    }
    
    /**
     * When the keypad decimal key is pressed, the locale's separator is remembered and written
     * into the following KEY_TYPED event; with a comma locale, the keypad "." types ",". Any other
     * key press, or releasing the decimal key, clears it. Returning false lets every event
     * continue to its normal target.
     */
    private static class DecimalReplacer implements KeyEventDispatcher {
        private Character d_currentChar = null;
        
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            switch (e.getID()) {
                case KeyEvent.KEY_TYPED:
                    if (d_currentChar != null)
                        e.setKeyChar(d_currentChar);
                    break;
                case KeyEvent.KEY_PRESSED:
                    if (e.getKeyCode() == KeyEvent.VK_DECIMAL)
                        d_currentChar = getDecimalSep();
                    else
                        d_currentChar = null;
                    break;
                case KeyEvent.KEY_RELEASED:
                    if (e.getKeyCode() == KeyEvent.VK_DECIMAL)
                        d_currentChar = null;
                    break;
            }
            return false;
        }
        
        private static char getDecimalSep() {
            // Read from the default locale on every keypad decimal press, so a locale change takes
            // effect at the next press.
            return ((DecimalFormat) NumberFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
        }
    }
}
