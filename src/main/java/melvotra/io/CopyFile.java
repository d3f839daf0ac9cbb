package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyFile {
	/**
	 * Copies the file src to dst, replacing dst if it exists.
	 */
	public static void copy(File src, File dst) throws IOException {
		// An existing dst is overwritten; a missing src throws an IOException.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
