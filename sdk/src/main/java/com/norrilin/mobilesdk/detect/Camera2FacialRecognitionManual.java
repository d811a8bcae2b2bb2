/*
 * Runs a face-capture screen that shows the front camera preview, passes each NV21 frame to
 * ZFaceLiveCapture, draws the detected face box on a FaceCaptureView, and reports a live face to
 * the SDK controller's facial listener. onCreate builds the views and registers the surface
 * callback. onResume opens the camera and starts the timeout. surfaceCreated and surfaceChanged
 * call configurePreview, which picks orientation, preview size and buffer and starts the frames
 * flowing into onPreviewFrame. Each detected face adds its left and right eye values to two
 * histories, and a face counts as live once either history holds values both below 0.17 and above
 * 0.22. Then the frame with the highest eye-value sum so far is reported, unless the
 * CountDownTimer expires first and leads to a timeout dialog or a timeout report, with the
 * completed flag making sure at most one outcome is reported.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.FaceCaptureView;
import com.velmeno.R;

import zallenix.zfacelive.ZFaceInfo;
import zallenix.zfacelive.ZFaceLiveCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Everything here uses the deprecated android.hardware.Camera API, so its warnings are suppressed
 * for the whole class.
 */
@SuppressWarnings("deprecation")
public class Camera2FacialRecognitionManual extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    /**
     * Opened in onResume and set to null by releaseCamera. It stays null when both open attempts
     * fail, which is why the surface callbacks return early on null.
     */
    Camera camera;
    /**
     * Both are set by configurePreview. convertDisplayRegion scales face rectangles from
     * previewSize coordinates into displaySize coordinates.
     */
    private Point displaySize, previewSize;
    /**
     * Set true before preview starts and false in onPause and releaseCamera. configurePreview
     * reads it to stop a running preview before changing parameters.
     */
    boolean previewing = false;
    private FaceCaptureView faceCaptureView;
    /**
     * Read fresh in surfaceCreated, then changed and written back in configurePreview.
     * configurePreview therefore needs surfaceCreated to have run first.
     */
    Camera.Parameters cameraParameters;
    private Context application;
    private SurfaceView cameraView;
    private int cameraOrientation;
    private ZFaceLiveCapture faceCapture;
    boolean completed;
    /**
     * Rotation code from configurePreview, values 0 to 3. It is handed to faceCapture each frame
     * and picks the bitmap turn: 1 turns 270 degrees, 2 turns 90, 3 turns 180, and 0 applies no
     * turn. convertDisplayRegion also uses it to pick its mapping.
     */
    int imageRotation = 0;
    /**
     * Bitmap of the best-scoring frame. Background frame threads write it, and it is passed to the
     * listener on completion or timeout.
     */
    Bitmap faceImage;
    /**
     * Most recent raw frame and its size. The timeout paths decode it when no best image exists
     * yet.
     */
    byte[] frameData;
    int frameWidth, frameHeight;
    /**
     * Default used until onResume replaces it with the controller's value, or 20 when there is no
     * controller.
     */
    private int timeoutSeconds = 20;
    private CountDownTimer timeoutTimer = null;
    /**
     * True while the timeout dialog is up. Both of its buttons clear it again.
     */
    boolean showingTimeoutDialog = false;

    // face score history used for the liveness check
    private int maxScoreCount = 100;
    /**
     * Set to 0.17 and 0.22 by initThresholds. A score between them, inclusive, counts as neither
     * low nor high.
     */
    private float lowThreshold, highThreshold;
    /**
     * Left and right eye value histories, filled by recordFaceScores and read by the spread
     * checks. Each is capped at maxScoreCount entries.
     */
    private ArrayList<Float> firstScores;
    private ArrayList<Float> secondScores;
    /**
     * Highest leftEyeValue + rightEyeValue seen so far. It starts at 0 and is never reset, so only
     * a higher sum replaces faceImage.
     */
    private float maxScoreSum;
    /**
     * Once true, onPreviewFrame ignores frames. The first thread that finds a live face sets it
     * under the activity lock, and onResume and onPause clear it.
     */
    private boolean analyzing = false;
    private boolean frameBusy = false;
    public static final String LOGTAG = "FACIAL";
    private int reserved = 0;

    /**
     * Stops and releases the camera, cancels the timeout, drops the buffer and releases the
     * capture engine. The preview is stopped and the callback detached before release, so no frame
     * arrives on a released camera. An exception skips the remaining steps and is only logged.
     */
    private void releaseCamera()
    {
        try
        {
            if (camera != null)
            {
                camera.lock();
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                previewing = false;
                camera = null;
            }


            // Cancelled here so no timeout fires after the camera is gone.
            if (timeoutTimer != null)
            {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            previewBuffer = null;

            // Nulled so that onResume creates a new ZFaceLiveCapture when the activity comes back.
            if (faceCapture != null)
            {
                faceCapture.release();
                faceCapture = null;
            }

        }
        catch (Exception ex)
        {
            Log.d(LOGTAG, ex.getMessage());
        }
    }

    /**
     * Replaces any running timer with a new one. It is called from onResume and from the dialog's
     * "Try Again", so a retry gets the full time again.
     */
    final void startTimeoutTimer()
    {
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // Duration is in milliseconds, so the default 20 seconds gives 20000. The 100 ms tick lets
        // a completed capture stop the timer within about a tenth of a second.
        timeoutTimer = new CountDownTimer(timeoutSeconds * 1000, 100)
        {
            public void onTick(long millisUntilFinished)
            {
                // A success in onPreviewFrame sets completed, and the next tick cancels this
                // timer.
                if (completed)
                {
                    cancel();
                    timeoutTimer = null;
                }
            }

            public void onFinish()
            {
                // The completed check keeps a timeout from being reported after a success or
                // cancellation already set the flag.
                if (!completed)
                {
                    facialRecognitionTimedOut();
                }
            }
        };
        timeoutTimer.start();
    }

    /**
     * Returns true when the configuration's screenLayout size bits are LARGE or bigger, for
     * example XLARGE.
     */
    public static boolean isTabletDevice(Context activityContext)
    {
        // Verifies if the Generalized Size of the device is LARGE or bigger to be considered a Tablet
        boolean large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (large)
        {
            return true;
        }
        return false;
    }

    /**
     * Used by configurePreview to choose the large-screen orientation table. The diagonal is
     * computed from pixel counts and densityDpi, as the comment below works through.
     */
    private boolean isLargeScreen()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 1200x1920 screen at 280 dpi gives about 4.29 and 6.86 inches, a diagonal of about 8.09,
        // which counts as large. A 1080x1920 screen at 480 dpi gives 2.25 and 4, about 4.59.
        double widthInches = (double) metrics.widthPixels / metrics.densityDpi;
        double heightInches = (double) metrics.heightPixels / metrics.densityDpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        // The 8-inch cut-off makes the 1200x1920 example large and the 1080x1920 example not
        // large.
        return diagonalInches >= 8;
    }

    /**
     * Must run after surfaceCreated has set cameraParameters and only while camera is non-null. It
     * chooses display orientation, imageRotation and displaySize from the current display
     * rotation, using one of three tables: devices flagged by Utils.isSpecialDevice, screens of 8
     * inches or more, and all others. It then picks a preview size, sets focus and exposure,
     * supplies a frame buffer and starts the preview.
     */
    private void configurePreview()
    {
        // Preview size and display orientation are changed below, so a running preview is stopped
        // first.
        if (previewing) camera.stopPreview();

        Display display = getWindowManager().getDefaultDisplay();
        int currentRotation = display.getRotation();
        boolean largeScreen = isLargeScreen();

        // Table for devices that Utils.isSpecialDevice flags. For example, rotation 0 shows the
        // preview turned 90 degrees and tags frames with imageRotation 1.
        if (Utils.isSpecialDevice())
        {
            switch(currentRotation)
            {
                case Surface.ROTATION_0:
                    cameraOrientation = 0;
                    camera.setDisplayOrientation(90);
                    imageRotation = 1;
                    // In the rotation-0 and rotation-180 cases the point holds the display's
                    // height as x and its width as y. convertDisplayRegion scales by these values.
                    displaySize = new Point(display.getHeight(), display.getWidth());
                    break;

                case Surface.ROTATION_90:
                    cameraOrientation = 1;
                    camera.setDisplayOrientation(180);
                    imageRotation = 0;
                    displaySize = new Point(display.getWidth(), display.getHeight());
                    break;

                case Surface.ROTATION_180:
                    cameraOrientation = 0;
                    camera.setDisplayOrientation(270);
                    displaySize = new Point(display.getHeight(), display.getWidth());
                    imageRotation = 2;
                    break;

                case Surface.ROTATION_270:
                    cameraOrientation = 0;
                    camera.setDisplayOrientation(0);
                    imageRotation = 2;
                    displaySize = new Point(display.getWidth(), display.getHeight());
                    break;

                default:
                    camera.setDisplayOrientation(90);
                    imageRotation = 1;
                    break;
            }
        }
        else if (largeScreen)
        {
            //set display orientation
            if (currentRotation == Surface.ROTATION_0)
            {
                // Large-screen table. At rotation 0 the preview is not turned, and frames get
                // imageRotation 3, which is a 180-degree bitmap turn.
                cameraOrientation = 1;
                camera.setDisplayOrientation(0);
                displaySize = new Point(display.getWidth(), display.getHeight());
                imageRotation = 3;
            }
            else if (currentRotation == Surface.ROTATION_90)
            {
                cameraOrientation = 0;
                camera.setDisplayOrientation(270);
                displaySize = new Point(display.getHeight(), display.getWidth());
                imageRotation = 1;
            }
            else if (currentRotation == Surface.ROTATION_270)
            {
                cameraOrientation = 0;
                camera.setDisplayOrientation(90);
                displaySize = new Point(display.getWidth(), display.getHeight());
                imageRotation = 2;
            }
            else
            {
                cameraOrientation = 2;
                camera.setDisplayOrientation(180);
                displaySize = new Point(display.getWidth(), display.getHeight());
                imageRotation = 0;
            }
        }
        else
        {
            // Table for all other screens. The front-camera checks in Utils choose between two
            // display orientations for each rotation, and each choice has its own imageRotation.
            if (currentRotation == Surface.ROTATION_0)
            {
                cameraOrientation = 0;
                // When either check holds, rotation 0 uses a 270-degree display orientation with
                // imageRotation 2. Otherwise it uses 90 degrees with imageRotation 1.
                if (Utils.supportFrontCamera2(this) || Utils.isNexus6())
                {
                    camera.setDisplayOrientation(270);
                    imageRotation = 2;
                }
                else
                {
                    camera.setDisplayOrientation(90);
                    imageRotation = 1;
                }
                displaySize = new Point(display.getHeight(), display.getWidth());
            }
            else if (currentRotation == Surface.ROTATION_90)
            {
                cameraOrientation = 1;
                if (Utils.supportFrontCamera2(this))
                {
                    camera.setDisplayOrientation(180);
                    imageRotation = 0;
                }
                else
                {
                    camera.setDisplayOrientation(0);
                    imageRotation = 3;
                }
                displaySize = new Point(display.getWidth(), display.getHeight());
            }
            else  if (currentRotation == Surface.ROTATION_270)
            {
                cameraOrientation = 2;
                if (Utils.supportFrontCamera2(this))
                {
                    camera.setDisplayOrientation(0);
                    imageRotation = 3;
                }
                else
                {
                    camera.setDisplayOrientation(180);
                    imageRotation = 0;
                }
                displaySize = new Point(display.getWidth(), display.getHeight());
            }
            else
            {
                if (Utils.supportFrontCamera2(this))
                {
                    camera.setDisplayOrientation(180);
                    imageRotation = 1;
                }
                else
                {
                    camera.setDisplayOrientation(0);
                    imageRotation = 2;
                }

            }
        }

        //select preview size
        previewSize = choosePreviewSize(cameraParameters, displaySize);

        // The capture engine is told the same frame size that is set on the camera parameters
        // below, so the frames it receives match that size.
        faceCapture.setFrameSize(previewSize.x, previewSize.y);

        try
        {
            cameraParameters.setPreviewSize(previewSize.x, previewSize.y);

            // Continuous-video focus is set only when the camera lists it. getSupportedFocusModes
            // may return null, so that case is checked.
            List<String> FocusModes = cameraParameters.getSupportedFocusModes();

            if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Exposure lock is cleared so exposure keeps adapting while the face moves.
            if (cameraParameters != null && cameraParameters.isAutoExposureLockSupported())
            {
                cameraParameters.setAutoExposureLock(false);
            }

            // Parameters are applied before the display is attached and the preview starts, so the
            // new preview size takes effect.
            camera.setParameters(cameraParameters);
            camera.setPreviewDisplay(surfaceHolder);


            cameraParameters.getPreviewSize();
            // NV21 needs 1.5 bytes per pixel, and this allocates 3, twice that. For example,
            // 1280x720 gives 2,764,800 bytes.
            previewBuffer = new byte[cameraParameters.getPreviewSize().width * cameraParameters.getPreviewSize().height * 3];

            camera.addCallbackBuffer(previewBuffer);
            // This activity's onPreviewFrame receives each frame.
            camera.setPreviewCallbackWithBuffer(this);

            previewing = true;
            camera.setPreviewCallback(this);
            camera.startPreview();

        }
        catch (IOException e)
        {
            Log.d(LOGTAG, "configurePreview failed", e);
        }
        catch (Exception e2)
        {
            Log.d(LOGTAG, "configurePreview failed", e2);
        }
    }

    /**
     * Picks the preview size in this order. First, a size from the camera's preview-size list via
     * findPictureSize. Next, the closest entry in the preview-size string. Last, the screen size
     * rounded down to multiples of 8.
     */
    private static Point choosePreviewSize(Camera.Parameters parameters, Point screenResolution)
    {
        Point best = null;
        // The flattened "preview-size-values" parameter is a comma-separated list such as
        // "1280x720,640x480". The singular key is tried when the plural one is missing.
        String previewSizeValueString = parameters.get("preview-size-values");

        if (previewSizeValueString == null)
        {
            previewSizeValueString = parameters.get("preview-size-value");
        }

        if (previewSizeValueString == null || previewSizeValueString.trim().equalsIgnoreCase(""))
        {
            // When neither key gives a list, one is built from getSupportedPreviewSizes in the
            // same "WxH" comma form, for example "1920x1080,1280x720".
            List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

            if (supportedSizes != null && supportedSizes.size() > 0)
            {
                for (int i = 0; i < supportedSizes.size(); i++)
                {
                    String supportedPreviewResolution = supportedSizes.get(i).width + "x" + supportedSizes.get(i).height;

                    // The first entry starts the string and each later entry is appended after a
                    // comma.
                    if (i != 0 && previewSizeValueString != null)
                    {
                        previewSizeValueString += "," + supportedPreviewResolution;
                    }
                    else
                    {
                        previewSizeValueString = supportedPreviewResolution;
                    }
                }
            }
        }

        // findPictureSize returns null when the screen height is 0, there is no preview-size list
        // or no size in it qualifies; findClosestPreviewSize then picks from the preview sizes.
        if (previewSizeValueString != null)
        {
            // The chosen size comes from getSupportedPreviewSizes, so setParameters accepts it.
            Point pictureSize = findPictureSize(parameters.getSupportedPreviewSizes(), screenResolution.x, screenResolution.y);
            if (pictureSize != null)
            {
                best = pictureSize;
            }

            if (best == null)
            {
                best = findClosestPreviewSize(previewSizeValueString, screenResolution);
            }
        }

        if (best == null)
        {
            // Shifting right then left by 3 rounds down to a multiple of 8. For example, 2340x1082
            // becomes 2336x1080.
            best = new Point(screenResolution.x >> 3 << 3, screenResolution.y >> 3 << 3);
        }

        return best;
    }

    /**
     * Returns the entry with the smallest sum of width and height differences from the screen,
     * stopping at an exact match. Ties keep the earlier entry because the comparison is strict.
     * Entries without 'x' or with non-numeric parts are logged and skipped. It returns null when
     * no entry has both sides positive.
     */
    private static Point findClosestPreviewSize(CharSequence previewSizeValueString, Point screenResolution)
    {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;

        // commaPattern is a static field, so it is initialised when the class loads, before this
        // method can run.
        String[] previewSizeStrings = commaPattern.split(previewSizeValueString);
        for (String previewSizeString : previewSizeStrings)
        {
            previewSizeString = previewSizeString.trim();
            int dimPosition = previewSizeString.indexOf('x');
            if (dimPosition < 0)
            {
                Log.w(LOGTAG, "Bad preview-size: " + previewSizeString);
                continue;
            }

            int newX;
            int newY;
            try
            {
                newX = Integer.parseInt(previewSizeString.substring(0, dimPosition));
                newY = Integer.parseInt(previewSizeString.substring(dimPosition + 1));
            }
            catch (NumberFormatException nfe)
            {
                Log.w(LOGTAG, "Bad preview-size: " + previewSizeString);
                continue;
            }

            // For a 1920x1080 screen, 1280x720 scores 640 + 360 = 1000 and 1920x1088 scores 8, so
            // 1920x1088 wins.
            int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
            if (newDiff == 0)
            {
                bestX = newX;
                bestY = newY;
                break;
            }
            else if (newDiff < diff)
            {
                bestX = newX;
                bestY = newY;
                diff = newDiff;
            }
        }

        // Both values stay 0 when every entry was rejected, and then null lets choosePreviewSize
        // fall back to the rounded screen size.
        if (bestX > 0 && bestY > 0)
        {
            return new Point(bestX, bestY);
        }
        return null;
    }

    /**
     * Returns null when no size qualifies. A candidate must be strictly smaller than the screen on both sides and
     * at least 600x400. Its aspect-ratio difference must be no larger than the best so far, and
     * its area smaller than the current best. Example for 1920x1080: 1280x720 (difference 0) is
     * taken. 640x480 (difference about 0.44) is then rejected. A later 800x450 (difference 0)
     * replaces 1280x720 because it is smaller.
     */
    private static Point findPictureSize(List<Camera.Size> sizeList, int res_x, int res_y)
    {
        // A zero height would make the aspect ratio infinite, so the method returns null instead.
        if (res_y == 0) return null;

        Camera.Size pictureSize;
        float aspect_ratio = (float) res_x / res_y;
        // A starting difference of 100 lets the first size that qualifies pass the ratio test.
        float best_ratio_diff = 100.0f, ratio_diff;
        Point bestPicture = null;

        if (sizeList == null) return null;

        for (Camera.Size aSize : sizeList)
        {
            pictureSize = aSize;

            if (pictureSize.width < res_x && pictureSize.height < res_y)
            {
                if ((ratio_diff = Math.abs(aspect_ratio - ((float) pictureSize.width / pictureSize.height))) <= best_ratio_diff)
                {
                    if (bestPicture == null || pictureSize.width * pictureSize.height < bestPicture.x * bestPicture.y)
                    {
                        // The minimum size is checked last. A size that fails it does not tighten
                        // best_ratio_diff, so it cannot block later candidates.
                        if (pictureSize.width >= 600 && pictureSize.height >= 400)
                        {
                            best_ratio_diff = ratio_diff;
                            bestPicture = new Point(pictureSize.width, pictureSize.height);
                        }
                    }
                }
            }
        }

        return bestPicture;
    }

    /**
     * Splits the comma-separated preview-size strings parsed by findClosestPreviewSize.
     */
    private static final Pattern commaPattern = Pattern.compile(",");

    /**
     * Called from onCreate, before any frame is scored.
     */
    private void initThresholds()
    {
        maxScoreCount = 100;
        lowThreshold = 0.17f;
        highThreshold = 0.22f;
    }

    /**
     * True as soon as either eye's history shows spread. Only one eye needs to show it.
     */
    private boolean isLiveFace()
    {
        if (isFirstScoreSpread())
        {
            return true;
        }
        if (isSecondScoreSpread())
        {
            return true;
        }
        return false;
    }

    /**
     * Needs at least two left-eye scores, with at least one below lowThreshold and one above
     * highThreshold. For example, [0.10, 0.30] is true, while [0.18, 0.20, 0.21] is false because
     * every value sits in the 0.17 to 0.22 band.
     */
    private boolean isFirstScoreSpread()
    {
        boolean isLow = false;
        boolean isHigh = false;
        if (firstScores == null)
        {
            return false;
        }
        if (firstScores.size() <= 1)
        {
            return false;
        }

        // Order does not matter, so one low and one high anywhere in the history are enough.
        for (int i = 0; i < firstScores.size(); i++)
        {
            if (firstScores.get(i) < lowThreshold)
            {
                isLow = true;
            }
            else if (firstScores.get(i) > highThreshold)
            {
                isHigh = true;
            }
        }

        if (isHigh && isLow)
        {
            return true;
        }

        return false;
    }

    /**
     * Same test as isFirstScoreSpread, applied to the right-eye history.
     */
    private boolean isSecondScoreSpread()
    {
        boolean isHigh = false;
        boolean isLow = false;
        if (secondScores == null) return false;
        if (secondScores.size() <= 1) return false;

        for (int i = 0; i < secondScores.size(); i++)
        {
            if (secondScores.get(i) < lowThreshold)
            {
                isLow = true;
            }
            else if (secondScores.get(i) > highThreshold)
            {
                isHigh = true;
            }
        }

        if (isHigh && isLow)
        {
            return true;
        }

        return false;
    }

    /**
     * Adds one frame's left and right eye values to their histories, creating the lists on first
     * use.
     */
    private void recordFaceScores(ZFaceInfo faceInfo)
    {
        if (firstScores == null)
        {
            firstScores = new ArrayList<Float>();
        }
        // Below maxScoreCount (100) scores are appended at the end. After that, each new score is
        // inserted at index 0 and the last entry is removed, so the size stays at 100. The spread
        // checks ignore order.
        if (firstScores.size() < maxScoreCount)
        {
            firstScores.add(faceInfo.leftEyeValue);
        }
        else
        {
            firstScores.add(0, faceInfo.leftEyeValue);
            firstScores.remove(firstScores.size() - 1);
        }

        if (secondScores == null)
        {
            secondScores = new ArrayList<Float>();
        }
        if (secondScores.size() < maxScoreCount)
        {
            secondScores.add(faceInfo.rightEyeValue);
        }
        else
        {
            secondScores.add(0, faceInfo.rightEyeValue);
            secondScores.remove(secondScores.size() - 1);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //  Removing notification bar;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The activity is fixed to portrait, but configurePreview still handles every display
        // rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.norrilin__face_capture);

        cameraView = findViewById(R.id.CameraView);
        faceCaptureView = findViewById(R.id.faceCapture_view);

        faceCaptureView.setVisibility(View.VISIBLE);

        Context applicationContext = getApplicationContext();
        Animation faceCaptureViewAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.norrilin__fade_in);
        faceCaptureView.startAnimation(faceCaptureViewAnimation);

        // The capture engine is created here and again in onResume when releaseCamera has cleared
        // it.
        faceCapture = new ZFaceLiveCapture();
        application = getApplication();
        surfaceHolder = cameraView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are required for camera preview surfaces on old Android versions and are
        // ignored on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Thresholds must be set before the first frame reaches isLiveFace.
        initThresholds();

        addWatermark();
    }

    /**
     * Resets the per-attempt flags so a returning activity analyses frames again. It opens the
     * first front-facing camera, or the default camera when that fails, then starts preview and
     * the timeout. The saved score histories and maxScoreSum are kept.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        showingTimeoutDialog = false;
        analyzing = false;
        frameBusy = false;

        AppContext.getInstance().setCaptureActive(false);
        completed = false;
        if (faceCapture == null) faceCapture = new ZFaceLiveCapture();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The loop stops at the first front-facing camera whether or not it opened, so a
            // second front camera is never tried.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    try
                    {
                        if (camera==null)
                        {
                            Log.d(LOGTAG, "Trying to open camera :"+i);
                            camera = Camera.open(i);
                        }
                    }
                    catch (RuntimeException e)
                    {
                        Log.d(LOGTAG, e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        // Fallback when no front camera exists or opening it threw. Camera.open() with no argument
        // opens the first back-facing camera.
        if (camera == null)
        {
            try
            {
                 camera = Camera.open();
            }
            catch (RuntimeException e)
            {
                Log.d(LOGTAG, "Second Attempt :" + e.getMessage());
                e.printStackTrace();
            }
        }

        // Preview may start here before the surface exists. surfaceCreated then attaches the
        // display and calls configurePreview.
        if (camera != null)
        {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }

        previewing = true;
        // The timeout comes from the SDK controller when one exists, and is 20 seconds otherwise.
        if (NorrilinAndroidMobileSDKController.getInstance()!=null)
            timeoutSeconds = NorrilinAndroidMobileSDKController.getInstance().getFacialRecognitionTimeoutInSeconds();
        else
            timeoutSeconds = 20;
        startTimeoutTimer();


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The camera is released on stop rather than on pause, and onResume opens it again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        releaseCamera();
    }

    /**
     * Adds a white TextView in the bottom-right corner of mainView when the controller exists and
     * supplies watermark text. Its margins come from the controller and, as LayoutParams margins,
     * are in pixels.
     */
    public void addWatermark()
    {
        if (NorrilinAndroidMobileSDKController.getInstance() == null)
        {
            return;
        }

        String watermarkText = NorrilinAndroidMobileSDKController.getInstance().getWatermarkText();

        if (watermarkText != null)
        {
            RelativeLayout mainView = findViewById(R.id.mainView);
            TextView watermark = new TextView(mainView.getContext());
            watermark.setTextColor(Color.WHITE);
            watermark.setText(watermarkText);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // setMargins takes left, top, right and bottom in that order, matching the four
            // controller getters.
            rlp.setMargins(
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
            watermark.setLayoutParams(rlp);
            mainView.addView(watermark);
        }
    }

    /**
     * Runs from the timer's onFinish. When the controller asks for a dialog, the user chooses to
     * give up ("Yes") or restart the timer ("Try Again"). Otherwise the timeout is reported at
     * once. The completed flag guards both paths, so the listener hears at most one outcome.
     */
    protected void facialRecognitionTimedOut()
    {
        if (NorrilinAndroidMobileSDKController.getInstance() == null)
        {
            return;
        }

        // Without a controller nothing is reported or finished, and the screen stays open.
        if (NorrilinAndroidMobileSDKController.getInstance().getShowFacialTimeoutErrorDialog())
        {
            showingTimeoutDialog = true;

            // The dialog is built on the UI thread and skipped when the activity is already
            // finishing.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!isFinishing())
                    {
                        new AlertDialog.Builder(Camera2FacialRecognitionManual.this)
                                .setMessage("Could not recognize live face.")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {

                                        showingTimeoutDialog = false;
                                        dialog.dismiss();
                                        // Building the image and calling the listener happen on a
                                        // new thread, while the preview is stopped and the
                                        // activity finished on the UI thread.
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // No best frame was scored, so the last raw frame is
                                                // decoded and turned the same way as in
                                                // onPreviewFrame. For example, imageRotation 1 gives
                                                // a 270-degree turn.
                                                if (faceImage == null && frameData != null && frameData.length > 0)
                                                {
                                                    if (faceImage == null)
                                                    {
                                                        faceImage = ImageProcessing.decodeBitmap(frameData, frameWidth, frameHeight);

                                                        if (imageRotation == 1)
                                                        {
                                                            faceImage = ImageProcessing.rotateBitmap(faceImage, 270f);
                                                        }
                                                        else if (imageRotation == 2)
                                                        {
                                                            faceImage = ImageProcessing.rotateBitmap(faceImage, 90f);
                                                        }
                                                        else if (imageRotation == 3)
                                                        {
                                                            faceImage = ImageProcessing.rotateBitmap(faceImage, 180f);
                                                        }

                                                    }
                                                }
                                                if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null)
                                                {
                                                    // Marks completion before calling the listener, so a
                                                    // timer or frame thread that checks completed
                                                    // afterwards does not report again.
                                                    if (!completed)
                                                    {
                                                        completed = true;
                                                        AppContext.getInstance().setCaptureActive(false);
                                                        NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionTimedOut(faceImage);
                                                    }
                                                }
                                            }
                                        }).start();

                                        camera.stopPreview();

                                        finish();
                                    }
                                })
                                .setNegativeButton("Try Again", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        showingTimeoutDialog = false;
                                        // A retry keeps the score histories and best image and
                                        // only restarts the countdown.
                                        startTimeoutTimer();
                                    }
                                }).show();
                    }
                }
            });
        }
        else
        {
            // Same last-frame fallback as the dialog path, but decoded on the calling thread.
            if (faceImage == null && frameData != null && frameData.length > 0)
            {
                if (faceImage == null)
                {
                    faceImage = ImageProcessing.decodeBitmap(frameData, frameWidth, frameHeight);

                    if (imageRotation == 1)
                    {
                        faceImage = ImageProcessing.rotateBitmap(faceImage, 270f);
                    }
                    else if (imageRotation == 2)
                    {
                        faceImage = ImageProcessing.rotateBitmap(faceImage, 90f);
                    }
                    else if (imageRotation == 3)
                    {
                        faceImage = ImageProcessing.rotateBitmap(faceImage, 180f);
                    }
                }
            }

            // The listener call, camera release and finish are posted to the UI thread. They run
            // only if nothing completed in the meantime.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null)
                    {
                        if (!completed)
                        {
                            completed = true;
                            AppContext.getInstance().setCaptureActive(false);
                            NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionTimedOut(faceImage);
                            // The camera is released before finish so it is free for whatever
                            // screen follows.
                            releaseCamera();
                            finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles back presses without calling the superclass: it cancels the timeout so no timeout
     * follows, reports a cancel when a listener exists, and finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // RESULT_CANCELED with no data is what a caller using startActivityForResult receives.
        setResult(RESULT_CANCELED, null);
        if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null)
        {
            AppContext.getInstance().setCaptureActive(false);
            NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCanceled();
        }
        finish();
    }

    /**
     * ****************
     * CAMERA CONTROLS
     * *****************
     */

    private SurfaceHolder surfaceHolder;
    /**
     * Allocated in configurePreview, replaced by each frame's array in onPreviewFrame, and cleared
     * by releaseCamera.
     */
    private byte[] previewBuffer;

    /**
     * Attaches the surface, reads the current camera parameters and lets configurePreview restart
     * the preview with the chosen size and orientation.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Both opens in onResume may fail, for example while another app holds the camera.
        if (camera == null) return;
        try
        {
            camera.setPreviewDisplay(holder);
            // cameraParameters must be set here before configurePreview reads and changes it.
            cameraParameters = camera.getParameters();
            camera.startPreview();
            previewing = true;
            configurePreview();
        }
        catch (IOException e)
        {
            Utils.logDebug(LOGTAG, e.getMessage());
        }
    }

    /**
     * Called after surfaceCreated and on later size changes. Each call re-runs the full
     * orientation and size setup.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (camera == null) return;
        configurePreview();
    }

    /**
     * The camera is released in onStop, not here.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    /**
     * Maps a face rectangle from preview-frame coordinates to view coordinates for the current
     * imageRotation. All arithmetic is integer, with multiplication before division to keep
     * precision. Any exception is logged and the rectangle as filled so far is returned.
     */
    public android.graphics.Rect convertDisplayRegion(zallenix.base.Rect rect)
    {
        android.graphics.Rect displayRect = new android.graphics.Rect();
        try
        {
            // An all-zero region means no face, and the empty Rect hides the overlay frame.
            if (rect.x == 0 && rect.y == 0 && rect.width == 0 && rect.height == 0) return displayRect;

            // Mirrors horizontally and scales both axes by displaySize.y / previewSize.y. For
            // example, with 1080 and 720 (factor 1.5), x=100, width=200, y=50, height=300 maps to
            // left 630, right 930, top 75, bottom 525.
            if (imageRotation == 1)
            {
                displayRect.left = displaySize.y - (rect.x + rect.width) * displaySize.y / previewSize.y;
                displayRect.right = displaySize.y - (rect.x) * displaySize.y / previewSize.y;
                displayRect.top = (rect.y) * displaySize.y / previewSize.y;
                displayRect.bottom = (rect.y + rect.height) * displaySize.y / previewSize.y;
            }
            else if (imageRotation == 0)
            {
                // Scales each axis by its own ratio and flips vertically, so top comes from the
                // rectangle's lower edge.
                displayRect.left = rect.x * displaySize.x / previewSize.x;
                displayRect.right = (rect.x + rect.width) * displaySize.x / previewSize.x;
                displayRect.bottom = displaySize.y - (rect.y) * displaySize.y / previewSize.y;
                displayRect.top = displaySize.y - (rect.y + rect.height) * displaySize.y / previewSize.y;
            }
            else if (imageRotation == 3)
            {
                // Plain per-axis scaling with no mirroring.
                displayRect.left = rect.x * displaySize.x / previewSize.x;
                displayRect.right = (rect.x + rect.width) * displaySize.x / previewSize.x;
                displayRect.bottom = (rect.y + rect.height) * displaySize.y / previewSize.y;
                displayRect.top = rect.y * displaySize.y / previewSize.y;
            }
            else
            {
                // Any other code, which in practice is 2, uses the same mirrored mapping as code
                // 1.
                displayRect.left = displaySize.y - (rect.x + rect.width) * displaySize.y / previewSize.y;
                displayRect.right = displaySize.y - rect.x * displaySize.y / previewSize.y;
                displayRect.top = (rect.y) * displaySize.y / previewSize.y;
                displayRect.bottom = (rect.y + rect.height) * displaySize.y / previewSize.y;
            }
        }
        catch (Exception ex)
        {
            Utils.logDebug(LOGTAG, ex.getMessage());
        }
        return displayRect;
    }

    /**
     * Only shows a toast naming the new rotation. Preview geometry is not recalculated here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int orientation = display.getRotation();

        switch (orientation)
        {
            case Surface.ROTATION_0:
                Toast.makeText(this, "Rotation 0", Toast.LENGTH_SHORT).show();
                break;
            case Surface.ROTATION_90:
                Toast.makeText(this, "Rotation 90", Toast.LENGTH_SHORT).show();
                break;
            case Surface.ROTATION_180:
                Toast.makeText(this, "Rotation 180", Toast.LENGTH_SHORT).show();
                break;
            case Surface.ROTATION_270:
                Toast.makeText(this, "Rotation 270", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The camera stays open until onStop. Clearing analyzing lets frames be analysed again when
     * the screen returns.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        previewing = false;
        analyzing = false;
    }

    /**
     * Runs for each preview frame on the thread that opened the camera. It detects the face
     * synchronously, draws its box, records the eye values, and starts a background thread that
     * updates the best image and checks liveness.
     */
    public void onPreviewFrame(final byte[] imageData, Camera c)
    {
        // After a live face has been accepted, all further frames are dropped.
        if (analyzing)
            return;
        
        frameBusy = true;

        try
        {
            previewBuffer = imageData;
            // Frame size is read from the current parameters on every frame, so it follows any
            // change made by configurePreview.
            frameHeight = c.getParameters().getPreviewSize().height;
            frameWidth = c.getParameters().getPreviewSize().width;
            frameData = imageData;
            // Rotation is passed on every frame because configurePreview can change it while
            // frames are arriving.
            faceCapture.setRotateMode(imageRotation);

            // Frames are passed as NV21, the camera's default preview format.
            final ZFaceInfo faceInfo = faceCapture.extractFaceInfo(imageData, ImageFormat.NV21);
            final Rect faceRect = convertDisplayRegion(faceInfo.region);
            if (faceInfo.detectedFace)
            {
                // Eye values are recorded on the preview thread before the background thread
                // checks liveness, so that check includes this frame.
                recordFaceScores(faceInfo);
                {
                    final Thread faceHandleThread
                            = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {

                                // Keeps only the frame with the highest eye-value sum. For
                                // example, sums of 0.30, 0.25 and 0.41 decode the first and third
                                // frames only.
                                if (faceInfo.leftEyeValue + faceInfo.rightEyeValue > maxScoreSum)
                                {
                                    maxScoreSum = (faceInfo.leftEyeValue + faceInfo.rightEyeValue);
                                    faceImage = ImageProcessing.decodeBitmap(imageData, frameWidth, frameHeight);

                                    if (imageRotation == 1)
                                    {
                                        faceImage = ImageProcessing.rotateBitmap(faceImage, 270f);
                                    }
                                    else if (imageRotation == 2)
                                    {
                                        faceImage = ImageProcessing.rotateBitmap(faceImage, 90f);
                                    }
                                    else if (imageRotation == 3)
                                    {
                                        faceImage = ImageProcessing.rotateBitmap(faceImage, 180f);
                                    }
                                }

                                // Liveness is checked after the best image is updated, so a
                                // winning frame can be the one reported.
                                if (isLiveFace())
                                {
                                    boolean first;
                                    // Several frames' threads may pass the check at once: only
                                    // the first one to set analyzing reports.
                                    synchronized (Camera2FacialRecognitionManual.this)
                                    {
                                        first = !analyzing;
                                        analyzing = true;
                                    }
                                    if (first)
                                    {

                                        faceCapture.init();

                                        try
                                        {
                                            if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null)
                                            {
                                                AppContext.getInstance().setCaptureActive(true);
                                                // Setting completed stops the timer's next tick and
                                                // blocks the timeout paths from reporting.
                                                completed = true;

                                                if (timeoutTimer != null)
                                                {
                                                    timeoutTimer.cancel();
                                                    timeoutTimer = null;
                                                }

                                                NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCompleted(faceImage);
                                            }

                                        }
                                        catch (Exception ex)
                                        {
                                            Utils.logDebug(LOGTAG, ex.getMessage());

                                        }
                                        finally
                                        {
                                            // The preview is stopped and the activity finished
                                            // even if the listener threw.
                                            try
                                            {
                                                camera.stopPreview();
                                                frameBusy = false;
                                                finish();
                                            }
                                            catch (Exception ex)
                                            {
                                                Utils.logDebug(LOGTAG, ex.getMessage());

                                            }
                                        }
                                    }
                                }

                            }
                            catch (Exception ex)
                            {
                                Utils.logDebug(LOGTAG, ex.getMessage());
                            }


                        }
                    });
                    // Each face frame gets its own thread, so several can run at once. The lock
                    // above decides which one reports.
                    faceHandleThread.setPriority(Thread.MAX_PRIORITY);
                    faceHandleThread.start();
                    // The overlay is updated on the preview thread straight away, without waiting
                    // for the background thread.
                    faceCaptureView.setFrame(faceRect);
                    faceCaptureView.redraw();
                }
            }
            else
            {
                // When no face is found, an empty rectangle clears the overlay frame.
                faceCaptureView.setFrame(new Rect(0, 0, 0, 0));
                faceCaptureView.redraw();
            }
        }
        catch (Exception e)
        {
            Utils.logDebug(LOGTAG, e.getMessage());
        }
    }
}
