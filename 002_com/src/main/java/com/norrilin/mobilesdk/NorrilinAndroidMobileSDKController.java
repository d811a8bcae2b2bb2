package com.norrilin.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.norrilin.mobilesdk.detect.CameraCardDetectAuto;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.exceptions.AuthorizationException;
import com.norrilin.mobilesdk.exceptions.ConnectionException;
import com.norrilin.mobilesdk.exceptions.TaskAlreadyRunningException;
import com.norrilin.mobilesdk.util.HttpActivateLicenseRequestTask;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.recognizers.barcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NorrilinAndroidMobileSDKController {

    private static final String TAG = NorrilinAndroidMobileSDKController.class.getName();
    private static final String NORRILIN_WEB_SERVER = "cssnwebservices.com";
    /**
     * Request codes that let the caller's onActivityResult tell a card-cropping result (101) from
     * a PDF417 scan result (102).
     */
    private static final int CAMERA_REQUEST = 101;
    private static final int CAMERA_PDF417_REQUEST = 102;

    private String licensekey = "";

    private String cloudUrl = NORRILIN_WEB_SERVER;

    /**
     * 0 selects the driver's license endpoints, 1 the medical insurance card endpoint and 2 the
     * passport endpoint. Any other value makes callProcessImageServices throw.
     */
    private int cardType = 0;
    private int cardRegion;
    private boolean isBarcodeSide = false;

    private WebServiceListener webServiceListener = null;
    private CardCroppingListener norrilinCardCroppingListener = null;
    private Activity context;
    private Activity activityparent;
    private LicenseDetails norrilinLicenseDetails;    // Result of the license validation

    // Card cropping size passed to the manual camera interface
    private int width = 0;
    private int height = 0;
    private int screenWidth = -1;
    private int screenHeight = -1;

    private InitialDescriptor initialDescriptor = null;
    private FinalDescriptor finalDescriptor = null;

    private Map<String, Object> initialMessage = new HashMap<>();
    private Map<String, Object> finalMessage = new HashMap<>();

    private static NorrilinAndroidMobileSDKController instance = null;

    // Dialog to show when a PDF417 barcode was not detected
    private String[] dialogWaitingBarcodeProperties;

    // Crop barcode area properties
    private boolean canCropBarcode = false;

    // Watermark properties
    private boolean showWatermark = true;
    private String watermark = "Powered By Norrilin";
    private int watermarkMarginLeft = 0;
    private int watermarkMarginRight = 30;
    private int watermarkMarginTop = 0;
    private int watermarkMarginBottom = 0;

    // Flashlight properties
    private boolean showFlashlight = false;
    private int flashlightMarginLeft = 0;
    private int flashlightMarginRight = 30;
    private int flashlightMarginTop = 0;
    private int flashlightMarginBottom = 0;

    // Flashlight and PDF417 barcode images
    private Drawable mFlashlightOnImageDrawable;
    private Drawable mFlashlightOffImageDrawable;
    private Drawable mPdf417BarcodeImageDrawable;

    // Barcode scanner settings
    private static final String LICENSE =
            "YOUR-BARCODE-SCANNER-LICENSE-KEY";
    /**
     * Passed to the PDF417 scanner as the licensee that goes with LICENSE.
     */
    static final String OWNER = "card-reader";

    /**
     * <b>True</b> if the camera interface should be shown as soon as the license key has been validated;
     * otherwise <b>false</b>
     */
    private boolean canShowCamera = false;

    /**
     * Set customized properties of dialog to be shown when a PDF417 barcode was not detected.
     * Nothing is set if any text is empty or the time is 0.
     *
     * @param title        - Dialog title
     * @param message      - Dialog content
     * @param time         - Timeout positive int value; a negative value is replaced by 10
     * @param retryBtnText - Text for 'Retry' button
     * @param ignoreBtnText - Text for 'Ignore' button
     */
    public void setPdf417BarcodeDialogWaitingBarcode(String title, String message,
                                                     int time, String retryBtnText, String ignoreBtnText) {
        // If any text is exactly "" or time is 0, the previous dialog properties are kept. They
        // stay null if never set. Only the empty string is rejected, not null.
        if (!"".equals(title) && !"".equals(message) && 0 != time && !"".equals(retryBtnText)
                && !"".equals(ignoreBtnText)) {
            dialogWaitingBarcodeProperties = new String[5];
            dialogWaitingBarcodeProperties[0] = title;
            dialogWaitingBarcodeProperties[1] = message;
            try {
                // Negative times are replaced through the catch. For example, time -5 stores "10"
                // and time 15 stores "15".
                if (0 > time) throw new Exception();
                dialogWaitingBarcodeProperties[2] = String.valueOf(time);
            } catch (Exception e) {
                dialogWaitingBarcodeProperties[2] = "10";
            }
            dialogWaitingBarcodeProperties[3] = retryBtnText;
            dialogWaitingBarcodeProperties[4] = ignoreBtnText;
        }
    }

    /**
     * Set image shown on the PDF417 barcode screen
     *
     * @param pdf417BarcodeImageDrawable - Drawable for the barcode
     */
    public void setPdf417BarcodeImageDrawable(Drawable pdf417BarcodeImageDrawable) {
        mPdf417BarcodeImageDrawable = pdf417BarcodeImageDrawable;
    }

    /**
     * Set images for the flashlight toggle
     *
     * @param flashlightOnImageDrawable
     *            : the drawable of the image to show when flashlight is on
     * @param flashlightOffImageDrawable
     *            : the drawable of the image to show when flashlight is off
     */
    public void setFlashlightImageDrawable(
            Drawable flashlightOnImageDrawable, Drawable flashlightOffImageDrawable) {
        mFlashlightOnImageDrawable = flashlightOnImageDrawable;
        mFlashlightOffImageDrawable = flashlightOffImageDrawable;
    }

	/*
     * Singleton NorrilinAndroidMobileSDKController
	 */

    /**
     * Retrieve the singleton NorrilinAndroidMobileSDKController instance and start validating the license key.
     *
     * @param contextActivity - The activity that has the callbacks overridden
     * @param cloudUrl        - Cloud server address
     * @param license         - License Key
     * @return NorrilinAndroidMobileSDKController instance
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity,
                                                               String cloudUrl, String license) {
        // The instance is created lazily and never replaced. Each getInstance call only swaps the
        // context and, for the licensed overloads, starts a validation. A validation already
        // running makes these overloads throw TaskAlreadyRunningException.
        if (instance == null) {
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(contextActivity);
        instance.cloudUrl = cloudUrl;
        instance.licensekey = license;
        instance.callValidateLicenseKeyService(license);
        return instance;
    }

    /**
     * Retrieve the singleton NorrilinAndroidMobileSDKController instance and start validating the license key.
     *
     * @param contextActivity - The activity that has the callbacks overridden
     * @param license         - License Key
     * @return NorrilinAndroidMobileSDKController instance
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity, String license) {
        if (instance == null) {
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(contextActivity);
        instance.licensekey = license;
        instance.callValidateLicenseKeyService(license);
        return instance;
    }

    /**
     * Retrieve the singleton NorrilinAndroidMobileSDKController instance.
     *
     * @param contextActivity - The activity that has the callbacks overridden
     * @return NorrilinAndroidMobileSDKController instance
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity) {
        if (instance == null) {
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(contextActivity);
        return instance;
    }

    /**
     * Retrieve the singleton NorrilinAndroidMobileSDKController instance.
     *
     * @return NorrilinAndroidMobileSDKController instance
     * @throws IllegalStateException - The instance is null. You must call getInstance(Activity contextActivity) first.
     */
    public static NorrilinAndroidMobileSDKController getInstance() {
        // This overload never creates the instance. One of the Activity overloads must have run
        // first.
        if (instance == null) {
            throw new IllegalStateException("You must call " +
                    "'public static NorrilinMobileSdkController getInstance(Activity contextActivity)' first.");
        }
        return instance;
    }

    /**
     * Stores the camera settings and sets canShowCamera. The camera opens from
     * validateLicenseKeyCompleted only after the validation response succeeds.
     */
    public static NorrilinAndroidMobileSDKController getInstanceAndShowCameraInterface(Activity contextActivity,
            String license, Activity activity, int cardType, int region, boolean isBarcodeSide) {
        if (instance == null) {
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(contextActivity);
        instance.licensekey = license;
        instance.callValidateLicenseKeyService(license);
        instance.cardRegion = region;
        instance.cardType = cardType;
        instance.activityparent = activity;
        instance.isBarcodeSide = isBarcodeSide;
        instance.canShowCamera = true;
        return instance;
    }

    /**
     * Set cloudUrl.
     *
     * @param cloudUrl - cloudURL
     */
    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }


    /**
     * Set whether the watermark should be displayed
     *
     * @param showWatermark - True to show watermark; otherwise false
     */
    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    /**
     * Set watermark
     *
     * @param watermarkText - Text for watermark
     * @param left          - Margin left
     * @param top           - Margin top
     * @param right         - Margin right
     * @param bottom        - Margin bottom
     */
    public void setWatermarkText(String watermarkText, int left, int top, int right, int bottom) {
        this.watermark = watermarkText;
        this.watermarkMarginLeft = left;
        this.watermarkMarginTop = top;
        this.watermarkMarginRight = right;
        this.watermarkMarginBottom = bottom;
        // Setting the text also turns the watermark on.
        this.showWatermark = true;
    }

    /**
     * Set whether the flashlight should be displayed
     *
     * @param showFlashlight - True to show flashlight; otherwise false
     */
    public void setFlashlight(boolean showFlashlight) {
        this.showFlashlight = showFlashlight;
    }

    /**
     * Set flashlight margins
     *
     * @param left   - Margin left
     * @param top    - Margin top
     * @param right  - Margin right
     * @param bottom - Margin bottom
     */
    public void setFlashlight(int left, int top, int right, int bottom) {
        this.flashlightMarginLeft = left;
        this.flashlightMarginTop = top;
        this.flashlightMarginRight = right;
        this.flashlightMarginBottom = bottom;
        // Setting margins also turns the flashlight button on.
        this.showFlashlight = true;
    }

    /**
     * Set whether the barcode area can be cropped when processing the barcode side
     *
     * @param canCropBarcode - True to crop the barcode area; otherwise false
     */
    public void setCropBarcode(boolean canCropBarcode) {
        this.canCropBarcode = canCropBarcode;
    }


    /**
     * Set the license key and validate it.
     *
     * @param licensekey - the license key to use
     */
    public void setLicensekey(String licensekey) {
        this.licensekey = licensekey;
        // Starts validation immediately. This throws TaskAlreadyRunningException if a validation
        // is already running.
        callValidateLicenseKeyService(this.licensekey);
    }

    /**
     * Set the listener to this class to handle call backs from the methods that call Web Services.
     *
     * @param listener - Use this listener to handle the call backs from Norrilin Web Services
     */
    public void setWebServiceListener(WebServiceListener listener) {
        this.webServiceListener = listener;
    }

    /**
     * Set width passed to the manual camera interface. Not used by the auto camera interface.
     *
     * @param width - width in pixels
     */
    public void setWidth(int width) {
        this.width = width;
    }


    public CardCroppingListener getCardCroppingListener() {
        return this.norrilinCardCroppingListener;
    }

    /**
     * Set the listener to this class to handle call backs from the methods that call/depend on the Norrilin Cropping SDK.
     *
     * @param norrilinCardCroppingListener - Use this listener to handle the call backs for Norrilin Card Cropping
     */
    public void setCardCroppingListener(CardCroppingListener norrilinCardCroppingListener) {
        this.norrilinCardCroppingListener = norrilinCardCroppingListener;
    }

    /**
     * Returns the validation task state
     *
     * @return TaskState
     */
    public TaskState getValidationState() {
        return AppContext.getInstance().getValidationState();
    }

    /**
     * Returns the activation task state
     *
     * @return TaskState
     */
    public TaskState getActivationState() {
        return AppContext.getInstance().getActivationState();
    }

    /**
     * Returns the cropping task state
     *
     * @return TaskState
     */
    public TaskState getCroppingState() {
        return AppContext.getInstance().getCroppingState();
    }

    /**
     * Returns the card processing task state
     *
     * @return TaskState
     */
    public TaskState getCardProcessingState() {
        return AppContext.getInstance().getCardProcessingState();
    }

    /**
     * Initialize task states
     */
    public synchronized void reinitTaskStates() {
        // Forces every task state back to NEVER_STARTED, which clears any state left at RUNNING so
        // new calls are accepted.
        AppContext.getInstance().setValidationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setActivationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCroppingState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCardProcessingState(TaskState.NEVER_STARTED);
    }

    /**
     * Set InitialMessageDescriptor with a custom layout.
     *
     * @param idLayout - layout id
     */
    public void setInitialMessageDescriptor(Integer idLayout) {
        // Each call replaces the descriptor with a new one holding only the layout id.
        this.initialDescriptor = new InitialDescriptor();
        this.initialDescriptor.setIdLayout(idLayout);
    }

    /**
     * Set the initial message properties.
     *
     * @param initialMessage             - text
     * @param backgroundColorRed         - RGB red value of the background
     * @param backgroundColorGreen       - RGB green value of the background
     * @param backgroundColorBlue        - RGB blue value of the background
     * @param backgroundColorAlpha       - RGB alpha value of the background
     */
    public void setInitialMessageDescriptor(String initialMessage, int backgroundColorRed,
                                            int backgroundColorGreen, int backgroundColorBlue,
                                            int backgroundColorAlpha) {
        // These keys are the ones consumers of getInitialMessage read. Repeated calls overwrite
        // the same five entries.
        this.initialMessage.put("initialMessage", initialMessage);
        this.initialMessage.put("backgroundColorRed", backgroundColorRed);
        this.initialMessage.put("backgroundColorGreen", backgroundColorGreen);
        this.initialMessage.put("backgroundColorBlue", backgroundColorBlue);
        this.initialMessage.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    /**
     * Set FinalMessageDescriptor with a custom layout.
     *
     * @param idLayout - layout id
     */
    public void setFinalMessageDescriptor(Integer idLayout) {
        this.finalDescriptor = new FinalDescriptor();
        this.finalDescriptor.setIdLayout(idLayout);
    }

    /**
     * Set the final message properties.
     *
     * @param finalMessage             - text
     * @param backgroundColorRed         - RGB red value of the background
     * @param backgroundColorGreen       - RGB green value of the background
     * @param backgroundColorBlue        - RGB blue value of the background
     * @param backgroundColorAlpha       - RGB alpha value of the background
     */
    public void setFinalMessageDescriptor(String finalMessage, int backgroundColorRed,
                                          int backgroundColorGreen, int backgroundColorBlue,
                                          int backgroundColorAlpha) {
        // These keys are the ones consumers of getFinalMessage read. Repeated calls overwrite the
        // same five entries.
        this.finalMessage.put("finalMessage", finalMessage);
        this.finalMessage.put("backgroundColorRed", backgroundColorRed);
        this.finalMessage.put("backgroundColorGreen", backgroundColorGreen);
        this.finalMessage.put("backgroundColorBlue", backgroundColorBlue);
        this.finalMessage.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    /**
     * Get InitialMessageDescriptor.
     *
     * @return InitialMessageDescriptor
     */
    public InitialDescriptor getInitialDescriptor() {
        return initialDescriptor;
    }

    /**
     * Get the initial message properties.
     *
     * @return initial message properties
     */
    public Map getInitialMessage() {
        return initialMessage;
    }

    /**
     * Get FinalMessageDescriptor.
     *
     * @return FinalMessageDescriptor
     */
    public FinalDescriptor getFinalDescriptor() {
        return finalDescriptor;
    }

    /**
     * Get the final message properties.
     *
     * @return final message properties
     */
    public Map getFinalMessage() {
        return finalMessage;
    }

    /*
	 * End Singleton NorrilinAndroidMobileSDKController
	 */

    /**
     * Sends the card images to the web service matching the card type.
     *
     * @param frontImage      - The front image to process
     * @param backImage       - The back image to process
     * @param pdf417          - Barcode data
     * @param implementedActivity - The activity that contains implementations of the listener
     * @param options         - Provides option to customize the call for services such as reformatImage,
     *                           reformatImageColor, cropImage and DPI. More details inside the ProcessImageRequestOptions
     *                          class.
     */

    public synchronized void callProcessImageServices(final Bitmap frontImage, final Bitmap backImage,
                                                      final String pdf417, final Activity implementedActivity,
                                                      ProcessImageRequestOptions options) {
        // The RUNNING check and the assignment after it happen inside this synchronized method, so
        // two callers cannot both pass it. Every exit before the request starts must set the state
        // back to FINISHED, or each later call throws TaskAlreadyRunningException.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
            throw new TaskAlreadyRunningException(
                    "You already have a processing call in progress.");
        }
        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);


        // processImageRequestCompleted and checkResponseErrorCodes read cardType and cardRegion
        // from the fields rather than from the request. The values set here must stay in place
        // until the response arrives.
        cardType = options.norrilinCardType;

        // Only null falls back to the default server. An empty cloudUrl is kept here, unlike in
        // callActivateLicenseKeyService.
        if (cloudUrl == null) {
            cloudUrl = NORRILIN_WEB_SERVER;
        }

        // Starts as "no error". It is used only for the missing-image replies below.
        CodeMessageValue error = new CodeMessageValue("", 200);
        if (frontImage == null) {
            error.code = 2;
            error.message = "Failed to process card because a front image was not provided.";
            webServiceListener.processImageServiceCompleted(null, error.code, error.message);
            AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
            return;
        }

        // A missing back side is rejected only for driver's licenses (cardType 0). Medical cards
        // and passports may be sent with a null backImage.
        if (backImage == null && pdf417 == null && cardType == 0) {
            error.code = 2;
            error.message =
                    "Failed to process card because a back image or PDF417 string was not provided.";
            webServiceListener.processImageServiceCompleted(null, error.code, error.message);
            AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
            return;
        }

        final String webUrl;
        switch (cardType) {
            case 0:
                cardRegion = options.iRegion;
                // Region 0 always uses the barcode-side endpoint. Region 1 uses it only when a
                // PDF417 string is given, so region 1 with pdf417 null goes to ProcessDLDuplex.
                // Every other region always goes to ProcessDLDuplex.
                if (0 == cardRegion || (1 == cardRegion && pdf417 != null)) {
                    // Barcode side processing
                    webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/" + "CardProcessor" + "/" + "ProcessDLDuplexBS" + "/" +
                            options.iRegion + "/" + options.autoDetectState + "/" + options.stateID + "/" +
                            options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" +
                            options.reformatImageColor + "/" + options.DPI + "/" + options.imageSource;
                }
                else {
                    webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/" + "CardProcessor" + "/" + "ProcessDLDuplex" + "/" +
                            options.iRegion + "/" + options.autoDetectState + "/" + options.stateID + "/" +
                            options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" +
                            options.reformatImageColor + "/" + options.DPI + "/" + options.imageSource;
                }
                break;
            case 1:
                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/" + "CardProcessor" + "/" + "ProcessMedInsuranceCard" + "/" +
                        options.reformatImage + "/" + options.reformatImageColor + "/" + options.DPI + "/" + options.cropImage;
                break;
            case 2:
                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/" + "CardProcessor" + "/" + "ProcessPassport" + "/" +
                        options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" +
                        options.reformatImageColor + "/" + options.DPI + "/" + options.cropImage;
                break;
            default:
                throw new IllegalArgumentException("The options.NorrilinCardType can not be processed. This method is wrong implemented or you passed wrong values.");
        }

        URI uri = null;
        try {
            uri = new URI(webUrl);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error while parsing url in for the webservice", e);
        }
        final String uriRequest = uri.toASCIIString();

        // The request task is created and executed on the UI thread of implementedActivity, not on
        // the caller's thread.
        implementedActivity.runOnUiThread(new Runnable() {
            public void run() {
                HttpProcessImageRequestTask request = new HttpProcessImageRequestTask(implementedActivity.getApplicationContext(), frontImage, backImage, cardType, cardRegion,licensekey,
                        pdf417);
                request.setListener(new NetworkListener()

                {
                    public void networkRequestCompleted(String result, int code) {
                        // Delivers the raw response and code to processImageRequestCompleted,
                        // which resets the processing state.
                        processImageRequestCompleted(result, code);
                    }
                }

                );
                request.execute(uriRequest);
            }
        });
    }

    /**
     * Activate the license key for this application
     *
     * @param licenseKey - The license key to activate
     */
    public synchronized void callActivateLicenseKeyService(final String licenseKey) {
        if (TaskState.RUNNING.equals(AppContext.getInstance().getActivationState())) {
            throw new TaskAlreadyRunningException(
                    "You already have a activation call in progress.");
        }

        // Both null and empty fall back to the default server.
        if (TextUtils.isEmpty(cloudUrl)) {
            cloudUrl = NORRILIN_WEB_SERVER;
        }

        // Set before the task is posted, so a second call made before the posted Runnable runs is
        // still rejected.
        AppContext.getInstance().setActivationState(TaskState.RUNNING);
        context.runOnUiThread(new Runnable() {
            public void run() {
                HttpActivateLicenseRequestTask request = new HttpActivateLicenseRequestTask(getContext().getApplicationContext());
                request.setCloudAddress(cloudUrl);
                request.setLicenseKey(licenseKey);
                request.setListener(new NetworkListener() {
                    public void networkRequestCompleted(String result, int code) {
                        activateLicenseKeyRequestCompleted(result, code);
                    }
                });
                request.execute();
            }
        });
    }

    /**
     * Validates the license key with the web service.
     *
     * @param licensekey - The license key to validate.
     */
    public synchronized  void callValidateLicenseKeyService(String licensekey) {
        if (TaskState.RUNNING.equals(AppContext.getInstance().getValidationState())) {
            throw new TaskAlreadyRunningException("You already have a validation call in progress.");
        }
        AppContext.getInstance().setValidationState(TaskState.RUNNING);
        this.licensekey = licensekey;
        this.cloudUrl = NORRILIN_WEB_SERVER;
        // Unlike activation and processing, this task is created and executed on the calling
        // thread.
        HttpValidateLicenseRequestTask httpValidateLicenseRequestTask = new HttpValidateLicenseRequestTask(context);
        httpValidateLicenseRequestTask.setCloudAddress(cloudUrl);
        httpValidateLicenseRequestTask.setLicenseKey(this.licensekey);
        httpValidateLicenseRequestTask.setListener(new NetworkListener() {
            public void networkRequestCompleted(String result, int code) {
                NorrilinAndroidMobileSDKController.this.validateLicenseKeyCompleted(result, code);
            }
        });
        httpValidateLicenseRequestTask.execute();
    }

    /**
     * Show camera interface for cropping
     */
    private synchronized void showCameraInterface() throws ConnectionException, AuthorizationException {
        switch (cardType){
            case 0:
                // The PDF417 scanner opens only for regions 0 and 1 on the barcode side. Any
                // cardType other than 0, 1 or 2 opens nothing.
                if (((cardRegion == 0) || (cardRegion == 1)) && (isBarcodeSide)) {
                    showCameraInterfacePDF417(activityparent);
                } else {
                    showManualCameraInterface(activityparent, cardType);
                }
                break;
            case 1:
                showManualCameraInterface(activityparent, cardType);
                break;
            case 2:
                showAutoCameraInterface(activityparent,cardType);
        }
    }

    public synchronized void showCameraInterface(Activity activity, int cardType, int region, boolean isBarcodeSide)
                                                 throws ConnectionException, AuthorizationException {
        this.cardRegion = region;
        this.cardType = cardType;
        this.activityparent = activity;
        this.isBarcodeSide = isBarcodeSide;
        showCameraInterface();
    }

    /**
     * Show camera interface for cropping
     */
    private synchronized void showAutoCameraInterface(Activity activity, int cardType)
            throws AuthorizationException, ConnectionException {
        validateUserAction();
        // Runs after validateUserAction, so connection and license errors are reported before a
        // busy cropping task.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
            throw new TaskAlreadyRunningException("You already have a cropping in progress.");
        }

        // Cropping stays RUNNING until something sets it back. reinitTaskStates resets it to
        // NEVER_STARTED.
        AppContext.getInstance().setCroppingState(TaskState.RUNNING);
        Intent mIntent = new Intent(activity, CameraCardDetectAuto.class);
        mIntent.putExtra("cardType", cardType);

        // Watermark properties
        mIntent.putExtra("showWatermark", showWatermark);

        // Flashlight properties
        mIntent.putExtra("FLASHLIGHT", showFlashlight);
        // Drawables are not Parcelable, so they are handed over through static Utils setters
        // instead of Intent extras.
        Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
        Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);

        activity.startActivityForResult(mIntent, CAMERA_REQUEST);
    }

    /**
     * Show camera interface for cropping
     */
    private synchronized void showManualCameraInterface(Activity activity, int cardType)
            throws AuthorizationException,
            ConnectionException {
        validateUserAction();
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
            throw new TaskAlreadyRunningException("You already have a cropping in progress.");
        }

        AppContext.getInstance().setCroppingState(TaskState.RUNNING);
        Intent mIntent = new Intent(activity, CameraCardDetectManual.class);
        mIntent.putExtra("cardType", cardType);
        mIntent.putExtra("isBarcodeSide", isBarcodeSide);
        mIntent.putExtra("width", width);
        mIntent.putExtra("height", height);

        // Watermark properties
        mIntent.putExtra("showWatermark", showWatermark);

        // Flashlight properties
        mIntent.putExtra("FLASHLIGHT", showFlashlight);
        Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
        Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);

        activity.startActivityForResult(mIntent, CAMERA_REQUEST);
    }

    /**
     * Show camera interface for scanning the PDF417 barcode
     */
    private synchronized void showCameraInterfacePDF417(Activity activity) throws AuthorizationException,
            ConnectionException {
        validateUserAction();
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
            throw new TaskAlreadyRunningException("You already have a cropping in progress.");
        }

        Intent mIntent = new Intent(context, CameraPDF417.class);

        // Flashlight properties
        mIntent.putExtra("FLASHLIGHT", showFlashlight);
        Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
        Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);

        // Watermark properties
        mIntent.putExtra("WATERMARK", showWatermark);

        // Barcode properties
        Utils.setDrawablePDF417(mPdf417BarcodeImageDrawable);
        mIntent.putExtra("PDF417BARCODEDIALOG", getPdf417BarcodeDialogWaitingBarcode());
        mIntent.putExtra("canCropBarcode", canCropBarcode);
        mIntent.putExtra("EXTRAS_LICENSE_KEY", LICENSE);
        mIntent.putExtra("EXTRAS_LICENSEE", OWNER);
        // Set barcode scanner settings for PDF417
        Pdf417RecognizerSettings recognizerSettings = new Pdf417RecognizerSettings();
        // Lets the PDF417 recognizer accept barcodes printed without the blank margin that the
        // symbology normally requires.
        recognizerSettings.setNullQuietZoneAllowed(true);
        mIntent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", new RecognizerSettings[]{recognizerSettings});

        activity.startActivityForResult(mIntent, CAMERA_PDF417_REQUEST);
    }

    private Drawable getPdf417BarcodeImageDrawable() {
        return mPdf417BarcodeImageDrawable;
    }

    private String[] getPdf417BarcodeDialogWaitingBarcode() {
        return dialogWaitingBarcodeProperties;
    }

    protected Activity getContext() {return context;}

    protected void setContext(Activity context) {this.context = context;}

    public String getWatermarkText() {return watermark;}

    public int getWatermarkMarginLeft() {return watermarkMarginLeft;}

    public int getWatermarkMarginTop() {return watermarkMarginTop;}

    public int getWatermarkMarginRight() {return watermarkMarginRight;}

    public int getWatermarkMarginBottom() {return watermarkMarginBottom;}

    public int getFlashlightMarginLeft() {return flashlightMarginLeft;}

    public int getFlashlightMarginTop() {return flashlightMarginTop;}

    public int getFlashlightMarginRight() {return flashlightMarginRight;}

    public int getFlashlightMarginBottom() {return flashlightMarginBottom;}

    public int getWidth() {return width;}

    public int getHeight() {return height;}

    private void processImageRequestCompleted(String result, int code) {
        // The state becomes FINISHED before the listener runs, so the listener can start the next
        // processing call without getting TaskAlreadyRunningException.
        AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
        try {
            if (webServiceListener != null) {
                CodeMessageValue error = new CodeMessageValue("", 200);
                if (result == null) {
                    error.code = 4;
                    error.message = null;
                } else if (isRequestValid(code)) {
                    error = checkResponseErrorCodes(result);
                    if (error == null) {
                        switch (cardType) {
                            case 0:
                                // cardRegion is passed along because the driver's license parse
                                // depends on the region.
                                DriversLicenseCard licenseCard = DriversLicenseCard.licenseCardWithJson(result, cardRegion);
                                webServiceListener.processImageServiceCompleted(licenseCard, 200, "");
                                return;
                            case 1:
                                MedicalCard medicalCard = MedicalCard.NorrilinMedicalCardWithJson(result);
                                webServiceListener.processImageServiceCompleted(medicalCard, 200, "");
                                return;
                            case 2:
                                PassportCard passportCard = PassportCard.NorrilinPassportCardWithJson(result);
                                webServiceListener.processImageServiceCompleted(passportCard, 200, "");
                                return;
                            default:
                                throw new IllegalStateException("This method is wrong implemented or the current cardType is not valid.");
                        }
                    }
                } else {
                    error.code = code;
                    error.message = null;
                }
                webServiceListener.processImageServiceCompleted(null, error.code, error.message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage(), e);
            webServiceListener.processImageServiceCompleted(null, 4, null);
        }
    }

    private void activateLicenseKeyRequestCompleted(String result, int code) {
        AppContext.getInstance().setActivationState(TaskState.FINISHED);

        try {
            LicenseActivationDetails activationDetails = null;
            // The error code is the request code itself. It becomes 4 when there is no response
            // body.
            CodeMessageValue error = new CodeMessageValue("",code);
            if(result == null){
                error.code = 4;
                error.message = null;
            }
            else if(isRequestValid(code)){
                // getString, getInt and getBoolean throw JSONException for a missing field. That
                // is only logged, and the listener is not called.
                JSONObject response = new JSONObject(result);
                activationDetails = new LicenseActivationDetails();
                activationDetails.setIsLicenseKeyActivatedDescscription(response.getString("IsLicenseKeyActivatedDesc"));
                activationDetails.setWebResponseDescription(response.getString("WebResponseDescription"));
                activationDetails.setWebResponseCode(response.getInt("WebResponseCode"));
                activationDetails.setIsLicenseKeyActivated(response.getBoolean("IsLicenseKeyActivated"));
            }
            else{
                // For a rejected code the raw response text becomes the error message.
                error.message = result;
            }
            webServiceListener.activateLicenseKeyCompleted(activationDetails, error.code, error.message);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Handles the response of the license key validation
     * @param result  - response of the service request
     * @param code    - code for the service request
     */
    private void validateLicenseKeyCompleted(String result, int code) {
        Utils.appendLog(TAG, "public void validateLicenseKeyCompleted(" +
                "String result, int code)");
        Utils.appendLog(TAG, "result=" + result);
        // Marked FINISHED first, so both the listener and the camera start below can begin a new
        // validation.
        AppContext.getInstance().setValidationState(TaskState.FINISHED);
        try {
            // Cleared before parsing. After a failed or unparsable validation, validateUserAction
            // sees no details and rejects with AuthorizationException.
            norrilinLicenseDetails = null;
            CodeMessageValue error = new CodeMessageValue("",code);
            if(result == null){
                error.message = result;
                error.code = 4;
            }
            else if(isRequestValid(code)){
                JSONObject resultJsonObject = new JSONObject(result);
                norrilinLicenseDetails = new LicenseDetails();
                norrilinLicenseDetails.setAccountStatus(resultJsonObject.getBoolean("AccountStatus"));
                norrilinLicenseDetails.setAddressVerification(resultJsonObject.getBoolean("AddressVerification"));
                norrilinLicenseDetails.setBarcodeAllowed(resultJsonObject.getBoolean("BarcodeAllowed"));
                norrilinLicenseDetails.setBarcodeProcesses(resultJsonObject.getString("BarcodeProcesses"));
                norrilinLicenseDetails.setCompanyName(resultJsonObject.getString("CompanyName"));
                norrilinLicenseDetails.setCustomerName(resultJsonObject.getString("CustomerName"));
                norrilinLicenseDetails.setDriversLicenseAllowed(resultJsonObject.getBoolean("DriversLicenseAllowed"));
                norrilinLicenseDetails.setDriversLicenseProcesses(resultJsonObject.getString("DriversLicenseProcesses"));
                norrilinLicenseDetails.setEmail(resultJsonObject.getString("Email"));
                norrilinLicenseDetails.setInsuranceAllowed(resultJsonObject.getBoolean("InsuranceAllowed"));
                norrilinLicenseDetails.setInsuranceProcesses(resultJsonObject.getString("InsuranceProcesses"));
                norrilinLicenseDetails.setLicenseKeyActivated(resultJsonObject.getBoolean("IsLicenseKeyActivated"));
                norrilinLicenseDetails.setPassportAllowed(resultJsonObject.getBoolean("PassportAllowed"));
                norrilinLicenseDetails.setPassportProcesses(resultJsonObject.getString("PassportAllowed"));
                norrilinLicenseDetails.setResponseCodeAuthorization(resultJsonObject.getString("ResponseCodeAuthorization"));
                norrilinLicenseDetails.setResponseMessageAuthorization(resultJsonObject.getString("ResponseMessageAuthorization"));
                norrilinLicenseDetails.setSoftwareProvider(resultJsonObject.getString("SoftwareProvider"));
                norrilinLicenseDetails.setWebResponseCode(resultJsonObject.getString("WebResponseCode"));
                norrilinLicenseDetails.setWebResponseDescription(resultJsonObject.getString("WebResponseDescription"));
                // The flag is cleared before the camera is shown, so a validation success opens
                // the camera only once per getInstanceAndShowCameraInterface call. If validation
                // fails, the flag stays set until a later validation succeeds.
                if (canShowCamera) {
                    // requested through getInstanceAndShowCameraInterface
                    canShowCamera = false;
                    // Connection and authorization failures from the deferred camera start are
                    // only printed. The listener below still gets the validation result.
                    try {
                        showCameraInterface();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } catch (AuthorizationException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                error.message = result;
                error.code = code;
            }
            if (webServiceListener != null) {
                webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.clone(norrilinLicenseDetails), error.code, error.message);
            }
        } catch (JSONException e) {
            // On malformed JSON the stored details stay null and the exception leaves the network
            // callback, so the listener is not called.
            norrilinLicenseDetails = null;
            throw new IllegalStateException("Error parsing the response from web server.", e);
        }
    }

    /**
     *    Validate the user connectivity and licence status,
     *    before validating licence it will check connectivity
     * @throws ConnectionException     - if the client does not have internet connectivity
     * @throws AuthorizationException  - if the licence is not valid
     */
    private void validateUserAction() throws ConnectionException, AuthorizationException {
        // The checks run in a fixed order: network, then authorization code, then activation, then
        // account status. Only the first failure is reported. With a null context the network
        // check is skipped.
        if (context != null && !Utils.isNetworkAvailable(context)) {
            String msg = "Internet connection appears to be offline. Please check your network settings.";
            Log.e(TAG, msg);
            throw new ConnectionException(msg);
        } else if (!isLicenseKeyAuthorized()) {
            String msg = "Invalid License Key";
            Log.e(TAG, msg);
            throw new AuthorizationException(msg);
        } else if (!isLicenseKeyActivated()) {
            String msg = "License Key is not Activated";
            Log.e(TAG, msg);
            throw new AuthorizationException(msg);
        } else if (!canUseSDK()) {
            String msg = "Account disabled. Please contact Card Scanning Solutions Inc.";
            Log.e(TAG, msg);
            throw new AuthorizationException(msg);
        }
    }

    /**
     * @return whether the account is enabled
     */
    private boolean canUseSDK(){
        return norrilinLicenseDetails != null && norrilinLicenseDetails.accountStatus();
    }

    /**
     * Checks the response codes of a card processing result
     *
     * @param response  - response of the card processing service
     * @return CodeMessageValue - the error found, or null when there is none
     */
    private CodeMessageValue checkResponseErrorCodes(String response) {
        // Returns null when no check fails, otherwise the first failing check. The codes are 1
        // authorization, 2 card or barcode processing, 6 auto-detect, 7 web response below 1, and
        // 4 for a response that cannot be read. An empty numeric field counts as 0, so it passes
        // the "< 0" checks but fails the WebResponseCode "< 1" check.
        CodeMessageValue error;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            int intNumberResponseCodeAutoDetectState;
            int intNumberResponseCodeProcState;
            int intNumberResponseCodeAuthorization;
            int intNumberWebResponseCode;
            if (cardType == 0) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }
                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }
                // Barcode regions 0 and 1 check only the barcode processing code. Other regions
                // check the processing state first and then the auto-detect state.
                if (0 == cardRegion || 1 == cardRegion) {
                    String numberResponseCodeProcBarcode = jsonResponse.getString("ResponseCodeProcBarcode");
                    int intNumberResponseCodeProcBarcode = 0;
                    if (!numberResponseCodeProcBarcode.isEmpty()) {
                        intNumberResponseCodeProcBarcode = Integer.parseInt(numberResponseCodeProcBarcode);
                    }
                    if (intNumberResponseCodeProcBarcode < 0) {
                        return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcBarcode"), 2);
                    }
                } else {
                    String numberResponseCodeProcState = jsonResponse.getString("ResponseCodeProcState");
                    intNumberResponseCodeProcState = 0;
                    if (!numberResponseCodeProcState.isEmpty()) {
                        intNumberResponseCodeProcState = Integer.parseInt(numberResponseCodeProcState);
                    }
                    if (intNumberResponseCodeProcState < 0) {
                        return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcStateDesc"), 2);
                    }
                    String numberResponseCodeAutoDetectState = jsonResponse.getString("ResponseCodeAutoDetectState");
                    intNumberResponseCodeAutoDetectState = 0;
                    if (!numberResponseCodeAutoDetectState.isEmpty()) {
                        intNumberResponseCodeAutoDetectState = Integer.parseInt(numberResponseCodeAutoDetectState);
                    }
                    if (intNumberResponseCodeAutoDetectState < 0) {
                        return new CodeMessageValue(jsonResponse.getString("ResponseCodeAutoDetectStateDesc"), 6);
                    }
                }
                // For driver's licenses the processing codes are checked before authorization.
                // Medical cards and passports check authorization first, so when several codes are
                // negative the error code returned differs by card type.
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);

                }
                if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), 7);
                }
            } else if (cardType == 1) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }
                String numberResponseCodeProcMedicalCard = jsonResponse.getString("ResponseCodeProcMedicalCard");
                int intNumberResponseCodeProcMedicalCard = 0;
                if (!numberResponseCodeProcMedicalCard.isEmpty()) {
                    intNumberResponseCodeProcMedicalCard = Integer.parseInt(numberResponseCodeProcMedicalCard);
                }
                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);
                }
                if (intNumberResponseCodeProcMedicalCard < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcMedicalCardDesc"), 2);
                }
                if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), 7);
                }
            } else if (cardType == 2) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }
                String numberResponseCodeProcPassport = jsonResponse.getString("ResponseCodeProcPassport");
                int intNumberResponseCodeProcPassport = 0;
                if (!numberResponseCodeProcPassport.isEmpty()) {
                    intNumberResponseCodeProcPassport = Integer.parseInt(numberResponseCodeProcPassport);
                }
                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);
                }
                if (intNumberResponseCodeProcPassport < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcPassportDesc"), 2);
                }
                if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), 7);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Missing fields (JSONException) and non-integer codes (NumberFormatException) both
            // end here as code 4 with a null message.
            return new CodeMessageValue(null, 4);
        }
        return null;
    }

    /**
     * @param code status of the response, error or not
     * @return boolean - response validation.
     */
    private boolean isRequestValid(int code) {
        boolean retVal = false;
        // Only the codes 0, 3, 4 and 5 count as failures. Every other value passes, including 200
        // and any other status, so isRequestValid(200) and isRequestValid(404) are both true. Code
        // 4 is also the value the callbacks assign when the result is null.
        switch (code) {
            case (0):
            case (3):
            case (4):
            case (5):
                retVal = false;
                break;
            default:
                retVal = true;
                break;
        }
        return retVal;
    }

    /**
     * validate the license key using "ResponseCodeAuthorization" property
     *
     * @return whether the license key is authorized or NOT
     */
    private boolean isLicenseKeyAuthorized() {
        boolean retVal = false;
        try {
            // A ResponseCodeAuthorization of "0" or "3" authorizes and "-1" does not. An empty or
            // non-numeric string throws NumberFormatException and counts as not authorized.
            retVal = (norrilinLicenseDetails != null && Float.parseFloat(norrilinLicenseDetails.getResponseCodeAuthorization()) >= 0);
        } catch (NumberFormatException e) {
            // an unparsable code counts as not authorized
        }
        return retVal;
    }

    /**
     * @return whether the license key is activated or NOT
     */
    private boolean isLicenseKeyActivated() {
        return norrilinLicenseDetails != null && norrilinLicenseDetails.isLicenseKeyActivated();
    }

    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        // -1 marks "not loaded yet". The size is read from the display once and then cached.
        if (screenWidth == -1) loadScreenWidthAndHeight();
        return screenWidth;
    }

    @SuppressWarnings("deprecation")
    private int getScreenHeight() {
        if (screenHeight == -1) loadScreenWidthAndHeight();
        return screenHeight;
    }

    @SuppressWarnings("deprecation")
    private void loadScreenWidthAndHeight() {
        // Needs a non-null context.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * Inner class CodeMessageValue to manage code with message
     */
    private static class CodeMessageValue {
        public String message;
        public int code;

        public CodeMessageValue() {
            message = "";
            code = 0;
        }

        public CodeMessageValue(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

}
