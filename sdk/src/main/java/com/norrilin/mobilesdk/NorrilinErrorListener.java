/*
 * Gets SDK failures as a code and a message, for example code 9 when the SDK is not initialized.
 */
package com.norrilin.mobilesdk;

public interface NorrilinErrorListener {
    public void didFailWithError(int code, String message);
}
