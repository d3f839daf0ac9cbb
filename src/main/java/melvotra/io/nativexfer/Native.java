package melvotra.io.nativexfer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import melvotra.util.Keyable;
import melvotra.util.KeyableObject;

/**
 * The bridge to the native renderer library.
 * <p>
 * {@link #manager} collects records in its write buffer and hands them to the library with
 * {@link #dispatch(ByteBuffer, int, ByteBuffer)} when flushed. The library is loaded by the
 * application (Application.loadLib). A record never spans two dispatches. Each record is, in
 * native byte order:
 * <pre>
 *   int op, int key, int n, char[n] className (UTF-16), int methodId, int length, byte[length] payload
 * </pre>
 * <ul>
 * <li>OP_CREATE (1): create the peer with the key, of the native class className (the Java
 * name of the object's resolveNativeClass()); methodId -1, no payload.</li>
 * <li>OP_DESTROY (2): the Java object with the key is gone; className empty, methodId -1,
 * no payload.</li>
 * <li>OP_DATA (3): the data of the peer with the key, as the object's writeNativeData wrote it;
 * className as for OP_CREATE, methodId -1.</li>
 * <li>OP_EXEC (4): call method methodId of class className on the peer with the key (key 0:
 * a static method); the payload holds the arguments as INativeStream.writeObject wrote them.</li>
 * </ul>
 * Keys are never reused. A peer is created (and dispatched) before any record or direct native
 * call uses its key; its changed data is sent before the next OP_EXEC or flush of the manager.
 * A method with a result writes it into readBuf from its start; the caller reads it after flushing.
 */
public final class Native {
	public static final int OP_CREATE = 1, OP_DESTROY = 2, OP_DATA = 3, OP_EXEC = 4;

	public static final Manager manager = new Manager();

	private static volatile Thread s_nativeThread;
	private static final ExecutorService s_executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Native");
		t.setDaemon(true);
		s_nativeThread = t;
		return t;
	});

	private Native() {
	}

	/**
	 * The renderer library's entry point, implemented in C as
	 * {@code void Java_melvotra_io_nativexfer_Native_dispatch(JNIEnv*, jclass, jobject writeBuf, jint writeLength, jobject readBuf)}.
	 * Both buffers are direct; writeBuf holds writeLength bytes of records (see above), readBuf
	 * receives the results of the OP_EXEC records in their order.
	 */
	private static native void dispatch(ByteBuffer writeBuf, int writeLength, ByteBuffer readBuf);

	/**
	 * Runs r on the native thread, and waits for it.
	 */
	public static void invokeAndWait(final Runnable r) {
		invokeAndWait(new Callable<Object>() {
			@Override
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	/**
	 * Runs c on the native thread, waits for it, and gives its result. A thread holding the
	 * manager's write buffer runs c itself, as the native thread may need that buffer.
	 */
	public static <T> T invokeAndWait(Callable<T> c) {
		if (Thread.currentThread() == s_nativeThread || manager.isHeldByCurrentThread()) {
			try {
				return c.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		Future<T> f = s_executor.submit(c);
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return f.get();
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					Throwable t = e.getCause();
					if (t instanceof RuntimeException) {
						throw (RuntimeException)t;
					}
					if (t instanceof Error) {
						throw (Error)t;
					}
					throw new RuntimeException(t);
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static final class Manager extends ABufferedNativeStream {
		private static final byte[] NO_DATA = new byte[0];

		private int d_capacity = DEFAULT_CAPACITY;
		/** record streams not in use: a record may be written while another one is (nested) */
		private final Deque<RecordStream> d_free = new ArrayDeque<>();
		private final Set<NativelyMirroredHelper> d_pending = new LinkedHashSet<>();
		private volatile Thread d_holder = null;
		private int d_holdCount = 0;

		private Manager() {
		}

		public void execMethod(Class c, Keyable obj, int methodId, Object... args) {
			exec(c, obj, methodId, args);
		}

		public void execStaticMethod(Class c, int methodId, Object... args) {
			exec(c, null, methodId, args);
		}

		private void exec(Class c, Keyable obj, int methodId, final Object[] args) {
			lockWriteBuffer();
			try {
				int key = obj != null ? obj.getKey() : 0;
				//peers of the arguments are created here, before the record
				byte[] payload = payload(s -> s.writeObjects(args));
				writePending();
				writeRecord(OP_EXEC, key, c.getName(), methodId, payload);
			} finally {
				unlockWriteBuffer();
			}
		}

		@Override
		public void lockWriteBuffer() {
			super.lockWriteBuffer();
			if (d_holdCount++ == 0) {
				d_holder = Thread.currentThread();
			}
		}

		@Override
		public void unlockWriteBuffer() {
			if (--d_holdCount == 0) {
				d_holder = null;
			}
			super.unlockWriteBuffer();
		}

		boolean isHeldByCurrentThread() {
			return d_holder == Thread.currentThread();
		}

		@Override
		public void flush() {
			lockWriteBuffer();
			try {
				writePending();
				forceFlush();
			} finally {
				unlockWriteBuffer();
			}
		}

		@Override
		public boolean setWriteCapacity(int capacity) {
			lockWriteBuffer();
			try {
				if (!super.setWriteCapacity(capacity)) {
					return false;
				}
				d_capacity = capacity;
				return true;
			} finally {
				unlockWriteBuffer();
			}
		}

		/**
		 * Creates the peer of obj and dispatches at once, so that direct native calls may use
		 * the key.
		 * @return the new key
		 */
		Integer createPeer(INativelyMirrored obj) {
			lockWriteBuffer();
			try {
				Integer key = KeyableObject.KEY_GENERATOR.register(obj);
				writeRecord(OP_CREATE, key, obj.resolveNativeClass().getName(), -1, NO_DATA);
				forceFlush();
				return key;
			} finally {
				unlockWriteBuffer();
			}
		}

		void addPending(NativelyMirroredHelper helper) {
			lockWriteBuffer();
			try {
				d_pending.add(helper);
			} finally {
				unlockWriteBuffer();
			}
		}

		/**
		 * Writes the data of obj now.
		 */
		void writeData(INativelyMirrored obj) {
			lockWriteBuffer();
			try {
				int key = obj.getKey();
				byte[] data = payload(obj::writeNativeData);
				writeRecord(OP_DATA, key, obj.resolveNativeClass().getName(), -1, data);
				obj.markNativeClean();
			} finally {
				unlockWriteBuffer();
			}
		}

		/**
		 * @return what writer wrote to a record stream of its own
		 */
		private byte[] payload(Consumer<RecordStream> writer) {
			RecordStream s = d_free.isEmpty() ? new RecordStream() : d_free.pop();
			writer.accept(s);
			byte[] bytes = s.take();
			d_free.push(s);
			return bytes;
		}

		/** writes the released peers and the changed data */
		private void writePending() {
			Integer released;
			while ((released = KeyableObject.KEY_GENERATOR.pollReleased()) != null) {
				writeRecord(OP_DESTROY, released, "", -1, NO_DATA);
			}
			while (!d_pending.isEmpty()) {
				Iterator<NativelyMirroredHelper> it = d_pending.iterator();
				NativelyMirroredHelper helper = it.next();
				it.remove();
				helper.update();
			}
		}

		private void writeRecord(int op, int key, String className, int methodId, byte[] payload) {
			int size = 20 + 2 * className.length() + payload.length;
			if (size > d_capacity - getWritePosition()) {
				forceFlush();
				if (size > d_capacity) {
					setWriteCapacity(Math.max(size, 2 * d_capacity));
				}
			}
			writeInt(op);
			writeInt(key);
			writeString(className);
			writeInt(methodId);
			writeInt(payload.length);
			writeBytes(payload);
		}

		@Override
		protected void dispatch(ByteBuffer writeBuffer, ByteBuffer readBuffer) {
			Native.dispatch(writeBuffer, writeBuffer.position(), readBuffer);
		}
	}

	/**
	 * Collects the bytes of one record's payload.
	 */
	private static final class RecordStream extends ABufferedNativeStream {
		private final ByteArrayOutputStream d_bytes = new ByteArrayOutputStream();

		RecordStream() {
			super(64 * 1024, 0);
		}

		/**
		 * @return the bytes written since the last call
		 */
		byte[] take() {
			markStrongRefsFinished();
			flush();
			byte[] bytes = d_bytes.toByteArray();
			d_bytes.reset();
			return bytes;
		}

		@Override
		protected void dispatch(ByteBuffer writeBuffer, ByteBuffer readBuffer) {
			ByteBuffer data = writeBuffer.duplicate();
			data.flip();
			byte[] tmp = new byte[data.remaining()];
			data.get(tmp);
			d_bytes.write(tmp, 0, tmp.length);
		}
	}
}
