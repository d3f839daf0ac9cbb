/*
 * Combines file chooser filters under one description: accept passes a file when any added filter
 * accepts it, trying them in the order added, so with no filters it accepts nothing.
 */
package melvotra.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter accepting what any of its filters accepts.
 */
public class CompositeFileFilter extends FileFilter {
	private final String d_description;
	private final List<FileFilter> d_filters = new ArrayList<>();

	public CompositeFileFilter(String description) {
		d_description = description;
	}

	public void addFilter(FileFilter filter) {
		// Refusing this filter itself keeps accept from calling itself directly, and a filter
		// already present (by equals) is not added twice.
		if (filter != this && !d_filters.contains(filter)) {
			d_filters.add(filter);
		}
	}

	public void removeFilter(FileFilter filter) {
		d_filters.remove(filter);
	}

	public void resetFilters() {
		d_filters.clear();
	}

	@Override
	public boolean accept(File f) {
		for (FileFilter filter : d_filters) {
			if (filter.accept(f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return d_description;
	}
}
