package melvotra.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A section title followed by a rule filling the rest of the line.
 **/
public class TitleSeparator extends JPanel
{
	public TitleSeparator(String title) {
		super(new GridBagLayout());
		GridBagUtil.add(this, new guiLabel(title), 0, 0, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, new JSeparator(), 1, 0, 1, 1, 0, 0, 0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.CENTER);
	}
}
