package melvotra.gui;

import java.io.File;

/**
 * Log file locations.
 */
public class OutputLog {

    /** @return the application's app-data folder, where its logs go */
    public static String getDefaultLogDir(String appName) {
        return Application.getAppDataDir(appName);
    }

    /**
     * @return a file in dir named base + ext that does not exist yet
     * (base_2 + ext, base_3 + ext... when it does)
     */
    public static File createLogFile(String dir, String base, String ext) {
        if (!ext.isEmpty() && !ext.startsWith("."))
            ext = "." + ext;
        File file = new File(dir, base + ext);
        for (int i = 2; file.exists(); i++)
            file = new File(dir, base + "_" + i + ext);
        return file;
    }
}
