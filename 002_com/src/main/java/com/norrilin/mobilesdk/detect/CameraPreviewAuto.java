/*
 * Camera preview for automatic card capture. Each preview frame is fed to a ZPassport detector and
 * its edge flags are drawn on the ViewfinderView; once the detector reports a useful card after a
 * completed autofocus, the frame is cropped and handed to the PictureTakenListener.
 * doSurfaceChanged stops the preview, picks the supported preview size nearest the surface,
 * re-initialises the detector at the camera resolution nearest the screen, maps the detector's
 * search and MRZ regions into view coordinates, and restarts the preview with a frame callback. In
 * this class autofocus is started only by a touch-down, and its callback sets the flag that gates
 * cropping. The isCardCropped and canReFocus flags stop detection and refocusing once a crop is
 * delivered, and surfaceCreated resets both.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewfinderView;

import zallenix.zcard.ZPassport;

import java.util.List;
import java.util.regex.Pattern;

public abstract class CameraPreviewAuto extends CameraPreviewBase implements Camera.PreviewCallback {
	private static final String TAG = CameraPreviewAuto.class.getName();
	/**
	 * Splits the camera's comma-separated preview size list, such as "1280x720,640x480", in
	 * findBestPreviewSizeValue.
	 */
	protected static final Pattern COMMA_PATTERN = Pattern.compile(",");
	/**
	 * Shared by every frame; re-initialised in doSurfaceChanged and passed to the listener
	 * together with each crop.
	 */
	protected ZPassport m_zcard = new ZPassport();
	protected int timeCount = 0;
	/**
	 * Lets a touch start autofocus; true from surfaceCreated until a card has been cropped.
	 */
	protected boolean canReFocus;
	/**
	 * After doSurfaceChanged this holds the camera resolution chosen from the screen size, not the
	 * raw screen size, and the detector is initialised with it.
	 */
	protected Point screenResolution;
	/**
	 * Selects how detector coordinates and edge flags map onto the view (0, 1 or 2);
	 * doSurfaceChanged sets it to 1.
	 */
	private int cardOrientation;
	/**
	 * Registered with the camera as the callback buffer; each frame replaces the reference with
	 * the delivered array, which is what crop reads.
	 */
	protected byte[] previewCallbackBuffer;
	protected ViewfinderView viewfinderView;
	/**
	 * Once true, onPreviewFrame ignores frames, so only one crop is delivered per surface
	 * creation.
	 */
	protected boolean isCardCropped;
	/**
	 * Set by onAutoFocus whatever the focus result; gates both the edge indicators and cropping,
	 * and is cleared after a crop so the next crop needs another focus.
	 */
	private boolean autoFocusCompleted;
	protected final static int DEFAULT_CROP_AUTO_WIDTH = 1478;

	public CameraPreviewAuto(Activity activity, int cameraId, LayoutMode mode, ViewfinderView viewfinderView,
			int cardType, int layoutWidth, int layoutHeight, PictureTakenListener pictureTakenListener) {
		super(activity, mode, cameraId, cardType, layoutWidth, layoutHeight, pictureTakenListener);
		this.viewfinderView = viewfinderView;
		this.isManual = false;
	}

	/**
	 * Resets the capture flags so a recreated surface starts a fresh detection, and switches to
	 * auto focus mode when the device lists it. A RuntimeException from the camera is only logged,
	 * so the view still becomes focusable.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Utils.appendLog(this.getClass().getName(),
				"public void surfaceCreated(SurfaceHolder holder)");
		super.surfaceCreated(holder);
		canReFocus = true;
		isCardCropped = false;
		try {
			mCamera.cancelAutoFocus();
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(parameters);
			}
		} catch (RuntimeException re) {
			Log.w(TAG, "Not supported Camera.Parameters.FOCUS_MODE_EDOF");
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void doSurfaceChanged(int width, int height) {
		Utils.appendLog(this.getClass().getName(),
				"protected void doSurfaceChanged(int " + width + ", int " + height + ")");
		if (!mSurfaceConfiguring) {
			mCamera.stopPreview();
			cameraParams = mCamera.getParameters();
			boolean isPortrait = isPortrait();
			Display disp = cssnActivity.getWindowManager().getDefaultDisplay();
			cardOrientation = 1;
			Point size = new Point();
			disp.getSize(size);
			screenResolution = new Point(size.x, size.y);
			Utils.appendLog("CameraPreviewAuto", "Screen resolution: " + screenResolution);
		    // Replaced by the nearest camera-listed size, or by the screen size rounded down to
		    // multiples of 8.
		    screenResolution = getCameraResolution(cameraParams, screenResolution);
		    Utils.appendLog("CameraPreviewAuto", "getCameraResolution(cameraParams, screenResolution): " + screenResolution);
			// Nearest supported preview size to the surface; the picture size is then derived from
			// it.
			Camera.Size previewSize = getLargerSize(width, height);
			Camera.Size pictureSize = determinePictureSize(previewSize);
			mPreviewSize = previewSize;
			mPictureSize = pictureSize;
			m_zcard.release();
			m_zcard.init(screenResolution.x, screenResolution.y, 0.675, cardOrientation);
			configureCameraParameters(cameraParams, isPortrait);
			try {
				Rect mrz_roi = new Rect();
				// Rotated mapping: detector x and width are scaled by the height ratio, and y and
				// height by the width ratio.
				if (cardOrientation == 0) {
					float scwidthratio = width / ((float) screenResolution.y);
					float scheightratio = height / ((float) screenResolution.x);
					zallenix.base.Rect common_roirect = m_zcard.getSearchRegion().toRect();
					zallenix.base.Rect mrz_roirect = m_zcard.getMRZRegion().toRect();

					int left = (int) (common_roirect.y * scwidthratio);
					int top = (int) (common_roirect.x * scheightratio);
					int right = left + (int) (common_roirect.height * scwidthratio);
					int bottom = top + (int) (common_roirect.width * scheightratio);
					// The MRZ frame reuses the search region's left and right edges; only its
					// vertical span comes from the MRZ region.
					mrz_roi.left = left;
					mrz_roi.right = right;
					mrz_roi.top = (int) (mrz_roirect.x * scheightratio);
					// Only the first half of the MRZ region along this axis is covered.
					mrz_roi.bottom = (int) ((mrz_roirect.x + mrz_roirect.width / 2) * scheightratio);

					viewfinderView.setFrame(new Rect(left, top, right, bottom));
					viewfinderView.setFrameMRZ(mrz_roi);
				} else {
					// Direct mapping; e.g. a 1080-wide view over a 720-wide resolution gives a
					// ratio of 1.5, so a region x of 100 becomes a left edge of 150.
					float scwidthratio = width / ((float) screenResolution.x);
					float scheightratio = height / ((float) screenResolution.y);
					zallenix.base.Rect common_roirect = m_zcard.getSearchRegion().toRect();
					zallenix.base.Rect mrz_roirect = m_zcard.getMRZRegion().toRect();

					int left = (int) (common_roirect.x * scwidthratio);
					int top = (int) (common_roirect.y * scheightratio);
					int right = left + (int) (common_roirect.width * scwidthratio);
					int bottom = top + (int) (common_roirect.height * scheightratio);
					mrz_roi.left = left;
					mrz_roi.right = right;
					mrz_roi.top = (int) (mrz_roirect.y * scheightratio);
					mrz_roi.bottom = (int) ((mrz_roirect.y + mrz_roirect.height / 2) * scheightratio);
					viewfinderView.setFrame(new Rect(left, top, right, bottom));
					viewfinderView.setFrameMRZ(mrz_roi);
				}
				mCamera.setPreviewDisplay(mHolder);

				// Three bytes per preview pixel, e.g. 1280x720 gives 2,764,800 bytes.
				int callbackbufferlen = cameraParams.getPreviewSize().width * cameraParams.getPreviewSize().height * 3;
				previewCallbackBuffer = new byte[callbackbufferlen];
				mCamera.addCallbackBuffer(previewCallbackBuffer);
			    mCamera.setPreviewCallbackWithBuffer(this);
				mCamera.setPreviewCallback(this);
				mCamera.startPreview();
			} catch (Exception e) {
				Utils.appendLog("CameraPreviewAuto", "Failed to start preview: " + e.getMessage());
				mPreviewSizeList.remove(mPreviewSize);
				mPreviewSize = null;
				if (mPreviewSizeList.size() > 0) {
					surfaceChanged(null, 0, width, height);

				} else {
					Toast.makeText(cssnActivity, "Can't start preview", Toast.LENGTH_LONG).show();
					Log.w(TAG, "Gave up starting preview");
				}
			}
			// Runs whether or not the preview started.
			if (null != mPreviewReadyCallback) {
				mPreviewReadyCallback.onPreviewReady();
			}
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Keeps the delivered frame so crop below reads the same bytes that detect examined.
		previewCallbackBuffer = data;
		boolean touchedDown = false;
		boolean touchedRight = false;
		boolean touchedLeft = false;
		boolean touchedUp = false;
		boolean hasMRZ = false;
		if (!isCardCropped) {
			Utils.appendLog("CameraPreviewAuto", "onPreviewFrame(byte[] " + data + ", Camera " + camera + ")");
			// A false result clears every edge indicator through the else branch.
			boolean isproposedcorrectly = m_zcard.detect(data);
			if (isproposedcorrectly) {
				// Map the detector's edges onto the viewfinder's edges for the current orientation
				if (cardOrientation == 0) {
					touchedLeft = m_zcard.isTouchedDown();
					touchedUp = m_zcard.isTouchedLeft();
					touchedRight = m_zcard.isTouchedUp();
					touchedDown = m_zcard.isTouchedRight();
					hasMRZ = m_zcard.isUseful();
				} else if (cardOrientation == 1) {
					touchedLeft = m_zcard.isTouchedLeft();
					touchedUp = m_zcard.isTouchedUp();
					touchedRight = m_zcard.isTouchedRight();
					touchedDown = m_zcard.isTouchedDown();
					hasMRZ = m_zcard.isUseful();
				} else if (cardOrientation == 2) {
					touchedRight = m_zcard.isTouchedLeft();
					touchedDown = m_zcard.isTouchedUp();
					touchedLeft = m_zcard.isTouchedRight();
					touchedUp = m_zcard.isTouchedDown();
					hasMRZ = m_zcard.isUseful();
				}
				// Indicators update only after a focus completes; until then the viewfinder keeps
				// its previous state, though drawTouchLine still runs.
				if (autoFocusCompleted) {
					viewfinderView.setTouchedLeft(touchedLeft);
					viewfinderView.setTouchedUp(touchedUp);
					viewfinderView.setTouchedRight(touchedRight);
					viewfinderView.setTouchedDown(touchedDown);
					viewfinderView.setTouchedMRZ(hasMRZ);
				}

				// Capture needs a useful detection and a completed focus; canReFocus is cleared
				// first so touches no longer restart focus.
				if (m_zcard.isUseful() && autoFocusCompleted) {
					canReFocus = false;
					Camera.Parameters parameters = camera.getParameters();
					Camera.Size previewSize = parameters.getPreviewSize();
					Utils.appendLog("CameraPreviewAuto", "onPreviewFrame: preview size=" + previewSize.height
							+ " " + previewSize.width);
					Utils.appendLog("CameraPreviewAuto", "AutoCapture crop - Start");
					
					viewfinderView.drawTouchLine();
					int[] croppedImage = m_zcard.crop(previewCallbackBuffer, DEFAULT_CROP_AUTO_WIDTH);
					Utils.appendLog("CameraPreviewAuto", "AutoCapture crop - End");
					
					// A null crop returns with the preview running and autoFocusCompleted still
					// set, so the next frame tries again.
					if (croppedImage == null) {
						Log.v(TAG, "croppedImage == null");
						return;
					}
					// The preview stops before the hand-off, and the flags then block further
					// frames.
					mCamera.stopPreview();
					pictureTakenListener.processDetected(croppedImage, m_zcard);
					autoFocusCompleted = false;
					isCardCropped = true;
					return;
				}
			} else {
				viewfinderView.setTouchedLeft(touchedLeft);
				viewfinderView.setTouchedUp(touchedUp);
				viewfinderView.setTouchedRight(touchedRight);
				viewfinderView.setTouchedDown(touchedDown);
				viewfinderView.setTouchedMRZ(hasMRZ);
			}
			viewfinderView.drawTouchLine();
		}
	}

	/**
	 * Returns the requested orientation when one is set; otherwise derives it from the display
	 * rotation and the current width and height.
	 */
	public static int getScreenOrientation(Activity activity) {
		Utils.appendLog("CameraPreviewAuto","getScreenOrientation()");

		if(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
			return activity.getRequestedOrientation();
		}
		else {
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			int orientation;

			// The first table applies when the natural orientation is portrait, e.g. ROTATION_90
			// at 1920x1080 gives LANDSCAPE; a square display falls to the second table, where
			// ROTATION_90 gives REVERSE_PORTRAIT.
			if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
					(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
				switch (rotation) {
					case Surface.ROTATION_0:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					default:
						Log.e(TAG, "Unknown screen orientation. Defaulting to portrait.");
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
				}
			} else {
				switch (rotation) {
					case Surface.ROTATION_0:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					default:
						Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
				}
			}

			return orientation;
		}
	}

	/**
	 * Uses preview-size-values, falling back to preview-size-value; if neither gives a size, the
	 * screen is rounded down, e.g. 1080x2340 becomes 1080x2336.
	 */
	protected Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
		Utils.appendLog("CameraPreviewAuto","getCameraResolution(Camera.Parameters"+parameters+"Point " + screenResolution+")");
		    
		String previewSizeValueString = parameters.get("preview-size-values");
		if (previewSizeValueString == null) {
			previewSizeValueString = parameters.get("preview-size-value");
		}

		Point cameraResolution = null;

		if (previewSizeValueString != null) {
		    cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);
		}

		if (cameraResolution == null) {
		    // Ensure that the camera resolution is a multiple of 8, as the screen may not be.
		    cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
		}

		return cameraResolution;
	}

	/**
	 * Keeps the "WxH" entry with the smallest sum of width and height differences, stopping at an
	 * exact match; ties keep the earlier entry. For a 1080x1920 screen, 1920x1080 scores 1680 and
	 * 1280x720 scores 1400, so 1280x720 wins. Entries without an 'x' or with non-numeric parts are
	 * skipped, and null is returned when nothing parsed.
	 */
	protected Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
		Utils.appendLog("CameraPreviewAuto","findBestPreviewSizeValue(CharSequence" + previewSizeValueString+"Point " + screenResolution+")");

		int bestX = 0;
		int bestY = 0;
		int diff = Integer.MAX_VALUE;

		for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {
		previewSize = previewSize.trim();
		int dimPosition = previewSize.indexOf('x');
		if (dimPosition < 0) {
		    continue;
		}
		try {
			int newX = Integer.parseInt(previewSize.substring(0, dimPosition));
			int newY = Integer.parseInt(previewSize.substring(dimPosition + 1));

			int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
			if (newDiff == 0) {
				bestX = newX;
				bestY = newY;
				break;
			} else if (newDiff < diff) {
					bestX = newX;
					bestY = newY;
					diff = newDiff;
			}
		} catch (NumberFormatException nfe) {
			Log.w(TAG, "Bad preview-size: " + previewSize);
			continue;
		}
		}

		if (bestX > 0 && bestY > 0) {
			return new Point(bestX, bestY);
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Utils.appendLog("CameraPreviewAuto","onTouchEvent(MotionEvent" + event+")");

		if (event.getAction() == MotionEvent.ACTION_DOWN && canReFocus) {
			try {
				mCamera.cancelAutoFocus();
				Camera.Parameters parameters = mCamera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					mCamera.setParameters(parameters);
				}
			} catch (RuntimeException re) {
				Log.w(TAG, "Not supported Camera.Parameters.FOCUS_MODE_AUTO");
			}
			mCamera.autoFocus(this);
			((CameraCardDetectActivityBase)cssnActivity).setHoldSteadyTextVisibility(View.VISIBLE);

		}
		return true;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Utils.appendLog("CameraPreviewAuto","onAutoFocus(boolean" + success+", Camera " + camera+")");

		autoFocusCompleted = true;
	}

	/**
	 * Divides pixel counts by density dpi to get inches; e.g. 1200x1920 at 240 dpi gives 5 and 8,
	 * a diagonal of about 9.4, so it counts as a tablet.
	 */
	private boolean isTabletDevice() {

		Display display = cssnActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels / displayMetrics.densityDpi;
		int height = displayMetrics.heightPixels / displayMetrics.densityDpi;
		double screenDiagonal = Math.sqrt(width * width + height * height);

		if (screenDiagonal >= 6.5 /* inches */) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when no resource id
     * is found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

	/**
	 * Returns the supported preview size with the smallest sum of width and height differences
	 * from the request, stopping at an exact match; ties keep the earlier entry, and an empty list
	 * yields null.
	 */
	private Camera.Size getLargerSize(int reqPreviewWidth, int reqPreviewHeight) {
		Utils.appendLog("CameraPreviewAuto","getLargerSize(int reqPreviewWidth " + reqPreviewWidth+", int reqPreviewHeight"+reqPreviewHeight+")");

	    getStatusBarHeight();
        Camera.Size previewSize = null;
        int diff = Integer.MAX_VALUE;
        if (previewSize == null) {
            for (Camera.Size size : mPreviewSizeList) {
                int newDiff = Math.abs(size.width - reqPreviewWidth) + Math.abs(size.height - reqPreviewHeight);
                if (newDiff == 0) {
                    previewSize = size;
                    break;
                } else if (newDiff < diff) {
                        previewSize = size;
                        diff = newDiff;
                }
            }
        }

		Utils.appendLog("CameraPreviewAuto","getLargerSize = " + previewSize + ")");
        return previewSize;
	}
}
