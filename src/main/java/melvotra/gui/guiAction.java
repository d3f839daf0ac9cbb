/*
 * Wraps Swing's AbstractAction so a display name can carry its mnemonic after an '&', and so one
 * action can hold several accelerators and a disabled icon in its value table. Accelerators sit
 * under numbered keys that addAccelerator appends to and getAccelerators reads back in order;
 * addToMenu shows the first on the menu item and binds the rest as window-wide keystrokes.
 */
package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class guiAction extends AbstractAction
{

  /**
   * Value-table key for the icon that addToMenu copies onto the menu item's disabled state.
   */
  public static final String DISABLED_ICON = "guiAction.DISABLED_ICON";

  public guiAction(String name)
  {
    setName(name);
  }

  public guiAction(String name, Icon icon)
  {
    this(name);
    putValue(Action.SMALL_ICON, icon);
  }

  public void setIcon(Icon icon)
  {
    putValue(Action.SMALL_ICON, icon);
  }

  public Icon getIcon()
  {
    return (Icon) getValue(Action.SMALL_ICON);
  }

  public void setDisabledIcon(Icon icon)
  {
    putValue(DISABLED_ICON, icon);
  }

  public Icon getDisabledIcon()
  {
    return (Icon) getValue(DISABLED_ICON);
  }

  public void setName(String name)
  {
    // Only the character after the first '&' becomes the mnemonic, but every '&' is stripped:
    // "&Open" gives the name "Open" with mnemonic 'O'.
    int mneIdx = (name != null) ? name.indexOf('&') : -1;
    if ( mneIdx >= 0 )
    {
      char mne = name.charAt(mneIdx+1);
      name = name.replaceAll("&", "");
      putValue(Action.MNEMONIC_KEY, (int)Character.toUpperCase(mne));
    }
    putValue(Action.NAME, name);
  }

  public String getName()
  {
    return (String) getValue(Action.NAME);
  }

  public void addAccelerator(KeyStroke keyStroke)
  {
    KeyStroke[] accs = getAccelerators();
    // The first keystroke uses the standard key; the n-th extra one uses that key with n appended,
    // keeping the keys contiguous.
    putValue( accs.length == 0 ? Action.ACCELERATOR_KEY : Action.ACCELERATOR_KEY+accs.length, keyStroke);
  }

  public KeyStroke[] getAccelerators()
  {
    List<KeyStroke> list = new ArrayList<KeyStroke>();
    for ( int i = 0; ; i++ )
    {
      String name = Action.ACCELERATOR_KEY;
      if ( i > 0 )
        name += i;
      Object value = getValue(name);
      // The scan ends at the first index holding no KeyStroke, so the keys must stay gap-free.
      if ( !(value instanceof KeyStroke) )
      {
        break;
      }
      list.add( (KeyStroke)value );
    }
    return list.toArray(new KeyStroke[list.size()]);
  }

  public JMenuItem addToMenu(JMenu menu)
  {
    JMenuItem item = menu.add(this);
    item.setDisabledIcon(getDisabledIcon());

    KeyStroke[] accs = getAccelerators();
    // Index 0 is handled by the menu item itself through ACCELERATOR_KEY; each extra keystroke is
    // bound in the focused-window input map so it also fires this action.
    for (int accIndex = 1; accIndex < accs.length; accIndex++ )
    {
      KeyStroke acc = accs[accIndex];
      item.getActionMap().put(this, this);
      item.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(acc, this);
    }

    return item;
  }


}
