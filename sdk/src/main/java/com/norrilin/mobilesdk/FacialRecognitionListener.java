/*
 * Ends a face capture in one of three ways: completed or timed out, each with a face bitmap, or
 * cancelled with none.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

public interface FacialRecognitionListener {
    public void onFacialRecognitionCompleted(Bitmap face);

    public void onFacialRecognitionTimedOut(Bitmap face);

    public void onFacialRecognitionCanceled();
}
