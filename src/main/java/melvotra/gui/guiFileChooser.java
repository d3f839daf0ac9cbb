package melvotra.gui;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.io.CompositeFileFilter;
import melvotra.io.ExampleFileFilter;
import melvotra.io.FilenameManager;

/** An extension of {@link JFileChooser} that includes some convenience functions.
 *
 *   The constructor will set the current directory of the dialog box
 *   appropriately based on the {@link Application}'s working directory
 *   ({@link Application#getWorkingDir()}).
 *
 *   {@link #getFilename()} returns the selected file's canonical pathname. If
 *   the canonical pathname cannot be determined, the absolute pathname will be used.
 *
 *   The selection will only be approved if a valid filename is chosen.
 */
@SuppressWarnings("serial")
public class guiFileChooser extends JFileChooser {

	/** Whether or not the dialog should check to make sure that it has
	 *  selected an existing file. This can cause problems for things
	 *  like wanting to select all files in a directory. If you need a
	 *  more sophisticated file checker, consider creating a custom
	 *  {@link FileFilter}.
	 */
	private boolean d_mustExist;
	private boolean d_promptOverwrite;
	private boolean d_allowPathCreate;

	/** A special {@link CompositeFileFilter} that is only added to
	 *  JFileChooser's list of choosable filters when enabled, but we update it
	 *  so that its getDescription() and accept() methods reflect the list of
	 *  currently active choosable file filters.
	 */
	private final CompositeFileFilter d_allSupportedTypesFilter = new CompositeFileFilter(Intl.intl("All Supported Types"));

	/**
	 * All three checks are enabled by default.
	 */
	public guiFileChooser() {
		d_mustExist = true;
		d_promptOverwrite = true;
		d_allowPathCreate = true;
		String workingDir = null;
		if (Application.getApp() != null)
		{
			workingDir = Application.getApp().getWorkingDir();
		}
		// With no Application or no working directory, JFileChooser's default directory is kept.
		if (workingDir != null)
			setCurrentDirectory(new File(workingDir));
	}

	/** Create a new guiFileChooser with the given filter. */
	public guiFileChooser(FileFilter filter) {
		this();
		// addChoosableFileFilter also makes the filter the current one, so the last filter added
		// is the one selected.
		addChoosableFileFilter(filter);
	}

	/** Create a new guiFileChooser with the given extension
	 *  and extension description. Uses a {@link ExampleFileFilter} with only
	 *  one extension and one description.  */
	public guiFileChooser(String extension, String description) {
		this();
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension(extension);
		filter.setDescription(description);
		addChoosableFileFilter(filter);
	}

	/** Overridden to change filename to reflect new file filter extension */
	@Override
	public void setFileFilter(javax.swing.filechooser.FileFilter filter) {
		super.setFileFilter(filter);
		// getUI() can be null or a non-Basic UI, for example during construction; then only the
		// filter changes.
		if (filter instanceof ExampleFileFilter &&
				getUI() instanceof javax.swing.plaf.basic.BasicFileChooserUI) {
			javax.swing.plaf.basic.BasicFileChooserUI ui = (javax.swing.plaf.basic.BasicFileChooserUI) getUI();
			ExampleFileFilter ff = (ExampleFileFilter) filter;
			String filters[] = ff.getFilters();
			String filename = ui.getFileName();
			// An existing extension is swapped for the filter's first one: "report.csv" with a
			// "txt" filter becomes "report.txt".
			if (!filename.isEmpty() && filters.length > 0 && !ff.accept(new File(filename))) {
				String[] nameParts = FilenameManager.splitFilename(filename);
				// A name for which either part is empty is left alone here; addExtension deals
				// with it on approval.
				if (!nameParts[0].isEmpty() && !nameParts[1].isEmpty())
					ui.setFileName(nameParts[0] + "." + filters[0]);
			}

		}
	}

	/** Sets the working directory of the application when this file chooser is
	 *  set.
	 */
	@Override
	public void setCurrentDirectory(File file)
	{
		// Every directory change, including the one from the constructor, is also written back to
		// the Application.
		setCurrentDirectory(file, true);
	}

	/**
	 * Pass false for updateAppDir to change the dialog's directory without changing the
	 * Application's working directory.
	 */
	public void setCurrentDirectory(File file, boolean updateAppDir)
	{
		super.setCurrentDirectory(file);

		if (Application.getApp() != null && updateAppDir && file != null)
		{
			// Set Application's working directory
			Application.getApp().setWorkingDir(file.getPath());
		}
	}

	/** Determines whether the selection of the dialog should be approved
	 *  only if the selected file reflects an existing file.
	 *
	 * @param mustExist  True to approve only if the selected file exists.
	 */
	public void setMustExist(boolean mustExist) {
		d_mustExist = mustExist;
	}

	/** @return returns whether or not the selected file must exist to approve the selection. */
	public boolean getMustExist() {
		return d_mustExist;
	}

	/** Sets whether to prompt user to overwrite an existing filename or not */
	public void setPromptOverwrite(boolean promptOverwrite)
	{
		d_promptOverwrite = promptOverwrite;
	}

	/** @return true if we prompt user to overwrite an existing filename */
	public boolean getPromptOverwrite()
	{
		return d_promptOverwrite;
	}

	/** Sets whether to allow the user to create a directory with the name typed */
	public void setAllowPathCreate(boolean allowPathCreate)
	{
		d_allowPathCreate = allowPathCreate;
	}

	/** @return true if we allow the user to create a directory that doesn't exist */
	public boolean getAllowPathCreate()
	{
		return d_allowPathCreate;
	}

	/** @return the selected filename as a fully qualified path */
	public String getFilename() {
		try {
			return getSelectedFile().getCanonicalPath();
		} catch (IOException e) {
			return getSelectedFile().getAbsolutePath();
		}
	}

	/** Overrides showDialog in order to set the working directory of
	 *  the application automatically.
	 */
	@Override
	public int showDialog(Component parent, String approveButtonText) {
		int result = super.showDialog(parent, approveButtonText);

		// If the user accepts the selection, then set the working directory
		if (result == JFileChooser.APPROVE_OPTION && Application.getApp() != null)
		{
			// Records the folder that holds the chosen file, not the folder last shown while
			// browsing.
			Application.getApp().setWorkingDir(getSelectedFile().getParent());
		}
		return result;
	}

	/** Check if the selected filename exists or can actually be written to,
	 *  if it cannot then do not return control to invoking application.
	 */
	@Override
	public void approveSelection() {
		File currentFile = getSelectedFile();
		// Any early return below leaves the dialog open for another choice. Dialog types other
		// than save and open skip all checks.
		if (getDialogType() == SAVE_DIALOG)
		{
			// The extension is added before the existence checks, so the overwrite prompt and the
			// read-only check apply to the file that will really be written.
			File savefile = addExtension(currentFile);
			if (savefile.exists())
			{
				if (savefile.canWrite())
				{
					if (d_promptOverwrite)
					{
						int promptResult = JOptionPane.showOptionDialog(this,
								Intl.intl("File already exists. Overwrite?"),
								Intl.intl("Overwrite existing file?"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								null,
								null);
						if (promptResult != JOptionPane.YES_OPTION)
							return;
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this,
							Intl.intl("File is read-only. Please choose another file name."),
							Intl.intl("Read-only"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			else
			{
				if (!isFilenameLegal(savefile.getAbsolutePath()))
				{
					JOptionPane.showMessageDialog(this,
							Intl.intl("Cannot create the specified path because it contains any of the following illegal characters:\n: * ? \" < > |"),
							Intl.intl("Illegal Characters"),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				
				File directory = savefile.getParentFile();
				if (!directory.exists())
				{
					if (!getAllowPathCreate())
					{
						JOptionPane.showMessageDialog(this,
								Intl.intl("The specified path does not exist. Please create the directory or save to an existing directory."),
								Intl.intl("Directory does not exist"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// mkdir creates only the last directory level; if a higher level is also
					// missing it fails and the error below is shown.
					if (!directory.mkdir())
					{
						JOptionPane.showMessageDialog(this,
								Intl.intl("Could not create the specified path. Please enter a valid pathname where you have write access."),
								Intl.intl("Could not create path"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}	
				}
			}
		}
		else if (getDialogType() == OPEN_DIALOG)
		{
			File openfile = addExtension(currentFile);
			if (d_mustExist && (!openfile.exists()))
			{
				JOptionPane.showMessageDialog(this,
						Intl.intl("Can't find selected file. Please select an existing file."),
						Intl.intl("Can't find file"),
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		// Reached only when every check above has passed.
		super.approveSelection();
	}

	/** Adds the selected extension from the list box to the file selected in the name box, if there is no other extension. */
	private File addExtension(File f)
	{
		javax.swing.filechooser.FileFilter currentFilter = getFileFilter();
		if (currentFilter instanceof ExampleFileFilter)
		{
			ExampleFileFilter myFilter = (ExampleFileFilter)currentFilter;
			String[] filters = myFilter.getFilters();
			if (filters != null && filters.length > 0)
			{
				String filename = null;
				try {
					filename = f.getCanonicalPath();
				} catch (IOException e) {
					filename = f.getAbsolutePath();
				}
				// Only the last name component is checked, so a dot in a directory name does not
				// count. "C:\my.dir\report" becomes "report.txt", but "notes.bak" is left as it
				// is.
				if (new File(filename).getName().indexOf('.') < 0)
				{
					// There is no period in the file name, so assume they want that extension.
					f = new File(filename + "." + filters[0]);
					// The selected file is updated so that super.approveSelection and getFilename
					// return the name with the extension.
					setSelectedFile(f);
				}
			}
		}
		return f;
	}

	//---------------------------------------------------------------------
	//
	//  These methods are added so that the d_allSupportedTypesFilter is
	//  always updated with the current list of choosable filters to
	//  reflect a composite CompositeFileFilter, i.e. all file filters
	//  combined into one.
	//
	//---------------------------------------------------------------------

	/** Resets the d_allSupportedTypesFilter when resetting the list of
	 *  available filetypes.
	 */
	@Override
	public void resetChoosableFileFilters() {
		// The composite is emptied together with the chooser's own list, so it never keeps filters
		// that are no longer offered.
		d_allSupportedTypesFilter.resetFilters();
		super.resetChoosableFileFilters();
	}
	
	/** Add the file filter to the d_allSupportedTypesFilter when it's
	 *  added.
	 */
	@Override
	public void addChoosableFileFilter(FileFilter filter) {
		super.addChoosableFileFilter(filter);
		
		// Set this new filter as the current filter so the file filter reflects the
		// association of the filter with the filename extension
		setFileFilter(filter);
		// JFileChooser's constructor can call this override before this field's initializer has
		// run, while it is still null. The accept-all filter is left out so the composite does not
		// accept every file.
		if (d_allSupportedTypesFilter != null && filter != getAcceptAllFileFilter())
			d_allSupportedTypesFilter.addFilter(filter);
	}
	
	/** Remove the file filter from the d_allSupportedTypesFilter when it's
	 *  removed.
	 */
	@Override
	public boolean removeChoosableFileFilter(FileFilter filter) {
		boolean ret = super.removeChoosableFileFilter(filter);
		// Same null guard as in addChoosableFileFilter, for calls made during construction.
		if (d_allSupportedTypesFilter != null)
			d_allSupportedTypesFilter.removeFilter(filter);
		return ret;
	}

	/** @return the "All Supported Types" filter that represents a composite
	 *  of the current filters
	 */
	public CompositeFileFilter getAllSupportedTypesFilter() {
		return d_allSupportedTypesFilter;
	}

	/** @param enable if true, adds an option to show all supported types or removes this option */
	public void setAllSupportedTypesFilterEnabled(boolean enable) {
		if (enable) {
			// Calls super directly so the composite is never added to itself.
			super.addChoosableFileFilter(d_allSupportedTypesFilter);
			setFileFilter(d_allSupportedTypesFilter);
		} else {
			// Calls super directly; the composite keeps its member filters and can be enabled
			// again.
			super.removeChoosableFileFilter(d_allSupportedTypesFilter);
		}
	}
	
	/**
	 * Selects a filter before the dialog is shown. With no sample file, the accept-all filter is
	 * replaced by the first choosable filter. Otherwise the first filter, in list order, that
	 * accepts the sample file is selected.
	 */
	public void selectFirstAppropriateFilter(File sampleFile)
	{
		FileFilter allFilters[] = getChoosableFileFilters();
		if (sampleFile == null || sampleFile.getName().isEmpty())
		{	// no file to match, so replace the "All" filter with the first one
			if (allFilters.length > 0 && getFileFilter().equals(getAcceptAllFileFilter()))
			{
				setFileFilter(allFilters[0]);
			}
		}
		else
		{
			// When no filter accepts the file, the current filter stays as it is.
			for (int i=0; i<allFilters.length; i++)
			{
				if (allFilters[i].accept(sampleFile))
				{
					setFileFilter(allFilters[i]);	// this first filter applies to our file type
					break;
				}
			}
		}
	}
	
	/** Before showOpenDialog or showSaveDialog, make sure that filters
	 *  are prepared correctly.
	 */
	private void prepareFilters() {
		if (isAcceptAllFileFilterUsed())
			setAcceptAllFileFilterUsed(true);
		// Runs before the dialog is shown, so the preselected file decides which filter starts out
		// selected.
		selectFirstAppropriateFilter(getSelectedFile());
	}
	
	/** Overridden to make sure the file filter reflects an appropriate
	 *  selection.
	 */
	@Override
	public int showOpenDialog(Component parent) throws HeadlessException {
		prepareFilters();
		return super.showOpenDialog(parent);
	}
	
	/** Overridden to make sure the file filter reflects an appropriate
	 *  selection.
	 */
	@Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		prepareFilters();
		int result = super.showSaveDialog(parent);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			// Only an approved save dialog gets the current filter's extension applied.
			File fSelected = super.getSelectedFile();
			FileFilter filter = getFileFilter();
			if (filter instanceof ExampleFileFilter)
			{
				ExampleFileFilter eFilter = (ExampleFileFilter)filter;
				setSelectedFile(eFilter.appendExtension(fSelected));
			}
		}
		return result;
	}
	
	/** Checks if the given pathname contains any illegal characters, such as
	 * ':', '*', '?', '"', '<', '>', or '|'
	 */
	public static boolean isFilenameLegal(String pathName) {
		int lastColonInPath = pathName.lastIndexOf(':');
		// A colon is allowed only at index 0 or 1, so a drive prefix passes: "C:\a.txt" has its
		// last colon at 1 and is legal, "C:\a:b" is not. With no colon lastIndexOf gives -1, which
		// also passes.
		if (lastColonInPath < 2)
			if (pathName.indexOf('*') < 0)
				if (pathName.indexOf('?') < 0)
					if (pathName.indexOf('\"') < 0)
						if (pathName.indexOf('<') < 0)
							if (pathName.indexOf('>') < 0)
								if (pathName.indexOf('|') < 0)
									return true;
		return false;
	}
}
