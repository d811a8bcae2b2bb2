/* Stand-in for the native library libzcard.so, which cannot be had here.
   Card finding: the background colour is the mean of the picture's border pixels; a pixel is
   marked when one of its channels differs from it by more than 48. The card is the longest run
   of rows, then within it of columns, holding marked pixels (at least 1/50 of the line); it is
   found when it spans at least 1/8 of the picture each way and is at least 40% marked.
   J2K to JPG: openjpeg decodes (JP2 file or raw codestream), libjpeg encodes. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <openjpeg.h>
#include <jpeglib.h>

static struct { int x, y, w, h, cropW, cropH; jint *pix; int pw; } card;

JNIEXPORT void JNICALL Java_zallenix_zcard_ZCard_n_1create(JNIEnv *env, jobject obj)
{
    free(card.pix);
    memset(&card, 0, sizeof card);
}

JNIEXPORT void JNICALL Java_zallenix_zcard_ZCard_n_1release(JNIEnv *env, jobject obj)
{
    free(card.pix);
    memset(&card, 0, sizeof card);
}

static int differs(jint p, const int *bg)
{
    int i;
    for (i = 0; i < 3; i++) {
        int d = ((p >> (16 - 8 * i)) & 255) - bg[i];
        if (d > 48 || d < -48) return 1;
    }
    return 0;
}

/* longest run of count[i] >= min over i in [0, n); returns its start, length in *len */
static int longest_run(const int *count, int n, int min, int *len)
{
    int i, start = 0, best = 0, bestStart = 0;
    for (i = 0; i <= n; i++) {
        if (i < n && count[i] >= min) continue;
        if (i - start > best) { best = i - start; bestStart = start; }
        start = i + 1;
    }
    *len = best;
    return bestStart;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_ZCard_n_1detectBuffer(JNIEnv *env, jobject obj, jintArray pixels, jint w, jint h)
{
    long sum[3] = {0, 0, 0}, n = 0, marked = 0;
    int bg[3], x, y, i, rows, cols, x0, y0, found = 0;
    int *rowCount, *colCount;
    jint *p;

    if (w < 8 || h < 8) return 0;
    p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++)
            if (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) {
                for (i = 0; i < 3; i++) sum[i] += (p[y * w + x] >> (16 - 8 * i)) & 255;
                n++;
            }
    for (i = 0; i < 3; i++) bg[i] = (int) (sum[i] / n);

    rowCount = calloc(h, sizeof(int));
    colCount = calloc(w, sizeof(int));
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++)
            rowCount[y] += differs(p[y * w + x], bg);
    y0 = longest_run(rowCount, h, w / 50 + 1, &rows);
    for (y = y0; y < y0 + rows; y++)
        for (x = 0; x < w; x++)
            colCount[x] += differs(p[y * w + x], bg);
    x0 = longest_run(colCount, w, rows / 50 + 1, &cols);
    for (x = x0; x < x0 + cols; x++) marked += colCount[x];

    if (rows >= h / 8 && cols >= w / 8 && marked * 10 >= (long) rows * cols * 4) {
        free(card.pix);
        card.pix = malloc(sizeof(jint) * rows * cols);
        for (y = 0; y < rows; y++)
            for (x = 0; x < cols; x++)
                card.pix[y * cols + x] = p[(y0 + y) * w + x0 + x] | 0xFF000000;
        card.x = x0; card.y = y0; card.w = cols; card.h = rows;
        found = 1;
    }
    free(rowCount);
    free(colCount);
    (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    return found;
}

JNIEXPORT jintArray JNICALL Java_zallenix_zcard_ZCard_n_1crop(JNIEnv *env, jobject obj, jint mode)
{
    jintArray out;
    if (card.pix == NULL) return NULL;
    card.cropW = card.w;
    card.cropH = card.h;
    out = (*env)->NewIntArray(env, card.w * card.h);
    (*env)->SetIntArrayRegion(env, out, 0, card.w * card.h, card.pix);
    return out;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_ZCard_n_1getCropWidth(JNIEnv *env, jobject obj)
{
    return card.cropW;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_ZCard_n_1getCropHeight(JNIEnv *env, jobject obj)
{
    return card.cropH;
}

/* openjpeg reads from a memory buffer */
typedef struct { const unsigned char *data; OPJ_SIZE_T size, pos; } mem;

static OPJ_SIZE_T mem_read(void *buf, OPJ_SIZE_T n, void *user)
{
    mem *m = user;
    if (m->pos >= m->size) return (OPJ_SIZE_T) -1;
    if (n > m->size - m->pos) n = m->size - m->pos;
    memcpy(buf, m->data + m->pos, n);
    m->pos += n;
    return n;
}

static OPJ_OFF_T mem_skip(OPJ_OFF_T n, void *user)
{
    mem *m = user;
    if (n < 0 && (OPJ_SIZE_T) -n > m->pos) n = -(OPJ_OFF_T) m->pos;
    if (n > 0 && (OPJ_SIZE_T) n > m->size - m->pos) n = m->size - m->pos;
    m->pos += n;
    return n;
}

static OPJ_BOOL mem_seek(OPJ_OFF_T n, void *user)
{
    mem *m = user;
    if (n < 0 || (OPJ_SIZE_T) n > m->size) return OPJ_FALSE;
    m->pos = n;
    return OPJ_TRUE;
}

static int sample(opj_image_comp_t *c, int x, int y, int w, int h)
{
    int v = c->data[(y * (int) c->h / h) * (int) c->w + x * (int) c->w / w];
    if (c->sgnd) v += 1 << (c->prec - 1);
    if (c->prec > 8) v >>= c->prec - 8;
    else if (c->prec < 8) v <<= 8 - c->prec;
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

JNIEXPORT jbyteArray JNICALL Java_zallenix_zcard_ZCard_n_1convertJ2KToJPG(JNIEnv *env, jobject obj, jbyteArray j2k, jint size)
{
    static const unsigned char jp2magic[] = {0, 0, 0, 12, 'j', 'P', ' ', ' '};
    jbyte *bytes = (*env)->GetByteArrayElements(env, j2k, NULL);
    mem m = {(const unsigned char *) bytes, size, 0};
    opj_dparameters_t params;
    opj_codec_t *codec;
    opj_stream_t *stream;
    opj_image_t *image = NULL;
    jbyteArray out = NULL;

    codec = opj_create_decompress(size >= 8 && memcmp(bytes, jp2magic, 8) == 0 ? OPJ_CODEC_JP2 : OPJ_CODEC_J2K);
    opj_set_default_decoder_parameters(&params);
    stream = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, OPJ_TRUE);
    opj_stream_set_user_data(stream, &m, NULL);
    opj_stream_set_user_data_length(stream, size);
    opj_stream_set_read_function(stream, mem_read);
    opj_stream_set_skip_function(stream, mem_skip);
    opj_stream_set_seek_function(stream, mem_seek);

    if (opj_setup_decoder(codec, &params) && opj_read_header(stream, codec, &image)
            && opj_decode(codec, stream, image) && opj_end_decompress(codec, stream)
            && image->numcomps > 0) {
        int w = image->comps[0].w, h = image->comps[0].h, rgb = image->numcomps >= 3, x, y;
        int ycc = rgb && image->color_space == OPJ_CLRSPC_SYCC;
        struct jpeg_compress_struct cinfo;
        struct jpeg_error_mgr jerr;
        unsigned char *jpg = NULL, *row = malloc(w * 3);
        unsigned long jpgSize = 0;

        cinfo.err = jpeg_std_error(&jerr);
        jpeg_create_compress(&cinfo);
        jpeg_mem_dest(&cinfo, &jpg, &jpgSize);
        cinfo.image_width = w;
        cinfo.image_height = h;
        cinfo.input_components = rgb ? 3 : 1;
        cinfo.in_color_space = rgb ? JCS_RGB : JCS_GRAYSCALE;
        jpeg_set_defaults(&cinfo);
        jpeg_set_quality(&cinfo, 90, TRUE);
        jpeg_start_compress(&cinfo, TRUE);
        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                if (!rgb) { row[x] = sample(&image->comps[0], x, y, w, h); continue; }
                int r = sample(&image->comps[0], x, y, w, h);
                int g = sample(&image->comps[1], x, y, w, h);
                int b = sample(&image->comps[2], x, y, w, h);
                if (ycc) {   /* sYCC to RGB */
                    int Y = r, cb = g - 128, cr = b - 128;
                    r = Y + (int) (1.402 * cr);
                    g = Y - (int) (0.344136 * cb + 0.714136 * cr);
                    b = Y + (int) (1.772 * cb);
                }
                row[3 * x] = r < 0 ? 0 : r > 255 ? 255 : r;
                row[3 * x + 1] = g < 0 ? 0 : g > 255 ? 255 : g;
                row[3 * x + 2] = b < 0 ? 0 : b > 255 ? 255 : b;
            }
            jpeg_write_scanlines(&cinfo, &row, 1);
        }
        jpeg_finish_compress(&cinfo);
        jpeg_destroy_compress(&cinfo);
        out = (*env)->NewByteArray(env, jpgSize);
        (*env)->SetByteArrayRegion(env, out, 0, jpgSize, (jbyte *) jpg);
        free(jpg);
        free(row);
    }
    if (image) opj_image_destroy(image);
    opj_stream_destroy(stream);
    opj_destroy_codec(codec);
    (*env)->ReleaseByteArrayElements(env, j2k, bytes, JNI_ABORT);
    return out;
}
