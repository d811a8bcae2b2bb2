/*
 * Runs a multi-step upload of a card's images and optional barcode text by chaining separate
 * background requests through listener callbacks. startRequests asks for a document instance.
 * handleInstanceResponse then starts the front image upload and the barcode post side by side. The
 * back image is uploaded only after the front succeeds. The flags frontUploaded, backUploaded and
 * barcodeSent let whichever callback finishes last start the final image data request, whose
 * result goes to the caller's listener. Any step that reports an error ends the chain without
 * calling the listener.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.ErrorType;

public class HttpProcessImageConnectRequestTask {

	private static final String logTag = HttpProcessImageConnectRequestTask.class.getName();
	private int cardType;
	private String baseUrl;
	private String instanceId;
	private String username;
	private String password;
	private String barcodeData;
	private String subscriptionId;
	private Bitmap frontImage;
	private Bitmap backImage;
	private int resultCode = ErrorType.NorrilinNoneError;
	private Context context;
	
	protected NetworkListener listener;
	
	/**
	 * hasBarcodeData and hasBothImages are fixed in the constructor and decide which completions
	 * must arrive before requestImageData runs.
	 */
	private boolean hasBarcodeData = false;
	/**
	 * The upload and barcode tasks call their listeners from onPostExecute, which runs on the main
	 * thread, so these flags are updated one callback at a time.
	 */
	private boolean frontUploaded = false;
	private boolean backUploaded = false;
	private boolean barcodeSent = false;
	private boolean hasBothImages = false;
	
	/**
	 * Constructor for the HttpProcessImageConnectRequestTask class
	 * @param context
	 * @param frontImage
	 * @param backImage
	 * @param barcodeData
	 * @param cardType
	 * @param username
	 * @param password
	 * @param subscriptionId
	 */
	public HttpProcessImageConnectRequestTask(Context context, Bitmap frontImage, Bitmap backImage, String barcodeData, int cardType, String username, String password, String subscriptionId) {
		this.context = context;
		this.frontImage = frontImage;
		this.backImage = backImage;
		this.cardType = cardType;
		this.barcodeData = barcodeData;
		this.username = username;
		this.password = password;
		this.subscriptionId = subscriptionId;
		
		// Whitespace-only text counts as no barcode: "  " gives false, so no barcode post is
		// started.
		hasBarcodeData = isNonBlank(barcodeData);
		if (frontImage != null && backImage != null) {
			hasBothImages = true;
		}
	}
	
	/**
	 * Get if the string is not blank
	 * @param input
	 * @return
	 */
	private boolean isNonBlank(String input) {
		if (input != null && !input.trim().equalsIgnoreCase("")) {
			return true;
		} 
		return false;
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
	 * Start the HTTP request
	 * @return
	 */
	public String startRequests() {
		
		// Failures found here are returned directly and never reach the listener.
		if (!Utils.isNetworkAvailable(context)) {
			resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
			return "CSSNProcessingErrorCouldNotReachServer";
		}
		
		// With neither image there is nothing to upload, so null is returned and the listener is
		// never called.
		if (frontImage == null && backImage == null)
			return null;
		
		try {
			HttpGetConnectInstanceRequestTask getInstance = new HttpGetConnectInstanceRequestTask(context, cardType, username, password, subscriptionId);
			getInstance.setBaseUrl(baseUrl);
			getInstance.setListener(new NetworkListener() {

				@Override
				public void onRequestCompleted(String result, int code) {
					handleInstanceResponse(result, code);
				}
				
			});

			// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool
			// executor is used to let these requests overlap.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				getInstance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getInstance.execute();
			}
			// null means the chain has started; the real result arrives later through the
			// listener.
			return null;
		}catch(Exception e) {
			Utils.logDebug(logTag, "failed: " + e.getMessage());
			resultCode = ErrorType.NorrilinErrorUnknown;
			return  e.getMessage();
		}
	}

	/**
	 * Handles the response of the document instance request
	 * @param result
	 * @param resultCode
	 */
	private void handleInstanceResponse(String result, int resultCode) {
		
		// The resultCode parameter shadows the field, so this method leaves the field untouched.
		Utils.logDebug(logTag, "code: " + resultCode);
		if (resultCode == ErrorType.NorrilinNoneError && result != null) {
			
			//Trim quotes from front and rear of string
			if (result.startsWith("\""))
				result = result.substring(1);
			// Strips one surrounding quote at each end. For example, "\"abc\"" becomes "abc", and
			// a lone "\"" becomes "" after the first step.
			if (result.endsWith("\"") && result.length() > 1)
				result = result.substring(0, result.length() - 1);
			
			instanceId = result;
			Utils.logDebug(logTag, "InstanceID: " + instanceId);
			
			// An id that is empty after trimming, for example from a body of "\"\"", starts no
			// uploads, and the chain stops silently.
			if (instanceId != null && !instanceId.trim().equalsIgnoreCase("")) {
				
				// Only the front upload starts here; the back upload is started from
				// onFrontUploaded once the front succeeds.
				if (frontImage != null) {
				    HttpUploadImageConnectRequestTask uploadImage = new HttpUploadImageConnectRequestTask(context, frontImage, 0, cardType, instanceId, username, password);
				    uploadImage.setBaseUrl(baseUrl);
				    uploadImage.setListener(new NetworkListener() {

						@Override
						public void onRequestCompleted(String result, int code) {
							onFrontUploaded(result, code);
						}
					});
				    
				    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				    	uploadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						uploadImage.execute();
					}
				}
				
				// The barcode post runs alongside the image uploads, so onBarcodePosted may fire
				// before or after them.
				if (hasBarcodeData) {
					HttpPostBarcodeDataConnectRequest postBarcodeData = new HttpPostBarcodeDataConnectRequest(context, barcodeData, username, password, instanceId);
					postBarcodeData.setBaseUrl(baseUrl);
					postBarcodeData.setListener(new NetworkListener() {

						@Override
						public void onRequestCompleted(String result, int code) {
							onBarcodePosted(result, code);
						}
					});
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						postBarcodeData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						postBarcodeData.execute();
					}
				}
			}
		}
	}
	
	/**
	 * Request the image data from the {@link HttpGetImageDataConnectRequest} class
	 */
	private void requestImageData() {
		// Relies on instanceId from handleInstanceResponse, so it may only run after that callback
		// has set it.
		HttpGetImageDataConnectRequest getImageData = new HttpGetImageDataConnectRequest(context, instanceId, username, password);
		getImageData.setBaseUrl(baseUrl);
		getImageData.setListener(new NetworkListener() {

			@Override
			public void onRequestCompleted(String result, int code) {
				notifyListener(result, code);
			}
		});
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			getImageData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getImageData.execute();
		}
		
	}

	/**
	 * On front side image uploaded
	 * @param result
	 * @param resultCode
	 */
	private void onFrontUploaded(String result, int resultCode) {
		if (resultCode == ErrorType.NorrilinNoneError) {
			frontUploaded = true;
			// Side 1 is passed for the back image, while the front was sent with side 0.
			if (backImage != null) {
				HttpUploadImageConnectRequestTask uploadImage = new HttpUploadImageConnectRequestTask(context, backImage, 1, cardType, instanceId, username, password);
			    uploadImage.setBaseUrl(baseUrl);
			    uploadImage.setListener(new NetworkListener() {

					@Override
					public void onRequestCompleted(String result, int code) {
						onBackUploaded(result, code);
					}
				});
			    
			    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			    	uploadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					uploadImage.execute();
				}
			} else {
				// With no back image, the final request waits for the barcode post if one was
				// started. For example, if the front finishes first, nothing happens here and
				// onBarcodePosted starts the request instead.
				if (hasBarcodeData) {
					if (barcodeSent)
						requestImageData();
				} else {
					requestImageData();
				}
			}
		} 
	}
	
	/**
	 * On back side image uploaded
	 * @param result
	 * @param resultCode
	 */
	private void onBackUploaded(String result, int resultCode) {
		if (resultCode == ErrorType.NorrilinNoneError) {
			backUploaded = true;
			// The back upload starts only after a front success, so frontUploaded is already true
			// here whenever hasBothImages holds.
			if (hasBothImages) {
				if (frontUploaded && backUploaded) {
					if (hasBarcodeData) {
						if (barcodeSent)
							requestImageData();
					} else {
						requestImageData();
					}
				}
			} else {
				if (hasBarcodeData) {
					if (barcodeSent)
						requestImageData();
				} else {
					requestImageData();
				}
			}
		}
	}
	
	/**
	 * On barcode posted
	 * @param result
	 * @param resultCode
	 */
	private void onBarcodePosted(String result, int resultCode) {
		// The later of this callback and the last image callback starts the request. The earlier
		// one finds its condition unmet, so requestImageData runs once.
		if (resultCode == ErrorType.NorrilinNoneError) {
			barcodeSent = true;
			if (hasBothImages) {
				if (frontUploaded && backUploaded) {
					requestImageData();
				}
			} else {
				if (frontUploaded || backUploaded) {
					requestImageData();
				}
			}
		}
	}
	
	/**
	 * Notifies the NetworkListener
	 */
	private void notifyListener(String result, int resultCode) {
		if (resultCode == ErrorType.NorrilinNoneError && listener != null) {
			// Passes this task's own resultCode, not the image data request's code, which was just
			// checked to be NorrilinNoneError.
			listener.onRequestCompleted(result, this.resultCode);
		}
	}
}
