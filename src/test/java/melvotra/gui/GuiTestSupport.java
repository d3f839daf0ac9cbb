package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

/**
 * Drives modal dialogs in tests: runs doModal() on a thread of its own, waits
 * for windows to show, finds their parts and acts on the event thread.
 */
public class GuiTestSupport {
	/**
	 * doModal() blocks until the dialog closes, so it runs on its own thread; get() on the task
	 * returns its result or rethrows what it threw.
	 */
	public static <T> FutureTask<T> start(Callable<T> task) {
		FutureTask<T> f = new FutureTask<T>(task);
		new Thread(f, "modal").start();
		return f;
	}

	/** Wait (up to 10 s) for a showing window that matches. */
	public static Window waitForWindow(Predicate<Window> p) throws InterruptedException {
		// 200 tries of 50 ms make the 10 s limit.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("window did not show");
	}

	/**
	 * EventQueue.invokeAndWait throws an Error when called on the event thread itself, so use this
	 * only from the test thread.
	 */
	public static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Press a button later on the event thread (it may open a modal box). */
	public static void click(AbstractButton b) {
		// invokeLater rather than invokeAndWait: a modal box opened by the click would block the
		// caller until it closed.
		EventQueue.invokeLater(b::doClick);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container c, Class<T> cls, Predicate<T> p) {
		// Depth first; a matching container is returned before its children are searched, and null
		// comes back when nothing matches.
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child) && p.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, cls, p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(Container c, String text) {
		// Matches the whole button text exactly; null if no button has it.
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
