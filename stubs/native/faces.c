/*
 * Stand-in for the natives of the missing FaceEngine library: create and release hand out and
 * drop a handle, and nativeDetect forwards the results array to stubs.engine.Faces, which reports
 * the faces placed before the camera (no detection on the frame).
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_rensabex_FaceEngine_nativeCreate(JNIEnv *env, jclass c, jint w, jint h, jint level) {
    static jlong handle = 5000;
    return ++handle;
}

JNIEXPORT jint JNICALL Java_com_rensabex_FaceEngine_nativeDetect(JNIEnv *env, jclass c, jlong h, jbyteArray data, jintArray info, jintArray results) {
    jclass k = (*env)->FindClass(env, "stubs/engine/Faces");
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "detect", "([I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, k, m, results) : 0;
}

JNIEXPORT jint JNICALL Java_com_rensabex_FaceEngine_nativeRelease(JNIEnv *env, jclass c, jlong h) { return 0; }
