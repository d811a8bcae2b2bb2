/*
 * Builds a full-screen camera capture screen for card images and runs its lifecycle.
 * onCreate(Bundle, Mode) reads intent extras and builds a RelativeLayout root. It adds the guide
 * brackets and the initial and final instruction views, then inserts the camera preview beneath
 * them, followed by the optional watermark and flashlight button. Each onResume creates an
 * orientation listener that sorts sensor degrees into four buckets and calls onChanged to rotate
 * the instruction views. onPause disables that listener and starts the background timer, and
 * onStop and onDetachedFromWindow release the camera through AppContext. Subclasses must call
 * onCreate(Bundle, Mode) and handle the picture callbacks.
 */
package com.norrilin.mobilesdk.detect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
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
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

/**
 * Base activity for card capture, used in manual or automatic mode
 */
public abstract class CameraCardDetectActivityBase extends Activity implements PictureTakenListener, CameraCardDetectBase 
{
	private final static String logTag = CameraCardDetectActivityBase.class.getName();
	/**
	 * Stays -1 until onCreate reads the "cardType" extra. It picks the bracket aspect ratio, and
	 * subclasses hand it on to cropping.
	 */
	protected int cardType = -1;
	/**
	 * Read from the "isBackSide" extra and false when that key is absent.
	 */
	protected boolean isBackSide = false;
	
	public enum Mode
	{
		MANUAL,
		AUTOMATIC
	}
	
	/***************************************************************************/
	/** Privates                                                               */
	/***************************************************************************/
	private Mode mode = null;
	/**
	 * Created in initCameraPreview. Both onDestroy and the flashlight click handler reach its
	 * camera field directly.
	 */
	private CameraPreviewBase cameraPreview = null;
	private RelativeLayout rootLayout;
	/**
	 * Only set from the intent when mode is MANUAL, so in automatic mode it stays false and
	 * brackets are always added.
	 */
	private boolean tabletMode = false; //read for manual mode only
	private boolean showWatermark = false;
	/**
	 * Only matters when tabletMode is true; on a phone the brackets are added whatever its value.
	 */
	private boolean canShowBrackets = false;
	/**
	 * Each is null when the controller instance is missing. onChanged rotates them and
	 * setHoldSteadyTextVisibility toggles them.
	 */
	private View initialTextView, finalTextView; 
	private boolean flashlightEnabled;
	private Drawable flashOnIcon;
	private Drawable flashOffIcon;
	private ImageButton flashlightButton;
	/**
	 * Starts false, which matches the flashOffIcon the button first shows.
	 */
	private boolean flashOn;
	private boolean showStatusBar;
	private boolean showActionBar;
	/**
	 * Replaced by a new listener on every onResume and disabled in onPause.
	 */
	private OrientationEventListener orientationEventListener;
    
	
	/***************************************************************************/
	/** Override                                                               */
	/***************************************************************************/ 
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// Stores nothing extra, because onCreate reads its settings again from the intent that
    	// comes back with the recreated activity.
    	super.onSaveInstanceState(outState);
    }
	
	 // This method is called once the activity is no longer visible.
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// Camera release is requested here and again in onDetachedFromWindow, so AppContext may
    	// receive more than one release call.
    	AppContext.getInstance().releaseCamera();
    }
   
    // Releases the camera when the activity is destroyed
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both references are checked because the preview can exist while its camera field is
        // null.
        if (cameraPreview != null && cameraPreview.camera != null)
        	cameraPreview.camera.release();
    }
    
    // called when the activity has detected the user's press of the back key
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
	    // The capture is marked canceled before the client is told, and the listener receives null
	    // for all three arguments.
	    AppContext.getInstance().setImageCaptureState(TaskState.CANCELED);
		
		// The controller and its cropping listener are both optional, so the callback is skipped
		// when either is missing.
		if(NorrilinAndroidMobileSDKController.getInstance()!= null && NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null)
			NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null, null);
    }
    
    /***************************************************************************/
	/** Implemented                                                            */
	/***************************************************************************/
	private void addWatermarkView()
	{
		// Without a controller there is no text or margins to use, so no watermark is added.
		if (NorrilinAndroidMobileSDKController.getInstance() == null)
			return;
		
		// Only one branch runs, so a single params object serves either watermark.
		RelativeLayout.LayoutParams layoutParamsWapping = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		//Watermark on camera preview
		if (Mode.MANUAL.equals(mode))
		{
			TextView watermarkText = new TextView(this);
			
    		watermarkText.setText( NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
    		watermarkText.setTextColor(Color.WHITE);
    		
    		layoutParamsWapping.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		layoutParamsWapping.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		layoutParamsWapping.setMargins( 
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(), 
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(), 
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(), 
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
    		watermarkText.setLayoutParams(layoutParamsWapping);
            rootLayout.addView(watermarkText); 
		}
		//Watermark on camera preview rotated 90
		else
		{
			// The preview here is rotated 90 degrees. The view sits at the top right, and its
			// margins are fed in rotated order: the configured bottom margin fills the left slot,
			// right fills top, top fills right, and left fills bottom.
			WatermarkTextView watermarkText = new WatermarkTextView(this);
			
    		watermarkText.setText( NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
    		watermarkText.setTextColor(Color.WHITE);
    		
    		layoutParamsWapping.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		layoutParamsWapping.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		layoutParamsWapping.setMargins(
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(),
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
    				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft());
    		watermarkText.setLayoutParams(layoutParamsWapping);
            rootLayout.addView(watermarkText); 
		}
		
		
	}
	
	/***************************************************************************/
    /** Flashlight methods                                                     */
    /***************************************************************************/
	private void addFlashlightButton()
	{
		// The button is only created when the device reports a camera flash. Otherwise
		// flashlightButton stays null and flashOn stays false.
		final boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if(hasFlash) 
		{	
			flashOnIcon = Utils.getDrawableFlashlightOn();
			flashOffIcon = Utils.getDrawableFlashlightOff();

			flashlightButton = new ImageButton(this);
			flashlightButton.setImageDrawable(flashOffIcon);
			
			RelativeLayout.LayoutParams layoutParamsFlash  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// Manual mode puts the button at the top right; automatic mode puts it at the top
			// left, clear of the watermark in the top-right corner.
			if (Mode.MANUAL.equals(mode))
			{
				layoutParamsFlash.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParamsFlash.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else
			{
				layoutParamsFlash.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParamsFlash.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			
			// The margins come from the controller in left, top, right, bottom order in both
			// modes.
			layoutParamsFlash.setMargins(
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(), 
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(), 
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(), 
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
			flashlightButton.setLayoutParams(layoutParamsFlash);
			
			flashlightButton.bringToFront();
			// Removing the background leaves only the icon drawn.
			flashlightButton.setBackground(null);
            rootLayout.addView(flashlightButton);
			
            flashlightButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	            	
					// flashOn is toggled before the camera call. If the call throws, the flag is
					// toggled back, so it keeps matching the icon and the torch.
					flashOn = !flashOn;
					if(flashOn)
					{    		
						//turn on the camera light
						
			        	try
			        	{
			        		// The camera parameters are read, changed and written back, and the
			        		// preview is restarted. The icon changes only after every step
			        		// succeeds, so a failure leaves the old icon in place.
			        		Camera.Parameters camParams = cameraPreview.camera.getParameters();
							camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							cameraPreview.camera.setParameters(camParams);
							cameraPreview.camera.startPreview(); 
							
							flashlightButton.setImageDrawable(flashOnIcon);
			        	} catch(Exception e)
			        	{
			        		flashOn = false;
			        		Utils.logDebug(logTag, e.getLocalizedMessage());
			        	}
					}else
					{
						//turn off the camera light
						
						try
						{
							// The same sequence as the torch-on branch, but it sets
							// FLASH_MODE_OFF.
							Camera.Parameters camParams = cameraPreview.camera.getParameters();
							camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							cameraPreview.camera.setParameters(camParams);
							cameraPreview.camera.startPreview(); 
							
							flashlightButton.setImageDrawable(flashOffIcon);
						}catch(Exception e)
						{
							flashOn = true;
							Utils.logDebug(logTag, e.getLocalizedMessage());
						}
					}
				}
			});

		}   		
	}	
	
	
	
	/***************************************************************************/
	/** Camera preview methods                                                 */
	/***************************************************************************/
	private void initCameraPreview(int previewWidth, int previewHeight) 
    {
		// Stays null when brackets are skipped, and the preview then receives null.
		ViewBracketsView bracketsView = null;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Equivalent to !tabletMode || canShowBrackets. A phone always gets brackets; a tablet
		// gets them only when the "canShowBrackets" extra is true.
		if((tabletMode && canShowBrackets) || !tabletMode)
		{
			float cardHeightOverWidth;
	    	// Height-over-width ratio for ViewBracketsView. A driver's licence uses 0.637 and
	    	// every other type uses 0.677, so a frame 1000 px wide would be 637 px or 677 px tall.
	    	if(cardType == CardType.DRIVERS_LICENSE)
			{
				cardHeightOverWidth = 0.637F;
			}else
			{
				cardHeightOverWidth = 0.677F;
			}
			
			bracketsView = new ViewBracketsView(this, null, cardHeightOverWidth); 
			
			bracketsView.setLayoutParams(layoutParams);
			rootLayout.addView(bracketsView, layoutParams);
		}
		
		// Passes 0 as the card type, not this.cardType. The passport wording and horizontal text
		// therefore depend on whether CardType.PASSPORT equals 0, not on the intent.
		initialTextView = addInitialTextView(this, rootLayout, 0);
		finalTextView = addFinalTextView(this, rootLayout);

        // initialize sub views of root view
        cameraPreview = new CameraPreviewManual(this, 0, bracketsView, CameraPreviewBase.LayoutMode.FitToParent, this.getIntent(), previewWidth, previewHeight, this);
    }

	/**
	 * Static, so it can be used without this activity. It adds a centered view to rootLayout and
	 * returns it, or returns null without a controller. The view is inflated from the descriptor's
	 * layout if one is set. Otherwise it is a TextView using the map's "initialMessage" and
	 * background colour keys, or default text when the map is null or empty.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout rootLayout, int cardType) {

		if (NorrilinAndroidMobileSDKController.getInstance() == null)
			return null;
		
		com.norrilin.mobilesdk.detect.InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
		Map<String, Object> initialMessageObject = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
		
		View alignAndTapText = null;     
		if(initialDescriptor == null)
		{	
			alignAndTapText = new TextView(activity);
        	RelativeLayout.LayoutParams layoutParamsAlignAndTap = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	layoutParamsAlignAndTap.addRule(RelativeLayout.CENTER_IN_PARENT); 
            
        	// Default text: a passport shows "ALIGN AND TAP" upright, and any other type shows
        	// "TAP TO FOCUS" rotated 90 degrees.
        	if(initialMessageObject == null || initialMessageObject.isEmpty())
            {
        		if(cardType == CardType.PASSPORT)
        		{
        			((TextView)alignAndTapText).setText("ALIGN AND TAP");
        		}else
        		{
        			((TextView)alignAndTapText).setText("TAP TO FOCUS");
        			((TextView)alignAndTapText).setRotation(90);
        		}
        		((TextView)alignAndTapText).setTextSize(33);
                ((TextView)alignAndTapText).setTextColor(Color.WHITE); 
                ((TextView) alignAndTapText).setPadding(60,15,60,15); 
                ((TextView)alignAndTapText).setGravity(Gravity.CENTER);
	            alignAndTapText.setLayoutParams(layoutParamsAlignAndTap);
	            rootLayout.addView(alignAndTapText, layoutParamsAlignAndTap);
            }else     
            {
            	((TextView)alignAndTapText).setText((String) initialMessageObject.get("initialMessage"));
            	((TextView)alignAndTapText).setTextSize(33);
	            ((TextView)alignAndTapText).setTextColor(Color.WHITE); 
	            ((TextView)alignAndTapText).setPadding(60,15,60,15); 
	            ((TextView)alignAndTapText).setGravity(Gravity.CENTER);
            	// Custom text follows the same rule as the default: rotated 90 degrees unless the
            	// card is a passport.
            	if(cardType != CardType.PASSPORT)
            		((TextView)alignAndTapText).setRotation(90);
	            alignAndTapText.setLayoutParams(layoutParamsAlignAndTap);
	            rootLayout.addView(alignAndTapText, layoutParamsAlignAndTap);
            
	            // Each of the four colour keys must hold an Integer. A missing key unboxes null
	            // and throws a NullPointerException. Channels are 0–255, so alpha 128 with red,
	            // green and blue at 0 gives half-transparent black.
	            int red = (int) initialMessageObject.get("backgroundColorRed");
	            int green = (int) initialMessageObject.get("backgroundColorGreen");
	            int blue = (int) initialMessageObject.get("backgroundColorBlue");
	            int alpha = (int) initialMessageObject.get("backgroundColorAlpha");
	            Color color = new Color();
	            alignAndTapText.setBackgroundColor(color.argb(alpha, red, green, blue));
            }
		}else
		{
			// A descriptor without a layout id is rejected with IllegalArgumentException. A valid
			// layout is inflated with no parent and then added centered.
			if(initialDescriptor.getIdLayout() == null)
				throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
    		else
    		{
	    		RelativeLayout.LayoutParams layoutParamsAlignAndTap = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		layoutParamsAlignAndTap.addRule(RelativeLayout.CENTER_IN_PARENT);
	            LayoutInflater inflator = activity.getLayoutInflater();
	            alignAndTapText = inflator.inflate(initialDescriptor.getIdLayout(), null);
	            rootLayout.addView(alignAndTapText,layoutParamsAlignAndTap);
        	}
		}
		
		return alignAndTapText;
	}
	
	/**
	 * The start angle is applied at once, so each animation begins from a fixed angle whatever the
	 * view's current rotation. A null view, as when no controller exists, is ignored.
	 */
	private void rotateView(View textView, int start, int end)
	{
		if(textView != null)
		{
			textView.setRotation(start);
			textView.animate().rotation(end).start();
		}
	}
	
	/***************************************************************************/
	/** Hold steady text methods                                               */
	/***************************************************************************/
	public View addFinalTextView(Activity activity, RelativeLayout rootLayout) {
		if (NorrilinAndroidMobileSDKController.getInstance() == null)
			return null;
		
		com.norrilin.mobilesdk.detect.InitialDescriptor finalDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
		Map<String, Object> finalMessageObject = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();
		
		View holdSteadyText = null;     
		if(finalDescriptor == null)
		{	
			holdSteadyText = new TextView(activity);
        	RelativeLayout.LayoutParams layoutParamsHoldStaedy = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	layoutParamsHoldStaedy.addRule(RelativeLayout.CENTER_IN_PARENT); 
            
        	if(finalMessageObject == null || finalMessageObject.isEmpty())
            {
        		((TextView)holdSteadyText).setText("HOLD STEADY");
        		((TextView)holdSteadyText).setTextSize(33);
        		((TextView)holdSteadyText).setTextColor(Color.WHITE); 
        		((TextView)holdSteadyText).setPadding(60,15,60,15); 
        		((TextView)holdSteadyText).setGravity(Gravity.CENTER);
        		((TextView)holdSteadyText).setRotation(90);
                holdSteadyText.setLayoutParams(layoutParamsHoldStaedy);
                // Hidden from the start; the hold-steady text only appears once shown explicitly.
                holdSteadyText.setVisibility(View.GONE);
                rootLayout.addView(holdSteadyText, layoutParamsHoldStaedy);
            }else     
            {
            	((TextView)holdSteadyText).setText((String) finalMessageObject.get("finalMessage"));
            	((TextView)holdSteadyText).setTextSize(33);
            	((TextView)holdSteadyText).setTextColor(Color.WHITE); 
            	((TextView)holdSteadyText).setPadding(60,15,60,15); 
            	((TextView)holdSteadyText).setGravity(Gravity.CENTER);
            	((TextView)holdSteadyText).setRotation(90);
            	holdSteadyText.setLayoutParams(layoutParamsHoldStaedy);
                holdSteadyText.setVisibility(View.GONE);
                rootLayout.addView(holdSteadyText, layoutParamsHoldStaedy);
            
	            int red = (int) finalMessageObject.get("backgroundColorRed");
	            int green = (int) finalMessageObject.get("backgroundColorGreen");
	            int blue = (int) finalMessageObject.get("backgroundColorBlue");
	            int alpha = (int) finalMessageObject.get("backgroundColorAlpha");
	            Color color = new Color();
	            holdSteadyText.setBackgroundColor(color.argb(alpha, red, green, blue));
            }
		}else
		{
    		if(finalDescriptor.getIdLayout() == null)
				throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
    		else
    		{
	    		RelativeLayout.LayoutParams layoutParamsHoldStaedy = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		layoutParamsHoldStaedy.addRule(RelativeLayout.CENTER_IN_PARENT);
	            LayoutInflater inflator = activity.getLayoutInflater();
	            holdSteadyText = inflator.inflate(finalDescriptor.getIdLayout(), null);
	            // The inflated custom layout starts hidden too, like the built-in text.
	            holdSteadyText.setVisibility(View.GONE);
	            rootLayout.addView(holdSteadyText,layoutParamsHoldStaedy);
        	}
		}
		
		return holdSteadyText;
    }
	
	
	/***************************************************************************/
	/** Callbacks                                                              */
	/***************************************************************************/
	// 'onResume()' will be called after 'onRestoreInstanceState(Bundle)'
	// Called when Activity is starting and listener will be notified
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    
		// A fresh listener starts with lastOrientation 0, which is outside the 1–4 buckets, so the
		// first valid reading after each resume always calls onChanged.
		orientationEventListener = new OrientationEventListener(this)
		{
			int lastOrientation;
			
			@Override
			public void onOrientationChanged(int orientation) 
			{
				// A negative value is OrientationEventListener's unknown reading, for example with
				// the device lying flat, and it is ignored.
				if (orientation < 0) 
		            return; 
				
				// Buckets: 0–45 and 316–359 give 1, 46–135 give 3, 136–225 give 4, and 226–315
				// give 2. For example, 100 degrees gives 3 and 300 degrees gives 2.
				int currentOrientation = 1;
		        
		        if (orientation > 45) 
		        {
		            if (orientation <= 135) 
		                currentOrientation = 3;
		            else if (orientation <= 225) 
		            	currentOrientation = 4;
		            else if (orientation <= 315) 
                        currentOrientation = 2;
		            else 
		                currentOrientation = 1;
		        }
		        
				// Fires only when the bucket changes, and lastOrientation is updated after the
				// callback returns.
				if(currentOrientation != lastOrientation)
				{
					int oldOrientation = lastOrientation;
					onChanged(oldOrientation, currentOrientation);
					lastOrientation = currentOrientation;
				}
			}
		};
		
		//only allow callback on this listener if the device can detect orientation change
		//onOrientationChanged(int) callback won't be called if this is false
		if (orientationEventListener.canDetectOrientation()) 
		    orientationEventListener.enable();
		
        // Paired with startTimer in onPause, so the timer only runs while the activity is in the
        // background.
        BackgroundStateListener.getInstance().stopTimer();	
        
        // Hides the hold-steady text on resume in manual mode when no processing is under way.
        // GONE leaves the initial text as it was.
        if (!AppContext.getInstance().isProcessing() && mode == Mode.MANUAL)
        	setHoldSteadyTextVisibility(View.GONE);
	}
	
	// Called when the device orientation changes; rotates the instruction texts
	protected void onChanged(final int oldOrientation, final int newOrientation) 
	{	
		// The rotations are posted with runOnUiThread because the views may only be changed on the
		// UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Only buckets 3 and 2 rotate the texts; buckets 1 and 4 leave them at their last
				// angle. Bucket 3 animates from 0 to 270 degrees and bucket 2 from 360 to 90.
				if(newOrientation == 3)
				{
					rotateView(initialTextView, 0, 270);
					rotateView(finalTextView, 0, 270);
				} else if(newOrientation == 2)
				{
					rotateView(initialTextView, 360, 90);
					rotateView(finalTextView, 360, 90);
				} 
			}
		});
	}
	
	// This method is only called just before the activity becomes backgrounded (e.g. phone rings, in a call)
	@Override
	protected void onPause() 
	{
		super.onPause();		
		// onResume enables a new listener each time
		orientationEventListener.disable();
        // The background timer starts when the activity leaves the foreground, and onResume stops
        // it.
        BackgroundStateListener.getInstance().startTimer();
	}

	// detaching from window
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// A second camera release path, alongside onStop.
		AppContext.getInstance().releaseCamera();
	}
	
	 // Called when activity creates content view, go full screen, and hide title bar and handle intent reading
    protected void onCreate(Bundle savedInstanceState, Mode mode) 
    {
    	super.onCreate(savedInstanceState);

    	this.mode = mode;
    	
    	// The bar flags are read here because the window must be set up before setContentView.
    	// They are read again below with the same defaults.
    	if (getIntent().getExtras() != null)
    	{
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
    	}
    	
    	// When the status bar is kept, the layout extends under the navigation bar, and the action
    	// bar is shown or hidden as requested.
    	if (showStatusBar)
    	{    	
        	final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        	  
        	getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        	
        	ActionBar actionBar = getActionBar();
        	if (showActionBar)
        		actionBar.show();
        	else
        		actionBar.hide();
    	}
    	else
    	{
    		// requestWindowFeature must run before setContentView or Android throws, so this block
    		// has to stay ahead of the setContentView call below.
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	// retrieve dimension from intent referencing guide frame on screen
    	int width = 0;
		int height = 0;
		if(getIntent().getExtras() != null)
		{
			width = getIntent().getExtras().getInt("width");
			height = getIntent().getExtras().getInt("height");
			if (Mode.MANUAL.equals(mode))
				this.tabletMode = getIntent().getExtras().getBoolean("tablet");
			this.cardType = getIntent().getExtras().getInt("cardType");
			// Defaults to true when extras exist but lack the key. With no extras at all, the
			// field keeps false and no watermark is shown.
			this.showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
			this.flashlightEnabled = getIntent().getExtras().getBoolean("FLASHLIGHT", false);
			this.isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
			this.showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			this.showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
			this.canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
		}
		
		rootLayout = new RelativeLayout(this);
    	rootLayout.setBackgroundColor(getResources().getColor(android.R.color.black));

        // force orientation portrait for this activity
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // The overlays are added to rootLayout before setContentView. The preview itself is
        // attached just after.
        initCameraPreview(width, height);
	    setContentView(rootLayout); 
	    
	    // initialize view widgets layout
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
	    // Index 0 places the preview beneath the brackets and instruction views added earlier.
	    rootLayout.addView(cameraPreview, 0, layoutParams);
	    
	    //add watermark
	    if(showWatermark)
	    	addWatermarkView();

	    //add flashlight button
	    if(flashlightEnabled)
	    	addFlashlightButton();
	    
    }

   
	/**
	 * Showing the final text also hides the initial text. Hiding the final text does not bring the
	 * initial text back.
	 */
	public void setHoldSteadyTextVisibility(int visibility) 
	{
		if(initialTextView != null && visibility == View.VISIBLE)
			initialTextView.setVisibility(View.GONE);
		
		if(finalTextView != null)
			finalTextView.setVisibility(visibility);
	}
	
}
