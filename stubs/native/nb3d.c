/*
 * Stand-in for melvotra's native C++ renderer library (it cannot be had; a renderer is not rebuilt here).
 * It implements the JNI entry points the Java side declares: Native.dispatch (the record buffers of
 * melvotra.io.nativexfer.Native.manager), RenderComponent's lock/unlock/initResources/freeResources,
 * NativeImage's associateBuffer/associateFilename and RenderBuffer's renderToBuffer. Each one forwards to the
 * static method of the same name in the Java stand-in standin.renderer.Renderer (stubs/java), which keeps the
 * peers' state and answers what the Java side reads back. Nothing is drawn.
 * Loaded with System.loadLibrary("nb3d") (Application.loadLib("nb3d")) from a java.library.path holding libnb3d.so.
 */
#include <jni.h>

static jclass s_renderer = NULL;

/* the stand-in class, found once through the class loader of the calling native method's class */
static jclass renderer(JNIEnv *env)
{
	if (s_renderer == NULL)
	{
		jclass c = (*env)->FindClass(env, "standin/renderer/Renderer");
		if (c == NULL)
			return NULL; /* NoClassDefFoundError is pending */
		s_renderer = (jclass) (*env)->NewGlobalRef(env, c);
		(*env)->DeleteLocalRef(env, c);
	}
	return s_renderer;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
	jclass c = renderer(env);
	return c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT void JNICALL Java_melvotra_io_nativexfer_Native_dispatch(JNIEnv *env, jclass cls, jobject writeBuf,
		jint writeLength, jobject readBuf)
{
	jmethodID m = method(env, "dispatch", "(Ljava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, writeBuf, writeLength, readBuf);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_lock(JNIEnv *env, jobject obj, jint key)
{
	jmethodID m = method(env, "lock", "(I)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, key);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock(JNIEnv *env, jobject obj, jint key)
{
	jmethodID m = method(env, "unlock", "(I)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, key);
}

JNIEXPORT jboolean JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources(JNIEnv *env, jobject obj,
		jint key, jint sharingKey)
{
	jmethodID m = method(env, "initResources", "(II)Z");
	return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, s_renderer, m, key, sharingKey);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources(JNIEnv *env, jobject obj,
		jint key)
{
	jmethodID m = method(env, "freeResources", "(I)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, key);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_NativeImage_associateBuffer(JNIEnv *env, jobject obj,
		jint key, jobject buf, jboolean decrypt, jboolean absolute)
{
	jmethodID m = method(env, "associateBuffer", "(ILjava/nio/ByteBuffer;ZZ)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, key, buf, decrypt, absolute);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_NativeImage_associateFilename(JNIEnv *env, jobject obj,
		jint key, jstring filename, jboolean decrypt)
{
	jmethodID m = method(env, "associateFilename", "(ILjava/lang/String;Z)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, key, filename, decrypt);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderBuffer_renderToBuffer(JNIEnv *env, jobject obj,
		jint key, jobject buf, jint bytesPerLine, jint x, jint y, jint w, jint h)
{
	jmethodID m = method(env, "renderToBuffer", "(ILjava/nio/ByteBuffer;IIIII)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, s_renderer, m, key, buf, bytesPerLine, x, y, w, h);
}
