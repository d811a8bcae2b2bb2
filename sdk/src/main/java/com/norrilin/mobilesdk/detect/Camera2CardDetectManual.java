/*
 * Runs a portrait-locked Camera2 screen for capturing a card image. onCreate reads intent extras
 * and picks the window mode before super.onCreate. It then adds the overlay: card brackets, an
 * initial prompt, a hidden final prompt, and optionally a watermark and a torch button. When
 * imageCaptured receives an Image, it notifies the controller's cropping listener, copies the
 * first plane's bytes and hands them as JPEG data to CroppingTaskManual on a background executor.
 * Prompt text, margins and the listener all come from the shared
 * NorrilinAndroidMobileSDKController instance.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.task.CroppingTaskManual;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.nio.ByteBuffer;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2CardDetectManual extends Camera2CardDetectActivityBase {

	private static final String tag = "com.norrilin.mobilesdk.detect.Camera2CardDetectManual";

	private boolean tablet = false;
	
	private boolean showStatusBar = false;
	private boolean showActionBar = false;

	/**
	 * Stays -1 until onCreate reads the cardType extra; if extras exist but lack that key, getInt
	 * yields 0.
	 */
	protected int cardType = -1;
	/**
	 * Passed inverted to CroppingTaskManual: a front side (false) sends true.
	 */
	protected boolean isBackSide = false;
	private boolean showWatermark = false;
	/**
	 * Only consulted on tablets; phones always get brackets.
	 */
	private boolean canShowBrackets = false;

	/* Add Flashlight */
	private boolean flashlight;
	/**
	 * flashlight says whether the button is wanted, while flashlightOn tracks the torch state; it
	 * starts false to match the off icon shown first.
	 */
	private boolean flashlightOn;
	private ImageButton flashlightButton;
	private Drawable flashOnIcon;
	private Drawable flashOffIcon;

	private void setupViews(int width, int height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		float cardHeightOverWidth = 0.677f;

		// Brackets are added on every phone, and on a tablet only when canShowBrackets is true.
		// For example, tablet=true with canShowBrackets=false adds just the two message views.
		if (tablet && canShowBrackets || !tablet) {
			if (cardType == CardType.DRIVERS_LICENSE) {
				// Driver's licenses pass 0.637 to ViewBracketsView instead of the default 0.677.
				cardHeightOverWidth = 0.637f;
			}

			ViewBracketsView bracketsView = new ViewBracketsView(this, null, cardHeightOverWidth);
			bracketsView.setLayoutParams(lp);
			mContentView.addView(bracketsView, lp);
		}
		// addInitialTextView gets the literal 0 as its card type, not this.cardType, so its
		// passport and non-passport branches are chosen by comparing 0 with CardType.PASSPORT.
		initialMessageView = addInitialTextView(this, mContentView, 0);
		finalMessageView = addFinalTextView(this, mContentView);
	}

	/**
	 * Places the controller's watermark text in white at the bottom-right corner with the
	 * controller's four margins. Nothing is added when there is no controller instance.
	 */
	private void addWatermark() {
		if (NorrilinAndroidMobileSDKController.getInstance() == null) {
			return;
		}

		final RelativeLayout.LayoutParams watermarkLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		final TextView watermark = new TextView(this);
		watermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
		watermark.setTextColor(Color.WHITE);

		watermarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		watermarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		watermarkLayoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(), NorrilinAndroidMobileSDKController
				.getInstance().getWatermarkMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());

		watermark.setLayoutParams(watermarkLayoutParams);
		mContentView.addView(watermark);
	}

	private void addFlashlightButton() {
		// The button exists only on devices reporting a camera flash; the FLASHLIGHT extra by
		// itself is not enough.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashOnIcon = Utils.getDrawableFlashlightOn();
			flashOffIcon = Utils.getDrawableFlashlightOff();

			flashlightButton = new ImageButton(this);
			flashlightButton.setImageDrawable(flashOffIcon);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			layoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(), NorrilinAndroidMobileSDKController.getInstance()
					.getFlashlightMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(), NorrilinAndroidMobileSDKController
					.getInstance().getFlashlightMarginBottom());

			flashlightButton.setLayoutParams(layoutParams);
			flashlightButton.bringToFront();
			flashlightButton.setBackground(null);

			mContentView.addView(flashlightButton);

			flashlightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The torch change takes effect by rebuilding the preview request and
					// resubmitting it as the repeating request of the base class's capture
					// session. Both must exist by the time the button is tapped. A
					// CameraAccessException is only logged.
					flashlightOn = !flashlightOn;
					try {
						if (flashlightOn) {
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
							flashlightButton.setImageDrawable(flashOnIcon);
						} else {
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
							flashlightButton.setImageDrawable(flashOffIcon);
						}
					} catch (CameraAccessException e) {
						Utils.logDebug(tag, e.getMessage());
					}
				}
			});
		}
	}

	public enum Mode {
		MANUAL, AUTOMATIC
	}

	/**
	 * Adds a centered first prompt to parent and returns it, or returns null when there is no
	 * controller. A controller descriptor takes precedence and its layout is inflated as is.
	 * Otherwise a white 33sp TextView shows the text from the controller's initialMessage map, or
	 * built-in text when that map is null or empty.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout parent, int cardType) {
		if (NorrilinAndroidMobileSDKController.getInstance() == null) {
			return null;
		}

		View v = null;

		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		InitialDescriptor descriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
		Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();

		if (descriptor != null) {
			// A descriptor without a layout id stops setup with IllegalArgumentException.
			if (descriptor.getIdLayout() == null) {
				throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
			}

			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(descriptor.getIdLayout(), null);

			parent.addView(v, layoutParams);

		} else {
			v = new TextView(activity);

			if (initialMessage != null && !initialMessage.isEmpty()) {
				((TextView) v).setText((String) initialMessage.get("initialMessage"));

				((TextView) v).setTextSize(33);
				((TextView) v).setTextColor(Color.WHITE);

				((TextView) v).setPadding(60, 15, 60, 15);
				((TextView) v).setGravity(Gravity.CENTER);

				// Only a passport prompt stays upright; prompts for every other card type are
				// turned 90 degrees.
				if(cardType != CardType.PASSPORT){
					((TextView) v).setRotation(90);
				}

				v.setLayoutParams(layoutParams);

				parent.addView(v, layoutParams);

				// The four color entries are unboxed through (int) casts, so each must be an
				// Integer: a missing key throws NullPointerException and another type throws
				// ClassCastException. For example, alpha 128 with red, green and blue all 0 gives
				// a half-transparent black backdrop.
				int r = (int) initialMessage.get("backgroundColorRed");
				int g = (int) initialMessage.get("backgroundColorGreen");
				int b = (int) initialMessage.get("backgroundColorBlue");
				int a = (int) initialMessage.get("backgroundColorAlpha");
				Color color = new Color();
				v.setBackgroundColor(color.argb(a, r, g, b));
			} else {
				// Built-in fallback: "ALIGN AND TAP" upright for passports, "TAP TO FOCUS" rotated
				// 90 degrees for everything else.
				if (cardType == CardType.PASSPORT) {
					((TextView) v).setText("ALIGN AND TAP");
					((TextView) v).setTextSize(33);
					((TextView) v).setTextColor(Color.WHITE);

					((TextView) v).setPadding(60, 15, 60, 15);
					((TextView) v).setGravity(Gravity.CENTER);

					v.setLayoutParams(layoutParams);

					parent.addView(v, layoutParams);
				} else {
					((TextView) v).setText("TAP TO FOCUS");

					((TextView) v).setTextSize(33);
					((TextView) v).setTextColor(Color.WHITE);

					((TextView) v).setPadding(60, 15, 60, 15);
					((TextView) v).setGravity(Gravity.CENTER);
					((TextView) v).setRotation(90);

					v.setLayoutParams(layoutParams);

					parent.addView(v, layoutParams);
				}
			}
		}

		return v;
	}

	/**
	 * Makes the same three-way choice as addInitialTextView, using the final descriptor and the
	 * finalMessage map. Here the view is always added INVISIBLE, any TextView is rotated 90
	 * degrees whatever the card type, and "HOLD STEADY" is the default text. The color entries
	 * follow the same Integer rule.
	 */
	public View addFinalTextView(Activity activity, RelativeLayout parent) {
		if (NorrilinAndroidMobileSDKController.getInstance() == null) {
			return null;
		}

		View v = null;

		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		InitialDescriptor descriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
		Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();

		if (descriptor != null) {
			if (descriptor.getIdLayout() == null) {
				throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
			}

			LayoutInflater inflater = activity.getLayoutInflater();

			v = inflater.inflate(descriptor.getIdLayout(), null);
			// Starts hidden, so it appears only after other code changes its visibility.
			v.setVisibility(View.INVISIBLE);

			parent.addView(v, layoutParams);

		} else {
			v = new TextView(activity);

			if (finalMessage != null && !finalMessage.isEmpty()) {

				((TextView) v).setText((String) finalMessage.get("finalMessage"));

				((TextView) v).setTextSize(33);
				((TextView) v).setTextColor(Color.WHITE);

				((TextView) v).setPadding(60, 15, 60, 15);
				((TextView) v).setGravity(Gravity.CENTER);
				((TextView) v).setRotation(90);

				v.setLayoutParams(layoutParams);
				v.setVisibility(View.INVISIBLE);

				parent.addView(v, layoutParams);

				int r = (int) finalMessage.get("backgroundColorRed");
				int g = (int) finalMessage.get("backgroundColorGreen");
				int b = (int) finalMessage.get("backgroundColorBlue");
				int a = (int) finalMessage.get("backgroundColorAlpha");
				Color color = new Color();
				v.setBackgroundColor(color.argb(a, r, g, b));
			} else {
				((TextView) v).setText("HOLD STEADY");

				((TextView) v).setTextSize(33);
				((TextView) v).setTextColor(Color.WHITE);

				((TextView) v).setPadding(60, 15, 60, 15);
				((TextView) v).setGravity(Gravity.CENTER);
				((TextView) v).setRotation(90);

				v.setLayoutParams(layoutParams);
				v.setVisibility(View.INVISIBLE);

				parent.addView(v, layoutParams);
			}
		}
		return v;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showStatusBar and showActionBar are read before super.onCreate because Android accepts
		// requestWindowFeature only before content is set; both are read again further down.
		if (getIntent().getExtras() != null) {			
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
		}
		if (showStatusBar) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			ActionBar actionBar = getActionBar();

			if (showActionBar) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		} else {
			// Without a status bar, the window gets no title, the action-bar overlay feature and
			// full-screen flags.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);

		int width = 0;
		int height = 0;
		// With no extras at all, every field keeps its initial value. So showWatermark stays false
		// even though its extra defaults to true when extras exist but lack the key.
		if (getIntent().getExtras() != null) {
			width = getIntent().getExtras().getInt("width");
			height = getIntent().getExtras().getInt("height");
			tablet = getIntent().getExtras().getBoolean("tablet");
			cardType = getIntent().getExtras().getInt("cardType");
			showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
			flashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);
			isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
			canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
		}
		// Orientation is locked to portrait before the overlay is built.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setupViews(width, height);

		if (showWatermark) {
			addWatermark();
		}

		if (flashlight) {
			addFlashlightButton();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The hold-steady text is hidden again on each resume unless AppContext reports that
		// processing is in progress.
		if (AppContext.getInstance().isProcessing() == false)
			super.setHoldSteadyTextVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void imageCaptured(Image image) {
		// Without a controller the capture is dropped: there is no listener call and no cropping
		// task.
		if (NorrilinAndroidMobileSDKController.getInstance() == null) {
			return;
		}
		// The listener, when set, is told before the bytes are copied or cropping starts.
		if(NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null){
			NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardImageCaptured();
		}
		int bufferwidth = image.getWidth();
		int bufferheight = image.getHeight();
		// Only plane 0 is read, and the task is told the data is JPEG; for ImageFormat.JPEG
		// images, Camera2 delivers the compressed bytes in that single plane.
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] data = new byte[buffer.capacity()];
		buffer.get(data);

		// On API 11 and up the task runs on AsyncTask.THREAD_POOL_EXECUTOR, so several captures
		// can be cropped in parallel; older versions fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CroppingTaskManual(this, data, NorrilinAndroidMobileSDKController.getInstance().getWidth(), bufferwidth, bufferheight, cardType,
					isBackSide ? false : true, ImageFormat.JPEG).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CroppingTaskManual(this, data, NorrilinAndroidMobileSDKController.getInstance().getWidth(), bufferwidth, bufferheight, cardType,
					isBackSide ? false : true, ImageFormat.JPEG).execute();
		}
	}

	@Override
	public void capture() {
		super.capture();
	}
}
