/*
 * Integer codes for portrait and two landscape view orientations.
 */
package zallenix.zcard;

public class CardViewMode {
    public static final int CVM_portrait = 0;
    public static final int CVM_landscapeLeft = 1;
    public static final int CVM_landscapeRight = 2;
}
