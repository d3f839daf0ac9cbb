package melvotra.gui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class's main() in a JVM of its own (for starts that end in
 * System.exit), with APPDATA and ALLUSERSPROFILE set to a folder.
 */
public class ChildJvm {
	/** @return what the child printed; fails if it has not ended within a minute */
	public static String run(File appData, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
		        new File(System.getProperty("java.home"), "bin/java").getPath(),
		        "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
		        "-Djava.library.path=" + System.getProperty("java.library.path"),
		        "-Dmelvotra.bugReportURL=http://localhost:1/bug_report.php",
		        main.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(appData, main.getSimpleName() + ".out");
		// stderr is merged into the file, so errors appear in the returned text.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		// The app places its Teci folder under these, so each test gets a folder of its own.
		pb.environment().put("APPDATA", appData.getPath());
		pb.environment().put("ALLUSERSPROFILE", appData.getPath());
		Process p = pb.start();
		// A child that hangs is killed and its output so far is reported.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("child did not end:\n" + new String(Files.readAllBytes(out.toPath())));
		}
		return new String(Files.readAllBytes(out.toPath()));
	}
}
