package melvotra.license;

import melvotra.gui.guiTextField;

/**
 * Text field for codes that are copied to or pasted from the clipboard
 * (site code, site key, confirmation code).
 */
public class ClipboardTextArea extends guiTextField
{
  public ClipboardTextArea()
  {
    super();
  }

  public ClipboardTextArea( String text )
  {
    super(text);
  }
}
