package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class guiHelpDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private URL page(String body) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<html><body>" + body + "</body></html>").getBytes());
		return f.toURI().toURL();
	}

	/** Opens the help on a page, clicks its link and returns the text of the page then shown. */
	private static String followLink(URL url) throws Exception {
		Semaphore loads = new Semaphore(0);
		guiHelpDialog[] dlg = {null};
		JEditorPane[] pane = {null};
		String[] text = {null};
		GuiTestSupport.onEdt(() -> {
			dlg[0] = new guiHelpDialog((Dialog) null, url);
			dlg[0].showHelp();
			pane[0] = GuiTestSupport.find(dlg[0].getContentPane(), JEditorPane.class, p -> true);
			pane[0].addPropertyChangeListener("page", e -> loads.release());
		});
		assertTrue("page loaded", loads.tryAcquire(5, TimeUnit.SECONDS));
		GuiTestSupport.onEdt(() -> {
			try {
				Document doc = pane[0].getDocument();
				Rectangle r = pane[0].modelToView2D(doc.getText(0, doc.getLength()).indexOf("the link") + 1).getBounds();
				pane[0].dispatchEvent(new MouseEvent(pane[0], MouseEvent.MOUSE_CLICKED, 0, 0, r.x, r.y + r.height / 2, 1,
				        false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue("link followed", loads.tryAcquire(5, TimeUnit.SECONDS));
		GuiTestSupport.onEdt(() -> {
			try {
				text[0] = pane[0].getDocument().getText(0, pane[0].getDocument().getLength()).trim();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			dlg[0].dispose();
		});
		return text[0];
	}

	/** The page loads while the dialog is built; a clash broke about one opening in 200 (or hung the event thread). */
	@Test(timeout = 30000)
	public void opensOverAndOverAndItsLinkCanBeFollowed() throws Exception {
		URL first = page("<p>Help</p><p><a href=\"" + page("<p>second page</p>") + "\">the link</a></p>");
		for (int i = 0; i < 300; i++) {
			assertEquals("second page", followLink(first));
		}
	}

	@Test
	public void aLinkThatLeadsNowhereShowsTheNotFoundPage() throws Exception {
		assertEquals("The help page you asked for could not be found.",
		        followLink(page("<p><a href=\"nowhere:page\">the link</a></p>")));
	}
}
