/*
 * Builds and posts a single processing request for a card's captured images on a background
 * thread. doInBackground compresses the front and back bitmaps to JPEG, writes a card-type DPI
 * into each header and saves both in the cache directory. It then picks a body layout from the
 * card type, region, barcode data and singlePart. The request goes to the URL given as the first
 * execute argument, with a license-key Authorization header and fixed Accept headers. The body or
 * an error string reaches the listener in onPostExecute, together with resultCode.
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {

	private static final String logTag = HttpProcessImageRequestTask.class.getName();
	private int cardType;
	private int region;
	private String barcodeData;
	private String licenseKey;
	private Bitmap frontImage;
	private Bitmap backImage;
	private int resultCode = ErrorType.NorrilinNoneError;

	private Context context;
	private OkHttpClient client = new OkHttpClient();


	/**
	 * Read only for driver's licenses outside regions 0 and 1 when there is no back image: true
	 * sends the front JPEG alone as the whole body.
	 */
	private boolean singlePart = false;
	
	protected NetworkListener listener;
	
	/**
	 * Constructor for the HttpProcessImageRequestTask class
	 * @param context
	 * @param frontImage
	 * @param backImage
	 * @param singlePart
	 * @param cardType
	 * @param region
	 * @param licenseKey
	 * @param barcodeData
	 */
	public HttpProcessImageRequestTask(Context context, Bitmap frontImage, Bitmap backImage, boolean singlePart, int cardType, int region, String licenseKey, String barcodeData) {
		this.context = context;
		this.frontImage = frontImage;
		this.backImage = backImage;
		this.cardType = cardType;
		this.region = region;
		this.barcodeData = barcodeData;
		this.licenseKey = licenseKey;
		this.singlePart = singlePart;
	}

	/**
	 * Writes the DPI for the card type into the density fields of the JFIF header
	 * @param jpeg
	 * @param cardType
	 * @return
	 */
	private static byte[] applyJpegDimensions(byte[] jpeg, int cardType) {
		// In a JFIF header, bytes 13 to 17 hold the density unit and the X and Y density, so
		// arrays of 17 bytes or fewer, including an empty one, are returned untouched.
		if (jpeg != null && jpeg.length > 17) {

			// The width comes from the shared SDK controller, not from the bitmap. Any width or
			// card type not listed keeps 300.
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


			// Unit 1 means dots per inch. Each density is two bytes, high byte first: 370 gives
			// 0x01, 0x72, and 600 gives 0x02, 0x58.
			jpeg[13] = 0x01;
			jpeg[14] = (byte)(dpi >> 8);
			jpeg[15] = (byte)(dpi & 0xFF);
			jpeg[16] = (byte)(dpi >> 8);
			jpeg[17] = (byte)(dpi & 0xFF);
		}
		return jpeg;
	}

	/**
	 * Set {@link NetworkListener}
	 * @param listener
	 */
	public void setListener(NetworkListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Post the image data over HTTP
	 */
	@Override
	protected String doInBackground(String... params) {
		if (!Utils.isNetworkAvailable(context)) {
			resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
			return "CSSNProcessingErrorCouldNotReachServer";
		}

		final MediaType PNG = MediaType.parse("image/png");
		final MediaType TXT = MediaType.parse("text/plain");

		int quality = 90;

		// The default quality is 90; it drops to 50 when the controller reports that AssureID is
		// not allowed.
		if (!NorrilinAndroidMobileSDKController.getInstance().isAssureIDAllowed()) quality = 50;
			
		try {
			

			//Front
			File frontFile = new File(context.getCacheDir(), "frontSideCardPhoto.JPEG");
			// Both cache files are always created and written. A null bitmap leaves an empty byte
			// array, so its file ends up empty.
			frontFile.createNewFile();

			ByteArrayOutputStream frontBos = new ByteArrayOutputStream();
			if (frontImage != null) {
				// Face captures use fixed qualities, 75 for the front and 100 for the back,
				// instead of the quality chosen above.
				if (cardType == CardType.FACIAL_RECOGNITION){
					frontImage.compress(Bitmap.CompressFormat.JPEG, 75, frontBos);
				} else {

					frontImage.compress(Bitmap.CompressFormat.JPEG, quality, frontBos);
				}
			}
			byte[] frontBitmapData = applyJpegDimensions(frontBos.toByteArray(), cardType);

			//Back
			File backFile = new File(context.getCacheDir(), "backSideCardPhoto.JPEG");
			backFile.createNewFile();

			ByteArrayOutputStream backBos = new ByteArrayOutputStream();
			if (backImage != null) {
				if (cardType == CardType.FACIAL_RECOGNITION){
					backImage.compress(Bitmap.CompressFormat.JPEG, 100, backBos);
				} else {

					backImage.compress(Bitmap.CompressFormat.JPEG, quality, backBos);
				}
			}
			byte[] backBitmapData = applyJpegDimensions(backBos.toByteArray(), cardType);

			// The cache file names are fixed, so each run overwrites the files from the previous
			// run.
			FileOutputStream fos = new FileOutputStream(frontFile);
			fos.write(frontBitmapData);
			fos.close();

			FileOutputStream fos2 = new FileOutputStream(backFile);
			fos2.write(backBitmapData);
			fos2.close();

			RequestBody requestBody = null;
			
			if (this.cardType == CardType.DRIVERS_LICENSE) {
				if (region == 0 || region == 1) {
					// Both images plus a barcode of at most two characters send only the two
					// images; for example, barcode "ab" still sends front and back. Any other case
					// sends the front with a barcode text part.
					if (frontImage != null && backImage != null && (barcodeData == null || barcodeData.length() <= 2)) {
						requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
								.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(PNG, frontFile))
								.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(PNG, backFile))
								.build();
					} else {
						// Only null or empty becomes the placeholder, so a short non-empty barcode
						// such as "ab" is written as it is.
						if (barcodeData == null || barcodeData.isEmpty())
							barcodeData = "\"NA\"";

						File barcodeDataFile = new File(context.getCacheDir(), "barcodeString.txt");
						barcodeDataFile.createNewFile();
						FileOutputStream fos3 = new FileOutputStream(barcodeDataFile);
						fos3.write(barcodeData.getBytes());
						fos3.close();
						
						requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
								.addFormDataPart("file", "photo1.JPEG", RequestBody.create(PNG, frontFile))
								.addFormDataPart("file2", "barcodeString.txt", RequestBody.create(TXT, barcodeDataFile))
								.build();
					}
				} else {
					// In the other regions a null or empty barcode also becomes the
					// placeholder.
					if (barcodeData != null) { //Add placeholder if barcode data is null or empty
						if (barcodeData != null && barcodeData.isEmpty())
							barcodeData = "\"NA\"";
					} else {
						barcodeData = "\"NA\"";
					}

					// A back image takes priority: the barcode placeholder is prepared above but
					// not sent in this case.
					if (backImage != null) { //Both sides
						requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
								.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(PNG, frontFile))
								.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(PNG, backFile))
								.build();
					} else {
						if (singlePart) { //Front photo only
							requestBody = RequestBody.create(PNG, frontFile);
						} else { //Send barcode data
							File barcodeDataFile = new File(context.getCacheDir(), "barcodeString.txt");
							barcodeDataFile.createNewFile();
							FileOutputStream fos3 = new FileOutputStream(barcodeDataFile);
							fos3.write(barcodeData.getBytes());
							fos3.close();

							requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
									.addFormDataPart("file", "photo1.JPEG", RequestBody.create(PNG, frontFile))
									.addFormDataPart("file2", "barcodeString.txt", RequestBody.create(TXT, barcodeDataFile))
									.build();
						}
					}
				}
				
			} else if (this.cardType == CardType.FACIAL_RECOGNITION) {

				// Face captures always send both parts; the back part is an empty file when
				// backImage is null.
				requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
						.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(PNG, frontFile))
						.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(PNG, backFile))
						.build();

			} else if (this.cardType == CardType.MEDICAL_INSURANCE) {
				if (backImage != null) {
					requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(PNG, frontFile))
					.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(PNG, backFile))
					.build();
				} else {
					requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(PNG, frontFile))
					.build();
				}

			} else {
				// Any other card type sends the front JPEG alone as the body.
				requestBody = RequestBody.create(PNG, frontFile);
			}
			
			String authCode = "NA";
			if (licenseKey != null) {
				// Newlines are removed from the encoder output so the header value stays on one
				// line. A null key sends "NA" instead.
				authCode = "LicenseKey " + Encoding.encode(licenseKey.getBytes());
				authCode = authCode.replaceAll("\n", "");
			}

			String acceptedTypes = "*/*";
			String acceptedEncoding = "gzip, deflate";
			String acceptedLanguage = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
			String useragent = "idScanGO/".concat(System.getProperty("http.agent"));

			// The URL is params[0], so execute must be called with the endpoint as its first
			// argument.
			Request request = new Request.Builder()
					.header("Accept", acceptedTypes)
					.addHeader("Authorization", authCode)
					.addHeader("User-Agent", useragent)
					.addHeader("Accept-Encoding", acceptedEncoding)
					.addHeader("Accept-Language", acceptedLanguage)
					.url(params[0])
					.post(requestBody)
					.build();

			// Replaces the default client from the field with one that has explicit timeouts: 10 s
			// to connect, 15 s per write and 30 s per read.
			client = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(15, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();

			//Send final request
			Response response = client.newCall(request).execute();
			// This IOException lands in the IOException catch below, which returns its message
			// with NorrilinErrorUnknown.
			if (!response.isSuccessful()) {
				Utils.logDebug(logTag, "Unexpected code " + response);
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			// Only 200 returns the body. Any other 2xx status yields "NorrilinErrorUnknown" with
			// code 4.
			if(response.code() == 200) {
				return response.body().string();
			} else if (response.code() == 408) {
				Utils.logDebug(logTag, "webservice call, request timed out.");
				resultCode = ErrorType.NorrilinErrorTimedOut;
				return "NorrilinErrorTimedOut";
			} else {
				Utils.logDebug(logTag, "failed: " + response.toString());
				resultCode = ErrorType.NorrilinErrorUnknown;
				return "NorrilinErrorUnknown";
			}
		} catch(SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so its catch must come first to
			// report a timeout rather than a generic failure.
			Utils.logDebug(logTag, "webservice call, request timed out.");
			resultCode = ErrorType.NorrilinErrorTimedOut;
			return "NorrilinErrorTimedOut";
		} catch (IOException e) {
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the main thread after doInBackground. Without a listener the result is dropped.
		if (listener != null)
			listener.onRequestCompleted(result, resultCode);
	}
}
