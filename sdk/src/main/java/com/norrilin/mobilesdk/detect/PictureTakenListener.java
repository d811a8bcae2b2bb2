/*
 * Receives a picture's raw bytes with its width, height and image format code.
 */
package com.norrilin.mobilesdk.detect;

public interface PictureTakenListener {

    public void processPictureTaken(byte[] data, int width, int height, int format);
}
