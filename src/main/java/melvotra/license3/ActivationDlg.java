/*
 * Builds the modal licensing dialog. It shows the host IDs for copying, offers three activation
 * methods (an online key, a local license folder or a license server), and reports the license
 * manager's current state. Choosing a folder or server, or installing a license file, goes through
 * refreshLicense. That method blocks input, restarts the LicenseManager on a worker thread, and
 * then restores the UI and redraws the status on the event thread. Online activation sends the key
 * with host identifiers, writes the returned license text to a temp file, copies it into the local
 * folder and refreshes. doModal saves or reloads preferences depending on how the dialog closed,
 * restarts the manager if anything changed, and asks the application to quit if it is still
 * unlicensed.
 */
package melvotra.license3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.io.CopyFile;
import melvotra.io.ExampleFileFilter;
import melvotra.util.OnlineLicenseReq;
import melvotra.util.TeciProps;
import melvotra.util.TeciProps.Prop;
import melvotra.util.Win32Native;

/**
 * The selected radio button decides which location restartLM hands to the license manager and
 * which method doModal records in the preferences.
 */
public class ActivationDlg extends guiDialog {

	private static final long serialVersionUID = -5473590092572781810L;

	/**
	 * These values are stored under PROP_LOCATION; LOCATION_NONE is also its default, and it makes
	 * the constructor preselect online activation.
	 */
	public static final String LOCATION_NONE = "not_set";
	public static final String LOCATION_FILE = "file";
	public static final String LOCATION_SERVER = "server";
	
	/**
	 * Preference that remembers the last accepted activation method; it is read only when the
	 * current license description gives no answer.
	 */
	public static final Prop<String> PROP_LOCATION = 
		new Prop<String>("melvotra.license3.LicenseManager.location", LOCATION_NONE);
    
    private guiLabel d_status = null;
    private MultiLineLabel d_details = null;
    private LicenseManager d_lm = null;
    
    private guiRadioButton d_webRadio;
    private guiRadioButton d_dirRadio;
    private guiRadioButton d_srvRadio;
    
    private OnlineActivationPanel d_webPanel;
    private DirChooserPanel d_dirPanel;
    private SrvChooserPanel d_srvPanel;
    
    /**
     * Holds the text from getHostIDs; the Copy button selects all of it and copies it, so the user
     * gets every ID at once.
     */
    private MultiLineLabel hostid = null;
    private final String d_productName;
    private final TeciProps d_prefs;

    /**
     * dirProp and srvProp are the preference keys for the folder and server panels; end is the
     * right-hand colour of the banner gradient, which starts at white.
     */
    public ActivationDlg(JFrame parent, LicenseManager lm, String prodName, Icon icon, TeciProps prefs, Prop<String> dirProp, Prop<String> srvProp, Color end) {
        super(parent, prodName, 9);
        
        d_lm = lm;
        guiPanel p = getDialogPane();
        d_productName = prodName;
        d_prefs = prefs;
    
        TitleSeparator s0 = new TitleSeparator(Intl.intl("Computer Information"));
        hostid = new MultiLineLabel(d_lm.getHostIDs());
        hostid.setHighlighter(new DefaultHighlighter());
        ImageIcon copy = guiUtil.loadTeciIcon("Copy16.gif");
        JButton cb = new JButton(Intl.intl("Copy"),copy);
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	hostid.selectAll();
            	hostid.copy();
        	}
        });
        TitleSeparator s1 = new TitleSeparator(Intl.intl("Activation Method"));
        
        d_webRadio = new guiRadioButton(Intl.intl("Online Activation"));

        d_webPanel = new OnlineActivationPanel();
        d_webPanel.linkStatus(d_webRadio);

                
        d_dirRadio = new guiRadioButton(Intl.intl("Local License"));
        
        d_srvRadio = new guiRadioButton(Intl.intl("License Server"));
        d_dirPanel = new DirChooserPanel(this, dirProp, Intl.intl("License Location:"));
        d_dirPanel.linkStatus(d_dirRadio);
                
        d_srvPanel = new SrvChooserPanel(this, srvProp, Intl.intl("Server:"));
        d_srvPanel.linkStatus(d_srvRadio);

        TitleSeparator s2 = new TitleSeparator(Intl.intl("Current License"));
        guiLabel status = new guiLabel(Intl.intl("Status:"));
        d_status = new guiLabel(Intl.intl("Not Licensed"));
        
        JButton install = new JButton(Intl.intl("Install License File..."));
        install.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				installLicenseFile(null);
				
			}
        });
        // The install button follows the local-license radio because installing copies the file
        // into that panel's folder.
        LinkStatus.link(d_dirRadio, install);
        
        guiLabel details = new guiLabel(Intl.intl("Details:"));
        d_details = new MultiLineLabel ("more stuff\nhere...");
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(d_dirRadio);
        bg.add(d_srvRadio);
        bg.add(d_webRadio);
        // Only the folder and server radios get this listener, so choosing either restarts the
        // license manager; selecting online activation does not trigger a refresh.
        OptListener ol = new OptListener();
        d_dirRadio.addActionListener(ol);
        d_srvRadio.addActionListener(ol);
        
        TopBanner banner = new TopBanner(Color.WHITE,end);
        banner.setTitle(Intl.intl("Licensing and Activation"));
        banner.setSubTitle("");
        if (icon!=null)
        	banner.setIcon(icon);
        
        p.setLayout(new GridBagLayout());
        int row=0;
        final int cols = 4;
        GridBagUtil.add(p,banner,0,row++,cols,1,-12,-12,12,-12);
        GridBagUtil.add(p,s0,0,row++,cols,1,0,0,12,0);
        // The host ID label takes every column but the last, and its much larger weight gives it
        // the extra width, leaving the Copy button at its natural size.
        GridBagUtil.add(p,hostid,0,row,cols-1,1,0,18,12,0,2,100.0,1.0);
        GridBagUtil.add(p,cb,cols-1,row++,1,1,0,0,12,0,0,1.0,1.0);
        GridBagUtil.add(p,s1,0,row++,cols,1,0,0,12,0);
        guiPanel mp = new guiPanel();
        mp.setLayout(new GridBagLayout());
        int c=0;
        int mrow=0;
        GridBagUtil.add(mp, d_webRadio,c,mrow++,cols,1,0,18,3,0);
        // Each addToPanel returns the next free row, so the method sections stack in this order
        // with no overlap.
        mrow = d_webPanel.addToPanel(mp, mrow);
        GridBagUtil.add(mp, d_dirRadio,c,mrow++,cols,1,0,18,3,0);
        mrow = d_dirPanel.addToPanel(mp, mrow);
        GridBagUtil.add(mp,install,c+1,mrow++,cols,1,0,0,6,0,0,1.0,1.0);
        GridBagUtil.add(mp, d_srvRadio,c,mrow++,cols,1,0,18,3,0);
        // The returned row is not needed because the server section is the last thing in this
        // panel.
        d_srvPanel.addToPanel(mp, mrow);
        GridBagUtil.add(p, mp ,0,row++,cols,1,0,0,0,0);
        
        GridBagUtil.add(p,s2,0,row++,cols,1,0,0,12,0);
        guiPanel mp2 = new guiPanel();
        mp2.setLayout(new GridBagLayout());
        int r=1;
        GridBagUtil.add(mp2,status,0,r,1,1,0,12,12,0);
        GridBagUtil.add(mp2,d_status,1,r++,1,1,0,12,12,0,2,100.0,1.0);
        GridBagUtil.add(mp2,details,0,r,1,1,0,12,12,0);
        GridBagUtil.add(mp2,d_details,1,r++,1,1,0,12,12,0,1,100.0,1.0);
        GridBagUtil.add(p,mp2,0,row++,cols,1,0,0,0,0,1,100.0, 100.0);
        
        // Preferences are loaded first so the folder and server fields already hold their stored
        // values before any refresh reads them.
        loadPrefs();
        
        // Preselect the activation method matching the current license, then show its status
        String loc = inferCurrentLicenseLocation();
        // NONE selects online, FILE selects the folder and SERVER selects the server; any other
        // stored string leaves all three radios unselected.
        d_webRadio.setSelected(LOCATION_NONE.equals(loc));
        d_dirRadio.setSelected(LOCATION_FILE.equals(loc));
        d_srvRadio.setSelected(LOCATION_SERVER.equals(loc));
        
        updateStatus();

    }
    
    
    
    /**
     * Returns false when the base validation fails. It also returns false when online activation
     * is selected, the key field holds edits that no Activate press has consumed, and the user
     * declines the confirm prompt.
     */
    public boolean validateData(boolean showMsgs, boolean force) {
    	if (!super.validateData(showMsgs, force))
    		return false;
    	if (d_webRadio.isSelected() && d_webPanel.d_keyTF.isModified() &&
    			JOptionPane.OK_OPTION!=JOptionPane.showConfirmDialog(this, 
    					Intl.intl("Exit without completing online activation?"),
    					Intl.intl("Online Activation"),
    					JOptionPane.OK_CANCEL_OPTION))
    		return false;
    	return true;
    }
    private void loadPrefs() {
    	d_dirPanel.load(d_prefs);
    	d_srvPanel.load(d_prefs);
    }
    /**
     * When a license is active, the method guesses the location from its description, ignoring
     * case: "floating" maps to the server and "node-locked" maps to the file. "floating" is tested
     * first, so a description containing both maps to the server. If the license is unauthorized
     * or neither word appears, it falls back to the stored PROP_LOCATION.
     */
    private String inferCurrentLicenseLocation() {
    	if (d_lm.isAuthorized()) {
    		String desc = d_lm.getDescription();
    		if (desc.toLowerCase().contains("floating"))
    			return LOCATION_SERVER;
    		if (desc.toLowerCase().contains("node-locked"))
    			return LOCATION_FILE;
    		System.err.println("Unable to infer license location from description: " + desc);
    	}
    	return d_prefs.getString(PROP_LOCATION);
    }
    
    /**
     * Authorized takes priority over queued. The details stay red whenever the manager is not
     * authorized, even while queued. pack runs last because the description text can change the
     * dialog's needed size.
     */
    private void updateStatus() {

        if (d_lm.isAuthorized()) {
            d_status.setText(Intl.intl("Licensed"));
        }
        else if (d_lm.inQueue()) {
            d_status.setText(Intl.intl("Licensed (Waiting in Queue)"));
        } else {
            d_status.setText(Intl.intl("Not Licensed"));
        }
        
        d_details.setText(d_lm.getDescription());

        if (!d_lm.isAuthorized()) {
            d_details.setForeground(Color.RED);
        } else {
            d_details.setForeground(Color.BLACK);
        }
        
        pack();
        System.out.println(d_lm.getLicenseLocation());
    }
    /**
     * An empty listener; adding it to a visible glass pane makes the glass pane take the mouse
     * events, so the dialog's controls cannot be clicked during a refresh.
     */
    private static final MouseListener MOUSE_TRAP = new MouseAdapter() {};
    
    /**
     * Marks the dialog modified, which later makes doModal restart the manager again with the
     * final settings. restartLM runs on a new thread so the event thread stays free. The cursor,
     * glass pane, status and optional lamOK callback are all handled back on the event thread, so
     * lamOK always sees the refreshed status.
     */
    private void refreshLicense(final Runnable lamOK) {
    	setModified(true);
    	d_status.setText(Intl.intl("Checking for License..."));
    	d_details.setText("");
    	
    	JRootPane rp = getRootPane();
    	rp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	Component glassPane = rp.getGlassPane();
    	glassPane.addMouseListener(MOUSE_TRAP);
    	glassPane.setVisible(true);

    	Thread t = new Thread() {
    		public void run() {
    	    	restartLM();
    	    	SwingUtilities.invokeLater(new Runnable() {
    				public void run() {

    					JRootPane rp = getRootPane();
    					rp.setCursor(Cursor.getDefaultCursor());
    					Component glassPane = rp.getGlassPane();
    					glassPane.removeMouseListener(MOUSE_TRAP);
    					glassPane.setVisible(false);
    					updateStatus();
    					if (lamOK!=null)
    						lamOK.run();
    				}
    			});
    		}
    	};
    	t.start();
    }

    
    /**
     * Uses the server text only when the server radio is selected; otherwise, including for online
     * activation, it passes the folder path. The manager is closed before starting again with that
     * location.
     */
    private void restartLM() {
		String srv = "";
        if ( d_srvRadio.isSelected())
		{
			srv = d_srvPanel.getLicenseSrv();	
		} else {
			srv = d_dirPanel.getLicenseDir();
		}
		d_lm.closeLM();
		d_lm.startLM(srv);
    }
    /**
     * A result of 1 means the dialog was accepted: both panels are saved, and the method is
     * recorded as SERVER or FILE, with online activation counted as FILE. Any other result reloads
     * the preferences, discarding edits. For example, if the user picks a new folder (the refresh
     * sets modified) and then cancels, loadPrefs restores the old folder text and restartLM
     * restarts on it. The quit is posted with invokeLater, so the message is shown and rv is
     * returned first.
     */
    @Override
    public int doModal() {
    	setModified(false);
    	int rv = super.doModal();
    	if ( rv == 1) {
    		d_dirPanel.save(d_prefs);
    		d_srvPanel.save(d_prefs);
    		if (d_srvRadio.isSelected())
    			d_prefs.set(PROP_LOCATION,LOCATION_SERVER);
    		else if (d_dirRadio.isSelected() || d_webRadio.isSelected() )
    			d_prefs.set(PROP_LOCATION,LOCATION_FILE);
    	} else {
    		loadPrefs();
    	}
    	if (isModified()) {
    		restartLM();
    	}
    	if (!d_lm.isAuthorized()) {
    		JOptionPane.showMessageDialog(getParent(),
    				String.format(Intl.intl("%s is not Licensed and will close."), d_productName), 
    				String.format(Intl.intl("%s (Unlicensed)"), d_productName), 
    				JOptionPane.ERROR_MESSAGE);
    		EventQueue.invokeLater(new Runnable() {
    			public void run() {
    				if (Application.getApp()!=null)
    					Application.getApp().quit(false);
    			}
    		});
    	}
    	return rv;
    	
    }

    private class OptListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        	refreshLicense(null);
        }
    }
    
    /**
     * Draws the header strip: a horizontal gradient, an optional icon on the right, and a bold
     * title over an indented subtitle.
     */
    private static class TopBanner extends guiPanel {
	    private static final long serialVersionUID = -6696244371779433758L;
	    private Paint d_gradient;
    	private String d_title;
    	private String d_subTitle;
    	private Icon d_icon;
	    public TopBanner(Color start, Color end) {
	        // The gradient runs from x=0 to x=500, matching the preferred width; a wider banner
	        // shows the end colour past 500 pixels.
	        d_gradient = new GradientPaint(0,0,start,500,0,end);
	        setPreferredSize(new Dimension(500,59));
	        d_title = null;
	        d_subTitle = null;
	        d_icon = null;
	    }
	    public void setTitle(String t) {
	    	d_title = t;
	    }
	    public void setSubTitle(String t) {
	    	d_subTitle = t;
	    }
	    
	    public void setIcon(Icon i) {
	    	d_icon = i;
	    }
	    /**
	     * The icon is centred vertically, and its right margin equals its top margin. If the icon
	     * is as tall as the banner or taller, the right margin falls back to 8. For a 59-pixel
	     * banner and a 48-pixel icon, y is 5 and the icon's left edge is at width-53. Text
	     * positions scale with the size of an "M": with M at 10x16, the title baseline is at
	     * (20,24) and the subtitle at (40,44). Both strings must be set before painting, because
	     * drawString rejects null.
	     */
	    public void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        Graphics2D g2 = (Graphics2D)g;

	        g2.setPaint(d_gradient);
	        g2.fillRect(0, 0, getWidth(), getHeight());
	        
	        if (d_icon!=null) {
	        	int iw = d_icon.getIconWidth();
	        	int ih = d_icon.getIconHeight();
	        	int y = (getHeight()-ih)/2;
	        	int w = getWidth();
	        	d_icon.paintIcon(this, g2, w-(y>0?y:8)-iw,y);
	        }
	        
	        g2.setFont(getFont());
	    
	    	Rectangle2D bounds = g2.getFontMetrics().getStringBounds("M", g2);

	        g2.setColor(Color.BLACK);
	        int x = (int)bounds.getWidth()*2;
	        int y = (int)bounds.getHeight()*3/2;
	        g2.setFont(getFont().deriveFont(Font.BOLD));
	        g2.drawString(d_title, x, y);

	        x = x + 2* (int)bounds.getWidth();
	        y = y + 5* (int)bounds.getHeight()/4;
	        g2.setFont(getFont());
	        g2.drawString(d_subTitle, x, y);
	        
	    }
	}
    
	/**
	 * The folder field is not editable; its text changes through getFile or through load from the
	 * preferences.
	 */
	private class DirChooserPanel {
		private Prop<String> d_preferenceKey;
		final private guiLabel d_label;
		final private guiTextField d_locationTF;
		final private JButton d_locationBtn;
		
		public DirChooserPanel(final Component parent, Prop<String> prefKey, String label) {
			d_label = new guiLabel(label);
			d_preferenceKey = prefKey;
			d_locationTF = new guiTextField();
			d_locationTF.setEditable(false);
			d_locationTF.setColumns(30);
			d_locationBtn = new JButton("...");
	        d_locationBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                getFile(parent);
	            }
	        });
		}
	
		public int addToPanel(guiPanel p, int row) {
			int c = 0;
	        
			GridBagUtil.add(p,d_label,c++,row,1,1,0,30+8,6,6,0,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(p,d_locationTF,c,row++,2,1,0,0,6,6,2,10.0,0.0,GridBagConstraints.WEST);
			return row;
		}
		/**
		 * A missing preference becomes an empty string so the field never holds null.
		 */
		public void load(TeciProps props) {
			String s = props.getString(d_preferenceKey);
			if (s==null)
				s = "";
			d_locationTF.setText(s);
		}
		public void save(TeciProps props) {
			String s = d_locationTF.getText();
			props.set(d_preferenceKey,s);
		}
		public String getLicenseDir() {
			return d_locationTF.getText();
		}
		public void linkStatus(guiRadioButton dirRadio) {
			LinkStatus.link(dirRadio,d_label,d_locationTF,d_locationBtn);
			
		}
		

	    /**
	     * The chooser opens at the parent of the current path with that folder preselected. For an
	     * empty field, getParentFile returns null. Only on approval are the absolute path stored
	     * and the license refreshed; a cancel changes nothing.
	     */
	    public void getFile(Component p)
	    {
	    	guiFileChooser fc = new guiFileChooser();
	    	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  	  		fc.setMustExist(true);
  	  		File dir = new File(d_locationTF.getText());
  	  		fc.setCurrentDirectory(dir.getParentFile());
  	  		fc.setSelectedFile(dir);
	        
	        if(fc.showOpenDialog(p) == JFileChooser.APPROVE_OPTION)
	        {
	            dir = fc.getSelectedFile();
	            d_locationTF.setText(dir.getAbsolutePath());
	            ActivationDlg.this.refreshLicense(null);
	        }
	    
	    }
	   
	}
	
	/**
	 * Keeps the server location as a single "port@host" string in a read-only field; getServer is
	 * the editor for it.
	 */
	private class SrvChooserPanel {
		private final Prop<String> d_preferenceKey;
		final private guiLabel d_label;
		final private guiTextField d_locationTF;
		final private JButton d_locationBtn;
		
		public SrvChooserPanel(final guiDialog parent, Prop<String> prefKey, String label) {
			d_preferenceKey = prefKey;
			d_label = new guiLabel(label);
			d_locationTF = new guiTextField();
			d_locationTF.setEditable(false);
			d_locationTF.setColumns(30);
			d_locationBtn = new JButton("...");
	        d_locationBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                getServer(parent);
	            }
	        });
		}
		public int addToPanel(guiPanel p, int row) {
			int c = 0;
	                  
	          GridBagUtil.add(p,d_label,c++,row,1,1,0,30+8,12,6,0,0.0,0.0,GridBagConstraints.WEST);
	          GridBagUtil.add(p,d_locationTF,c,row,2,1,0,0,12,6,2,1.0,0.0,GridBagConstraints.WEST);
	          GridBagUtil.add(p,d_locationBtn,c+2,row++,1,1,0,0,12,0,0,0.0,0.0,GridBagConstraints.EAST);
	          return row;
		}
		public void load(TeciProps props) {
			String s = props.getString(d_preferenceKey);
			if (s==null)
				s = "";
			d_locationTF.setText(s);
		}
		public void save(TeciProps props) {
			String s = d_locationTF.getText();
			props.set(d_preferenceKey,s);
		}
		public String getLicenseSrv() {
			return d_locationTF.getText();
		}
		public void linkStatus(guiRadioButton srvRadio) {
			LinkStatus.link(srvRadio,d_label,d_locationTF,d_locationBtn);
		}
		/**
		 * Splits on the first "@" only. "1234@srv" gives port 1234 and host srv. "srv" keeps the
		 * default port with host srv. "x@srv" keeps the default port, because the parse failure is
		 * ignored. Empty text yields an empty host.
		 */
		public void getServer(guiDialog p) {
			String host = "localhost";
		    int port = 52100;
		    // The location is stored as "port@host"
		    String[] parse = d_locationTF.getText().split("@",2);
		    if (parse.length==1) {
		    	host = parse[0];
		    } else {
		        try {
		            port = Integer.parseInt(parse[0]);
		            
		        }
		        catch (NumberFormatException e) { }
		        host = parse[1];
		    }
	        
	    	guiDialog d = new guiDialog(p,Intl.intl("License Server"),9);
            guiPanel mp = d.getDialogPane();
	        
	        guiLabel l1 = new guiLabel(Intl.intl("Server:"));
	        guiLabel l2 = new guiLabel(Intl.intl("Port:"));
	        guiTextField tfH = new guiTextField(host);
	        tfH.setColumns(20);
	        guiIntField tfP = new guiIntField(port);
	        tfP.setColumns(20);
	        
	        mp.setLayout(new GridBagLayout());
	        int row=0;
	        int c=0;
	        GridBagUtil.add(mp,l1,c++,row,1,1,0,0,12,6,0,0.0,0.0,GridBagConstraints.WEST);
	        GridBagUtil.add(mp,tfH,c,row++,1,1,0,0,12,0,0,0.0,0.0,GridBagConstraints.WEST);
	        c=0;
	        GridBagUtil.add(mp,l2,c++,row,1,1,0,0,0,6,0,0.0,0.0,GridBagConstraints.WEST);
	        GridBagUtil.add(mp,tfP,c++,row++,1,1,0,0,0,0,0,0.0,0.0,GridBagConstraints.WEST);
	            
	        // On OK, the two fields are joined back into "port@host" and the license is refreshed;
	        // on cancel, the location stays as it was.
	        if (d.doModal() == 1) {
	            d_locationTF.setText(tfP.getValue() + "@" + tfH.getValue());
	            refreshLicense(null);
	        }
	    }
       
    }
	
	/**
	 * The key field is read directly by validateData, and the Activate button hands that same
	 * field to ActivateFreeTrial.
	 */
	private class OnlineActivationPanel {
        private guiLabel d_label = new guiLabel(Intl.intl("Key:"));
        private guiTextField d_keyTF = new guiTextField("");
        private JButton d_activate = new JButton(Intl.intl("Activate"));
        
        public OnlineActivationPanel() {
        	d_activate.addActionListener(new ActivateFreeTrial(d_keyTF));  
        }
        
        /**
         * Takes two rows, the key row and then the button row, and returns the row after them.
         */
        public int addToPanel(guiPanel p, int row) {
        	int c = 0;    
			GridBagUtil.add(p,d_label,c,row,1,1,0,30+8,6,6,0,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(p,d_keyTF,c+1,row,2,1,0,0,6,6,2,10.0,0.0,GridBagConstraints.WEST);
			row++;
			GridBagUtil.add(p,d_activate,c+1,row,1,1,0,0,6,6,0,0.0,0.0,GridBagConstraints.WEST);
			row++;
			return row;
        }
		public void linkStatus(guiRadioButton webRadio) {
			LinkStatus.link(webRadio,d_label,d_keyTF,d_activate);
		}
        
	};

	

    /**
     * The temp name is the lowercased product name plus a yyMMddHHmmss timestamp and ".lic". Only
     * the temp file is marked for deletion at exit; the copy made in the local folder stays. If
     * writing fails, the error is only printed and lamOK never runs.
     */
    private void installLicenseFromString(String license, final Runnable lamOK) {
		// Write the license to a file in the temp directory, then install that file
		try {
			Calendar now = Calendar.getInstance();
			SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
			String date = fmt.format(now.getTime());
			String dir = System.getProperty("java.io.tmpdir");
			File f = new File(dir, d_productName.toLowerCase() + date + ".lic");
			f.deleteOnExit();
			PrintWriter pw = new PrintWriter(f);
			pw.println(license);
			pw.close();
			installLicenseFile(f,lamOK);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
 	/**
 	 * The destination is the local-folder panel's path with the source's file name, and missing
 	 * folders are created first. On a copy error the user sees a message and lamOK is skipped. On
 	 * success, lamOK runs after the refreshed status is shown.
 	 */
 	private void installLicenseFile(File src, Runnable lamOK) {
 		      
      File dir = new File(d_dirPanel.getLicenseDir());
      File dst = new File(d_dirPanel.getLicenseDir(), src.getName());
      try {
            if ( !dir.exists() )
            {
                dir.mkdirs();
            }
        	CopyFile.copy(src,dst);
            refreshLicense(lamOK);
        } catch (IOException e) {
        	JOptionPane.showMessageDialog(this, Intl.intl("Could not copy license file to Local License folder."), Intl.intl("License Copy Error"), JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
 	}
	
 	/**
 	 * The chooser defaults to .lic files but still offers all files. Closing it without approval
 	 * returns with nothing installed.
 	 */
 	private void installLicenseFile(final Runnable lamOK) {
    	guiFileChooser fc = new guiFileChooser();
    	ExampleFileFilter filter = new ExampleFileFilter("lic", Intl.intl("License Files"));
    	fc.addChoosableFileFilter(filter);
    	fc.setAcceptAllFileFilterUsed(true);
    	fc.setFileFilter(filter);
  		fc.setMustExist(true);
        int rv = fc.showOpenDialog(this);
        if (rv!=JFileChooser.APPROVE_OPTION)
        	return;

        installLicenseFile(fc.getSelectedFile(),lamOK);
 	}
 	
    /**
     * Internal class used only for displaying results of authorization
     * @see OnlineLicenseReq
     */
    private class AuthMessage implements Runnable {
        /**
         * If called off the event thread, it runs itself on that thread with invokeAndWait and
         * returns. A days-remaining value of 0 is shown as "Unlimited". Selecting the folder radio
         * with setSelected fires no action event, so no second refresh starts.
         */
        public void run() {
            if (!EventQueue.isDispatchThread()) {
                try {
                    EventQueue.invokeAndWait(this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            String msg = Intl.intl("Authorization Failed");
            if ( d_lm.isAuthorized() )
            {
            	int dr = d_lm.getDaysRemaining();
                String drs = dr==0?Intl.intl("Unlimited"):Integer.toString(dr);
                msg = Intl.intl("Authorization Successful") + "\n" + String.format(Intl.intl("Days Remaining: %s"), drs);
                d_dirRadio.setSelected(true);
            }
            JOptionPane.showMessageDialog(ActivationDlg.this,msg, Intl.intl("Online Authorization"), JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Runs on the event thread, so the network request blocks the dialog; the finally block always
     * restores the previous cursor.
     */
    private class ActivateFreeTrial implements ActionListener {
    	private guiTextField d_keyField;
    	
    	public ActivateFreeTrial(guiTextField keyField) {
    		d_keyField = keyField;
    	}
    	
        public void actionPerformed(ActionEvent e) {
            
        	Cursor wasCursor = ActivationDlg.this.getCursor();
        	try {
        		ActivationDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	
        	String text = d_keyField.getText();
        	// Clearing the modified flag tells validateData that this key has already been
        	// submitted.
        	d_keyField.setModified(false);
        	
            // Keep only the hex digits of the trial key
            String key = text.trim().toUpperCase().replaceAll("[^0-9A-F]","");
            OnlineLicenseReq.Response r = null;
            try {
            	try {
	            	// If the native library cannot be loaded, the error is printed and the request
	            	// still goes out without proxy settings.
	            	Win32Native.setJVMDefaultProxyProps(Win32Native.getProxyConfig());
            	} catch (UnsatisfiedLinkError x) {
            		x.printStackTrace();
            	}
            	// Sends the key with the host ID and the Ethernet value from getEth0, which is
            	// given a fallback string.
            	r = OnlineLicenseReq.getAuth(key,  d_lm.getHostID(), d_lm.getEth0("000000000000"));
        	} catch (ConnectException ex) {
        		ex.printStackTrace();
        		r = new OnlineLicenseReq.Response();
        		// -10 marks a connection failure, so the message below switches to the proxy
        		// explanation.
        		r.err = -10;
        	} catch (Exception ex) {
            	ex.printStackTrace();
        		r = new OnlineLicenseReq.Response();
        		// Other failures put the exception class and message into the license text with
        		// code -1.
        		r.license = ex.getClass().getName() + ": " +  ex.getLocalizedMessage();
        		r.err = -1;
        	}
            if (!r.isError()) {
            	// On success, the returned text is installed, and AuthMessage reports the outcome
            	// once the refresh has finished.
            	ActivationDlg.this.installLicenseFromString(r.getLicenseString(), new AuthMessage());
            } else {
            	String errorText = r.getErrorString() + "\n" + 
            		Intl.intl("For additional information, please contact Thunderhead Engineering.\n");
            	if (r.err==-10) {
            		errorText = r.getErrorString() + "\n" + Intl.intl("Your computer may be behind a proxy server. \n To activate your license, please contact Thunderhead Engineering. \nAutomated activation is available at: http://www.melvotra.com/license/");
            	}
            	JOptionPane.showMessageDialog(ActivationDlg.this,errorText, Intl.intl("Online Authorization Failed"), JOptionPane.INFORMATION_MESSAGE);
            }
        	} finally {
        		ActivationDlg.this.setCursor(wasCursor);
        	}
        }
    }
}
