package melvotra.gui;

/**
 * An entry field a dialog can point the user at (see guiDialog.invalidateFld).
 **/
public interface guiField
{
	void requestFocus();
}
