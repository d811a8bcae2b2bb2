package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Task that makes a request for subscription information.
 * Will return a {@link String} to the designated {@link NetworkListener} if
 * there is any.
 */
public class HttpValidateConnectSubscriptionRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpValidateConnectSubscriptionRequestTask.class.getName();

    /**
     * The url for getting subscription info.
     */
    private String subscriptionPath = "/subscriptions";

    /**
     * The base url used for the request.
     */
    private String baseUrl = "";

    /**
     * The username used for the request.
     */
    private String username = "";

    /**
     * The password used for the request.
     */
    private String password = "";

    /**
     * The secret used for the request.
     */
    private String secret = "";

    public NetworkListener listener;

    private Context context;

    /**
     * statusCode stays at 200 unless the request fails. It becomes 0 when there is no network and
     * 4 when the request throws. The listener receives it together with the result string.
     */
    private int statusCode = 200;

    /**
     * Initialize the {@link HttpValidateConnectSubscriptionRequestTask}.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     * @param context the {@link Context} that the system will be running in.
     */
    public HttpValidateConnectSubscriptionRequestTask(Context context){
        this.context = context;
    }

    /**
     * Set the url used for the subscription request.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setBaseUrl(urlStringReference);}
     * @param url the base url String to use.
     */
    public void setBaseUrl(String url){
        baseUrl = url;
    }

    /**
     * Set the username used for the subscription request.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setUsername(usernameStringReference);}
     * @param username the username String to use.
     */
    public void setUsername(String username){
        this.username = username;
    }

    /**
     * Set the password used for the subscription request.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setPassword(passwordStringReference);}
     * @param password the password String to use.
     */
    public void setPassword(String password){
        this.password = password;
    }

    /**
     * Set the secret used for the subscription request.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setSecret(secretReference);}
     * @param secret the secret String to use.
     */
    public void setSecret(String secret)  { this.secret = secret; }

    /**
     * Sets the {@code NetworkListener} for the async request. If not set then nothing is done with the task result.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setListener(listenerReference);}
     * @param listener the reference to the {@link NetworkListener} to use.
     */
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Executes the network request.
     * @param params any extra params that need to be passed to the task. Currently not used.
     * @return the JSON string or an error message.
     */
    @Override
    protected String doInBackground(String... params) {
        // This check runs before any client is built, so an offline device gets status 0 and this
        // fixed string without any network attempt.
        if(!Utils.isNetworkAvailable(context)) {
            statusCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }
        OkHttpClient client = new OkHttpClient();
        Formatter formatter = new Formatter();

        try {
            String urlString = baseUrl + subscriptionPath;
            // Credentials.basic yields "Basic " followed by the Base64 of "username:password". The
            // empty defaults still produce a header, the Base64 of ":".
            String credentials = Credentials.basic(username, password);

            Request request = new Request.Builder()
                    .header("Authorization",  credentials)
                    .addHeader("Accept", "application/json")
                    .url(urlString)
                    .build();

            // execute() blocks until the response arrives, which is acceptable here because
            // doInBackground runs off the main thread. The body of any HTTP status is returned
            // with statusCode left at 200.
            Response response = client.newCall(request).execute();

            // string() reads the whole body into memory and closes it.
            return response.body().string();

        } catch (ProtocolException e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            statusCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            statusCode = 4;
            return e.getMessage();
        } catch (ParseException e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            statusCode = 4;
            return e.getMessage();
        } catch (Exception e) {
            Utils.logDebug(TAG, "failed: " + e.getMessage());
            statusCode = 4;
            return e.getMessage();
        } finally {
            formatter.close();
        }
    }

    /**
     * What to do after executing the network task. If {@code #listener} is not null it will return the result to {@code #listener}
     * @param result the {@code String} that is passed to {@code #listener}.
     */
    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the UI thread, so the listener is called there. statusCode was
        // written in doInBackground, before this result was delivered.
        super.onPostExecute(result);
        if(listener != null){
            listener.onRequestCompleted(result, statusCode);
        }
    }
}
