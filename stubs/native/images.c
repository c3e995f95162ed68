/*
 * Stand-in for the native image engines (libImageEngine, libCollageEngine, and the EditEngine
 * and BitmapEngine natives that edit_engine.c leaves): an image is kept as ARGB pixels, or as the bytes of its file until a step
 * needs the pixels. Loading, cropping, flipping, rotating, composing and saving do the real work,
 * with Android's own BitmapFactory and Bitmap.compress (reached through JNI) to decode and encode;
 * effects pass the pixels through.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FMT_BGRA 8193
#define FMT_NV21 4115
#define MAX_IMAGES 64

typedef struct {
    int w, h;
    jint *px;                      /* ARGB, row by row */
    unsigned char *file; long len; /* the source file's bytes, while untouched */
    int flip, rotate, quality, effect;
    jint *stamp; int sw, sh;
    jint *mark; int mw, mh, mpos;
} Image;

static Image *images[MAX_IMAGES + 1];

static int new_image(void) {
    for (int i = 1; i <= MAX_IMAGES; i++)
        if (!images[i]) {
            images[i] = calloc(1, sizeof(Image));
            if (images[i]) images[i]->quality = 95;
            return images[i] ? i : 0;
        }
    return 0;
}

static Image *image(jint h) { return (h > 0 && h <= MAX_IMAGES) ? images[h] : NULL; }

static void clear_image(Image *im) {
    free(im->px); free(im->file); free(im->stamp); free(im->mark);
    int q = im->quality;
    memset(im, 0, sizeof(Image));
    im->quality = q;
}

static int free_image(jint h) {
    Image *im = image(h);
    if (!im) return -1;
    clear_image(im);
    free(im);
    images[h] = NULL;
    return 0;
}

/* ---- Java side: decode with BitmapFactory, encode with Bitmap.compress ---- */

static jobject decode_bytes(JNIEnv *env, const unsigned char *bytes, long len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)bytes);
    jclass bf = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID m = (*env)->GetStaticMethodID(env, bf, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bf, m, arr, 0, (jint)len);
}

/* Reads a Bitmap's size and ARGB pixels. */
static jint *bitmap_pixels(JNIEnv *env, jobject bm, int *w, int *h) {
    if (!bm) return NULL;
    jclass bc = (*env)->GetObjectClass(env, bm);
    *w = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray arr = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), arr, 0, *w, 0, 0, *w, *h);
    jint *px = malloc(sizeof(jint) * *w * *h);
    if (px) (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, px);
    return px;
}

static void set_bitmap_pixels(JNIEnv *env, jobject bm, const jint *px, int w, int h) {
    jclass bc = (*env)->GetObjectClass(env, bm);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
}

static int encode_jpeg(JNIEnv *env, const jint *px, int w, int h, const char *path, int quality) {
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, cc, (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    jobject bm = (*env)->CallStaticObjectMethod(env, bc,
        (*env)->GetStaticMethodID(env, bc, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), arr, w, h, argb);
    jclass fc = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject jpeg = (*env)->GetStaticObjectField(env, fc, (*env)->GetStaticFieldID(env, fc, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass oc = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject out = (*env)->NewObject(env, oc, (*env)->GetMethodID(env, oc, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, path));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    jboolean ok = (*env)->CallBooleanMethod(env, bm, (*env)->GetMethodID(env, bc, "compress",
        "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, quality, out);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, oc, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return ok ? 0 : -1;
}

/* The pixels of an image, decoded from its file bytes the first time a step needs them. */
static int need_pixels(JNIEnv *env, Image *im) {
    if (im->px) return 0;
    if (!im->file) return -1;
    im->px = bitmap_pixels(env, decode_bytes(env, im->file, im->len), &im->w, &im->h);
    if (!im->px) return -1;
    free(im->file); im->file = NULL; im->len = 0;
    return 0;
}

static int load_file(Image *im, const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(len > 0 ? len : 1);
    if (!buf || fread(buf, 1, len, f) != (size_t)len) { fclose(f); free(buf); return -1; }
    fclose(f);
    free(im->px); im->px = NULL;
    free(im->file); im->file = buf; im->len = len;
    return 0;
}

/* Writes the untouched file bytes as they are, or encodes the pixels. */
static int save(JNIEnv *env, Image *im, const char *path, int quality) {
    if (!im->px && im->file) {
        FILE *f = fopen(path, "wb");
        if (!f) return -1;
        size_t n = fwrite(im->file, 1, im->len, f);
        fclose(f);
        return n == (size_t)im->len ? 0 : -1;
    }
    return im->px ? encode_jpeg(env, im->px, im->w, im->h, path, quality) : -1;
}

static int save_string(JNIEnv *env, Image *im, jstring path, int quality) {
    if (!im || !path) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = save(env, im, p, quality);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

/* ---- pixel steps ---- */

static void flip_pixels(Image *im, int type) {
    for (int y = 0; y < im->h; y++)
        for (int x = 0; x < im->w; x++) {
            int tx = (type & 1) ? im->w - 1 - x : x, ty = (type & 2) ? im->h - 1 - y : y;
            if (ty * im->w + tx > y * im->w + x) {
                jint t = im->px[y * im->w + x];
                im->px[y * im->w + x] = im->px[ty * im->w + tx];
                im->px[ty * im->w + tx] = t;
            }
        }
}

/* Turns clockwise by 90, 180 or 270 degrees. */
static int rotate_pixels(Image *im, int angle) {
    angle = ((angle % 360) + 360) % 360;
    if (angle == 0) return 0;
    if (angle == 180) { flip_pixels(im, 3); return 0; }
    int w = im->w, h = im->h;
    jint *out = malloc(sizeof(jint) * w * h);
    if (!out) return -1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int nx = angle == 90 ? h - 1 - y : y, ny = angle == 90 ? x : w - 1 - x;
            out[ny * h + nx] = im->px[y * w + x];
        }
    free(im->px); im->px = out; im->w = h; im->h = w;
    return 0;
}

static int crop_pixels(Image *im, int x, int y, int w, int h) {
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x + w > im->w) w = im->w - x;
    if (y + h > im->h) h = im->h - y;
    if (w <= 0 || h <= 0) return -1;
    jint *out = malloc(sizeof(jint) * w * h);
    if (!out) return -1;
    for (int r = 0; r < h; r++) memcpy(out + r * w, im->px + (y + r) * im->w + x, sizeof(jint) * w);
    free(im->px); im->px = out; im->w = w; im->h = h;
    return 0;
}

/* Blends an ARGB picture over the image with its top-left corner at (x, y). */
static void compose(Image *im, const jint *src, int sw, int sh, int x, int y) {
    for (int r = 0; r < sh; r++)
        for (int c = 0; c < sw; c++) {
            int tx = x + c, ty = y + r;
            if (tx < 0 || ty < 0 || tx >= im->w || ty >= im->h) continue;
            unsigned int s = src[r * sw + c], d = im->px[ty * im->w + tx];
            unsigned int a = s >> 24, out = 0xff000000u;
            for (int sh8 = 0; sh8 < 24; sh8 += 8) {
                unsigned int sc = (s >> sh8) & 0xff, dc = (d >> sh8) & 0xff;
                out |= ((sc * a + dc * (255 - a)) / 255) << sh8;
            }
            im->px[ty * im->w + tx] = (jint)out;
        }
}

static jint *copy_ints(JNIEnv *env, jintArray arr, int n) {
    if (!arr || n <= 0) return NULL;
    jint *p = malloc(sizeof(jint) * n);
    if (p) (*env)->GetIntArrayRegion(env, arr, 0, n, p);
    return p;
}

/* ---------------- ImageEngine ---------------- */

#define IE(name) Java_com_rensabex_ImageEngine_##name

JNIEXPORT jint JNICALL IE(nativeCreateWithSrcImage)(JNIEnv *env, jclass c, jbyteArray img, jint fmt, jint w, jint h) {
    int id = new_image();
    Image *im = image(id);
    if (!im || !img) return id;
    int n = (*env)->GetArrayLength(env, img);
    jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
    if (fmt == FMT_NV21 && n >= w * h * 3 / 2) {
        im->w = w; im->h = h;
        im->px = malloc(sizeof(jint) * w * h);
        const unsigned char *y = (const unsigned char *)b, *vu = y + w * h;
        for (int r = 0; r < h; r++)
            for (int x = 0; x < w; x++) {
                int Y = y[r * w + x], V = vu[(r / 2) * w + (x & ~1)] - 128, U = vu[(r / 2) * w + (x & ~1) + 1] - 128;
                int R = Y + 1403 * V / 1000, G = Y - (344 * U + 714 * V) / 1000, B = Y + 1770 * U / 1000;
                R = R < 0 ? 0 : R > 255 ? 255 : R; G = G < 0 ? 0 : G > 255 ? 255 : G; B = B < 0 ? 0 : B > 255 ? 255 : B;
                im->px[r * w + x] = (jint)(0xff000000u | R << 16 | G << 8 | B);
            }
    } else {
        im->file = malloc(n > 0 ? n : 1);
        memcpy(im->file, b, n);
        im->len = n;
    }
    (*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
    return id;
}

JNIEXPORT jint JNICALL IE(nativeCreateWithSrcFile)(JNIEnv *env, jclass c, jstring file) {
    int id = new_image();
    if (id && file) {
        const char *p = (*env)->GetStringUTFChars(env, file, NULL);
        load_file(image(id), p);
        (*env)->ReleaseStringUTFChars(env, file, p);
    }
    return id;
}

JNIEXPORT jint JNICALL IE(nativeCreateForOpenGL)(JNIEnv *env, jclass c, jint w, jint h) {
    int id = new_image();
    Image *im = image(id);
    if (im) { im->w = w; im->h = h; }
    return id;
}

JNIEXPORT jint JNICALL IE(nativeRelease)(JNIEnv *env, jclass c, jint h) { return free_image(h); }

JNIEXPORT jint JNICALL IE(nativeGetColorFormat)(JNIEnv *env, jclass c, jint h) { return FMT_BGRA; }

JNIEXPORT jint JNICALL IE(nativeGetCurrentEffectID)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    return im ? im->effect : 0;
}

JNIEXPORT jobject JNICALL IE(nativeGetSrcImageSize)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    if (!im) return NULL;
    need_pixels(env, im);
    jclass sc = (*env)->FindClass(env, "com/camera/Size");
    if (!sc) { (*env)->ExceptionClear(env); return NULL; }
    return (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "(II)V"), im->w, im->h);
}

/* The GL read-back: with the frame kept in the engine, the image only counts as present. */
JNIEXPORT jint JNICALL IE(nativeHasSrcImage)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    return im && (im->px || im->file || (im->w > 0 && im->h > 0)) ? 1 : 0;
}

/* what: 1 flip, 2 quality, 16 rotation. */
JNIEXPORT jint JNICALL IE(nativeSet)(JNIEnv *env, jclass c, jint h, jint what, jintArray buf) {
    Image *im = image(h);
    if (!im || !buf || (*env)->GetArrayLength(env, buf) < 1) return -1;
    jint v;
    (*env)->GetIntArrayRegion(env, buf, 0, 1, &v);
    if (what == 1) im->flip = v;
    else if (what == 2) im->quality = v;
    else if (what == 16) im->rotate = v;
    return 0;
}

JNIEXPORT jint JNICALL IE(nativeSavePixelsToImageBuf)(JNIEnv *env, jclass c, jint h, jint l, jint t, jint r, jint b) {
    Image *im = image(h);
    if (!im) return -1;
    if (!im->px && !im->file && im->w > 0 && im->h > 0) im->px = calloc((size_t)im->w * im->h, sizeof(jint));
    return 0;
}

JNIEXPORT jint JNICALL IE(nativeDoFilp)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    if (!im) return -1;
    if (im->flip && need_pixels(env, im) == 0) flip_pixels(im, im->flip);
    im->flip = 0;
    return 0;
}

JNIEXPORT jint JNICALL IE(nativeDoRotate)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    if (!im) return -1;
    int r = 0;
    if (im->rotate && need_pixels(env, im) == 0) r = rotate_pixels(im, im->rotate);
    im->rotate = 0;
    return r;
}

JNIEXPORT jint JNICALL IE(nativeDoEffect)(JNIEnv *env, jclass c, jint h, jboolean gl, jbyteArray p, jint a, jint b, jint f) {
    return image(h) ? 0 : -1;
}

JNIEXPORT jint JNICALL IE(nativeSetEffect)(JNIEnv *env, jclass c, jint h, jint effect) {
    Image *im = image(h);
    if (!im) return 0;
    im->effect = effect;
    return h;
}

JNIEXPORT jint JNICALL IE(nativeSetTStamp)(JNIEnv *env, jclass c, jint h, jintArray px, jint w, jint ht) {
    Image *im = image(h);
    if (!im) return -1;
    free(im->stamp);
    im->stamp = copy_ints(env, px, w * ht); im->sw = w; im->sh = ht;
    return 0;
}

JNIEXPORT jint JNICALL IE(nativeSetWaterMark)(JNIEnv *env, jclass c, jint h, jintArray px, jint w, jint ht, jint pos) {
    Image *im = image(h);
    if (!im) return -1;
    free(im->mark);
    im->mark = copy_ints(env, px, w * ht); im->mw = w; im->mh = ht; im->mpos = pos;
    return 0;
}

/* The time stamp goes to the bottom right corner. */
JNIEXPORT jint JNICALL IE(nativeDoTimeStamp)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    if (!im) return -1;
    if (im->stamp && need_pixels(env, im) == 0) compose(im, im->stamp, im->sw, im->sh, im->w - im->sw, im->h - im->sh);
    free(im->stamp); im->stamp = NULL;
    return 0;
}

/* Watermark positions 1 to 4: top left, top right, bottom left, bottom right. */
JNIEXPORT jint JNICALL IE(nativeDoWaterMark)(JNIEnv *env, jclass c, jint h) {
    Image *im = image(h);
    if (!im) return -1;
    if (im->mark && need_pixels(env, im) == 0) {
        int right = im->mpos == 2 || im->mpos == 4, bottom = im->mpos >= 3;
        compose(im, im->mark, im->mw, im->mh, right ? im->w - im->mw : 0, bottom ? im->h - im->mh : 0);
    }
    free(im->mark); im->mark = NULL;
    return 0;
}

JNIEXPORT jint JNICALL IE(nativeSaveBufToFile)(JNIEnv *env, jclass c, jint h, jstring file) {
    Image *im = image(h);
    return im ? save_string(env, im, file, im->quality) : -1;
}

JNIEXPORT jint JNICALL IE(nativeLoadTexture)(JNIEnv *env, jclass c, jint h, jint w, jint ht, jint tex) { return tex; }

/* ---------------- EditEngine ---------------- */

#define EE(name) Java_com_rensabex_EditEngine_##name

JNIEXPORT jint JNICALL EE(nativeGetType)(JNIEnv *env, jclass c, jstring path) {
    Image im = {0};
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = load_file(&im, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    int type = -1;
    if (r == 0 && im.len >= 4) {
        if (im.file[0] == 0xff && im.file[1] == 0xd8) type = 1;          /* JPEG */
        else if (im.file[0] == 0x89 && im.file[1] == 'P') type = 2;      /* PNG */
        else if (im.file[0] == 'B' && im.file[1] == 'M') type = 3;       /* BMP */
    }
    free(im.file);
    return type;
}

JNIEXPORT jint JNICALL EE(nativeLoadTexture)(JNIEnv *env, jclass c, jint h, jint w, jint ht, jint tex) { return tex; }

/* ---------------- CollageEngine: a canvas that pictures are drawn into ---------------- */

#define CE(name) Java_com_rensabex_CollageEngine_##name

JNIEXPORT jint JNICALL CE(nativeCreate)(JNIEnv *env, jclass c, jint w, jint h) {
    int id = new_image();
    Image *im = image(id);
    if (im) {
        im->w = w; im->h = h;
        im->px = malloc(sizeof(jint) * w * h);
        for (int i = 0; im->px && i < w * h; i++) im->px[i] = (jint)0xffffffff;
    }
    return id;
}

JNIEXPORT jint JNICALL CE(nativeRelease)(JNIEnv *env, jclass c, jint h) { return free_image(h); }

static void fill(Image *im, int l, int t, int r, int b, jint color) {
    for (int y = t < 0 ? 0 : t; y < b && y < im->h; y++)
        for (int x = l < 0 ? 0 : l; x < r && x < im->w; x++) im->px[y * im->w + x] = color;
}

/* rect: left, top, right, bottom. */
JNIEXPORT jint JNICALL CE(nativeClear)(JNIEnv *env, jclass c, jint h, jintArray rect, jint color) {
    Image *im = image(h);
    jint r[4];
    if (!im || !im->px || !rect) return -1;
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);
    fill(im, r[0], r[1], r[2], r[3], color);
    return 0;
}

JNIEXPORT jint JNICALL CE(nativeDrawColor)(JNIEnv *env, jclass c, jint h, jint color, jintArray dst) {
    return CE(nativeClear)(env, c, h, dst, color);
}

/* Scales the src rect of the bitmap into the dst rect of the canvas (left, top, right, bottom). */
JNIEXPORT jint JNICALL CE(nativeDrawBitmap)(JNIEnv *env, jclass c, jint h, jobject bmp, jintArray src, jintArray dst, jintArray cmp) {
    Image *im = image(h);
    jint s[4], d[4];
    int bw, bh;
    if (!im || !im->px || !bmp || !dst) return -1;
    jint *px = bitmap_pixels(env, bmp, &bw, &bh);
    if (!px) return -1;
    if (src) (*env)->GetIntArrayRegion(env, src, 0, 4, s);
    else { s[0] = 0; s[1] = 0; s[2] = bw; s[3] = bh; }
    (*env)->GetIntArrayRegion(env, dst, 0, 4, d);
    int dw = d[2] - d[0], dh = d[3] - d[1], sw = s[2] - s[0], sh = s[3] - s[1];
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int tx = d[0] + x, ty = d[1] + y;
            int sx = s[0] + x * sw / dw, sy = s[1] + y * sh / dh;
            if (tx < 0 || ty < 0 || tx >= im->w || ty >= im->h || sx < 0 || sy < 0 || sx >= bw || sy >= bh) continue;
            im->px[ty * im->w + tx] = px[sy * bw + sx];
        }
    free(px);
    return 0;
}

JNIEXPORT jint JNICALL CE(nativeSaveFile)(JNIEnv *env, jclass c, jint h, jstring name, jint quality) {
    return save_string(env, image(h), name, quality);
}

/* ---------------- BitmapEngine: steps on an android.graphics.Bitmap ---------------- */

#define BE(name) Java_com_rensabex_BitmapEngine_##name

/* Fills bm with the rect (left, top, right, bottom) of the picture in fileName. */
JNIEXPORT jint JNICALL BE(nativeCropBS)(JNIEnv *env, jclass c, jobject bm, jstring fileName, jintArray rect) {
    Image im = {0};
    jint r[4];
    int bw, bh;
    if (!bm || !fileName || !rect) return -1;
    const char *p = (*env)->GetStringUTFChars(env, fileName, NULL);
    int ok = load_file(&im, p);
    (*env)->ReleaseStringUTFChars(env, fileName, p);
    if (ok != 0 || need_pixels(env, &im) != 0) { free(im.file); return -1; }
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);
    int res = crop_pixels(&im, r[0], r[1], r[2] - r[0], r[3] - r[1]);
    free(bitmap_pixels(env, bm, &bw, &bh));
    if (res == 0) {
        Image out = {0};
        out.w = bw; out.h = bh;
        out.px = calloc((size_t)bw * bh, sizeof(jint));
        for (int y = 0; out.px && y < bh; y++)
            for (int x = 0; x < bw; x++) out.px[y * bw + x] = im.px[(y * im.h / bh) * im.w + x * im.w / bw];
        if (out.px) set_bitmap_pixels(env, bm, out.px, bw, bh);
        free(out.px);
    }
    free(im.px);
    return res;
}

JNIEXPORT jint JNICALL BE(nativeBlur)(JNIEnv *env, jclass c, jobject bm, jint radius) { return bm ? 0 : -1; }
JNIEXPORT jint JNICALL BE(nativeCombineColor)(JNIEnv *env, jclass c, jobject bm, jint color) { return bm ? 0 : -1; }
