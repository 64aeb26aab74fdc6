/*
 * Stand-in for the camera maker's image library libProvidedByOlympus.so (JNI code of the
 * jp.garvefen.olynativelib wrappers), which cannot be had. Same native methods; each does a plain
 * pixel change on the ARGB array (or none); the Exif tag reader reads the standard tags (maker,
 * model, shooting date, shutter speed, aperture, ISO) from the JPEG's Exif, the single-tag reader
 * reports "no data".
 * Built by the Maven antrun step into target/native/libProvidedByOlympus.so.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* Applies f(r,g,b) to every pixel of the Java int[] (ARGB). */
typedef void (*pixel_fn)(int *r, int *g, int *b, int x, int y, int w, int h, const int *args);

static jboolean each_pixel(JNIEnv *env, jintArray px, jint w, jint h, pixel_fn f, const int *args) {
    if (px == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, px) < w * h) return JNI_FALSE;
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    if (p == NULL) return JNI_FALSE;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            unsigned int c = (unsigned int) p[y * w + x];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            f(&r, &g, &b, x, y, w, h, args);
            p[y * w + x] = (jint) ((c & 0xff000000u) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
        }
    }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    return JNI_TRUE;
}

/* args[0]: saturation change in percent-like steps (0 = none). */
static void saturate(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int l = (*r * 299 + *g * 587 + *b * 114) / 1000;
    int k = 100 + a[0] * 10;
    *r = l + (*r - l) * k / 100; *g = l + (*g - l) * k / 100; *b = l + (*b - l) * k / 100;
}

/* args[0]: brightness, args[1]: contrast. */
static void bright_contrast(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int k = 100 + a[1] * 10, d = a[0] * 8;
    *r = (*r - 128) * k / 100 + 128 + d; *g = (*g - 128) * k / 100 + 128 + d; *b = (*b - 128) * k / 100 + 128 + d;
}

/* args[0]: amber(+)/blue(-), args[1]: magenta(+)/green(-). */
static void white_balance(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    *r += a[0] * 2; *b -= a[0] * 2; *g -= a[1] * 2;
}

/* args[0]: corner darkening (+) or brightening (-). */
static void shading(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    double dx = (x - w / 2.0) / (w / 2.0), dy = (y - h / 2.0) / (h / 2.0);
    double f = 1.0 - a[0] * 0.1 * (dx * dx + dy * dy) / 2.0;
    *r = (int) (*r * f); *g = (int) (*g * f); *b = (int) (*b * f);
}

/* args: shadow, middle, highlight levels. */
static void tone(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int *c[3] = { r, g, b };
    for (int i = 0; i < 3; i++) {
        int v = *c[i];
        int d = v < 85 ? a[0] : (v < 170 ? a[1] : a[2]);
        *c[i] = v + d * 4;
    }
}

/* args[0]: local contrast strength (dehaze/clarity), as a mild global contrast. */
static void contrast_only(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int k = 100 + a[0] * 5;
    *r = (*r - 128) * k / 100 + 128; *g = (*g - 128) * k / 100 + 128; *b = (*b - 128) * k / 100 + 128;
}

/* args[0]: hue step (rotates r->g->b a little per step), args[1]: vividness. */
static void color_creator(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    double t = a[0] * (M_PI / 15.0), cs = cos(t), sn = sin(t), s = 0.57735;
    double m = (1 - cs) / 3.0, q = s * sn;
    int r0 = *r, g0 = *g, b0 = *b;
    *r = (int) (r0 * (cs + m) + g0 * (m - q) + b0 * (m + q));
    *g = (int) (r0 * (m + q) + g0 * (cs + m) + b0 * (m - q));
    *b = (int) (r0 * (m - q) + g0 * (m + q) + b0 * (cs + m));
    int s2[1] = { a[1] };
    saturate(r, g, b, x, y, w, h, s2);
}

#define PX(pkg, cls, name) Java_jp_garvefen_olynativelib_##pkg##_##cls##_##name

JNIEXPORT jboolean JNICALL PX(jpegsaturation, JpgSaturationWrapper, NativeSaturation)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jint s) {
    int a[1] = { s }; return each_pixel(env, px, w, h, saturate, a);
}

JNIEXPORT jboolean JNICALL PX(jpegbrightcontrast, JpgBrightContrastWrapper, NativeBrightContrast)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jint br, jint cr) {
    int a[2] = { br, cr }; return each_pixel(env, px, w, h, bright_contrast, a);
}

JNIEXPORT jboolean JNICALL PX(jpegwhitebalance, JpgWhiteBalanceWrapper, NativeWhiteBalance)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jint red, jint blue) {
    int a[2] = { red, blue }; return each_pixel(env, px, w, h, white_balance, a);
}

JNIEXPORT jboolean JNICALL PX(jpegshading, JpgShadingWrapper, NativeShading)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jint level) {
    int a[1] = { level }; return each_pixel(env, px, w, h, shading, a);
}

JNIEXPORT jboolean JNICALL PX(jpegdehaze, JpegDehazeWrapper, NativeDehaze)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jshort s) {
    int a[1] = { s }; return each_pixel(env, px, w, h, contrast_only, a);
}

JNIEXPORT jboolean JNICALL PX(jpegclarity, JpegClarityWrapper, NativeClarity)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jshort s) {
    int a[1] = { s }; return each_pixel(env, px, w, h, contrast_only, a);
}

JNIEXPORT jboolean JNICALL PX(jpegtonecontrol, JpgToneControlWrapper, NativeToneControl)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jshort sh, jshort mid, jshort hi) {
    int a[3] = { sh, mid, hi }; return each_pixel(env, px, w, h, tone, a);
}

JNIEXPORT jboolean JNICALL PX(jpegcolorcreator, ColorCreatorWrapper, NativeColorCreator)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jint hue, jint level) {
    int a[2] = { hue, level }; return each_pixel(env, px, w, h, color_creator, a);
}

/* Art filters and effects: the pixels are left as they are (a plain copy). */
JNIEXPORT jboolean JNICALL PX(jpegart, JpegArtWrapper, NativeArtFilter)
        (JNIEnv *env, jobject o, jint kind, jintArray px, jint w, jint h, jboolean thumb, jboolean epson,
         jbyte a, jbyte b, jbyte c) {
    return (px != NULL && w > 0 && h > 0) ? JNI_TRUE : JNI_FALSE;
}

/* Maker-note Exif data: none is read. */
/* ---- Exif (TIFF) reading for ExifTagDataHandler: the standard tags only ---- */

typedef struct { const unsigned char *t; long n; int le; } tiff_t;

static unsigned tiff_u16(const tiff_t *x, long at) {
    if (at < 0 || at + 2 > x->n) return 0;
    return x->le ? (unsigned) (x->t[at] | x->t[at + 1] << 8) : (unsigned) (x->t[at] << 8 | x->t[at + 1]);
}

static unsigned long tiff_u32(const tiff_t *x, long at) {
    if (at < 0 || at + 4 > x->n) return 0;
    return x->le ? (unsigned long) x->t[at] | (unsigned long) x->t[at + 1] << 8 | (unsigned long) x->t[at + 2] << 16 | (unsigned long) x->t[at + 3] << 24
                 : (unsigned long) x->t[at] << 24 | (unsigned long) x->t[at + 1] << 16 | (unsigned long) x->t[at + 2] << 8 | (unsigned long) x->t[at + 3];
}

/* The entry of tag in the IFD at ifd, or -1. */
static long tiff_find(const tiff_t *x, long ifd, unsigned tag) {
    unsigned count = tiff_u16(x, ifd);
    for (unsigned i = 0; i < count; i++) {
        long e = ifd + 2 + 12L * i;
        if (e + 12 > x->n) return -1;
        if (tiff_u16(x, e) == tag) return e;
    }
    return -1;
}

/* Where the value of an entry is: in the entry when it fits in 4 bytes, else at its offset. */
static long tiff_value_at(const tiff_t *x, long e, long size) {
    return size <= 4 ? e + 8 : (long) tiff_u32(x, e + 8);
}

/* ASCII tag as a Java string (trailing NULs dropped), or NULL. */
static jstring tiff_ascii(JNIEnv *env, const tiff_t *x, long ifd, unsigned tag, int slashes) {
    long e = ifd < 0 ? -1 : tiff_find(x, ifd, tag);
    if (e < 0 || tiff_u16(x, e + 2) != 2) return NULL;
    long n = (long) tiff_u32(x, e + 4), at = tiff_value_at(x, e, n);
    if (n <= 0 || n > 255 || at < 0 || at + n > x->n) return NULL;
    char buf[256];
    memcpy(buf, x->t + at, (size_t) n);
    buf[n] = 0;
    /* "2026:12:16 10:20:30" -> "2026/12/16 10:20:30", the form the dispatcher formats */
    if (slashes && n >= 10) { if (buf[4] == ':') buf[4] = '/'; if (buf[7] == ':') buf[7] = '/'; }
    return (*env)->NewStringUTF(env, buf);
}

/* First RATIONAL of tag as {numerator, denominator}; 0 when missing. */
static int tiff_rational(const tiff_t *x, long ifd, unsigned tag, unsigned long *num, unsigned long *den) {
    long e = ifd < 0 ? -1 : tiff_find(x, ifd, tag);
    if (e < 0 || (tiff_u16(x, e + 2) != 5 && tiff_u16(x, e + 2) != 10)) return 0;
    long at = tiff_value_at(x, e, 8);
    *num = tiff_u32(x, at);
    *den = tiff_u32(x, at + 4);
    return 1;
}

static void set_string(JNIEnv *env, jobject o, jclass c, const char *field, jstring v) {
    if (v == NULL) return;
    jfieldID f = (*env)->GetFieldID(env, c, field, "Ljava/lang/String;");
    if (f != NULL) (*env)->SetObjectField(env, o, f, v);
}

/* Reads Make, Model, DateTimeOriginal, ExposureTime, FNumber and ISO from the file's Exif into the handler. */
JNIEXPORT jboolean JNICALL PX(olyexiftagreader, ExifTagDataHandler, getExifData)
        (JNIEnv *env, jobject o, jstring path) {
    if (path == NULL) return JNI_FALSE;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL) return JNI_FALSE;
    unsigned char head[4];
    jboolean ok = JNI_FALSE;
    unsigned char *seg = NULL;
    if (fread(head, 1, 2, f) == 2 && head[0] == 0xFF && head[1] == 0xD8) {
        while (fread(head, 1, 4, f) == 4 && head[0] == 0xFF && head[1] != 0xDA && head[1] != 0xD9) {
            long len = (head[2] << 8 | head[3]) - 2;
            if (len < 0) break;
            if (head[1] != 0xE1) { if (fseek(f, len, SEEK_CUR) != 0) break; continue; }
            seg = malloc((size_t) len + 1);
            if (seg == NULL || fread(seg, 1, (size_t) len, f) != (size_t) len) break;
            if (len < 14 || memcmp(seg, "Exif\0\0", 6) != 0) { free(seg); seg = NULL; continue; }
            tiff_t x = { seg + 6, len - 6, seg[6] == 'I' };
            long ifd0 = (long) tiff_u32(&x, 4);
            long e = tiff_find(&x, ifd0, 0x8769);
            long exif = e < 0 ? -1 : (long) tiff_u32(&x, e + 8);
            jclass c = (*env)->GetObjectClass(env, o);
            set_string(env, o, c, "mMakerName", tiff_ascii(env, &x, ifd0, 0x010F, 0));
            set_string(env, o, c, "mModelName", tiff_ascii(env, &x, ifd0, 0x0110, 0));
            set_string(env, o, c, "mDateTimeOriginal", tiff_ascii(env, &x, exif, 0x9003, 1));
            unsigned long num, den;
            if (tiff_rational(&x, exif, 0x829A, &num, &den)) {
                jlongArray a = (*env)->NewLongArray(env, 2);
                jlong v[2] = { (jlong) num, (jlong) den };
                (*env)->SetLongArrayRegion(env, a, 0, 2, v);
                (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "mExposureTime", "[J"), a);
            }
            if (tiff_rational(&x, exif, 0x829D, &num, &den)) {
                jshortArray a = (*env)->NewShortArray(env, 2);
                jshort v[2] = { (jshort) num, (jshort) den };
                (*env)->SetShortArrayRegion(env, a, 0, 2, v);
                (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "mFNumber", "[S"), a);
            }
            long iso = exif < 0 ? -1 : tiff_find(&x, exif, 0x8827);
            if (iso >= 0) {
                (*env)->SetShortField(env, o, (*env)->GetFieldID(env, c, "mISOSpeedRating", "S"), (jshort) tiff_u16(&x, iso + 8));
            }
            ok = JNI_TRUE;
            break;
        }
    }
    free(seg);
    fclose(f);
    return ok;
}

/* Single Exif tag: not read (the caller then reports the tag as not found). */
JNIEXPORT jstring JNICALL PX(olyexifinterface, OlyExifInterfaceWrapper, NativeSingleTagAccess)
        (JNIEnv *env, jobject o, jstring path, jint ifd, jintArray tags) {
    return NULL;
}
