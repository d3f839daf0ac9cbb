package melvotra.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import melvotra.Intl;
import melvotra.io.FilenameManager;
import melvotra.util.BoundedStack;
import melvotra.util.Win32Native;

/**
 * This class catches uncaught exceptions and displays 
 * a pretty error message that also provides an opportunity 
 * for the user to send a bug report
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler
{
	public  static final int  MAX_ACTIONLOG_SIZE     = 20;
	public  static final int  OPT_AWT                = 0x1;
	public  static final int  OPT_ALL_THREADS        = 0x2;
	
	private static String    s_appName    = null;
	private static String    s_version    = null;
	private static ICrashHandler   s_handler    = null;
	
	//static so that the action log is shared by all threads
	private static BoundedStack<ActionLogEntry> s_actionLog = new BoundedStack<ActionLogEntry>(MAX_ACTIONLOG_SIZE);
	
	private CrashCatcherDlg d_mainDlg;
	
	/**
	 * install a crash handler for the Swing event dispatch thread only
	 * @param appName name of app
	 * @param version version string
	 * @param handler a class that will be called in case of crash
	 */
	public static void install(String appName, String version, ICrashHandler handler)
	{
		install(appName, version, handler, OPT_AWT);
	}
	
	/**
	 * install the crash handler.
	 * @param appName the name of your app
	 * @param version version string
	 * @param handler class that makes this handler work
	 * @param flags combination of OPT_AWT and OPT_ALL_THREADS
	 * @param threads additional threads to install the crashhandler on
	 */
	public static void install(String appName, String version, ICrashHandler handler, int flags, Thread... threads)
	{
		s_appName = appName;
		s_version = version;
		s_handler = handler;
		
		// OPT_AWT alone sets the handler on the event dispatch thread itself, so it must run
		// inside invokeLater on that thread. When OPT_ALL_THREADS is present it wins and becomes
		// the JVM default handler, which applies to any thread without its own handler.
		if( test(flags, OPT_AWT) && !test(flags, OPT_ALL_THREADS) )
		{
			//install in the EDT
			SwingUtilities.invokeLater(() -> {
				CrashCatcher catcher = new CrashCatcher();
				Thread.currentThread().setUncaughtExceptionHandler(catcher);
			});
		}
		else if( test(flags, OPT_ALL_THREADS) )
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashCatcher());
		}
		
		// The listed threads share one catcher and get it in addition to what the flags installed.
		// An empty list installs nothing more.
		if( threads.length > 0 )
		{
			CrashCatcher catcher = new CrashCatcher();
			for(Thread t : threads)
			{
				t.setUncaughtExceptionHandler(catcher);
			}
		}
	}
	
	/** @return true if flag is contained in flags */
	private static boolean test(int flags, int flag)
	{
		// True only when every bit of flag is set in flags, so flag 0 always passes.
		return (flags & flag) == flag;
	}
	
	/**
	 * Keeps a log of important things like button clicks and wizard steps.
	 * This information can be included in the error report in case there is a 
	 * crash.
	 * @param action a very short message describing the action.
	 */
	public static void logAction(String action)
	{
		// Every access to the shared log, here, in the dialog and in formatActionLog, locks on the
		// log itself. Its capacity is MAX_ACTIONLOG_SIZE (20).
		synchronized(s_actionLog)
		{
			s_actionLog.push(new ActionLogEntry(action));
		}
	}
	
	
	
	/**
	 * Handles uncaught exceptions from the threads this handler is installed on
	 * @param thread thread that originated the exception
	 * @param ex exception
	 */
	@Override
	public synchronized void uncaughtException(Thread thread, Throwable ex)
	{
		//Java's dumb NPE don't check that locations exist prior to the 
		//repainting
		//http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072
		StackTraceElement[] traceArr = ex.getStackTrace();
		// The length check must come before any indexing up to [3]. Only this exact four-frame
		// chain from the Swing file pane's focus repaint is ignored; every other trace goes on to
		// the full crash handling.
		if( traceArr.length > 3 &&
			traceArr[0].getClassName().equals("javax.swing.JComponent") &&
			traceArr[0].getMethodName().equals("repaint") &&
			traceArr[1].getClassName().equals("sun.swing.FilePane$2") &&
			traceArr[1].getMethodName().equals("repaintListSelection") &&
			traceArr[2].getClassName().equals("sun.swing.FilePane$2") &&
			traceArr[2].getMethodName().equals("repaintSelection") &&
			traceArr[3].getClassName().equals("sun.swing.FilePane$2") &&
			(traceArr[3].getMethodName().equals("focusLost") ||
			 traceArr[3].getMethodName().equals("focusGained")) )
		{
			//this is an error, but not worthy of a dialog or even a log file
			System.out.println("Non fatal NPE: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072");
			System.out.println("trace[3]: " + traceArr[3].getClassName() + traceArr[3].getMethodName());
			return;
		}
		
		//any additional info that may be useful 
		java.util.List<String> additionalFileList = new ArrayList<String>();
		
		//to be safe the log is created immediately at the start of the crash
		File logFile = writeLog(ex);
		// writeLog returns null on any failure, and the dialog then simply has no log entry. The
		// "label: path" form lets splitFileAndLbl turn the entry into a link. Because the split
		// happens at the first colon, the translated label must not contain a colon.
		if( logFile != null )
			additionalFileList.add(Intl.intl("Log File") + ": " + logFile.getAbsolutePath());
		
		// The log is written before the handler's cleanup, so it exists even if cleanup throws.
		// Cleanup may append entries to the list that the dialog will show. A null app leaves the
		// dialog without an owner frame.
		Application app = Application.getApp();
		
		//call any custom cleanup and log data code
		s_handler.cleanup(app, additionalFileList);
		
		JFrame mainFrame = null;
		if( app != null )
			mainFrame = app.getMainFrame();
		
		//always print to standard error
		printStack(ex, System.err);
			
		//display a pretty error dialog
		String errorMsg = String.format(Intl.intl("%s has encountered an unknown error and must shut down."), s_appName);
		d_mainDlg = new CrashCatcherDlg(mainFrame,
										errorMsg,
										additionalFileList,
										buildReport(ex));
		
		//apply the system proxy settings to the JVM so the report
		//can be sent
		try{ Win32Native.setJVMDefaultProxyProps( Win32Native.getProxyConfig() ); }
		catch(Throwable ex2)
		{ ex2.printStackTrace(); }
		
		//blocks until user is done
		d_mainDlg.doModal();
		
		// The process exits with status 0 whether the report was sent, failed or was declined. A
		// second crash on this catcher waits on the monitor until then.
		System.exit(0);
	}
	
	private void printStack(Throwable ex, PrintStream stream)
	{
		if( null == ex )
			return;
		
		ex.printStackTrace(stream);
		printStack( ex.getCause(), stream );
	}
	
	private void printStack(Throwable ex, PrintWriter writer)
	{
		if( null == ex )
			return;
		
		ex.printStackTrace(writer);
		printStack( ex.getCause(), writer );
	}
	
	/**
	 * Write the header to the report or log.  The header contains
	 * the app name, the version and the date.
	 * @param writer to write the header
	 */
	private void writeHeader(PrintWriter writer)
	{
		writer.printf("%s Version: %s%n", s_appName, s_version);
		writer.printf("Date: %s%n", DateFormat.getDateTimeInstance().format(new Date()));
	}
	
	/**
	 * Writes the entire stack trace to a new crash log file.
	 * @param ex
	 * @return the log file, or null if it could not be written
	 */
	private File writeLog(Throwable ex)
	{
		// Any Throwable is caught here so that a failed log never prevents the dialog from
		// appearing.
		try
		{
			//create log file
			String filename = String.format("%s_crash", s_appName.toLowerCase());
			// A null from the handler selects the default log directory. For example, an app name
			// of "Foo" gives the base name "foo_crash".
			String logFileDir = s_handler.getLogFileDir();  //if null use default directory
			if( null == logFileDir )
				logFileDir = OutputLog.getDefaultLogDir(s_appName);
			File logFile = OutputLog.createLogFile(logFileDir, filename, ".log");
			
			// PrintWriter(File) throws when the directory is missing, so the parent directories
			// are created first.
			if( logFile.getParentFile() != null )
				logFile.getParentFile().mkdirs();
			
			PrintWriter writer = new PrintWriter(logFile);
			
			//write header
			writeHeader(writer);
			
			//new line before writing trace
			writer.println();
			
			printStack(ex, writer);

			//close writer
			writer.close();
			return logFile;
		}
		catch(Throwable newEx)
		{
			newEx.printStackTrace();
			return null;
		}
	}
	
	/**
	 * @return string containing the header and the stack trace
	 */
	private String buildReport(Throwable ex)
	{
		StringWriter strWriter = new StringWriter();
		// PrintWriter over a StringWriter adds no buffer, so toString sees all the text without a
		// flush.
		PrintWriter writer = new PrintWriter(strWriter);
		
		writeHeader(writer);
		writer.println();
		writer.println("Stack Trace: ");
		ex.printStackTrace(writer);
		
		return strWriter.toString();
	}
	
	/**
	 * split a string like 'my file: c:\my folder\file.txt' 
	 * into 'my file' and 'c:\my folder\file.txt'
	 * if str is unparsable, two empty strings are returned
	 * @return an string array of length 2 (could be empty if unparsable)
	 */
	private static String[] splitFileAndLbl(String str)
	{
		// The split happens at the first colon only. "Log File: C:\logs\a.log" gives "Log File"
		// and "C:\logs\a.log", so the drive colon stays in the file part. A colon at either end,
		// or a side that is empty after trimming, yields two empty strings, never null.
		int firstColon = str.indexOf(':');
		if( firstColon != -1 && 
			firstColon != 0 &&
			firstColon != str.length()-1 )
		{
			String lbl  = str.substring(0, firstColon).trim();
			String file = str.substring(firstColon+1).trim();

			if( !lbl.isEmpty() && !file.isEmpty() )
				return new String[] {lbl, file};
		}

		//unparsable
		return new String[] {"", ""};
	}
	
	
	//************************************************************
	//						Private Classes
	//************************************************************
	
	/**
	 * Simply banner that is painted on top of dialog
	 */
	private static class TopBanner extends guiPanel
	{
		private String  d_title;
		private Icon    d_icon;
		
		public TopBanner()
		{
			super();
			setOpaque(true);
			setBackground(Color.WHITE);
			// The banner is fixed at 460 by 50 pixels, which the icon and title positions assume.
			setMinimumSize(new Dimension(460, 50));
			setPreferredSize(new Dimension(460, 50));
			setMaximumSize(new Dimension(460, 50));
			
			d_title = null;
			d_icon  = null;
		}
		
		public void setTitle(String title)
		{
			d_title = title;
		}
		
		public void setIcon(Icon icon)
		{
			d_icon = icon;
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			
			if( d_icon != null )
			{
				int w = d_icon.getIconWidth();
				int h = d_icon.getIconHeight();
				// The icon is centred vertically and inset by half its own width, so a 32-pixel
				// icon is drawn at x = 16 and its right edge sits at 48, which is 1.5 times the
				// icon width.
				int y = (getHeight() - h) / 2;
				int x = w/2;
				
				d_icon.paintIcon(this, g2, x, y);
			}
			
			//needed to compute char widths
			g2.setFont(getFont());
			Rectangle2D mBounds = g2.getFontMetrics().getStringBounds("M", g2);
			
			//calc origin of title
			g2.setColor(Color.BLACK);

			int iconWidth = d_icon != null ? d_icon.getIconWidth() : 0;
			// The title starts 1.5 icon widths plus two "M" widths from the left, just past the
			// icon's right edge. With no icon it starts two "M" widths in.
			int x = (int) ( mBounds.getWidth()*2 + iconWidth*1.5);
			// The cast applies before the multiply, so an "M" height of 15.6 gives 15 * 5 / 2 = 37
			// with integer division.
			int y = (int) mBounds.getHeight() * 5 / 2;
			
			g2.setFont(getFont().deriveFont(Font.BOLD));
			// setTitle must be called before the banner is first painted, because the title is
			// drawn unconditionally.
			g2.drawString(d_title, x, y);
		}
	}
	
	/**
	 * Simply dialog that displays the full error report on screen.
	 */
	public class ShowErrorReportDlg extends guiDialog
	{
		public ShowErrorReportDlg(JFrame owner, String report)
		{
			super(owner, Intl.intl("Error Report"), guiDialog.OK);

			JTextArea textArea = new JTextArea();
			textArea.setText(report);
			textArea.setEditable(false);
			textArea.setCaretPosition(0);
			JScrollPane scrollPane = new JScrollPane(textArea);
			
			this.setPreferredSize(new Dimension(700, 500));
			this.setResizable(true);

			GridBagHelper helper = new GridBagHelper(getDialogPane(), true, 1, 1);
			helper.addRow(scrollPane, new double[]{1, 1});
		}
	}
	
	/**
	 * A crude class to hold the entries of the action log
	 */
	private static class ActionLogEntry
	{
		public final String action;
		public final long   date;
		
		public ActionLogEntry(String action)
		{
			this.action   = action;
			// This is the creation time in milliseconds since the epoch, formatted later as time
			// of day.
			this.date     = System.currentTimeMillis();
		}
	}
	
	/**
	 * Action listener that opens a file or the parent of the file depending
	 * on the file type.
	 */
	private static class OpenFileAction implements ActionListener
	{
		private final File d_file;
		
		public OpenFileAction(File file)
		{
			d_file = file;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if( Desktop.isDesktopSupported() )
			{
				// An open failure is only printed and no message is shown. The error dialog
				// appears only when the Desktop API is unavailable.
				try{ Desktop.getDesktop().open(d_file); }
				catch (IOException ex)
				{ ex.printStackTrace(); } //take no action
			}
			else
			{
				//the Desktop API is not supported on this platform
				JOptionPane.showMessageDialog(null, 
											  Intl.intl("Unable to open file."), 
											  Intl.intl("Error"), 
											  JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}
	
	/**
	 * Main dialog the user will see on program crash.
	 */
	public class CrashCatcherDlg extends JDialog
	{
		public static final int OK      = 1;
		public static final int CANCEL  = 8;

		private final  JFrame       	  d_owner;        //need this to pass to show 'full report' dialog
		private			JButton      	  d_reportBtn;    //button for sending report
		private			JButton      	  d_cancelBtn;    //button to close dialog
		private   		String            d_comments;     //user entered comments inluding action history
		private   		String            d_replyAddr;    //user entered email address
		private   		String            d_report;       //text that contains what would be sent to server
		private   		String            d_to;           //address report mail will be sent
		private final   JTextArea         d_commentBox;
		private final   guiTextField      d_replyTextField;
		private final   guiCheckBox       d_includeActionHistory;
		private 		int               d_status;
		
		/**
		 * Constructor for the error catch dialog
		 * @param owner             parent frame
		 * @param errorMsg          top banner error message
		 * @param additionalInfo    possible other info to be sent with report.
		 *                          usually contains log paths and the like.  Also,
		 *                          if the string follows the format 'lbl: file' then
		 *                          the label and file with be parsed and a hyperlink
		 *                          will be created to open the file/folder
		 * @param report            the actual report that will be sent 
		 */
		public CrashCatcherDlg(JFrame owner, String errorMsg, java.util.List<String> additionalInfo, String report)
		{
			super(owner, String.format(Intl.intl("%s Error"), s_appName));
			
			setResizable(true);
			
			d_owner  = owner;
			d_report = report;
			// -1 means the dialog has not been shown yet. doModal resets it to CANCEL.
			d_status = -1;
			d_to     = "support@bugreports.example";
			
			//create content pane
			Container root = getContentPane();
			root.setLayout(new GridBagLayout());
			
			//create banner
			TopBanner topBanner = new TopBanner();
			topBanner.setTitle(errorMsg);
			topBanner.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
			
			//create components
			d_reportBtn = new JButton(Intl.intl("Send Error Report"));
			d_cancelBtn = new JButton(Intl.intl("Don't Send"));
			
			d_commentBox          = new JTextArea();
			d_commentBox.setLineWrap(true);
			d_commentBox.setWrapStyleWord(true);
			d_commentBox.setRows(5);
			JScrollPane scrollPane = new JScrollPane(d_commentBox);
			d_replyTextField      = new guiTextField();
			d_includeActionHistory = new guiCheckBox(Intl.intl("Include action history"), true);
			HTMLBtn    dataReportBtn = new HTMLBtn(Intl.intl("click here."));
			
			//if the user hits this button that display the data that will be
			//sent in the report
			dataReportBtn.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e)
				{
					StringBuffer reportBuf = new StringBuffer();
					String comment = d_commentBox.getText();
					String replyAddr = d_replyTextField.getText();

					if( !replyAddr.isEmpty() )
						reportBuf.append(Intl.intl("Reply Address: ") + replyAddr + "\n\n");
					
					if( !comment.isEmpty() )
						reportBuf.append(Intl.intl("User Comment: ") + comment + "\n\n");
					
					String actionHistory = 
						d_includeActionHistory.isSelected() ? formatActionLog() : "";
					
					if( !actionHistory.isEmpty() )
					{
						reportBuf.append(actionHistory);
						reportBuf.append("\n\n");
					}
					
					reportBuf.append(d_report);
					
					(new ShowErrorReportDlg(d_owner, reportBuf.toString())).doModal();
				}
			});
			
			//layout buttons
			guiPanel buttonPanel = new guiPanel();
			GridBagHelper buttonHelper = new GridBagHelper(buttonPanel);
			buttonHelper.addRow(d_reportBtn, d_cancelBtn);
			
			//layout info panel
			guiPanel infoPanel = new guiPanel();
			GridBagHelper info = new GridBagHelper(infoPanel);
			
			for(String item : additionalInfo)
			{
				boolean addedCheckBox = false;
				
				//see if we can make this a hyperlink label
				String[] labelAndFile = splitFileAndLbl(item);
				// An item becomes a link only when its path names an existing regular file that
				// has a parent. Otherwise it is added as plain text.
				if( !labelAndFile[0].isEmpty() && !labelAndFile[1].isEmpty() )
				{
					//check if it looks like a file
					String lbl  = labelAndFile[0] + ":";
					String file = labelAndFile[1];
					
					File fl = new File(file);
					if( fl.isFile() && null != fl.getParentFile() )
					{
						//we have a label and a working file
						HTMLBtn fileBtn = new HTMLBtn(fl.getName());
						fileBtn.setToolTipText(fl.getAbsolutePath());
						
						//if txt, htm, html, pdf or log file, directly open, else, open in folder
						String[] splitName = FilenameManager.splitFilename( fl.getName() );
						// Only txt, htm, html, pdf and log files open directly, with case ignored.
						// Any other file opens its containing folder.
						File openFile = 
							!( splitName[1].equalsIgnoreCase("txt")  ||
							   splitName[1].equalsIgnoreCase("htm")  ||
							   splitName[1].equalsIgnoreCase("pdf")  ||
							   splitName[1].equalsIgnoreCase("html") ||
							   splitName[1].equalsIgnoreCase("log") )  ?
							fl.getParentFile() : fl;
							
						fileBtn.addActionListener( new OpenFileAction(openFile) );
						info.addRow(lbl, fileBtn, 1.0, 0);
						// Set only when the link row was added, so the plain-text row is skipped.
						addedCheckBox = true;
					}
				}
				
				//if a hyperlink wasn't added, then add a string
				if( !addedCheckBox )
					info.addRow(item, 0);
			}
			
			info.addRowSpace(2);
			
			//add comment label
			info.addRow(Intl.intl("What were you doing at the time of the crash?"), 0);
			info.addRow(scrollPane, new double[]{1, 1}, new int[]{0, 1});
			
			//only offer the action history checkbox if there is an action history
			synchronized(s_actionLog)
			{
				if( s_actionLog.size() > 0 )
					info.addRow(d_includeActionHistory, 0);
			}
			info.addRowSpace(2);
			
			//add reply address
			info.addRow(Intl.intl("Please enter your email address to help us fix this bug."), 0);
			info.addRow(Intl.intl("Reply address:"), 
						3, 
						d_replyTextField, 1.0, 0);
			
			info.addRowSpace(2);
			
			//add link for what data is sent in report
			info.addRow(Intl.intl("To see what data this error report contains, "), 
						5, 
						dataReportBtn, 1.0, 0);
			

			//layout panel to hold info and button panel
			guiPanel bottomPanel = new guiPanel();
			GridBagHelper bottomPanelHelper = new GridBagHelper(bottomPanel, true);
			bottomPanelHelper.addRow(infoPanel, new double[]{1, 1});
			bottomPanelHelper.addRowSpace(2);
			bottomPanelHelper.addRow(buttonPanel, GridBagHelper.Anchor.RIGHT);
			
			//layout main panels
			GridBagHelper rootHelper = new GridBagHelper(root);
			rootHelper.addFilledRow(topBanner);
			rootHelper.pushSpacing(0, 0);
			rootHelper.addFilledRow(new guiSeparator());
			rootHelper.popSpacing();
			rootHelper.addRow(bottomPanel, new double[]{1, 1});
			
			d_reportBtn.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// This runs on the event dispatch thread and blocks until the server answers.
					// The status is OK even when sending failed.
					boolean success = sendReport();
					d_status = OK;
					setVisible(false);

					if(success)
					{
						JOptionPane.showMessageDialog(null, Intl.intl("Error report sent."), 
													  Intl.intl("Reporting Finished"), 
													  JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						JOptionPane.showMessageDialog(null, 
								  Intl.intl("Problem sending error report."), 
								  Intl.intl("Error Reporting"), 
								  JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			d_cancelBtn.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e)
				{
					d_status = CANCEL;
					setVisible(false);
				}
			});
			
		}
		
		/** @return string containing full action log, EMPTY STRING IF NONE */
		private String formatActionLog()
		{
			//create report to include action log
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			PrintWriter outWriter = new PrintWriter(outStream);
			
			synchronized(s_actionLog)
			{
				if( s_actionLog.size() > 0 )
				{
					//write the action log
					outWriter.println("Action History:");
					// A single Date is reused and reset to each entry's millisecond time.
					Date date = new Date(0);
					DateFormat dateFormatter = DateFormat.getTimeInstance();
					java.util.List<ActionLogEntry> arrayList = 
							s_actionLog.toList();
					for(int i=arrayList.size()-1; i >= 0; --i)
					{
						ActionLogEntry entry = arrayList.get(i);
						date.setTime(entry.date);
						outWriter.printf("\t%s: %s", 
										 dateFormatter.format(date), entry.action);
						
						// No line break is written after the entry at index 0, so the history has
						// no trailing newline. Callers add their own blank line.
						if( i != 0 )
							outWriter.println();
					}				
				}
			}
			
			// PrintWriter(OutputStream) buffers internally, so without this flush the byte stream,
			// and therefore the returned string, would be empty.
			outWriter.flush();		
			return outStream.toString();
		}

		//blocks until user is done
		public int doModal()
		{
			// Starting at CANCEL means that closing the window without pressing a button reads as
			// CANCEL.
			d_status = CANCEL;
			setSize(getPreferredSize());
			setModal(true);
			setLocationRelativeTo(getParent());
			setVisible(true);

			return d_status;
		}


		//sends the report to the server over http.
		//The post contains the crash report, the user's
		//comments (with the action history if selected)
		//and the reply address if one was entered
		public boolean sendReport()
		{
			d_comments = d_commentBox.getText();
			
			//add action log if checkbox is checked
			if( d_includeActionHistory.isSelected() )
			{
				String actionLog = formatActionLog();
				
				if( !actionLog.isEmpty() )
				{
					// The action history follows the user's comment after a blank line, or stands
					// alone when there is no comment.
					if( !d_comments.isEmpty() )
						d_comments += "\n\n";
					
					d_comments += actionLog;
				}
			}
				
			
			// A reply address is sent only when it is non-blank after trimming.
			if( !d_replyTextField.getValue().trim().isEmpty() )
				d_replyAddr = d_replyTextField.getText();

			try
			{
				// Construct data
				String data = URLEncoder.encode("to", "UTF-8") + "=" + URLEncoder.encode(d_to, "UTF-8");
				data += "&" + URLEncoder.encode("appname", "UTF-8") + "=" + URLEncoder.encode(s_appName, "UTF-8");
				data += "&" + URLEncoder.encode("msg", "UTF-8") + "=" + URLEncoder.encode(d_report, "UTF-8");
				data += "&" + URLEncoder.encode("comment", "UTF-8") + "=" + URLEncoder.encode(d_comments, "UTF-8");
				
				if( d_replyAddr != null )
					data += "&" + URLEncoder.encode("from", "UTF-8") + "=" + URLEncoder.encode(d_replyAddr, "UTF-8");

				// Send data
				URL url = new URL(System.getProperty("melvotra.bugReportURL", "http://bugreports.example/bug_report.php"));
				URLConnection conn = url.openConnection();
				// For HTTP this turns the request into a POST.
				conn.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
				writer.write(data);
				writer.flush();

				// Get the response
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					System.out.println(line);
				}
				writer.close();
				reader.close();

			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}
}
