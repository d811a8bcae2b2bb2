/*
 * Gets the result of a finished request as text, together with an integer code.
 */
package com.norrilin.mobilesdk.util;

public interface NetworkListener {
    public void onRequestCompleted(String result, int code);
}
