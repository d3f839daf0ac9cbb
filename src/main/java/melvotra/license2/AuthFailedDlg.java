package melvotra.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

/**
 * Put up alert dialog when we fail licensing with buttons for registering, detailed error, and quit.
 */
public class AuthFailedDlg extends guiDialog {
    /** Used to register, check authorization and get the error text */
    private LicenseManager d_lm;
    private JButton d_registerBtn;
    private JButton d_detailsBtn;
    private JButton d_quitBtn;

    /**
     * Construct and pack the dialog. Display is still up to the caller.
     * @param lm for details including the status (error message).
     * @param message to put into the body of the dialog.
     */
    public AuthFailedDlg(JFrame parentFrame, LicenseManager lm, String message) {
        super(parentFrame, "Access Denied");
        d_lm = lm;
        d_registerBtn = new JButton(Intl.intl("Register") + "...");
        d_registerBtn.addActionListener(
            new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    if (d_lm.register()) {
                        d_status = 1;
                        setVisible(false);
                    }
                }
            }
        );
        d_detailsBtn = new JButton(Intl.intl("Details") + "...");
        d_detailsBtn.addActionListener(
            new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    if (!d_lm.isAuthorized()) {
                        JOptionPane.showMessageDialog(null, d_lm.getError(),
                            "License Details", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        );
        d_quitBtn = new JButton(Intl.intl("Quit"));
        d_quitBtn.addActionListener(
            new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    d_lm.endLicenseManager();
                    System.exit(0);
                }
            }
        );

        setButtons(new JComponent[] { d_registerBtn, d_detailsBtn, d_quitBtn });
        MultiLineLabel errText = new MultiLineLabel(message);
        errText.setPreferredSize(new Dimension(200, 50));
        getDialogPane().add(errText);
    }
}
