package zallenix.imagemetrics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 *  Native implementation of image metrics
 */
public class ImageMetrics {

    static {
        // A failed load is swallowed here; the native methods then throw UnsatisfiedLinkError on
        // first call.
        try {
            System.loadLibrary("ImageMetrics");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            unsatisfiedLinkError.getMessage();
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * @param pixels - pixels in RGB format
     * @param width - width of the image
     * @param height - height of the image
     */
    private native float native_sharpness(byte[] pixels, int width, int height, int pixelStride, int rowStride);

    /**
     * @param pixels - pixels in RGB format
     * @param width - width of the image
     * @param height - height of the image
     */
    private native float native_glare(byte[] pixels, int width, int height, int pixelStride, int rowStride);

    public float getSharpness(Bitmap image) {
        // A null bitmap yields 0 without reaching native code; the compute methods have no such
        // check.
        if (image == null) return 0;
        return computeSharpness(image);
    }

    public float getGlare(Bitmap image) {
        if (image == null) return 0;
        return computeGlare(image);
    }

    public float computeSharpness(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] pixels = toRgbBytes(image);
        
        // Pixel stride 3 matches the packed RGB layout from toRgbBytes.
        return native_sharpness(pixels, w, h, 3, w * 3);
    }


    public float computeGlare(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] pixels = toRgbBytes(image);

        return native_glare(pixels, w, h, 3, w * 3);
    }

    /**
     * Treats the buffer as four bytes per pixel and keeps the first three of each. Example: a 2x2
     * bitmap gives 16 bytes in and 12 out.
     */
    public byte[] toRgbBytes(Bitmap bmp) {
        int bpp = 3; // RGB
        // Sized by the bitmap's byte count, so the buffer holds all of its pixel data.
        int byteCount = bmp.getByteCount();
        ByteBuffer buffer = ByteBuffer.allocate(byteCount);
        bmp.copyPixelsToBuffer(buffer);

        byte rgba[] = buffer.array();
        byte rgb[] = new byte[rgba.length/4*bpp];
        for(int i = 0; i < rgba.length/4; i++) {
            rgb[i*3+0] = rgba[i*4+0];
            rgb[i*3+1] = rgba[i*4+1];
            rgb[i*3+2] = rgba[i*4+2];
        }

        return rgb;
    }
}
