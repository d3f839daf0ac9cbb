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

	/**
	 * Counts page loads: every "page" change adds one permit, and every action waits for exactly
	 * one.
	 */
	private final Semaphore d_loads = new Semaphore(0);
	private guiHelpDialog d_dlg;
	private JEditorPane d_pane;

	/** Opens the help on a page and waits for it to load. */
	private void open(URL url) throws Exception {
		GuiTestSupport.onEdt(() -> {
			d_dlg = new guiHelpDialog((Dialog) null, url);
			d_dlg.showHelp();
			d_pane = GuiTestSupport.find(d_dlg.getContentPane(), JEditorPane.class, p -> true);
			// The listener is added in the same event-thread task as showHelp, so open relies on
			// the first "page" change coming after this task; one fired inside showHelp would be
			// missed and loaded() would time out.
			d_pane.addPropertyChangeListener("page", e -> d_loads.release());
		});
		loaded();
	}

	private void loaded() throws Exception {
		// Each load must come within 5 s.
		assertTrue("page loaded", d_loads.tryAcquire(5, TimeUnit.SECONDS));
	}

	/** Clicks a link of the page shown and waits for the page it leads to. */
	private void click(String link) throws Exception {
		GuiTestSupport.onEdt(() -> {
			try {
				Document doc = d_pane.getDocument();
				// One past the start of the link text puts the point inside its first character
				// rather than on its edge; the click goes to half that character's height.
				Rectangle r = d_pane.modelToView2D(doc.getText(0, doc.getLength()).indexOf(link) + 1).getBounds();
				d_pane.dispatchEvent(new MouseEvent(d_pane, MouseEvent.MOUSE_CLICKED, 0, 0, r.x, r.y + r.height / 2, 1,
				        false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				// Thrown on the event thread, this comes back out of invokeAndWait and fails the
				// test.
				throw new AssertionError(e);
			}
		});
		loaded();
	}

	/** Presses the tool bar button of that tip and waits for the page it leads to. */
	private void press(String tip) throws Exception {
		GuiTestSupport.onEdt(() -> GuiTestSupport.find(d_dlg.getContentPane(), CmdButton.class,
		        b -> tip.equals(b.getToolTipText())).doClick());
		loaded();
	}

	private String text() throws Exception {
		String[] text = {null};
		GuiTestSupport.onEdt(() -> {
			try {
				// Trimmed because the document text carries white space around the body.
				text[0] = d_pane.getDocument().getText(0, d_pane.getDocument().getLength()).trim();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return text[0];
	}

	/** Opens the help on a page, clicks its link and returns the text of the page then shown. */
	private String followLink(URL url) throws Exception {
		open(url);
		click("the link");
		String text = text();
		GuiTestSupport.onEdt(d_dlg::dispose);
		return text;
	}

	/** The page loads while the dialog is built; a clash broke about one opening in 200 (or hung the event thread). */
	@Test(timeout = 30000)
	public void opensOverAndOverAndItsLinkCanBeFollowed() throws Exception {
		// The first page links to the file URL of the second.
		URL first = page("<p>Help</p><p><a href=\"" + page("<p>second page</p>") + "\">the link</a></p>");
		// 300 rounds, more than the one in 200 that used to fail; the 30 s timeout catches a hang.
		for (int i = 0; i < 300; i++) {
			assertEquals("second page", followLink(first));
		}
	}

	/** A page that is not there shows the not-found page, also when Forward leads back to it. */
	@Test
	public void aLinkToAMissingPageShowsTheNotFoundPage() throws Exception {
		String notFound = "The help page you asked for could not be found.";
		open(page("<p>First page.</p><p><a href=\"missing.html\">lost page</a></p>"));
		click("lost page");
		assertEquals(notFound, text());
		press("Back");
		// Back from the not-found page returns to the first page.
		assertTrue(text(), text().startsWith("First page."));
		press("Forward");
		assertEquals(notFound, text());
		GuiTestSupport.onEdt(d_dlg::dispose);
	}
}
