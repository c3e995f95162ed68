/*
 * Stand-in for the missing native EditEngine and BitmapEngine libraries (the image side the
 * editor and the review screen use). Built with engines.c into the same library; each native
 * forwards to stubs.engine.EditImages, which does the work through android.graphics.
 */
#include <jni.h>
#include <stdarg.h>

#define CLS "stubs/engine/EditImages"

static jint call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, CLS);
    if (!c) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (!m) return -1;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, args);
    va_end(args);
    return r;
}

#define EE(n) JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_##n

EE(nativeCreate)(JNIEnv *env, jclass c) { return call(env, "create", "()I"); }
EE(nativeRelease)(JNIEnv *env, jclass c, jint h) { return call(env, "release", "(I)I", h); }
EE(nativeClear)(JNIEnv *env, jclass c, jint h) { return call(env, "clear", "(I)I", h); }
EE(nativeSetS)(JNIEnv *env, jclass c, jint h, jstring src, jint mode) {
    return call(env, "load", "(ILjava/lang/String;I)I", h, src, mode);
}
EE(nativeRotate)(JNIEnv *env, jclass c, jint h, jint angle) { return call(env, "rotate", "(II)I", h, angle); }
EE(nativeFlip)(JNIEnv *env, jclass c, jint h, jint dir) { return call(env, "flip", "(II)I", h, dir); }
EE(nativeCrop)(JNIEnv *env, jclass c, jint h, jint l, jint t, jint r, jint b) {
    return call(env, "crop", "(IIIII)I", h, l, t, r, b);
}
EE(nativeDrawTS)(JNIEnv *env, jclass c, jint h, jintArray px, jint w, jint ht) {
    return call(env, "drawStamp", "(I[IIII)I", h, px, w, ht, 0);
}
EE(nativeDrawWM)(JNIEnv *env, jclass c, jint h, jintArray px, jint w, jint ht, jint pos) {
    return call(env, "drawStamp", "(I[IIII)I", h, px, w, ht, pos);
}
EE(nativeSaveS)(JNIEnv *env, jclass c, jint h, jstring dst) { return call(env, "save", "(ILjava/lang/String;I)I", h, dst, 95); }
EE(nativeQSaveS)(JNIEnv *env, jclass c, jint h, jstring dst, jint q) {
    return call(env, "save", "(ILjava/lang/String;I)I", h, dst, q);
}
EE(nativeSaveLargeImageFile)(JNIEnv *env, jclass c, jint h, jstring dst) {
    return call(env, "save", "(ILjava/lang/String;I)I", h, dst, 95);
}
/* Effect algorithms, the GL read-back and the blurred background pass the photo through. */
EE(nativeDoEffect)(JNIEnv *env, jclass c, jint h, jint e, jbyteArray d, jint w, jint ht, jint f) { return 0; }
EE(nativeSavePixelsToImageBuf)(JNIEnv *env, jclass c, jint h) { return 0; }
EE(nativeSetBackGroundBitmap)(JNIEnv *env, jclass c, jint h, jobject bm) { return 0; }
EE(nativeSetScaleValue)(JNIEnv *env, jclass c, jint h, jint v) { return 0; }
EE(nativeGetColorFormat)(JNIEnv *env, jclass c, jint h) { return 8209; }

#define BE(n) JNIEXPORT jint JNICALL Java_com_rensabex_BitmapEngine_##n

BE(nativeFlip)(JNIEnv *env, jclass c, jobject bm, jint type) {
    return call(env, "flipBitmap", "(Landroid/graphics/Bitmap;I)I", bm, type);
}
BE(nativeDoEffect)(JNIEnv *env, jclass c, jobject bm, jbyteArray mask, jint mw, jint mh, jint ms,
        jlong handle, jintArray rect) { return 0; }
