/*
 * Turns a pixel array that a ZPassport instance has already cropped into a Bitmap on a background
 * thread, then hands it to the finish callback. AsyncTask first runs onPreExecute on the UI thread
 * to fire the start callback. It then runs processCapturedImage on a worker thread, and finally
 * onPostExecute back on the UI thread. That last step reports croppedCard as a front side,
 * together with the stored card type.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.ZPassport;

import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskAuto extends CroppingTaskBase {
	/**
	 * Holds row-major ARGB pixels and must contain at least getCropWidth() × getCropHeight()
	 * entries, as read from m_zcard.
	 */
	private int[] croppedImage;
	private ZPassport m_zcard;

	private static final String TAG = CroppingTaskAuto.class.getName();

	protected Activity cssnActivity;
	
	private int resizeHeight;

	public CroppingTaskAuto(final Activity cssnActivity,
			final ZPassport zcard, final int[] croppedImage,
			final int widthPreferred, final int  heightPreferred, int cardType) {
		this.cssnActivity = cssnActivity;
		this.m_zcard = zcard;
		this.croppedImage = croppedImage;
		this.resizeWidth = widthPreferred;
		this.resizeHeight = heightPreferred;
		this.cardType = cardType;

	}

	@Override
	protected void onPreExecute() {
		callCssnCardCroppingListenerOnStart(cssnActivity);
	}

	@Override
	protected Void doInBackground(final String... params) {
		processCapturedImage(croppedImage, resizeWidth, resizeHeight);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		callNorrilinCardCroppingListenerOnFinish(cssnActivity, croppedCard, false, cardType);
		// Only the task's reference is dropped; the bitmap is not recycled, so the listener that
		// received it owns it from here.
		croppedCard = null;
	}

	private void processCapturedImage(final int[] croppedImage, final int widthPreferred, final int  heightPreferred) {

		FileOutputStream pictureStream = null;
		Utils.appendLog("Cropping TaskAuto", "processCapturedImage(int[] "
				+ croppedImage + ", int " + widthPreferred + ")");
		try {
			int cropWidth = m_zcard.getCropWidth();
			int cropHeight = m_zcard.getCropHeight();

			Utils.appendLog("Cropping TaskAuto",
					"processCapturedImage width " + cropWidth);
			Bitmap bitmap = Bitmap.createBitmap(cropWidth, cropHeight,
					Bitmap.Config.ARGB_8888);

			// A stride of cropWidth reads the array row by row with no padding. A shorter array
			// throws, the catch logs it, and croppedCard is left unassigned.
			bitmap.setPixels(croppedImage, 0, cropWidth, 0, 0, cropWidth,
					cropHeight);
			// A width of 0 keeps the crop at native size. Otherwise the height follows the crop's
			// ratio: a 1000×637 crop with width 600 gives aspect ≈1.57, and height (int)382.2 =
			// 382.
			if (widthPreferred != 0) {
				// keep the aspect ratio of the cropped card
				float aspect = (float) cropWidth / (float) cropHeight;
				int width = widthPreferred;
				int height = (int) (width / aspect);
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			croppedCard = bitmap;
			Utils.appendLog("Cropping TaskAuto", "croppedCard ");

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				if (pictureStream != null) {
					pictureStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
}
