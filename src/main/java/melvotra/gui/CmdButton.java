package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button that runs an AbstractCommand and is enabled as the command is.
 **/
public class CmdButton extends JButton
{
	private final AbstractCommand d_cmd;

	public CmdButton(AbstractCommand cmd) {
		super(cmd.name(), cmd.getIcon());
		d_cmd = cmd;
		if(cmd.helpText() != null)
			setToolTipText(cmd.helpText());
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!d_cmd.isEnabled())
					return;
				d_cmd.perform();
				updateEnabled();
			}
		});
		updateEnabled();
	}

	/**
	 * Enable or disable the button to follow its command.
	 */
	public void updateEnabled() {
		setEnabled(d_cmd.isEnabled());
	}
}
