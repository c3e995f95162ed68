/*
 * Stand-in natives of the engines (com.rensabex) whose work is an effect algorithm or a device
 * feature with no result a job shows here (the art collage layouts, the hardware muxer and
 * renderer): they accept their arguments and answer success, and creators hand out a fresh handle.
 * The regular-grid collage natives are collage.c's, the panorama natives panorama.c's, the face
 * natives faces.c's.
 */
#include <jni.h>

static jint next_handle(void) {
    static jint handle = 1000;
    return ++handle;
}

JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofCircle(JNIEnv *env, jclass c, jint a0, jint a1, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt1(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt2(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt3(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt4(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt5(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt6(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt7(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt8(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt9(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt10(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt11(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt12(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeGetArt12Point(JNIEnv *env, jclass c, jint a0, jint a1, jint a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt13(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeGetArt13Point(JNIEnv *env, jclass c, jint a0, jint a1, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCollageFileofIndexArt14(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCropResize(JNIEnv *env, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_EditEngine_nativeCropFourEdges(JNIEnv *env, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8) { return 0; }
JNIEXPORT void JNICALL Java_com_rensabex_EffectEngine_nativeArrayCopy(JNIEnv *env, jclass c, jbyteArray a0, jint a1, jobject a2, jint a3, jint a4) { }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerCreate(JNIEnv *env, jclass c, jstring a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerSetOrientationHint(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerSetLocation(JNIEnv *env, jclass c, jint a0, jfloat a1, jfloat a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerAddTrack(JNIEnv *env, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerStart(JNIEnv *env, jclass c, jint a0) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerWriteSampleData(JNIEnv *env, jclass c, jint a0, jint a1, jbyteArray a2, jint a3, jint a4, jlong a5, jint a6) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerStop(JNIEnv *env, jclass c, jint a0) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerRelease(JNIEnv *env, jclass c, jint a0) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerInitLib(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_MuxerEngine_MediaMuxerCleanLib(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_create(JNIEnv *env, jclass c) { return next_handle(); }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_resize(JNIEnv *env, jclass c, jint a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_release(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_render(JNIEnv *env, jclass c, jbyteArray a0, jint a1, jint a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_deliver(JNIEnv *env, jclass c, jbyteArray a0, jobject a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_setParameter(JNIEnv *env, jclass c, jint a0, jintArray a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_getParameter(JNIEnv *env, jclass c, jint a0, jintArray a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_rensabex_RenderEngine_getEffect(JNIEnv *env, jclass c, jint a0) { return 0; }
JNIEXPORT void JNICALL Java_com_rensabex_RenderEngine_setOnFrameCallback(JNIEnv *env, jclass c, jobject a0) { }
