/*
 * Funnels Swing document edits, key events, actions, property changes and updates from other
 * observables into one Observable notification, so every observer registered here hears each event
 * fed to this listener, receiving the original event object as the argument.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Comm extends Observable implements DocumentListener, 
    KeyListener, ActionListener, Observer, PropertyChangeListener
{
    /**
     * setChanged must come first because Observable skips notification while its changed flag is
     * clear; notifyObservers then clears the flag again.
     */
    public void touch(Object info)
    {
        // Set ourselves to the dirty state
        setChanged();
        // Notify the observers that we have changed
        notifyObservers(info);        
    }

	@Override
	public void insertUpdate(DocumentEvent event) {
		touch(event);
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		touch(event);
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		touch(event);
	}

	@Override
	public void keyTyped(KeyEvent event) {
		touch(event);
	}

	/**
	 * A character key fires keyPressed, keyTyped and keyReleased, so observers see three
	 * notifications for it.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		touch(event);
	}

	@Override
	public void keyReleased(KeyEvent event) {
		touch(event);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		touch(event);		
	}

	/**
	 * Forwards the other observable's argument rather than the observable itself, so chained Comm
	 * instances pass the original event along.
	 */
	@Override
	public void update(Observable observable, Object info) {
		touch(info);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		touch(evt);
	}
}
