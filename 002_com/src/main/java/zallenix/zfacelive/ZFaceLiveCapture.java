package zallenix.zfacelive;

import zallenix.base.Rect;

public class ZFaceLiveCapture {
    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("cvlibcore");
        System.loadLibrary("zfaceliveness");
    }

    /**
     * The native create call runs before any other native method on this instance.
     */
    public ZFaceLiveCapture() {
        create();
    }

    public native void release();

    public native void setFrameSize(int width, int height);

    // set the rotation mode of the preview frames
    public native void setRotateMode(int nmode);

    public native void init();

    /**
     * Processes a preview frame.
     *
     * @param preview the preview frame data
     * @param nview the view orientation
     */
    public native boolean process(byte[] preview, int nview);
    
    /*
     * return the face rectangle
     */
    public Rect getFaceRect() {
       	// The region must hold at least four ints; they are passed to Rect in array order. A null
       	// or shorter array throws.
       	int []rgn = getFaceRegion();
       	return new Rect(rgn[0], rgn[1], rgn[2], rgn[3]);
    }

    public native boolean isDetectedLiveness();

    public native int[] getImage();

    public native String getStatus();

    protected native void create();

    protected native int[] getFaceRegion();
}
