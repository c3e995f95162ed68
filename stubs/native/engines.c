/*
 * Stand-in for the app's missing native engine libraries (libEffectEngine, libCSConvEngine,
 * libRotateEngine, libFlipEngine and the other System.loadLibrary names). The build compiles this
 * one file with gcc into target/native and links each library name to it. Only the natives the
 * jobs call are here: colour conversion, scaling, flipping, rotating and copying do the real
 * work; effect algorithms pass the pixels through and only keep their parameters.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FMT_I420 4114
#define FMT_NV21 4115
#define FMT_BGRA 8193
#define FMT_RGBA 8209

/* ---------- EffectEngine: one handle keeps its type and the parameters set on it ---------- */

#define MAX_PARAMS 16
typedef struct {
    int type;
    int ids[MAX_PARAMS];
    int values[MAX_PARAMS][8];
    int counts[MAX_PARAMS];
} Effect;

/* Handles are small table indices (from 1), so callers that keep them in an int stay valid. */
#define MAX_EFFECTS 64
static Effect *effects[MAX_EFFECTS + 1];

static Effect *effect(jlong h) {
    return (h > 0 && h <= MAX_EFFECTS) ? effects[h] : NULL;
}

JNIEXPORT jlong JNICALL Java_com_rensabex_EffectEngine_nativeCreate(JNIEnv *env, jclass c, jint type) {
    for (int i = 1; i <= MAX_EFFECTS; i++)
        if (!effects[i]) {
            effects[i] = calloc(1, sizeof(Effect));
            if (!effects[i]) return 0;
            effects[i]->type = type;
            return i;
        }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_EffectEngine_nativeRelease(JNIEnv *env, jclass c, jlong h) {
    Effect *e = effect(h);
    if (!e) return -1;
    free(e);
    effects[h] = NULL;
    return 0;
}

static int slot(Effect *e, int id, int create) {
    for (int i = 0; i < MAX_PARAMS; i++)
        if (e->counts[i] && e->ids[i] == id) return i;
    if (!create) return -1;
    for (int i = 0; i < MAX_PARAMS; i++)
        if (!e->counts[i]) { e->ids[i] = id; return i; }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_rensabex_EffectEngine_nativeSetParam(JNIEnv *env, jclass c, jlong h, jint id, jintArray params) {
    Effect *e = effect(h);
    if (!e || !params) return -1;
    int n = (*env)->GetArrayLength(env, params);
    if (n > 8) n = 8;
    int s = slot(e, id, 1);
    if (s < 0) return -1;
    (*env)->GetIntArrayRegion(env, params, 0, n, e->values[s]);
    e->counts[s] = n;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_EffectEngine_nativeGetParam(JNIEnv *env, jclass c, jlong h, jint id, jintArray params) {
    Effect *e = effect(h);
    if (!e || !params) return -1;
    int s = slot(e, id, 0);
    if (s < 0) return -1;
    int n = (*env)->GetArrayLength(env, params);
    if (n > e->counts[s]) n = e->counts[s];
    (*env)->SetIntArrayRegion(env, params, 0, n, e->values[s]);
    return 0;
}

/* The effect itself passes the input through: an output array, when given, gets the input. */
JNIEXPORT jint JNICALL Java_com_rensabex_EffectEngine_nativeExecuteI(JNIEnv *env, jclass c, jlong h, jintArray in, jint w, jint ht,
        jintArray out, jint ow, jint oh) {
    if (!effect(h) || !in) return -1;
    if (out) {
        int n = (*env)->GetArrayLength(env, in), m = (*env)->GetArrayLength(env, out);
        jint *src = (*env)->GetIntArrayElements(env, in, NULL);
        (*env)->SetIntArrayRegion(env, out, 0, n < m ? n : m, src);
        (*env)->ReleaseIntArrayElements(env, in, src, JNI_ABORT);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_EffectEngine_nativeExecuteIBuf(JNIEnv *env, jclass c, jlong h, jobject in, jint w, jint ht,
        jintArray out, jint ow, jint oh) {
    return (effect(h) && in) ? 0 : -1;
}

/* Reads back the GL frame into the bitmap; with no GL device the bitmap keeps its pixels. */
JNIEXPORT jint JNICALL Java_com_rensabex_EffectEngine_nativeSavePixelsToBitmap(JNIEnv *env, jclass c, jobject bm) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_rensabex_EffectEngine_nativeSetMask(JNIEnv *env, jclass c, jobject buf, jint pitch, jint h,
        jint l, jint b, jint r, jint t, jint mode) {
}

JNIEXPORT void JNICALL Java_com_rensabex_EffectEngine_nativeSetAnimSnowTable(JNIEnv *env, jclass c, jobject buf, jint f, jint cp,
        jint sp, jint cl, jint sl, jint mode) {
}

/* ---------- CSConvEngine: (src, dst, srcFormat, dstFormat, width, height) ---------- */

static unsigned char clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* Writes one pixel of dstFormat (RGBA or BGRA byte order). */
static void put(unsigned char *d, int fmt, int r, int g, int b, int a) {
    if (fmt == FMT_BGRA) { d[0] = b; d[1] = g; d[2] = r; d[3] = a; }
    else { d[0] = r; d[1] = g; d[2] = b; d[3] = a; }
}

/* RGBA or BGRA to YUV 4:2:0: NV21 (Y plane, then interleaved V and U) or I420 (Y, U, V planes). */
static void to_yuv(const unsigned char *src, unsigned char *dst, int sf, int df, int w, int h) {
    int ri = sf == FMT_BGRA ? 2 : 0, bi = sf == FMT_BGRA ? 0 : 2;
    unsigned char *uv = dst + w * h;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *p = src + (y * w + x) * 4;
            int r = p[ri], g = p[1], b = p[bi];
            dst[y * w + x] = clamp((299 * r + 587 * g + 114 * b) / 1000);
            if ((x & 1) || (y & 1)) continue;
            unsigned char u = clamp(128 + (-169 * r - 331 * g + 500 * b) / 1000);
            unsigned char v = clamp(128 + (500 * r - 419 * g - 81 * b) / 1000);
            int ci = (y / 2) * (w / 2) + x / 2;
            if (df == FMT_NV21) { uv[ci * 2] = v; uv[ci * 2 + 1] = u; }
            else { uv[ci] = u; uv[(w / 2) * (h / 2) + ci] = v; }
        }
}

static void convert(const unsigned char *src, unsigned char *dst, int sf, int df, int w, int h) {
    if (sf != FMT_NV21 && (df == FMT_NV21 || df == FMT_I420)) {
        to_yuv(src, dst, sf, df, w, h);
    } else if (sf == FMT_NV21) {
        const unsigned char *vu = src + w * h;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int Y = src[y * w + x];
                const unsigned char *p = vu + (y / 2) * w + (x & ~1);
                int V = p[0] - 128, U = p[1] - 128;
                put(dst + (y * w + x) * 4, df, clamp(Y + (1403 * V) / 1000),
                    clamp(Y - (344 * U + 714 * V) / 1000), clamp(Y + (1770 * U) / 1000), 255);
            }
    } else {
        for (int i = 0; i < w * h; i++) {
            const unsigned char *s = src + i * 4;
            if (sf == FMT_BGRA) put(dst + i * 4, df, s[2], s[1], s[0], s[3]);
            else put(dst + i * 4, df, s[0], s[1], s[2], s[3]);
        }
    }
}

/* Bytes the source of a conversion must hold, so a short buffer is left alone. */
static long need(int fmt, int w, int h) {
    return fmt == FMT_NV21 || fmt == FMT_I420 ? (long)w * h * 3 / 2 : (long)w * h * 4;
}

#define CONV_BEGIN if ((*env)->GetArrayLength(env, src) < need(sf, w, h)) return; \
    jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
#define CONV_END (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);

JNIEXPORT void JNICALL Java_com_rensabex_CSConvEngine_convertBB(JNIEnv *env, jclass c, jbyteArray src, jbyteArray dst,
        jint sf, jint df, jint w, jint h) {
    CONV_BEGIN
    jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
    convert((unsigned char *)s, (unsigned char *)d, sf, df, w, h);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
    CONV_END
}

JNIEXPORT void JNICALL Java_com_rensabex_CSConvEngine_convertBBufB(JNIEnv *env, jclass c, jobject src, jbyteArray dst,
        jint sf, jint df, jint w, jint h) {
    unsigned char *in = (*env)->GetDirectBufferAddress(env, src);
    if (!in || (*env)->GetDirectBufferCapacity(env, src) < need(sf, w, h)) return;
    jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
    convert(in, (unsigned char *)d, sf, df, w, h);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
}

JNIEXPORT void JNICALL Java_com_rensabex_CSConvEngine_convertBArrayBBuf(JNIEnv *env, jclass c, jbyteArray src, jobject dst,
        jint sf, jint df, jint w, jint h) {
    unsigned char *d = (*env)->GetDirectBufferAddress(env, dst);
    if (!d) return;
    CONV_BEGIN
    convert((unsigned char *)s, d, sf, df, w, h);
    CONV_END
}

/* Into an int array: BGRA bytes in a little-endian int read as Android's ARGB colour. */
JNIEXPORT void JNICALL Java_com_rensabex_CSConvEngine_convertBI(JNIEnv *env, jclass c, jbyteArray src, jintArray dst,
        jint sf, jint df, jint w, jint h) {
    CONV_BEGIN
    jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
    convert((unsigned char *)s, (unsigned char *)d, sf, df, w, h);
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
    CONV_END
}

/* ---------- RotateEngine: nearest-neighbour scaling with flips and a transpose ---------- */

/* dst(x, y) of dw x dh takes src at the scaled point; flags: 1 mirror x, 2 mirror y, 4 transpose. */
static void resample(const unsigned int *src, int sw, int sh, unsigned int *dst, int dw, int dh, int flags) {
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int ux = (flags & 1) ? dw - 1 - x : x, uy = (flags & 2) ? dh - 1 - y : y;
            int sx, sy;
            if (flags & 4) { sx = uy * sw / dh; sy = ux * sh / dw; }
            else { sx = ux * sw / dw; sy = uy * sh / dh; }
            dst[y * dw + x] = src[sy * sw + sx];
        }
}

#define BUF(b) ((unsigned int *)(*env)->GetDirectBufferAddress(env, b))

JNIEXPORT void JNICALL Java_com_rensabex_RotateEngine_scaleVFilpIIBuf(JNIEnv *env, jclass c, jintArray src, jint sw, jint sh,
        jintArray dst, jint dw, jint dh, jboolean bg) {
    jint *s = (*env)->GetIntArrayElements(env, src, NULL);
    jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
    resample((unsigned int *)s, sw, sh, (unsigned int *)d, dw, dh, 2);
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
    (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_rensabex_RotateEngine_scaleBBBuf(JNIEnv *env, jclass c, jobject src, jint sw, jint sh,
        jobject dst, jint dw, jint dh) {
    resample(BUF(src), sw, sh, BUF(dst), dw, dh, 0);
}

JNIEXPORT void JNICALL Java_com_rensabex_RotateEngine_scaleHFilpBBBuf(JNIEnv *env, jclass c, jobject src, jint sw, jint sh,
        jobject dst, jint dw, jint dh) {
    resample(BUF(src), sw, sh, BUF(dst), dw, dh, 1);
}

/* Rotating by 270 degrees and flipping is a transpose: the w x h source becomes h x w. */
JNIEXPORT void JNICALL Java_com_rensabex_RotateEngine_rotate270FlipRGBA(JNIEnv *env, jclass c, jobject src, jobject dst, jint w, jint h) {
    resample(BUF(src), w, h, BUF(dst), h, w, 4);
}

JNIEXPORT void JNICALL Java_com_rensabex_RotateEngine_HFlipRGBA(JNIEnv *env, jclass c, jobject src, jobject dst, jint w, jint h) {
    resample(BUF(src), w, h, BUF(dst), w, h, 1);
}

/* The source is scaled to dw x dh and transposed, so the output is dh x dw. */
JNIEXPORT void JNICALL Java_com_rensabex_RotateEngine_ScaleRotate270FlipRGBA(JNIEnv *env, jclass c, jobject src, jint sw, jint sh,
        jobject dst, jint dw, jint dh) {
    resample(BUF(src), sw, sh, BUF(dst), dh, dw, 4);
}

/* ---------- FlipEngine: in place; type 1 left-right, 2 upside down, 3 both ---------- */

static void flip(unsigned char *img, int w, int h, int type, int px) {
    unsigned char tmp[16];
    if (type & 1)
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w / 2; x++) {
                unsigned char *a = img + (y * w + x) * px, *b = img + (y * w + w - 1 - x) * px;
                memcpy(tmp, a, px); memcpy(a, b, px); memcpy(b, tmp, px);
            }
    if (type & 2)
        for (int y = 0; y < h / 2; y++)
            for (int x = 0; x < w * px; x++) {
                unsigned char *a = img + y * w * px + x, *b = img + (h - 1 - y) * w * px + x;
                unsigned char t = *a; *a = *b; *b = t;
            }
}

JNIEXPORT void JNICALL Java_com_rensabex_FlipEngine_FlipB(JNIEnv *env, jclass c, jbyteArray img, jint w, jint h, jint type, jint ch) {
    jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
    flip((unsigned char *)p, w, h, type, ch > 0 && ch <= 16 ? ch : 1);
    (*env)->ReleaseByteArrayElements(env, img, p, 0);
}

JNIEXPORT void JNICALL Java_com_rensabex_FlipEngine_FlipI(JNIEnv *env, jclass c, jintArray img, jint w, jint h, jint type, jint ch) {
    jint *p = (*env)->GetIntArrayElements(env, img, NULL);
    flip((unsigned char *)p, w, h, type, 4);
    (*env)->ReleaseIntArrayElements(env, img, p, 0);
}
