package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows the wait cursor over a window (or other container) while work is
 * going on. Begin/end calls nest: the cursor goes back when the last begin
 * is ended. A begin may also block mouse input to the window until it is
 * ended (keys are left to the callers, see isInputBlocked()), or show the
 * cursor only once the work has lasted a given time.
 **/
public class WaitCursorMgr
{
	private static final Cursor WAIT = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	private final Container d_target;
	private final Deque<Level> d_levels = new ArrayDeque<Level>();
	private final MouseAdapter d_mouseEater = new MouseAdapter() {};
	private boolean d_shown;
	private boolean d_blocking;
	private Cursor d_oldCursor;
	private boolean d_oldGlassVisible;

	private class Level {
		final boolean blockInput;
		boolean active;
		Timer delay;

		Level(boolean blockInput, boolean active) {
			this.blockInput = blockInput;
			this.active = active;
		}
	}

	/**
	 * @param target the window or root pane container (or other container) to
	 * show the cursor over
	 */
	public WaitCursorMgr(Container target) {
		d_target = target;
	}

	public void beginWaitCursor() {
		begin(new Level(false, true));
	}

	/**
	 * @param blockInput also keep mouse input from the window until ended
	 */
	public void beginWaitCursor(boolean blockInput) {
		begin(new Level(blockInput, true));
	}

	/**
	 * Show the wait cursor only if it has not been ended within the timeout.
	 * @param timeout milliseconds
	 */
	public void beginWaitCursor(int timeout) {
		final Level level = new Level(false, false);
		level.delay = new Timer(timeout, e -> {
			synchronized(WaitCursorMgr.this) {
				level.active = true;
			}
			update();
		});
		level.delay.setRepeats(false);
		begin(level);
		level.delay.start();
	}

	public void endWaitCursor() {
		synchronized(this) {
			Level level = d_levels.poll();
			if(level == null)
				return;
			if(level.delay != null)
				level.delay.stop();
		}
		update();
	}

	/**
	 * @return true while a begin that blocks input has not been ended
	 */
	public synchronized boolean isInputBlocked() {
		for(Level l : d_levels) {
			if(l.blockInput)
				return true;
		}
		return false;
	}

	private void begin(Level level) {
		synchronized(this) {
			d_levels.push(level);
		}
		update();
	}

	private void update() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::update);
			return;
		}
		boolean show, block;
		synchronized(this) {
			show = false;
			for(Level l : d_levels)
				show |= l.active;
			block = isInputBlocked();
		}
		Component glass = (d_target instanceof RootPaneContainer) ? ((RootPaneContainer)d_target).getGlassPane() : null;
		if(show && !d_shown) {
			d_oldCursor = d_target.isCursorSet() ? d_target.getCursor() : null;
			d_target.setCursor(WAIT);
			if(glass != null) {
				d_oldGlassVisible = glass.isVisible();
				glass.setCursor(WAIT);
				glass.setVisible(true);
			}
			d_shown = true;
		} else if(!show && d_shown) {
			d_target.setCursor(d_oldCursor);
			if(glass != null) {
				glass.setCursor(null);
				glass.setVisible(d_oldGlassVisible);
			}
			d_shown = false;
		}
		if(glass != null && block != d_blocking) {
			if(block) {
				glass.addMouseListener(d_mouseEater);
				glass.setVisible(true);
			} else {
				glass.removeMouseListener(d_mouseEater);
				glass.setVisible(d_shown || d_oldGlassVisible);
			}
		}
		d_blocking = block;
	}
}
