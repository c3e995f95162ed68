/*
 * Stand-in for the regular-grid collage natives of the missing EditEngine library (multi-grid
 * capture and the fragment strips save through them): each forwards to stubs.engine.CollageImages,
 * which composes the cells through android.graphics and writes the JPEG.
 */
#include <jni.h>

#define CLS "stubs/engine/CollageImages"

static jint forward(JNIEnv *env, const char *name, const char *sig, jint h, jint a, jint b, jint c, jint d,
        jstring path) {
    jclass k = (*env)->FindClass(env, CLS);
    if (!k) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, k, name, sig);
    if (!m) return -1;
    return (*env)->CallStaticIntMethod(env, k, m, h, a, b, c, d, path);
}

#define EE(n) JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_##n

JNIEXPORT void JNICALL Java_com_rensabex_EditEngine_nativeSetCollageFiles(JNIEnv *env, jclass c, jint h, jint cols,
        jint rows, jint w, jint ht, jstring path) {
    forward(env, "setFiles", "(IIIIILjava/lang/String;)I", h, cols, rows, w, ht, path);
}
EE(nativeSetSpaceRGB)(JNIEnv *env, jclass c, jint h, jint r, jint g, jint b) {
    return forward(env, "setSpaceRGB", "(IIII)I", h, r, g, b, 0, NULL);
}
EE(nativeSetSpaceWidth)(JNIEnv *env, jclass c, jint h, jint w) {
    return forward(env, "setSpaceWidth", "(II)I", h, w, 0, 0, 0, NULL);
}
EE(nativeCollageFileofIndex)(JNIEnv *env, jclass c, jint h, jint col, jint row) {
    return forward(env, "placeCell", "(III)I", h, col, row, 0, 0, NULL);
}
