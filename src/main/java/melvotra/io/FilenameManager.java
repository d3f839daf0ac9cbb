package melvotra.io;

import java.io.File;
import java.io.IOException;

public class FilenameManager {
	/**
	 * Splits a file name at the dot before its extension.
	 * @return {name without extension, extension}; the extension is "" if there is none
	 */
	public static String[] splitFilename(String filename) {
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		int dot = filename.lastIndexOf('.');
		if (dot <= sep) {
			return new String[] { filename, "" };
		}
		return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
	}

	/**
	 * @return true if both name the same file
	 */
	public static boolean equal(File f1, File f2) {
		return canonical(f1).equals(canonical(f2));
	}

	private static File canonical(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}
}
