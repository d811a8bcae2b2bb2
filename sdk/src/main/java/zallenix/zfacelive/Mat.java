/*
 * Wraps a native matrix object through an opaque handle that every native method takes as its
 * argument. The handle is created when the instance is built and released in finalize.
 */
package zallenix.zfacelive;

public class Mat {
    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("cvlibcore");
        System.loadLibrary("zfaceliveness");
    }

    /**
     * The field initializer allocates the native object as part of construction, after the static
     * block has loaded the libraries.
     */
    private long nativeHandle = n_createMat();

    /**
     * Destroys the native object once this instance is dropped.
     */
    @Override
    protected void finalize() throws Throwable {
        // A zero handle is skipped, so no native object is destroyed for it.
        if (nativeHandle != 0)
            n_destoryMat(nativeHandle);
        super.finalize();
    }

    /* native */
    protected native long n_createMat();
    protected native void n_destoryMat(long hdl);
    protected native boolean n_toImage(long hdl, String path);
    protected native int n_getWidth(long hdl);
    protected native int n_getHeight(long hdl);
    protected native int n_channels(long hdl);
    protected native void n_rotateLeft(long hdl);
    protected native void n_rotateRight(long hdl);
    protected native void n_rotate180(long hdl);
}
