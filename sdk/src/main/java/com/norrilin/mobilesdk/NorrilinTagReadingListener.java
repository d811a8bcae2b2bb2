/*
 * Outcome of a tag read: card details with face and signature bitmaps, or a failure message.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

public interface NorrilinTagReadingListener {
    public void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap face, Bitmap signature);

    public void tagReadFailed(String message);
}
