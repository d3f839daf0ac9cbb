package melvotra.license3;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.swing.UIManager;

import melvotra.util.TeciProps;

/**
 * Demonstration application.
 */
public class TestUi {
    public static void main(String[] args) throws Exception {
        // You will need access to the RLM libs and you can set this on the command line as well.
        System.setProperty("java.library.path", "C:/ssd/p4root/Pathfinder/lib32/rlm");

        // Clear the cached library paths so the new java.library.path takes effect
        try {
        Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
        fieldSysPath.setAccessible(true);
        fieldSysPath.set(null, null);
        } catch (NoSuchFieldException e) { } // JDK 15+: no cache to clear; give -Djava.library.path instead

        // RLM licensing (Doesn't have to be like this -- it could all be in the registry on Windows, in $HOME, etc.)
        String user = "C:/testui";
        String dir = user + File.separator + "license";
        String prefPath = user + File.separator + "testui.txt";

        // Configure licensing
        File userDir = new File(user);
        if(!userDir.exists()) {
            userDir.mkdirs();
        }
        File licFile = new File(dir);
        if (!licFile.exists()) {
            licFile.mkdirs();
        }
        TeciProps.Prop<String> licLoc = new TeciProps.Prop<String>("testui.licenseserver", "");
        TeciProps.Prop<String> licDir = new TeciProps.Prop<String>("testui.licensedir", dir);

        // Read prefs:
        TeciProps prefs = new TeciProps();
        try {
            InputStream is = new FileInputStream(prefPath);
            try {
                prefs.load(is);
            } finally {
                is.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        LicenseManager lm = new LicenseManager("Pathfinder", "<>", "2013.05", Collections.emptySet());
        boolean lsrt = lm.startFromPrefs(prefs, licDir, licLoc);
        System.out.println("LM Status: " + lsrt);

        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        ActivationDlg ad = new ActivationDlg(null, lm, "Pathfinder", null, prefs, licDir, licLoc,
            new Color(0.61f, 0.76f, 0.93f));
        int result = ad.doModal();
        System.out.println("Dialog Result: " + result);

        // Write prefs:
        try {
            Writer w = new FileWriter(prefPath);
            try {
                prefs.store(w, "Preferences test file for Licensing and Activation Dialog");
            } finally {
                w.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
