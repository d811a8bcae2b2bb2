/*
 * Turns encoded image bytes into Android bitmaps and rewrites compact dates for display.
 * decodeImage copies the first length bytes, then picks a decoder by MIME type: JPEG 2000 goes
 * through a ZCard conversion to JPEG, WSQ goes through the shared jnbis decoder, whose grey pixels
 * convertWsqBitmap expands to opaque ARGB, and any other type goes straight to BitmapFactory.
 * BoundedInputStream stops single-byte reads after a set count.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.ZCard;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jnbis.WsqDecoder;

public class NFCUtils {
    /**
     * tag for debugging
     */
    private static final String LOG_TAG = "com.norrilin.mobilesdk.NFCUtils";

    /**
     * date format from NFC
     */
    private static final String DATE_FORMAT_NFC = "yyMMdd";

    /**
     * date format output
     */
    private static final String DATE_FORMAT_OUT = "dd-MMM-yyyy";

    /**
     * JPEG MIME Type
     */
    public static String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * JP2 MIME Type
     */
    public static String JP2_MIME_TYPE = "image/jp2";

    /**
     * JPEG2000 MIME Type
     */
    public static String JPEG2000_MIME_TYPE = "image/jpeg2000";

    /**
     * WSQ MIME Type
     */
    public static String WSQ_MIME_TYPE = "image/x-wsq";

    /**
     * One decoder instance is shared by every WSQ decode done through this class.
     */
    public static WsqDecoder wsqDecoder = new WsqDecoder();

    /**
     * Only the first length bytes of imageData are used. readFully throws EOFException when the
     * array holds fewer, and bytes past length are ignored. MIME types are compared without regard
     * to case.
     */
    public static Bitmap decodeImage(byte[] imageData,int length,String mimeType) throws IOException {

        byte[] imageBytes = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
        synchronized (inputStream) {
            DataInputStream dataIn = new DataInputStream(inputStream);
            imageBytes = new byte[length];
            dataIn.readFully(imageBytes);
            // Later decoders read from this stream, which covers only the copied bytes.
            inputStream = new ByteArrayInputStream(imageBytes);
        }

        if(JP2_MIME_TYPE.equalsIgnoreCase(mimeType) || JPEG2000_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            ZCard zCard =new ZCard();
            // The ZCard must be created before conversion, and the finally block releases it
            // whether conversion and decoding succeed or throw.
            zCard.create();
            try {
                byte[] jpgBytes = zCard.convertJ2KToJPG(imageBytes);
                Bitmap photo = BitmapFactory.decodeStream(new ByteArrayInputStream(jpgBytes));
                return photo;
            } finally {
                zCard.release();
            }
        }
        else if(WSQ_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            org.jnbis.Bitmap wsqImg = wsqDecoder.decode(inputStream);
            return convertWsqBitmap(wsqImg);
        }
        else {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    private static Bitmap convertWsqBitmap(org.jnbis.Bitmap inWsqImage) {
        byte[] bytes = inWsqImage.getPixels();
        int[] pix = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is one grey level, copied into red, green and blue under full alpha: byte
            // 0x80 (signed -128) masks to 128 and gives 0xFF808080.
            pix[i] = ((0xff & bytes[i])<<16) | ((0xff & bytes[i])<<8) | (bytes[i] & 0xff) |0xff000000;
        }
        // Row stride equals width, so the pixel array is read row by row as width times height
        // values.
        return  Bitmap.createBitmap(pix, 0, inWsqImage.getWidth(), inWsqImage.getWidth(), inWsqImage.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Wraps a stream so that read() reports end of data once limit bytes have been counted.
     */
    static class BoundedInputStream extends FilterInputStream {
        private long limit;
        private long count;

        BoundedInputStream(InputStream in, long limit) {
            super(in);
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            if (count >= limit) {
                return -1;
            }
            try {
                return super.read();
            } finally {
                // Counting in finally charges a byte even when the underlying read throws or
                // returns -1.
                count++;
            }
        }
    }

    /**
     * reformat date from NFC to output format
     *
     * @param dateStr      {@link String}
     * @return   {@link String}
     */
    public static String reformatDate(String dateStr) {
        SimpleDateFormat inFormat = new SimpleDateFormat(DATE_FORMAT_NFC);
        Date date = null;
        try {
            // A yyMMdd string parses here, and the century of its two-digit year is chosen by
            // SimpleDateFormat's rule relative to the current time.
            date = inFormat.parse(dateStr);
        } catch (ParseException e) {
            Utils.logDebug(LOG_TAG, e.getMessage());
            // A date that is not six digits, such as one with unknown parts, is kept as read.
            return dateStr;
        }

        // The same formatter is reused by swapping its pattern, so the parsed Date prints as day,
        // abbreviated month name in the default locale, and four-digit year.
        inFormat.applyPattern(DATE_FORMAT_OUT);
        return inFormat.format(date);
    }
}
