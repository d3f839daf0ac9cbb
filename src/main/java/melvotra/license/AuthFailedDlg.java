/*
 * Modal dialog titled Access Denied that asks the user to register, can show licensing details,
 * and lets the user quit. doModal returns a status that the command which closed the dialog set.
 * The status starts at QUIT, so closing the dialog any other way reports QUIT, while a successful
 * registration sets it to 1. The details command queries the LicenseManager and shows one
 * explanatory message.
 */
package melvotra.license;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.CmdButton;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

public class AuthFailedDlg extends guiDialog
{
	public final static int QUIT = 10;
	
	private LicenseManager d_ck;
	private CmdButton d_registerBtn, d_quitBtn;
	
	private int d_status;
	
	public AuthFailedDlg(JFrame parent, LicenseManager ck)
	{
		super(parent, "Access Denied");
		
		d_ck = ck;
		// QUIT is the default result until a command changes it.
		d_status = QUIT;
		
		setHelpIDString("site_key");
		
		d_registerBtn = new CmdButton(new RegisterCmd());
		d_quitBtn = new CmdButton(new QuitCmd());
		
		setButtons(new JComponent[] {
				d_registerBtn,
				new CmdButton(new DetailsCmd()),
				d_quitBtn
		});
		
		MultiLineLabel l = new MultiLineLabel("To continue using PetraSim you must register your Site Code with Kestrel.  Click 'Register' to register now.");
		l.setPreferredSize(new Dimension(200, 50));
		getDialogPane().add(l);
	}
	
	public int doModal()
	{
		super.doModal();
		// Read after super.doModal returns, so it reflects whichever command last set it.
		return d_status;
	}
	
	class QuitCmd extends AbstractCommand
	{
		public QuitCmd()
		{
			super("Quit", "");
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void execute()
		{
			d_status = QUIT;
			setVisible(false);
		}
		
	}
	
	class DetailsCmd extends AbstractCommand
	{
		public DetailsCmd()
		{
			super("Details", "");
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void execute()
		{
			// Only a nonzero authorization result triggers the trial check; with zero, rTTMSECode
			// stays 0.
			int start = d_ck.getAuthorization(0);
			
			int rTTMSECode = 0;
			if (start != 0)
			{
				rTTMSECode = d_ck.readyToTryDays(-125829120, (short) 5, (short) 2, (short) 1);
			}
			
			int licVersion = d_ck.getVersion();
			int licLevel = d_ck.getLevel();
			
			String licDesc = "Unknown Software Licensing Error.";
			
			// Branches are tried in order and the first match wins. For example, start 0, version
			// 1, level 3 shows the license description; start 0, level 2 gives the educational
			// message; start 0, level 0, version 2 gives the newer-version message. If nothing
			// matches, the generic text remains.
			if (rTTMSECode == 0 && 
					licVersion <= 1 &&
					licVersion >= 0 &&
					(licLevel == 0 || licLevel == 3))
			{
				licDesc = d_ck.getLicenseDesc();
			}

			else if (start != 0)
			{
				String licMsg = d_ck.explainErr(1, start);
				String ttMsg = d_ck.explainErr(9, rTTMSECode);
				licDesc =  "Software Licensing Error (" + start + ").\n" +licMsg +
					"\n\nCouldn't establish trial license (" + rTTMSECode + ")\n" + ttMsg;
			}
			
			else if (licLevel == 1 || licLevel == 2)
			{
				licDesc = "Software Licensing Error.\n\nThis license is for an Educational or Research version of PetraSim.\nPlease install the correct version and run again.";
			}

			else if (licVersion > 1)
			{
				licDesc = "Software Licensing Error.\n\nThis license is for a newer version of PetraSim.\nPlease install the latest version and run again.";
			}

			else if (licVersion < 0)
			{
				licDesc = "Software Licensing Error.\n\nThis license is for an older version of PetraSim. Please contact\nKestrel Systems for a new Site Key and run again.";
			}
			
			// With a null parent, the message box is not attached to this dialog.
			JOptionPane.showMessageDialog(null, licDesc, "License Details", JOptionPane.INFORMATION_MESSAGE);
		}
		
	}
	
	class RegisterCmd extends AbstractCommand
	{
		public RegisterCmd()
		{
			super(Intl.intl("Register"), "");
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void execute()
		{
			// Only a RegisterDlg result of 1 closes this dialog; otherwise it stays open and the
			// status is unchanged.
			if (new RegisterDlg(d_ck).doModal() == 1)
			{
				d_status = 1;
				setVisible(false);
			}
		}
		
	}
}
