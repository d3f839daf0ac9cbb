package melvotra.gui;

import javax.swing.Icon;

/**
 * A selectable action of an ActionGroup: selecting it fires a property change
 * (new value Boolean.TRUE, source this action) on which the group deselects
 * the others.
 **/
public abstract class MutuallyExclusiveAction extends SelectableAction
{
	public MutuallyExclusiveAction(String name, Icon icon) {
		super(name, icon);
	}
}
