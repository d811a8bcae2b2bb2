/*
 * Fetches one document's JSON on a background thread and hands the body or an error string, plus
 * resultCode, to a NetworkListener on the UI thread. Callers set the base URL and listener before
 * execute(). doInBackground checks connectivity, sends a GET with Basic credentials and maps the
 * outcome onto resultCode, which onPostExecute reads afterwards.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.ErrorType;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GETs one document by id, using Basic auth. resultCode is 200 on success, 0 with no network, 5 on
 * timeout and 4 on any other failure.
 */
public class HttpGetImageDataConnectRequest extends AsyncTask<String, String, String> {

    private static final String TAG = HttpGetImageDataConnectRequest.class.getName();
    protected NetworkListener listener;
    private Context context;
    /**
     * This client is replaced in doInBackground before any call is made, so only the builder's
     * timeouts ever apply.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Keeps its initial value unless a failure branch overwrites it, so a 200 response leaves the
     * success code in place.
     */
    private int resultCode = ErrorType.NorrilinNoneError;
    private String username, password, documentId, baseUrl;

    public HttpGetImageDataConnectRequest(Context context, String documentId, String username, String password) {
        this.context = context;
        this.documentId = documentId;
        this.username = username;
        this.password = password;
    }

    /**
     * Call before execute(). Otherwise baseUrl stays null and string concatenation makes the URL
     * start with the text "null".
     */
    public void setBaseUrl(String baseUrl){
        this.baseUrl = baseUrl;
    }

    /**
     * Read only in onPostExecute, so it must be set before the task completes.
     */
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        // No client call is made here. The fixed marker string and the unreachable-server code go
        // to the listener.
        if(!Utils.isNetworkAvailable(context)) {
            resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        try {
            String result = null;
            // documentId is appended as given. For example, base B and id 42 give B/Document/42.
            String url = baseUrl + "/Document/" + documentId;

            String acceptHeader = "application/json";
            // Credentials.basic Base64-encodes "username:password" into a Basic header value.
            String credential = Credentials.basic(username, password);
            Request request = new Request.Builder()
                    .header("Accept", acceptHeader)
                    .header("Authorization", credential)
                    .url(url)
                    .get()
                    .build();

            // Uses the same 10 s connect, 15 s write and 30 s read timeouts as the instance
            // request, replacing the client created at field initialisation.
            this.client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Blocks this worker thread until the response headers arrive or a timeout fires.
            Response response = this.client.newCall(request).execute();
            // A non-2xx status other than 408 becomes an IOException, which ends in resultCode 4
            // with its message as the response.
            if (!response.isSuccessful() && response.code() != 408) {
                Utils.logDebug(TAG, "Unexpected code " + response);
                // The body is never read on this path, so closing here releases the connection
                // before the throw.
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            else {
                // Only 200 returns the body. 408 reports resultCode 5 and another 2xx status, such
                // as 204, reports resultCode 4.
                if(response.code() == 200) {
                    // string() reads the whole body into memory and closes the response.
                    result = response.body().string();
                }
                else {
                    response.close();
                    if(response.code() == 408) {
                        Utils.logDebug(TAG, "webservice call, request timed out.");
                        resultCode = ErrorType.NorrilinErrorTimedOut;
                        result = "NorrilinErrorTimedOut";
                    }
                    else {
                        Utils.logDebug(TAG, "failed: " + response.toString());
                        resultCode = ErrorType.NorrilinErrorUnknown;
                        result = "NorrilinErrorUnknown";
                    }
                }
            }
            return result;
        }
        catch(SocketTimeoutException ste) {
            Utils.logDebug(TAG, "webservice call, request timed out.");
            resultCode = ErrorType.NorrilinErrorTimedOut;
            return "NorrilinErrorTimedOut";
        }
        catch (IOException ex) {
            Utils.logDebug(TAG, "failed: " + ex.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            // The message may be null, and the listener then receives null as the response.
            return ex.getMessage();
        }
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // Without a listener the result is dropped.
        if(this.listener != null) {
            // This runs on the UI thread, so the listener may update views directly.
            this.listener.onRequestCompleted(response, resultCode);
        }
    }

}
