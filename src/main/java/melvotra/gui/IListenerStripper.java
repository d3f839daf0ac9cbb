package melvotra.gui;

/**
 * Holds the listeners taken off a component (guiUtil.stripListeners) until
 * they are put back.
 **/
public interface IListenerStripper
{
	/**
	 * Puts every stripped listener back on its component.
	 */
	void restore();
}
