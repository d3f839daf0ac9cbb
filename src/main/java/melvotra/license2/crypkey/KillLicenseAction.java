/*
 * Builds the license-removal dialog once and reuses it each time the action fires. After the
 * dialog returns, the application quits if the dialog reports the license as killed.
 */
package melvotra.license2.crypkey;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.guiAction;

public class KillLicenseAction extends guiAction {
    private KillLicenseDlg d_dlg;

    public KillLicenseAction(JFrame owner, CrypKeyLM lm) {
        super(Intl.intl("Kill License") + "...");
        d_dlg = new KillLicenseDlg(owner, lm);
    }

    @Override
	public void actionPerformed(ActionEvent ae) {
        d_dlg.doModal();
        if (d_dlg.isKilled()) {
            // Quit when we kill the license.
            Application.getApp().quit(false);
        }
    }
}
