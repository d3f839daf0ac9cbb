/*
 * Checks that starting a license manager from preferences fails and leaves it unauthorized in both
 * cases. One case points at an empty license folder and the other at a license server. In each
 * case the last error message must name the folder or the server setting that was tried.
 */
package melvotra.license3;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import melvotra.util.TeciProps;

public class LicenseManagerTest {
    private static final TeciProps.Prop<String> LIC_DIR = new TeciProps.Prop<String>("test.licensedir", "");
    private static final TeciProps.Prop<String> LIC_SERVER = new TeciProps.Prop<String>("test.licenseserver", "");

    /**
     * Shared with ActivationDlgTest, which needs the same product's manager.
     */
    static LicenseManager pathfinder() {
        return new LicenseManager("Pathfinder", "<>", "2013.05", Collections.<String>emptySet());
    }

    @Test
    public void startFromPrefsRefusedForLicenceFolder() throws Exception {
        // A fresh temporary folder holds no license file, so the start must be refused.
        File dir = Files.createTempDirectory("license").toFile();
        dir.deleteOnExit();
        TeciProps prefs = new TeciProps();
        prefs.set(ActivationDlg.PROP_LOCATION, ActivationDlg.LOCATION_FILE);
        prefs.set(LIC_DIR, dir.getPath());

        LicenseManager lm = pathfinder();
        assertFalse(lm.startFromPrefs(prefs, LIC_DIR, LIC_SERVER));
        assertFalse(lm.isAuthorized());
        // The error text is also the assertion message, so a failure shows it.
        assertTrue(lm.getLastError(), lm.getLastError().contains(dir.getPath()));
    }

    @Test
    public void startFromPrefsRefusedForServer() {
        TeciProps prefs = new TeciProps();
        prefs.set(ActivationDlg.PROP_LOCATION, ActivationDlg.LOCATION_SERVER);
        // The server setting text is stored as it is and must come back verbatim in the error.
        prefs.set(LIC_SERVER, "5053@localhost");

        LicenseManager lm = pathfinder();
        assertFalse(lm.startFromPrefs(prefs, LIC_DIR, LIC_SERVER));
        assertFalse(lm.isAuthorized());
        assertTrue(lm.getLastError(), lm.getLastError().contains("5053@localhost"));
    }
}
