/*
 * Keeps one shared controller for an identity-card capture SDK. It validates a license key or a
 * subscription with a web service, opens camera activities for card, barcode and face capture,
 * uploads the captured images, and turns the JSON replies into card objects for client listeners.
 * Network work runs in background tasks whose replies return through the handle…Result methods,
 * which fill the shared licenseDetails and report to WebServiceListener, ConnectWebserviceListener
 * or NorrilinErrorListener. Most state (cardType, region, cloudUrl, listeners, screen options)
 * sits in fields of the single instance and is read later by camera activities and reply handlers,
 * so the expected order is getInstance, validation, camera interface, then a process call. Task
 * progress is kept as AppContext states, set to RUNNING and FINISHED here; an overlapping call is
 * only logged. Device location checks and NFC passport reading are both gated on license flags.
 */
package com.norrilin.mobilesdk;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.norrilin.mobilesdk.detect.Camera2CardDetectManual;
import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.task.NdefReaderTask;
import com.norrilin.mobilesdk.util.HttpDeleteInstanceConnectRequest;
import com.norrilin.mobilesdk.util.HttpProcessImageConnectRequestTask;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateConnectSubscriptionRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that the singleton itself receives the updates registered in
 * startLocationUpdates; each fix is geocoded into the address that the card location checks
 * compare against.
 */
public class NorrilinAndroidMobileSDKController implements LocationListener {

    private static final String logTag = NorrilinAndroidMobileSDKController.class.getName();

    /**
     * The single shared controller. It is created lazily by the getInstance overloads and read
     * directly through this static field by several instance methods. cleanup sets it back to
     * null, after which getInstance() without arguments returns null.
     */
    private static NorrilinAndroidMobileSDKController instance;

    private final String webServiceHost = "webservices.example";
    /**
     * Full base URL for the subscription, connect-processing and delete calls, used when cloudUrl
     * is null. Unlike webServiceHost it already carries the scheme and path.
     */
    private final String assureIdUrl = "https://services.example/IdentityService";

    /**
     * NFC state set by listenNFC. nfcActivity is handed to each NdefReaderTask that readNFCTag
     * starts, so listenNFC has to run before a tag is read.
     */
    private NorrilinTagReadingListener tagReadingListener = null;
    private NfcAdapter nfcAdapter = null;
    private Activity nfcActivity = null;

    /**
     * MIME type an NDEF_DISCOVERED intent must carry before readNFCTag starts a reader task for
     * it.
     */
    public final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Last license key sent for validation. It starts empty, so the first non-blank key given to
     * getInstance or setLicensekey triggers a validation call. Passing the same key again, trimmed
     * and compared case-insensitively, skips the call.
     */
    String licenseKey = "";

    /**
     * Set true by either validation handler once the service answers with a success code.
     * validateLicenseState uses it only to choose which error message to report.
     */
    private boolean sdkValidated = false;
    /**
     * Credentials for the subscription service. They are stored by the credential overload of
     * getInstance and passed to every connect and delete task. handleSubscriptionValidationResult
     * may rewrite subscriptionId when it was blank.
     */
    private String userName = "";
    private String password = "";
    private String subscriptionId = "";
    /**
     * Set true when the credential overload of getInstance starts a subscription validation. It
     * changes the message validateLicenseState reports and is exposed through isAssureIDWS.
     */
    private boolean assureIdWebService = false;
    /**
     * Host or base URL for every web call. It starts as webServiceHost and can be replaced by
     * getInstance or setCloudUrl. The connect calls fall back to assureIdUrl only when it is null,
     * so an explicit value applies to both kinds of service.
     */
    private String cloudUrl = this.webServiceHost;

    /**
     * Card type and region of the current capture or processing call. These fields are shared:
     * callProcessImageServices overwrites them, and the asynchronous reply handlers and
     * parseResponseCodes read them later. A second call made before the first reply arrives
     * therefore changes how the first reply is parsed.
     */
    int cardType;
    int region;

    /**
     * Whether the pending or current capture is of the back side. For a driver's license in region
     * 0 or 1 it sends showCameraInterface to the PDF417 barcode scanner.
     */
    private boolean backSide = false;
    private boolean canShowBrackets = false;

    /**
     * Client listeners; cleanup clears them all. At most call sites a null listener means the
     * event is dropped without any report.
     */
    private WebServiceListener webServiceListener = null;
    private ConnectWebserviceListener connectWebServiceListener = null;
    CardCroppingListener cardCroppingListener = null;
    private NorrilinErrorListener norrilinErrorListener = null;

    /**
     * Last PDF417 result stored by internalCroppingListener.onPDF417Finish. The quoted "NA"
     * default is the value parseResponseCodes compares against: any other value, in region 0 or 1,
     * skips the auto-detect and state-processing checks.
     */
    String pdf417String = "\"NA\"";

    /**
     * Barcode scanner recorded by pdf417Listener when a barcode scan times out. The pause, resume
     * and finish methods act on it, so they need a timeout to have happened first.
     * finishScanningBarcodeCamera and cleanup clear it.
     */
    private CameraPDF417 barcodeCamera = null;

    private FacialRecognitionListener facialListener = null;

    /**
     * Location state. startLocationUpdates sets locationManager and the flags. lastLocation,
     * latitude and longitude come from a last known fix or from onLocationChanged. deviceAddress
     * is the first geocoder match for lastLocation and is what every getDevice method reads.
     */
    private LocationManager locationManager;
    private Geocoder geocoder;
    private Address deviceAddress;
    private boolean gpsEnabled = false;
    private boolean locationAuthEnabled = false;
    private boolean locationUpdatesRequested = false;
    private boolean networkEnabled = false;
    private boolean locationListening = false;
    private Location lastLocation;
    private double latitude;
    private double longitude;

    /**
     * Update thresholds for requestLocationUpdates: at least 1000 metres of movement and 5 * 60 *
     * 1000 = 300000 ms (five minutes) between updates.
     */
    private final long locationMinDistance = 1000;
    private final long locationMinTime = 5 * 60 * 1000;

    /**
     * Face capture timeout in seconds. setFacialRecognitionTimeoutInSeconds ignores values below
     * 5, so the default of 20 can only be replaced by 5 or more.
     */
    private int facialTimeoutSeconds = 20;

    /**
     * Returned by getShowFacialTimeoutErrorDialog; defaults to true.
     */
    private boolean showFacialTimeoutErrorDialog = true;

    /**
     * Handed to the barcode scanner through getPDF417Listener. On a timeout it keeps a reference
     * to the scanner, so the scan can later be paused, resumed or finished, and then passes the
     * event on through internalCroppingListener.
     */
    private PDF417Listener pdf417Listener= new PDF417Listener() {
        @Override
        public void onBarcodeTimeOut(CameraPDF417 camera, Bitmap original, HashMap<String, Object> barcodeInfo, Bitmap image) {
            barcodeCamera = camera;
            if(internalCroppingListener != null) {
                internalCroppingListener.onBarcodeTimeOut(original, barcodeInfo, image);
            }
        }
    };

    /**
     * Wrapper that getCardCroppingListener hands to the camera activities. It passes each event on
     * to the client's cardCroppingListener when one is set, so the client can replace or clear its
     * listener at any time while the activities keep this one reference.
     */
    private CardCroppingListener internalCroppingListener = new CardCroppingListener() {

        @Override
        public void onCardCroppingStart(Activity activity) {
            if(cardCroppingListener != null) {
                cardCroppingListener.onCardCroppingStart(activity);
            }
        }

        @Override
        public void onOriginalCapture(Bitmap original) {
            if(cardCroppingListener != null) {
                cardCroppingListener.onOriginalCapture(original);
            }
        }

        @Override
        public void onCancelCapture(Bitmap original, HashMap<String, Object> barcodeInfo, Bitmap image) {
            if(cardCroppingListener != null) {
                cardCroppingListener.onCancelCapture(original, barcodeInfo, image);
            }
        }

        @Override
        public void onBarcodeTimeOut(Bitmap original, HashMap<String, Object> barcodeInfo, Bitmap image) {
            if(cardCroppingListener != null) {
                cardCroppingListener.onBarcodeTimeOut(original, barcodeInfo, image);
            }
        }

        @Override
        public void onCardCroppingFinish(Bitmap image, int side, HashMap<String, Object> barcodeInfo) {
            if(cardCroppingListener != null) {
                cardCroppingListener.onCardCroppingFinish(image, side, barcodeInfo);
            }
        }

        @Override
        public void onCardCroppingFinish(Bitmap image, boolean isBarcode, int side, HashMap<String, Object> barcodeInfo) {
            if(cardCroppingListener != null) {
                cardCroppingListener.onCardCroppingFinish(image, isBarcode, side, barcodeInfo);
            }
        }

        @Override
        public void onPDF417Finish(String result) {
            if(cardCroppingListener != null) {
                // The result is stored only when a client listener is set. Without one,
                // pdf417String keeps its previous value, and that value still decides the branch
                // taken in parseResponseCodes.
                NorrilinAndroidMobileSDKController.this.pdf417String = result;
                cardCroppingListener.onPDF417Finish(result);
            }
        }

        /**
         * Called when a card image has been captured..
         */
        @Override
        public void onCardImageCaptured() {
            if (cardCroppingListener != null) {
                // Posted to the UI thread through the controller's context activity, so context
                // must still be set when a capture completes; cleanup clears it.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardCroppingListener.onCardImageCaptured();
                    }
                });
            }
        }
    };

    /**
     * Capture frame size passed as extras to the camera activities. width comes from setWidth;
     * both default to 0.
     */
    private int width = 0;
    private int height = 0;
    private int unsetWidth = -1;
    private int unsetHeight = -1;

    /**
     * Initial and final screen descriptions read back through the getters. The descriptor fields
     * hold a layout id. The maps hold a message and its red, green, blue and alpha background as
     * separate keys. Each form is set by its own overload, and neither clears the other.
     */
    private InitialDescriptor initialDescriptor = null;
    private FinalDescriptor finalDescriptor = null;

    private Map<String, Object> initialMessage = new HashMap<String, Object>();
    private Map<String, Object> finalMessage = new HashMap<String, Object>();


    /**
     * Returned by canCaptureOriginalImage.
     */
    private boolean captureOriginalImage = false;

    /**
     * Options copied into the camera intents. cropBarcode and cropBarcodeOnCancel go only to the
     * PDF417 scanner; the status bar and action bar flags go to every camera.
     */
    private boolean cropBarcode = false;
    private boolean cropBarcodeOnCancel = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;

    /**
     * showInitialMessage and stopCaptureOnInitialMessage reach only the PDF417 scanner, as the
     * SHOWINITIALMESSAGE and stopScanning extras. The two setters for them differ only in the stop
     * flag.
     */
    private boolean showWatermark = true;
    private boolean showInitialMessage = false;
    private boolean stopCaptureOnInitialMessage = false;

    /**
     * Overlay texts the camera screens read back through getWatermarkText, getInstructionText and
     * getSubInstructionText.
     */
    private String watermarkText = "Powered By Examplesoft";
    private String instructionText = "Blink";
    private String subInstructionText = "Analyzing";

    /**
     * These stay null until setInstructionText or setSubInstructionText is called; either setter
     * installs a default paint when given null.
     */
    private Paint instructionPaint = null;
    private Paint subInstructionPaint = null;

    /**
     * Overlay margins, returned unchanged by the getters. Defaults: watermark 30 from the right,
     * instruction and sub-instruction 100 from the left, sub-instruction 50 from the top.
     */
    private int watermarkMarginLeft = 0;
    private int watermarkMarginRight = 30;
    private int watermarkMarginTop = 0;
    private int watermarkMarginBottom = 0;

    private int instructionMarginLeft = 100;
    private int instructionMarginTop = 0;

    private int subInstructionMarginLeft = 100;
    private int subInstructionMarginTop = 50;

    /**
     * Whether camera screens show a flashlight button. It is sent as the FLASHLIGHT extra, and the
     * margin overload of setFlashlight forces it to true.
     */
    private boolean flashlight = false;

    private int flashlightMarginLeft = 0;
    private int flashlightMarginRight = 30;
    private int flashlightMarginTop = 0;
    private int flashlightMarginBottom = 0;

    /**
     * The activity given to the latest getInstance call. It is used to build network tasks, post
     * UI callbacks and create the barcode intent.
     */
    Activity context;
    /**
     * The activity the pending or latest camera interface is shown from. A validation reply uses
     * it to serve a pending camera request.
     */
    private Activity cameraActivity;
    /**
     * Filled by the validation handlers. Clients receive it only through
     * LicenseDetails.Factory.copy.
     */
    private LicenseDetails licenseDetails;

    /**
     * Drawables are not put into intents. The show methods hand them to Utils static setters just
     * before starting an activity.
     */
    private Drawable flashlightOnImage;
    private Drawable flashlightOffImage;
    private Drawable pdf417BarcodeImage;

    /**
     * Licensee name and barcode key sent to the PDF417 scanner as the EXTRAS_LICENSEE and
     * EXTRAS_LICENSE_KEY extras.
     */
    private final String licensee = "card-reader";
    private final String defaultLicenseKey = "YOUR-PDF417-LICENSE-KEY";

    /**
     * Set by getInstanceAndShowCameraInterface. The next validation reply, license or
     * subscription, clears it and calls showCameraInterface with the stored cameraActivity,
     * cardType, region and backSide.
     */
    private boolean pendingCameraInterface = false;


    /**
     * Creates the singleton if needed, binds it to the given activity and always replaces
     * cloudUrl, even with null. A new non-blank key is stored and validated asynchronously. A
     * blank or already stored key instead reports the current license details to the web-service
     * listener at once; those details are still null until a validation has completed.
     */
    public synchronized static NorrilinAndroidMobileSDKController getInstance(Activity context, String cloudUrl, final String licenseKey){
        if(instance == null){
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(context);
        instance.cloudUrl = cloudUrl;

        if(licenseKey == null || licenseKey.trim().equalsIgnoreCase("")
                || licenseKey.trim().equalsIgnoreCase(instance.licenseKey)){
            if(instance.webServiceListener != null)
                instance.webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.copy(instance.licenseDetails));
        }
        else{
            instance.licenseKey = licenseKey;
            instance.callValidateLicenseKeyService(licenseKey);
        }
        return instance;
    }

    /**
     * Same as the overload above, except that cloudUrl is left alone, so an earlier value or the
     * webServiceHost default stays in use.
     */
    public synchronized static NorrilinAndroidMobileSDKController getInstance(Activity context, final String licenseKey){
        if(instance == null){
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(context);

        if(licenseKey == null || licenseKey.trim().equalsIgnoreCase("")
                || licenseKey.trim().equalsIgnoreCase(instance.licenseKey)){
            if(instance.webServiceListener != null)
                instance.webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.copy(instance.licenseDetails));
        }
        else{
            instance.licenseKey = licenseKey;
            instance.callValidateLicenseKeyService(licenseKey);
        }
        return instance;
    }

    /**
     * Credential form. Validation runs only when the user name, password and cloud URL are all
     * non-blank and neither the user name nor the password equals the stored one. Changing only
     * one of the two therefore skips the call and reports the current details instead. When
     * validation runs, all four values are stored, the instance is marked as using the
     * subscription service, and validateConnectSubscription starts.
     */
    public synchronized static NorrilinAndroidMobileSDKController getInstance(Activity context, final String userName,
                                                                            final String password, final String subscriptionId, String cloudUrl){
        if(instance == null){
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(context);

        if(userName == null || userName.trim().equalsIgnoreCase("")
                || userName.trim().equalsIgnoreCase(instance.userName)
                || password == null || password.trim().equalsIgnoreCase("")
                || password.trim().equalsIgnoreCase(instance.password)
                || cloudUrl == null || cloudUrl.trim().equalsIgnoreCase("")){
            if(instance.webServiceListener != null)
                instance.webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.copy(instance.licenseDetails));
        }
        else{
            instance.password = password;
            instance.userName = userName;
            instance.subscriptionId = subscriptionId;
            instance.cloudUrl = cloudUrl;
            instance.assureIdWebService = true;
            instance.validateConnectSubscription(instance.userName, instance.password, instance.subscriptionId);
        }
        return instance;
    }

    /**
     * Creates or rebinds the singleton without touching license state, for callers whose license
     * was validated earlier.
     */
    public synchronized static NorrilinAndroidMobileSDKController getInstance(Activity context){
        if(instance == null){
            instance = new NorrilinAndroidMobileSDKController();
        }
        instance.setContext(context);
        return instance;
    }

    /**
     * Returns the singleton without creating it, so the result is null before the first
     * getInstance with a context and after cleanup.
     */
    public synchronized static NorrilinAndroidMobileSDKController getInstance(){
        return instance;
    }

    /**
     * Stores the camera request and marks it pending instead of opening the camera now. The camera
     * opens when the next validation reply arrives. When the key is blank or unchanged no
     * validation starts here, so the request waits for a later validation.
     */
    public synchronized static NorrilinAndroidMobileSDKController getInstanceAndShowCameraInterface(Activity context,
                                                                                                        final String licenseKey,
                                                                                                        Activity cameraActivity,
                                                                                                        int cardType,
                                                                                                        int region,
                                                                                                        boolean backSide){
        if(instance == null){
            instance = new NorrilinAndroidMobileSDKController();
        }

        instance.setContext(context);

        if(licenseKey != null && (!licenseKey.trim().equalsIgnoreCase("")
                && !licenseKey.trim().equalsIgnoreCase(instance.licenseKey))) {
            instance.licenseKey = licenseKey;
            instance.callValidateLicenseKeyService(licenseKey);
        }
        instance.region = region;
        instance.cardType = cardType;
        instance.cameraActivity = cameraActivity;
        instance.backSide = backSide;
        instance.pendingCameraInterface = true;
        return instance;
    }

    /**
     * Static access to the activity currently bound to the singleton; null when there is no
     * instance or no context.
     */
    public static Context getSdkContext() {
        if (instance != null && instance.getContext() != null) {
            return instance.getContext();
        }
        return null;
    }

    /**
     * Drops the activity references, listeners, NFC objects and barcode scanner, stops location
     * updates and discards the singleton, so the next getInstance builds a fresh one with empty
     * license state. The camera held by AppContext is released even when no instance existed.
     */
    public synchronized static void cleanup(){
        if(instance != null){
            instance.context = null;
            instance.cameraActivity = null;

            if(instance.locationManager != null) {
                instance.locationManager.removeUpdates(instance);
                instance.locationManager = null;
            }

            instance.norrilinErrorListener = null;
            instance.tagReadingListener = null;
            instance.nfcAdapter = null;
            instance.nfcActivity = null;
            instance.webServiceListener = null;
            instance.connectWebServiceListener = null;
            instance.cardCroppingListener = null;
            instance.norrilinErrorListener = null;
            instance.barcodeCamera = null;
            instance.facialListener = null;
            instance = null;
            Log.d(logTag, "cleanup");
        }
        AppContext.getInstance().releaseCamera();
    }

    /**
     * Validate the AssureID subscription with the given credentials.
     * @param userName the user name
     * @param password the password
     * @param secret the subscription id
     */
    private synchronized void validateConnectSubscription(final String userName, final String password, final String secret){
        // An overlapping validation is only logged; the new request still starts and sets the
        // shared state to RUNNING again. The card-cropping state also serves as the validation
        // state, and getValidationState reports it.
        if(TaskState.RUNNING.equals(AppContext.getInstance().getCardCroppingState())){
            Utils.logDebug("Alert", "You already                        have a validation call in progress.");
        }
        AppContext.getInstance().setCardCroppingState(TaskState.RUNNING);

        // Falls back only when no URL is set. The credential overload of getInstance already
        // refuses blank URLs before it gets here.
        if(cloudUrl == null){
            cloudUrl = assureIdUrl;
        }

        HttpValidateConnectSubscriptionRequestTask task =
                new HttpValidateConnectSubscriptionRequestTask(context);
                task.setBaseUrl(cloudUrl);
                task.setUsername(userName);
                task.setPassword(password);
                task.setSecret(secret);
                task.setListener(new NetworkListener() {
                    @Override
                    public void onRequestCompleted(String resultMessage, int resultCode) {
                        handleSubscriptionValidationResult(resultMessage, resultCode);
                    }
                });
        // On API 11 and later the task runs on the shared thread pool, so it can run alongside
        // other AsyncTasks instead of waiting behind them on the serial default executor.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Reverse-geocodes lastLocation into deviceAddress, asking for at most one match. The geocoder
     * is created once, from the bound context. When there is no fix or no match, or the geocoder
     * throws IOException or IllegalArgumentException, deviceAddress keeps its previous value.
     */
    private void updateDeviceAddress() {
        try {
            if (geocoder == null && getContext() != null) {
                geocoder = new Geocoder(getContext(), Locale.getDefault());
            }
            List<Address> addresses = null;

            if (lastLocation != null && geocoder != null) {
                addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                if (null != addresses && addresses.size() > 0) {
                    deviceAddress = addresses.get(0);
                }
            }
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Registers this object with the enabled providers and seeds lastLocation from a last known
     * fix. The network provider comes first. GPS is registered only when the network gave no last
     * known fix, so with both providers enabled and a cached network fix, GPS is never requested.
     * Any exception, a missing permission included, is logged, and the flags stay as far as they
     * were set.
     */
    private void startLocationUpdates(Context context) {

        try {

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);


            // getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider enabled nothing is registered and locationUpdatesRequested
            // stays false, so a later enableLocationAuthentication call tries again.
            if (!gpsEnabled && !networkEnabled) {
                // no network provider is enabled
            } else {
                this.locationListening = true;
                this.locationUpdatesRequested = true;
                // First get location from Network Provider
                if (networkEnabled) {

                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            locationMinTime,
                            locationMinDistance, this);
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
                if (gpsEnabled) {
                    if (lastLocation == null) {

                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                locationMinTime,
                                locationMinDistance, this);
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }
                    }
                }


            }

        } catch (Exception e) {
            Utils.logDebug(logTag, e.getMessage());
        }

    }

    /**
     * Compares the location fields parsed from a card with the geocoded device address and writes
     * one result per field. The result is 1 when both values exist and match case-insensitively, 0
     * when both exist and differ, and 2 when either is missing. Device values are null unless
     * location authentication is enabled and allowed, so without it every result is 2. The card is
     * changed in place and returned for the caller to cast.
     */
    private Card checkCardLocation(Card card, int cardType) {

        switch (cardType) {
            // Driver's licenses test zip, city, state and country; the country test uses the
            // device's country name. Example: a card city of "springfield" against a device
            // locality of "Springfield" gives idLocationCityTestResult 1.
            case CardType.DRIVERS_LICENSE: {
                DriversLicenseCard dl = (DriversLicenseCard) card;
                //test zipcodes
                if (dl.getZip() != null && getDeviceZipCode() != null) {
                    if (dl.getZip().equalsIgnoreCase(getDeviceZipCode()))
                    {
                        card.idLocationZipcodeTestResult = 1;
                    }
                    else
                    {
                        card.idLocationZipcodeTestResult = 0;
                    }
                } else
                {
                    card.idLocationZipcodeTestResult = 2;
                }

                //test city
                if (dl.getCity() != null && getDeviceCity() != null) {
                    if (dl.getCity().equalsIgnoreCase(getDeviceCity()))
                    {
                        card.idLocationCityTestResult = 1;
                    }
                    else
                    {
                        card.idLocationCityTestResult = 0;
                    }
                } else
                {
                    card.idLocationCityTestResult = 2;
                }

                //test state
                if (dl.getState() != null && getDeviceState() != null) {
                    if (dl.getState().equalsIgnoreCase(getDeviceState()))
                    {
                        card.idLocationStateTestResult = 1;
                    }
                    else
                    {
                        card.idLocationStateTestResult = 0;
                    }
                } else
                {
                    card.idLocationStateTestResult = 2;
                }

                //test Country
                if (dl.getIdCountry() != null && getDeviceCountryName() != null) {
                    if (dl.getIdCountry().equalsIgnoreCase(getDeviceCountryName()))
                    {
                        card.idLocationCountryTestResult = 1;
                    }
                    else
                    {
                        card.idLocationCountryTestResult = 0;
                    }
                } else
                {
                    card.idLocationCountryTestResult = 2;
                }
                break;
            }
            // Medical cards are not compared on country, so that result is always 2.
            case CardType.MEDICAL_INSURANCE: {
                MedicalCard mc = (MedicalCard) card;

                //test zipcodes
                if (mc.getZip() != null && getDeviceZipCode() != null) {
                    if (mc.getZip().equalsIgnoreCase(getDeviceZipCode()))
                    {
                        card.idLocationZipcodeTestResult = 1;
                    }
                    else
                    {
                        card.idLocationZipcodeTestResult = 0;
                    }
                } else
                {
                    card.idLocationZipcodeTestResult = 2;
                }

                //test city
                if (mc.getCity() != null && getDeviceCity() != null) {
                    if (mc.getCity().equalsIgnoreCase(getDeviceCity()))
                    {
                        card.idLocationCityTestResult = 1;
                    }
                    else
                    {
                        card.idLocationCityTestResult = 0;
                    }
                } else
                {
                    card.idLocationCityTestResult = 2;
                }

                //test state
                if (mc.getState() != null && getDeviceState() != null) {
                    if (mc.getState().equalsIgnoreCase(getDeviceState()))
                    {
                        card.idLocationStateTestResult = 1;
                    }
                    else
                    {
                        card.idLocationStateTestResult = 0;
                    }
                } else
                {
                    card.idLocationStateTestResult = 2;
                }

                //test Country
                card.idLocationCountryTestResult = 2;
                break;
            }
            // Passports carry only nationality, which is compared with the device country code
            // rather than the country name; the other three results are always 2.
            case CardType.PASSPORT: {
                PassportCard pc = (PassportCard) card;

                //test zipcodes
                card.idLocationZipcodeTestResult = 2;


                //test city
                card.idLocationCityTestResult = 2;


                //test state
                card.idLocationStateTestResult = 2;


                //test Country
                if (pc.getNationality() != null && getDeviceCountryCode() != null) {
                    if (pc.getNationality().equalsIgnoreCase(getDeviceCountryCode()))
                    {
                        card.idLocationCountryTestResult = 1;
                    }
                    else
                    {
                        card.idLocationCountryTestResult = 0;
                    }
                } else
                {
                    card.idLocationCountryTestResult = 2;
                }
                break;
            }
        }

        return card;
    }

    /**
     * Turns a processing reply into a card object for the web-service listener. The checks run in
     * order: a null message, then a transport code that isSuccessCode rejects, then negative
     * service codes found by parseResponseCodes. Each failure goes to the error listener and ends
     * the method. A clean reply is parsed according to the shared cardType, run through
     * checkCardLocation (facial data excepted) and delivered.
     */
    final void handleProcessImageResult(String resultMessage, int resultCode) {
        //We finished so set enabled another call
        AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);

        // The processing state was reset just above, so another call is already allowed. Without a
        // web-service listener the reply is discarded here, and no error is reported either.
        try {
            if (webServiceListener == null) {
                return;
            }
            CodeMessageValue codeMsg = new CodeMessageValue("", ErrorType.NorrilinNoneError);

            if (resultMessage == null) {
                codeMsg.code = ErrorType.NorrilinErrorUnknown;
                codeMsg.message = "NorrilinErrorUnknown";
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }
            // Example: resultCode 4 fails isSuccessCode, so the raw message is reported with code
            // 4; a code such as 200 passes on to the body checks.
            if (!isSuccessCode(resultCode)) {
                codeMsg.code = resultCode;
                codeMsg.message = resultMessage;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }
            //If any code returned from the web service is less than 0 then we have a problem
            CodeMessageValue errorValue = parseResponseCodes(resultMessage);
            if (errorValue != null) {
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(errorValue.code, errorValue.message);
                return;
            }

            // cardType is whatever the latest process call stored, which need not be the type this
            // reply was requested for. Driver's license parsing also uses region. Parser
            // exceptions and the IllegalStateException from the default case are caught below and
            // reported as NorrilinErrorUnknown with the exception message.
            switch (cardType) {
                case CardType.DRIVERS_LICENSE: {
                    DriversLicenseCard card = DriversLicenseCard.licenseCardWithJson(resultMessage, region);
                    card = (DriversLicenseCard) checkCardLocation(card, CardType.DRIVERS_LICENSE);
                    webServiceListener.processImageServiceCompleted(card);
                    break;
                }
                case CardType.MEDICAL_INSURANCE: {
                    MedicalCard card = MedicalCard.NorrilinMedicalCardWithJson(resultMessage);
                    card = (MedicalCard) checkCardLocation(card, CardType.MEDICAL_INSURANCE);
                    webServiceListener.processImageServiceCompleted(card);
                    break;
                }
                case CardType.PASSPORT: {
                    PassportCard card = PassportCard.NorrilinPassportCardWithJson(resultMessage);
                    card = (PassportCard) checkCardLocation(card, CardType.PASSPORT);
                    webServiceListener.processImageServiceCompleted(card);
                    break;
                }
                case CardType.FACIAL_RECOGNITION: {
                    FacialData facialData = FacialData.NorrilinFacialDataWithJson(resultMessage);
                    webServiceListener.processImageServiceCompleted(facialData);
                    break;
                }
                default: {
                    throw new IllegalStateException("This method is wrong implemented" +
                            " or the current cardType is not valid.");
                }
            }

        } catch (Exception e) {
            Utils.logDebug(logTag, "Error: " + e.getMessage());
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorUnknown,
                        e.getMessage());
        }
    }

    /**
     * Process image connect result.
     *
     * @param resultMessage the result message
     * @param resultCode    the result code
     */
    private void handleProcessImageConnectResult(final String resultMessage, final int resultCode)
    {
        //We finished so set enabled another call
        AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);

        // Works like handleProcessImageResult, but the raw JSON is passed through unparsed and
        // without parseResponseCodes. Only driver's license and passport types are accepted; any
        // other cardType ends in the catch block as NorrilinErrorUnknown.
        try {
            if(connectWebServiceListener == null){
                return;
            }
            CodeMessageValue codeMsg = new CodeMessageValue("", ErrorType.NorrilinNoneError);

            if (resultMessage == null) {
                codeMsg.code = ErrorType.NorrilinErrorUnknown;
                codeMsg.message = "NorrilinErrorUnknown";
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }
            if (!isSuccessCode(resultCode)) {
                codeMsg.code = resultCode;
                codeMsg.message = resultMessage;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            if (codeMsg.code != ErrorType.NorrilinNoneError) {
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            switch (cardType) {
                case CardType.DRIVERS_LICENSE: {
                    connectWebServiceListener.processImageConnectServiceCompleted(resultMessage);
                    break;
                }
                case CardType.PASSPORT: {
                    connectWebServiceListener.processImageConnectServiceCompleted(resultMessage);
                    break;
                }
                default: {
                    throw new IllegalStateException("This method is wrong implemented" +
                            " or the current cardType is not valid.");
                }
            }

        } catch (Exception e) {
            Utils.logDebug(logTag, "Error: " +e.getMessage());
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorUnknown, e.getMessage());
        }
    }

    /**
     * Deserialize the License.
     *
     * @param message The JSON from the service.
     */
    private void handleLicenseValidationResult(String message, int code) {
        Utils.logDebug(logTag, "public void validateLicenseKeyCompleted(String result, int code)");
        Utils.logDebug(logTag, "result=" + message);
        // Resets the shared validation state first, so a failed reply also allows another
        // validation.
        AppContext.getInstance().setCardCroppingState(TaskState.FINISHED);
        try {
            CodeMessageValue codeMsg = new CodeMessageValue("", code);

            // An empty reply is reported as code 4, whatever the transport code was.
            if (message == null || message.length() == 0) {
                codeMsg.message = "NorrilinErrorUnknown";
                codeMsg.code = 4;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }
            if (!isSuccessCode(code)) {
                codeMsg.message = message;
                codeMsg.code = code;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            // sdkValidated is set before the body is parsed, so it stays true even when the
            // parsing below fails.
            this.sdkValidated = true;

            // Every key read with getBoolean or getString must be present. A missing or mistyped
            // field throws JSONException; the catch then drops licenseDetails, reports code 4 and
            // rethrows as IllegalStateException out of the listener callback.
            JSONObject jsonObject = new JSONObject(message);
            if(this.licenseDetails == null)
                this.licenseDetails = new LicenseDetails();
            this.licenseDetails.setAccountStatus(jsonObject.getBoolean("AccountStatus"));
            this.licenseDetails.setAddressVerification(jsonObject.getBoolean("AddressVerification"));
            this.licenseDetails.setBarcodeAllowed(jsonObject.getBoolean("BarcodeAllowed"));
            this.licenseDetails.setBarcodeProcesses(jsonObject.getString("BarcodeProcesses"));
            this.licenseDetails.setCompanyName(jsonObject.getString("CompanyName"));
            this.licenseDetails.setCustomerName(jsonObject.getString("CustomerName"));
            this.licenseDetails.setDriversLicenseAllowed(jsonObject.getBoolean("DriversLicenseAllowed"));
            this.licenseDetails.setDriversLicenseProcesses(jsonObject.getString("DriversLicenseProcesses"));
            this.licenseDetails.setEmail(jsonObject.getString("Email"));
            this.licenseDetails.setInsuranceAllowed(jsonObject.getBoolean("InsuranceAllowed"));
            this.licenseDetails.setInsuranceProcesses(jsonObject.getString("InsuranceProcesses"));
            this.licenseDetails.setLicenseKeyActivated(jsonObject.getBoolean("IsLicenseKeyActivated"));
            this.licenseDetails.setPassportAllowed(jsonObject.getBoolean("PassportAllowed"));
            this.licenseDetails.setPassportProcesses(jsonObject.getString("PassportProcesses"));
            this.licenseDetails.setResponseCodeAuthorization(jsonObject.getString("ResponseCodeAuthorization"));
            this.licenseDetails.setResponseMessageAuthorization(jsonObject.getString("ResponseMessageAuthorization"));
            this.licenseDetails.setSoftwareProvider(jsonObject.getString("SoftwareProvider"));
            this.licenseDetails.setWebResponseCode(jsonObject.getString("WebResponseCode"));
            this.licenseDetails.setWebResponseDescription(jsonObject.getString("WebResponseDescription"));
            this.licenseDetails.setFacialAllowed(jsonObject.getBoolean("FacialAllowed"));

            // AssureIDAllowed is copied only when it is true, so a false value leaves whatever
            // licenseDetails already held.
            if (jsonObject.getBoolean("AssureIDAllowed")) {
            	this.licenseDetails.setAssureIDAllowed(jsonObject.getBoolean("AssureIDAllowed"));
            }

            // The pending camera request is served before the license checks below. The camera
            // methods run validateLicenseState themselves, so a bad license is reported there as
            // well as here.
            if(pendingCameraInterface){
                pendingCameraInterface = false;
                showCameraInterface(cameraActivity, cardType, region, backSide);
            }

            // Clients hear of success only when validateLicenseState passes; otherwise it has
            // already reported code 9 or 10.
            if (validateLicenseState()) {
                if(webServiceListener != null)
                    webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.copy(this.licenseDetails));
            }

            if(!locationAuthEnabled && licenseDetails.isAssureIDAllowed() == true){
                //do nothing
            }
            else {
                this.locationListening = false;
                this.locationManager = null;
                this.geocoder = null;
                this.deviceAddress = null;
            }

        } catch (JSONException e) {
            licenseDetails = null;
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(4, e.getMessage());
            throw new IllegalStateException("Error parsing the response from web server.", e);
        }
    }

    /**
     * Deserialize the subscription list.
     *
     * @param message The JSON from the service.
     */
    private void handleSubscriptionValidationResult(String message, int code) {
        Utils.logDebug(logTag, "public void validateConnectSubscriptionCompleted(String result, int code)");
        Utils.logDebug(logTag, "result=" + message);
        AppContext.getInstance().setCardCroppingState(TaskState.FINISHED);

        CodeMessageValue codeMsg = new CodeMessageValue("", code);
        try {
            // Details are dropped before anything else, so every failing path below leaves the SDK
            // with no license details, and later license checks fail.
            licenseDetails = null;

            if (message == null || message.length() == 0) {
                codeMsg.message = "NorrilinErrorUnknown";
                codeMsg.code = 4;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            // A reply starting with '<' is markup rather than the expected JSON array and is
            // reported as code 4.
            if(message.trim().startsWith("<")){
                codeMsg.message = "NorrilinErrorUnknown";
                codeMsg.code = 4;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            if (!isSuccessCode(code)) {
                codeMsg.message = message;
                codeMsg.code = code;
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            // The reply is expected to be an array of subscription objects, each with an Id and an
            // IsActive flag.
            JSONArray jsonObject = new JSONArray(message);

            JSONObject currentSubscription = null;
            JSONObject newSubscription = null;
            String newSubscriptionId = null;
            // The loop remembers the first entry and stops at the one whose Id matches the stored
            // subscriptionId. Example: with entries "a" and "b", a stored id of "b" selects the
            // second. A blank stored id selects the first and stores "a". A stored id of "c"
            // matches nothing, so no details are built and code 1 is reported below.
            if(jsonObject.length() > 0){
                for(int i = 0; i < jsonObject.length(); i++) {
                    String sub = jsonObject.getJSONObject(i).getString("Id");
                    if(i == 0){
                        newSubscription = jsonObject.getJSONObject(i);
                        newSubscriptionId = sub;
                    }
                    if(sub != null && (NorrilinAndroidMobileSDKController.instance.subscriptionId != null) &&
                            sub.equalsIgnoreCase(NorrilinAndroidMobileSDKController.instance.subscriptionId)){
                        currentSubscription = jsonObject.getJSONObject(i);
                        break;
                    }
                }

                JSONObject activeSubscription = currentSubscription;
                String subId = NorrilinAndroidMobileSDKController.instance.subscriptionId;
                if(subId == null || (NorrilinAndroidMobileSDKController.instance.subscriptionId != null) &&
                        NorrilinAndroidMobileSDKController.instance.subscriptionId.trim().equals("")) {
                    activeSubscription = newSubscription;
                    NorrilinAndroidMobileSDKController.instance.subscriptionId = newSubscriptionId;
                }


                // Subscription replies carry no per-feature flags, so fixed permissions are set.
                // Barcode, driver's license and passport are allowed; insurance and facial are
                // not. The authorization code "0" lets isLicenseAuthorized pass.
                if(activeSubscription != null) {
                    this.sdkValidated = true;
                    if (this.licenseDetails == null)
                        this.licenseDetails = new LicenseDetails();
                    this.licenseDetails.setAccountStatus(activeSubscription.getBoolean("IsActive"));
                    this.licenseDetails.setBarcodeAllowed(true);
                    this.licenseDetails.setDriversLicenseAllowed(true);
                    this.licenseDetails.setInsuranceAllowed(false);
                    this.licenseDetails.setLicenseKeyActivated(activeSubscription.getBoolean("IsActive"));
                    this.licenseDetails.setPassportAllowed(true);
                    this.licenseDetails.setResponseCodeAuthorization("0");
                    this.licenseDetails.setFacialAllowed(false);
                    this.licenseDetails.setAssureIDAllowed(true);
                }
            }

            // Served whether or not a subscription matched; the camera methods then fail their own
            // license check when no details were built.
            if(pendingCameraInterface){
                pendingCameraInterface = false;
                showCameraInterface(cameraActivity, cardType, region, backSide);
            }

            // Unlike the license path, success here needs only an active account;
            // validateLicenseState is not consulted.
            if (this.licenseDetails != null && this.licenseDetails.accountStatus()) {
                if(webServiceListener != null)
                    this.webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.copy(this.licenseDetails));
            } else {
                codeMsg.code = 1;
                codeMsg.message = "Unable to authentication subscription";
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
            }

            if(!locationAuthEnabled && this.licenseDetails != null && this.licenseDetails.isAssureIDAllowed() == true){
                //do nothing
            }
            else {
                this.locationListening = false;
                this.locationManager = null;
                this.geocoder = null;
                this.deviceAddress = null;
            }

        } catch (JSONException e) {
            licenseDetails = null;
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(4, e.getMessage());
            throw new IllegalStateException("Error parsing the response from web server.", e);
        }
    }

    /**
     * Validate the License State.
     * @return True if the License State is valid.
     */
    private boolean validateLicenseState() {
        // Checks run in the order authorization, activation, account status, and only the first
        // failure is reported. For the authorization message, subscription mode takes precedence
        // over "not initialized", which takes precedence over the plain invalid-key text.
        if (!this.isLicenseAuthorized()) {
            String message = "Invalid License Key";
            if(!NorrilinAndroidMobileSDKController.instance.isSDKValidated()){
                message = "SDK is not initialized";
            }
            if (assureIdWebService) {
                message = "Unable to validate AssureID credentials";
            }
            Utils.logDebug(logTag, message);
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(9, message);

            return false;
        }

        if (!hasActivatedLicense()) {
            String message = "Invalid License Key";
            Utils.logDebug(logTag, message);
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(9, message);

            return false;
        }

        if (!isAccountActive()) {
            String message = "Account disabled.";
            Utils.logDebug(logTag, message);
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(10, message);

            return false;
        }
        return true;
    }

    /**
     * Check internet connection.
     */
    private void checkInternetConnection() {
        // Only reports an offline device, with code 0; callers carry on with their own checks
        // after it.
        if (context != null && !Utils.isNetworkAvailable(context)) {
            String message = "Internet connection appears to be offline. Please check your network settings.";
            Utils.logDebug(logTag, message);
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(0, message);
        }
    }

    /**
     * Check if the account is active.
     * @return True is the account is active.
     */
    private boolean isAccountActive() {
        return this.licenseDetails != null && this.licenseDetails.accountStatus();
    }

    /**
     * Handle the error codes from the web service.
     * @param jsonData The JSON String.
     * @return The code and message
     */
    private CodeMessageValue parseResponseCodes(String jsonData) {
        // Every code starts at 0, and an empty field leaves it there, so an empty failure code
        // counts as passing, while an empty WebResponseCode stays 0 and fails the final test for
        // values below 1. Values are read with Integer.parseInt, so a non-numeric value throws and
        // ends in the catch below.
        int ResponseCodeAuthorization = 0, ResponseCodeProcStateInt = 0, ResponseCodeProcBarcodeInt = 0;
        int ResponseCodeAutoDetectStateInt = 0, ResponseCodeProcMedicalCardInt = 0,
                ResponseCodeProcPassportInt = 0, WebResponseCodeInt = 0;
        String ResponseCodeAuthorizationString = "", ResponseCodeProcStateString = "",

                ResponseCodeProcBarcodeString = "",

                ResponseCodeProcMedicalCardString = "", ResponseCodeProcPassportString = "",

                WebResponseCode = "";

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // cardType values 0, 1 and 2 each read their own set of fields. Any other value skips
            // every check and returns null.
            if (cardType == 0) {

                ResponseCodeAuthorizationString = jsonObject.getString("ResponseCodeAuthorization");

                if (!ResponseCodeAuthorizationString.isEmpty()) {
                    ResponseCodeAuthorization = Integer.parseInt(ResponseCodeAuthorizationString);
                }

                String WebResponseCodeString = jsonObject.getString("WebResponseCode");
                if (!WebResponseCodeString.isEmpty()) {
                    WebResponseCodeInt = Integer.parseInt(WebResponseCodeString);
                }

                // The barcode code is read only in regions 0 and 1, and only when the reply
                // contains it.
                if (region == 0 || region == 1) {
                    if (jsonObject.has("ResponseCodeProcBarcode")) {

                        ResponseCodeProcBarcodeString = jsonObject.getString("ResponseCodeProcBarcode");

                        if (ResponseCodeProcBarcodeString != null && !ResponseCodeProcBarcodeString.isEmpty()) {
                            ResponseCodeProcBarcodeInt = Integer.parseInt(ResponseCodeProcBarcodeString);
                        }
                    }
                }

                // When a PDF417 result was recorded and the region is 0 or 1, the auto-detect and
                // state-processing codes are not read at all. Example: in region 1 with
                // pdf417String still "\"NA\"", ResponseCodeAutoDetectState is read, and if it is
                // "-1" the method returns its description with code 6.
                boolean usePdf417 = false;
                if(!pdf417String.equalsIgnoreCase("\"NA\"")){
                    if(region == 0 || region == 1){
                        usePdf417 = true;
                    }
                }

                if(!usePdf417) {

                    String AutoDetectStateString = jsonObject.getString("ResponseCodeAutoDetectState");
                    if (!AutoDetectStateString.isEmpty()) {
                        ResponseCodeAutoDetectStateInt = Integer.parseInt(AutoDetectStateString);
                    }

                    ResponseCodeProcStateString = jsonObject.getString("ResponseCodeProcState");
                    if (!ResponseCodeProcStateString.isEmpty()) {
                        ResponseCodeProcStateInt = Integer.parseInt(ResponseCodeProcStateString);
                    }

                    if (ResponseCodeAutoDetectStateInt < 0) {
                        return new CodeMessageValue(jsonObject.getString("ResponseCodeAutoDetectStateDesc"), 6);
                    }
                    if (ResponseCodeProcStateInt < 0) {
                        return new CodeMessageValue(jsonObject.getString("ResponseCodeProcStateDesc"), 2);
                    }
                }

                // The checks run in a fixed order and the first failure wins: auto-detect (6),
                // state processing (2), barcode (2), authorization (1), then a web response code
                // below 1 (7). The barcode failure uses the code string itself as the message,
                // since no description field is read for it.
                if (ResponseCodeProcBarcodeInt < 0) {
                    return new CodeMessageValue(jsonObject.getString("ResponseCodeProcBarcode"), 2);
                }

                if (ResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonObject.getString("ResponseMessageAuthorization"), 1);
                }

                if (WebResponseCodeInt < 1) {
                    return new CodeMessageValue(jsonObject.getString("WebResponseDescription"), 7);
                }

            } else if (cardType == 1) {
                ResponseCodeAuthorizationString = jsonObject.getString("ResponseCodeAuthorization");

                if (!ResponseCodeAuthorizationString.isEmpty()) {
                    ResponseCodeAuthorization = Integer.parseInt(ResponseCodeAuthorizationString);
                }

                ResponseCodeProcMedicalCardString = jsonObject.getString("ResponseCodeProcMedicalCard");
                if (!ResponseCodeProcMedicalCardString.isEmpty()) {
                    ResponseCodeProcMedicalCardInt = Integer.parseInt(ResponseCodeProcMedicalCardString);
                }

                String WebResponseCodeString = jsonObject.getString("WebResponseCode");
                if (!WebResponseCodeString.isEmpty()) {
                    WebResponseCode = WebResponseCodeString;
                    WebResponseCodeInt = Integer.parseInt(WebResponseCode);
                }


                // Medical cards are checked in the order authorization (1), medical processing
                // (2), then web response code (7).
                if (ResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonObject.getString("ResponseMessageAuthorization"), 1);
                }
                if (ResponseCodeProcMedicalCardInt < 0) {
                    return new CodeMessageValue(jsonObject.getString("ResponseCodeProcMedicalCardDesc"), 2);
                }

                if (WebResponseCodeInt < 1) {
                    return new CodeMessageValue(jsonObject.getString("WebResponseDescription"), 7);
                }

            } else if (cardType == 2) {
                ResponseCodeAuthorizationString = jsonObject.getString("ResponseCodeAuthorization");

                if (!ResponseCodeAuthorizationString.isEmpty()) {
                    ResponseCodeAuthorization = Integer.parseInt(ResponseCodeAuthorizationString);
                }

                ResponseCodeProcPassportString = jsonObject.getString("ResponseCodeProcPassport");
                if (!ResponseCodeProcPassportString.isEmpty()) {
                    ResponseCodeProcPassportInt = Integer.parseInt(ResponseCodeProcPassportString);
                }

                String WebResponseCodeIntString = jsonObject.getString("WebResponseCode");
                if (!WebResponseCodeIntString.isEmpty()) {
                    WebResponseCode = WebResponseCodeIntString;
                    WebResponseCodeInt = Integer.parseInt(WebResponseCode);
                }



                // Passports are checked in the order authorization (1), passport processing (2),
                // then web response code (7).
                if (ResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonObject.getString("ResponseMessageAuthorization"), 1);
                }
                if (ResponseCodeProcPassportInt < 0) {
                    return new CodeMessageValue(jsonObject.getString("ResponseCodeProcPassportDesc"), 2);
                }

                if (WebResponseCodeInt < 1) {
                    return new CodeMessageValue(jsonObject.getString("WebResponseDescription"), 7);
                }
            }

        } catch (Exception e) {
            // Any parse or lookup failure, a missing key included, becomes code 4 with the
            // exception message, which the caller reports like a service error.
            Utils.logDebug(logTag, e.getMessage());
            return new CodeMessageValue(e.getMessage(), 4);
        }

        // null means no failure was found.
        return null;
    }

    /**
     * Treats every transport code except 0, 3, 4 and 5 as success, so any other value, negative
     * ones included, lets the reply through to its body checks. Example: 200 and 1 pass, 4 fails.
     */
    private boolean isSuccessCode(int code){
        return (code != 0) && (code != 3) && (code != 4) && (code != 5);
    }

    /**
     * Check if the License Key is valid.
     * @return True if the License Key is valid.
     */
    private boolean isLicenseAuthorized() {
        try {
            if(this.licenseDetails == null){
                return false;
            }
            // The code is parsed as a float, so "0" and "2.5" authorize and "-1" does not. A
            // non-numeric code counts as unauthorized through the caught NumberFormatException.
            float val =
                    Float.parseFloat(this.licenseDetails.getResponseCodeAuthorization());
            if (val >= 0) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Has an actived License.
     * @return True if the License is Actived.
     */
    private boolean hasActivatedLicense() {
        return this.licenseDetails != null && this.licenseDetails.isLicenseKeyActivated();
    }

    /**
     * Picks the camera2 capture activity only on API 21 or later, never for the one device model
     * named in the check, and only when supportsFullCamera2 finds a suitable back camera;
     * otherwise the older camera activity is used.
     */
    private Boolean useCamera2(Activity activity){
        boolean useCamera2 = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(android.os.Build.MODEL.equals("Nexus 9")){
                useCamera2 = false;
            }
            else {
                if (this.supportsFullCamera2(activity)) {
                    useCamera2 = true;
                }
            }
        }
        return useCamera2;
    }

    /**
     * Returns true as soon as a back-facing camera reports the FULL hardware level or a
     * SYNC_MAX_LATENCY of 0 (per-frame control). Any exception while reading characteristics,
     * including one from unboxing a missing value, ends the search with the result found so far.
     */
    private boolean supportsFullCamera2(Activity activity){
        boolean supported = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For each camera on device
            CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
            try
            {
                for (final String cameraId : manager.getCameraIdList())
                {

                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    // Get lens facing of the current camera
                    final int cFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // Get camera Level
                    final int cLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                    // Get camera sync latency
                    final int cLatency = characteristics.get(CameraCharacteristics.SYNC_MAX_LATENCY);

                    boolean isLevelFull = (cLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
                    boolean isLatencyZero = (cLatency == 0);

                    // Back facing and either full hardware level or zero sync latency
                    if (cFacing == CameraCharacteristics.LENS_FACING_BACK &&
                            (isLevelFull || isLatencyZero))
                    {
                        supported = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {

            }
        }


        return supported;
    }

    public void setFacialListener(FacialRecognitionListener facialListener) {
        // Stored on the shared singleton rather than on this object, and read back the same way by
        // getFacialListener.
        NorrilinAndroidMobileSDKController.instance.facialListener = facialListener;
    }

    public FacialRecognitionListener getFacialListener(){
        return NorrilinAndroidMobileSDKController.instance.facialListener;
    }

    /**
     * False while there are no license details. The same flag gates NFC reading, the device
     * location getters and location authentication.
     */
    public boolean isAssureIDAllowed() {
        return (licenseDetails != null) && licenseDetails.isAssureIDAllowed();
    }

    /**
     * Set the pdf417 barcode image.
     * @param drawable The Drawable.
     */
    public void setPdf417BarcodeImageDrawable(Drawable drawable) {
        pdf417BarcodeImage = drawable;
    }

    public void setFlashlightImageDrawable(Drawable onImage, Drawable offImage) {
        this.flashlightOnImage = onImage;
        this.flashlightOffImage = offImage;
    }

    public synchronized boolean isAssureIDWS(){
        return NorrilinAndroidMobileSDKController.instance.assureIdWebService;
    }

    public void setCloudUrl(String cloudUrl){
        // Takes effect on the next request. Validation and processing put in their defaults only
        // when this is null; license validation also does so when it is empty.
        this.cloudUrl = cloudUrl;
    }

    public void setShowStatusBar(boolean bool){
        this.showStatusBar = bool;
    }

    public void setShowActionBar(boolean bool){
        this.showActionBar = bool;
    }

    /**
     * Set whether the watermark is shown.
     * @param bool If watermark is shown
     */
    public void setShowWatermark(boolean bool){
        this.showWatermark = bool;
    }

    public void setShowInitialMessage(boolean bool){
        // Clears the stop flag, so the PDF417 scanner is not told to stop scanning when it shows
        // the initial message; the AndStopCapture variant sets the flag.
        this.showInitialMessage = bool;
        this.stopCaptureOnInitialMessage = false;
    }

    public void setShowInitialMessageAndStopCapture(boolean bool){
        this.showInitialMessage = bool;
        this.stopCaptureOnInitialMessage = true;
    }

    /**
     * Set the watermark text and positioning.
     * @param text The String.
     * @param marginLeft The left margin.
     * @param marginTop The top margin.
     * @param marginRight The right margin.
     * @param marginBottom The bottom margin.
     */
    public void setWatermarkText(String text, int marginLeft, int marginTop,
                                 int marginRight, int marginBottom) {

        this.watermarkText = text;
        this.watermarkMarginLeft = marginLeft;
        this.watermarkMarginTop = marginTop;
        this.watermarkMarginRight = marginRight;
        this.watermarkMarginBottom = marginBottom;
        // Setting the watermark text also turns the watermark on, overriding an earlier
        // setShowWatermark(false).
        this.showWatermark = true;
    }

    /**
     * Set the instruction text and positioning.
     * @param text The String.
     * @param marginLeft The left margin.
     * @param marginTop The top margin.
     * @param paint Paint that an define another color or text size
     */
    public void setInstructionText(String text, int marginLeft, int marginTop,
                                   Paint paint) {

        this.instructionText = text;
        this.instructionMarginLeft = marginLeft;
        this.instructionMarginTop = marginTop;
        // A null paint gets a default: anti-aliased, dithered, bold, white, centred, text size 50.
        // The given paint is kept by reference, so later changes by the caller are seen by whoever
        // reads getInstructionPaint.
        if(paint == null){
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            Typeface tf = Typeface.create(paint.getTypeface(), Typeface.BOLD);
            paint.setColor(Color.WHITE);
            paint.setTextSize(50);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(tf);
            instructionPaint = paint;
        }
        else{
            instructionPaint = paint;
        }
    }

    /**
     * Set the sub instruction text and positioning.
     * @param text The String.
     * @param marginLeft The left margin.
     * @param marginTop The top margin.
     * @param paint Paint that an define another color or text size
     */
    public void setSubInstructionText(String text, int marginLeft, int marginTop, Paint paint) {

        this.subInstructionText = text;
        this.subInstructionMarginLeft = marginLeft;
        this.subInstructionMarginTop = marginTop;

        // Same default as the instruction paint, but with text size 30.
        if(paint == null){
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            Typeface tf = Typeface.create(paint.getTypeface(), Typeface.BOLD);

            paint.setColor(Color.WHITE);
            paint.setTextSize(30);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(tf);
            subInstructionPaint = paint;
        }
        else{
            subInstructionPaint = paint;
        }
    }

    /**
     * Show the flashlight button custom.
     * @param bool True if the button is shown.
     */
    public void setFlashlight(boolean bool){
        this.flashlight = bool;
    }

    /**
     * Show the flashlight button and position it custom.
     * @param marginLeft The left margin.
     * @param marginTop The top margin.
     * @param marginRight The right margin.
     * @param marginBottom The bottom margin.
     */
    public void setFlashlight(int marginLeft, int marginTop,
                              int marginRight, int marginBottom) {

        this.flashlightMarginLeft = marginLeft;
        this.flashlightMarginTop = marginTop;
        this.flashlightMarginRight = marginRight;
        this.flashlightMarginBottom = marginBottom;
        // The margin overload also turns the button on.
        this.flashlight = true;
    }

    /**
     * Show the barcode alert button.
     * @param bool True if the button is shown.
     */
    public void setCropBarcode(boolean bool){
        this.cropBarcode = bool;
    }

    /**
     * Whether to return the original image
     * @param bool true if you want to return the original image
     */
    public void setCaptureOriginalCapture(boolean bool){
        this.captureOriginalImage = bool;
    }

    /**
     * Get whether to return the original image
     */
    public boolean canCaptureOriginalImage(){
        return this.captureOriginalImage;
    }

    /**
     * Show the barcode alert button when the cropping is canceled.
     * @param bool True if the button is shown.
     */
    public void setCropBarcodeOnCancel(boolean bool){
        this.cropBarcodeOnCancel = bool;
    }

    /**
     * Set the License Key required for the initializer.
     * @param key the license key
     */
    public void setLicensekey(String key){
        // Skips blank keys and the key already stored. The stored key is read through the static
        // instance, which therefore has to exist; any other key is stored and validated.
        if(key == null || key.trim().equalsIgnoreCase("")
                || key.trim().equalsIgnoreCase(instance.licenseKey)){
            return;
        }
        licenseKey = key;
        this.callValidateLicenseKeyService(licenseKey);
    }

    /**
     * Listen for results on web service completed.
     */
    public void setWebServiceListener(WebServiceListener webServiceListener){
        // Replaces the previous listener; only one listener of each kind is kept.
        this.webServiceListener = webServiceListener;
    }

    /**
     * Listen for results on web service completed.
     */
    public void setConnectWebServiceListener(ConnectWebserviceListener webServiceListener){
        this.connectWebServiceListener = webServiceListener;
    }

    /**
     * Set to show brakets on Tablet custom.
     * @param bool True to show brackets on Tablet.
     */
    public void setCanShowBracketsOnTablet(boolean bool){
        this.canShowBrackets = bool;
    }

    /**
     * Set the width.
     * @param width The width value.
     */
    public void setWidth(int width){
        this.width = width;
    }

    /**
     * Get the cardCroppingListener.
     * @return The listener.
     */
    public CardCroppingListener getCardCroppingListener(){

        // Returns the internal forwarding wrapper, not the listener given to
        // setCardCroppingListener. Camera activities therefore always reach the current client
        // listener, and PDF417 results are recorded on the way.
        return internalCroppingListener;
    }

    /**
     * Get the norrilinErrorListener.
     * @return The listener.
     */
    public NorrilinErrorListener getNorrilinErrorListener(){

        return norrilinErrorListener;
    }

    /**
     * Set the cardCroppingListener.
     * @param cardCroppingListener The listener.
     */
    public void setCardCroppingListener(CardCroppingListener cardCroppingListener){
        this.cardCroppingListener = cardCroppingListener;
    }

    /**
     * Set the norrilinErrorListener.
     * @param norrilinErrorListener The listener.
     */
    public void setNorrilinErrorListener(NorrilinErrorListener norrilinErrorListener){
        this.norrilinErrorListener = norrilinErrorListener;
    }

    /**
     * Get the pdf417Listener.
     * @return The listener.
     */
    public PDF417Listener getPDF417Listener(){

        return pdf417Listener;
    }

    /**
     * Get a barcode camera context
     * @return The Context.
     */
    public Context getBarcodeCameraContext(){

        // Null until a barcode scan has timed out, and again after finish or cleanup.
        return barcodeCamera;
    }

    /**
     * Pause the Barcode recognition
     */
    public void pauseScanningBarcodeCamera(){
        // Needs barcodeCamera, which only the timeout callback of pdf417Listener sets.
        this.barcodeCamera.pauseScanning();
    }

    /**
     * Resume the Barcode recognition
     */
    public void resumeScanningBarcodeCamera(){
        this.barcodeCamera.resumeScanning();
    }

    /**
     * Finish the Barcode recognition
     */
    public void finishScanningBarcodeCamera(){
        // Finishes the scanner and drops the reference, so pause and resume cannot reach it
        // afterwards.
        this.barcodeCamera.finish();
        this.barcodeCamera = null;
    }

    /**
     * Get the current Validation State
     * @return Return a TaskState
     */
    public TaskState getValidationState() {
        // The validation calls set this same card-cropping state to RUNNING and FINISHED, so it
        // reports validation progress.
        return AppContext.getInstance().getCardCroppingState();
    }

    /**
     * Get the current Activation State
     * @return Return a TaskState
     */
    public TaskState getActivationState() {
        return AppContext.getInstance().getActivationState();
    }

    /**
     * Get the current Cropping State
     * @return Return a TaskState
     */
    public TaskState getCroppingState() {
        // Reads the image-capture state that the camera methods set to RUNNING.
        return AppContext.getInstance().getImageCaptureState();
    }

    /**
     * Get the current Card Processing State
     * @return Return a TaskState
     */
    public TaskState getCardProcessingState() {
        return AppContext.getInstance().getCardProcessingState();
    }

    /**
     * Reinitialize the Task states.
     */
    public synchronized void reinitTaskStates() {
        // Resets all four task states, for example after an interrupted flow left one at RUNNING;
        // no running task is cancelled.
        AppContext.getInstance().setCardCroppingState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setActivationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setImageCaptureState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCardProcessingState(TaskState.NEVER_STARTED);
    }

    /**
     * Set the initial message descriptor
     * @param layoutId A Integer
     */
    public void setInitialMessageDescriptor(Integer layoutId){
        // Replaces any earlier descriptor; the map set by the other overload stays alongside it.
        this.initialDescriptor = new InitialDescriptor();
        this.initialDescriptor.setIdLayout(layoutId);
    }

    /**
     * Set the initial message and its background color
     * @param initialMessage A String
     * @param backgroundColorRed A Integer
     * @param backgroundColorGreen A Integer
     * @param backgroundColorBlue A Integer
     * @param backgroundColorAlpha A Integer
     */
    public void setInitialMessageDescriptor(String initialMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha){
        // Writes into the same map on every call, so a second call overwrites each key.
        // getInitialMessage returns this live map, not a copy.
        this.initialMessage.put("initialMessage", initialMessage);
        this.initialMessage.put("backgroundColorRed", backgroundColorRed);
        this.initialMessage.put("backgroundColorGreen", backgroundColorGreen);
        this.initialMessage.put("backgroundColorBlue", backgroundColorBlue);
        this.initialMessage.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    /**
     * Set the final message descriptor
     * @param layoutId A Integer
     */
    public void setFinalMessageDescriptor(Integer layoutId){
        this.finalDescriptor = new FinalDescriptor();
        this.finalDescriptor.setIdLayout(layoutId);
    }

    /**
     * Set the final message and its background color
     * @param finalMessage A String
     * @param backgroundColorRed A Integer
     * @param backgroundColorGreen A Integer
     * @param backgroundColorBlue A Integer
     * @param backgroundColorAlpha A Integer
     */
    public void setFinalMessageDescriptor(String finalMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha){
        // Same rules as the initial message: one live map, overwritten key by key.
        this.finalMessage.put("finalMessage", finalMessage);
        this.finalMessage.put("backgroundColorRed", backgroundColorRed);
        this.finalMessage.put("backgroundColorGreen", backgroundColorGreen);
        this.finalMessage.put("backgroundColorBlue", backgroundColorBlue);
        this.finalMessage.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    /**
     * Get the initial message descriptor
     * @return Return an InitialDescriptor
     */
    public InitialDescriptor getInitialDescriptor(){
        return this.initialDescriptor;
    }

    /**
     * Get the initial message and its background color
     * @return Return a Map
     */
    public Map getInitialMessage(){
        return this.initialMessage;
    }

    /**
     * Get the final message descriptor
     * @return Return a FinalDescriptor
     */
    public FinalDescriptor getFinalDescriptor(){
        return this.finalDescriptor;
    }

    /**
     * Get the final message and its background color
     * @return Return a Map
     */
    public Map getFinalMessage(){
        return this.finalMessage;
    }

    /**
     * Get if the SKD is validated
     * @return Return a boolean
     */
    public synchronized boolean isSDKValidated() {
        return this.sdkValidated;
    }

    /**
     * Upload the images to the web service and deserialize the result.
     *
     * @param front the front
     * @param options ProcessImageRequestOptions
     * @param activity the activity
     */
    public synchronized void callProcessImageServices(Bitmap front, Bitmap back, String pdf417,
                                                      Activity activity, ProcessImageRequestOptions options) {

        // A facial request missing either image is answered locally, with no network call: no
        // match, a null confidence rating, and liveliness taken from whether AppContext reports an
        // active capture. This branch does not touch the processing state.
        if(options.norrilinCardType == CardType.FACIAL_RECOGNITION && (front == null || back == null)){
            FacialData facialData = new FacialData();
            facialData.facialMatch = false;
            facialData.faceLivelinessDetection = AppContext.getInstance().isCaptureActive();
            facialData.facialMatchConfidenceRating = null;
            webServiceListener.processImageServiceCompleted(facialData);
        }
        else {

            // An overlap is only logged; the state is set to RUNNING again and the request goes
            // ahead. The reply handler sets it back to FINISHED.
            if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
                Utils.logDebug("Alert", "You already have a processing call in progress.");
            }

            //We are still processing so don't allow another call until finished
            AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);

            // Stored in the shared field that handleProcessImageResult and parseResponseCodes read
            // later.
            cardType = options.norrilinCardType;

            boolean onePart = false;
            if (cloudUrl == null) {
                cloudUrl = webServiceHost;
            }

            CodeMessageValue codeMsg = new CodeMessageValue("", ErrorType.NorrilinNoneError);

            // A missing front image ends the call with NorrilinErrorUnableToProcess and resets the
            // processing state itself, since no reply will arrive to do it.
            if (front == null) {
                codeMsg.code = ErrorType.NorrilinErrorUnableToProcess;
                codeMsg.message = "Failed to process card because a front image was not provided.";
                AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
                if(norrilinErrorListener != null)
                    norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
                return;
            }

            String URL = "";

            switch (cardType) {
                case CardType.DRIVERS_LICENSE: {
                    region = options.iRegion;

                    // The driver's license endpoint depends on which inputs exist. Front only with
                    // no barcode goes to ProcessDriversLicense. Front and back with no barcode
                    // string, or one of at most two characters, goes to ProcessDLDuplex. Anything
                    // else, such as a front and a barcode but no back, goes to ProcessDLDuplexBS.
                    // Segment order differs between endpoints: the image source follows cropImage
                    // in the first and precedes it in the second. A new option therefore has to be
                    // placed separately for each endpoint.
                    if(front != null && back == null && pdf417 == null) {
                        URL = "https://" + cloudUrl + "/CSSNService/CardProcessor/ProcessDriversLicense"
                                + "/" + options.iRegion + "/" + options.autoDetectState + "/" + options.stateID + "/" +
                                options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" + options.reformatImageColor + "/"
                                + options.DPI + "/" + options.cropImage + "/" + options.getImageSource() + "/" + "true" + "/" + options.logTransaction + "/" + options.imageSettings;
                        onePart = true;
                    }
                    else if(front != null && back != null && (pdf417 == null || pdf417.length() <= 2)){
                        URL = "https://" + cloudUrl + "/CSSNService/CardProcessor/ProcessDLDuplex"
                                + "/" + options.iRegion + "/" + options.autoDetectState + "/" + options.stateID + "/" +
                                options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" + options.reformatImageColor + "/"
                                + options.DPI + "/" + options.getImageSource() + "/" + options.cropImage + "/" + "true" + "/" + options.logTransaction;
                    }
                    else{
                        URL = "https://" + cloudUrl + "/CSSNService/CardProcessor/ProcessDLDuplexBS"
                                + "/" + options.iRegion + "/" + options.autoDetectState + "/" + options.stateID + "/" +
                                options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" + options.reformatImageColor + "/"
                                + options.DPI + "/" + options.getImageSource() + "/" + options.logTransaction;
                    }
                    break;
                }
                case CardType.MEDICAL_INSURANCE: {
                    // The medical endpoint puts logTransaction before the image source, unlike the
                    // other endpoints.
                    URL = "https://" + cloudUrl + "/CSSNService/CardProcessor/ProcessMedInsuranceCard"
                            + "/" + options.reformatImage + "/" + options.reformatImageColor + "/" + options.DPI + "/" + options.cropImage + "/" + options.logTransaction + "/" + options.getImageSource();

                    break;
                }
                case CardType.PASSPORT: {
                    URL = "https://" + cloudUrl + "/CSSNService/CardProcessor/ProcessPassport"
                            + "/" + options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage + "/" + options.reformatImageColor + "/"
                            + options.DPI + "/" + options.cropImage + "/" + options.getImageSource() + "/" + "true" + "/" + options.logTransaction;

                    break;
                }
                case CardType.FACIAL_RECOGNITION: {
                    // Facial matching carries only the logTransaction flag in the path; both
                    // images are handed to the task.
                    URL = "https://" + cloudUrl + "/CSSNService/CardProcessor/FacialMatch/" + options.logTransaction;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("The options.NorrilinCardType can not be processed. " +
                            "This method is wrong implemented or you passed wrong values.");
                }
            }
            URI URIResult = null;
            try {
                // If the URL cannot be parsed, the error is only logged.
                URIResult = new URI(URL);
            } catch (URISyntaxException e) {
                Utils.logDebug(logTag, "Error while parsing url in for the webservice");
            }
            // toASCIIString percent-encodes any non-ASCII characters in the built URL before it is
            // handed to the task.
            final String encodedURL = URIResult.toASCIIString();

            final boolean onePartFinal = onePart;
            // The task is created and started on the UI thread of the given activity, where
            // AsyncTask.execute expects to be called; its reply goes to handleProcessImageResult.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The task also gets licenseKey, the shared cardType and region, and onePart,
                    // which is true only for the front-only driver's license endpoint.
                    final HttpProcessImageRequestTask processImageTask =
                            new HttpProcessImageRequestTask(
                                    activity.getApplicationContext(),
                                    front,
                                    back,
                                    onePartFinal,
                                    cardType,
                                    region,
                                    licenseKey,
                                    pdf417);
                    processImageTask.setListener(new NetworkListener(){

                        @Override
                        public void onRequestCompleted(String resultMessage, int resultCode) {
                            handleProcessImageResult(resultMessage, resultCode);
                        }
                    });
                    processImageTask.execute(encodedURL);
                }
            });
        }
    }

    /**
     * Upload the images to the AssureID web service.
     *
     * @param front the front
     * @param options ProcessImageRequestOptions
     * @param activity the activity
     */
    public synchronized void callProcessImageConnectServices(Bitmap front, Bitmap back, String pdf417,
                                                             Activity activity, ProcessImageRequestOptions options) {

        if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
            Utils.logDebug("Alert", "You already have a processing call in progress.");
        }

        //We are still processing so don't allow another call until finished
        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);

        cardType = options.norrilinCardType;

        // Falls back to assureIdUrl only when cloudUrl is null; otherwise the current value is
        // kept, including the webServiceHost value assigned at construction.
        if (cloudUrl == null) {
            cloudUrl = assureIdUrl;
        }

        CodeMessageValue codeMsg = new CodeMessageValue("", ErrorType.NorrilinNoneError);

        if (front == null) {
            codeMsg.code = ErrorType.NorrilinErrorUnableToProcess;
            codeMsg.message = "Failed to process card because a front image was not provided.";
            AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
            if(norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
            // The document chain uploads the back only after the front, so it would never answer.
            return;
        }
        if (back == null && pdf417 == null && cardType == CardType.DRIVERS_LICENSE) {
            codeMsg.code = ErrorType.NorrilinErrorUnableToProcess;
            codeMsg.message = "Failed to process card because a back image or PDF417 string was not provided.";
            if (norrilinErrorListener != null)
                norrilinErrorListener.didFailWithError(codeMsg.code, codeMsg.message);
        }

        // Credentials come from the static instance, so they are the ones stored by the credential
        // overload of getInstance.
        HttpProcessImageConnectRequestTask processImageConnectTask =
                new HttpProcessImageConnectRequestTask(
                        activity.getApplicationContext(),
                        front,
                        back,
                        pdf417,
                        cardType,
                        instance.userName,
                        instance.password,
                        instance.subscriptionId);
        processImageConnectTask.setBaseUrl(cloudUrl);
        processImageConnectTask.setListener(new NetworkListener(){

            @Override
            public void onRequestCompleted(String resultMessage, int resultCode) {
                handleProcessImageConnectResult(resultMessage, resultCode);
            }
        });
        // startRequests runs the task's own sequence of requests; its final reply arrives in
        // handleProcessImageConnectResult.
        processImageConnectTask.startRequests();
    }

    /**
     * Delete a transaction on the AssureID web service.
     *
     * @param activity the activity
     * @param instanceId the id of the instance to delete
     */
    public synchronized void deleteInstanceConnectServices(Activity activity, final String instanceId) {
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
            Utils.logDebug("Alert", "You already have a processing call in progress.");
        }

        //We are still processing so don't allow another call until finished
        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);
        if (cloudUrl == null) {
            cloudUrl = assureIdUrl;
        }

        CodeMessageValue codeMsg = new CodeMessageValue("", ErrorType.NorrilinNoneError);

        HttpDeleteInstanceConnectRequest deleteTransactionAssureID =
                new HttpDeleteInstanceConnectRequest(
                        activity.getApplicationContext(),
                        instance.userName,
                        instance.password,
                        instanceId);
        // The delete request uses the same base URL rules as the connect processing call.
        deleteTransactionAssureID.setBaseUrl(cloudUrl);
        deleteTransactionAssureID.setListener(new NetworkListener(){

            @Override
            public void onRequestCompleted(String resultMessage, int resultCode) {
                if(connectWebServiceListener == null){
                    return;
                }
                // Only NorrilinNoneError counts as success here, a stricter test than
                // isSuccessCode. Success reports the deleted id; any other code goes to
                // deleteImageConnectServiceFailed with the raw message. Nothing is reported when
                // no connect listener is set.
                if(resultCode == ErrorType.NorrilinNoneError){
                    connectWebServiceListener.deleteImageConnectServiceCompleted(instanceId);
                }
                else{
                    connectWebServiceListener.deleteImageConnectServiceFailed(resultCode, resultMessage);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deleteTransactionAssureID.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            deleteTransactionAssureID.execute();
        }
    }

    /**
     * Validate the license key with the web service.
     */
    public synchronized void callValidateLicenseKeyService(String licenseKey) {
        // Public entry point for key validation. getInstance and setLicensekey call it only after
        // their duplicate-key checks; calling it directly always sends a request.
        if(TaskState.RUNNING.equals(AppContext.getInstance().getCardCroppingState())){
            Utils.logDebug("Alert", "You already have a validation call in progress.");
        }
        //We are still processing so don't allow another call until finished
        AppContext.getInstance().setCardCroppingState(TaskState.RUNNING);

        this.licenseKey = licenseKey;
        // TextUtils.isEmpty covers both null and "", so an empty cloud URL also falls back to
        // webServiceHost here.
        if (TextUtils.isEmpty(cloudUrl)) {
            cloudUrl = webServiceHost;
        }

        // The task is built on the bound context and gets cloudUrl through setHost; its reply goes
        // to handleLicenseValidationResult.
        HttpValidateLicenseRequestTask task =
                new HttpValidateLicenseRequestTask(context);
                task.setHost(cloudUrl);
                task.setLicenseKey(this.licenseKey);
                task.setListener(new NetworkListener() {
                    @Override
                    public void onRequestCompleted(String resultMessage, int resultCode) {
                        handleLicenseValidationResult(resultMessage, resultCode);
                    }
                });
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Stores type, region, side and activity, then routes the request by card type. A driver's
     * license back in region 0 or 1 opens the PDF417 scanner. Any other driver's license side,
     * medical cards and passports open the manual card camera, the last two always front side.
     * Other card types, facial recognition included, do nothing; faces go through
     * showManualFacialCameraInterface.
     */
    @Deprecated
    public synchronized void showCameraInterface(Activity activity, int cardType, int region, boolean backSide){
        this.region = region;
        this.cardType = cardType;
        this.cameraActivity = activity;
        this.backSide = backSide;

        switch(cardType){
            case CardType.DRIVERS_LICENSE:{
                if((this.region == 0 || this.region  == 1) && this.backSide) {
                    showCameraInterfacePDF417(cameraActivity, cardType, region);
                }
                else {
                    showManualCameraInterface(cameraActivity, cardType, region, this.backSide);
                }
                break;
            }
            case CardType.MEDICAL_INSURANCE: {
                showManualCameraInterface(cameraActivity, cardType, region, false);
                break;
            }
            case CardType.PASSPORT: {
                showManualCameraInterface(cameraActivity, cardType, region, false);
                break;
            }
        }
    }

    /**
     * Opens the manual card capture activity, camera2 or the older camera as useCamera2 decides,
     * after permission, connectivity and license checks, and marks the image-capture state
     * RUNNING.
     */
    public synchronized void showManualCameraInterface(Activity activity, int cardType, int region, boolean isBackSide){
        this.region = region;
        this.cardType = cardType;
        this.cameraActivity = activity;
        this.backSide = isBackSide;

        // On API 23 and later a missing camera permission triggers a request with code 100 and
        // returns without opening anything; the caller has to call again once the permission
        // result arrives.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if(check != PackageManager.PERMISSION_GRANTED || check == PackageManager.PERMISSION_DENIED){
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return;
            }
        }

        // Being offline is reported but does not stop the flow; only a failing license check stops
        // it.
        checkInternetConnection();

        if (validateLicenseState()) {

            if (TaskState.RUNNING.equals(AppContext.getInstance().getImageCaptureState())) {
                Utils.logDebug("Alert", "You already have a cropping in progress.");
            }

            AppContext.getInstance().setImageCaptureState(TaskState.RUNNING);

            Intent myIntent = null;
            // Both branches send the same extras and differ only in the target activity, so an
            // extra added to one has to be added to the other.
            if (useCamera2(activity)) {
                Utils.logDebug(logTag, "camera2 selected");
                myIntent = new Intent(activity, Camera2CardDetectManual.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("cardType", cardType);
                myIntent.putExtra("isBackSide", isBackSide);
                myIntent.putExtra("width", width);
                myIntent.putExtra("height", height);

                myIntent.putExtra("showWatermark", showWatermark);
                myIntent.putExtra("FLASHLIGHT", flashlight);
                myIntent.putExtra("showStatusBar", showStatusBar);
                myIntent.putExtra("showActionBar", showActionBar);

                myIntent.putExtra("canShowBrackets", canShowBrackets);

                Utils.setDrawableFlashlightOn(flashlightOnImage);
                Utils.setDrawableFlashlightOff(flashlightOffImage);

                activity.startActivity(myIntent);
            } else {
                Utils.logDebug(logTag, "camera1 selected");
                myIntent = new Intent(activity, CameraCardDetectManual.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("cardType", cardType);
                myIntent.putExtra("isBackSide", isBackSide);
                myIntent.putExtra("width", width);
                myIntent.putExtra("height", height);

                myIntent.putExtra("showWatermark", showWatermark);
                myIntent.putExtra("FLASHLIGHT", flashlight);
                myIntent.putExtra("showStatusBar", showStatusBar);
                myIntent.putExtra("showActionBar", showActionBar);

                myIntent.putExtra("canShowBrackets", canShowBrackets);

                Utils.setDrawableFlashlightOn(flashlightOnImage);
                Utils.setDrawableFlashlightOff(flashlightOffImage);

                activity.startActivity(myIntent);
            }
        }
    }

    public synchronized void setShowFacialTimeoutErrorDialog(boolean bool){
        showFacialTimeoutErrorDialog = bool;
    }

    public synchronized boolean getShowFacialTimeoutErrorDialog() {
        return showFacialTimeoutErrorDialog;
    }

    public synchronized void setFacialRecognitionTimeoutInSeconds(int value) {
        // Values below 5 are ignored and the old timeout kept. Example: 3 leaves 20 in place, 30
        // sets 30.
        if(value >= 5) {
            this.facialTimeoutSeconds = value;
        }
    }

    public synchronized int getFacialRecognitionTimeoutInSeconds() {
        return facialTimeoutSeconds;
    }

    /**
     * Returns true only when the face capture activity was started. False covers a pending
     * permission request, a failed license check, and a license without the facial feature; in
     * that last case the image-capture state has already been set to RUNNING.
     */
    public synchronized boolean showManualFacialCameraInterface(Activity activity){
        this.cameraActivity = activity;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if(check != PackageManager.PERMISSION_GRANTED || check == PackageManager.PERMISSION_DENIED){
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return false;
            }
        }

        checkInternetConnection();

        if (validateLicenseState()) {

            if (TaskState.RUNNING.equals(AppContext.getInstance().getImageCaptureState())) {
                Utils.logDebug("Alert", "You already have a cropping in progress.");
            }

            AppContext.getInstance().setImageCaptureState(TaskState.RUNNING);

            Intent intent;
            if(licenseDetails.isFacialAllowed()) {
                intent = new Intent(activity, Camera2FacialRecognitionManual.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("width", width);
                intent.putExtra("height", height);

                intent.putExtra("FLASHLIGHT", flashlight);
                intent.putExtra("showStatusBar", showStatusBar);
                intent.putExtra("showActionBar", showActionBar);

                Utils.setDrawableFlashlightOn(flashlightOnImage);
                Utils.setDrawableFlashlightOff(flashlightOffImage);

                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the PDF417 barcode scanner. Unlike the manual camera, the permission check runs before
     * region, type and activity are stored, and the image-capture state is not set to RUNNING. The
     * intent is built from the bound context but started from the given activity.
     */
    public synchronized void showCameraInterfacePDF417(Activity activity, int cardType, int region) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if(check != PackageManager.PERMISSION_GRANTED || check == PackageManager.PERMISSION_DENIED){
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return;
            }
        }

        this.region = region;
        this.cardType = cardType;
        this.cameraActivity = activity;

        checkInternetConnection();

        if (validateLicenseState()) {

            if (TaskState.RUNNING.equals(AppContext.getInstance().getImageCaptureState())) {
                Utils.logDebug("Alert", "You already have a cropping in progress.");
            }

            Intent myIntent = new Intent(context, CameraPDF417.class);

            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Utils.setDrawableFlashlightOn(flashlightOnImage);
            Utils.setDrawableFlashlightOff(flashlightOffImage);
            Utils.setDrawablePDF417(pdf417BarcodeImage);

            myIntent.putExtra("FLASHLIGHT", flashlight);
            myIntent.putExtra("SHOWINITIALMESSAGE", showInitialMessage);
            myIntent.putExtra("WATERMARK", showWatermark);
            myIntent.putExtra("canCropBarcode", cropBarcode);
            myIntent.putExtra("canCropBarcodeOnCancel", cropBarcodeOnCancel);
            myIntent.putExtra("showStatusBar", showStatusBar);
            myIntent.putExtra("showActionBar", showActionBar);
            myIntent.putExtra("stopScanning", stopCaptureOnInitialMessage);

            myIntent.putExtra("EXTRAS_LICENSE_KEY", defaultLicenseKey);
            myIntent.putExtra("EXTRAS_LICENSEE", licensee);

            // The recognizer settings travel in the intent as a one-element array. Allowing a null
            // quiet zone lets the scanner accept barcodes printed without a blank margin around
            // them.
            Pdf417RecognizerSettings recognizerSettings = new Pdf417RecognizerSettings();
            recognizerSettings.setNullQuietZoneAllowed(true);
            RecognizerSettings[] settingsArray = new RecognizerSettings[] {
                    recognizerSettings
            };

            // place the array into the intent
            myIntent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", settingsArray);

            activity.startActivity(myIntent);
        }
    }

    public String getDeviceCountryName(){
        // Each device getter returns null unless location authentication is enabled, the license
        // allows the feature and a geocoded address exists; card location tests then score 2.
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            return deviceAddress.getCountryName();
        }
        else {
            return null;
        }
    }

    public String getDeviceCountryCode(){
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            return deviceAddress.getCountryCode();
        }
        else {
            return null;
        }
    }

    /**
     * Outside the US the geocoder's admin area is returned. For a US country code the state is
     * taken from the address lines instead: they are joined with leading spaces, upper-cased, cut
     * before the first "USA" (or kept whole), and the last standalone two-letter word wins.
     * Example: " a, CD 10, USA" is cut to " A, CD 10, ", whose only match is " CD ", giving "CD".
     * No match gives null.
     */
    public String getDeviceState(){
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            String state = deviceAddress.getAdminArea();
            if(getDeviceCountryCode() != null && getDeviceCountryCode().equalsIgnoreCase("US")){
                String allAddressText = "";
                for (int i = 0; i <= deviceAddress.getMaxAddressLineIndex(); i++) {
                    if(deviceAddress.getAddressLine(i) != null) {
                        allAddressText = allAddressText + " " + deviceAddress.getAddressLine(i);
                    }

                }
                // search for the two letter state code before "USA", or in the whole text if it is missing
                int usaIndex = allAddressText.toUpperCase().indexOf("USA");
                if (usaIndex < 0) {
                    usaIndex = allAddressText.length();
                }
                Pattern stateRegex = Pattern.compile(" [A-Z]{2} ");
                Matcher stateRegexMatcher = stateRegex.matcher(allAddressText.toUpperCase().substring(0, usaIndex));
                state = null;
                while (stateRegexMatcher.find()) {
                    state = stateRegexMatcher.group().trim();
                }
            }
            return state;
        }
        else {
            return null;
        }
    }

    public String getDeviceArea(){
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            return deviceAddress.getSubLocality();
        }
        else {
            return null;
        }
    }

    public String getDeviceCity(){
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            return deviceAddress.getLocality();
        }
        else {
            return null;
        }
    }

    public String getDeviceZipCode(){
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            return deviceAddress.getPostalCode();
        }
        else {
            return null;
        }
    }

    public String getDeviceAddress(){
        // Returns only the first address line, or null when the address has no lines.
        if(locationAuthEnabled && (licenseDetails.isAssureIDAllowed() == true) && deviceAddress != null){
            if(deviceAddress.getMaxAddressLineIndex() >= 0) {
                return deviceAddress.getAddressLine(0);
            }
            else{
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Turns location checks on and, at most once, starts updates when the license allows it. The
     * flag is set even when nothing else happens, for example before validation has finished.
     * Calling again after validation, or after the permission request with code 200 has been
     * answered, is what starts the updates. Updates are registered on the application context of
     * the bound activity, and the address is geocoded from whatever last known fix was found.
     */
    public void enableLocationAuthentication(Activity activity) {
        locationAuthEnabled = true;
        if(!locationUpdatesRequested && licenseDetails != null &&
                licenseDetails.isAssureIDAllowed() == true){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                if(check != PackageManager.PERMISSION_GRANTED || check == PackageManager.PERMISSION_DENIED){
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
                    return;
                }
            }
            if(instance != null && instance.context != null && instance.context.getApplicationContext() != null) {
                startLocationUpdates(instance.context.getApplicationContext());
            }
            updateDeviceAddress();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix replaces lastLocation and is geocoded at once in this callback; latitude
        // and longitude are not updated here.
        this.lastLocation = location;
        updateDeviceAddress();
    }

    /**
     * Provider changes are ignored; startLocationUpdates checks which providers are enabled only
     * when it runs.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    protected Activity getContext()
    {
        return context;
    }

    /**
     * Set the current Context.
     * @param context The Context.
     */
    protected synchronized void setContext(Activity context){
        // Called by every getInstance overload that takes a context, so the latest caller's
        // activity is used for network tasks, UI callbacks and the barcode intent.
        this.context = context;
    }

    /**
     * Get the text set for the watermark.
     * @return The String.
     */
    public String getWatermarkText(){
        return this.watermarkText;
    }

    /**
     * Get the text set for the instruction.
     * @return The String.
     */
    public String getInstructionText(){
        return this.instructionText;
    }


    /**
     * Get the text set for the sub instruction.
     * @return The String.
     */
    public String getSubInstructionText(){
        return this.subInstructionText;
    }

    /**
     * Get the watermark left margin.
     * @return The margin.
     */
    public int getWatermarkMarginLeft(){
        return this.watermarkMarginLeft;
    }

    /**
     * Get the watermark top margin.
     * @return The margin.
     */
    public int getWatermarkMarginTop(){
        return this.watermarkMarginTop;
    }

    /**
     * Get the watermark right margin.
     * @return The margin.
     */
    public int getWatermarkMarginRight(){
        return this.watermarkMarginRight;
    }

    /**
     * Get the watermark bottom margin.
     * @return The margin.
     */
    public int getWatermarkMarginBottom(){
        return this.watermarkMarginBottom;
    }

    /**
     * Get the flashlight left margin.
     * @return The margin.
     */
    public int getFlashlightMarginLeft(){
        return this.flashlightMarginLeft;
    }

    /**
     * Get the flashlight top margin.
     * @return The Integer.
     */
    public int getFlashlightMarginTop(){
        return this.flashlightMarginTop;
    }

    /**
     * Get the flashlight right margin.
     * @return The Integer.
     */
    public int getFlashlightMarginRight(){
        return this.flashlightMarginRight;
    }

    /**
     * Get the flashlight bottom margin.
     * @return The Integer.
     */
    public int getFlashlightMarginBottom(){
        return this.flashlightMarginBottom;
    }

    public int getInstructionMarginLeft() {
        return instructionMarginLeft;
    }

    public int getSubInstructionMarginLeft() {
        return subInstructionMarginLeft;
    }

    public int getInstructionMarginTop() {
        return instructionMarginTop;
    }

    public int getSubInstructionMarginTop() {
        return subInstructionMarginTop;
    }

    public Paint getSubInstructionPaint() {
        return subInstructionPaint;
    }

    public Paint getInstructionPaint() {
        return instructionPaint;
    }

    public int getWidth(){
        return this.width;
    }

    public int getHeight(){
        return this.height;
    }

    // *********************************************************************************************************************
    // *********************************************************************************************************************
    // ************************************** NFC EPassport Reading ********************************************************
    // *********************************************************************************************************************
    // *********************************************************************************************************************


    public void setNorrilinTagReadingListener(NorrilinTagReadingListener l) {
        this.tagReadingListener = l;
    }

    public NorrilinTagReadingListener getNorrilinTagReadingListener() {
        return tagReadingListener;
    }

    /**
     * Sends tags with IsoDep technology to the given activity while it is in the foreground. The
     * pending intent re-delivers the activity's own intent with SINGLE_TOP, so the tag reaches the
     * running instance as a new intent, which the app then passes to readNFCTag.
     * enableForegroundDispatch has to be called while the activity is resumed. Nothing is
     * registered when the adapter is null or disabled.
     */
    public void listenNFC(Activity activity, NfcAdapter nfcAdapter) {
        this.nfcAdapter = nfcAdapter;
        this.nfcActivity = activity;
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(activity, 0,
                            activity.getIntent().addFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0);
            IntentFilter[] intentFilters =
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};

            nfcAdapter.enableForegroundDispatch(activity, pendingIntent,
                    intentFilters, new String[][]{
                            new String[]{IsoDep.class.getName()}});
        }
    }

    /**
     * Starts an NdefReaderTask for a passport chip once the license allows it and the access data
     * look valid: a non-blank document number and two dates of exactly six characters each.
     * licenseDetails and the activity from listenNFC must both be set.
     */
    public void readNFCTag(Intent intent, String passportNumber,
                           String dateOfBirth, String dateOfExpiry) {

        if(this.licenseDetails.isAssureIDAllowed() == false){//check if is allowed
            if (tagReadingListener != null) {
                tagReadingListener.tagReadFailed("Not Authorized to read eChips");
            }
            return;
        }
        if(passportNumber == null || passportNumber.trim().equals("") || dateOfBirth == null
                || dateOfBirth.length() != 6 || dateOfExpiry == null || dateOfExpiry.length() != 6){//check if everything is good with data
            tagReadingListener.tagReadFailed("Either document number(" + passportNumber + "),date of birth(" + dateOfBirth +
                    ") or date of expiry(" + dateOfExpiry + ") is in wrong format.\n" +
                    "Please contact us with details of this error message.");
            return;
        }
        String action = intent.getAction();
        // NDEF intents are read only when their MIME type is text/plain. Tech-discovered intents,
        // the kind listenNFC's filter delivers, are read only when the tag lists IsoDep.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                NdefReaderTask task = new NdefReaderTask(this.nfcActivity,
                        passportNumber, dateOfBirth, dateOfExpiry);
                task.execute(tag);

            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = IsoDep.class.getName();
            // At most one task starts per intent, because the loop stops at the first matching
            // technology.
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    NdefReaderTask task = new NdefReaderTask(this.nfcActivity, passportNumber, dateOfBirth, dateOfExpiry);
                    task.execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Mutable message and code pair used for errors. The two-argument constructor takes the
     * message first, so calls read as (message, code).
     */
    private static class CodeMessageValue {

        public String message;
        public int code;

        public CodeMessageValue() {
            this.message = "";
            this.code = 0;
        }

        public CodeMessageValue(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
}
