/*
 * Shows the camera preview in a SurfaceView and sizes both the view and the camera output to
 * match. Surface callbacks drive it: surfaceCreated takes the shared camera from AppContext,
 * caches its supported preview and picture sizes and binds the holder; surfaceChanged wraps the
 * subclass's updateLayout in a layoutDepth count; surfaceDestroyed clears layoutPending and
 * releases the camera. The helpers pick a preview size, a picture size and the surface layout, and
 * configureCameraParams then applies orientation, focus and both sizes, so previewSize and
 * pictureSize must be stored before it runs.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Being abstract, it leaves updateLayout and onAutoFocus from Camera.AutoFocusCallback to
 * subclasses.
 */
public abstract class CameraPreviewBase extends SurfaceView implements
        Camera.AutoFocusCallback,
        SurfaceHolder.Callback {

	private static  final String TAG = CameraPreviewBase.class.getName();

	
    protected  SurfaceHolder         holder;
    protected  Camera                camera;
    /**
     * Number of surfaceChanged calls now on the stack: 1 for an outer call, more when updateLayout
     * re-enters surfaceChanged to retry.
     */
    protected int                    layoutDepth;
    protected  LayoutMode            layoutMode;
    /**
     * A negative centerX means the view is not re-centred; resizeSurfaceLayout sets margins only
     * when it is 0 or more.
     */
    protected   int                  centerX;
    protected   int                  centerY;
    protected  int                   resizeWidth;
    protected  int                   resizeHeight;
    protected  int                   cardType;
    /**
     * Set to true on every getOptimalPreviewSize call; while true, resizeSurfaceLayout gives the
     * view the full available size instead of the scaled one.
     */
    protected  boolean               sizeOverridden;
    protected  Camera.Parameters     cameraParameters;
    /**
     * Filled in surfaceCreated from the camera; both lists must be non-empty before the size
     * helpers run, since they read element 0.
     */
    protected  List<Camera.Size>     supportedPreviewSizes;
    protected  List<Camera.Size>     supportedPictureSizes;
    protected  Camera.Size           previewSize;
    protected  Camera.Size           pictureSize;
    protected PictureTakenListener pictureTakenListener;
    protected Activity               activity;
    protected PreviewReadyCallback previewReadyCallback = null;

    protected  boolean               hasAutoFocus;
    /**
     * True after resizeSurfaceLayout changed the layout params, meaning another surfaceChanged
     * pass is expected; surfaceDestroyed resets it.
     */
    protected  boolean               layoutPending = false;
    protected  int                   cameraId = -1;
    protected boolean manualMode;

    
    public enum LayoutMode {
        FitToParent, // Scale to the size that no side is larger than the parent
        NoBlank // Scale to the size that no side is smaller than the parent
    };
    
    public interface PreviewReadyCallback {
      public void onPreviewReady();
    }
    
    public CameraPreviewBase(Activity activity, LayoutMode mode, int cameraId, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener) {
        super(activity);
        this.layoutDepth = 0;
        // With -1 the margin centring stays off until setCenterPosition gives a position.
        this.centerX = -1;
        this.cardType = -1;
        this.previewReadyCallback =  null;


        this.activity = activity;

        this.layoutMode = mode;
        this.cameraId = cameraId;
        this.cardType = cardType;

        setResizeWidth(resizeWidth);
        setResizeHeight(resizeHeight);
        this.pictureTakenListener = pictureTakenListener;

        holder = getHolder();
        // Registers this view for the surface callbacks; push buffers is the surface type older
        // Android versions need for a camera preview, and later versions ignore it.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	Utils.logDebug("CameraPreviewBase", "surfaceCreated(SurfaceHolder"+holder+")");
        try {
            // Only the IOException from setPreviewDisplay is caught, and in that case the camera
            // is released again.
            camera = AppContext.getInstance().getCamera();

            cameraParameters        = camera.getParameters();
            supportedPreviewSizes   = cameraParameters.getSupportedPreviewSizes();
            supportedPictureSizes   = cameraParameters.getSupportedPictureSizes();
            hasAutoFocus            = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

            // Binds the holder field set in the constructor; the parameter of the same name
            // shadows it.
            camera.setPreviewDisplay(this.holder);
        } catch (IOException exception) {
            Utils.logDebug("CameraPreviewBase", exception.getMessage());
            AppContext.getInstance().releaseCamera();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	Utils.logDebug("CameraPreviewBase", "surfaceChanged(SurfaceHolder"+holder+"int format "+format+"int width "+w+"int height "+h+")");
        // Counting the depth lets updateLayout tell an outer call from a retry it started itself.
        layoutDepth++;
        updateLayout(w, h);
        layoutDepth--;
    }

    abstract protected void updateLayout(int width, int height);

    public void surfaceDestroyed(SurfaceHolder holder) {
    	Utils.logDebug("CameraPreviewBase", "public void surfaceDestroyed(SurfaceHolder holder)");
        // Clearing it makes the next updateLayout recompute sizes instead of treating the layout
        // as pending.
        layoutPending = false;
        AppContext.getInstance().releaseCamera();
    }
    
    protected Camera.Size getOptimalPreviewSize(boolean isPortrait, int width, int height) {
    	Utils.logDebug("CameraPreviewBase", "surfaceChanged(boolean"+isPortrait+"int width "+width+"int height "+height+")");
        Camera.Size           retSize         = null;
        final int             reqPreviewWidth     = isPortrait ? height : width;
        final int             reqPreviewHeight    = isPortrait ? width : height;
        final float           reqRatio        = ((float) reqPreviewWidth) / reqPreviewHeight;
        float                 deltaRatioMin   = Float.MAX_VALUE;

        // The choice depends only on the list: it starts with the first entry and switches to any
        // later entry at least as wide and as tall. For [640x480, 1280x720, 1920x1080] that gives
        // 1920x1080; for [1280x720, 640x480, 800x800] it stays 1280x720, since 800 is narrower
        // than 1280. An empty list throws IndexOutOfBoundsException.
        retSize = supportedPreviewSizes.get(0);
        
        sizeOverridden = true;
        
        for (Camera.Size size : supportedPreviewSizes){
          if(size.width >= retSize.width && size.height >= retSize.height){
            retSize = size;
          }
        }

        return retSize;
    }
    
    protected Camera.Size getOptimalPictureSize(Camera.Size previewSize) {
    	Utils.logDebug("CameraPreviewBase", "surfaceChanged(Camera.Size"+previewSize+")");
        Camera.Size    retSize         = null;
        final float    reqRatio        = ((float) previewSize.width) / previewSize.height;
        float          deltaRatioMin   = Float.MAX_VALUE;

        retSize = supportedPictureSizes.get(0);

        // A first picture size of 1500 or more on either side is returned as is, so a list
        // starting 4000x3000 gives 4000x3000. Otherwise the same keep-if-not-smaller scan as for
        // the preview runs, so [640x480, 2048x1536] gives 2048x1536.
        if (retSize.width < 1500 && retSize.height < 1500) {
          for (Camera.Size size : supportedPictureSizes) {
            if (retSize == null) {
              retSize = size;
              continue;
            }

            if(size.width >= retSize.width && size.height >= retSize.height){
              retSize = size;
            }
          }
        }

        return retSize;
    }

    protected boolean resizeSurfaceLayout(Camera.Size previewSize, boolean isPortrait, int availableWidth, int availableHeight) {
    	Utils.logDebug("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Size"+previewSize+"boolean portrait "+isPortrait+", int availableWidth "+availableWidth+", int availableHeight "+availableHeight+")");
        final float             tmpLayoutHeight, tmpLayoutWidth;
        final float             factH, factW, fact;
        final RelativeLayout.LayoutParams layoutParams;
        
        // In portrait the camera's width runs along the screen's height, so the two are swapped.
        if(isPortrait) {
            tmpLayoutHeight = previewSize.width;
            tmpLayoutWidth  = previewSize.height;
        } else {
            tmpLayoutHeight = previewSize.height;
            tmpLayoutWidth  = previewSize.width;
        }

        // Float division, since the divisors are floats; for a portrait preview of 1280x720 on
        // 1080x1800, factH is 1800/1280 = 1.40625 and factW is 1080/720 = 1.5.
        factH = availableHeight / tmpLayoutHeight;
        factW = availableWidth  / tmpLayoutWidth;
        
        if(layoutMode == LayoutMode.FitToParent) {
            // Select smaller factor, because the surface cannot be set to the size larger than parent
            if(factH < factW)   fact = factH;
            else                fact = factW;
        }
        else {
            // NoBlank takes the larger factor so the view covers the parent and overflows on one
            // side; with the numbers above FitToParent gives 1012x1800 and NoBlank 1080x1920.
            if(factH < factW)   fact = factW;
            else                fact = factH;
        }

        // The view must sit in a RelativeLayout with its layout params already set, otherwise this
        // cast or the assignments below fail.
        layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        
        int layoutHeight = (int) (tmpLayoutHeight * fact);
        int layoutWidth = (int) (tmpLayoutWidth * fact);
        
        // When set, the scaled size is dropped and the view takes exactly the available size, e.g.
        // 1080x1800, which may stretch the preview.
        if(sizeOverridden) {
        	layoutHeight = availableHeight;
        	layoutWidth = availableWidth;
        }

        boolean layoutChanged;
        
        // Only a size different from the current one is applied; the true result tells the caller
        // a new layout pass is coming.
        if((layoutWidth != this.getWidth() || layoutHeight != this.getHeight())){
            layoutParams.height = layoutHeight;
            layoutParams.width = layoutWidth;
            // Margins place the view's middle on (centerX, centerY): with centerY 900 and height
            // 1800, topMargin is 0.
            if(centerX >= 0) {
                layoutParams.topMargin = centerY - (layoutHeight/2);
                layoutParams.leftMargin = centerX - (layoutWidth/2);
            }
            setLayoutParams(layoutParams);
            layoutChanged = true;
        }
        else {
            // Layout size didn't need to be changed
            layoutChanged = false;
        }
        
        return layoutChanged;
    }

    protected  void  configureCameraParams(Camera.Parameters cameraParams, boolean isPortrait) {
    	Utils.logDebug("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Parameters"+cameraParams+"boolean portrait "+isPortrait+")");
        // Before Froyo there is no setDisplayOrientation, so the legacy orientation string
        // parameter is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (isPortrait) {
                cameraParams.set("orientation", "portrait");
            } else {
                cameraParams.set("orientation", "landscape");
            }
        } else {

            // The angle maps display rotation to preview rotation in degrees; GT-P5100 and Nexus
            // 10 share one table, Nexus 5X has another, and all other models use a third that
            // gives 90 at natural rotation. Any unmatched rotation value falls back to 90.
            Display display = activity.getWindowManager().getDefaultDisplay();
            int angle;
            if (Build.MODEL.equals("GT-P5100")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            else if (Build.MODEL.equals("Nexus 10")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            else if(Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 270;
                        break;
                    case Surface.ROTATION_90:
                        angle = 180;
                        break;
                    case Surface.ROTATION_180:
                        angle = 90;
                        break;
                    case Surface.ROTATION_270:
                        angle = 0;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            else {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 90;
                        break;
                    case Surface.ROTATION_90:
                        angle = 0;
                        break;
                    case Surface.ROTATION_180:
                        angle = 270;
                        break;
                    case Surface.ROTATION_270:
                        angle = 180;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            camera.setDisplayOrientation(angle);
        }

        // Supported modes are read from a fresh getParameters call; continuous-picture focus wins
        // over auto, and if neither is supported the focus mode is left as it is.
        if (camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if(camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Reads the fields, so previewSize and pictureSize must be non-null here.
        cameraParams.setPreviewSize(previewSize.width, previewSize.height);
        cameraParams.setPictureSize(pictureSize.width, pictureSize.height);

        // Camera.setParameters throws RuntimeException if the camera rejects any value, such as an
        // unsupported size.
        camera.setParameters(cameraParams);
    }
    
    protected boolean isPortrait() {
    	Utils.logDebug("CameraPreviewBase", "isPortrait()");
        // A square or undefined orientation counts as landscape.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected  void    setResizeWidth(int resizeWidth) {
        this.resizeWidth = resizeWidth;
    }

    protected  void    setResizeHeight(int resizeHeight) {
        this.resizeHeight = resizeHeight;
    }
    
    /**
     * A non-negative x turns on centring in the next resizeSurfaceLayout; a negative x turns it
     * off.
     */
    protected  void    setCenterPosition(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }
}
