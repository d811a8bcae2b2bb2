/*
 * Keeps process-wide state in one lazily created shared instance: a processing flag, a
 * capture-active flag, four task states and one camera handle. All four task states start as
 * NEVER_STARTED, and their getters and setters synchronize on the instance; the boolean flags and
 * the camera methods do not. getCamera opens the back camera once and caches it until
 * releaseCamera closes it and clears the field, so a later getCamera opens it again.
 */
package com.norrilin.mobilesdk;

import android.hardware.Camera;

public class AppContext {

    /**
     * Created on the first getInstance call; every later call returns that same object.
     */
    private static AppContext instance = null;

    private boolean processing = false;
    private TaskState cardCroppingState = null;
    private TaskState activationState = null;
    private TaskState imageCaptureState = null;
    private TaskState cardProcessingState = null;
    private boolean captureActive = false;

    private Camera camera = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private AppContext() {
        cardCroppingState = TaskState.NEVER_STARTED;
        activationState = TaskState.NEVER_STARTED;
        imageCaptureState = TaskState.NEVER_STARTED;
        cardProcessingState = TaskState.NEVER_STARTED;
    }

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /**
     * Returns the index of the first camera that faces back, or 0 if none does. Example: with
     * camera 0 facing front and camera 1 facing back it returns 1; with only a front camera at 0
     * it returns 0.
     */
    private int findBackFacingCameraId() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            cameraId = 0;
        }
        return cameraId;
    }

    public boolean isCaptureActive() {
        return captureActive;
    }

    public void setCaptureActive(boolean captureActive) {
        this.captureActive = captureActive;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * The task-state accessors synchronize on this instance, so a state written on one thread is
     * visible to a reader on another.
     */
    synchronized public TaskState getCardCroppingState() {
        return cardCroppingState;
    }

    synchronized public void setCardCroppingState(TaskState cardCroppingState) {
        this.cardCroppingState = cardCroppingState;
    }

    synchronized public TaskState getActivationState() {
        return activationState;
    }

    synchronized public void setActivationState(TaskState activationState) {
        this.activationState = activationState;
    }

    synchronized public TaskState getImageCaptureState() {
        return imageCaptureState;
    }

    synchronized public void setImageCaptureState(TaskState imageCaptureState) {
        this.imageCaptureState = imageCaptureState;
    }

    synchronized public TaskState getCardProcessingState() {
        return cardProcessingState;
    }

    synchronized public void setCardProcessingState(TaskState cardProcessingState) {
        this.cardProcessingState = cardProcessingState;
    }

    /**
     * If Camera.open throws, the exception is swallowed and null is returned, and the next call
     * tries to open the camera again.
     */
    public Camera getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open(findBackFacingCameraId());
            } catch (Exception e) {
            }
        }
        return camera;
    }

    /**
     * Each teardown step has its own try, so a failure in stopping the preview or in clearing the
     * callback still lets release run.
     */
    public void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            try {
                camera.setPreviewCallback(null);
            } catch (Exception e) {
            }
            try {
                camera.release();
            } catch (Exception e) {
            } finally {
                // Runs even if release throws, so the next getCamera opens a fresh camera instead
                // of returning the released one.
                camera = null;
            }
        }
    }
}
