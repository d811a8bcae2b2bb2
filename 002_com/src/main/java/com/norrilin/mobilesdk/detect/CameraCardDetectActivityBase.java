/*
 * Builds a full-screen camera screen for card capture and leaves detection to the preview object
 * it creates. A subclass calls onCreate(Bundle, Mode), which reads the intent extras and then sets
 * up one of two modes. Manual mode uses portrait, brackets on phones, an initial and a hidden
 * final message, and a CameraPreviewManual. Automatic mode uses landscape, a viewfinder overlay,
 * an initial message and a CameraPreviewAuto. The preview is then slid beneath every overlay,
 * followed by an optional watermark and flashlight button. setHoldSteadyTextVisibility swaps the
 * initial message for the final one, and the lifecycle hooks update the shared background timer
 * and cropping state.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;
import com.android.zcardcapture.ViewfinderView;

import java.util.Map;

public abstract class CameraCardDetectActivityBase extends Activity implements PictureTakenListener, CameraCardDetectBase {

	private static final String TAG = CameraCardDetectActivityBase.class.getName();
	private RelativeLayout mLayout;
	/**
	 * Set once in onCreate. Every later layout choice, and onResume, branches on it.
	 */
	private Mode mode = null;
	private CameraPreviewBase preview = null;
	private boolean isTablet = false;
	/**
	 * Stays -1 when the intent has no extras, and only CameraPreviewAuto receives it.
	 */
	protected int cardType = -1;
	protected boolean isBackSide = false;
	private boolean showWatermark = false;
	/**
	 * Both views are created in manual mode, but automatic mode creates only initialMessageView,
	 * so finalMessageView stays null there.
	 */
	private View initialMessageView;
	private View finalMessageView;
	private boolean showFlashlight;
	private Drawable drwblFlashlightOn;
	private Drawable drwblFlashlightOff;
	/**
	 * Starts false to match the off icon first shown on the button. Each tap flips it before the
	 * camera is changed.
	 */
	private boolean mTorchEnabled;
	private ImageButton flashlightButton;

	public enum Mode {
		MANUAL,
		AUTOMATIC;
	};

	protected void onCreate(Bundle savedInstanceState, Mode mode) {
		super.onCreate(savedInstanceState);

		this.mode = mode;

		// hide title bar, full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window features are requested before setContentView, because Android rejects
		// requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Without extras, width and height stay 0, cardType stays -1, and every flag keeps its
		// field default, so showWatermark is false. The default of true below applies only when
		// extras exist but lack that key.
		int width = 0, height = 0;

		if (getIntent().getExtras() != null) { // get passed parameters if any
			width = getIntent().getExtras().getInt("width");
			height = getIntent().getExtras().getInt("height");

			if (Mode.MANUAL.equals(mode)) {
				// The tablet flag is read only in manual mode; in automatic mode isTablet stays
				// false.
				isTablet = getIntent().getExtras().getBoolean("tablet");
			}

			cardType = getIntent().getExtras().getInt("cardType");

			// if "true", will overlay the watermark text, else will not be shown
			showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
			
			// if "true", will show a flashlight button (if the device supports it)
			showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);

			isBackSide = getIntent().getExtras().getBoolean("isBarcodeSide", false);
		}

		mLayout = new RelativeLayout(this);
		mLayout.setBackgroundColor(getResources().getColor(android.R.color.black));

		//@formatter:off
		
		if (Mode.MANUAL.equals(mode)) { 
			// set screen portrait for manual capture 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
			// The mode helpers must run before the preview is added below, because they are what
			// create preview. They also add their overlays to mLayout first.
			addCameraManualViews(width, height);
		} else { 
			// set screen landscape for auto capture 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			addCameraAutoViews(width, height);
		}

		//@formatter:on

		setContentView(mLayout);

		// add previews as background
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Index 0 puts the preview beneath the overlays added earlier, since RelativeLayout draws
		// children in index order. The watermark and flashlight button are added after this, so
		// they sit on top.
		mLayout.addView(preview, 0, previewLayoutParams);

		// show watermark
		if (showWatermark) {
			setWatermarkText();
		}
		
		// show flashlight button
		if (showFlashlight) {
			setFlashlight();
		}
	}

	/**
	 * Both branches take the text and margins from the SDK controller singleton. Manual mode
	 * anchors the text bottom-right, and automatic mode anchors it top-right.
	 */
	private void setWatermarkText() {
		// show watermark
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// manual
		if (Mode.MANUAL.equals(mode)) {

			TextView textViewWatermark = new TextView(this);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            textViewWatermark.setTextColor(Color.WHITE);

            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			rp.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(), 
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());

			textViewWatermark.setLayoutParams(rp);
			mLayout.addView(textViewWatermark);
		} else {
			// auto
			
			WatermarkTextView textViewWatermark = new WatermarkTextView(this);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            textViewWatermark.setTextColor(Color.WHITE);

    		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Here the configured margins are passed in rotated order: bottom as left, right as
			// top, top as right and left as bottom. For example, a configured bottom margin of 20
			// becomes a left margin of 20.
			rp.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(),
    			  NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
    			  NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
    			  NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft());

    		textViewWatermark.setLayoutParams(rp);
    		mLayout.addView(textViewWatermark);
		}
	}
	
	/**
	 * The button is added only when the device reports a camera flash. Otherwise flashlightButton
	 * and both drawables stay null and there is no torch control.
	 */
	private void setFlashlight() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

			drwblFlashlightOn = Utils.getDrawableFlashlightOn();
			drwblFlashlightOff = Utils.getDrawableFlashlightOff();
			
			flashlightButton = new ImageButton(this);
			flashlightButton.setImageDrawable(drwblFlashlightOff);

			// position the flashlight button
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			// manual
            if (Mode.MANUAL.equals(mode)) {
            	rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
            	rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            	rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

			// The flashlight margins keep their configured order in both modes. Only the anchored
			// corner changes: top-right in manual mode and top-left in automatic mode.
			rp.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(), 
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());

			flashlightButton.setLayoutParams(rp);
			flashlightButton.bringToFront();
			flashlightButton.setBackground( null );
			mLayout.addView(flashlightButton);
			
			flashlightButton.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   // toggle the torch
				   mTorchEnabled = !mTorchEnabled;
				   
					// The first tap turns mTorchEnabled from false to true and sets
					// FLASH_MODE_TORCH, and the second tap sets FLASH_MODE_OFF. Both paths need
					// preview.mCamera to be open. They read, change and write back the parameters,
					// then call startPreview again.
					if (mTorchEnabled) {
						Camera.Parameters params = preview.mCamera.getParameters();
						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						preview.mCamera.setParameters( params );
						preview.mCamera.startPreview();
						flashlightButton.setImageDrawable(drwblFlashlightOn);
					} else {
						Camera.Parameters params = preview.mCamera.getParameters();
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						preview.mCamera.setParameters( params );
						preview.mCamera.startPreview();
						flashlightButton.setImageDrawable(drwblFlashlightOff);
					}
			   }
			});
		}
	}

	private void addCameraAutoViews(int width, int height) {
		RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ViewfinderView viewfinderView = new ViewfinderView(this, null);
		viewfinderView.setLayoutParams(vfvp);

		// The literal 2 selects the upright ALIGN AND TAP text. Because this text is added before
		// the viewfinder, the viewfinder draws above it.
		initialMessageView = addInitialTextView(this, mLayout, 2);

		// use automatic preview to detect card
		preview = new CameraPreviewAuto(this, 0, CameraPreviewBase.LayoutMode.FitToParent, viewfinderView, cardType, width, height, this) {
		};

		// add ViewfinderView
		mLayout.addView(viewfinderView, vfvp);
	}

	private void addCameraManualViews(int width, int height) {

		RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Stays null on tablets, and CameraPreviewManual then receives that null.
		ViewBracketsView viewBracketsView = null;

		// for phones
		if (!isTablet) {
			viewBracketsView = new ViewBracketsView(this, null);
			viewBracketsView.setLayoutParams(vfvp);
			mLayout.addView(viewBracketsView, vfvp);
		}

		// The literal 0 is not the cardType field. Any value other than 2 gives text rotated 90
		// degrees.
		initialMessageView = addInitialTextView(this, mLayout, 0);
		finalMessageView = addFinalTextView(this, mLayout);

		// use manual button to detect card
		preview = new CameraPreviewManual(this, 0, viewBracketsView, CameraPreviewBase.LayoutMode.FitToParent, getIntent(), width, height, this);
	}

	/**
	 * An InitialDescriptor takes precedence over the message map, and with neither a default text
	 * is built. The cardType parameter only picks the text and rotation. The returned view is the
	 * one already added to relativeLayout.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout relativeLayout, int cardType) {

		View alignAndTapView = null;
		
		// get descriptor if any
		InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
		Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();

		if (initialDescriptor == null) {

			alignAndTapView = new TextView(activity);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

			// use the default message if no custom one is set
			if ((initialMessage == null) || (initialMessage.isEmpty())) {

				// Example: automatic mode passes 2 and gets ALIGN AND TAP upright, while manual
				// mode passes 0 and gets TAP TO FOCUS turned 90 degrees.
				if (cardType == 2) {
					((TextView) alignAndTapView).setText("ALIGN AND TAP"); // message
					((TextView) alignAndTapView).setTextSize(33); // fontSize
					((TextView) alignAndTapView).setTextColor(Color.WHITE); // fontColor
					((TextView) alignAndTapView).setPadding(60, 15, 60, 15); // padding
					((TextView) alignAndTapView).setGravity(Gravity.CENTER); // textAlignment
					alignAndTapView.setLayoutParams(tvlp);
					relativeLayout.addView(alignAndTapView, tvlp);

				} else {
					((TextView) alignAndTapView).setText("TAP TO FOCUS"); // message
					((TextView) alignAndTapView).setTextSize(33); // fontSize
					((TextView) alignAndTapView).setTextColor(Color.WHITE); // fontColor
					((TextView) alignAndTapView).setPadding(60, 15, 60, 15); // padding
					((TextView) alignAndTapView).setGravity(Gravity.CENTER); // textAlignment
					((TextView) alignAndTapView).setRotation(90);
					alignAndTapView.setLayoutParams(tvlp);
					relativeLayout.addView(alignAndTapView, tvlp);
				}
			} else {

				((TextView) alignAndTapView).setText((String) initialMessage.get("initialMessage")); // message
				((TextView) alignAndTapView).setTextSize(33); // fontSize
				((TextView) alignAndTapView).setTextColor(Color.WHITE); // fontColor
				((TextView) alignAndTapView).setPadding(60, 15, 60, 15); // padding
				((TextView) alignAndTapView).setGravity(Gravity.CENTER); // textAlignment

				// override default layout if needed
				if (cardType != 2) {
					((TextView) alignAndTapView).setRotation(90);
				}

				// A custom map must hold a String under initialMessage and Integer values under
				// all four backgroundColor keys. A missing color key throws when it is unboxed.
				alignAndTapView.setLayoutParams(tvlp);
				relativeLayout.addView(alignAndTapView, tvlp);

				// set background color
				int backgroundColorRed = (Integer) initialMessage.get("backgroundColorRed");
				int backgroundColorGreen = (Integer) initialMessage.get("backgroundColorGreen");
				int backgroundColorBlue = (Integer) initialMessage.get("backgroundColorBlue");
				int backgroundColorAlpha = (Integer) initialMessage.get("backgroundColorAlpha");

				// argb packs alpha, red, green and blue, each 0 to 255, into one int. For example,
				// alpha 128 with red, green and blue at 0 gives 0x80000000, half-transparent
				// black.
				int backgroundColor = (new Color()).argb(backgroundColorAlpha, backgroundColorRed,
						backgroundColorGreen, backgroundColorBlue);
				alignAndTapView.setBackgroundColor(backgroundColor);
			}

		} else {

			// With a descriptor, a layout id is required. A null id stops screen setup with
			// IllegalArgumentException instead of falling back to a default text.
			if (initialDescriptor.getIdLayout() == null) {
				throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
			}

			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

			// create view
			alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
			// Inflating with a null parent drops the layout attributes on the XML root, so the
			// centered tvlp decides placement. The message map is ignored in this branch.
			relativeLayout.addView(alignAndTapView, tvlp);

		}

		return alignAndTapView;
	}

	/**
	 * Follows the same precedence as addInitialTextView, but every variant is rotated 90 degrees
	 * and starts INVISIBLE. Nothing shows until setHoldSteadyTextVisibility passes VISIBLE.
	 */
	public View addFinalTextView(Activity activity, RelativeLayout relativeLayout) {

		View holdSteadyView = null;
		
		// get descriptor if any
		FinalDescriptor finalDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
		Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();

		if (finalDescriptor == null) {

			holdSteadyView = new TextView(activity);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

			// use the default message if no custom one is set
			if ((finalMessage == null) || (finalMessage.isEmpty())) {

				((TextView) holdSteadyView).setText("HOLD STEADY"); // message
				((TextView) holdSteadyView).setTextSize(33); // fontSize
				((TextView) holdSteadyView).setTextColor(Color.WHITE); // fontColor
				((TextView) holdSteadyView).setPadding(60, 15, 60, 15); // padding
				((TextView) holdSteadyView).setGravity(Gravity.CENTER); // textAlignment
				((TextView) holdSteadyView).setRotation(90);
				holdSteadyView.setLayoutParams(tvlp);
				
				// hide
				holdSteadyView.setVisibility( View.INVISIBLE );
				
				relativeLayout.addView(holdSteadyView, tvlp);
			} else {

				((TextView) holdSteadyView).setText((String) finalMessage.get("finalMessage")); // message
				((TextView) holdSteadyView).setTextSize(33); // fontSize
				((TextView) holdSteadyView).setTextColor(Color.WHITE); // fontColor
				((TextView) holdSteadyView).setPadding(60, 15, 60, 15); // padding
				((TextView) holdSteadyView).setGravity(Gravity.CENTER); // textAlignment
				((TextView) holdSteadyView).setRotation(90);
				holdSteadyView.setLayoutParams(tvlp);
				
				// hide
				holdSteadyView.setVisibility( View.INVISIBLE );
				
				relativeLayout.addView(holdSteadyView, tvlp);

				// set background color
				int backgroundColorRed = (Integer) finalMessage.get("backgroundColorRed");
				int backgroundColorGreen = (Integer) finalMessage.get("backgroundColorGreen");
				int backgroundColorBlue = (Integer) finalMessage.get("backgroundColorBlue");
				int backgroundColorAlpha = (Integer) finalMessage.get("backgroundColorAlpha");

				int backgroundColor = (new Color()).argb(backgroundColorAlpha, backgroundColorRed,
						backgroundColorGreen, backgroundColorBlue);
				holdSteadyView.setBackgroundColor(backgroundColor);
			}

		} else {

			if (finalDescriptor.getIdLayout() == null) {
				throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
			}

			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

			// create view
			holdSteadyView = activity.getLayoutInflater().inflate(finalDescriptor.getIdLayout(), null);
			// The custom layout is hidden as well, matching the built-in texts.
			holdSteadyView.setVisibility( View.INVISIBLE );
			relativeLayout.addView(holdSteadyView, tvlp);
		}

		return holdSteadyView;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Stops the timer that onPause starts, so each pause and resume forms a pair.
		BackgroundStateListener.getInstance().stopActivityTransitionTimer();

		if (AppContext.getInstance().isCropping() == false) {

			// handle re-entering the camera screen after going back from the cropping screen
			if (mode == Mode.MANUAL) {
				// Only the final message is hidden here. Because INVISIBLE is not VISIBLE, an
				// initial message already set to GONE stays gone.
				setHoldSteadyTextVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// start the timer that decides whether the app went to background
		BackgroundStateListener.getInstance().startActivityTransitionTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after super.onBackPressed and records the cropping task as CANCELED in the shared
		// AppContext.
		AppContext.getInstance().setCroppingState(TaskState.CANCELED);
	}

	@Override
	public void setHoldSteadyTextVisibility(int visibility) {

		// A VISIBLE request hides the initial message with GONE so the two messages never show
		// together. INVISIBLE or GONE requests leave it untouched. The null checks cover automatic
		// mode, where finalMessageView is never created.
		if (initialMessageView != null) {
			if (View.VISIBLE == visibility) {
				initialMessageView.setVisibility( View.GONE );
			}
		}

		if (finalMessageView != null) {
			finalMessageView.setVisibility( visibility );
		}
	}

}
