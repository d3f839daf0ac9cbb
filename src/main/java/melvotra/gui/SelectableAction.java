package melvotra.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;

/**
 * An action with an on/off state (Action.SELECTED_KEY), shown by check box
 * menu items and toggle buttons, which report their state back as item events.
 **/
public abstract class SelectableAction extends guiAction implements ItemListener
{
	public SelectableAction(String name, Icon icon) {
		super(name, icon);
		putValue(SELECTED_KEY, Boolean.FALSE);
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	public void itemStateChanged(ItemEvent e) {
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}
}
