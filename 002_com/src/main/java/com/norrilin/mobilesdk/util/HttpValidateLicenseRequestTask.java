/*
 * Fetches licence details from a cloud host with a GET request that carries the licence key in the
 * Authorization header, and passes the response text to a listener. The host, key, URL template,
 * context and even the starting code can be set before execute. doInBackground formats the URL
 * from cloudAddress, sends the request and sets errorCode only on failure. onPostExecute hands the
 * result and code to the NetworkListener on the main thread. The HTTP status is not inspected, so
 * any body read is returned with the code as it stood before the call, 200 by default.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Formatter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.norrilin.mobilesdk.util.HttpRequestTask.NetworkListener;

public class HttpValidateLicenseRequestTask extends AsyncTask<String, String, String> {
	
	private static final String TAG = HttpValidateLicenseRequestTask.class
			.getName();
    private Context context;
    /**
     * Template with one %s slot, filled with cloudAddress as the host.
     */
    private String licenceDetailsURL = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    private String cloudAddress = "";
    private String licenceKey = "";
    private int errorCode = 200;


    public HttpValidateLicenseRequestTask(Context context) {
    	this.context = context;
	}
    
    protected String getLicenceDetailsURL() {
		return licenceDetailsURL;
	}

	protected void setLicenceDetailsURL(String licenceDetailsURL) {
		this.licenceDetailsURL = licenceDetailsURL;
	}

	protected String getCloudAddress() {
		return cloudAddress;
	}

	public void setCloudAddress(String cloudAddress) {
		this.cloudAddress = cloudAddress;
	}

	protected String getLicenceKey() {
		return licenceKey;
	}

	public void setLicenseKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}
	
	protected Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	protected int getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets the code the listener receives on success, since the background work overwrites it only
	 * on failures.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	// Listener
	public NetworkListener _listener;

	public void setListener(NetworkListener listener) {
		this._listener = listener;
	}

	@Override
    protected String doInBackground(String... params) {
        
        if (!Utils.isNetworkAvailable(context)) {
        	errorCode = 0;
        	return "CSSNProcessingErrorCouldNotReachServer";
        } 
        String responseString = null;
        Formatter formatter = new Formatter();
        try {
        	String activateLicenceURL = formatter.format(licenceDetailsURL,
                    cloudAddress).toString();
        	HttpGet httpGet = new HttpGet(activateLicenceURL);
        	// The key's bytes go through Encoding.EncodeBase64 and get the LicenseKey prefix;
        	// newlines are stripped so the header holds one line.
        	String encodedKey = Encoding.EncodeBase64(licenceKey.getBytes());
        	String licenceKeyBase64 = "LicenseKey " + encodedKey;
        	licenceKeyBase64 = licenceKeyBase64.replaceAll("\n",
        			"");
        	httpGet.setHeader("Authorization", licenceKeyBase64);
        	
			HttpClient httpClient = HttpClientFactory.getThreadSafeClient();
            HttpResponse response = httpClient.execute(httpGet);
            
            responseString=EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
        	Log.d(TAG, "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} catch (ParseException e) {
        	Log.d(TAG, "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} catch (Exception e) {
        	Log.d(TAG, "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} finally {
			// Closing in finally frees the Formatter on every return, including the catch
			// branches.
			if (formatter != null) {
				formatter.close();
			}
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (_listener != null) {
        	_listener.networkRequestCompleted(result, errorCode);
        }
    }


}
