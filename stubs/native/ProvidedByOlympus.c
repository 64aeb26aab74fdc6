/*
 * Stand-in for the camera maker's image library libProvidedByOlympus.so (JNI code of the
 * jp.garvefen.olynativelib wrappers), which cannot be had. Same native methods; each does the plain
 * form of its adjustment on the ARGB array (an art filter kind: one simple visible change); the
 * Exif tag reader reads the standard tags (maker, model, shooting date, shutter speed, aperture,
 * ISO) from the JPEG's Exif, the single-tag reader reports "no data".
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

/* args[0]: saturation in percent, -100 (grey) .. +100 (twice as far from grey); 0 = none. */
static void saturate(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int l = (*r * 299 + *g * 587 + *b * 114) / 1000;
    int k = 100 + a[0];
    *r = l + (*r - l) * k / 100; *g = l + (*g - l) * k / 100; *b = l + (*b - l) * k / 100;
}

/* args[0]: brightness -100..100 (a shift of up to half the range), args[1]: contrast -100..100 around mid grey. */
static void bright_contrast(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int k = 100 + a[1], d = a[0] * 128 / 100;
    *r = (*r - 128) * k / 100 + 128 + d; *g = (*g - 128) * k / 100 + 128 + d; *b = (*b - 128) * k / 100 + 128 + d;
}

/* args[0]: red-blue balance, 50 neutral (above: redder, below: bluer); args[1]: green-magenta, 50 neutral (above: magenta). */
static void white_balance(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int t = a[0] - 50, m = a[1] - 50;
    *r += t; *b -= t; *g -= m;
}

/* args[0]: vignetting -30..30: corners darker (+) or lighter (-), the centre unchanged. */
static void shading(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    double dx = (x - w / 2.0) / (w / 2.0), dy = (y - h / 2.0) / (h / 2.0);
    double f = 1.0 - a[0] / 30.0 * 0.4 * (dx * dx + dy * dy);
    *r = (int) (*r * f); *g = (int) (*g * f); *b = (int) (*b * f);
}

/*
 * args: highlight, shadow, middle levels, -7..7 each (+ brighter); each bends its third of the range: level * 6 at the
 * third's middle, falling evenly to none at its ends (no step, tones keep their order, 0 and 255 stay).
 */
static void tone(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int *c[3] = { r, g, b };
    for (int i = 0; i < 3; i++) {
        int v = *c[i], k = v < 85 ? 0 : (v < 170 ? 1 : 2);
        int d = k == 0 ? a[1] : (k == 1 ? a[2] : a[0]);
        *c[i] = v + d * 6 * (85 - abs(2 * v - 170 * k - 85)) / 85;
    }
}

/* args[0]: dehaze strength 0..255: a haze veil of up to a quarter of the range is taken off and the rest stretched. */
static void dehaze(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int v = a[0] / 4;
    *r = (*r - v) * 255 / (255 - v); *g = (*g - v) * 255 / (255 - v); *b = (*b - v) * 255 / (255 - v);
}

/* args[0]: clarity strength 0..255: more contrast in the mid-tones, least at black and white. */
static void clarity(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int *c[3] = { r, g, b };
    for (int i = 0; i < 3; i++) {
        int v = *c[i], d = v - 128;
        *c[i] = v + d * a[0] / 255 * (128 - abs(d)) / 128;
    }
}

/* Turns the colour by degrees about the grey axis. */
static void hue_turn(int *r, int *g, int *b, double degrees) {
    double t = degrees * M_PI / 180.0, cs = cos(t), sn = sin(t), s = 0.57735;
    double m = (1 - cs) / 3.0, q = s * sn;
    int r0 = *r, g0 = *g, b0 = *b;
    *r = (int) (r0 * (cs + m) + g0 * (m - q) + b0 * (m + q));
    *g = (int) (r0 * (m + q) + g0 * (cs + m) + b0 * (m - q));
    *b = (int) (r0 * (m - q) + g0 * (m + q) + b0 * (cs + m));
}

/* args[0]: vividness 0..7 (4 = as shot), args[1]: hue step of the dial (12 degrees each, 0 = none). */
static void color_creator(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    hue_turn(r, g, b, a[1] * 12.0);
    int s[1] = { (a[0] - 4) * 25 };
    saturate(r, g, b, x, y, w, h, s);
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
    int a[1] = { s }; return each_pixel(env, px, w, h, dehaze, a);
}

JNIEXPORT jboolean JNICALL PX(jpegclarity, JpegClarityWrapper, NativeClarity)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jshort s) {
    int a[1] = { s }; return each_pixel(env, px, w, h, clarity, a);
}

JNIEXPORT jboolean JNICALL PX(jpegtonecontrol, JpgToneControlWrapper, NativeToneControl)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jshort hi, jshort sh, jshort mid) {
    int a[3] = { hi, sh, mid }; return each_pixel(env, px, w, h, tone, a);
}

JNIEXPORT jboolean JNICALL PX(jpegcolorcreator, ColorCreatorWrapper, NativeColorCreator)
        (JNIEnv *env, jobject o, jintArray px, jint w, jint h, jint vivid, jint hue) {
    int a[2] = { vivid, hue }; return each_pixel(env, px, w, h, color_creator, a);
}

/* Grey of a pixel; with a colour filter effect (1 yellow .. 4 green) the filter's colour weighs more. */
static int grey(int r, int g, int b, int effect) {
    switch (effect) {
        case 1: return (r * 45 + g * 45 + b * 10) / 100;
        case 2: return (r * 60 + g * 35 + b * 5) / 100;
        case 3: return (r * 80 + g * 15 + b * 5) / 100;
        case 4: return (r * 15 + g * 75 + b * 10) / 100;
        default: return (r * 299 + g * 587 + b * 114) / 1000;
    }
}

/* A grey pixel toned by a colour tone (0x10 sepia, 0x20 blue, 0x30 purple, 0x40 green; else plain grey). */
static void toned(int *r, int *g, int *b, int l, int tone) {
    int dr = 0, dg = 0, db = 0;
    switch (tone) {
        case 0x10: dr = 30; dg = 10; db = -25; break;
        case 0x20: dr = -20; db = 30; break;
        case 0x30: dr = 20; dg = -20; db = 25; break;
        case 0x40: dr = -15; dg = 25; db = -10; break;
    }
    *r = l + dr; *g = l + dg; *b = l + db;
}

static void contrast(int *r, int *g, int *b, int k) {
    *r = (*r - 128) * k / 100 + 128; *g = (*g - 128) * k / 100 + 128; *b = (*b - 128) * k / 100 + 128;
}

/*
 * args[0]: art filter or effect kind, args[1..3]: part colour hue, filter effect, colour tone. Each family of kinds
 * (the high byte of a filter, the low byte of an effect) makes one simple visible change.
 */
static void art(int *r, int *g, int *b, int x, int y, int w, int h, const int *a) {
    int kind = a[0], l = grey(*r, *g, *b, 0);
    double dx = (x - w / 2.0) / (w / 2.0), dy = (y - h / 2.0) / (h / 2.0), d2 = (dx * dx + dy * dy) / 2.0;
    int s[1];
    if ((kind & 0xFFFF0000) == 0x00EF0000) {
        switch (kind & 0xFF) {
            case 0: *r += (255 - *r) / 4; *g += (255 - *g) / 4; *b += (255 - *b) / 4; return;   /* soft focus: glow */
            case 1: *r = (int) (*r * (1 - 0.8 * d2)); *g = (int) (*g * (1 - 0.8 * d2)); *b = (int) (*b * (1 - 0.8 * d2)); return; /* pinhole */
            case 2: case 3: *r += (int) ((255 - *r) * d2); *g += (int) ((255 - *g) * d2); *b += (int) ((255 - *b) * d2); return; /* white edge */
            case 4: contrast(r, g, b, 100 - (int) (70 * fabs(dy))); return;                                 /* top and bottom blur: softer there */
            case 5: contrast(r, g, b, 100 - (int) (70 * fabs(dx))); return;                                 /* left and right blur */
        }
        return;
    }
    if ((kind & 0xFF) == 0) return;                                                                      /* no filter, or a frame */
    switch ((kind >> 8) & 0xFF) {
        case 0x01: s[0] = 70; saturate(r, g, b, x, y, w, h, s); return;                                  /* pop art */
        case 0x02: *r += (255 - *r) / 3; *g += (255 - *g) / 3; *b += (255 - *b) / 3; return;             /* fantastic focus */
        case 0x03: s[0] = -30; saturate(r, g, b, x, y, w, h, s); *r += 25; *b -= 15; return;            /* daydream */
        case 0x04: contrast(r, g, b, 55); return;                                                        /* light tone */
        case 0x05: *g += 15; *b += 20; *r = (int) (*r * (1 - 0.7 * d2)); *g = (int) (*g * (1 - 0.7 * d2)); *b = (int) (*b * (1 - 0.7 * d2)); return; /* toy photo */
        case 0x06: toned(r, g, b, grey(*r, *g, *b, a[2]), a[3]); contrast(r, g, b, 160); return;         /* rough monochrome */
        case 0x07: s[0] = 40; saturate(r, g, b, x, y, w, h, s); *r += 15; *g += 15; *b += 15; return;   /* diorama */
        case 0x08: *r += 20; *g += 15; *b -= 30; return;                                                 /* cross process */
        case 0x09: toned(r, g, b, l, 0x10); return;                                                      /* gentle sepia */
        case 0x0A: contrast(r, g, b, 170); return;                                                       /* dramatic tone */
        case 0x0B: *r = *r / 64 * 85; *g = *g / 64 * 85; *b = *b / 64 * 85; return;                      /* ligne claire */
        case 0x0C: *r = *r / 2 + 120; *g = *g / 2 + 120; *b = *b / 2 + 120; return;                      /* watercolour */
        case 0x0D: contrast(r, g, b, 70); *r += 20; *b -= 20; return;                                    /* vintage */
        case 0x0E: {                                                                                     /* part colour: grey but near the hue */
            int mx = *r > *g ? (*r > *b ? *r : *b) : (*g > *b ? *g : *b), mn = *r < *g ? (*r < *b ? *r : *b) : (*g < *b ? *g : *b);
            double hue = 0;
            if (mx > mn) {
                if (mx == *r) hue = 60.0 * fmod((double) (*g - *b) / (mx - mn) + 6, 6);
                else if (mx == *g) hue = 60.0 * ((double) (*b - *r) / (mx - mn) + 2);
                else hue = 60.0 * ((double) (*r - *g) / (mx - mn) + 4);
            }
            double want = (unsigned char) a[1] * 360.0 / 18.0, diff = fabs(hue - want);
            if (diff > 180) diff = 360 - diff;
            if (mx == mn || diff > 30) { *r = l; *g = l; *b = l; }
            return;
        }
        case 0x0F: s[0] = -60; saturate(r, g, b, x, y, w, h, s); contrast(r, g, b, 140); return;        /* bleach bypass */
        case 0x10: *g += 15; *b += 20; return;                                                           /* toy photo, no pinhole */
        case 0x11: *r = l / 64 * 85; *g = *r; *b = *r; return;                                           /* placame */
        default: return;                                                                                 /* frames and other kinds: drawn by the app */
    }
}

JNIEXPORT jboolean JNICALL PX(jpegart, JpegArtWrapper, NativeArtFilter)
        (JNIEnv *env, jobject o, jint kind, jintArray px, jint w, jint h, jboolean thumb, jboolean epson,
         jbyte a, jbyte b, jbyte c) {
    int args[4] = { kind, a, b, c }; return each_pixel(env, px, w, h, art, args);
}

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
