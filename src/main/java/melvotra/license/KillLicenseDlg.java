/*
 * Modal dialog that, after a confirmation prompt, removes the license through
 * LicenseManager.killLicense. It then shows the returned confirmation code in a read-only field
 * with a copy button and appends the code to a file. The layout is built in doModal rather than
 * the constructor. d_killed disables the remove button after a successful removal, and, when the
 * dialog returns 16, makes the application quit.
 */
package melvotra.license;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.Application;
import melvotra.gui.CmdButton;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;

public class KillLicenseDlg extends guiDialog
{
	private guiTFWithButton d_confCode;
	private CmdButton d_killButton;
	
	private LicenseManager d_ck;

	/**
	 * Set only after a successful removal; it drives both the button's enabled state and the quit
	 * check in doModal.
	 */
	private boolean d_killed;

	
	class KillNowCmd extends AbstractCommand
	{
		public KillNowCmd()
		{
			super(Intl.intl("Remove Now"), "");
		}
		
		public String helpText()
		{
			return Intl.intl("Destroy authorization to run the software on this computer");
		}

		public boolean isEnabled()
		{
			return !d_killed;
		}

		public void execute()
		{
			// Any answer other than OK, including closing the prompt, leaves the license
			// untouched.
			if (JOptionPane.showConfirmDialog(KillLicenseDlg.this,
					Intl.intl("Permenantly Terminate this Installation of Petrasim?"), 
					Intl.intl("Remove License"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
			
			LMReturn lmr = d_ck.killLicense();
			// Authorization is queried again right after the removal, before the result is
			// examined.
			d_ck.getAuthorization(0);
			
			String confCode = null;
			
			if (lmr.success())
			{
				// On success, the message carried by the result is the confirmation code.
				confCode = lmr.getMessage();
				d_confCode.getTextField().setText(confCode);
				d_killed = true;
			}
			else
			{
				JOptionPane.showMessageDialog(KillLicenseDlg.this, 
						Intl.intl("Error removing license") + " (" + lmr.getError() + ")\n" + lmr.getMessage(),
						Intl.intl("Couldn't Remove License"), JOptionPane.ERROR_MESSAGE);
			}
			
			// confCode is non-null only on the success path.
			if (confCode != null)
			{
				try
				{
					// The true argument opens the file in append mode, so codes from earlier
					// removals are kept. The relative name resolves against the working directory.
					FileWriter writer = new FileWriter("KillConf.txt", true);
					writer.write(confCode);
					writer.close();
				}
				catch (IOException e)
				{
					// If the write fails, the code is put into the warning so it can still be
					// recorded.
					JOptionPane.showMessageDialog(KillLicenseDlg.this, 
							Intl.intl("WARNING: Failed to write Confirmation Code to a file, so BE\n" +
									"SURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\n" +
									"you a replacement Site Key if you don't provide the correct\n" +
									"Confirmation Number.\n\nConfirmation Code:") + confCode,
									Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
				}
			}
			
			// Re-queries isEnabled, which is now false after a success, so the button greys out.
			d_killButton.updateEnabled();
		}
	}
	
	public KillLicenseDlg(LicenseManager ck)
	{
		// The flag value 32 is added only when the application has an open document.
		super((JFrame) null, Intl.intl("Remove License"), 
				0x10 | (Application.getApp().getDocument() == null ? 0 : 32));
		
		setHelpIDString("kill_license");
		
		d_ck = ck;
		d_killed = false;
	}
	
	public int doModal()
	{
		Container c = getDialogPane();
		c.setLayout(new GridBagLayout());
		
		// Incremented after each full-width row; the confirmation label and field share the last
		// row.
		int row=0;
		
		GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 2, 1, 6, 0, 0, 0);
		
		GridBagUtil.add(c, new MultiLineLabel(Intl.intl(
				"ATTENTION! Clicking 'Remove Now' will destroy the license on this computer.  " +
		"You will not be able to run the program again until you obtain a new license from " +
		"Thunderhead Engineering Consultants. You MUST provide Thunderhead with the " +
		"Confirmation Code (shown after removing the license) to receive a new Site Key.")), 
		0, row++, 2, 1, 12, 0, 0, 0);
		
		d_killButton = new CmdButton(new KillNowCmd());
		GridBagUtil.add(c, d_killButton, 0, row++, 3, 1, 18, 0, 0, 0, 0, 0,0, GridBagConstraints.CENTER);
		
		GridBagUtil.add(c, new guiLabel(Intl.intl("Confirmation Code")), 0, row, 1, 1, 18, 0,0,0, 3, 0,1, GridBagConstraints.WEST);
		
		// The text field is read-only, so the code can only be copied, through the copy button.
		d_confCode = new guiTFWithButton(new ClipboardTextArea());
		d_confCode.getTextField().setEditable(false);
		d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(d_confCode.getTextField()));
		
		// Keeps the natural height but fixes the width at 250.
		int height = (int)d_confCode.getPreferredSize().getHeight();
		d_confCode.setPreferredSize(new Dimension(250, height));
		
		GridBagUtil.add(c, d_confCode, 1, row, 1, 1, 18, 12, 0, 0, 2, 1, 0, GridBagConstraints.WEST);
		
		// Packs after every component is added, so the dialog is sized to fit them.
		pack();
		
		int rval = super.doModal();
		
		// the program can no longer run once its license is removed
		if (rval == 16 && d_killed)
			Application.getApp().quit(false);
		
		return rval;
	}
}
