package melvotra.gui;

/**
 * Told which of a guiDialog's buttons was pressed.
 **/
public interface DlgListener
{
	void okPressed();

	void applyPressed();

	void resetPressed();

	void cancelPressed();

	void closePressed();

	void helpPressed();
}
