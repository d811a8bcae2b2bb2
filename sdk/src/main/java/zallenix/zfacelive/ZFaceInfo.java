/*
 * Face result for a frame: whether a face was found, its region, and each eye's open flag and
 * value.
 */
package zallenix.zfacelive;

import zallenix.base.Rect;

/**
 * One frame's face, as ZFaceLiveCapture.extractFaceInfo copies it from the native side.
 */
public class ZFaceInfo {
    public Rect region;
    public boolean detectedFace;
    public boolean leftEyeOpen;
    public boolean rightEyeOpen;
    public float leftEyeValue;
    public float rightEyeValue;
}
