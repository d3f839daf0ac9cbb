/*
 * Writes a small ARGB PNG to a temporary folder and checks that Image reads it back. The first
 * test checks size, bit depth, transparency, the pixel set at (2, 3), and that ImageManager
 * returns the same cached Image for the same path. The second test scrambles the file block by
 * block with TeciEncrypt.ror. It then reads the file through a DecryptStreamSrc and checks that
 * caching keeps that source.
 */
package melvotra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.io.FileSystem;
import melvotra.io.TeciEncrypt;
import melvotra.io.streamsrc.DecryptStreamSrc;

public class ImageTest {
	/**
	 * The alpha byte 0x80 is below 255, so the image must report transparency.
	 */
	private static final int PIXEL = 0x80FF2010;

	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	private File writePng() throws Exception {
		BufferedImage bi = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		// Only this one pixel is set; the others keep the zero value of a new image.
		bi.setRGB(2, 3, PIXEL);
		File f = d_tmp.newFile("picture.png");
		ImageIO.write(bi, "png", f);
		return f;
	}

	@Test
	public void imageManagerReadsSizeAndBitsOfPng() throws Exception {
		String name = writePng().getPath();

		Image img = ImageManager.getImage(name);

		assertEquals(7, img.getWidth());
		assertEquals(5, img.getHeight());
		assertEquals(32, img.getBitsPerPixel());
		assertTrue(img.hasTransparency());
		//cached data can be opened more than once
		assertTrue(img.isCached());
		assertEquals(PIXEL, img.toBufferedImage().getRGB(2, 3));
		// Reading the pixel twice shows that the cached data can be decoded more than once.
		assertEquals(PIXEL, img.toBufferedImage().getRGB(2, 3));
		// A second request for the same path returns the same object rather than loading the file
		// again.
		assertSame(img, ImageManager.getImage(name));
	}

	@Test
	public void encryptedImageDecodesAndCachesThroughItsFilter() throws Exception {
		File f = writePng();
		byte[] data = Files.readAllBytes(f.toPath());
		// Each block of BLOCK_SIZE bytes, the last one possibly shorter, is rotated in place by
		// ROTATE_BITS; the test expects DecryptStreamSrc to undo this block by block.
		for (int off = 0; off < data.length; off += DecryptStreamSrc.BLOCK_SIZE) {
			byte[] block = Arrays.copyOfRange(data, off, Math.min(data.length, off + DecryptStreamSrc.BLOCK_SIZE));
			TeciEncrypt.ror(block, DecryptStreamSrc.ROTATE_BITS);
			System.arraycopy(block, 0, data, off, block.length);
		}
		Files.write(f.toPath(), data);

		Image img = Image.load(f.getPath(), new DecryptStreamSrc(FileSystem.INSTANCE.getStreamSrc(f.getPath(), 3)));
		assertEquals(7, img.getWidth());

		Image cached = img.cacheImage();
		assertTrue(cached.isCached());
		// The cached image still reports the decrypting source, so a later read of its data goes
		// through the filter.
		assertTrue(cached.getSource() instanceof DecryptStreamSrc);
		assertEquals(5, cached.getHeight());
		assertEquals(PIXEL, cached.toBufferedImage().getRGB(2, 3));
	}
}
