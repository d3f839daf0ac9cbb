/*
 * Pairs a labeled check box with a double field, where ticking the box disables the field and
 * unticking enables it. The modified flag is read from both parts together and set on both at
 * once.
 */
package melvotra.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class guiCheckBoxDoubleField extends guiPanel implements Modifiable, Validateable
{
  private guiCheckBox d_checkBox;
  private guiDoubleField d_doubleField;

  public guiCheckBoxDoubleField(String label, double value)
  {
    d_checkBox = new guiCheckBox(label);
    d_doubleField = new guiDoubleField(value);

    setLayout(new FlowLayout(FlowLayout.LEFT, 12, 0));
    add(d_checkBox);
    add(d_doubleField);

    // Only action events on the box reach this listener; setChecked does not call updateCheck, so
    // callers must call it afterwards to bring the field's enabled state in line.
    d_checkBox.addActionListener(new CheckBoxListener());
  }

  @Override
  public boolean isModified()
  {
    // Reports a change if either part has changed.
    return d_checkBox.isModified() || d_doubleField.isModified();
  }

  @Override
  public void setModified(boolean modified)
  {
    d_checkBox.setModified(modified);
    d_doubleField.setModified(modified);
  }

  public void updateCheck()
  {
    // The field's enabled state is the inverse of the check box: checked disables it.
    d_doubleField.setEnabled( !d_checkBox.isSelected() );
  }

  public boolean isChecked()
  {
    return d_checkBox.isSelected();
  }

  public void setChecked(boolean checked)
  {
    d_checkBox.setSelected(checked);
  }

  public double getValue()
  {
    return d_doubleField.getValue().doubleValue();
  }

  public void setValue(double value)
  {
    d_doubleField.setValue(value);
  }

  public guiCheckBox getCheckBox()
  {
    return d_checkBox;
  }

  public guiDoubleField getDoubleField()
  {
    return d_doubleField;
  }

  private class CheckBoxListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      updateCheck();
    }
  }
}
