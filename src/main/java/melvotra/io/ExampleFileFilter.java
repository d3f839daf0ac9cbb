package melvotra.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter accepting folders and the files with one of its extensions (case ignored).
 */
public class ExampleFileFilter extends FileFilter {
	private final List<String> d_extensions = new ArrayList<>();
	private String d_description;

	public ExampleFileFilter() {
	}

	public ExampleFileFilter(String extension, String description) {
		addExtension(extension);
		setDescription(description);
	}

	public void addExtension(String extension) {
		d_extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		d_description = description;
	}

	@Override
	public String getDescription() {
		return d_description;
	}

	/**
	 * @return the extensions, in the order they were added
	 */
	public String[] getFilters() {
		return d_extensions.toArray(new String[d_extensions.size()]);
	}

	@Override
	public boolean accept(File f) {
		return f != null && (f.isDirectory() || hasExtension(f));
	}

	/**
	 * @return f if it has one of the extensions (or there are none), else f with the first
	 *         extension appended
	 */
	public File appendExtension(File f) {
		if (f == null || d_extensions.isEmpty() || hasExtension(f)) {
			return f;
		}
		return new File(f.getPath() + "." + d_extensions.get(0));
	}

	private boolean hasExtension(File f) {
		return d_extensions.contains(FilenameManager.splitFilename(f.getName())[1].toLowerCase());
	}
}
