/*
 * Receives a cropped barcode side as a bitmap, with its properties keyed by name.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BarcodeCroppingListener {
    public void onCroppingBarcodeSideFinished(Bitmap image, HashMap<String, Object> properties);
}
