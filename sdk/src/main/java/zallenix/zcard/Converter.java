package zallenix.zcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class Converter {

    /**
     *
     * Converts NV21 format yuv to a bitmap by way of jpeg compression
     *
     * @param nv21 - input yuv in NV21 format to convert
     * @param width - width of the image
     * @param height - height of the image
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {

        YuvImage yuvimage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // YuvImage can only compress, so the frame goes through a JPEG at quality 100 and is
        // decoded back. The result is lossy, and decoding may return null.
        yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
        byte[] byte_array = stream.toByteArray();
        return BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length);

    }

}
