/*
 * Posts one block of barcode text to a document's data endpoint on a background thread and reports
 * the outcome through a NetworkListener. The caller builds the task, sets the base URL and the
 * listener, then executes it. doInBackground sends the text with Basic authentication and returns
 * either the response body or an error message, recording the outcome in resultCode. onPostExecute
 * passes that string and code to the listener on the main thread.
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpPostBarcodeDataConnectRequest extends AsyncTask<String, String, String> {
	
	private static final String logTag = HttpPostBarcodeDataConnectRequest.class.getName();

	private Context context;
	private String baseUrl = "";
	private String username = "";
	private String password = "";
	private String documentId = "";
	private String requestData = "";
	/**
	 * Stays NorrilinNoneError unless doInBackground fails. onPostExecute reads it, so every
	 * failure path sets it before returning.
	 */
	private int resultCode = ErrorType.NorrilinNoneError;

	public NetworkListener listener;

	/**
	 * Constructor for the HttpPostBarcodeDataConnectRequest class
	 * @param context
	 * @param requestData
	 * @param username
	 * @param password
	 * @param documentId
	 */
	public HttpPostBarcodeDataConnectRequest(Context context, String requestData, String username, String password, String documentId) {
		this.context = context;
		this.username = username;
		this.password = password;
		this.documentId = documentId;
		this.requestData = requestData;
	}

	/**
	 * Set the base URL
	 * @param baseUrl
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Set the listener {@link NetworkListener}
	 * @param listener
	 */
	public void setListener(NetworkListener listener) {
		this.listener = listener;
	}

	/**
	 * Performs a HTTP post for barcode data and returns the response
	 */
	@Override
	protected String doInBackground(String... params) {
		
		// Checked before any client is built, so nothing is sent while offline. The listener still
		// gets the fixed error string with NorrilinErrorCouldNotReachServer.
		if (!Utils.isNetworkAvailable(context)) {
			resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
			return "CSSNProcessingErrorCouldNotReachServer";
		}


		OkHttpClient client = new OkHttpClient();

		final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");

		// requestData goes out as raw bytes; OkHttp encodes a String body as UTF-8 when the media
		// type names no charset.
		RequestBody requestBody = RequestBody.create(MEDIA_TYPE, requestData);

		Formatter fmt = new Formatter();

		try {

			// baseUrl defaults to empty, so setBaseUrl must be called first. For example, base "B"
			// and id "42" give "B/Document/42/Data?type=0".
			String url = baseUrl + "/Document/" + documentId + "/Data?type=0";

			String authorization = Credentials.basic(username, password);

			Request request = new Request.Builder()
					.header("Authorization", authorization)
					.addHeader("Accept", "application/json")
					.url(url)
					.post(requestBody)
					.build();

			//Send final request
			Response response = client.newCall(request).execute();
			// Closing the response releases the connection before the throw. The IOException is
			// caught below, so the listener gets the "Unexpected code ..." text with
			// NorrilinErrorUnknown.
			if (!response.isSuccessful()) {
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			return response.body().string();

		} catch (ProtocolException e) {
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return e.getMessage();
		} catch (IOException e) {
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return e.getMessage();
		} catch (ParseException e) {
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return e.getMessage();
		} catch (Exception e) {
			// The catch-all turns runtime failures into NorrilinErrorUnknown too, such as the
			// IllegalArgumentException from a malformed URL, so the listener is still called once.
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return e.getMessage();
		} finally {
			fmt.close();
		}
	}

	/**
	 * Processes the response from the server
	 * @param result
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Without a listener the result is dropped.
		if (listener != null)
			listener.onRequestCompleted(result, resultCode);
	}
}
