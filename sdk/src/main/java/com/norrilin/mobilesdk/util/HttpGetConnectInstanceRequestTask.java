/*
 * Creates a server-side document processing instance by POSTing a JSON settings body to baseUrl +
 * "/Document/Instance" with Basic authentication. doInBackground runs the blocking call on a
 * worker thread and turns the HTTP outcome or exception into a response string plus resultCode.
 * onPostExecute passes both to the listener on the UI thread. The card type decides only the
 * ImageCroppingExpectedSize value. setBaseUrl should be called before execute because baseUrl has
 * no default.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.ErrorType;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpGetConnectInstanceRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpGetConnectInstanceRequestTask.class.getName();
    protected NetworkListener listener;
    private Context context;
    /**
     * This default client is replaced in doInBackground by one with explicit timeouts before any
     * request is sent.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private int resultCode = ErrorType.NorrilinNoneError;
    private int cardType;
    private String username, password, subscriptionId, baseUrl;

    public HttpGetConnectInstanceRequestTask(Context context, int cardType, String username, String password, String subscriptionId) {
        this.context = context;
        this.cardType = cardType;
        this.username = username;
        this.password = password;
        this.subscriptionId = subscriptionId;
    }

    public void setBaseUrl(String baseUrl){
        this.baseUrl = baseUrl;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        // Without a network, it returns a fixed marker string and makes no request.
        if(!Utils.isNetworkAvailable(context)) {
            resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        try {
            String result = null;
            String url = baseUrl + "/Document/Instance";

            // A passport requests an expected cropping size of 3; every other card type sends 1.
            int expectedSize = 1;
            if (cardType == CardType.PASSPORT)
                expectedSize = 3;
            // Only expectedSize and subscriptionId are filled in; every other field is a fixed
            // literal.
            String json = "{"+
                    "\"AuthenticationSensitivity\": 0,"+
                    "\"ClassificationMode\": 0,"+
                    "\"Device\": {"+
                    "\"HasContactlessChipReader\": false,"+
                    "\"HasMagneticStripeReader\": false,"+
                    "\"SerialNumber\": \"xxx\","+
                    "\"Type\": {"+
                    "\"Manufacturer\": \"xxx\","+
                    "\"Model\": \"xxx\","+
                    "\"SensorType\": 0"+
                    "}"+
                    "},"+
                    "\"ImageCroppingExpectedSize\": " + expectedSize + ","+
                    "\"ImageCroppingMode\": 0,"+
                    "\"ManualDocumentType\": null,"+
                    "\"ProcessMode\": 0,"+
                    "\"SubscriptionId\": \"" + subscriptionId + "\""+
                    "}";

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, json);

            String acceptHeader = "application/json";
            String credential = Credentials.basic(username, password);
            Request request = new Request.Builder()
                    .header("Accept", acceptHeader)
                    .header("Authorization", credential)
                    .url(url)
                    .post(body)
                    .build();

            // The connect, write and read timeouts are 10, 15 and 30 seconds; going past one
            // raises SocketTimeoutException, which is reported below as a timeout.
            this.client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Response response = this.client.newCall(request).execute();
            // A non-2xx status other than 408 is turned into an IOException, which the catch below
            // maps to resultCode 4 with the exception message as the response.
            if (!response.isSuccessful() && response.code() != 408) {
                Utils.logDebug(TAG, "Unexpected code " + response);
                response.close();
                // The exception message includes the response's toString, so the listener receives
                // that text.
                throw new IOException("Unexpected code " + response);
            }
            else {
                // Only 201 returns the body. 408 reports resultCode 5 and any other 2xx status
                // reports resultCode 4.
                if(response.code() == 201) {
                    // string() reads the whole body and closes the response.
                    result = response.body().string();
                }
                else {
                    // After this, only the status code is read, and that does not need the body,
                    // so the body can be closed unread.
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
            // The listener receives the exception message as the response, which may be null.
            return ex.getMessage();
        }
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // Without a listener, the result is dropped.
        if(this.listener != null) {
            this.listener.onRequestCompleted(response, resultCode);
        }
    }

}
