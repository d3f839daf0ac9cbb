/*
 * Typed formatted text field that forwards each constructor to guiFormattedFld and adds no
 * behavior of its own, giving the ValueFields factories one result type.
 */
package melvotra.gui;

import java.text.Format;

import javax.swing.JFormattedTextField;

public class ValueField<T> extends guiFormattedFld<T> {

  public ValueField(Format format) {
    super(format);
  }

  public ValueField(Format format, T value) {
    super(format, value);
  }

  public ValueField(Formatter<T> format) {
    super(format);
  }

  public ValueField(Formatter<T> format, T value) {
    super(format, value);
  }

  public ValueField(JFormattedTextField.AbstractFormatterFactory afc, T value) {
    super(afc, value);
  }

}
