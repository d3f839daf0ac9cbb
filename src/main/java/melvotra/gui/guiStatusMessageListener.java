package melvotra.gui;

/**
 * Told when a guiStatusMessage changes.
 **/
public interface guiStatusMessageListener
{
	/**
	 * Given the message before and after the change.
	 */
	void statusMessageChanged(String oldMessage, String newMessage);
}
