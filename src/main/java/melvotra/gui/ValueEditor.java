package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.format.FormatUtil;
import melvotra.util.theUtil;

/**
 * Typed entry of a value while working with the mouse in a component (e.g. the
 * distance of a drag in the 3D view). Values are grouped by type; each type
 * offers one or more choices (e.g. distance, relative or absolute offset),
 * each with its own entry field. Typing a number in the attached component
 * opens a small editor with the current choice's field, once that holds a
 * value (an emptied editor stays closed): Tab moves to the next
 * choice of the type, Enter applies the value, Escape drops the entry.
 * Listeners hear of each valid edit (doCommit false) and of Enter (doCommit true).
 **/
public class ValueEditor
{
	/**
	 * doCommit is false for each valid edit and true once when Enter applies the value.
	 */
	public interface IListener
	{
		void valueEditorChanged(ValueEditor valEditor, boolean doCommit);
	}

	/**
	 * One way of entering a value of a type.
	 */
	public static class Choice
	{
		public final int id;
		public final String label;
		public final guiFormattedFld<?> field;

		public Choice(int id, String label, guiFormattedFld<?> field) {
			this.id = id;
			this.label = label;
			this.field = field;
		}
	}

	private final Component d_comp;
	/**
	 * Insertion order kept, so the first type added is first; each list's order is the order Tab
	 * steps through.
	 */
	private final Map<String, List<Choice>> d_types = new LinkedHashMap<String, List<Choice>>();
	private final List<IListener> d_listeners = new ArrayList<IListener>();
	private final KeyAdapter d_keyStarter;
	private final PropertyChangeListener d_valueListener;
	/**
	 * Every field's value when editing began, across all types; Escape puts these back.
	 */
	private final Map<Choice, Object> d_startValues = new LinkedHashMap<Choice, Object>();
	private String d_type;
	/**
	 * Index into the current type's list; getCurrentChoice clamps it to the list.
	 */
	private int d_choice;
	private boolean d_editing;
	/**
	 * True while this class sets a field itself, so d_valueListener does not report that as a user
	 * edit.
	 */
	private boolean d_updating;
	private JWindow d_window;
	private guiLabel d_label;

	public ValueEditor(Component comp) {
		d_comp = comp;
		d_keyStarter = new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// Only digits, a sign or the locale's decimal separator open the editor; other
				// keys reach the component as usual.
				if(Character.isDigit(c) || c == '-' || c == '+' || c == FormatUtil.getDecimalSeparator()) {
					// Consumed only if the editor opened, so the key is not lost when no field has
					// a value.
					if(startEditing(String.valueOf(c)))
						e.consume();
				}
			}
		};
		d_valueListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Reports only user edits made while the editor is open and only when the value
				// really changes.
				if(!d_updating && d_editing && !theUtil.equal(evt.getOldValue(), evt.getNewValue()))
					fire(false);
			}
		};
	}

	public Component getAttachedComponent() {
		return d_comp;
	}

	public void addListener(IListener l) {
		d_listeners.add(l);
	}

	/**
	 * Add a choice to a value type; the first type added becomes current.
	 */
	public void addChoice(String valueType, Choice choice) {
		List<Choice> choices = d_types.get(valueType);
		if(choices == null) {
			choices = new ArrayList<Choice>();
			d_types.put(valueType, choices);
		}
		choices.add(choice);
		// The field commits each valid keystroke, so its value and the listener follow the typing.
		choice.field.setCommitOnValidEdit(true);
		choice.field.addValueChangeListener(d_valueListener);
		bindKeys(choice.field);
		if(d_type == null) {
			d_type = valueType;
			d_choice = 0;
		}
	}

	/**
	 * Start listening to the component's keys.
	 */
	public void attach() {
		// Removed first so calling attach twice does not add the listener twice.
		d_comp.removeKeyListener(d_keyStarter);
		d_comp.addKeyListener(d_keyStarter);
	}

	public void detach() {
		d_comp.removeKeyListener(d_keyStarter);
		stopEditing();
	}

	public String getCurrentValueType() {
		return d_type;
	}

	public void setValueType(String valueType) {
		// valueType must not be null.
		if(valueType.equals(d_type))
			return;
		d_type = valueType;
		// A new type starts at its first choice; an open editor switches to that field at once.
		d_choice = 0;
		if(d_editing)
			showField();
	}

	/**
	 * @return the id of the current choice, -1 if there is none
	 */
	public int getCurrentChoiceId() {
		Choice c = getCurrentChoice();
		return (c == null) ? -1 : c.id;
	}

	/**
	 * @return the current choice's value
	 */
	public Object getValue() {
		Choice c = getCurrentChoice();
		return (c == null) ? null : c.field.getValue();
	}

	public void setValue(Object value) {
		Choice c = getCurrentChoice();
		if(c != null)
			setFieldValue(c, value);
	}

	/**
	 * Set the value of a choice of the current type. With editing, the choice
	 * becomes current and the editor opens on it; without, a value the user is
	 * typing into that choice is left alone.
	 */
	public void setValue(Object value, int choiceId, boolean editing) {
		List<Choice> choices = d_types.get(d_type);
		if(choices == null)
			return;
		for(int i = 0; i < choices.size(); i++) {
			Choice c = choices.get(i);
			if(c.id != choiceId)
				continue;
			if(editing) {
				d_choice = i;
				setFieldValue(c, value);
				startEditing(null);
			} else if(!(d_editing && i == d_choice)) {
				setFieldValue(c, value);
			}
			return;
		}
	}

	/**
	 * Close the editor and empty every field.
	 */
	public void clear() {
		stopEditing();
		for(List<Choice> choices : d_types.values()) {
			for(Choice c : choices)
				setFieldValue(c, null);
		}
	}

	/**
	 * @return the current choice and its entry, with a hint on the keys
	 */
	public String getStatusMessage() {
		Choice c = getCurrentChoice();
		if(c == null)
			return "";
		String hint = d_editing ? Intl.intl("Tab: next, Enter: apply, Esc: cancel")
				: Intl.intl("type a value to enter it");
		return c.label + ": " + c.field.getText() + "   (" + hint + ")";
	}

	private Choice getCurrentChoice() {
		List<Choice> choices = d_types.get(d_type);
		if(choices == null || choices.isEmpty())
			return null;
		// An index beyond the list gives its last choice.
		return choices.get(Math.min(d_choice, choices.size() - 1));
	}

	private void setFieldValue(Choice c, Object value) {
		// Reset in finally so an exception from setValue does not leave edit reports switched off.
		d_updating = true;
		try {
			c.field.setValue(value);
		} finally {
			d_updating = false;
		}
	}

	private boolean startEditing(String typed) {
		Choice c = getCurrentChoice();
		// No editor for an empty field, and none while the component is hidden: showField needs
		// its screen position.
		if(c == null || c.field.getValue() == null || !d_comp.isShowing())
			return false;
		// Snapshot only on the first start, so reopening while open keeps the original values for
		// Escape.
		if(!d_editing) {
			d_startValues.clear();
			for(List<Choice> choices : d_types.values()) {
				for(Choice ch : choices)
					d_startValues.put(ch, ch.field.getValue());
			}
		}
		d_editing = true;
		showField();
		// With no typed character the whole value is selected, so the first key replaces it.
		if(typed == null)
			c.field.selectAll();
		else if(c.field.isFocusOwner())
			c.field.setText(typed);
		else {
			// the field shows its value again when it gains the focus: type after that
			final guiFormattedFld<?> fld = c.field;
			// One-shot listener; invokeLater lets the field's own focus handling run before the
			// typed character goes in.
			fld.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					fld.removeFocusListener(this);
					SwingUtilities.invokeLater(() -> fld.setText(typed));
				}
			});
		}
		return true;
	}

	private void showField() {
		Choice c = getCurrentChoice();
		if(c == null)
			return;
		if(d_window == null) {
			// Created once and reused; owned by the component's window.
			d_window = new JWindow(SwingUtilities.getWindowAncestor(d_comp));
			d_label = new guiLabel();
			JPanel p = new JPanel(new BorderLayout(6, 0));
			p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			d_window.setContentPane(p);
		}
		JPanel p = (JPanel)d_window.getContentPane();
		// Rebuilt each time because Tab and setValueType change which field is shown.
		p.removeAll();
		d_label.setText(c.label + ":");
		p.add(d_label, BorderLayout.WEST);
		c.field.setColumns(14);
		p.add(c.field, BorderLayout.CENTER);
		d_window.pack();
		// Null when the pointer is outside the component; then the editor goes near its top left
		// corner.
		Point at = d_comp.getMousePosition();
		if(at == null)
			at = new Point(8, 8);
		Point loc = d_comp.getLocationOnScreen();
		// Offset 16 pixels right and down, so the window does not cover the pointer.
		d_window.setLocation(loc.x + at.x + 16, loc.y + at.y + 16);
		d_window.setVisible(true);
		c.field.requestFocusInWindow();
	}

	private void stopEditing() {
		d_editing = false;
		// Focus goes back to the component only if the window was showing.
		if(d_window != null && d_window.isVisible()) {
			d_window.setVisible(false);
			d_comp.requestFocusInWindow();
		}
	}

	private void fire(boolean doCommit) {
		// Copied so a listener may add or remove listeners during the call.
		for(IListener l : new ArrayList<IListener>(d_listeners))
			l.valueEditorChanged(this, doCommit);
	}

	private void bindKeys(final guiFormattedFld<?> fld) {
		// Tab would otherwise move the focus and never reach the "next" action bound below.
		fld.setFocusTraversalKeysEnabled(false);
		fld.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ValueEditor.apply");
		fld.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ValueEditor.cancel");
		fld.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "ValueEditor.next");
		fld.getActionMap().put("ValueEditor.apply", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Muted so committing does not also fire an edit; on a parse error the editor
					// stays open and beeps.
					d_updating = true;
					fld.commitEdit();
				} catch(ParseException ex) {
					Toolkit.getDefaultToolkit().beep();
					return;
				} finally {
					d_updating = false;
				}
				stopEditing();
				fire(true);
			}
		});
		fld.getActionMap().put("ValueEditor.cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Restores every field of every type; listeners hear once, and only if some value
				// differed.
				stopEditing();
				boolean changed = false;
				for(Map.Entry<Choice, Object> en : d_startValues.entrySet()) {
					if(!theUtil.equal(en.getKey().field.getValue(), en.getValue()))
						changed = true;
					setFieldValue(en.getKey(), en.getValue());
				}
				if(changed)
					fire(false);
			}
		});
		fld.getActionMap().put("ValueEditor.next", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				List<Choice> choices = d_types.get(d_type);
				if(choices != null && choices.size() > 1) {
					// Wraps to the first choice; a type with one choice ignores Tab.
					d_choice = (d_choice + 1) % choices.size();
					showField();
					getCurrentChoice().field.selectAll();
				}
			}
		});
	}
}
