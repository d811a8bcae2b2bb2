/* Stand-in for the native library libzfaceliveness.so, which cannot be had here. Model, on the Y plane
   turned by the rotate mode (1: 270, 2: 90, 3: 180 degrees clockwise): the face is the bounding box of
   pixels with Y >= 140 (each side >= minPeopleSize px, >= 40% of it bright). Eye openness = height/width
   (max 1) of the dark pixels (Y < 90, >= 4, between bright pixels of their row) in the face box's upper-left
   / upper-right quarter: a dark disc reads 1 (open, > 0.22), a thin line thickness/length, nothing 0. */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct { jboolean detected; jint region[4]; jfloat eye[2]; } FaceInfo;

static struct { int w, h, rotate; float minPeopleSize; } state;

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1create(JNIEnv *env, jobject obj)
{
    state.rotate = 0;
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1init(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1release(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1setParameter(JNIEnv *env, jobject obj, jfloat minPeopleSize)
{
    state.minPeopleSize = minPeopleSize;
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1setFrameSize(JNIEnv *env, jobject obj, jint w, jint h)
{
    state.w = w;
    state.h = h;
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1setRotateMode(JNIEnv *env, jobject obj, jint mode)
{
    state.rotate = mode;
}

/* luma at (u, v) of the turned frame */
static int Y(const unsigned char *y, int u, int v)
{
    int w = state.w, h = state.h;
    switch (state.rotate) {
    case 1: return y[u * w + w - 1 - v];
    case 2: return y[(h - 1 - u) * w + v];
    case 3: return y[(h - 1 - v) * w + w - 1 - u];
    default: return y[v * w + u];
    }
}

static float eye(const unsigned char *y, const jint *r, int left)
{
    int u0 = left ? r[0] : r[0] + r[2] / 2, u1 = left ? r[0] + r[2] / 2 : r[0] + r[2];
    int minU = u1, maxU = -1, minV = 0, maxV = 0, n = 0, u, v;
    for (v = r[1]; v < r[1] + r[3] / 2; v++) {
        int first = -1, last = -1;
        for (u = r[0]; u < r[0] + r[2]; u++)
            if (Y(y, u, v) >= 140) { if (first < 0) first = u; last = u; }
        for (u = u0; u < u1; u++)
            if (u > first && u < last && Y(y, u, v) < 90) {
                if (n++ == 0) minV = v;
                maxV = v;
                if (u < minU) minU = u;
                if (u > maxU) maxU = u;
            }
    }
    if (n < 4) return 0;
    float ratio = (float) (maxV - minV + 1) / (maxU - minU + 1);
    return ratio > 1 ? 1 : ratio;
}

JNIEXPORT jlong JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1extractFaceInfo(JNIEnv *env, jobject obj,
        jbyteArray nv21, jint format, jfloat minPeopleSize)
{
    FaceInfo *info = calloc(1, sizeof(FaceInfo));
    int turned = state.rotate == 1 || state.rotate == 2;
    int tw = turned ? state.h : state.w, th = turned ? state.w : state.h;
    int minU = tw, maxU = -1, minV = th, maxV = -1, u, v;
    long bright = 0;
    unsigned char *y;

    if (tw < 1 || th < 1 || (*env)->GetArrayLength(env, nv21) < (jsize) tw * th) return (jlong) (intptr_t) info;
    y = (unsigned char *) (*env)->GetByteArrayElements(env, nv21, NULL);
    for (v = 0; v < th; v++)
        for (u = 0; u < tw; u++)
            if (Y(y, u, v) >= 140) {
                bright++;
                if (u < minU) minU = u;
                if (u > maxU) maxU = u;
                if (v < minV) minV = v;
                if (v > maxV) maxV = v;
            }
    if (maxU - minU + 1 >= minPeopleSize && maxV - minV + 1 >= minPeopleSize
            && bright * 10 >= (long) (maxU - minU + 1) * (maxV - minV + 1) * 4) {
        info->detected = JNI_TRUE;
        info->region[0] = minU;
        info->region[1] = minV;
        info->region[2] = maxU - minU + 1;
        info->region[3] = maxV - minV + 1;
        info->eye[0] = eye(y, info->region, 1);
        info->eye[1] = eye(y, info->region, 0);
    }
    (*env)->ReleaseByteArrayElements(env, nv21, (jbyte *) y, JNI_ABORT);
    return (jlong) (intptr_t) info;
}

JNIEXPORT void JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1releaseFaceInfo(JNIEnv *env, jobject obj, jlong info)
{
    free((FaceInfo *) (intptr_t) info);
}

JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1detectedFace(JNIEnv *env, jobject obj, jlong info)
{
    return ((FaceInfo *) (intptr_t) info)->detected;
}

JNIEXPORT jintArray JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1region(JNIEnv *env, jobject obj, jlong info)
{
    jintArray out = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, out, 0, 4, ((FaceInfo *) (intptr_t) info)->region);
    return out;
}

JNIEXPORT jfloat JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1leftEyeValue(JNIEnv *env, jobject obj, jlong info)
{
    return ((FaceInfo *) (intptr_t) info)->eye[0];
}

JNIEXPORT jfloat JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1rightEyeValue(JNIEnv *env, jobject obj, jlong info)
{
    return ((FaceInfo *) (intptr_t) info)->eye[1];
}

JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1leftEyeOpen(JNIEnv *env, jobject obj, jlong info)
{
    return ((FaceInfo *) (intptr_t) info)->eye[0] > 0.22f;
}

JNIEXPORT jboolean JNICALL Java_zallenix_zfacelive_ZFaceLiveCapture_n_1faceInfo_1rightEyeOpen(JNIEnv *env, jobject obj, jlong info)
{
    return ((FaceInfo *) (intptr_t) info)->eye[1] > 0.22f;
}
