package zallenix.base;

/**
 * Java handle to a native rectangle object.
 */

public class RectInvoke {

	private long nativeObj = 0L;
	static {
        System.loadLibrary("cvlibbase");
	}

	/**
	 * Creates a new native rectangle.
	 */
	public RectInvoke() {
		nativeObj = ncreateRect();
	}
	
	/**
	 * Creates a new native rectangle filled from the first given rect.
	 * */
	public RectInvoke(Rect... rects) {
		nativeObj = ncreateRect();
		fromRect(rects);
	}

	/**
	 * Zero means there is no native object, so it is rejected instead of wrapped.
	 */
	protected RectInvoke(long addr) {// wraps an existing native rectangle
		if(addr == 0)
			throw new UnsupportedOperationException("Native object address is NULL"); 
		nativeObj = addr;
	}
	
	
	/**
	 * Returns address of the native object attached to this instance.
	 */
	public long getNativeObjAddr() {
		return nativeObj;
	}
	/**
	 * Wraps a native rectangle at the given address.
	 */

	public static RectInvoke fromNativeAddr(long addr) {
		return new  RectInvoke(addr);
	}

	/**
	 * Convert native rect representation to POD java Rect
	 */
	public Rect toRect() {
		Rect rect = new Rect();
		
		// The native buffer is read as x, y, width, height, in that order.
		int[] buff = ngetRect(nativeObj);

		//  Fill rect data  //
		rect.x = buff[0];
		rect.y = buff[1];
		rect.width = buff[2];
		rect.height = buff[3];
		
		return rect;
	}


	/**
	 * Only the first rect is used; null or no rects leaves the native rectangle unchanged.
	 */
	public void fromRect(Rect... rects) {
		//  Convert rect to POD  //
		if (rects == null || rects.length == 0)
			return;
		
		Rect rect = rects[0];
		int[] buf = new int[]{
				rect.x,
				rect.y,
				rect.width,
				rect.height
		};

		// This order must match what toRect reads back: x, y, width, height.
		nsetRect(nativeObj, buf.length, buf);
	}


	private static native int[] ngetRect(long cvRect);
	private static native long ncreateRect();
	private static native void  nsetRect(long cvRect, int length, int[] buf);
}
