// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.image;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap convertToBitmap() {
        return bitmap;
    }
}
