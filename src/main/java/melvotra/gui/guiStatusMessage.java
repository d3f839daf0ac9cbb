/*
 * Holds one status text, starting empty, and passes the old and new text to each registered
 * listener when setMessage changes it; a text that theUtil.equal finds equal to the old one
 * notifies no one.
 */
package melvotra.gui;

import java.util.concurrent.CopyOnWriteArrayList;

import melvotra.util.theUtil;

/**
 * A status line text that status bars follow.
 **/
public class guiStatusMessage
{
	private String d_message;
	/**
	 * Copy-on-write lets a listener add or remove listeners during notification without a
	 * ConcurrentModificationException; addIfAbsent keeps one entry per listener.
	 */
	private final CopyOnWriteArrayList<guiStatusMessageListener> d_listeners =
		new CopyOnWriteArrayList<guiStatusMessageListener>();

	public guiStatusMessage() {
		d_message = "";
	}

	public void setMessage(String message) {
		String old = d_message;
		d_message = message;
		if(!theUtil.equal(old, message)) {
			for(guiStatusMessageListener l : d_listeners)
				l.statusMessageChanged(old, message);
		}
	}

	public void addStatusListener(guiStatusMessageListener l) {
		d_listeners.addIfAbsent(l);
	}

	public void removeStatusListener(guiStatusMessageListener l) {
		d_listeners.remove(l);
	}
}
