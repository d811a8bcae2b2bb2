/*
 * Shows a full-screen camera screen that scans PDF417 barcodes through a RecognizerView, set up
 * from intent extras: licence, recognizer settings, and flags for the watermark, the flashlight
 * button and barcode cropping. Recognition results arrive in onScanningDone. The first four only
 * resume scanning and the fifth is reported to the controller's card-cropping listener. While the
 * fourth is counted, onImageAvailable turns one camera frame into a JPEG and passes it to a
 * CroppingTaskPDF417. A per-second countdown built in startTimer runs alongside; at zero, with the
 * watermark flag set, it pauses scanning and asks whether to retry or give up. The countdown,
 * dialogs and lifecycle callbacks share static state, so startTimer must have run in onCreate
 * before onDestroy, onBackPressed or the dialogs use the handler.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.geometry.Point;
import com.microblink.geometry.Quadrilateral;
import com.microblink.geometry.quadDrawers.QuadrilateralDrawer;
import com.microblink.hardware.SuccessCallback;
import com.microblink.image.Image;
import com.microblink.image.ImageListener;
import com.microblink.image.ImagePlane;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.barcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.NotSupportedReason;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognitionType;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.RecognizerViewEventListener;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.QuadView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * describeContents and writeToParcel are here only because one of the implemented listener
 * interfaces requires them, since Activity itself is not Parcelable.
 */
public class CameraPDF417 extends Activity implements ScanResultListener, CameraEventsListener, RecognizerViewEventListener, ImageListener {

	/**
	 * Counts recognition results since the last onResume; the value 4 enables frame capture and 5
	 * triggers reporting.
	 */
	private int mScanCount = 0;
	/**
	 * Seconds left in the countdown; it is decremented once per tick of the shared runnable.
	 */
	static int counter = 0;
	/**
	 * Starting value of the countdown, parsed from barcodeTextDialog[2] in startTimer (10 with the
	 * default texts).
	 */
	static int max_counter = 10;
	/**
	 * Makes addTime take effect only once per countdown start; startTimer resets it.
	 */
	private static boolean time_added = false;
	public static boolean showWatermark;
	/**
	 * Limits frame capture to one frame per resume; onResume clears it.
	 */
	public static boolean wasCapturedBarcodeImage = false;
	/**
	 * Countdown tick, shared by the timer, the retry button and every callback that must cancel
	 * it.
	 */
	private static Runnable runnable;
	private static boolean showMessage = true;
	private static boolean showFlashlight = true;
	/**
	 * When true, frames are captured for cropping and the activity stays open after the barcode
	 * text is reported.
	 */
	private static boolean canCropBarcode = false;
	private static Handler handler;
	/**
	 * Context for the timeout dialog, which is built inside an anonymous Runnable with no direct
	 * reference to this activity.
	 */
	private static CameraPDF417 instance;
	private static final String WATERMARK = "WATERMARK";
	private static final String FLASHLIGHT = "FLASHLIGHT";
	private static final String CANCROPBARCODE = "canCropBarcode";
	private static final String BARCODEDRAWABLE = "BARCODEDRAWABLE";
	private static final String PDF417BARCODEDIALOG = "PDF417BARCODEDIALOG";

	private Drawable drwblFlashlightOff;
	private Drawable drwblFlashlightOn;
	private ImageButton flashlightImageButton;
	private RecognizerView mRecognizerView;
	private QuadView mQuadView;
	/**
	 * Five dialog texts: title, message, countdown seconds, retry label and give-up label, in that
	 * order.
	 */
	private static String[] barcodeTextDialog;

	/**
	 * Flipped only after the SDK confirms a torch change succeeded, so it tracks the real torch
	 * state.
	 */
	private boolean mTorchEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView further down, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Initialize recognizer view
		mRecognizerView = new RecognizerView(this);

		// get licence settings
		Bundle extras = getIntent().getExtras();
		// Without extras, neither the licence nor the recognizer settings are applied to the view.
		if (extras != null) {
			try {
				mRecognizerView.setLicenseKey(
						extras.getString("EXTRAS_LICENSE_KEY"),
						extras.getString("EXTRAS_LICENSEE"));
			} catch (InvalidLicenceKeyException e) {
				e.printStackTrace();
				Toast.makeText(this, "Invalid licence key", Toast.LENGTH_SHORT)
						.show();
				finish();
			}

			// Whenever extras exist, they must carry this array, since its length is read without
			// a null check.
			Parcelable[] parcelables = extras
					.getParcelableArray("EXTRAS_RECOGNIZER_SETTINGS_ARRAY");
			RecognizerSettings[] recognizerSettingsArray = new RecognizerSettings[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				recognizerSettingsArray[i] = (RecognizerSettings) parcelables[i];
			}
			// set recognizer settings
			mRecognizerView.setRecognitionSettings(recognizerSettingsArray);
		}

		// Set up listeners for scan results, camera and view events
		mRecognizerView.setScanResultListener(this);
		mRecognizerView.setCameraEventsListener(this);
	    mRecognizerView.setRecognizerViewEventListener(this);
		// Set up image listener in order to receive camera frames
		mRecognizerView.setImageListener(this);
		mRecognizerView.setAnimateRotation(true);
		// Set up new aspect fill mode
		mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);

		// Create the Recognizer View, must be called before adding child views
		mRecognizerView.create();

		// Set recognizer view as content view
		setContentView(mRecognizerView);

		// Create the quad view finder
		mQuadView = new QuadView(this, null, new QuadrilateralDrawer(this),
				0.15, 0.15, mRecognizerView.getHostScreenOrientation());
		// Add non-dynamic UI components
		mRecognizerView.addChildView(mQuadView, false);

		// Single overlay holding the optional banner image, watermark text and flashlight button,
		// added to the recognizer view as one child.
		RelativeLayout mainLayout = new RelativeLayout(
				getApplicationContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(params);
		// The drawable is optional, but when present it must be a BitmapDrawable for the cast
		// below.
		Drawable drwbl = Utils.getDrawablePDF417();
		if (drwbl != null) {
			Bitmap bmp = ((BitmapDrawable) drwbl).getBitmap();

			ImageView image = new ImageView(this);
			image.setImageBitmap(bmp);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The same margin is used above and below, so the image sits centred between them; see
			// dpToPx for how it is scaled.
			int bottomAndTopMargin = dpToPx(100);
			params1.topMargin = bottomAndTopMargin;
			params1.bottomMargin = bottomAndTopMargin;
			image.setLayoutParams(params1);
			mainLayout.addView(image);
		}

		// The same WATERMARK flag also decides whether the countdown shows its timeout dialog.
		showMessage = getIntent().getBooleanExtra(WATERMARK, false);
		if (showMessage) {
			TextView textViewWatermark = new TextView(mRecognizerView.getContext());
			textViewWatermark.setTextColor(Color.WHITE);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params1.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			textViewWatermark.setLayoutParams(params1);
			mainLayout.addView(textViewWatermark);
		}
		showFlashlight = getIntent().getBooleanExtra(FLASHLIGHT, false);
		if (showFlashlight) {
			final PackageManager pm = getPackageManager();
			// The button is only built on devices that report a camera flash; its click handler is
			// attached later, in onCameraPreviewStarted.
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				drwblFlashlightOff = Utils.getDrawableFlashlightOff();
				drwblFlashlightOn = Utils.getDrawableFlashlightOn();

				flashlightImageButton = new ImageButton(mRecognizerView.getContext());
				flashlightImageButton.setImageDrawable(drwblFlashlightOff);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params1.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
						NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
						NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
						NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
				flashlightImageButton.setLayoutParams(params1);
				flashlightImageButton.bringToFront();
				flashlightImageButton.setBackground(null);

				mainLayout.addView(flashlightImageButton);
			}
		}
		// Read here so both onScanningDone and onImageAvailable see it before the first frame.
		canCropBarcode = getIntent().getBooleanExtra(CANCROPBARCODE, false);
		mRecognizerView.addChildView(mainLayout, false);

		String[] dialogTexts = getIntent().getStringArrayExtra(PDF417BARCODEDIALOG);

		 // Must be set before startTimer, because the timeout dialog is built with this reference.
		 instance = this;
		// Has to come before startTimer, which parses the countdown length out of these texts.
		initBarcodeDialogProperties(dialogTexts);
		startTimer();
	}

	/**
	 * Copies the supplied texts only when exactly five are given; any other length, or null, falls
	 * back to the defaults, so entry 2 must always parse as an integer.
	 */
	private static void initBarcodeDialogProperties(String[] properties) {
		barcodeTextDialog = new String[5];
		if (properties != null && properties.length == 5) {
			for (int i = 0; i < 5; i++) {
				barcodeTextDialog[i] = properties[i];
			}
		} else {
			barcodeTextDialog[0] = "NorrilinMobileSDK";
			barcodeTextDialog[1] = "Unable to scan the barcode?";
			barcodeTextDialog[2] = "10";
			barcodeTextDialog[3] = "Try Again";
			barcodeTextDialog[4] = "Yes";
		}
	}

	/**
	 * Extends the running countdown once per timer start: with counter at 7, addTime(5) makes it
	 * 12, and a second call before the next startTimer is ignored.
	 */
	public static void addTime(int time) {
		if (!time_added) {
			counter += time;
		}
		time_added = true;

	}
	@Override
	protected void onStart() {
		super.onStart();
		mRecognizerView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a fresh cycle: up to one captured frame and five new results before
		// reporting.
		wasCapturedBarcodeImage = false;
		mScanCount = 0;
		mRecognizerView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRecognizerView.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mRecognizerView.stop();
	}

	@Override
	protected void onDestroy() {
		// The pending countdown is removed so it cannot show its dialog on this finished activity.
		handler.removeCallbacks(runnable);
		mRecognizerView.destroy();
		super.onDestroy();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mRecognizerView.changeConfiguration(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Stopping the countdown keeps its dialog from opening after the activity has finished.
		setResult(RESULT_CANCELED, null);
		handler.removeCallbacks(runnable);
		finish();
	}

	@Override
	public void onScanningDone(BaseRecognitionResult[] baseRecognitionResults, RecognitionType recognitionType) {
		// The first four results only resume scanning; the fifth stops the countdown and reports
		// the text of the first result.
		mScanCount++;
		if (mScanCount >= 5) {
			// Assumes the first recognizer configured in the extras yields Pdf417ScanResult, or
			// the cast throws.
			Pdf417ScanResult pdf417Data = (Pdf417ScanResult) baseRecognitionResults[0];
			handler.removeCallbacks(runnable);
			if (NorrilinAndroidMobileSDKController.getInstance()
					.getCardCroppingListener() != null) {
				NorrilinAndroidMobileSDKController.getInstance()
						.getCardCroppingListener()
						.onPDF417Finish(pdf417Data.getStringData());
				// With cropping enabled the activity stays open after the text is reported, so the
				// cropping task started from onImageAvailable can still use it.
				if (!canCropBarcode) {
					finish();
				}
			}
		} else {
			mRecognizerView.resumeScanning();
		}
	}

	@Override
	public void onCameraPreviewStarted() {
		// The click handler is attached only when the flashlight option is on and the camera
		// reports torch support; otherwise the button does nothing.
		if (showFlashlight) {
			if (mRecognizerView.isCameraTorchSupported()) {
				flashlightImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Requests the opposite of the current state; the icon and flag change
						// only inside the success callback.
						mRecognizerView.setTorchState(!mTorchEnabled, new SuccessCallback() {
							@Override
							public void onOperationDone(final boolean success) {

								// The SDK callback is wrapped in runOnUiThread so the flag and the
								// button drawable change on the UI thread.
								CameraPDF417.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (success) {
											mTorchEnabled = !mTorchEnabled;
											if (mTorchEnabled) {
												flashlightImageButton.setImageDrawable(drwblFlashlightOn);
											} else {
												flashlightImageButton.setImageDrawable(drwblFlashlightOff);
											}
										}
									}
								});
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onAutofocusStarted(Rect[] rects) {
	}

	@Override
	public void onAutofocusStopped(Rect[] rects) {
	}

	@Override
	public void onAutofocusFailed() {
	}

	// Startup errors are reported through the error dialog
	@Override
	public void onStartupError(Throwable throwable) {
		errorDialog();
	}

	@Override
	public void onNotSupported(NotSupportedReason notSupportedReason) {
		Log.e("ERROR", "Not supported reason: " + notSupportedReason);
	}

	//Error dialog
	private void errorDialog() {
		// Not cancelable, so the only way out is OK, which cancels the result, stops the
		// countdown, finishes the activity and reports "NA" to the listener if one is set.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage("There has been an error!").setTitle("Error").setCancelable(false)
				.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (dialog != null) {
									dialog.dismiss();
								}
								setResult(RESULT_CANCELED);
								handler.removeCallbacks(runnable);
								finish();

								if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null)
									NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("NA");
									dialog.dismiss();

							}
						}).create().show();
	}
	@Override
	public void onNothingDetected() {
		// Resets the viewfinder to its default target and shows a failed detection.
		mQuadView.setDefaultTarget();
		mQuadView.publishDetectionStatus(DetectionStatus.FAIL);
	}

	@Override
	public void onDisplayPointsOfInterest(List<Point> points, DetectionStatus detectionStatus) {
		mQuadView.publishDetectionStatus(detectionStatus);

	}

	@Override
	public void onDisplayQuadrilateralObject(Quadrilateral quadrilateralObject, DetectionStatus detectionStatus) {
		// Moves the viewfinder to the detected quadrilateral before publishing its status.
		mQuadView.setNewTarget(quadrilateralObject);
		mQuadView.publishDetectionStatus(detectionStatus);
	}



	/**
	 * Scales by the horizontal physical dpi rather than the logical density: with xdpi 320,
	 * 320/160 = 2, so 100 dp gives 200 px.
	 */
	public int dpToPx(int dp) {
		Resources r = getApplicationContext().getResources();
		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	private void startTimer() {
		// Throws NumberFormatException if the third dialog text is not an integer.
		max_counter = Integer.valueOf(barcodeTextDialog[2]);
		counter = max_counter;
		time_added = false;
		runnable = new Runnable() {
			public void run() {
				// Each tick lowers the counter and reposts itself one second later until it
				// reaches zero; with max_counter 10 the check succeeds on the tenth tick, about
				// ten seconds after start.
				counter--;

				// when the countdown runs out, ask the user whether to keep trying
				if (counter == 0 ) {
					// Without the watermark flag, reaching zero just stops the ticks and scanning
					// continues with no dialog.
					if (showMessage) {
						// Scanning is paused so no result arrives while the user is answering.
						mRecognizerView.pauseScanning();
						AlertDialog.Builder builder = new AlertDialog.Builder(instance);
						// Giving up reports "NA" to the listener if one is set, cancels the result
						// and finishes the activity.
						builder.setNegativeButton(barcodeTextDialog[4], new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null)
									NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("NA");
								dialog.dismiss();
								setResult(RESULT_CANCELED);
								finish();
							}
						});
						// Retrying restores the full count, reposts the tick and resumes scanning.
						builder.setPositiveButton(barcodeTextDialog[3], new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								counter = max_counter;
								handler.postDelayed(runnable, 1000);
								dialog.dismiss();
								mRecognizerView.resumeScanning();
							}
						});

						builder.setMessage(barcodeTextDialog[1]);

						builder.setTitle(barcodeTextDialog[0]);

						builder.create().show();

					}

				} else {
					// keep counting down once per second
					handler.postDelayed(this, 1000);
				}
			}

		};

		// new Handler() binds to the looper of the calling thread, here the UI thread running
		// onCreate, so ticks and dialogs run on that thread.
		handler = new Handler();
		handler.postDelayed(runnable, 1000);
	}



	//When image is available for the sdk to capture
	@Override
	public void onImageAvailable(Image image) {
		// Fires on the first frame that arrives while exactly four results have been counted, if
		// cropping is enabled and no frame has been taken since the last resume.
		if(mScanCount==4 && !wasCapturedBarcodeImage && canCropBarcode) {
			wasCapturedBarcodeImage = true;
			switch (image.getImageFormat()) {
				//if ALPHA
				case ALPHA_8:
					// The single grey channel is expanded into a 4-byte-per-pixel buffer matching
					// the ARGB_8888 bitmap.
					Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
					//image has only one plane (black and white single channel plane)
					ImagePlane plane = image.getImagePlanes()[0];
					bitmap.copyPixelsFromBuffer(createBufferWithoutStrides(plane.getBuffer(), image.getWidth(), image.getHeight(), plane.getRowStride()));

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						// JPEG at quality 100; the bytes, together with the controller's width, go
						// to the cropping task.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						CroppingTaskPDF417 cTaskPDF417 = new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth());
						cTaskPDF417.execute();
					} catch (Exception e) {
						Log.e("Saving ALPHA image: {}", e.toString());
					} finally {
						if (null != baos) {
							try {
								baos.close();
							} catch (IOException ex) {
								Log.e("Saving ALPHA image: {}", ex.toString());
							}
						}
					}
					break;
				//if BGRA
				case BGRA_8888:
					// BGRA frames need their red and blue bytes swapped before the bitmap can take
					// them.
					bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
					//get the only plane
					plane = image.getImagePlanes()[0];

					bitmap.copyPixelsFromBuffer(createBufferWithoutStridesAndSwitchRB(plane.getBuffer(), image.getWidth(), image.getHeight(), plane.getRowStride(), plane.getPixelStride()));
					baos = new ByteArrayOutputStream();
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						CroppingTaskPDF417 cTaskPDF417 = new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth());
						cTaskPDF417.execute();
					} catch (Exception e) {
						Log.e("Saving BGRA image: {}", e.toString());
					} finally {
						if (null != baos) {
							try {
								baos.close();
							} catch (IOException ex) {
								Log.e("Saving BGRA image: {}", ex.toString());
							}
						}
					}
					break;
				//if YUV_NV21
				case YUV_NV21:
					// NV21 holds a full-size Y plane plus interleaved VU at quarter resolution:
					// 640x480 gives 307200 + 153600 = 460800 bytes.
					byte[] yuvarr = new byte[image.getWidth() * image.getHeight() * 3 / 2];
					image.getImagePlanes()[0].getBuffer().get(yuvarr);

					int rowStride = image.getImagePlanes()[0].getRowStride();

					// The same row stride is given for the Y plane and the interleaved VU plane.
					YuvImage yuvimg = new YuvImage(yuvarr, ImageFormat.NV21,image.getWidth(), image.getHeight(), new int[]{rowStride, rowStride});
					ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
					try {
						// compress only the region of interest
						yuvimg.compressToJpeg(image.getROI(), 100, baos2);
						CroppingTaskPDF417 cTaskPDF417 = new CroppingTaskPDF417(this, baos2.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth());
						cTaskPDF417.execute();

					} catch (Exception e) {
						Log.e("Saving YUV image: {}", e.toString());
					} finally {
						if (null != baos2) {
							try {
								baos2.close();
							} catch (IOException ex) {
								Log.e("Saving YUV image: {}", ex.toString());
							}
						}
					}

					break;
				// Other formats are skipped, but the capture flag is already set, so no later
				// frame is captured until the next resume.
				default:
					break;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	/**
	 * creates a byte buffer without strides and switches RB channels
	 *
	 * @param original original byte buffer
	 * @param width image width
	 * @param height image height
	 * @param rowStride number of bytes between rows in original image
	 * @param pixelStride number of bytes between pixels in original image
	 */
	private ByteBuffer createBufferWithoutStridesAndSwitchRB(ByteBuffer original, int width, int height, int rowStride, int pixelStride) {
		// Output is tightly packed at 4 bytes per pixel; each row starts at i * rowStride in the
		// source, which drops any row padding.
		ByteBuffer dest = ByteBuffer.allocate(width * height * 4);
		original.rewind();
		int start = 0;
		for (int i = 0; i < height; i++) {
			start = i * rowStride;
			original.position(start);
			for (int j = 0; j < width; j++) {
				// Source bytes are read as B, G, R, A and written as R, G, B, A.
				byte b = original.get();
				byte g = original.get();
				byte r = original.get();
				byte a = original.get();

				dest.put(r);
				dest.put(g);
				dest.put(b);
				dest.put(a);
				// handle pixelStride
				if (pixelStride > 1) {
					int pos = original.position();
					original.position(pos - 4 + pixelStride);
				}
			}
		}
		// Rewound so copyPixelsFromBuffer reads from the first pixel.
		dest.rewind();
		return dest;
	}

	/**
	 * creates a byte buffer without strides
	 *
	 * @param original original byte buffer
	 * @param width image width
	 * @param height image height
	 * @param rowStride number of bytes between rows in original image
	 */
	private ByteBuffer createBufferWithoutStrides(ByteBuffer original, int width, int height, int rowStride) {
		// Each source grey byte becomes four identical bytes; a 2-pixel row of 0x80 yields 8 bytes
		// of 0x80.
		ByteBuffer dest = ByteBuffer.allocate(width * height * 4);
		original.rewind();
		int start = 0;
		for (int i = 0; i < height; i++) {
			start = i * rowStride;
			// Jumping to i * rowStride skips whatever padding follows the previous row's width
			// bytes.
			original.position(start);
			for (int j = 0; j < width; j++) {
				byte gray = original.get();

				dest.put(gray);
				dest.put(gray);
				dest.put(gray);
				dest.put(gray);
			}
		}
		// Rewound so the bitmap copy starts at the beginning of the buffer.
		dest.rewind();
		return dest;
	}

}
