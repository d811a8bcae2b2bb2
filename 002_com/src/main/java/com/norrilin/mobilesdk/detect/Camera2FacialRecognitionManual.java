/*
 * Shows a full-screen front-camera preview and, for each preview frame, asks ZFaceLiveCapture
 * whether a face capture is complete. Until a capture is complete, it maps the reported face
 * rectangle into screen space and draws it on FaceCaptureView. Once a capture completes, a
 * background thread turns the captured pixels into a Bitmap, hands it to the SDK controller's
 * facial listener and finishes the activity. surfaceChanged picks rotateMode, screenResolution and
 * cameraResolution from the display rotation and device size, and mapToScreenRect and the capture
 * thread read them. The surface callbacks use the camera opened in onResume, and surfaceChanged
 * needs the parameters cached by surfaceCreated.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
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
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.FaceCaptureView;
import com.velmeno.R;

import zallenix.zcard.ZPassport;
import zallenix.zfacelive.ZFaceLiveCapture;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public class Camera2FacialRecognitionManual extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Read from the camera in surfaceCreated, then edited and applied in surfaceChanged; null
     * until surfaceCreated has run.
     */
    Camera.Parameters cameraParameters;
    /**
     * Screen size used to scale face rectangles; its axis order depends on the rotation branch
     * taken in surfaceChanged.
     */
    private Point screenResolution;
    /**
     * Preview size chosen by getCameraResolution; it sizes the passport, the face capture frame,
     * the callback buffer and the output bitmap.
     */
    private Point cameraResolution;

    private Camera camera;
    private Context appContext;
    boolean isPreviewing = false;

    private ZPassport passport;
    /**
     * Value passed to passport.initPassport; surfaceChanged sets it to 0, 1 or 2 from the rotation
     * table.
     */
    private int orientation;
    /**
     * One of 0 to 3, chosen in surfaceChanged; it selects the mapping in mapToScreenRect, the
     * frame rotation given to faceLiveCapture and whether the bitmap's width and height are
     * swapped.
     */
    private int rotateMode = 0;
    private byte[] previewBuffer = null;
    private FaceCaptureView faceCaptureView;
    /**
     * True from an accepted capture until the bitmap thread ends; while set, onPreviewFrame
     * ignores frames.
     */
    private boolean capturing = false;
    /**
     * Set while a frame is processed or a capture is pending; surfaceChanged does no
     * reconfiguration while it is true.
     */
    private boolean busy = false;
    private boolean paused;
    private ZFaceLiveCapture faceLiveCapture;

    /**
     * Splits the camera's comma-separated preview size list in findBestPreviewSize.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        // The title feature must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.norrilin__face_capture);

        surfaceView = (SurfaceView) findViewById(R.id.CameraView);
        faceCaptureView = (FaceCaptureView) findViewById(R.id.faceCapture_view);
        faceCaptureView.setVisibility(View.VISIBLE);
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.norrilin__fade_in);
        faceCaptureView.startAnimation(animFadein);
        passport = new ZPassport();
        faceLiveCapture = new ZFaceLiveCapture();
        appContext = getApplication();
        surfaceHolder = surfaceView.getHolder();
        // Surface events from now on arrive at surfaceCreated, surfaceChanged and surfaceDestroyed
        // below.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        addWatermark();
    }

    /**
     * Adds a watermark only when the controller returns non-null text: a white TextView pinned to
     * the bottom right of mainView, with all four margins taken from the controller.
     */
    public void addWatermark()
    {
        String watermarkText = NorrilinAndroidMobileSDKController.getInstance().getWatermarkText();
        if (watermarkText!= null) {
            RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
            TextView textViewWatermark = new TextView(mainView.getContext());
            textViewWatermark.setTextColor(Color.WHITE);
            textViewWatermark.setText(watermarkText);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
            textViewWatermark.setLayoutParams(params);
            mainView.addView(textViewWatermark);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        paused= false;
        // Uses the first camera reported as front-facing; if there is none, or the API level is
        // below Gingerbread, camera stays null and the default camera is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    break;
                }
            }
        }
        if (camera == null) {
            camera = Camera.open();
        }
        // Initial display rotation only: 90 in portrait, 0 in landscape. surfaceChanged sets it
        // again from the actual display rotation.
        if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE){
            camera.setDisplayOrientation(90);
        } else{
            camera.setDisplayOrientation(0);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        isPreviewing= true;
    }

    @Override
    public void onBackPressed(){
        // Reports cancellation both as the activity result and, when a listener is registered,
        // through onFacialRecognitionCanceled.
        setResult(RESULT_CANCELED, null);
        if(NorrilinAndroidMobileSDKController.getInstance().getFacialListener()!=null)
            NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCanceled();
        finish();
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder){

        try {
            // Binds the preview to the new surface and caches the parameters that surfaceChanged
            // edits. An IOException is only logged, and cameraParameters then stays as it was.
            camera.setPreviewDisplay(surfaceHolder);
            cameraParameters = camera.getParameters();
            camera.startPreview();
            isPreviewing = true;
        }catch (IOException exception){
            Log.e("CardDetector", exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Decides whether surfaceChanged uses the tablet rotation table or the phone table.
     */
    private boolean isTabletScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Each side is taken in fractional inches before the diagonal is taken.
        // 1200x1920 at 280 dpi gives about 4.3 and 6.9, a diagonal of about 8.1, so it counts as a
        // tablet. 1080x1920 at 420 dpi gives about 2.6 and 4.6, about 5.2.
        double widthInches = (double) metrics.widthPixels/metrics.densityDpi;
        double heightInches = (double) metrics.heightPixels/metrics.densityDpi;

        // A diagonal of 8 inches or more counts as a tablet.
        double shortestDiagonal=8.0;
        double diagonalInches = Math.sqrt((widthInches*widthInches) + (heightInches*heightInches));
        return diagonalInches>=shortestDiagonal;
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int screenWidth, int screenHeight) {
        // The preview is stopped first so that the size, orientation and buffer can be changed.
        // When busy, the method returns before any of them is changed.
        if(isPreviewing) {
            camera.stopPreview();
        }
        if ( busy ) {
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        int phoneRotate = display.getRotation();
        boolean isTablet=isTabletScreen();
        // On tablets the table depends only on rotation. The ROTATION_180 case leaves the display
        // orientation as it was last set.
        if (isTablet) {
            if(phoneRotate==Surface.ROTATION_0){ // Naturally we will have orientation as landscape...
                orientation = 1;
                camera.setDisplayOrientation(0); // change camera orientation to landscape also
                screenResolution= new Point(display.getWidth(), display.getHeight());
                rotateMode=3;
            }else if(phoneRotate==Surface.ROTATION_90){ // rotate 90 degree
                orientation = 0;
                camera.setDisplayOrientation(270);
                screenResolution = new Point(display.getHeight(), display.getWidth());
                rotateMode=1;
            } else if(phoneRotate==Surface.ROTATION_270){ // rotate 270 degree
                orientation = 0;
                camera.setDisplayOrientation(90);
                screenResolution= new Point(display.getWidth(), display.getHeight());
                rotateMode=2;
            }else { // rotate 180 degree
                orientation = 2;
                screenResolution= new Point(display.getWidth(), display.getHeight());
                rotateMode=0;
            }
        }else{ //Handle Phones....
            // On phones each rotation has two variants, picked by Utils.supportFrontCamera2, and
            // they differ in display orientation and rotateMode. ROTATION_0 and the final branch
            // store the display height as x and the width as y; the other two keep the display
            // order.
            if(phoneRotate==Surface.ROTATION_0) {
                orientation = 0;
                if (Utils.supportFrontCamera2(this)) {
                    camera.setDisplayOrientation(270);
                    rotateMode=2;
                } else {
                    camera.setDisplayOrientation(90);
                    rotateMode=1;
                }
                screenResolution= new Point(display.getHeight(), display.getWidth());
            } else if(phoneRotate==Surface.ROTATION_90){ // rotate 90 degree
                orientation = 1;
                if (Utils.supportFrontCamera2(this)) {
                    camera.setDisplayOrientation(180);
                    rotateMode=0;
                } else {
                    camera.setDisplayOrientation(0);
                    rotateMode=3;
                }
                screenResolution= new Point(display.getWidth(), display.getHeight());
            } else if(phoneRotate==Surface.ROTATION_270){ // rotate 270 degree
                orientation = 2;
                if (Utils.supportFrontCamera2(this)) {
                    camera.setDisplayOrientation(0);
                    rotateMode=3;
                } else {
                    camera.setDisplayOrientation(180);
                    rotateMode=0;
                }
                screenResolution= new Point(display.getWidth(), display.getHeight());
            }else { // rotate 180 degree
                orientation = 0;
                if (Utils.supportFrontCamera2(this)) {
                    camera.setDisplayOrientation(180);
                    rotateMode=1;
                } else {
                    camera.setDisplayOrientation(0);
                    rotateMode=2;
                }
                screenResolution= new Point(display.getHeight(), display.getWidth());
            }
        }
        Log.d("CardDetector", "Screen resolution: " + screenResolution);
        // findBestPreviewSize compares screenResolution.x against preview widths, so the axis
        // order chosen above affects the size that is picked.
        cameraResolution = getCameraResolution(this.cameraParameters, screenResolution);
        // The passport is released before it is initialised again, so each surfaceChanged call
        // rebuilds it at the current preview size.
        passport.release();
        passport.initPassport(cameraResolution.x, cameraResolution.y, 0.675, orientation);
        faceLiveCapture.setFrameSize(cameraResolution.x, cameraResolution.y);

        try {
            this.cameraParameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
            List<String> supportedFocusModes = this.cameraParameters.getSupportedFocusModes();
            Camera.Parameters params = this.cameraParameters;
            // Continuous-video focus is set only when the camera lists it. params and sameParams
            // point to the same object as cameraParameters, so the mode is applied by the
            // setParameters call below.
            if (supportedFocusModes.contains("continuous-video")) {
                params = this.cameraParameters;
                Camera.Parameters sameParams = this.cameraParameters;
                params.setFocusMode("continuous-video");
            }
            camera.setParameters(this.cameraParameters);
            camera.setPreviewDisplay(surfaceHolder);
            Camera.Size previewSize = this.cameraParameters.getPreviewSize();
            // Three bytes per preview pixel, so 1280x720 gives a buffer of 2,764,800 bytes.
            this.previewBuffer = new byte[cameraParameters.getPreviewSize().width * cameraParameters.getPreviewSize().height *3];
            camera.addCallbackBuffer(this.previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            isPreviewing = true;
            camera.setPreviewCallback(this);
            // The preview restarts with the new size, and frames go to onPreviewFrame.
            camera.startPreview();
        } catch (IOException exception) {
            Log.e("CardDetector", exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder){
    }

    /**
     * Turns a face rectangle in preview frame coordinates into screen pixels. Integer math
     * multiplies before dividing. In mode 3, with preview 640x480, screen 1280x960 and face
     * (100,50,200x100), the result is left 200, right 600, top 100, bottom 300. Any exception,
     * such as a null rect or sizes not yet set, is printed, and the rectangle built so far is
     * returned.
     */
    public Rect mapToScreenRect(zallenix.base.Rect rect) {
        Rect screenRect = new Rect();
        try {
            // An all-zero face rectangle gives an empty screen Rect, which makes the overlay frame
            // empty.
            if (rect.x == 0 && rect.y == 0 && rect.width == 0 && rect.height == 0)
                return screenRect;
            // Mode 1 mirrors horizontally and scales both axes by the y ratio. With screen y 1080,
            // preview y 720, x 100 and width 200: left = 1080 - 300*1080/720 = 630 and right =
            // 1080 - 150 = 930.
            if (rotateMode == 1) {
                screenRect.left = screenResolution.y - (rect.x + rect.width) * screenResolution.y / cameraResolution.y;
                screenRect.right = screenResolution.y - rect.x * screenResolution.y / cameraResolution.y;
                screenRect.top = rect.y * screenResolution.y / cameraResolution.y;
                screenRect.bottom = (rect.y + rect.height) * screenResolution.y / cameraResolution.y;
            } else if (rotateMode == 0) {
                screenRect.left = rect.x * screenResolution.x / cameraResolution.x;
                screenRect.right = (rect.x + rect.width) * screenResolution.x / cameraResolution.x;
                screenRect.bottom = screenResolution.y - rect.y * screenResolution.y / cameraResolution.y;
                screenRect.top = screenResolution.y - (rect.y + rect.height) * screenResolution.y / cameraResolution.y;
            } else if (rotateMode == 3) {
                screenRect.left = rect.x * screenResolution.x / cameraResolution.x;
                screenRect.right = (rect.x + rect.width) * screenResolution.x / cameraResolution.x;
                screenRect.bottom = (rect.y + rect.height) * screenResolution.y / cameraResolution.y;
                screenRect.top = rect.y * screenResolution.y / cameraResolution.y;
            } else {
                screenRect.left = screenResolution.y - (rect.x + rect.width) * screenResolution.y / cameraResolution.y;
                screenRect.right = screenResolution.y - rect.x * screenResolution.y / cameraResolution.y;
                screenRect.top = rect.y * screenResolution.y / cameraResolution.y;
                screenRect.bottom = (rect.y + rect.height) * screenResolution.y / cameraResolution.y;
            }
        }catch (Exception e) {
          e.printStackTrace();
        }
        return screenRect;
    }

    @Override
    public void onConfigurationChanged(Configuration conf){
        super.onConfigurationChanged(conf);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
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
     * Uses "preview-size-values" when present and "preview-size-value" otherwise. If neither key
     * gives a usable size, it rounds the screen size down to multiples of 8, so 1085x1917 becomes
     * 1080x1912.
     */
    private static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            previewSizeValueString = parameters.get("preview-size-value");
        }

        Point cameraResolution = null;
        if (previewSizeValueString != null) {
            Log.d("CardDetector", "preview-size-values parameter: " + previewSizeValueString);
            cameraResolution = findBestPreviewSize(previewSizeValueString, screenResolution);
        }

        if (cameraResolution == null) {
            cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }

        return cameraResolution;
    }

    /**
     * Parses "WxH" entries and returns the one with the smallest |dx|+|dy| from the screen size.
     * For screen 1920x1080 and list "1280x720,1920x1088,1600x1200" the distances are 1000, 8 and
     * 440, so 1920x1088 wins. Returns null when no entry has both sides positive.
     */
    private static Point findBestPreviewSize(CharSequence previewSizeValueString, Point screenResolution) {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        String[] previewSizes = COMMA_PATTERN.split(previewSizeValueString);
        int count = previewSizes.length;

        for(int i = 0; i < count; ++i) {
            String previewSize = previewSizes[i];
            previewSize = previewSize.trim();
            // 120 is the character code of 'x', the separator between width and height. Entries
            // without it, or with non-numeric parts, are logged and skipped.
            int dimPosition = previewSize.indexOf(120);
            if (dimPosition < 0) {
                Log.w("CardDetector", "Bad preview-size: " + previewSize);
            } else {
                int newX;
                int newY;
                try {
                    newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                    newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
                } catch (NumberFormatException nfe) {
                    Log.w("CardDetector", "Bad preview-size: " + previewSize);
                    continue;
                }

                int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
                // An exact match ends the scan at once. Otherwise only a strictly smaller distance
                // replaces the best so far, so on ties the earlier entry is kept.
                if (newDiff == 0) {
                    bestX = newX;
                    bestY = newY;
                    break;
                }

                if (newDiff < diff) {
                    bestX = newX;
                    bestY = newY;
                    diff = newDiff;
                }
            }
        }

        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        } else {
            return null;
        }
    }
    @Override
    public void onPause(){
        // The preview is stopped and the callback cleared before release, so no more frames reach
        // onPreviewFrame. camera is set to null so that onResume opens a new one.
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera=null;
        isPreviewing = false;
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] imageData, Camera camera) {
        try {
            // Keeps a reference to the latest frame array.
            previewBuffer = imageData;
            // While the capture thread runs, frames are dropped, so process is not called again
            // until capturing is cleared.
            if (capturing)
                return;
            // Marks the frame as in progress, which stops surfaceChanged from reconfiguring the
            // camera meanwhile.
            this.busy = true;
            this.faceLiveCapture.setRotateMode(this.rotateMode);
            boolean captured = this.faceLiveCapture.process(imageData,17);
            zallenix.base.Rect faceRegion = this.faceLiveCapture.getFaceRect();
            Rect rect = mapToScreenRect(faceRegion);

            // A completed capture moves the Bitmap work and the listener call onto a new thread.
            // The finally block finishes the activity whether or not pixels were returned or an
            // exception occurred.
            if (captured) {
                capturing = true;
                busy = true;
                faceLiveCapture.init();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int[] pixels = faceLiveCapture.getImage();
                            if (pixels != null) {
                                // Width and height are swapped except in rotate modes 0 and 3.
                                // setPixels uses width as the stride, so pixels must hold at
                                // least width*height values.
                                int width = cameraResolution.y;
                                int height = cameraResolution.x;
                                if (rotateMode == 0 || rotateMode == 3) {
                                    width = cameraResolution.x;
                                    height = cameraResolution.y;
                                }
                                Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
                                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                                try {

                                    // Exceptions from the listener are printed here and do not
                                    // escape the thread.
                                    if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null)
                                        NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCompleted(bitmap);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            finish();
                        }
                        // The flags are cleared only after finish has been requested.
                        capturing = false;
                        busy = false;
                    }
                }).start();

            } else {
                // When no capture has completed, the overlay is moved to the mapped face rectangle
                // and redrawn, and busy is cleared so surfaceChanged may run again.
                busy = false;
                faceCaptureView.setFrame(rect);
                faceCaptureView.redraw();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
