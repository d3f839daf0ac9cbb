package melvotra.image;

import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size, bits per pixel and transparency of an image stream in any format
 * ImageIO reads, without decoding the pixels.
 */
public class ImageInfo {
	private InputStream d_in;
	private int d_width;
	private int d_height;
	private int d_bitsPerPixel;
	private boolean d_transparency;

	public void setInput(InputStream in) {
		d_in = in;
	}

	/**
	 * Reads the image header from the input.
	 * @return false if the input is no image ImageIO can read
	 */
	public boolean check() {
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(d_in);
			if (iis == null) {
				return false;
			}
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (!readers.hasNext()) {
					return false;
				}
				ImageReader reader = readers.next();
				try {
					reader.setInput(iis, true, true);
					d_width = reader.getWidth(0);
					d_height = reader.getHeight(0);
					ImageTypeSpecifier type = reader.getRawImageType(0);
					if (type == null) {
						type = reader.getImageTypes(0).next();
					}
					ColorModel cm = type.getColorModel();
					d_bitsPerPixel = cm.getPixelSize();
					d_transparency = cm.getTransparency() != Transparency.OPAQUE;
					return true;
				} finally {
					reader.dispose();
				}
			} finally {
				iis.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public int getWidth() {
		return d_width;
	}

	public int getHeight() {
		return d_height;
	}

	public int getBitsPerPixel() {
		return d_bitsPerPixel;
	}

	public boolean hasTransparency() {
		return d_transparency;
	}
}
