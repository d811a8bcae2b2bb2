/* Stand-in for the native library libImageMetrics.so, which cannot be had here.
   Pixels are RGB, pixelStride bytes a pixel, a row starting every rowStride bytes. Sharpness: variance of the 4-neighbour Laplacian of the luma
   (0 for a flat image, higher is sharper). Glare: 100 * (1 - share of near-saturated pixels,
   those with R, G and B all >= 250), so 100 means no glare and lower means more glare. */
#include <jni.h>

static int luma(const unsigned char *p)
{
    return (77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8;
}

/* rows that the array really holds */
static int rows(JNIEnv *env, jbyteArray pixels, int rs, int h)
{
    jsize len = (*env)->GetArrayLength(env, pixels);
    return (long) rs * h > len ? len / rs : h;
}

JNIEXPORT jfloat JNICALL Java_zallenix_imagemetrics_ImageMetrics_native_1sharpness(JNIEnv *env, jobject obj,
        jbyteArray pixels, jint w, jint h, jint pixelStride, jint rowStride)
{
    int ps = pixelStride < 3 ? 3 : pixelStride, rs = rowStride < 1 ? 1 : rowStride, x, y;
    double sum = 0, sum2 = 0, n = 0;
    unsigned char *p;

    if (w < 3) return 0;
    h = rows(env, pixels, rs, h);
    if (h < 3) return 0;
    p = (unsigned char *) (*env)->GetByteArrayElements(env, pixels, NULL);
    for (y = 1; y < h - 1; y++)
        for (x = 1; x < w - 1; x++) {
            unsigned char *c = p + y * rs + x * ps;
            int l = 4 * luma(c) - luma(c - ps) - luma(c + ps) - luma(c - rs) - luma(c + rs);
            sum += l;
            sum2 += (double) l * l;
            n++;
        }
    (*env)->ReleaseByteArrayElements(env, pixels, (jbyte *) p, JNI_ABORT);
    return (jfloat) (sum2 / n - (sum / n) * (sum / n));
}

JNIEXPORT jfloat JNICALL Java_zallenix_imagemetrics_ImageMetrics_native_1glare(JNIEnv *env, jobject obj,
        jbyteArray pixels, jint w, jint h, jint pixelStride, jint rowStride)
{
    int ps = pixelStride < 3 ? 3 : pixelStride, rs = rowStride < 1 ? 1 : rowStride, x, y;
    long n, bright = 0;
    unsigned char *p, *c;

    if (w < 1) return 100;
    h = rows(env, pixels, rs, h);
    n = (long) w * h;
    if (n < 1) return 100;
    p = (unsigned char *) (*env)->GetByteArrayElements(env, pixels, NULL);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            c = p + (long) y * rs + x * ps;
            if (c[0] >= 250 && c[1] >= 250 && c[2] >= 250) bright++;
        }
    (*env)->ReleaseByteArrayElements(env, pixels, (jbyte *) p, JNI_ABORT);
    return (jfloat) (100.0 * (n - bright) / n);
}
