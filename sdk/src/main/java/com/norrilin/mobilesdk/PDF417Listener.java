/*
 * Called when barcode reading times out, with the camera screen, its original frame, the barcode
 * info gathered and an image.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;

import java.util.HashMap;

public interface PDF417Listener {
    public void onBarcodeTimeOut(CameraPDF417 camera, Bitmap original, HashMap<String, Object> barcodeInfo, Bitmap image);
}
