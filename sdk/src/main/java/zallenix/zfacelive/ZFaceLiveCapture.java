/*
 * Wraps a native face-liveness engine for YUV camera frames. The constructor creates the native
 * instance and sets a minimum people size of 0.45, setFrameSize, setRotateMode and init forward
 * their settings to it, and release frees it. extractFaceInfo gets a per-frame native handle,
 * copies its fields into a ZFaceInfo and frees the handle before returning.
 */
package zallenix.zfacelive;

import zallenix.base.Rect;

public class ZFaceLiveCapture {

	static {
		System.loadLibrary("cvlibbase");
		System.loadLibrary("cvlibcore");
		System.loadLibrary("zfaceliveness");
	}

	private native void n_create();
	private native void n_release();
	private native void n_init();
	private native void n_setRotateMode(int mode);
	private native boolean n_process(byte[] yuvBuffer, int rotateMode);
	private native int[] n_getFaceRegion();
	private native void n_setFrameSize(int width, int height);
	private native void n_setParameter(float minPeopleSize);

    /**
     * create zfacelive instance
     */
	public ZFaceLiveCapture() {
		n_create();
		n_setParameter(0.45f);
	}

    /**
     * release zfacelive instance
     */
	public void release() {
		n_release();
	}

    /**
     * set frame size
     */
	private int frameWidth;
	private int frameHeight;
	public void setFrameSize(int width, int height) {
		this.frameWidth = width;
		this.frameHeight = height;
		n_setFrameSize(width, height);
	}

    /**
     *
     * @param rotateMode rotate mode passed to the native library
     */
	public void setRotateMode(int rotateMode) {
		n_setRotateMode(rotateMode);
	}

    /**
     * init zfacelive instance
     */
	public void init() {
		n_init();
	}

	public native boolean isDetectedLiveness();

	public native int[] getImage();

	public native String getStatus();

    /**
     * extract face info of one frame; the native handle is released before returning
     */
	public ZFaceInfo extractFaceInfo(byte[] yuv, int rotateMode) {
		// Passes a minimum people size of 10 for this call, separate from the 0.45 the constructor
		// sets through n_setParameter.
		long faceInfo = n_extractFaceInfo(yuv, rotateMode, 10f);

		ZFaceInfo faceInfoData = new ZFaceInfo();
		faceInfoData.region = new Rect(n_faceInfo_region(faceInfo));
		faceInfoData.detectedFace = n_faceInfo_detectedFace(faceInfo);
		faceInfoData.leftEyeOpen = n_faceInfo_leftEyeOpen(faceInfo);
		faceInfoData.rightEyeOpen = n_faceInfo_rightEyeOpen(faceInfo);
		faceInfoData.leftEyeValue = n_faceInfo_leftEyeValue(faceInfo);
		faceInfoData.rightEyeValue = n_faceInfo_rightEyeValue(faceInfo);
		// Every field is read before this call, because the handle must not be used once it is
		// released.
		n_releaseFaceInfo(faceInfo);

		return faceInfoData;
	}

	private native long n_extractFaceInfo(byte[] yuv, int rotateMode, float minPeopleSize);

	private native void n_releaseFaceInfo(long faceInfo);

	private native boolean n_faceInfo_detectedFace(long faceInfo);

	private native boolean n_faceInfo_leftEyeOpen(long faceInfo);

	private native boolean n_faceInfo_rightEyeOpen(long faceInfo);

	private native float n_faceInfo_leftEyeValue(long faceInfo);

	private native float n_faceInfo_rightEyeValue(long faceInfo);

    private native int[] n_faceInfo_region(long faceInfo);

}
