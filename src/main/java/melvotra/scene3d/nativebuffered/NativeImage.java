/*
 * Mirrors an Image into native memory. The constructor flushes queued native calls, runs setData
 * through Native.invokeAndWait, then queues the filename update. setData passes native code either
 * a filename or a loaded buffer.
 */
package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.image.Image;
import melvotra.io.FileSystem;
import melvotra.io.IOUtil;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

/**
 * Java representation of native image data
 */
public class NativeImage extends ANativelyMirrored {
	
	static final long serialVersionUID = 1;

	// Java elements ====================
	private final Image d_baseImage;

	// native methods ====================
	private static final int method_setFilename = 1;

	/**
	 * a fully built NativeImage.
	 */
	protected NativeImage(final Image image) {
		d_baseImage = image;
		// execute immediately
		Native.manager.flush();
		// The flush comes first so already queued calls are sent before setData binds data to this
		// object's key.
		Native.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Load data
				setData(image);
			}
		});

		// update filename
		Native.manager.execMethod(NativeImage.class, this, method_setFilename, image.getFilename());
	}

	@Override
	public void writeNativeData(INativeStream s) {
	}

	@Override
	public Class resolveNativeClass() {
		return NativeImage.class;
	}

	public Image getBaseImage() {
		return d_baseImage;
	}

	/**
	 * assocates native with source data
	 */
	protected void setData(Image base) {
		IStreamSrc src = base.getSource();

		// detect decryption
		boolean decrypt = false;
		// Only one decrypting wrapper is removed; the flag tells native code to decrypt what the
		// base source yields.
		if(src instanceof DecryptStreamSrc) {
			decrypt = true;
			src = ((DecryptStreamSrc)src).getBaseSource();
		}

		// Only sources on a FileSystem are passed by name; any other source is read into a buffer
		// in native byte order.
		if(src instanceof IFileSrc && ((IFileSrc)src).getFileSystem() instanceof FileSystem) {
			// file
			IFileSrc fsrc = (IFileSrc)src;
			associateFilename(getKey(), fsrc.getFilename(), decrypt);
		} else {
			// buffer
			Pair<ByteBuffer, Boolean> bufData = null;
			try {
				bufData = IOUtil.loadData(src, 0, true, ByteOrder.nativeOrder());
			} catch(IOException e){
				e.printStackTrace();
			}
			// If loading threw, no data is associated with the key.
			if(bufData != null) {
				associateBuffer(getKey(), bufData.v1, decrypt, bufData.v2);
			}
		}
	}

	private native void associateBuffer(int key, ByteBuffer buf, boolean decrypt, boolean absolute);

	private native void associateFilename(int key, String filename, boolean decrypt);
	
}
