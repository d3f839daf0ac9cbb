/*
 * Drives the activation dialog to an online activation that fails because no server answers. The
 * refusal message is dismissed, then Cancel is pressed. The test checks the unlicensed-and-closing
 * notice, that the license manager stays unauthorized, and that the application's quit was called.
 * The system property for the activation server is set before the license manager starts. The
 * dialog shares the manager, the preferences and both preference keys with that start.
 */
package melvotra.license3;

import static melvotra.license.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.Test;

import melvotra.license.DialogDriver;
import melvotra.util.OnlineLicenseReq;
import melvotra.util.TeciProps;

public class ActivationDlgTest {
    @Test
    public void onlineActivationRefused() throws Exception {
        DialogDriver.App app = app();
        // the activation server: a port on this machine where nothing answers
        ServerSocket ss = new ServerSocket(0);
        // Binding to port 0 picks a free port, and closing it again leaves the port with no
        // listener, so the connection to it is refused.
        ss.close();
        System.setProperty(OnlineLicenseReq.PROP_SERVER, "http://localhost:" + ss.getLocalPort() + "/activate");

        TeciProps prefs = new TeciProps();
        TeciProps.Prop<String> dir = new TeciProps.Prop<String>("test.licensedir", "");
        TeciProps.Prop<String> srv = new TeciProps.Prop<String>("test.licenseserver", "");
        LicenseManager lm = LicenseManagerTest.pathfinder();
        // The prefs are new and set nothing, so the manager starts with no license, and the dialog
        // opens in the Not Licensed state.
        lm.startFromPrefs(prefs, dir, srv);
        FutureTask<Integer> modal = start(() ->
            new ActivationDlg(null, lm, "Pathfinder", null, prefs, dir, srv, Color.BLUE).doModal());
        Window dlg = waitFor("Pathfinder");
        // The dialog's text is passed as the assertion message so that a failure shows what was
        // displayed.
        assertTrue(text(dlg), text(dlg).contains("ether=") && text(dlg).contains("Not Licensed"));

        click(dlg, "Online Activation");
        // The only editable text field after choosing Online Activation takes the key.
        find(dlg, JTextField.class, JTextField::isEditable).setText("0123-4567-89AB-CDEF");
        click(dlg, "Activate");
        Window failed = waitFor("Online Authorization Failed");
        assertTrue(text(failed), text(failed).contains("Unable to contact the activation server."));
        click(failed, "OK");
        waitGone(failed);

        click(dlg, "Cancel");
        Window closing = waitFor("Pathfinder (Unlicensed)");
        assertTrue(text(closing), text(closing).contains("Pathfinder is not Licensed and will close."));
        click(closing, "OK");
        modal.get(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertFalse(lm.isAuthorized());
        assertTrue(app.d_quitCalled);
    }
}
