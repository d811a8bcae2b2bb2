package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Formatter;

/**
 * Task for making a request for license details. Will return
 * a {@link String} to the designated {@link NetworkListener} if there is any.
 */
public class HttpValidateLicenseRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpValidateLicenseRequestTask.class.getName();
    /**
     * Base URL, will be formatted with the host name when used.
     */
    private String licenseUrlFormat = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    /**
     * The host name used for the request.
     */
    private String host = "";

    /**
     * The license key used for the request.
     */
    private String licenseKey = "";
    /**
     * The {@link NetworkListener} who listens for the {@code #onPostExecute(String result)} call
     */
    public NetworkListener listener;

    private Context context;

    /**
     * statusCode stays at 200 unless the request fails. It becomes 0 when offline and 4 when the
     * request throws.
     */
    private int statusCode = 200;

    /**
     * Initialize the {@link HttpValidateLicenseRequestTask}<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     * @param context the {@link Context} that the system will be running in.
     */
    public HttpValidateLicenseRequestTask(Context context){
        this.context = context;
    }

    /**
     * Set the url used for the license details request.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setHost(urlStringReference);}
     * @param host the note, string url request to use.
     */
    public void setHost(String host){
        this.host = host;
    }

    /**
     * Set the license key used for the request.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setLicenseKey(licenseKeyStringReference);}
     * @param key the note, string licenseKey to use.
     */
    public void setLicenseKey(String key) {this.licenseKey = key; }

    /**
     * Sets the {@code NetworkListener} for the async request. If not set then nothing is done with the task result.<br>
     *     <br><br><b>Example:</b><br>
     *         {@code HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(}<br>
     *         {@code                   applicationContextReference);}<br>
     *         {@code task.setListener(listenerReference);}
     * @param n the reference to the {@link NetworkListener} to use.
     */
    public void setListener(NetworkListener n) {
        listener = n;
    }

    /**
     * Executes the network request.
     * @param params any extra params that need to be passed to the task. Currently not used.
     * @return the JSON string or an error message.
     */
    @Override
    protected String doInBackground(String... params) {
        // Offline devices return this fixed string with status 0. The connection is never opened
        // in that case.
        if(!Utils.isNetworkAvailable(context)) {
            statusCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }
        Formatter formatter = new Formatter();
        HttpURLConnection connection = null;

        try {

            String licenseUrl = formatter.format(licenseUrlFormat,host).toString();
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] authBytes = licenseKey.getBytes();
            String authEnc = Encoding.encode(authBytes);
            // The encoded key is sent under the "LicenseKey" scheme word, not "Basic".
            String basicAuth = "LicenseKey " + authEnc;

            // openConnection does not connect yet. getInputStream does, and it throws IOException
            // for HTTP error statuses, so those end up as status 4.
            connection = (HttpURLConnection) new URL(licenseUrl).openConnection();
            // optional default is GET
            connection.setRequestProperty("Authorization",basicAuth);

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            // readLine strips line terminators, and each line gets '\n' appended back. A non-empty
            // body therefore always ends with a newline.
            while((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
            // If readLine throws, close is skipped. The disconnect in finally still releases the
            // connection.
            rd.close();

            return response.toString();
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
            // connection is still null when the failure happens before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * What to do after executing the network task. If {@code #listener} is not null it will return the result to {@code #listener}
     * @param result the {@code String} that is passed to {@code #listener}.
     */
    @Override
    protected void onPostExecute(String result) {
        // This runs on the UI thread. Nothing is delivered when no listener is set.
        super.onPostExecute(result);
        if(listener != null){
            listener.onRequestCompleted(result, statusCode);
        }
    }
}
