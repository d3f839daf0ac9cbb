/*
 * Drives the licence dialogs against the licence manager that DialogDriver.crypKey sets up once
 * for the class. Each dialog's doModal runs on a worker thread through start. The test then waits
 * for windows by title, clicks buttons by their text and reads labels and text components. The
 * tests expect no valid licence: a site key entry is refused, authorization finds neither a
 * licence nor a trial, and removing the licence fails. Each test checks the error code shown and
 * the status that doModal returns.
 */
package melvotra.license;

import static melvotra.license.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.gui.guiDialog;

public class LicenseDialogsTest {
    private static LicenseManager s_ck;

    /**
     * crypKey initializes the manager once and throws if it fails, so no test runs without it.
     */
    @BeforeClass
    public static void setUp() {
        s_ck = crypKey();
    }

    @Test
    public void registerDlgRefusesSiteKey() throws Exception {
        FutureTask<Integer> modal = start(() -> new RegisterDlg(s_ck).doModal());
        Window dlg = waitFor("Register");
        // The read-only area holds the site code, which must not be empty; the editable area takes
        // the key.
        assertFalse(find(dlg, ClipboardTextArea.class, f -> !f.isEditable()).getText().isEmpty()); // site code
        find(dlg, ClipboardTextArea.class, ClipboardTextArea::isEditable).setText("A1B2-C3D4-E5F6");
        click(dlg, "OK");

        Window denied = waitFor("Access Denied");
        assertTrue(text(denied), text(denied).contains("Software Licensing Error (" + LicenseManager.SITE_KEY_ENTRY_CHECK_FAIL + ")"));
        click(denied, "OK");
        waitGone(denied);
        // Being refused leaves the Register dialog open.
        assertTrue(dlg.isShowing());

        click(dlg, "Cancel");
        assertEquals(guiDialog.CANCEL, (int)modal.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void authFailedDlgFindsNoLicenceNorTrialAndAnswersQuit() throws Exception {
        FutureTask<Integer> modal = start(() -> new AuthFailedDlg(null, s_ck).doModal());
        Window dlg = waitFor("Access Denied");

        click(dlg, "Details");
        Window details = waitFor("License Details");
        String s = text(details);
        assertTrue(s, s.contains("Software Licensing Error (" + LicenseManager.AUTH_NOT_PRESENT + ")"));
        assertTrue(s, s.contains("Couldn't establish trial license (" + LicenseManager.RTT_COULD_NOT_GET_SITE_KEY + ")"));
        click(details, "OK");
        waitGone(details);

        click(dlg, "Quit");
        assertEquals(AuthFailedDlg.QUIT, (int)modal.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void killLicenseDlgKillFails() throws Exception {
        DialogDriver.App app = app();
        // The failed removal must neither create nor delete KillConf.txt, so its state before the
        // test is kept for the check below.
        boolean hadConf = new File("KillConf.txt").exists();
        FutureTask<Integer> modal = start(() -> new KillLicenseDlg(s_ck).doModal());
        Window dlg = waitFor("Remove License");

        click(dlg, "Remove Now");
        // The confirmation has the same title, Remove License, so the dialog already open is left
        // out of the wait.
        Window confirm = waitFor("Remove License", dlg);
        click(confirm, "OK");
        Window error = waitFor("Couldn't Remove License");
        assertTrue(text(error), text(error).contains("(" + LicenseManager.KL_CRYPKEY_NOT_AUTHORIZED + ")"));
        click(error, "OK");
        waitGone(error);

        // After the failure, the first text area found in the dialog is empty.
        assertEquals("", find(dlg, ClipboardTextArea.class, f -> true).getText());
        assertEquals(hadConf, new File("KillConf.txt").exists());
        click(dlg, "Close");
        assertEquals(guiDialog.CLOSE, (int)modal.get(10, TimeUnit.SECONDS));
        // DialogDriver.App records quit instead of running it, and the failed removal must not
        // have called it.
        assertFalse(app.d_quitCalled);
    }
}
