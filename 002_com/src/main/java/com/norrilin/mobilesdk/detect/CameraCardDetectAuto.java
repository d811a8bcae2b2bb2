/*
 * Activity that runs the shared card-detection screen in automatic mode: the base class starts
 * with Mode.AUTOMATIC and still-picture callbacks are ignored. Each detected crop goes, with the
 * detector, the controller's width and height and the card type, to a CroppingTaskAuto that is
 * started at once.
 */
package com.norrilin.mobilesdk.detect;

import android.hardware.Camera;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskAuto;

import zallenix.zcard.ZPassport;

public class CameraCardDetectAuto extends CameraCardDetectActivityBase {
    private static final String TAG = CameraCardDetectAuto.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Mode.AUTOMATIC);
    }

    @Override
    public void processPictureTaken(Camera mCamera, byte[] data) {
    }

    @Override
    public void processDetected(int[] croppedImage, ZPassport m_zcard) {
        CroppingTaskAuto croppingTask = new CroppingTaskAuto(this, m_zcard,
                croppedImage, NorrilinAndroidMobileSDKController.getInstance().getWidth(),
                NorrilinAndroidMobileSDKController.getInstance().getHeight(), cardType);
        croppingTask.execute();
    }
}
