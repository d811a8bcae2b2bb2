/*
 * Camera preview that takes one picture per tap. A tap shows the hold-steady text, removes the tap
 * listener and disables clicks, then autofocuses where the camera allows and takes a picture.
 * onPictureTaken stops the preview and hands the data, picture size and format to the listener. If
 * takePicture throws, the stored tap listener is restored for another try. updateLayout chooses
 * preview and picture sizes, resizes the surface, configures the camera and starts the preview,
 * dropping any preview size that fails and retrying with the rest.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

/**
 * Camera preview for manual capture: tapping the preview focuses the camera
 * and takes a picture.
 */

@SuppressLint("ViewConstructor")
public class CameraPreviewManual extends CameraPreviewBase implements Camera.PictureCallback
{

    /** Tag for debugging  */
    private static final String LOG_TAG = "com.norrilin.mobilesdk.detect.CameraPreviewManual";
    /**
     * Kept so that capturePicture can reattach it after a failed capture.
     */
    private OnClickListener tapListener;

    public CameraPreviewManual(Activity context, int cameraID, ViewBracketsView bracketsView, CameraPreviewBase.LayoutMode layoutMode, Intent intent, int resizeWidth, int resizeHeight, PictureTakenListener listener) {
        // The intent must carry extras. The card type is their cardType int, which Bundle.getInt
        // gives as 0 when it is missing.
        super(context, layoutMode, cameraID, intent.getExtras().getInt("cardType"), resizeWidth, resizeHeight, listener);


        this.manualMode = true;
        // Clicks must be enabled for taps on the preview to arrive.
        setClickable(true);


    }


    private void triggerAutoFocus() {
        try {

            if (this.hasAutoFocus) {
                // Any focus run still in progress is cancelled before a new one starts.
                this.camera.cancelAutoFocus();

                if (this.camera.getParameters() != null && this.camera.getParameters().getSupportedFocusModes() != null) {

                    if (this.camera.getParameters().getSupportedFocusModes()
                            .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

                        final Camera.Parameters params = this.camera.getParameters();
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        this.camera.setParameters(params);

                        Handler handler = new Handler();
                        // When auto focus mode is supported, the mode is set and autoFocus is
                        // posted 100 ms later on the calling thread's looper. The return then
                        // skips the immediate autoFocus call below.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CameraPreviewManual.this.camera.autoFocus(CameraPreviewManual.this);
                            }
                        }, 100);
                        return;
                    }
                }
                this.camera.autoFocus(this);
            } else {
                // Without autofocus the picture is taken at once. Any RuntimeException from the
                // camera calls above also leads to a capture without focus.
                capturePicture();
            }


        } catch (RuntimeException ex) {

            capturePicture();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        setOnClickListener(tapListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                ((CameraCardDetectActivityBase) activity).setHoldSteadyTextVisibility(View.VISIBLE);

                setClickable(false);
                // Removing the listener and disabling clicks makes one tap yield at most one
                // capture until a failed capture restores them.
                setOnClickListener(null);

                if (camera != null) {

                    triggerAutoFocus();
                }
            }
        });
    }

    // camera selection and configuration
    @Override
    protected void updateLayout(int width, int height) {
        if (this.camera == null) {
            return;
        }

        // The preview is stopped before the camera parameters change.
        this.camera.stopPreview();
        Camera.Parameters parameters = this.camera.getParameters();
        boolean isPortrait = isPortrait();
        if (!this.layoutPending) {
            Camera.Size cameraSize = getOptimalPreviewSize(isPortrait, width, height);
            Camera.Size pictureSize =getOptimalPictureSize(cameraSize);
            this.previewSize = cameraSize;
            this.pictureSize = pictureSize;

            this.layoutPending = resizeSurfaceLayout(cameraSize, isPortrait, width, height);
            // When the surface resize is pending and layoutDepth is at most 1, configuration waits
            // for the next call. That call sees layoutPending and goes straight to
            // configureCameraParams with the sizes already chosen.
            if(this.layoutPending && this.layoutDepth <= 1){
                return;
            }
        }
        configureCameraParams(parameters, isPortrait);
        this.layoutPending = false;

        try {
            this.camera.startPreview();
        } catch (Exception ex) {
            Utils.logDebug(LOG_TAG, "Failed to start preview: " + ex.getMessage());

            // The failing size is removed before re-entering through surfaceChanged, so each retry
            // has a shorter list, and the retries end when the list is empty.
            this.supportedPreviewSizes.remove(this.previewSize);
            this.previewSize = null;
            if (this.supportedPreviewSizes.size() > 0) {
                surfaceChanged(null, 0, width, height);
            } else {
                Utils.logDebug(LOG_TAG, "Gave up starting preview");
            }
        }

        // The ready callback runs whether or not the preview started.
        if (this.previewReadyCallback != null) {
            this.previewReadyCallback.onPreviewReady();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        camera.stopPreview();
        // Width and height come from the picture size currently set on the camera.
        int width = camera.getParameters().getPictureSize().width;
        int height = camera.getParameters().getPictureSize().height;

        pictureTakenListener.processPictureTaken(data, width, height, camera.getParameters().getPictureFormat());
    }

    public void capturePicture() {
        try {

            // Only the fourth callback, the JPEG one, is given, so onPictureTaken receives JPEG
            // data.
            this.camera.takePicture(null, null, null, this);
            this.camera.cancelAutoFocus();
        } catch (Exception ex) {
            // No picture comes: the next tap tries again.
            Utils.logDebug(LOG_TAG, "Failed to take picture: " + ex.getMessage());
            ((CameraCardDetectActivityBase) activity).setHoldSteadyTextVisibility(View.GONE);
            setClickable(true);
            setOnClickListener(tapListener);
        }
    }


    @Override
    public void onAutoFocus(boolean success, final Camera camera) {
        // The picture is taken whether or not focus succeeded.
        capturePicture();
    }
}
