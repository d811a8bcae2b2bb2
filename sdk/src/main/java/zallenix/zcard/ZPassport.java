/*
 * Wraps a native passport detector whose handle lives in `mnativeObj`. Every method except the
 * constructor passes that handle to a native call. `init` sends the dimensions, aspect and
 * view-mode code, `detect` takes frame bytes, and the touched, useful and crop getters read back
 * native results. The region getters allocate a fresh native rectangle and let native code fill it
 * by address.
 */
package zallenix.zcard;

import android.util.Log;

import zallenix.base.RectInvoke;

public class ZPassport {
	/**
	 * Zero means no native object: the constructor sets it, `release` clears it, and `init`
	 * recreates it when cleared.
	 */
	private long mnativeObj = 0;
	static{
		// A load failure is only logged, so the class still loads, but its native calls will later
		// throw `UnsatisfiedLinkError`.
		try {
        	System.loadLibrary("cvlibbase");
			System.loadLibrary("zpassport");
		}
		catch(UnsatisfiedLinkError e) {
			Log.e(ZPassport.class.getSimpleName(),ZPassport.class.getSimpleName()+": " + e);
		}

	}

	public ZPassport(){
		mnativeObj = ncreatePassport();
	}
	/**
	 * Zeroing after destroy lets a later `init` create a new native object. Other calls made
	 * before that pass handle 0 to native code.
	 */
	public void release(){
		ndestroyPassport(mnativeObj);
		mnativeObj = 0;
	}
	public boolean init(int cWidth, int cHeight, double rAspect, int nview) {
		if(mnativeObj == 0){
			mnativeObj = ncreatePassport();
		}
		return ninitPassport(mnativeObj, cWidth, cHeight, rAspect, nview);
	}
	public boolean flagInit() {
		return nflagInitPassport(mnativeObj);
	}
	
	/**
	 * The new `RectInvoke` owns an empty native rectangle, and the native call writes the region
	 * into it through its address. Callers convert it with `toRect`.
	 */
	public RectInvoke getSearchRegion() {
		RectInvoke rect = new RectInvoke();
		ngetSearchRegionPassport(mnativeObj, rect.getNativeObjAddr());
		return rect;
	}
	public RectInvoke getMRZRegion() {
		RectInvoke rect = new RectInvoke();
		ngetMRZRegionPassport(mnativeObj, rect.getNativeObjAddr());
		return rect;
	}
	
	public boolean isTouchedLeft() {
		return nisTouchedLeftPassport(mnativeObj);
	}
	public boolean isTouchedRight() {
		return nisTouchedRightPassport(mnativeObj);
	}
	public boolean isTouchedUp() {
		return nisTouchedUpPassport(mnativeObj);
	}
	public boolean isTouchedDown() {
		return nisTouchedDownPassport(mnativeObj);
	}
	public boolean isUseful() {
		return nisUsefulPassport(mnativeObj);
	}
	
	public boolean detect(byte[] data) {
		return ndetectPassport(mnativeObj, data);
	}
	
	/**
	 * Returns the native int array as is. `getCropWidth` and `getCropHeight` read their values
	 * from the same native object.
	 */
	public int[] crop(byte[] cardData, int cardWidth) {
		return ncropPassport(mnativeObj, cardData, cardWidth);
	}
	public  int getCropWidth(){
		return ngetCropWidth(mnativeObj);
	}
	public  int getCropHeight(){
		return ngetCropHeight(mnativeObj);
	}
	
	//Native methods
	protected native long ncreatePassport();
	/**
	 * Instance natives resolved by JNI name from the libraries loaded in the static block.
	 */
	protected native void ndestroyPassport(long nativeObj);
	protected native boolean ninitPassport(long nativeObj, int cWidth, int cHeight, double rAspect, int nview);
	protected native boolean nflagInitPassport(long nativeObj);
	protected native void ngetSearchRegionPassport(long nativeObj,long rectaddr);
	protected native void ngetMRZRegionPassport(long nativeObj,long rectaddr);
	protected native boolean ndetectPassport(long nativeObj, byte[] data);
	protected native boolean nisTouchedLeftPassport(long nativeObj);
	protected native boolean nisTouchedRightPassport(long nativeObj);
	protected native boolean nisTouchedUpPassport(long nativeObj);
	protected native boolean nisTouchedDownPassport(long nativeObj);
	protected native boolean nisUsefulPassport(long nativeObj);
	protected native int[]   ncropPassport(long nativeObj, byte[] data, int cardWidth);
	protected native int    ngetCropWidth(long nativeObj);
	protected native int ngetCropHeight(long nativeObj);


}
