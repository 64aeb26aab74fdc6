/*
 * Stand-in for the native library libolytools.so (JNI code of jp.co.sellerex.olytools.MysetTools
 * and CameraLog), which cannot be had. Same native methods:
 * - MysetTools.DecodeMyset / EncodeMyset: the camera's My Set file format is the camera's own; here
 *   encode and decode are a plain pair that gives back what it was given (getSrcData -> setOutData,
 *   then onComplete(0); onComplete(-1) when there is no data).
 * - CameraLog.GetData: the library's server addresses stay hidden; it answers with this machine's
 *   stand-in servers, from the system property olytools.server (default http://127.0.0.1:8080).
 *   Code 2: (log upload URL, test log upload URL); code 3: (firmware information URL, web URL).
 * - CameraLog.MakeCamHeader / MakeAppLogData / MakeCamLogData: plain text, one "name=value" line per
 *   value read through the class's getters (the up-calls the library makes), handed to
 *   onComplete(0, data).
 * Built by the Maven antrun step into target/native/libolytools.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* ---- MysetTools ---- */

static void myset_pass_through(JNIEnv *env, jobject tools) {
    jclass c = (*env)->GetObjectClass(env, tools);
    jmethodID getSrc = (*env)->GetMethodID(env, c, "getSrcData", "()[B");
    jmethodID setOut = (*env)->GetMethodID(env, c, "setOutData", "([B)V");
    jmethodID done = (*env)->GetMethodID(env, c, "onComplete", "(I)V");
    if (getSrc == NULL || setOut == NULL || done == NULL) return;
    jobject src = (*env)->CallObjectMethod(env, tools, getSrc);
    if ((*env)->ExceptionCheck(env)) return;
    if (src == NULL) {
        (*env)->CallVoidMethod(env, tools, done, (jint) -1);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, (jbyteArray) src);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out == NULL) return;
    jbyte *p = (*env)->GetByteArrayElements(env, (jbyteArray) src, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, (jbyteArray) src, p, JNI_ABORT);
    (*env)->CallVoidMethod(env, tools, setOut, out);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, tools, done, (jint) 0);
}

JNIEXPORT void JNICALL Java_jp_co_sellerex_olytools_MysetTools_DecodeMyset(JNIEnv *env, jobject self, jobject obj) {
    myset_pass_through(env, obj);
}

JNIEXPORT void JNICALL Java_jp_co_sellerex_olytools_MysetTools_EncodeMyset(JNIEnv *env, jobject self, jobject obj) {
    myset_pass_through(env, obj);
}

/* ---- CameraLog ---- */

static jbyteArray bytes_of(JNIEnv *env, const char *s) {
    if (s == NULL) return NULL;
    jsize n = (jsize) strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a != NULL) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
    return a;
}

JNIEXPORT void JNICALL Java_jp_co_sellerex_olytools_CameraLog_GetData(JNIEnv *env, jobject self, jobject log, jint code) {
    char server[512] = "http://127.0.0.1:8080";
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, getProp, (*env)->NewStringUTF(env, "olytools.server"));
    if (v != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        snprintf(server, sizeof server, "%s", s);
        (*env)->ReleaseStringUTFChars(env, v, s);
    }
    char a[600], b[600];
    const char *first = NULL, *second = NULL;
    if (code == 2) {
        snprintf(a, sizeof a, "%s/camlog/", server);
        snprintf(b, sizeof b, "%s/camlog-test/", server);
        first = a; second = b;
    } else if (code == 3) {
        snprintf(a, sizeof a, "%s/ww_inform/fcache.do", server);
        snprintf(b, sizeof b, "%s/web/", server);
        first = a; second = b;
    }
    jclass c = (*env)->GetObjectClass(env, log);
    jmethodID done = (*env)->GetMethodID(env, c, "onComplete", "([B[B)V");
    (*env)->CallVoidMethod(env, log, done, bytes_of(env, first), bytes_of(env, second));
}

/* A growing text buffer of "name=value" lines. */
typedef struct { char data[16384]; size_t len; } text;

static void put(text *t, const char *name, const char *value) {
    int n = snprintf(t->data + t->len, sizeof t->data - t->len, "%s=%s\n", name, value ? value : "");
    if (n > 0 && t->len + n < sizeof t->data) t->len += n;
}

/* Calls a private getter of CameraLog by name and signature and appends its value. arg < 0: no argument. */
static void getter(JNIEnv *env, jobject log, text *t, const char *name, const char *sig, int arg) {
    jclass c = (*env)->GetObjectClass(env, log);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m == NULL) { (*env)->ExceptionClear(env); return; }
    char ret = sig[strlen(sig) - 1];
    int isArray = strchr(sig, ')')[1] == '[';
    char buf[4096] = "";
    jvalue args[1];
    args[0].i = arg;
    const jvalue *pa = arg >= 0 ? args : NULL;
    if (isArray) {
        jobject o = (*env)->CallObjectMethodA(env, log, m, pa);
        if (!(*env)->ExceptionCheck(env) && o != NULL) {
            jsize n = (*env)->GetArrayLength(env, (jarray) o);
            if (ret == 'B') {
                if (n > (jsize) sizeof buf - 1) n = sizeof buf - 1;
                (*env)->GetByteArrayRegion(env, (jbyteArray) o, 0, n, (jbyte *) buf);
                buf[n] = 0;
            } else if (ret == 'S') {
                size_t len = 0;
                for (jsize i = 0; i < n && len < sizeof buf - 16; i++) {
                    jshort s;
                    (*env)->GetShortArrayRegion(env, (jshortArray) o, i, 1, &s);
                    len += snprintf(buf + len, sizeof buf - len, i ? ",%d" : "%d", s);
                }
            }
        }
    } else if (ret == 'I') {
        jint v = (*env)->CallIntMethodA(env, log, m, pa);
        snprintf(buf, sizeof buf, "%d", v);
    } else if (ret == 'J') {
        jlong v = (*env)->CallLongMethodA(env, log, m, pa);
        snprintf(buf, sizeof buf, "%lld", (long long) v);
    } else if (ret == 'S') {
        jshort v = (*env)->CallShortMethodA(env, log, m, pa);
        snprintf(buf, sizeof buf, "%d", v);
    } else if (ret == 'C') {
        jchar v = (*env)->CallCharMethodA(env, log, m, pa);
        snprintf(buf, sizeof buf, "%d", v);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return; }
    char key[64];
    if (arg >= 0) snprintf(key, sizeof key, "%s[%d]", name + 3, arg);
    else snprintf(key, sizeof key, "%s", name + 3);
    put(t, key, buf);
}

static void complete(JNIEnv *env, jobject log, text *t) {
    jclass c = (*env)->GetObjectClass(env, log);
    jmethodID done = (*env)->GetMethodID(env, c, "onComplete", "(I[B)V");
    t->data[t->len] = 0;
    (*env)->CallVoidMethod(env, log, done, (jint) 0, bytes_of(env, t->data));
}

JNIEXPORT void JNICALL Java_jp_co_sellerex_olytools_CameraLog_MakeCamHeader(JNIEnv *env, jobject self, jobject log) {
    text t;
    t.len = 0;
    getter(env, log, &t, "getModelId", "()[B", -1);
    getter(env, log, &t, "getSelialNo", "()[B", -1);
    getter(env, log, &t, "getFirmVersion", "()I", -1);
    getter(env, log, &t, "getDateTime", "()I", -1);
    complete(env, log, &t);
}

JNIEXPORT void JNICALL Java_jp_co_sellerex_olytools_CameraLog_MakeAppLogData(JNIEnv *env, jobject self, jobject log) {
    text t;
    t.len = 0;
    getter(env, log, &t, "getDateTimeAppLog", "()I", -1);
    getter(env, log, &t, "getDeviceId", "()[B", -1);
    getter(env, log, &t, "getAppVersion", "()[B", -1);
    getter(env, log, &t, "getOSVersion", "()[B", -1);
    getter(env, log, &t, "getLanguage", "()[B", -1);
    getter(env, log, &t, "getCountryCode", "()[B", -1);
    getter(env, log, &t, "getDisplaySize", "()[S", -1);
    getter(env, log, &t, "getGender", "()I", -1);
    getter(env, log, &t, "getBirthYear", "()I", -1);
    getter(env, log, &t, "getShootingPurpose", "()I", -1);
    getter(env, log, &t, "getShootingGenre", "()[S", -1);
    getter(env, log, &t, "getCameraList", "()[B", -1);
    complete(env, log, &t);
}

JNIEXPORT void JNICALL Java_jp_co_sellerex_olytools_CameraLog_MakeCamLogData(JNIEnv *env, jobject self, jobject log) {
    text t;
    t.len = 0;
    getter(env, log, &t, "getModelId", "()[B", -1);
    getter(env, log, &t, "getSelialNo", "()[B", -1);
    getter(env, log, &t, "getPrevDateTime", "()I", -1);
    jclass c = (*env)->GetObjectClass(env, log);
    jmethodID count = (*env)->GetMethodID(env, c, "getPicInfoCount", "()I");
    jint n = count != NULL ? (*env)->CallIntMethod(env, log, count) : 0;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); n = 0; }
    for (jint i = 0; i < n && i < 100; i++) {
        getter(env, log, &t, "getShootingDateTime", "(I)I", i);
        getter(env, log, &t, "getIsoSpeed", "(I)I", i);
        getter(env, log, &t, "getFocalLength", "(I)S", i);
    }
    complete(env, log, &t);
}
