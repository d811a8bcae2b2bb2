/*
 * Activates a licence key by sending a GET request to a cloud host and handing the response text
 * to a listener. The host and key are set through a constructor or the setters before execute.
 * doInBackground fills the two %s slots of the URL template, runs the request on a background
 * thread and records a numeric code. onPostExecute then passes the result and that code to the
 * NetworkListener on the main thread. Code 0 means no network and 4 means any exception; the
 * starting 200 stays whenever a body was read, whatever its HTTP status.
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

public class HttpActivateLicenseRequestTask extends AsyncTask<String, String, String> {
	private Context context;
    /**
     * Template with two %s slots: the first takes cloudAddress as the host, the second the licence
     * key as the last path segment.
     */
    private String activateLicenceKeyURL = "https://%s/CSSNService/CardProcessor/ActivateLicenseKey/%s";
    private String cloudAddress = "";
    private String licenceKey = "";
    private int errorCode = 200;
    

    public HttpActivateLicenseRequestTask(Context context) {		
		
    	this.context = context;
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

	public HttpActivateLicenseRequestTask(Context context, String cloudAddress) {
    	this.context = context;
    	this.cloudAddress = cloudAddress;
    }
    
    public HttpActivateLicenseRequestTask(Context context, String cloudAddress,
    		String activateLicenceKeyURL, String licenceDetailsURL) {
    	this.context = context;
    	this.cloudAddress = cloudAddress;
    	this.activateLicenceKeyURL = activateLicenceKeyURL;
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
    	
        HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
        String responseString = null;
        Formatter formatter = new Formatter();
        try {
        	// Argument order must match the template, with cloudAddress first and the key second.
        	String activateLicenceURL = formatter.format(activateLicenceKeyURL,
        			cloudAddress, licenceKey).toString();
        	
            HttpGet httpGet = new HttpGet(activateLicenceURL);

            HttpResponse response = httpclient.execute(httpGet);
            responseString=EntityUtils.toString(response.getEntity());
        } catch (ClientProtocolException e) {
        	Log.d("debug:", "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} catch (IOException e) {
        	Log.d("debug:", "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} catch (ParseException e) {
        	Log.d("debug:", "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} catch (Exception e) {
        	Log.d("debug:", "failed: " + e.getMessage());
        	errorCode = 4;
        	return e.getMessage();
		} finally {
			// The formatter is created before the try, so it is non-null here; closing it in
			// finally releases it on every return path, including the returns in the catch blocks.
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
