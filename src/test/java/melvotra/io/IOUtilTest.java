/*
 * Checks IOUtil.loadData on a heap-buffer source and on a file source. It also checks that a
 * serialized ByteBufferStreamSrc keeps only the bytes of its slice, and that resolvePath2 finds a
 * file that has moved under a new base folder. loadData returns a Pair of the buffer and a flag;
 * the flag is false in every case here, and the buffer has the byte order that was asked for.
 */
package melvotra.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

public class IOUtilTest {
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/**
	 * Reads the remaining bytes through a duplicate, so the position of the buffer passed in does
	 * not move.
	 */
	private static String text(ByteBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		buf.duplicate().get(b);
		return new String(b, StandardCharsets.US_ASCII);
	}

	@Test
	public void loadDataReadsBufferAndFileSources() throws Exception {
		byte[] bytes = "melvotra stream source".getBytes(StandardCharsets.US_ASCII);

		//a heap buffer asked for as a direct one is streamed into a copy
		IStreamSrc bufSrc = new ByteBufferStreamSrc(ByteBuffer.wrap(bytes));
		// Asking for a direct buffer from a heap-buffer source makes loadData copy the bytes into
		// a new direct buffer.
		Pair<ByteBuffer, Boolean> fromBuf = IOUtil.loadData(bufSrc, 0, true, ByteOrder.nativeOrder());
		assertEquals("melvotra stream source", text(fromBuf.v1));
		assertEquals(true, fromBuf.v1.isDirect());
		assertFalse(fromBuf.v2);

		File f = d_tmp.newFile("data.bin");
		Files.write(f.toPath(), bytes);
		IStreamSrc fileSrc = FileSystem.INSTANCE.getStreamSrc(f.getPath(), 3);
		Pair<ByteBuffer, Boolean> fromFile = IOUtil.loadData(fileSrc, 0, false, ByteOrder.LITTLE_ENDIAN);
		assertEquals("melvotra stream source", text(fromFile.v1));
		assertEquals(ByteOrder.LITTLE_ENDIAN, fromFile.v1.order());
		assertFalse(fromFile.v2);
	}

	@Test
	public void serializedSliceKeepsOnlyItsBytes() throws Exception {
		ByteBuffer whole = ByteBuffer.wrap("0123456789".getBytes(StandardCharsets.US_ASCII));
		// Position 3 and limit 7 leave the four bytes 3456 in the slice, while the backing array
		// holds all ten.
		whole.position(3).limit(7);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ByteBufferStreamSrc(whole.slice()));
		}
		ByteBufferStreamSrc back;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			back = (ByteBufferStreamSrc)in.readObject();
		}

		// Only 3456 comes back, so the serialized form held the slice's four bytes and not the
		// whole array.
		assertEquals("3456", text(IOUtil.loadData(back, 0, false, ByteOrder.BIG_ENDIAN).v1));
	}

	@Test
	public void resolvePath2FindsMovedFile() throws Exception {
		File base = d_tmp.newFolder("newhome");
		File moved = new File(base, "site" + File.separator + "plan.txt");
		moved.getParentFile().mkdirs();
		Files.write(moved.toPath(), new byte[] { 1 });
		//a folder where a longer tail of the saved path points is passed over
		new File(base, "projects" + File.separator + "site" + File.separator + "plan.txt").mkdirs();
		String saved = new File(d_tmp.getRoot(), "oldhome" + File.separator + "projects" + File.separator + "site"
				+ File.separator + "plan.txt").getPath();

		// The saved path ends in projects/site/plan.txt; under newhome that tail names a folder,
		// which fails File::isFile, so the shorter tail site/plan.txt is the one found.
		File found = IOUtil.resolvePath2(saved, base, File::isFile);

		assertEquals(moved.getCanonicalFile(), found.getCanonicalFile());
		// No tail of a path ending in none.txt names a file under the base, so the result is null.
		assertNull(IOUtil.resolvePath2(saved.replace("plan", "none"), base, File::isFile));
	}
}
