/*
 * A help browser dialog that shows HTML pages in a scrolling editor pane and keeps a linear
 * history of visited URLs, with back and forward buttons. The constructor seeds the history with
 * the starting URL at position 0 and loads it. Clicking a link in LinkFollower loads the target,
 * drops any entries past the current position, appends the new URL and moves the position to the
 * end. The back and forward commands only move the position and reload that entry. A failed load
 * falls back to the bundled not-found page, or to empty text if that page is absent or fails too,
 * and each history change ends by refreshing both buttons.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import melvotra.Intl;

public class guiHelpDialog extends JDialog implements Validateable {
	/**
	 * Classpath resource resolved once in the constructor into d_notFoundURL, which is null when
	 * the resource is absent; every fallback branch checks for that null.
	 */
	private static String PAGE_NOT_FOUND = "/melvotra/gui/pageNotFound.html";	//TODO move this.

	private guiPanel d_btnPanel;
	private guiPanel d_dialogPane;
	private Window d_owner;
	/**
	 * Holds the visited URLs in visit order, and d_historyPos is the index of the page on screen.
	 */
	private Vector d_history;
	private int d_historyPos;
	private JEditorPane d_htmlView;
	private CmdButton d_forward;
	private CmdButton d_back;
	private URL d_notFoundURL;

	public guiHelpDialog(Dialog owner, URL url) {
		super(owner, Intl.intl("Help"));

		d_owner = owner;
		d_history = new Vector(1);
		d_history.add(url);

		// The vector holds only the URL just added, so this always yields 0.
		d_historyPos = d_history.indexOf(url);
		d_notFoundURL = this.getClass().getResource(PAGE_NOT_FOUND);

		getContentPane().setLayout(new BorderLayout());

		// make the main control button panel
		// (ok, cancel, help - generally) and add it to the content pane south.
		d_btnPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		JPanel p1 = new JPanel(new GridLayout(1, 0, 5, 5));
		d_btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
		d_btnPanel.add(p1);
		JButton c = new JButton(Intl.intl("Cancel"));
		JButton b = new JButton(Intl.intl("OK"));

		// match the OK button size to the Cancel button size
		b.setPreferredSize(c.getPreferredSize());
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A false result keeps the dialog open; only a passing validation disposes it.
				if (!validateData(true, true)) {
					return;
				}
				dispose();
			}
		});
		p1.add(b);
		getRootPane().setDefaultButton(b);

		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(8, 2, 12, 2));

		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_btnPanel, BorderLayout.SOUTH);

		// Escape closes the dialog without the validation the OK button runs.
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		d_dialogPane.add(getToolBar(), BorderLayout.NORTH);	//TODO size of toolbar

		if (url != null) {

			try {
				d_htmlView = new JEditorPane() {
					// a page loads on a thread of its own, which reports no missing page: open it here first
					public void setPage(URL page) throws IOException {
						// Opening and closing the stream makes a missing page throw here, and the
						// catch blocks in LinkFollower and the two commands rely on this to show
						// the fallback page.
						page.openStream().close();
						super.setPage(page);
					}
				};

				d_htmlView.addHyperlinkListener(new LinkFollower());
				d_htmlView.setEditable(false);
				// If this initial load throws, the catch below disposes the dialog and the scroll
				// pane is never added.
				d_htmlView.setPage(url);

				JScrollPane htmlScr = new JScrollPane(d_htmlView);
				htmlScr.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				htmlScr.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				// This size is what pack() in showHelp uses to size the dialog.
				htmlScr.setPreferredSize(new Dimension(600, 500));
				d_dialogPane.add(htmlScr, BorderLayout.CENTER);
			} catch (IOException e) {
				e.printStackTrace();
				dispose();
			}
		}
	}

	private JToolBar getToolBar() {
		JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
		toolBar.setFloatable(false);
		toolBar.setLayout(new GridBagLayout());

		d_back = new CmdButton(new HelpBackCmd());
		d_forward = new CmdButton(new HelpForwardCmd());
		d_back.setToolTipText("Back");
		d_forward.setToolTipText("Forward");
		// The commands' isEnabled checks read d_history and d_historyPos, which the constructor
		// sets before it builds the toolbar.
		d_back.updateEnabled();
		d_forward.updateEnabled();

		GridBagUtil.add(toolBar, d_back, 0, 0,
				1, 1, 2, 0, 2, 2,
				0, 0.0, 0.0);
		GridBagUtil.add(toolBar, d_forward, 1, 0,
				1, 1, 2, 0, 2, 12,
				0, 0.0, 0.0);
		GridBagUtil.add(toolBar, Box.createGlue(), 10, 0,
				1, 1, 0, 0, 0, 0,
				1, 1.0, 1.0);

		return toolBar;
	}

	/**
	 * Needs a packed size. For example, an owner at (100, 50) of size 800x600 and a dialog of
	 * 600x500 give x = 100 + 400 - 300 = 200 and y = 50 + 300 - 250 = 100. With no owner, it
	 * centers on the screen from the origin.
	 */
	public void center() {
		// center the dialog to the owner

		Dimension ovlySize = getSize();
		Dimension centerOn;
		Point centerPt;

		if (d_owner == null) {
			centerOn = Toolkit.getDefaultToolkit().getScreenSize();
			centerPt = new Point(0, 0);
		} else {
			centerOn = d_owner.getSize();
			centerPt = d_owner.getLocation();
		}

		setLocation(centerPt.x + centerOn.width / 2 - ovlySize.width / 2,
				centerPt.y + centerOn.height / 2 - ovlySize.height / 2);
	}

	public void showHelp() {
		// pack() must come before center(), which reads getSize().
		pack();
		center();
		setResizable(true);
		setModal(false);
		setVisible(true);
	}

	public boolean validateData(boolean isDirtyOnly, boolean isFinal) {

		// validate the dialog pane data

		if (guiUtil.shouldValidateChild(d_dialogPane, 0) && !d_dialogPane.validateData(isDirtyOnly, isFinal)) {
			return false;
		}

		return true;
	}

	// drops every entry after index
	private Vector truncate(Vector v, int index) {
		if (index < 0 || index >= v.size()) {
			return v;
		}
		for (int i = v.size() - 1; i > index; --i) {
			v.removeElementAt(i);
		}
		return v;
	}

	private class LinkFollower implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			// Only clicks count; entered and exited events are ignored.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				JEditorPane source = (JEditorPane) e.getSource();
				if (e instanceof HTMLFrameHyperlinkEvent) {
					HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
					HTMLDocument doc = (HTMLDocument) source.getDocument();
					doc.processHTMLFrameHyperlinkEvent(evt);
				} else {
					try {
						source.setPage(e.getURL());
					} catch (Throwable t) {
						if (d_notFoundURL != null) {
							try {
								d_htmlView.setPage(d_notFoundURL);
							} catch (IOException ioe) {
								d_htmlView.setText("");
							}
						} else {
							d_htmlView.setText("");
						}
					}
				}

				// Runs even after a failed or frame load. For example, with [A, B, C] at position
				// 0, a click on D gives [A, D] at position 1, which disables forward.
				d_history = truncate(d_history, d_historyPos);
				d_history.add(e.getURL());
				d_historyPos = d_history.size() - 1;
				d_back.updateEnabled();
				d_forward.updateEnabled();
			}
		}
	}

	private class HelpForwardCmd extends AbstractCommand {
		public HelpForwardCmd() {
			super("", "/melvotra/gui/graphics/right.gif");
		}

		@Override
		public boolean isEnabled() {
			// For example, size 3 at position 1 gives 2 > 1, so forward is enabled.
			return d_history.size() - 1 > d_historyPos;
		}

		@Override
		public void execute() {
			if (d_history.size() - 1 <= d_historyPos) {
				return;
			}
			// The position moves before the load, so after a failure it still points at the entry
			// whose fallback is showing.
			++d_historyPos;
			try {
				d_htmlView.setPage((URL) d_history.get(d_historyPos));
			} catch (Throwable t) {
				if (d_notFoundURL != null) {
					try {
						d_htmlView.setPage(d_notFoundURL);
					} catch (IOException ioe) {
						d_htmlView.setText("");
					}
				} else {
					d_htmlView.setText("");
				}
			}
			d_back.updateEnabled();
			d_forward.updateEnabled();
		}
	}

	private class HelpBackCmd extends AbstractCommand {
		public HelpBackCmd() {
			super("", "/melvotra/gui/graphics/left.gif");
		}

		@Override
		public boolean isEnabled() {
			// Back is enabled only while an earlier entry exists.
			return d_historyPos > 0;
		}

		@Override
		public void execute() {
			if (d_historyPos <= 0) {
				return;
			}
			--d_historyPos;
			try {
				d_htmlView.setPage((URL) d_history.get(d_historyPos));
			} catch (Throwable t) {
				if (d_notFoundURL != null) {
					try {
						d_htmlView.setPage(d_notFoundURL);
					} catch (IOException ioe) {
						d_htmlView.setText("");
					}
				} else {
					d_htmlView.setText("");
				}
			}
			d_back.updateEnabled();
			d_forward.updateEnabled();
		}
	}
}
