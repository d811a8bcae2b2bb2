/*
 * Uploads one card image, front or back, to a document on a background thread. doInBackground
 * compresses the bitmap to JPEG at quality 90, writes a card-type DPI into its header and saves it
 * to a cache file. It then posts the file with Basic authentication to the document's image
 * endpoint for the given side. A 201 response returns the body, while timeouts and other outcomes
 * return error strings and set resultCode. onPostExecute passes the string and code to the
 * listener.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.ErrorType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUploadImageConnectRequestTask extends AsyncTask<String, String, String> {

	private static final String logTag = HttpUploadImageConnectRequestTask.class.getName();
	private int cardType;
	private Bitmap image;
	private String baseUrl;
	/**
	 * The connect flow passes 0 for the front and 1 for the back. The value picks both the cache
	 * file name and the side query parameter.
	 */
	private int side = 0;
	private String documentId;
	private int resultCode = ErrorType.NorrilinNoneError;
	private static String fileName = "CardPhoto";
	private Context context;

	private String username;
	private String password;
	private OkHttpClient client = new OkHttpClient();

	protected NetworkListener listener;

	/**
	 * Constructor for the HttpUploadImageConnectRequestTask class
	 * @param context
	 * @param image
	 * @param side
	 * @param cardType
	 * @param documentId
	 * @param username
	 * @param password
	 */
	public HttpUploadImageConnectRequestTask(Context context, Bitmap image, int side, int cardType, String documentId, String username, String password) {
		this.context = context;
		this.cardType = cardType;
		this.image = image;
		this.side = side;
		this.username = username;
		this.password = password;
		this.documentId = documentId;

		// For example, side 1 gives "CardPhoto1.jpeg".
		fileName = "CardPhoto" + side + ".jpeg";
	}

	/**
	 * Writes the DPI for the card type into the density fields of the JFIF header
	 * @param jpeg
	 * @param cardType
	 * @return
	 */
	private static byte[] applyJpegDimensions(byte[] jpeg, int cardType) {
		if (jpeg != null && jpeg.length > 17) {

			int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
			int dpi = 300;
			if(cardType == CardType.DRIVERS_LICENSE) {
				if (width == 1250) {
					dpi = 370;
				}
				else if (width == 2024) {
					dpi = 600;
				}
			} else if(cardType == CardType.MEDICAL_INSURANCE){
				if (width == 1500)
					dpi = 444;
			} else if (cardType == CardType.PASSPORT){
				if (width == 1478)
					dpi = 300;
			}


			// Density unit 1 is dots per inch, stored high byte first. For example, 444 for a
			// 1500-wide medical card gives 0x01, 0xBC in both the X and Y fields.
			jpeg[13] = 0x01;
			jpeg[14] = (byte)(dpi >> 8);
			jpeg[15] = (byte)(dpi & 0xFF);
			jpeg[16] = (byte)(dpi >> 8);
			jpeg[17] = (byte)(dpi & 0xFF);
		}
		return jpeg;
	}

	/**
	 * Set the base URL
	 * @param baseUrl
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Set {@link NetworkListener}
	 * @param listener
	 */
	public void setListener(NetworkListener listener) {
		this.listener = listener;
	}

	/**
	 * Posts the image data over HTTP and returns the response
	 */
	@Override
	protected String doInBackground(String... params) {

		if (!Utils.isNetworkAvailable(context)) {
			resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
			return "CSSNProcessingErrorCouldNotReachServer";
		}

		try {

			File imageFile = new File(context.getCacheDir(), fileName);
			imageFile.createNewFile();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A null bitmap leaves an empty array, which skips the header rewrite and uploads an
			// empty file.
			if (image != null)
				image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			byte[] bitmapData = applyJpegDimensions(bos.toByteArray(), cardType);

			FileOutputStream fos = new FileOutputStream(imageFile);
			// The finally closes the stream even when the write fails, and the failure still
			// reaches the IOException catch.
			try {
				fos.write(bitmapData);
			} finally {
				fos.close();
			}

			MediaType JPEG = MediaType.parse("image/jpeg");

			final RequestBody requestBody = RequestBody.create(JPEG, imageFile);
			
			String authorization = Credentials.basic(username, password);
			
			// For example, base "B", document "42" and side 1 give
			// "B/Document/42/Image?side=1&light=0", so setBaseUrl must be called first.
			Request request = new Request.Builder()
				    .header("Accept", "application/json")
				    .header("Authorization", authorization)
				    .url(baseUrl + "/Document/" + documentId + "/Image?side=" + side + "&light=0")
				    .post(requestBody)
				    .build();

			// Replaces the field's default client with one that has explicit timeouts: 10 s to
			// connect, 15 s per write and 30 s per read.
			client = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(15, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
			
			//Send final request
			Response response = client.newCall(request).execute();
	       	// A non-2xx status other than 408 throws and is reported with code 4 and the exception
	       	// message.
	       	if (!response.isSuccessful() && response.code() != 408) {
	       		Utils.logDebug(logTag, "Unexpected code " + response);
	       		response.close();
	       		throw new IOException("Unexpected code " + response);
	       	}
	       	
	       	// Only 201 counts as success. resultCode stays 200, which is the code the connect flow
	       	// waits for. Any other 2xx, including 200, gives "NorrilinErrorUnknown" with code 4.
	       	if(response.code() == 201) {
                return response.body().string();
	       	} else if (response.code() == 408){
	       		// A 408 passes the first check and is reported here as a timeout, with the
	       		// response closed before returning.
	       		response.close();
	       		Utils.logDebug(logTag, "webservice call, request timed out.");
				resultCode = ErrorType.NorrilinErrorTimedOut;
	       		return "NorrilinErrorTimedOut";
	       	} else {
	       		response.close();
	       		Utils.logDebug(logTag, "failed: " + response.toString());
				resultCode = ErrorType.NorrilinErrorUnknown;
	       		return "NorrilinErrorUnknown";
	       	}
		} catch(SocketTimeoutException e) {
			// SocketTimeoutException must be caught before IOException, its superclass, so a
			// timeout is reported as NorrilinErrorTimedOut.
			Utils.logDebug(logTag, "webservice call, request timed out.");
	       	resultCode = ErrorType.NorrilinErrorTimedOut;
	       	return "NorrilinErrorTimedOut";
		} catch (IOException e) {
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return e.getMessage();
		}
	}

	/**
	 * Post execute method for HTTP request
	 * @param result
	 */
	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
		// Runs on the main thread. The connect flow's callbacks rely on this, and without a
		// listener the result is dropped.
		if (listener != null)
			listener.onRequestCompleted(result, resultCode);
    }
	
}
