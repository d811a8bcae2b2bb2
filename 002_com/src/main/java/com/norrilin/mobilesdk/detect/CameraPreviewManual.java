package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.util.List;

/**
 * Manual capture: a tap on the preview starts autofocus, and a picture is taken when focusing
 * finishes.
 */
@SuppressLint("ViewConstructor")
public class CameraPreviewManual extends CameraPreviewBase implements Camera.PictureCallback {

	private static final String TAG = CameraPreviewManual.class.getName();


    public CameraPreviewManual(Activity        activity, int cameraId, ViewBracketsView viewBracketsView, CameraPreviewBase.LayoutMode mode, Intent intent, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener) {
        // The intent must carry extras, or getExtras() returns null and this throws.
        super(activity, mode, cameraId, intent.getExtras().getInt("CARDTYPE"), resizeWidth, resizeHeight, pictureTakenListener);
        manualMode = true;
        
    }

    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        this.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v) {
            // The handler is one-shot. Clicks are disabled and the listener removed so a second
            // tap cannot start another capture. A new surfaceCreated sets the handler again.
            CameraPreviewManual.this.setClickable(false);
            CameraPreviewManual.this.setOnClickListener(null);
            if(CameraPreviewManual.this.camera != null) {
              startAutoFocus();
            }
          }
        });
    }

    // Re-start camera preview processing
    protected void  updateLayout(int w, int h){
        // Before the surface is created there is no camera, so there is nothing to lay out yet.
        if(camera == null)    return;
        // Stop preview
        camera.stopPreview();

        Camera.Parameters cameraParams = camera.getParameters();

        boolean    isPortrait = isPortrait();
        Camera.Size    previewSize, pictureSize;
        
        // Entered with layoutPending set, this skips size selection and uses the sizes from the
        // previous pass.
        while(true) {
          // If the surface is not being re-created, update holder and layout

          if(!layoutPending) {
            // Get optimal preview size and picture size
            previewSize = getOptimalPreviewSize(isPortrait, w, h);
            pictureSize = getOptimalPictureSize(previewSize);

            // Store found preview size
            this.previewSize = previewSize;
            this.pictureSize = pictureSize;

            // Change surface layout size
            layoutPending = resizeSurfaceLayout(previewSize, isPortrait, w, h);

            // Cancel if layout size needed to be changed
            if(layoutPending && layoutDepth <= 1)   break;
          }

          // Reset camera params
          configureCameraParams(cameraParams, isPortrait);

          // Reset camera preview processing state
          layoutPending = false;

          try {
            // Start receiving preview
            camera.startPreview();
          }
          catch(Exception exception) {
            Utils.appendLog(TAG, "Failed to start preview: " + exception.getMessage());
            // Remove bad preview size
            supportedPreviewSizes.remove(this.previewSize);
            this.previewSize = null;
            if(supportedPreviewSizes.size() > 0) {
              // Retry with next supported preview size
              surfaceChanged(null, 0, w, h);
            }
            else {
              Utils.appendLog(TAG, "Gave up starting preview");
            }
            // A nested retry reports its own start; a pass that gave up reports nothing.
            break;
          }
          // This runs only after a pass whose preview started.
          if (null != previewReadyCallback)
            previewReadyCallback.onPreviewReady();

          break;
        }
      }

    @Override
    public void onPictureTaken(byte[] photo, Camera c) {
      // Uses this.camera, not the camera passed in.
      pictureTakenListener.processPictureTaken(camera, photo);
    }
    
    /**
     * The activity must be a CameraCardDetectActivityBase, or the cast throws.
     */
    private void startAutoFocus(){
      try {
        ((CameraCardDetectActivityBase) activity).setHoldSteadyTextVisibility(View.VISIBLE);
        Camera.Parameters params = camera.getParameters();
        // set the focus mode
        List<String> focusModes = params.getSupportedFocusModes();
        
        if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
          params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
          camera.setParameters(params);
        }
        camera.autoFocus(this);
      }
      catch(RuntimeException re){
        // If the parameters or autofocus fail, the picture is taken without focusing.
        onAutoFocus(false, camera);
      }
    }
    
    public void onAutoFocus(boolean success, Camera camera) {
      try{
        // The focus result is not checked, so a picture is taken whether or not focusing
        // succeeded.
        this.camera.takePicture(null, null, null, this);
      }
      catch(Exception ie){

      }
    }
}
