package zallenix.zcard;

public class ZCard {

    static {
        try {
            System.loadLibrary("cvlibbase");
            System.loadLibrary("zcard");
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // action
    private native void n_create();
    private native void n_release();
    private native int n_detect(String file);
    private native int n_detectBuffer(int[] pixels, int width, int height);
    private native int n_detectBufferNV21(byte[] yuvBuffer, int width, int height);
    private native int n_detectJPGBuffer(byte[] jpg, int jpgSize);
    // query
    private native int n_getCardType();
    private native int[] n_crop(int mode);
    private native byte[] n_cropNV21(int mode);
    private native int n_getCropWidth();
    private native int n_getCropHeight();
    // helper
    private native byte[] n_convertJ2KToJPG(byte[] j2kBytes, int j2kSize);

    /**
     * create
     */
    public void create() {
        n_create();
    }

    /**
     * release
     */
    public void release() {
        n_release();
    }

    /**
     * detect buffer
     * @param pixels pixel buffer
     * @param width buffer width
     * @param height buffer height
     * @return native detection result
     */
    public int detectBuffer(int[] pixels, int width, int height) {
        // The pixels are passed as given, and nothing here checks pixels.length against width
        // times height.
        return n_detectBuffer(pixels, width, height);
    }

    /**
     * card kinds
     */
    public enum CardType {
                         /**
                          * getCardType compares the native code directly rather than using
                          * ordinals, so reordering these constants does not change its result.
                          */
                         id
                        ,passport
    }

    /**
     * get card type
     * @return id or passport
     */
    public CardType getCardType() {
        // Only code 0 maps to id; every other value the native side returns, including unexpected
        // ones, maps to passport.
        return n_getCardType() == 0 ? CardType.id : CardType.passport;
    }

    /**
     *
     * @param mode crop mode
     * @return cropped pixels
     */
    public int[] crop(int mode) {
        return n_crop(mode);
    }

    /**
     * get crop width
     */
    public int getCropWidth() {
        return n_getCropWidth();
    }

    /**
     * get crop height
     */
    public int getCropHeight() {
        return n_getCropHeight();
    }

    /**
     * convert j2k to jpg
     * @param j2kBytes j2k bytes
     * @return jpg bytes
     */
    public byte[] convertJ2KToJPG(byte[] j2kBytes) {
        // The full array length is sent as the size, and j2kBytes must not be null, since reading
        // length throws before the native call.
        return n_convertJ2KToJPG(j2kBytes, j2kBytes.length);
    }
}
