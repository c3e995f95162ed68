/*
 * Stand-in for the natives of the missing PanoramaEngine library: each forwards to
 * stubs.engine.PanoramaImages, which keeps the preview frames it is handed and composes them side
 * by side (or top to bottom) into the JPEG the app saves; no stitching or blending.
 */
#include <jni.h>

#define CLS "stubs/engine/PanoramaImages"
#define PE(n) JNIEXPORT jint JNICALL Java_com_rensabex_PanoramaEngine_##n

static jmethodID find(JNIEnv *env, jclass *k, const char *name, const char *sig) {
    *k = (*env)->FindClass(env, CLS);
    return *k ? (*env)->GetStaticMethodID(env, *k, name, sig) : NULL;
}

static jint call_ii(JNIEnv *env, const char *name, jint h, jint a) {
    jclass k;
    jmethodID m = find(env, &k, name, "(II)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, h, a) : -1;
}

static jint call_i(JNIEnv *env, const char *name, jint h) {
    jclass k;
    jmethodID m = find(env, &k, name, "(I)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, h) : -1;
}

PE(create)(JNIEnv *env, jclass c, jint w, jint h, jint orientation, jint format, jstring dir) {
    jclass k;
    jmethodID m = find(env, &k, "create", "(IIII)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, w, h, orientation, format) : 0;
}
PE(release)(JNIEnv *env, jclass c, jint h) { return call_i(env, "release", h); }
PE(preProcessB)(JNIEnv *env, jclass c, jint h, jbyteArray data) {
    jclass k;
    jmethodID m = find(env, &k, "addFrame", "(I[B)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, h, data) : -1;
}
PE(wholeProcessS)(JNIEnv *env, jclass c, jint h, jstring path, jint quality) {
    jclass k;
    jmethodID m = find(env, &k, "compose", "(ILjava/lang/String;I)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, h, path, quality) : -1;
}
PE(setFlip)(JNIEnv *env, jclass c, jint h, jint flip) { return call_ii(env, "setFlip", h, flip); }
PE(getDirection)(JNIEnv *env, jclass c, jint h) { return call_i(env, "direction", h); }
PE(setSkipFrame)(JNIEnv *env, jclass c, jint h, jint n) { return call_ii(env, "skipFrames", h, n); }
