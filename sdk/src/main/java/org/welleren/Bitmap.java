/*
 * Holds an image's pixel bytes with its size and bit depths, exactly as handed in. The array is
 * stored, not copied, so a caller that changes its array afterwards changes what getPixels
 * returns.
 */
package org.welleren;

/**
 * An 8-bit gray image, the base of BitmapWithMetadata.
 */
public class Bitmap {

    private byte[] pixels;
    private int bitsPerPixel;
    private int bitsAllocated;
    private int width;
    private int height;
    private int length;

    /**
     * Nothing is checked here; for 8-bit rows, pixels needs width times height bytes.
     */
    public Bitmap(byte[] pixels, int bitsPerPixel, int bitsAllocated, int width, int height, int length) {
        this.pixels = pixels;
        this.bitsPerPixel = bitsPerPixel;
        this.bitsAllocated = bitsAllocated;
        this.width = width;
        this.height = height;
        this.length = length;
    }

    /**
     * The 8-bit pixels, row by row.
     */
    public byte[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
