package melvotra.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * An on/off action for toggle buttons and radio menu items. Its state is
 * Action.SELECTED_KEY, which the buttons showing it keep in step; the buttons
 * may also report their property changes to it, of which a SELECTED_KEY
 * change is taken over.
 **/
public class BooleanAction extends SelectableAction implements PropertyChangeListener
{
	public BooleanAction(String name, boolean selected, Icon icon) {
		super(name, icon);
		putValue(SELECTED_KEY, selected);
	}

	public void actionPerformed(ActionEvent e) {
		// the state travels through SELECTED_KEY
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if(SELECTED_KEY.equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean)
			setSelected((Boolean)evt.getNewValue());
	}
}
