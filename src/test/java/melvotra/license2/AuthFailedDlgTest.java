/*
 * Drives the access-denied dialog through a register attempt with a key the license backend
 * refuses. The dialog's modal call runs as a separate task, and each step waits for a window by
 * its title before clicking in it. The test then checks that the dialog is still showing, and that
 * closing it ends the modal call with CANCEL.
 */
package melvotra.license2;

import static melvotra.license.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.Test;

import melvotra.gui.guiDialog;
import melvotra.license2.crypkey.CrypKeyLM;

public class AuthFailedDlgTest {
    @Test
    public void registerRefused() throws Exception {
        AuthFailedDlg afd = new AuthFailedDlg(null, new CrypKeyLM(crypKey()), "Not licensed");
        FutureTask<Integer> modal = start(afd::doModal);
        Window dlg = waitFor("Access Denied");

        click(dlg, "Register...");
        Window register = waitFor("Register");
        find(register, JTextField.class, JTextField::isEditable).setText("A1B2-C3D4-E5F6");
        click(register, "OK");
        Window denied = waitFor("Access Denied", dlg);
        click(denied, "OK");
        waitGone(denied);
        click(register, "Cancel");
        waitGone(register);

        // Cancelling the refused registration returns to the access-denied dialog and does not end
        // it.
        assertTrue(dlg.isShowing());
        close(dlg);
        assertEquals(guiDialog.CANCEL, (int)modal.get(10, TimeUnit.SECONDS));
    }
}
