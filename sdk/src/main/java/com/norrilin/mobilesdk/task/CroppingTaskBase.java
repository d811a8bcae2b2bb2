/*
 * Common base for the card-cropping AsyncTasks. It holds the temp-file and crop-size constants,
 * the per-task fields, and static helpers that reach the SDK controller's cropping listener on the
 * UI thread. A subclass calls prepareCropping from onPreExecute and crops on the worker thread,
 * where it may call gradeProcessedBitmap. It then calls showCroppedImage and passOriginalImage
 * from onPostExecute. The AppContext processing flag is set true by prepareCropping and set false
 * again only at the end of showCroppedImage's posted runnable.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;

import zallenix.imagemetrics.ImageMetrics;

import java.util.HashMap;

/**
 * Shared state and callbacks for the cropping tasks. Subclasses fill processedBitmap in doInBackground
 * and hand it on in onPostExecute.
 */
public abstract class CroppingTaskBase extends AsyncTask<String, Void, Void> {

	protected static final String TEMP_PHOTO_FILENAME = "cssnTempPhoto.jpg";
	protected static final String TEMP_FOLDER_NAME = "VelmeNo";
	protected static final int DEFAULT_CROP_AUTO_WIDTH = 1478;
	private static final int DEFAULT_CROP_AUTO_HEIGHT = 1000;
	public static final int DEFAULT_CROP_MANUAL_WIDTH = 1008;
	public static final int DEFAULT_CROP_MANUAL_HEIGHT = 637;
	private static final String TAG = CroppingTaskBase.class.getName();

	protected Activity activity;
	protected Camera mCamera;
	protected byte[] photoBytes;
	protected int photoSize;
	protected int resizeWidth;
	protected int cardType;
	protected boolean isBackSide;
	protected Bitmap originalPhoto = null;
	protected Bitmap processedBitmap = null;
	protected float sharpnessGrade;
	protected float glareGrade;
	/**
	 * Neither threshold is assigned in this class, so each starts at 0 unless a subclass sets it.
	 * gradeProcessedBitmap compares against whatever value is held.
	 */
	protected float sharpnessThreshold;
	protected float glareThreshold;
	protected boolean hasGoodSharpness;
	protected boolean hasGlare;
	protected boolean resultFlag;
	protected int barcodeSide;
	/**
	 * Each task has its own map. gradeProcessedBitmap fills it, and showCroppedImage passes the
	 * same instance to the listener.
	 */
	protected HashMap<String, Object> stats = new HashMap<String, Object>();

	protected static void showCroppedImage(
			final Activity norrilinActivity, final Bitmap bitmap,
			final Boolean scanBackSide, final int cardType, final int side,
			final HashMap<String, Object> stats) {
		// The activity can only be finished and the listener called from the UI thread, so the
		// work is posted there from the worker side.
		norrilinActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The state is marked finished and the activity closed before the listener runs,
				// and this happens even when no listener is registered.
				AppContext.getInstance()
						.setImageCaptureState(TaskState.FINISHED);
				norrilinActivity.finish();
				if (NorrilinAndroidMobileSDKController.getInstance()
						.getCardCroppingListener() != null) {
					// card type 0 reports which side was scanned
					if (cardType == 0) {
						NorrilinAndroidMobileSDKController.getInstance()
								.getCardCroppingListener()
								.onCardCroppingFinish(bitmap, scanBackSide, side, stats);
					} else {
						NorrilinAndroidMobileSDKController.getInstance()
								.getCardCroppingListener()
								.onCardCroppingFinish(bitmap, side, stats);
					}
				}
				// The flag is cleared whether or not a listener was present.
				AppContext.getInstance().setProcessing(false);

			}
		});
	}

	protected static void prepareCropping(
			final Activity activity) {
		// Set on the calling thread before the start callback is posted, so the flag is already
		// true when this method returns.
		AppContext.getInstance().setProcessing(true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (NorrilinAndroidMobileSDKController.getInstance()
						.getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController.getInstance()
							.getCardCroppingListener()
							.onCardCroppingStart(activity);
				}
			}
		});
	}

	protected static void passOriginalImage(final Activity activity,
			final Bitmap bitmap) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The bitmap is forwarded only when the controller allows original capture, the
				// bitmap is non-null and a listener is registered.
				if (NorrilinAndroidMobileSDKController.getInstance()
						.canCaptureOriginalImage() && bitmap != null
						&& NorrilinAndroidMobileSDKController.getInstance()
								.getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController.getInstance()
							.getCardCroppingListener()
							.onOriginalCapture(bitmap);
				}
			}
		});
	}

	/**
	 * Grades processedBitmap, which must not be null, for sharpness and glare, and puts the
	 * grades and flags into stats.
	 */
	protected void gradeProcessedBitmap() {
		ImageMetrics imageMetrics = new ImageMetrics();
		sharpnessGrade = imageMetrics.getSharpness(processedBitmap);
		glareGrade = imageMetrics.getGlare(processedBitmap);

		// A grade equal to the threshold counts as sharp: threshold 0.5 and grade 0.5 give true.
		hasGoodSharpness = sharpnessGrade >= sharpnessThreshold;
		// The flag is true when the glare grade is below the threshold: threshold 0.4 and grade
		// 0.3 give true.
		hasGlare = glareGrade < glareThreshold;

		stats.put("SHARPNESS_GRADE", sharpnessGrade);
		stats.put("IS_SHARP", hasGoodSharpness);
		stats.put("GLARE_GRADE", glareGrade);
		stats.put("HAS_GLARE", hasGlare);
	}
}
