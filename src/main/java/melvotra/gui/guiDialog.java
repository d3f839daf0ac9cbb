package melvotra.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import melvotra.Intl;

/**
 * A (hopefully) easy to use dialog class which supports either modal or
 * modeless dialogs and provides for uniform Ok, Apply, Reset, Cancel, Close,
 * and Help buttons. This is a heavyweight component. making it unsuitable for
 * inclusion in dockable windows.
 **/
public class guiDialog extends JDialog implements Modifiable, 
                                                  Validateable
{

	/**
	 * Button IDs are single bits so they can be OR'ed into the constructor's buttons mask, e.g.
	 * OK|CANCEL = 9; getButton and fireButtonPressed expect exactly one of them.
	 */
	public static final int OK     =  1;
	public static final int APPLY  =  2;
	public static final int RESET  =  4;
	public static final int CANCEL =  8;
	public static final int CLOSE  = 16;
	public static final int HELP   = 32;

	private guiPanel d_btnPanel, d_dialogPane;
	protected int            d_status;
	private Window  d_owner  = null;
	private Vector  d_listeners = new Vector();
	private JButton d_helpButton, d_okButton, d_cancelButton, d_closeButton,
		            d_resetButton, d_applyButton;
	protected CancelListener d_cancelListener;
	private boolean d_minimumSizeEnabled = false;
	private boolean d_disposeAfterModal = true;

	private final WaitCursorMgr d_waitCursorMgr;

	/**
	 * Create a dialog window (can be modal or not by selected method and is 
     * hidden) with no title and no buttons
	 */
	public guiDialog(Window parent) {
		this(parent, "");
	}

    /**
     * Constructor with title and no buttons
     */
    public guiDialog(Window parent, String title) {
        this(parent, title, 0);
    }

	/**
	 * Create dialog like the above constructor but allow the buttons to be
	 * specified. The dialog can be resized after construction (though doing
	 * so may render the minimum size adjustment useless)
	 **/
	public guiDialog(Window parent, String title, int buttons) {
		super(parent, title, Dialog.DEFAULT_MODALITY_TYPE, 
				Application.getDefaultGraphicsConfiguration());
		init(parent, buttons);
		d_waitCursorMgr = new WaitCursorMgr(this);
	}

	private void init(Window parent, int buttons) {
		d_owner = parent;
		setResizable(false);
		setModal(true);

		d_btnPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		d_btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 7, 11, 6));
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
		this.getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		this.getContentPane().add(d_btnPanel, BorderLayout.SOUTH);
		// The cancel listener must exist before the buttons are built, because CancelBtn attaches
		// this same instance.
		d_cancelListener = new CancelListener();
		// add cancel action listener to ESC key
		this.getRootPane().
			registerKeyboardAction(d_cancelListener, 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		this.addWindowListener(d_cancelListener);

		// add the appropriately-labeled buttons
		if((buttons & APPLY) != 0) {
			d_applyButton = new ApplyBtn(this);
			addButton(d_applyButton);
			this.getRootPane().setDefaultButton(d_applyButton);
		}
		if((buttons & OK) != 0) {
			d_okButton = new OkBtn(this);
			addButton(d_okButton);
			// OK is checked after APPLY, so when both are requested OK replaces Apply as the
			// default button.
			this.getRootPane().setDefaultButton(d_okButton);
		}
		if((buttons & RESET) != 0) {
			d_resetButton = new ResetBtn(this);
			addButton(d_resetButton);
		}
		if((buttons & CANCEL) != 0) {
			d_cancelButton = new CancelBtn(this);
			addButton(d_cancelButton);
		}
		if((buttons & CLOSE) != 0) {
			d_closeButton = new CloseBtn(this);
			addButton(d_closeButton);
		}
		if((buttons & HELP) != 0) {
			d_helpButton = new HelpBtn(this);
			addButton(d_helpButton);
		}

		// A 0x0 size marks the dialog as never sized, which makes prepareSize pack it on first
		// show.
		this.setSize(0, 0);
	}

    /**
     * Get dialog's wait cursor manager. 
     */
    public WaitCursorMgr getWaitCursorMgr() {
        return d_waitCursorMgr;
    }

    /**
     * Set wait cursor at the default level.
     * 
     * @see #endWaitCursor()
     */
    public void beginWaitCursor() {
        d_waitCursorMgr.beginWaitCursor();
    }

    /**
     * Set wait cursor when specified condition is true.
     * 
     * @param cond      Condition	 
     * @see #endWaitCursor()
     */
    public void beginWaitCursor(boolean cond) {
        d_waitCursorMgr.beginWaitCursor(cond);
    }

    /**
     * Set wait cursor at the specified level.
     * 
     * @param level  New level to set
     * @see #endWaitCursor()
     */
    public void beginWaitCursor(int level) {
        d_waitCursorMgr.beginWaitCursor(level);
    }

    /**
     * Revert to the previous wait cursor only when wait 
     * cursor was last set for the containing frame. 
     */
    public void endWaitCursor() {
        d_waitCursorMgr.endWaitCursor();
    }
	
	/**
	 * Set the dialog's main core component.
	 **/
	public void setDialogComponent(JComponent c) {
		getDialogPane().add(c, BorderLayout.CENTER);
	}

	/**
	 * Set the dialog's main core components (using a JTabbedPane). 
	 */
	public void setDialogComponents(JComponent[] c, String[] name) {
		// These checks run only when assertions are enabled.
		assert(c != null && name != null);
		assert(c.length == name.length);

		JTabbedPane tabbedPane = new JTabbedPane();        
		for(int i = 0; i < c.length; i++) {
			// Each tab wraps its component in a left-aligned flow panel with 12-pixel gaps, so the
			// component keeps its preferred size and is not stretched to fill the tab.
			FlowLayout fl = new FlowLayout(FlowLayout.LEFT, 12, 12);
			guiPanel panel = new guiPanel(fl);
			panel.add(c[i]);
			tabbedPane.add(name[i], panel);
		}    
		setDialogComponent(tabbedPane);
	}

	/**
	 * Get one of the built-in buttons.
	 * @param button what button to get, should be one of the button constants
	 * defined in guiDialog.
	 */
	public JButton getButton(int button) {
		switch (button)	{
		case OK: return d_okButton;
		case APPLY: return d_applyButton;
		case RESET: return d_resetButton;
		case CANCEL: return d_cancelButton;
		case CLOSE: return d_closeButton;
		case HELP: return d_helpButton;
		default: return null;
		}
	}

	/**
	 * clear out all old buttons and set new ones
	 * @param c an array of button components
	 */
	public void setButtons(JComponent[] c) {
		// The built-in buttons leave the panel, but getButton still returns them.
		d_btnPanel.removeAll();
		for(int i = 0; i < c.length; i++) {
			addButton(c[i]);
			}
	}

	/**
	 * Add a button to the button panel. The button (assuming it is a  
     * JButton) will be resized to be as wide as the cancel button.
	 * @param c button component
	 */
	public void addButton(JComponent c) {
		// A throwaway Cancel button is built only to measure it; any component narrower than it
		// gets its whole preferred size, height included, not just its width.
		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		Dimension cancelSize = cancelBtn.getPreferredSize();
		if(c.getPreferredSize().getWidth() < cancelSize.width)
			c.setPreferredSize(cancelSize);
		d_btnPanel.add(c);
	}

	/**
	 * @return button panel component
	 */
	public guiPanel getButtonPanel() {
		return d_btnPanel;
	}

	/**
	 * @return main dialog body panel
	 */
	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	/**
	 * Hook for provisional class, to override in help-equipped apps.
	 * @param helpID string describing help page ID
	 */
	public void setHelpIDString(String helpID) {
		// Do nothing. Hook for provisional class
	}

	/**
	 * Do on-demand possibly one-time initialization before dialog is shown.
     * Children are responsible for any/all pre- and post-initialization stuff.
     */
    public void prepareSize()
    {
        Dimension initSize = getSize();
        // Packing is needed when the dialog was never sized, and when minimum size is enabled so
        // that the preferred size is computed before it becomes the minimum.
        if (initSize.width == 0 || initSize.height == 0 || d_minimumSizeEnabled)
            pack();

        // if we are using the minimum size feature, set the minimum
        // size to the preferred size
        if (d_minimumSizeEnabled)
            setMinimumSize(getPreferredSize());

		// pack() shrinks certain things, so restore a previously set size
        if (initSize.width != 0 && initSize.height != 0)
		  this.setSize(initSize);
    }

	private void beginShowing()	{
		// Status is preset to CANCEL so a dialog hidden without pressing a status-setting button
		// reports CANCEL.
		d_status = CANCEL;
		prepareSize();

		// center dialog with respect to its parent
		this.setLocationRelativeTo(d_owner);
		// When modal this call blocks until the dialog is hidden, which is why doModal can read
		// d_status right after it.
		setVisible(true);
	}

	/**
	 * Make this dialog modeless.
	 * @return whether or not the dialog was successfully activated (will fail
	 * if the dialog is already visible)
	 */
	public boolean doModeless() {
		// Returns false without changing modality if the dialog is already showing.
		if(this.isVisible())
			return false;		

		setModal(false);
		beginShowing();
		return true;
	}

	/**
	 * Make this dialog modal.
	 * @return the exit status (one of the button constants in guiDialog)
	 */
	public int doModal() {		
		setModal(true);
		beginShowing();
		return d_status;
	}


	/**
	 * End modal operation.
     * The dialog will become invisible, and doModal() will return the 
	 * specified status to the calling method.  
     * 
	 * @param status what exit status to set
	 **/
	protected void endModal(int status)	{
		// The status is set before hiding, because hiding ends doModal, which then returns
		// d_status.
		d_status = status;
        setVisible(false);
	}

	public void setDisposeAfterModal(boolean v) {
		d_disposeAfterModal = v;
	}

	/**
	 * Sets whether to enable minimum size resizing. You should call this BEFORE
	 * ever calling prepareSize().
	 * @param enabled whether or not to enable minimum size resizing
	 */
	public void setMinimumSizeEnabled(boolean enabled) {

		// turn on/off event handling for this feature for increased
		// efficiency
		if (enabled) this.enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
				| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
		else this.disableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
				| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);

		d_minimumSizeEnabled = enabled;
	}

    /**
     * Handle size change requests to implement the minimum size 
     * resize feature.
     */
    protected void processComponentEvent(ComponentEvent e) {
        super.processComponentEvent(e);

        // Clamps each side separately, e.g. minimum 300x200 and a resize to 250x400 gives 300x400.
        Dimension sz  = this.getSize(), 
                  msz = this.getMinimumSize();
        if(sz.width  < msz.width) 
            sz.width  = msz.width;
        if(sz.height < msz.height)
            sz.height = msz.height;

        this.setSize(sz);
    }

	public int getStatus() {
		return d_status;
	}

	/**
	 * is never to be called
	 */
	public final boolean validateData() throws Exception {
		// Declared final and always throws, so subclasses cannot use the no-argument form and must
		// use validateData(boolean, boolean).
		throw new Exception("No. You lose.");
	}

	/**
	 * invokes validateData(boolean, boolean) on its child component.
	 * @param showMessage if true, a message dialog will be shown.
	 * @param shouldFix if true, invalid fields should change color
	 * @return true if the data is valid, false otherwise
	 */
	public boolean validateData(boolean showMessage, boolean shouldFix) {
		// When the child pane is not to be validated, the data counts as valid.
		if(guiUtil.shouldValidateChild(d_dialogPane, 0))
			return d_dialogPane.validateData(showMessage, shouldFix);
		else return true;
	}

	/**
	 * is modified if child panel is modified
	 */
	public boolean isModified() {
		return d_dialogPane.isModified();
	}

	/**
	 * Dialog is modified if child panel is modified.
	 */
	public void setModified(boolean flag) {
		d_dialogPane.setModified(flag);
	}

	/**
	 * add a listener to the list of listeners for dialog events
	 */
	public void addDlgListener(DlgListener dlgl) {
		d_listeners.add(dlgl);
	}

	/**
	 * remove the specified listener from the list of listeners for dialog
	 * events
	 * @param dlgl listener to remove
	 */
	public void removeDlgListener(DlgListener dlgl) {
		d_listeners.remove(dlgl);
	}

	/**
	 * broadcast the fact the that specified button was pressed
	 * @param button button ID (constants in guiDialog) that was pressed
	 */
	protected void fireButtonPressed(int button) {
		// Listeners are called in the order they were added, and an unknown button ID notifies no
		// one.
		for(int i = 0; i < d_listeners.size(); i++)	{
			DlgListener dlgl = (DlgListener)d_listeners.get(i);
			switch(button)	{
			case OK:	dlgl.okPressed();	 break;
			case APPLY: dlgl.applyPressed(); break;
			case RESET: dlgl.resetPressed(); break;
			case CANCEL:dlgl.cancelPressed();break;
			case CLOSE: dlgl.closePressed(); break;
			case HELP:  dlgl.helpPressed();  break;
			}
		}
	}

	/**
	 * view or destroy dialog
	 * @param vis visible?
	 */
	public void setVisible(boolean vis) {
		super.setVisible(vis);
		// Every hide also disposes the dialog unless setDisposeAfterModal(false) was called, and
		// this covers modeless hides, OK, Close and Cancel.
		if(!vis && d_disposeAfterModal) 
			this.dispose();
	}

	/**
	 * Shows a message box and focuses the invalid field.
	 * @param  showMessage whether to show the message
	 * @param  shouldFix whether to focus the invalid field
	 * @param  invalidFld the invalid field
	 * @param  errorMessage message to show
	 * @return always false
	 **/
	protected boolean invalidateFld(boolean showMessage, boolean shouldFix, 
									guiField invalidFld, String errorMessage) {
		if(showMessage) showMessageBox(errorMessage);

		if(shouldFix) {
			invalidFld.requestFocus();
		}

		return false;
	}

	protected void showMessageBox(String errorMessage)
	{
	    showInvalidEntryMessage(this, errorMessage);
	}

	/**
	 * puts up and message box
	 * @param  parent parent to center dialog on
	 * @param  errorMessage message to show
	 **/
    public static void showInvalidEntryMessage(java.awt.Component parent,
					      String errorMessage)
    {
	JOptionPane.showMessageDialog(parent, errorMessage, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
    }

	/**
	 * Force focus of dialog window.
	 */
	protected void requestFocusHack()
	{
		// Focus is requested after pending events have been processed, not during the current one.
		javax.swing.SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					guiDialog.this.requestFocus(); 
				}
			}
			);
	}


	public static class ResetBtn extends JButton {
		private guiDialog d_dlg;
		public ResetBtn(guiDialog dlg) {
			super("Reset");
			d_dlg = dlg;
			addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						d_dlg.fireButtonPressed(guiDialog.RESET);
					}
				}
				);
		}
	}
	public static class OkBtn extends JButton {
		private guiDialog d_dlg;
		public OkBtn(guiDialog dlg) {
			super(Intl.intl("OK"));
			d_dlg = dlg;
			addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A failed validation leaves the dialog open and d_status unchanged.
						if(d_dlg.validateData(true, true))	{
							// Status is set before listeners run and before hiding, so doModal
							// returns OK.
							d_dlg.d_status = guiDialog.OK;
							d_dlg.fireButtonPressed(guiDialog.OK);
							d_dlg.setVisible(false);
						}
					}
				}
				);
		}
	}
	public static class ApplyBtn extends JButton {
		private guiDialog d_dlg;
		public ApplyBtn(guiDialog dlg) {
			super(Intl.intl("Apply"));
			d_dlg = dlg;
			addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Apply keeps the dialog open, so the status stays APPLY until another
						// button or the window closing sets it.
						if(d_dlg.validateData(true, true)) {
							d_dlg.d_status = guiDialog.APPLY;
							d_dlg.fireButtonPressed(guiDialog.APPLY);
						}
					}
				}
				);
		}
	}
	public static class CloseBtn extends JButton {
		private guiDialog d_dlg;
		public CloseBtn(guiDialog dlg) {
			super(Intl.intl("Close"));
			d_dlg = dlg;
			addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						d_dlg.d_status = guiDialog.CLOSE;
						d_dlg.fireButtonPressed(guiDialog.CLOSE);
						d_dlg.setVisible(false);
					}
				}
				);
		}
	}
	public static class CancelBtn extends JButton	{
		private guiDialog d_dlg;
		public CancelBtn(guiDialog dlg)	{
			super(Intl.intl("Cancel"));
			d_dlg = dlg;
			addActionListener(d_dlg.d_cancelListener);
		}
	}

	public static class HelpBtn extends JButton {
		private guiDialog d_dlg;
		public HelpBtn(guiDialog dlg) {
			super(Intl.intl("Help"));
			d_dlg = dlg;
			addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { d_dlg.fireButtonPressed(guiDialog.HELP);	}
				}
				);
		}
	}

	private class CancelListener extends WindowAdapter implements ActionListener
	{
		/**
		 * Fired by both the ESC key and the Cancel button.
		 */
		public void actionPerformed(ActionEvent e) {
			cancel(true);
		}
		public void windowClosing(WindowEvent e) {
			// The window close operation hides the window itself, so this path only records CANCEL
			// and notifies listeners.
			cancel(false);
		}
		private void cancel(boolean setVisible) {
			d_status = guiDialog.CANCEL;
			fireButtonPressed(guiDialog.CANCEL);
			if(setVisible) setVisible(false);
		}
	}

	public void loadPreferredSize(String wstr, String hstr)
	{
		// Does nothing when no application instance exists.
		if(Application.getApp() != null)		{
			String s;
			boolean shouldSet = false;
			Dimension dim = this.getSize();

			s = Application.getApp().getPreference(wstr);
			// Width and height are read separately; a missing or non-numeric value keeps the
			// current side, e.g. width "640" with no height gives 640 x current height.
			if(s != null) {
				try	{
					dim.width = Integer.parseInt(s); shouldSet = true;
				}
				catch(Exception e) {
					// do nothing when we can't coerce string to integer
				}
			}
			
			s = Application.getApp().getPreference(hstr);
			if(s != null) {
				try	{
					dim.height = Integer.parseInt(s); shouldSet = true;
				}
				catch(Exception e) {
					// do nothing when we can't coerce string to integer
				}
			}
			
			// The size is left alone unless at least one value parsed.
			if(shouldSet) this.setSize(dim);
		}
	}

	public void savePreferredSize(String wstr, String hstr)
	{
		if(Application.getApp() != null) {
			String s;
			Dimension dim = getSize();
			s = Integer.toString(dim.width);
			Application.getApp().setPreference(wstr, s);
			s = Integer.toString(dim.height);
			Application.getApp().setPreference(hstr, s);
		}
	}


	/**
	 * snippet with guiDialog example usage
	 */
	public static void main(String[] args) {
		guiDialog dlg = new guiDialog(null, "Extra Button", 
									  guiDialog.OK|guiDialog.CANCEL);
		dlg.setResizable(true);
		guiLabel l = new guiLabel("Hello, Dialog!");
		l.setBorder(new LineBorder(Color.GREEN));
		l.setPreferredSize(new Dimension(320, 240));
		dlg.getDialogPane().add(l);

		guiPanel btnPnl = dlg.getButtonPanel();
		// The built-in OK and Cancel buttons are removed here and added back through getButton
		// into the new layout.
		btnPnl.removeAll();
		btnPnl.setLayout(new GridBagLayout());
		btnPnl.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
		GridBagHelper h = new GridBagHelper(btnPnl);
		h.addRow(new JButton("Utility..."), Box.createHorizontalGlue(),
				 1.0, dlg.getButton(OK), dlg.getButton(CANCEL));
		// This overrides OK, which init made the default button.
		dlg.getRootPane().setDefaultButton(dlg.getButton(CANCEL));
		
		int retVal = dlg.doModal();
		System.out.println(retVal);

		guiDialog nfDlg = new guiDialog(null, "No Frills", 
										guiDialog.OK|guiDialog.APPLY|guiDialog.CANCEL);
		// Adding the label here moves it out of the first dialog, because a component can have
		// only one parent.
		nfDlg.getDialogPane().add(l);
		retVal = nfDlg.doModal();
		System.out.println(retVal);
	}
}
