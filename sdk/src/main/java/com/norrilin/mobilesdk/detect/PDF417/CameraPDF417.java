/*
 * Runs a full-screen, portrait-locked camera activity that scans a PDF417 barcode and reports
 * results to listeners held by the shared SDK controller singleton. onCreate reads options from
 * the intent extras and configures the RecognizerView. It then builds an overlay with an optional
 * watermark, a flashlight button and a tap-to-start message. It either starts a once-per-second
 * countdown right away or pauses scanning until the overlay is touched. Image metadata callbacks
 * keep the latest camera frame in frameBitmap. A successful scan, the countdown reaching zero, or
 * a back press with cancel-cropping enabled compresses that frame to JPEG bytes for a background
 * CroppingTaskPDF417, and the crop comes back through onCroppingBarcodeSideFinished. finish,
 * onPause, onDestroy and a completed scan each remove the pending countdown tick.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.hardware.camera.CameraType;
import com.microblink.hardware.SuccessCallback;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.ImageMetadata;
import com.microblink.metadata.Metadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettingsUtils;
import com.microblink.util.RecognizerCompatibility;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.quadview.QuadViewManager;
import com.microblink.view.viewfinder.quadview.QuadViewManagerFactory;
import com.microblink.view.viewfinder.quadview.QuadViewPreset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own scan-result, camera-event, metadata and barcode-cropping listener, so
 * RecognizerView and the cropping tasks call back into this instance.
 */
public class CameraPDF417 extends Activity implements ScanResultListener, CameraEventsListener, MetadataListener, BarcodeCroppingListener {
    /**
     * Length of the timeout in ticks of one second; startCountdown sets it to 10, and
     * resumeScanning reloads countdown from it.
     */
    int countdownStart = 10;
    /**
     * Ticks left before the timeout; each run of countdownRunnable decrements it, and the timeout
     * fires when it reaches 0.
     */
    int countdown = 0;
    public boolean showWatermark;
    private boolean showInitialMessage = false;
    private boolean flashlightEnabled  = true;
    /**
     * Read from the extras; when true, a successful scan crops the held frame and the activity
     * stays open for the cropping result. onScanningDone clears it if the frame cannot be
     * compressed.
     */
    private boolean canCropBarcode = false;
    /**
     * When true and a frame is held, a back press starts cropping instead of cancelling at once.
     */
    private boolean canCropBarcodeOnCancel = false;
    private Handler handler;
    private Runnable countdownRunnable;
    /**
     * Set once the decoded string has been passed to onPDF417Finish, so finish does not also send
     * the "NA" result.
     */
    private boolean scanFinished = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    /**
     * False while the tap-to-start message is shown; quad animation and frame capture in
     * onMetadataAvailable are skipped until a touch sets it back to true.
     */
    private boolean scanningActive = true;
    /**
     * Set at the end of onCreate and handed to onBarcodeTimeOut from the anonymous runnables.
     */
    private CameraPDF417 activityInstance;
    public static final String EXTRAS_RECOGNIZER_SETTINGS_ARRAY = "EXTRAS_RECOGNIZER_SETTINGS_ARRAY";
    private final String watermarkKey = "WATERMARK";
    private final String flashlightKey = "FLASHLIGHT";
    private final String canCropBarcodeKey = "canCropBarcode";
    private final String canCropBarcodeOnCancelKey = "canCropBarcodeOnCancel";
    private final String showInitialMessageKey = "SHOWINITIALMESSAGE";
    private final String showStatusBarKey = "showStatusBar";
    private final String showActionBarKey = "showActionBar";
    private View initialMessageView;
    Drawable flashOnDrawable;
    Drawable flashOffDrawable;
    ImageButton flashlightButton;
    /**
     * Latest camera frame, replaced whenever image metadata carries an image; null until the first
     * such frame, which the timeout and back-press paths check before cropping.
     */
    private Bitmap frameBitmap = null;
    private Bitmap croppedBarcodeImage = null;
    /**
     * Set by onBackPressed and read by onCroppingBarcodeSideFinished to choose a cancel report
     * over a timeout report; onResume clears it.
     */
    private boolean cancelRequested = false;
    private boolean barcodeScanned = false;
    /**
     * Marks that the frame for cropping was taken; onMetadataAvailable stores the image only while
     * it is false, and onResume resets it.
     */
    public boolean wasCapturedBarcodeImage = false;
    /**
     * While false, onCreate builds quadViewManager, and metadata callbacks then animate the
     * detection corners.
     */
    private boolean skipQuadView = false;
    RecognizerView recognizerView;
    private QuadViewManager quadViewManager = null;
    /**
     * Torch state as last confirmed by the camera, flipped only in the setTorchState success
     * callback.
     */
    boolean torchOn;

    /**
     * Schedules countdownRunnable every 1000 ms on a Handler for the calling thread's looper,
     * which is the main thread when called from onCreate or the touch listener. With
     * countdownStart 10, countdown goes 10, 9, ... and the tenth tick, about ten seconds after the
     * call, sets it to 0 and triggers the timeout.
     */
    private void startCountdown(){
        countdownStart = 10; // DEFAULT TIMEOUT HERE
        countdown = countdownStart;
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                CameraPDF417 self = CameraPDF417.this;
                countdown--;
                // At zero the runnable stops reposting itself. With a frame held, it starts a
                // cropping task for the timeout; without one, it reports the timeout straight to
                // the PDF417 listener with no image, data or frame.
                if (countdown == 0){
                    if (frameBitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            // Quality 100 gives the least JPEG loss; the bytes and the
                            // controller's width are passed to the cropping task.
                            frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so
                            // executeOnExecutor with the thread pool lets this task run alongside
                            // others; older versions take the execute branch.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, stream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, stream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                        } catch (Exception e) {
                            // Any failure is only logged, so no task starts, and the countdown has
                            // already stopped, leaving the activity open.
                            Utils.logDebug("Saving ALPHA image: {}", e.toString());
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                Utils.logDebug("Saving ALPHA image: {}", e.toString());
                            }
                        }
                    }else {
                        NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener()
                                .onBarcodeTimeOut(activityInstance, null, null, null);
                    }
                }else {
                    // Any nonzero value reposts the same runnable, giving one decrement per
                    // second.
                    self.handler.postDelayed(this, 1000);
                }
            }
        };
        handler = new Handler();
        // The first tick runs one second after the call, not immediately.
        handler.postDelayed(countdownRunnable, 1000);
    }

    // Returns the PDF417 recognizer settings used for scanning
    private RecognizerSettings[] createRecognizerSettings() {

        // Accepts only non-inverted codes, returns uncertain decodes, and requires a quiet zone
        // around the barcode.
        Pdf417RecognizerSettings pdf417Settings = new Pdf417RecognizerSettings();
        pdf417Settings.setInverseScanning(false);
        pdf417Settings.setUncertainScanning(true);
        pdf417Settings.setNullQuietZoneAllowed(false);
        // A single-element array holding only the PDF417 settings.
        RecognizerSettings[] recognizerSettings = new RecognizerSettings[1];
        recognizerSettings[0] = pdf417Settings;

        return recognizerSettings;
    }

    /**
     * Adds the tap-to-start view centred in layout and returns it so the caller can hide it later.
     * With no InitialDescriptor it builds a TextView: if the controller's message map is
     * non-empty, it uses that text and colour; otherwise it shows "TAP TO FOCUS" rotated 90
     * degrees. With a descriptor, it inflates the descriptor's layout resource instead.
     */
    public static View addInitialTextView(Activity activity, RelativeLayout layout) {
        InitialDescriptor descriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String,Object> parameters = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        View initialView;
        if(descriptor == null){
            RelativeLayout.LayoutParams textParams;
            initialView = new TextView(activity);
            textParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The map must hold initialMessage as a String and the four backgroundColor entries as
            // Integers; a missing colour entry fails when unboxed to int.
            if(parameters != null && !parameters.isEmpty()) {
                ((TextView) initialView).setText((String) parameters.get("initialMessage"));
                ((TextView) initialView).setTextSize(33);
                ((TextView) initialView).setTextColor(Color.WHITE);
                ((TextView) initialView).setPadding(60, 15, 60, 15);
                ((TextView) initialView).setGravity(Gravity.CENTER);
                initialView.setLayoutParams(textParams);
                layout.addView(initialView, textParams);



                int red = (Integer) parameters.get("backgroundColorRed");
                int green = (Integer) parameters.get("backgroundColorGreen");
                int blue = (Integer) parameters.get("backgroundColorBlue");
                int alpha = (Integer) parameters.get("backgroundColorAlpha");

                Color background = new Color();
                // argb packs four 0-255 channels into one int; for example alpha 128 with red,
                // green and blue 0 gives 0x80000000, a half-transparent black.
                initialView.setBackgroundColor(background.argb(
                        alpha,
                        red,
                        green,
                        blue));
            }else{
                ((TextView) initialView).setText("TAP TO FOCUS");
                ((TextView) initialView).setTextSize(33);
                ((TextView) initialView).setTextColor(Color.WHITE);
                ((TextView) initialView).setPadding(60, 15, 60, 15);
                ((TextView) initialView).setGravity(Gravity.CENTER);
                ((TextView) initialView).setRotation(90);
                initialView.setLayoutParams(textParams);
                layout.addView(initialView, textParams);
            }

        }else{

            // A descriptor without a layout id is rejected with IllegalArgumentException instead
            // of being inflated.
            if(descriptor.getIdLayout() == null){
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }else{
                RelativeLayout.LayoutParams formParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                formParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Inflated with no parent, so the root's own layout attributes are dropped and
                // formParams, passed to addView, decides placement.
                initialView = activity.getLayoutInflater().inflate(descriptor.getIdLayout(), null);
                layout.addView(initialView, formParams);
            }
        }
        return initialView;
    }

    /**
     * Builds the screen in a fixed order: window chrome, orientation, RecognizerView configuration
     * and create(), setContentView, quad view, then the overlay, which is attached last through
     * addChildView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The extras bundle is used here before the null check below, so the activity must be
        // started with extras.
        showStatusBar = bundle.getBoolean(showStatusBarKey, false);
        showActionBar = bundle.getBoolean(showActionBarKey, false);

        // With the status bar kept, the layout-hide-navigation flag is set and the action bar is
        // shown or hidden as requested. Otherwise the window goes full screen without a title. The
        // requestWindowFeature calls in that branch must come before setContentView.
        if(showStatusBar) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = CameraPDF417.this.getActionBar();
            if (showActionBar)
                actionBar.show();
            else
                actionBar.hide();
        } else {
            // remove title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // overlay the action bar and remove notification bar
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // create RecognizerView
        recognizerView = new RecognizerView(this);
        // set license key
        if ( bundle != null) {
            try {
                // An invalid key calls finish, which also reports "NA" because no scan has
                // finished.
                recognizerView.setLicenseKey(bundle.getString("EXTRAS_LICENSE_KEY"),bundle.getString("EXTRAS_LICENSEE"));
            } catch (InvalidLicenceKeyException e) {
                finish();
            }

            RecognitionSettings settings = new RecognitionSettings();
            // setup array of recognition settings
            RecognizerSettings[] recognizerSettingsArray = createRecognizerSettings();
            // drop recognizers that need autofocus when the back camera has none
            if (!RecognizerCompatibility.cameraHasAutofocus(CameraType.CAMERA_BACKFACE, this)) {
                recognizerSettingsArray = RecognizerSettingsUtils.filterOutRecognizersThatRequireAutofocus(recognizerSettingsArray);
            }
            settings.setRecognizerSettingsArray(recognizerSettingsArray);

            // set it to RecognizerView
            if (Utils.isGalaxyS7Variant()) {
                recognizerView.setForceUseLegacyCamera(true);
            }
            recognizerView.setRecognitionSettings(settings);
        }
        // register scan results listener that will get invoked when scan is complete
        recognizerView.setScanResultListener(this);
        recognizerView.setCameraEventsListener(this);
        // Detection metadata drives the quad animation. Image metadata for both the
        // successful-scan frame and each current video frame feeds frameBitmap in
        // onMetadataAvailable.
        MetadataSettings metadataSettings = new MetadataSettings();
        metadataSettings.setDetectionMetadataAllowed(true);
        MetadataSettings.ImageMetadataSettings imageMetadataSettings = new MetadataSettings.ImageMetadataSettings();
        imageMetadataSettings.setSuccessfulScanFrameEnabled(true);
        imageMetadataSettings.setCurrentVideoFrameEnabled(true);
        metadataSettings.setImageMetadataSettings(imageMetadataSettings);
        recognizerView.setMetadataListener(this, metadataSettings);
        recognizerView.setAnimateRotation(true);
        recognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);
        // Settings, listeners and metadata options are all applied before create() builds the
        // view.
        recognizerView.create();
        setContentView(recognizerView);

        if(!skipQuadView){
            quadViewManager = QuadViewManagerFactory.createQuadViewFromPreset(
                    recognizerView, QuadViewPreset.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);
        }

        RelativeLayout overlay =  new RelativeLayout(getApplicationContext());
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The watermark drawable is cast to BitmapDrawable. It is placed horizontally centred and
        // stretched between margins of 100 dp from the top and bottom.
        Drawable watermark = Utils.getDrawablePDF417();
        if (watermark != null) {
            Bitmap watermarkBitmap = ((BitmapDrawable) watermark).getBitmap();
            // Adding watermark to camera activity
            ImageView watermarkView = new ImageView(this);
            watermarkView.setImageBitmap(watermarkBitmap);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // With xdpi 320, dpToPx(100) gives round(100 * 320 / 160) = 200 px.
            imgParams.topMargin = dpToPx(100);
            imgParams.bottomMargin = dpToPx(100);
            watermarkView.setLayoutParams(imgParams);
            overlay.addView(watermarkView);
        }

        // Separate from the drawable watermark above: a text label whose text and margins come
        // from the controller, placed at the bottom right.
        showWatermark = bundle.getBoolean(watermarkKey);
        if(showWatermark){
            TextView watermarkText = new TextView(recognizerView.getContext());
            watermarkText.setTextColor(Color.WHITE);
            watermarkText.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom()
            );
            watermarkText.setLayoutParams(params);
            overlay.addView(watermarkText);
        }

        flashlightEnabled = bundle.getBoolean(flashlightKey);
        // The button is created only when enabled in the extras and the device reports a camera
        // flash; its click handler is attached later in onCameraPreviewStarted.
        if(flashlightEnabled && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            flashOffDrawable = Utils.getDrawableFlashlightOff();
            flashOnDrawable = Utils.getDrawableFlashlightOn();

            flashlightButton = new ImageButton(recognizerView.getContext());
            flashlightButton.setImageDrawable(flashOffDrawable);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom()
            );
            flashlightButton.setLayoutParams(params);
            // A null background leaves only the on or off drawable visible.
            flashlightButton.bringToFront();
            flashlightButton.setBackground(null);

            overlay.addView(flashlightButton);
        }

        canCropBarcode = bundle.getBoolean(canCropBarcodeKey);
        canCropBarcodeOnCancel = bundle.getBoolean(canCropBarcodeOnCancelKey);

        showInitialMessage = bundle.getBoolean(showInitialMessageKey);
        // With the initial message shown, scanning is paused and the countdown waits for a touch
        // on the overlay. The scanningActive guard means only the first touch resumes scanning,
        // hides the message and starts the countdown.
        if(showInitialMessage){
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!scanningActive) {
                        scanningActive = true;
                        recognizerView.resumeScanning(true);
                        initialMessageView.setVisibility(View.GONE);
                        startCountdown();
                    }
                    // Returning true consumes every touch on the overlay, including those after
                    // scanning has started.
                    return true;
                }
            });
            recognizerView.pauseScanning();
            scanningActive = false;
            initialMessageView = addInitialTextView(this, overlay);
        }else{
            // Without the initial message, the timeout starts counting as soon as the activity is
            // created.
            startCountdown();
        }

        recognizerView.addChildView(overlay, false);
        // Assigned last, so the timeout and cropping callbacks, which run after onCreate, see a
        // non-null instance.
        activityInstance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (recognizerView != null) {
            recognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground clears the cancel, scan and capture flags, so the next
        // frame can be captured again.
        cancelRequested = false;
        barcodeScanned = false;
        wasCapturedBarcodeImage = false;
        if (recognizerView != null) {
            recognizerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(handler != null){
            // Removes any pending tick so the timeout cannot fire while the activity is paused.
            handler.removeCallbacks(countdownRunnable);
        }
        if (recognizerView != null) {
            recognizerView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (recognizerView != null) {
            recognizerView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) handler.removeCallbacks(countdownRunnable);
        if (recognizerView != null) {
            recognizerView.destroy();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the camera held by the application-wide AppContext once the window is gone.
        AppContext.getInstance().releaseCamera();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recognizerView != null) {
            recognizerView.changeConfiguration(newConfig);
        }
    }

    @Override
    public void onBackPressed(){
        // Marks the cancel first, so a cropping result arriving later is reported as a cancel.
        cancelRequested = true;
        // With cancel-cropping enabled and a frame held, the frame goes to a cropping task and the
        // activity stays open until onCroppingBarcodeSideFinished finishes it. Otherwise the
        // cancel is reported at once with no images, the countdown is stopped and the activity
        // finishes.
        if(canCropBarcodeOnCancel && frameBitmap != null){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, stream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, stream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
            } catch (Exception e) {
                Utils.logDebug("Saving ALPHA image: {}", e.toString());
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Utils.logDebug("Saving ALPHA image: {}", e.toString());
                }
            }
        }else {
            setResult(RESULT_CANCELED, null);
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener()
                    .onCancelCapture(null, null, null);
            if (handler != null) {
                handler.removeCallbacks(countdownRunnable);
            }
            // finish also sends "NA" to onPDF417Finish when no scan result was reported.
            finish();
        }
    }

    /**
     * The torch toggle is wired only after the preview starts and the camera reports torch
     * support. Until then, or without torch support, the button has no click handler.
     */
    public void onCameraPreviewStarted() {
        if(flashlightEnabled && recognizerView.isCameraTorchSupported()) {
            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests the opposite of the confirmed state. The callback's result is moved
                    // to the UI thread because the button's drawable is changed there.
                    recognizerView.setTorchState(!torchOn, new SuccessCallback() {
                        @Override
                        public void onOperationDone(final boolean success) {
                            CameraPDF417.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // torchOn flips only when the camera confirms the change. The
                                    // button then shows the "on" drawable while the torch is on.
                                    if (success) {
                                        torchOn = !torchOn;
                                        if (torchOn) {
                                            flashlightButton.setImageDrawable(flashOnDrawable);
                                        } else {
                                            flashlightButton.setImageDrawable(flashOffDrawable);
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

    /**
     * These camera events, including errors and denied permission, are accepted and ignored.
     */
    public void onCameraPreviewStopped() {}

    public void onError(Throwable throwable) {}

    public void onCameraPermissionDenied() {}

    public void onAutofocusFailed() {}

    public void onAutofocusStarted(Rect[] rects) {}

    public void onAutofocusStopped(Rect[] rects) {}

    /**
     * Scales by the screen's physical horizontal dpi over DENSITY_DEFAULT (160), not by the
     * density bucket; with xdpi 240, 10 dp gives round(10 * 1.5) = 15 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @SuppressWarnings("unused")
    public final void pauseScanning() {
        // Pauses recognition only; the countdown keeps running.
        recognizerView.pauseScanning();
    }

    @SuppressWarnings("unused")
    public final void resumeScanning() {
        // Restarts the countdown from countdownStart and resumes scanning. startCountdown must
        // have run first so that handler and countdownRunnable exist.
        countdown = countdownStart;
        handler.postDelayed(countdownRunnable, 1000);
        recognizerView.resumeScanning(true);
    }

    @Override
    public void finish(){
        super.finish();
        setResult(Activity.RESULT_CANCELED);
        if(handler != null){
            handler.removeCallbacks(countdownRunnable);
        }
        // When no result was reported, the quoted string "NA" is sent to onPDF417Finish as the
        // result.
        if(! scanFinished){
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("\"NA\"");
        }
    }

    @Override
    public void onMetadataAvailable(Metadata metadata) {
        if( metadata != null && metadata instanceof ImageMetadata) {
            ImageMetadata imageMetadata = (ImageMetadata) metadata;
            if(imageMetadata.getImage() != null){
                frameBitmap = imageMetadata.getImage().convertToBitmap();
            }
        }
        // A detection result that is neither null nor a quad leaves the quad where it is.
        if(scanningActive && quadViewManager != null && metadata instanceof DetectionMetadata){
			DetectionMetadata quadMetadata = (DetectionMetadata) metadata;
			final DetectorResult detectorResult = quadMetadata.getDetectionResult();
            if(detectorResult == null) {
                if(quadViewManager != null){
                    quadViewManager.animateQuadToDefaultPosition();
                }
            } else if(detectorResult instanceof QuadDetectorResult) {
                if(quadViewManager != null) {
                    quadViewManager.animateQuadToDetectionPosition((QuadDetectorResult) detectorResult);
                }
            }
		}else if (scanningActive && metadata instanceof ImageMetadata){
            // wasCapturedBarcodeImage limits this capture to the first frame after a reset in
            // onResume.
            if(!wasCapturedBarcodeImage && canCropBarcode){
                wasCapturedBarcodeImage=true;
                ImageMetadata imageMetadata = (ImageMetadata) metadata;
                frameBitmap = imageMetadata.getImage().convertToBitmap();
            }
        }else{
            if (scanningActive && quadViewManager != null) {
                quadViewManager.animateQuadToDefaultPosition();
            }
        }
    }

    @Override
    public void onScanningDone(RecognitionResults results) {
        BaseRecognitionResult[] dataArray = results.getRecognitionResults();
        Pdf417ScanResult scanResult = null;
        // When several PDF417 results are present, the last one in the array is used.
        for(BaseRecognitionResult baseResult : dataArray) {
            if(baseResult instanceof Pdf417ScanResult) {
                scanResult = (Pdf417ScanResult) baseResult;
                barcodeScanned = true;
            }
        }
        if(handler != null){
            handler.removeCallbacks(countdownRunnable);
        }
        if(initialMessageView != null){
            initialMessageView.setVisibility(View.GONE);
        }
        // The frame is compressed to full-quality JPEG for cropping. If no frame was captured yet,
        // compress throws inside the try, the error is logged, no task starts and cropping is
        // turned off so the activity closes below as it does without cropping.
        if(canCropBarcode){
            // Set before compressing, so onMetadataAvailable stops replacing the captured frame
            // for this scan.
            wasCapturedBarcodeImage=true;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new CroppingTaskPDF417(CameraPDF417.this, stream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new CroppingTaskPDF417(CameraPDF417.this, stream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
            } catch (Exception e) {
                Utils.logDebug("Saving ALPHA image: {}", e.toString());
                // Clearing the flag makes the code below finish the activity, as in the
                // no-cropping case.
                canCropBarcode = false;
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Utils.logDebug("Saving ALPHA image: {}", e.toString());
                }
            }
        }
        // With no cropping listener, nothing is reported and the activity stays open with the
        // countdown stopped.
        if(NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish(scanResult.getStringData());
            // Set before finish() runs, so finish does not send "NA" after the real result.
            scanFinished = true;
            if(!canCropBarcode){
                finish();
            }
            recognizerView.pauseScanning();
        }
    }

    @Override
    public void onCroppingBarcodeSideFinished(final Bitmap croppedImage, HashMap<String, Object> data) {
            // Stored in a field that the posted runnables read when they run.
            this.croppedBarcodeImage = croppedImage;

            if(cancelRequested){
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_CANCELED, null);
                        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener()
                                .onCancelCapture(croppedBarcodeImage, data, frameBitmap);
                        if (handler != null) {
                            handler.removeCallbacks(countdownRunnable);
                        }
                        finish();
                    }
                });
            }else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener()
                                .onBarcodeTimeOut(activityInstance, croppedBarcodeImage, data, frameBitmap);
                    }
                });
            }
    }
}
