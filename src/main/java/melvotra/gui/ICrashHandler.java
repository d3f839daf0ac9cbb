package melvotra.gui;

import java.util.List;

/**
 * Called by CrashCatcher when the program crashes.
 */
public interface ICrashHandler {
    /**
     * Does any cleanup before the crash dialog is shown.
     * @param app the application (may be null)
     * @param extraInfo lines shown in the crash dialog; "label: file" lines become links
     */
    void cleanup(Application app, List<String> extraInfo);

    /** @return the folder for the crash log, or null for OutputLog's default folder */
    String getLogFileDir();
}
