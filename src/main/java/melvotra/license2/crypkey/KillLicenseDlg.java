/*
 * Modal dialog that shows the current license description and warns that removal is permanent. A
 * confirmed click on its remove button asks CrypKeyAPI to kill the license. A successful result's
 * message becomes the confirmation code. The code is shown in a read-only field with a copy button
 * and appended to a local text file, and if writing the file fails, a warning dialog repeats the
 * code. The button handler sets the outcome flag, which callers read through isKilled after the
 * dialog closes.
 */
package melvotra.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

public class KillLicenseDlg extends guiDialog {
    private CrypKeyLM d_ck;
    private guiTFWithButton d_confCode;
    /**
     * Holds the code from a successful removal and stays null until one happens.
     */
    private String d_confirmationCode;
    /**
     * Reassigned from killPressed's result on each click of the remove button.
     */
    private boolean d_killed;

    public KillLicenseDlg(JFrame f, CrypKeyLM ck) {
        super(f, Intl.intl("Remove License"), 16);
        d_ck = ck;

        Container pane = getDialogPane();
        pane.setLayout(new GridBagLayout());
        int row = 0;
        // The description spans both grid columns. Each full-width row post-increments row, so the
        // next component lands on the following row.
        GridBagUtil.add(pane, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 2, 1, 6, 0, 0, 0);

        MultiLineLabel ml = new MultiLineLabel(
                Intl.intl("ATTENTION! Clicking 'Remove Now' will destroy the license on this " +
                        "computer.  You will not be able to run the program again " +
                        "until you obtain a new license from Thunderhead Engineering Consultants. " +
                        "You MUST provide Thunderhead with the Confirmation Code (shown " +
                        "after removing the license) to receive a new Site Key."));
        GridBagUtil.add(pane, ml, 0, row++, 2, 1, 12, 0, 0, 0);

        JButton removeBtn = new JButton(Intl.intl("Remove Now") + "...");
        removeBtn.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // killPressed returns false only when the user declines the confirmation prompt,
                // so a declined prompt leaves the button enabled for another try.
                d_killed = killPressed();
                // Just disable the button once the license is removed.
                if (d_killed) {
                    ((JButton)e.getSource()).setEnabled(false);
                }
            }
        });
        GridBagUtil.add(pane, removeBtn, 0, row++, 3, 1, 18, 0, 0, 0, 0, 0.0, 0.0, 10);

        // The label and the code field share one row, so row is not incremented for either of
        // them.
        GridBagUtil.add(pane, new guiLabel(Intl.intl("Confirmation Code")),
            0, row, 1, 1, 18, 0, 0, 0, 3, 0.0, 1.0, 17);
        d_confCode = new guiTFWithButton(new ClipboardTextArea());
        d_confCode.getTextField().setEditable(false);
        d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(d_confCode.getTextField()));
        // Keeps the field's natural height but fixes its width at 300 pixels so the whole code
        // fits.
        int h = (int)d_confCode.getPreferredSize().getHeight();
        d_confCode.setPreferredSize(new Dimension(300, h));
        GridBagUtil.add(pane, d_confCode, 1, row, 1, 1, 18, 12, 0, 0, 2, 1.0, 0.0, 17);
        pack();
        pack();
    }

    /*
     * Return false if the operation is cancelled.
     */
    private boolean killPressed() {
        int n = JOptionPane.showConfirmDialog(this,
            Intl.intl("Are you sure you want to terminate this license and Exit?"),
            Intl.intl("Remove License"), JOptionPane.YES_NO_OPTION);
        if (n != JOptionPane.YES_OPTION) {
            return false;
        }
        LMReturn r = CrypKeyAPI.killLicense();
        CrypKeyAPI.getAuthorization2(0);

        // A successful result with no message yields no code, so it falls to the error branch and
        // is reported like a failure.
        if (r.success() && r.getMessage() != null) {
            d_confirmationCode = r.getMessage();
            d_confCode.getTextField().setText(d_confirmationCode);
            // Write the confirmation code out to a file as well.
            try {
                // The relative name resolves against the working directory. Append mode (true)
                // keeps codes from earlier removals in the file, one dated line each.
                FileWriter fw = new FileWriter("KillConf.txt", true);
                fw.write("License Killed. Date: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())
                        + " Confirmation Code: " + d_confirmationCode + '\n');
                fw.close();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                    Intl.intl("WARNING: Failed to write Confirmation Code to a file, so BE\n" +
                        "SURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\n" +
                        "you a replacement Site Key if you don't provide the correct\n" +
                        "Confirmation Number.\n\nConfirmation Code:") + d_confirmationCode,
                        Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this,
                Intl.intl("Error removing license") + " (" + r.getError() + ")\n" + r.getMessage(),
                Intl.intl("Couldn't Kill License"), JOptionPane.ERROR_MESSAGE);
        }
        // Returned for both outcomes once the user has confirmed, since only the declined prompt
        // returns false above.
        return true;
    }

    public boolean isKilled() {
        return d_killed;
    }
}
