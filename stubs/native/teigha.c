/*
 * Stand-in for the JNI library of the Teigha (ODA) DWG/DXF SDK, which cannot be had: serves the `native`
 * methods of melvotra.teigha.TeighaJni.  Loaded as "teigha" (System.loadLibrary / Application.loadLib).
 *
 * It reads nothing itself: create() makes a Java peer, standin.teigha.TeighaPeer (an ASCII DXF reader),
 * keeps a global reference to it in TeighaJni.d_peerObj, and every other method hands on to that peer.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>

#define PEER_CLASS "standin/teigha/TeighaPeer"
#define NOT_CREATED 5   /* TeighaPeer.ERR_NOT_OPEN */

static jfieldID peerField(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "d_peerObj", "J");
}

static jobject getPeer(JNIEnv *env, jobject self)
{
    jfieldID fid = peerField(env, self);
    if (fid == NULL)
        return NULL;
    return (jobject)(intptr_t)(*env)->GetLongField(env, self, fid);
}

/* the peer (into *peer) and its method, or NULL when there is no peer or no such method */
static jmethodID peerMethod(JNIEnv *env, jobject self, jobject *peer, const char *name, const char *sig)
{
    *peer = getPeer(env, self);
    return *peer == NULL ? NULL : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, *peer), name, sig);
}

/* calls an int method of the peer, or answers def when there is none */
static jint callInt(JNIEnv *env, jobject self, jint def, const char *name, const char *sig, ...)
{
    jobject peer;
    jmethodID m = peerMethod(env, self, &peer, name, sig);
    if (m == NULL)
        return def;
    va_list args;
    va_start(args, sig);
    jint ret = (*env)->CallIntMethodV(env, peer, m, args);
    va_end(args);
    return ret;
}

JNIEXPORT void JNICALL Java_melvotra_teigha_TeighaJni_create(JNIEnv *env, jobject self)
{
    jfieldID fid = peerField(env, self);
    jclass cls = (*env)->FindClass(env, PEER_CLASS);
    if (fid == NULL || cls == NULL)
        return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (ctor == NULL)
        return;
    jobject peer = (*env)->NewObject(env, cls, ctor);
    if (peer == NULL)
        return;
    jobject ref = (*env)->NewGlobalRef(env, peer);
    (*env)->SetLongField(env, self, fid, (jlong)(intptr_t)ref);
}

JNIEXPORT void JNICALL Java_melvotra_teigha_TeighaJni_destroy(JNIEnv *env, jobject self)
{
    jfieldID fid = peerField(env, self);
    jobject peer = getPeer(env, self);
    if (peer == NULL)
        return;
    (*env)->DeleteGlobalRef(env, peer);
    (*env)->SetLongField(env, self, fid, (jlong)0);
}

JNIEXPORT jint JNICALL Java_melvotra_teigha_TeighaJni_jniOpen(JNIEnv *env, jobject self, jstring fn)
{
    return callInt(env, self, NOT_CREATED, "open", "(Ljava/lang/String;)I", fn);
}

JNIEXPORT jint JNICALL Java_melvotra_teigha_TeighaJni_jniGetLengthUnit(JNIEnv *env, jobject self)
{
    return callInt(env, self, 0, "getLengthUnit", "()I");
}

JNIEXPORT jint JNICALL Java_melvotra_teigha_TeighaJni_jniGetNumEntities(JNIEnv *env, jobject self)
{
    return callInt(env, self, 0, "getNumEntities", "()I");
}

JNIEXPORT jdoubleArray JNICALL Java_melvotra_teigha_TeighaJni_jniGetModelBounds(JNIEnv *env, jobject self)
{
    jobject peer;
    jmethodID m = peerMethod(env, self, &peer, "getModelBounds", "()[D");
    return m == NULL ? NULL : (jdoubleArray)(*env)->CallObjectMethod(env, peer, m);
}

JNIEXPORT jint JNICALL Java_melvotra_teigha_TeighaJni_jniImportCad(JNIEnv *env, jobject self, jobject session)
{
    return callInt(env, self, NOT_CREATED, "importCad", "(Lmelvotra/teigha/IImportSession;)I", session);
}

JNIEXPORT void JNICALL Java_melvotra_teigha_TeighaJni_jniCancelImport(JNIEnv *env, jobject self)
{
    jobject peer;
    jmethodID m = peerMethod(env, self, &peer, "cancel", "()V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, peer, m);
}

JNIEXPORT jint JNICALL Java_melvotra_teigha_TeighaJni_jniSetTriangulationParams
  (JNIEnv *env, jobject self, jdouble normalTol, jint betweenKnots)
{
    return callInt(env, self, NOT_CREATED, "setTriangulationParams", "(DI)I", normalTol, betweenKnots);
}
