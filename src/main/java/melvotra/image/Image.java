package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.io.FileSystem;
import melvotra.io.IOUtil;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;

/**
 * Image encapsulation class, allows caching image bytes to memory and creating
 * instances of the image as needed.
 * <p />
 * NOTES on serialization: on deserialization, Image will check to see if the
 * file still exists on the filesystem, and if so will register itself with
 * ImageManager so that other clients can find it.
 * 
 */
public class Image implements Serializable {
	static final long serialVersionUID = 1L;
	
	private static enum Version {
		VERSION_0000, 
		;

		public static Version curr() {
			return Version.values()[Version.values().length - 1];
		}
	}

	private final String d_filename;
	private final IStreamSrc d_source;
	private final IInfo d_iinfo;
	
	protected Image(String name, IStreamSrc source, IInfo iinfo) {
		d_filename = name;
		d_iinfo = iinfo;
		d_source = source;
	}

	public boolean pseudoEquals(Image other) {
		return this == other
				|| other != null
				&& getWidth() == other.getWidth()
				&& getHeight() == other.getHeight()
				&& getFileSize(0) == other.getFileSize(0);
	}

	public int pseudoHashCode() {
		return (int) getFileSize(0) + getWidth() + getHeight();
	}

	private long getFileSize(int options) {
		try {
			return d_source.getSize(options);
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * @return true if the image data is cached locally
	 */
	public boolean isCached() {
		return d_source.isLocal();
	}
	
	/**
	 * Determines if the image data is valid
	 * @return true unless and image is not cached and an exception occurs trying
	 *         to read it.
	 */
	public boolean isValid() {
		if (isCached()) {
			return true;
		}
		
		InputStream in = null;
		try {
			in = d_source.open(0);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					//silently
 				}
			}
		}
	}
	
	/**
	 * Create a cached copy of the image.
	 * @return newly-cached copy of this Image, or this image if already cached
	 */
	public Image cacheImage() {
		if (isCached()) {
			return this;
		}
		
		try {
			//get the data
			ByteBuffer buf = IOUtil.loadData(d_source, 1, true, ByteOrder.nativeOrder()).v1;
			
			//create the refiltered source
			IStreamSrc src = d_source.refilter(new ByteBufferStreamSrc(buf));
			
			//create the new image
			return Image.loadUnchecked(d_filename, src);
		} catch (IOException e) {
			return this;
		}
	}
	
	public BufferedImage toBufferedImage() {
		InputStream in = null;
		try {
			in = d_source.open(0);
			return ImageIO.read(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null){
				try {
					in.close();
 				} catch (IOException e) {
					//silently
				}
			}
		}
	}

	public boolean save(String path, int options) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			save(out, options);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//silently
				}
			}
		}
	}

	public void save(OutputStream out, int options) throws IOException {
		IStreamSrc streamSrc = d_source;
		
		byte[] buffer = new byte[8192];
		InputStream in = streamSrc.open(options);
		try {
			while (true) {
				int num = in.read(buffer);
				if (num <= 0) {
					break;
				}
				out.write(buffer, 0, num);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public String getFilename() {
		return d_filename;
	}

	public int getHeight() {
		return d_iinfo.height;
	}

	public int getWidth() {
		return d_iinfo.width;
	}

	public boolean hasTransparency() {
		return d_iinfo.hasTransparency;
	}
	
	public int getBitsPerPixel() {
		return d_iinfo.bpp;
	}

	/**
	 * Gets the underlying IStreamSrc.
	 */
	public IStreamSrc getSource() {
		return d_source;
	}

	public static Image loadUnchecked(String name, IStreamSrc source) {
		IInfo iinfo = null;
		try {
			iinfo = retrieveImageInfo(source);
		} catch (IOException e) {
			iinfo = new IInfo();
		}
		return new Image(name, source, iinfo);
	}
	
	public static Image load(String name, IStreamSrc source) throws IOException {
		IInfo iinfo = retrieveImageInfo(source);
		return new Image(name, source, iinfo);
		
	}

	private static IInfo retrieveImageInfo(IStreamSrc source) throws IOException {
		InputStream hin = null;
		try {
			hin = source.open(0);
			ImageInfo info = new ImageInfo();
			info.setInput(hin);
			if (!info.check()) {
				return new IInfo();
			} else {
				return new IInfo(info.getWidth(), info.getHeight(), info.getBitsPerPixel(), info.hasTransparency());
			}
		} finally {
			if (hin != null) {
				try {
					hin.close();
				} catch (IOException e) {
					//silently
				}
			}
		}
	}
	
	public static byte[] compress(BufferedImage image) throws IOException {
		final CustomByteArrayOutputStream out = new CustomByteArrayOutputStream(); 
		ImageIO.write(image, "PNG", out);
		return out.toByteArray();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(Version.curr().ordinal());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		//read version
		in.readInt();
		
		if (d_filename != null && new File(d_filename).exists()) {
			//check if it's the same image, and if so, register it
			IStreamSrc source = FileSystem.INSTANCE.getStreamSrc(d_filename, 3); 
			Image tmpImage = Image.loadUnchecked(d_filename, source);
			if (this.pseudoEquals(tmpImage)) {
				ImageManager.registerImage(d_filename, this);
			}
		}
	}
	
	public static ByteBuffer allocate(long byteCount) {
		if (byteCount == 0 || byteCount > Integer.MAX_VALUE) {
			return null;
		}
		ByteBuffer result = ByteBuffer.allocateDirect((int)byteCount);
		result.order(ByteOrder.nativeOrder());
		return result;
	}
	
	private static class CustomByteArrayOutputStream extends ByteArrayOutputStream {
		public CustomByteArrayOutputStream() {
		}

		/**
		 * Return the actual buffer.
		 */
		public byte[] getBuffer() {
			return buf;
		}
		
		/**
		 * Returns the number of valid bytes in the buffer.
		 */
		public int getSize() {
			return count;
		}
	}
	
	protected static class IInfo implements Serializable {
		static final long serialVersionUID = 1L;
		
		public final int width;
		public final int height;
		public final int bpp;
		public final boolean hasTransparency;
		
		public IInfo() {
			this(0, 0, 0, false);
		}

		public IInfo(int width, int height, int bpp, boolean hasTransparency) {
			this.width = width;
			this.height = height;
			this.bpp = bpp;
			this.hasTransparency = hasTransparency;
		}
	}
}
