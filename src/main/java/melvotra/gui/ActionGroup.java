/*
 * Keeps a set of mutually exclusive actions so that selecting one deselects every other one. add
 * and remove register and drop the group as property listener on each action.
 */
package melvotra.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

public class ActionGroup implements PropertyChangeListener {
    private final Set<MutuallyExclusiveAction> d_actions = new LinkedIdentityHashSet<MutuallyExclusiveAction>();

    public void add(final MutuallyExclusiveAction action) {
        d_actions.add(action);
        action.addPropertyChangeListener(this);
    }
    public void remove(final MutuallyExclusiveAction action) {
        action.removePropertyChangeListener(this);
        d_actions.remove(action);
    }

    public void propertyChange(final PropertyChangeEvent event) {
        // Casts every event's new value to Boolean; a false value leaves the others unchanged.
        if ( (Boolean)event.getNewValue() ) {
            final MutuallyExclusiveAction newAction = (MutuallyExclusiveAction)event.getSource();
            for (final SelectableAction action : d_actions) {
                if ( action != newAction )
                    action.setSelected(false);
            }
        }
    }
}
