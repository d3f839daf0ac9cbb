/*
 * Stand-in for the CrypKey licensing SDK's JNI library (Windows DLL, not available): serves the
 * `native` methods of melvotra.license.LicenseManager and melvotra.license2.crypkey.CrypKeyAPI.
 * Loaded as "crypkey" (System.loadLibrary / Application.loadLib).
 *
 * It always refuses: no licence is present (not authorised), no trial can be started, no site key
 * is accepted and a licence cannot be killed.  The site code it shows is worked out from this
 * computer's host name and the product name given to initCrypkey.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

/* CrypKey codes, as in melvotra.license.LicenseManager */
#define INIT_OK                     0
#define INIT_FILE_NOT_FOUND        -1
#define AUTH_INIT_FAIL             -1
#define AUTH_NOT_PRESENT           -4
#define SITE_KEY_ENTRY_CHECK_FAIL  -1
#define RTT_COULD_NOT_GET_SITE_CODE -1
#define RTT_COULD_NOT_GET_SITE_KEY -2
#define KL_CRYPKEY_NOT_INITIALIZED -1
#define KL_CRYPKEY_NOT_AUTHORIZED  -2
#define G1_OUT_OF_RANGE            -1
#define GNC_CRYPKEY_NOT_INITIALIZED -1
#define OPTION_UNAUTHORIZED        -1
#define AUTH_OPT_NONE              -1

#define EXP_AUTH_ERR          1
#define EXP_GET_SITECODE_ERR  2
#define EXP_SAVE_SITEKEY_ERR  3
#define EXP_INIT_ERR          8
#define EXP_RTT_ERR           9
#define EXP_KL_ERR           10

static int  s_initialized = 0;
static char s_product[256] = "";

static const char *explain(int context, int err)
{
    if (err == 0)
        return "No error.";
    switch (context) {
    case EXP_AUTH_ERR:
        if (err == AUTH_INIT_FAIL)   return "The licensing system has not been initialized.";
        if (err == AUTH_NOT_PRESENT) return "No license is present on this computer.";
        break;
    case EXP_GET_SITECODE_ERR:
        if (err == -1) return "The licensing system has not been initialized.";
        break;
    case EXP_SAVE_SITEKEY_ERR:
        if (err == SITE_KEY_ENTRY_CHECK_FAIL) return "The Site Key is not valid for this Site Code.";
        break;
    case EXP_INIT_ERR:
        if (err == INIT_FILE_NOT_FOUND) return "The license key file was not found.";
        break;
    case EXP_RTT_ERR:
        if (err == RTT_COULD_NOT_GET_SITE_CODE) return "Could not get the Site Code.";
        if (err == RTT_COULD_NOT_GET_SITE_KEY)  return "A trial license could not be started on this computer.";
        break;
    case EXP_KL_ERR:
        if (err == KL_CRYPKEY_NOT_INITIALIZED) return "The licensing system has not been initialized.";
        if (err == KL_CRYPKEY_NOT_AUTHORIZED)  return "There is no license on this computer to remove.";
        break;
    }
    return "Unknown licensing error.";
}

static jobject lmReturn(JNIEnv *env, const char *cls, int err, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
    if (ctor == NULL)
        return NULL;
    return (*env)->NewObject(env, c, ctor, (jint)err, (*env)->NewStringUTF(env, msg));
}

static int authorization(void)
{
    return s_initialized ? AUTH_NOT_PRESENT : AUTH_INIT_FAIL;
}

static int killResult(void)
{
    return s_initialized ? KL_CRYPKEY_NOT_AUTHORIZED : KL_CRYPKEY_NOT_INITIALIZED;
}

/* ---- melvotra.license.LicenseManager ---- */

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_initCrypkey__II
  (JNIEnv *env, jobject self, jint productNum, jint version)
{
    snprintf(s_product, sizeof s_product, "%d", (int)productNum);
    s_initialized = 1;
    return INIT_OK;
}

JNIEXPORT jint JNICALL
Java_melvotra_license_LicenseManager_initCrypkey__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2II
  (JNIEnv *env, jobject self, jstring keyFile, jstring product, jstring program, jint oldest, jint newest)
{
    if (keyFile == NULL || product == NULL)
        return INIT_FILE_NOT_FOUND;
    const char *name = (*env)->GetStringUTFChars(env, product, NULL);
    snprintf(s_product, sizeof s_product, "%s", name);
    (*env)->ReleaseStringUTFChars(env, product, name);
    s_initialized = 1;
    return INIT_OK;
}

JNIEXPORT void JNICALL Java_melvotra_license_LicenseManager_endCrypkey(JNIEnv *env, jobject self)
{
    s_initialized = 0;
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_getAuthorization2
  (JNIEnv *env, jobject self, jint days)
{
    return authorization();
}

JNIEXPORT jstring JNICALL Java_melvotra_license_LicenseManager_explainErr
  (JNIEnv *env, jobject self, jint context, jint err)
{
    return (*env)->NewStringUTF(env, explain(context, err));
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_getOption
  (JNIEnv *env, jobject self, jint group, jint level)
{
    return OPTION_UNAUTHORIZED;
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_getLevel(JNIEnv *env, jobject self, jint resid)
{
    return G1_OUT_OF_RANGE;
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_readyToTryDays
  (JNIEnv *env, jobject self, jint days, jshort y, jshort m, jshort d)
{
    return s_initialized ? RTT_COULD_NOT_GET_SITE_KEY : RTT_COULD_NOT_GET_SITE_CODE;
}

/* Site code: FNV-1a hash of host name and product, as four groups of four hex digits. */
JNIEXPORT jstring JNICALL Java_melvotra_license_LicenseManager_getSiteCode2(JNIEnv *env, jobject self)
{
    char host[256] = "";
    char code[32] = "";
    if (s_initialized) {
        unsigned long long h = 1469598103934665603ULL;
        const char *p;
        gethostname(host, sizeof host - 1);
        for (p = host; *p; p++)
            h = (h ^ (unsigned char)*p) * 1099511628211ULL;
        for (p = s_product; *p; p++)
            h = (h ^ (unsigned char)*p) * 1099511628211ULL;
        snprintf(code, sizeof code, "%04llX %04llX %04llX %04llX",
                 (h >> 48) & 0xFFFF, (h >> 32) & 0xFFFF, (h >> 16) & 0xFFFF, h & 0xFFFF);
    }
    return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_saveSiteKey(JNIEnv *env, jobject self, jstring key)
{
    return SITE_KEY_ENTRY_CHECK_FAIL;
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_getAuthOpt(JNIEnv *env, jobject self)
{
    return AUTH_OPT_NONE;
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_getNumAllowed(JNIEnv *env, jobject self)
{
    return s_initialized ? 0 : GNC_CRYPKEY_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_melvotra_license_LicenseManager_getNumUsed(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_melvotra_license_LicenseManager_killLicense(JNIEnv *env, jobject self)
{
    int err = killResult();
    return lmReturn(env, "melvotra/license/LMReturn", err, explain(EXP_KL_ERR, err));
}

/* ---- melvotra.license2.crypkey.CrypKeyAPI ---- */

JNIEXPORT jobject JNICALL Java_melvotra_license2_crypkey_CrypKeyAPI_killLicense(JNIEnv *env, jclass cls)
{
    int err = killResult();
    return lmReturn(env, "melvotra/license2/crypkey/LMReturn", err, explain(EXP_KL_ERR, err));
}

JNIEXPORT jint JNICALL Java_melvotra_license2_crypkey_CrypKeyAPI_getAuthorization2(JNIEnv *env, jclass cls, jint days)
{
    return authorization();
}
