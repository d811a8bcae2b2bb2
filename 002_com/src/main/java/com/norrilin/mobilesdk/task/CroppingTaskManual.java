package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;

import zallenix.zcard.zcardany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the camera JPEG to a private temp file, decodes it, and detects and crops the card with
 * zcardany. It then scales the result to the requested width.
 */
public class CroppingTaskManual extends CroppingTaskBase {

	private static final String TAG = CroppingTaskManual.class.getName();

	public CroppingTaskManual(final Activity norrilinActivity,
			final Camera mCamera, final byte[] photo,
			final int resizeWidth, final int cardType, final boolean isBacksideScan) {
		this.norrilinActivity = norrilinActivity;
		this.mCamera = mCamera;
		this.photo = photo;
		this.resizeWidth = resizeWidth;
		this.cardType = cardType;
		this.isBackSide = isBacksideScan;
	}

	@Override
	protected void onPreExecute() {
		mCamera.stopPreview();
		callCssnCardCroppingListenerOnStart(norrilinActivity);
	}

	@Override
	protected Void doInBackground(final String... duration) {
		// If the write fails, no crop runs and the listener receives a null bitmap.
		boolean success = saveBitmap(photo);
		photo = null;// done with this saved to disk ->
		
		if (!success){
			if (croppedCard != null) {
				croppedCard.recycle();
			}
			croppedCard = null;
			return null;
		}

		cardCropAndScale(resizeWidth);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		callNorrilinCardCroppingListenerOnFinish(norrilinActivity, croppedCard, isBackSide, cardType);
		croppedCard = null;
		
	}

	/**
	 * Saves the Bitmap
	 * 
	 * @param jpeg
	 *            JPEG image
	 */
	protected boolean saveBitmap(byte[] jpeg) {
		boolean retVal = false;
		System.currentTimeMillis();
		File path = norrilinActivity.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File photo = new File(path, TEMP_PHOTO_FILENAME);
		// Every task uses the same fixed file name, so a file left by an earlier run is removed
		// first.
		if (photo.exists()) {
			photo.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(photo);
			fos.write(jpeg);

			retVal = true;

		} catch (IOException e) {
			Log.e(TAG, "Exception while saving the photo ..", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Crops the saved photo to the detected card and scales it
	 * 
	 * @param widthPreferred
	 *            Width of cropped image preference
	 */
	private void cardCropAndScale(final int widthPreferred) {
		System.currentTimeMillis();
		System.gc();
		croppedCard = null;

		zcardany zcard = null;
		FileInputStream fis = null;
		File path, imageFile;
		try {
			zcard = new zcardany();
			zcard.create();
			// The crop height is always the manual default of 637, whatever resizeWidth is.
			int croppedHeight = DEFAULT_CROP_MANUAL_HEIGHT;
			path = norrilinActivity.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
			imageFile = new File(path, TEMP_PHOTO_FILENAME);
			try {
				fis = new FileInputStream(imageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bm = BitmapFactory.decodeStream(fis);
			int width = bm.getWidth();
			int height = bm.getHeight();
			// One ARGB int per pixel. A 4000 by 3000 photo needs 12 million ints, about 48 MB.
			int[] buffer = new int[width * height];
			int[] croppedFrontBuffer = null;
			if (buffer != null) {
				bm.getPixels(buffer, 0, width, 0, 0, width, height);
				int returnCode = zcard.detectBuffer(buffer, width, height);
				// 1 means a card was detected
				if (returnCode == 1) {
					croppedFrontBuffer = zcard.crop(croppedHeight);
					int mPhotoWidth = zcard.getCropWidth();
					int mPhotoHeight = zcard.getCropHeight();
					if (croppedFrontBuffer != null && mPhotoWidth != 0
							&& mPhotoHeight != 0) {
						croppedCard = Bitmap.createBitmap(mPhotoWidth,
								mPhotoHeight, Bitmap.Config.ARGB_8888);
						croppedCard.setPixels(croppedFrontBuffer, 0,
								mPhotoWidth, 0, 0, mPhotoWidth, mPhotoHeight);
					}

					// Example: a 1008 by 637 crop with widthPreferred 1478 gives aspect about
					// 1.582 and height 934. A zero width keeps the native crop size.
					if (widthPreferred != 0) {
						// keep the aspect ratio of the cropped card
						float aspect = (float) mPhotoWidth
								/ (float) mPhotoHeight;
						int preferredWidth = widthPreferred;
						int preferredHeight = (int) (preferredWidth / aspect);
						croppedCard = Bitmap.createScaledBitmap(croppedCard,
								preferredWidth, preferredHeight, false);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				path = norrilinActivity.getDir(TEMP_FOLDER_NAME,
						Context.MODE_PRIVATE);
				imageFile = new File(path, TEMP_PHOTO_FILENAME);
				// The temp file is deleted on every path, whether the crop succeeded or failed.
				imageFile.delete();
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		zcard.release();
		zcard = null;
	}
}
