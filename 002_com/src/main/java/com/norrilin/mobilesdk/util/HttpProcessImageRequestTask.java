/*
 * Uploads photos of an identity card, and for some card kinds a barcode text, to the URL given as
 * the first execute argument, then reports the server reply to a listener. The constructor
 * captures the images, card type, region, licence key and barcode text. doInBackground compresses
 * the bitmaps to JPEG files in the app cache directory and builds the request body from them
 * according to cardType and cardRegion. It posts that body with a LicenseKey Authorization header
 * and sets codeError. onPostExecute hands the result string and codeError to the NetworkListener
 * on the main thread: 0 for no network, 4 for failures, 5 for HTTP 408, and 200 unchanged on
 * success.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

import com.norrilin.mobilesdk.util.HttpRequestTask.NetworkListener;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {

	private static final String TAG = HttpProcessImageRequestTask.class
			.getName();

	/**
	 * JPEG quality on the 0 to 100 scale of Bitmap.compress, applied to both sides.
	 */
	private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 75;

	/**
	 * The cache file names are also the multipart file names the server sees; DUAL_FRONT_IMAGE
	 * replaces the front name only in the barcode upload.
	 */
	private static final String FRONT_IMAGE_FILE_NAME = "frontSideCardPhoto.JPEG";
	private static final String BACK_IMAGE_FILE_NAME = "backSideCardPhoto.JPEG";
	private static final String DUAL_FRONT_IMAGE = "photo1.JPEG";
	private static final String PDF417_FILE_NAME = "barcodeString.txt";

	private Context context;
	private Bitmap frontImage;
	private Bitmap backImage;
	private int cardType;
	private int cardRegion;
	private String licenseKey;
	private String pdf417;
	/**
	 * Starts at 200 and is changed only on failure paths, so the listener sees 200 after a
	 * successful upload.
	 */
	private int codeError = 200;

	// Listener
	protected NetworkListener networkListener;

	public HttpProcessImageRequestTask(Context contextParam,
			Bitmap frontImageParam, Bitmap backImageParam, int cardType,
			int region, String licenseKeyParam, String pdf417) {
		this.context = contextParam;
		this.frontImage = frontImageParam;
		this.backImage = backImageParam;
		this.cardType = cardType;
		this.cardRegion = region;
		this.licenseKey = licenseKeyParam;
		this.pdf417 = pdf417;
	}

	protected void setLicenseKey(String key) {
		this.licenseKey = key;
	}

	protected void setFrontImage(Bitmap sendFrontImage) {
		frontImage = sendFrontImage;
	}

	protected void setBackImage(Bitmap sendBackImage) {
		backImage = sendBackImage;
	}

	protected void setCardType(int type) {
		cardType = type;
	}

	public void setListener(NetworkListener listener) {
		this.networkListener = listener;
	}

	@Override
	protected String doInBackground(String... uri) {
		if (!Utils.isNetworkAvailable(context)) {
			codeError = 0;
			return "CSSNProcessingErrorCouldNotReachServer";
		}

		HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
		String responseString = null;
		FileInputStream frontImageFis = null;
		try {

			// Front Side
			File frontImageFile = new File(context.getCacheDir(),
					FRONT_IMAGE_FILE_NAME);
			// The file is created and later written even when frontImage is null; it then holds
			// zero bytes because the buffer stays empty.
			frontImageFile.createNewFile();
			ByteArrayOutputStream frontImageBaos = new ByteArrayOutputStream();
			if (frontImage != null)
				frontImage.compress(Bitmap.CompressFormat.JPEG,
						SENT_IMAGE_QUALITY_JPEG_COMPRESSION, frontImageBaos);
			byte[] frontImageByteArray = frontImageBaos.toByteArray();

			// Back Side
			File backImageFile;
			backImageFile = new File(context.getCacheDir(),
					BACK_IMAGE_FILE_NAME);
			backImageFile.createNewFile();
			ByteArrayOutputStream backImageBaos = new ByteArrayOutputStream();
			if (backImage != null)
				backImage.compress(Bitmap.CompressFormat.JPEG,
						SENT_IMAGE_QUALITY_JPEG_COMPRESSION, backImageBaos);
			byte[] backImageByteArray = backImageBaos.toByteArray();

			// Both files are written before the request is built because FileBody and the
			// streaming entity read from disk, not from the byte arrays.
			FileOutputStream frontImageFos = new FileOutputStream(frontImageFile);
			frontImageFos.write(frontImageByteArray);
			frontImageFos.close();

			FileOutputStream backImageFos = new FileOutputStream(backImageFile);
			backImageFos.write(backImageByteArray);
			backImageFos.close();

			HttpPost httpPost = new HttpPost(uri[0]);

			String authHeader = null;
			if (licenseKey != null) {
				authHeader = licenseKey;
				// The key's bytes go through Encoding.EncodeBase64 and get the LicenseKey prefix;
				// newlines are stripped so the header value stays on one line.
				authHeader = "LicenseKey " + Encoding
						.EncodeBase64(authHeader.getBytes());
				authHeader = authHeader.replaceAll("\n", "");
			}

			String headerAccept = "*/*";
			String acceptEncoding = "gzip, deflate";
			String acceptLanguage = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
			String userAgent = System.getProperty("http.agent");
			// The device's http.agent system property is appended after the app prefix.
			String userAgentValue = "idScanGO/"
					.concat(userAgent);

			httpPost.addHeader("Accept", headerAccept);
			httpPost.addHeader("Authorization", authHeader);
			httpPost.addHeader("User-Agent", userAgentValue);
			httpPost.addHeader("Accept-Encoding", acceptEncoding);
			httpPost.addHeader("Accept-Language", acceptLanguage);

			// The body depends on the case. For type 1, or type 0 outside regions 0 and 1, the
			// front goes as part file and the back as file2 only when a back bitmap exists. For
			// type 0 in region 0 or 1, the front goes under DUAL_FRONT_IMAGE with the barcode text
			// as file2. Any other type streams the front JPEG as the raw body.
			if (cardType == 1) {
					MultipartEntity multipartContent = new MultipartEntity();

					FileBody frontImageFileBody = new FileBody(frontImageFile,
							FRONT_IMAGE_FILE_NAME, "image/jpg", "UTF-8");
					FileBody backImageFileBody = new FileBody(backImageFile,
							BACK_IMAGE_FILE_NAME, "image/jpg", "UTF-8");

					multipartContent.addPart("file", frontImageFileBody);
			
					if (backImage != null){
						multipartContent.addPart("file2", backImageFileBody);
					}
					httpPost.setEntity(multipartContent);
				} else if (cardType == 0) {
					if (cardRegion == 0 || cardRegion == 1) {
						// Check empty string PDF417
						if (pdf417.isEmpty()) {
							pdf417 = "NA";
						}

						File barcodeDataFile = new File(context.getCacheDir(),
								PDF417_FILE_NAME);
						barcodeDataFile.createNewFile();

						FileOutputStream pdf417Fos = new FileOutputStream(
								barcodeDataFile);
						pdf417Fos.write(pdf417.getBytes());
						pdf417Fos.close();

						MultipartEntity multipartContent = new MultipartEntity();

						FileBody frontImageFileBody = new FileBody(frontImageFile,
								DUAL_FRONT_IMAGE, "image/jpg",
								"UTF-8");

						FileBody PDF417FileBody = new FileBody(barcodeDataFile,
								PDF417_FILE_NAME, "text/plain", "UTF-8");

						multipartContent.addPart("file", frontImageFileBody);
						multipartContent.addPart("file2", PDF417FileBody);
						
						httpPost.setEntity(multipartContent);
					} else {
						MultipartEntity multipartContent = new MultipartEntity();

						FileBody frontImageFileBody = new FileBody(frontImageFile,
								FRONT_IMAGE_FILE_NAME, "image/jpg",
								"UTF-8");
						FileBody backImageFileBody = new FileBody(backImageFile,
								BACK_IMAGE_FILE_NAME, "image/jpg", "UTF-8");

						multipartContent.addPart("file", frontImageFileBody);
						if (backImage != null){
							multipartContent.addPart("file2", backImageFileBody);
						}
						httpPost.setEntity(multipartContent);
					}
			}else {
				// Length -1 marks the size as unknown, and chunked transfer lets the body be sent
				// without one. The stream must stay open until execute has read it, so it is
				// closed in finally.
				frontImageFis = new FileInputStream(frontImageFile);
				InputStreamEntity entity = new InputStreamEntity(
						frontImageFis, -1);
				entity.setChunked(true);
				httpPost.setEntity(entity);
			}
			
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			// The body is read fully before the status check so the error branch can log it.
			ByteArrayOutputStream responseBaos = new ByteArrayOutputStream();
			response.getEntity().writeTo(responseBaos);
			responseBaos.close();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				responseString = responseBaos.toString();
			} else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
				Log.v(TAG, "webservice call, request timed out.");
				codeError = 5;
				return "CSSNProcessingErrorTimedOut";
			} else {
				Log.d(TAG, "failed: " + responseBaos.toString());
				codeError = 4;
				return "CSSNProcessingErrorUnknown";
			}

		} catch (ClientProtocolException e) {
			Log.v(TAG, "failed: " + e.getMessage(), e);
			codeError = 4;
			// The exception message, which may be null, becomes the result passed to the listener.
			return e.getMessage();
		} catch (IOException e) {
			Log.v(TAG, "failed: " + e.getMessage(), e);
			codeError = 4;
			return e.getMessage();
		} finally {
			if (frontImageFis != null) try { frontImageFis.close(); } catch (IOException ignored) { }
		}
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (networkListener != null) {
			networkListener.networkRequestCompleted(result, codeError);
		}
	}
}
