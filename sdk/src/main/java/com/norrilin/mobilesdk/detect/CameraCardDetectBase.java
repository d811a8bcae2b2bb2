/*
 * One call for camera screens to show or hide their hold-steady message.
 */
package com.norrilin.mobilesdk.detect;

public interface CameraCardDetectBase {

    public void setHoldSteadyTextVisibility(int visibility);
}
