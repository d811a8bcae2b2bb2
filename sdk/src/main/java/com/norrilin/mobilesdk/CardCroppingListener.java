/*
 * Callbacks for the card-cropping flow: start with its Activity, two finish variants passing the
 * cropped image and properties, cancel and barcode-timeout with the latest frame, plus PDF417
 * data.
 */
package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;

public interface CardCroppingListener {

    public void onCardCroppingStart(Activity activity);

    public void onCardCroppingFinish(Bitmap image, int orientation, HashMap<String, Object> properties);

    public void onCardCroppingFinish(Bitmap image, boolean isFlashEnabled, int orientation,
                                     HashMap<String, Object> properties);

    public void onCancelCapture(Bitmap image, HashMap<String, Object> properties, Bitmap latestFrame);

    public void onOriginalCapture(Bitmap image);

    public void onBarcodeTimeOut(Bitmap image, HashMap<String, Object> properties, Bitmap latestFrame);

    public void onPDF417Finish(String data);

    public void onCardImageCaptured();
}
