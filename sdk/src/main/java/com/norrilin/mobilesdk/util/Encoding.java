/*
 * Turns bytes into one line of Base64 with Android's Base64 class.
 */
package com.norrilin.mobilesdk.util;

import android.util.Base64;

public class Encoding {

    /**
     * Base64 without line breaks, as it goes into an Authorization header.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
