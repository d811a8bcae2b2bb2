/*
 * Activity that runs the shared card-detection screen in manual mode: the base class starts with
 * Mode.MANUAL and detection callbacks are ignored. Each captured camera frame goes, with the
 * controller's width, the card type and the negated isBackSide flag, to a CroppingTaskManual that
 * is started at once. The lifecycle overrides only call the base class.
 */
package com.norrilin.mobilesdk.detect;

import android.hardware.Camera;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import zallenix.zcard.ZPassport;

public class CameraCardDetectManual extends CameraCardDetectActivityBase {
    private static final String TAG = CameraCardDetectManual.class.getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,Mode.MANUAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void processPictureTaken(Camera mCamera, byte[] data) {
        CroppingTaskManual croppingTask = new CroppingTaskManual(this, mCamera, data,
                NorrilinAndroidMobileSDKController.getInstance().getWidth(),
                cardType,
                !isBackSide);
        croppingTask.execute();
    }

    @Override
    public void processDetected(int[] croppedImage, ZPassport m_zcard) {
    }
}
