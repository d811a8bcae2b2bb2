/*
 * Reports the process-image and delete-image web-service results: a string on success, a code and
 * message on failure.
 */
package com.norrilin.mobilesdk;

public interface ConnectWebserviceListener {
    public void processImageConnectServiceCompleted(String resultString);

    public void processImageConnectServiceFailed(int code, String message);

    public void deleteImageConnectServiceCompleted(String resultString);

    public void deleteImageConnectServiceFailed(int code, String message);
}
