/*
 * Sends a DELETE with Basic authentication to baseUrl + "/Document/" + documentId on a worker
 * thread. On the UI thread it hands the response text and a result code to the listener.
 * resultCode is written in doInBackground and read in onPostExecute. setBaseUrl and setListener
 * must be called before execute, because baseUrl defaults to an empty string.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.ErrorType;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDeleteInstanceConnectRequest extends AsyncTask<String, String, String> {

    public NetworkListener listener;
    private static final String TAG = HttpPostBarcodeDataConnectRequest.class.getName();
    private Context context;
    /**
     * Stays at the none-error value unless a failure path below changes it.
     */
    private int resultCode = ErrorType.NorrilinNoneError;
    private String baseUrl = "";
    private String username = "", password = "", documentId = "";

    public HttpDeleteInstanceConnectRequest(Context context, String username, String password, String documentId) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.documentId = documentId;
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

        OkHttpClient client = new OkHttpClient();
        final Formatter fmt = new Formatter();

        try {
            String url = baseUrl + "/Document/" + this.documentId;

            String credential = Credentials.basic(username, password);
            Request request = new Request.Builder()
                    .header("Authorization", credential)
                    .addHeader("Accept", "application/json")
                    .url(url).delete().build();
            // The call blocks until the reply arrives. The body is returned for any HTTP status
            // and resultCode is left unchanged, so an error status still reports no error.
            Response response = client.newCall(request).execute();
            return response.body().string();

        } catch (ProtocolException e) {
            // Every exception type is handled the same way: log it, set the unknown error, and
            // return the exception message as the response.
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        } catch (IOException e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        } catch (ParseException e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        } catch (Exception e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        finally {
            fmt.close();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // With no listener set, the outcome is dropped.
        if(this.listener != null) {
            this.listener.onRequestCompleted(response, resultCode);
        }
    }
}
