/*
 * Crops a card out of a JPEG photo on a background thread by passing it through a temp file in the
 * app's private directory. doInBackground first writes the bytes with saveBitmap and drops the
 * array. cardCropAndScale then reads the file back, decodes it, lets zcardany detect and crop the
 * card, scales the crop and deletes the file. onPostExecute runs on the UI thread and passes
 * croppedCard, which is null if any step failed, to the finish callback with isBackSide and card
 * type 0. savetodisk is a separate helper that writes a timestamped copy under external storage.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import zallenix.zcard.zcardany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CroppingTaskPDF417 extends CroppingTaskBase {

	private static final String TAG = CroppingTaskPDF417.class.getName();

	public CroppingTaskPDF417(final Activity norrilinActivity,
			final byte[] photo, final int resizeWidth) {
		this.norrilinActivity = norrilinActivity;
		this.photo = photo;
		this.resizeWidth = resizeWidth;
	}

	@Override
	protected void onPreExecute() {
		callCssnCardCroppingListenerOnStart(norrilinActivity);
	}

	@Override
	protected Void doInBackground(final String... params) {
		boolean success = saveBitmap(photo);
		// Once the bytes are on disk the array can be collected while the decode and crop run.
		photo = null;// done with this saved to disk ->

		// After a failed write, any bitmap still on the task is freed and cleared, so the finish
		// callback receives null.
		if (!success) {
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
		callNorrilinCardCroppingListenerOnFinish(norrilinActivity, croppedCard,
				isBackSide, 0);
		// Only the task's reference is cleared; the bitmap itself now belongs to whoever received
		// it in the callback.
		croppedCard = null;
	}

	/**
	 * Creates the folder under the external storage root if it is missing. The file name carries a
	 * timestamp with one-second resolution, so two calls within the same second write to the same
	 * file.
	 */
	private void savetodisk(byte[] jpeg) {
		String externalStoragePath = Environment.getExternalStorageDirectory().toString();
		File folder = new File(externalStoragePath + "/" + TEMP_FOLDER_NAME);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String dateString = dateFormat.format(new Date());
		FileOutputStream fos = null;
		File outputFile = new File(folder.getAbsolutePath() + "/PDF415"
				+ " - " + dateString + ".jpg");

		try {
			fos = new FileOutputStream(outputFile);
			fos.write(jpeg);
			fos.close();
		} catch (IOException e) {
			Log.e("PictureDemo", "Exception in photoCallback", e);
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
	}

	/**
	 * Saves the bitmap to disk
	 * 
	 * @param jpeg
	 *            JPEG image bytes
	 */
	protected boolean saveBitmap(byte[] jpeg) {
		// Becomes true only after write returns. A failed open or write therefore reports false,
		// while an error when closing after a good write still reports true.
		boolean retVal = false;
		System.currentTimeMillis();
		File path = norrilinActivity
				.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File photoFile = new File(path, TEMP_PHOTO_FILENAME);
		// Deleting any file left over from an earlier run means the file holds only this photo's
		// bytes.
		if (photoFile.exists()) {
			photoFile.delete();
		}
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(photoFile);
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
	 * Crops and scales the bitmap
	 * 
	 * @param widthPreferred
	 *            Width of cropped image preference
	 */
	private void cardCropAndScale(final int widthPreferred) {
		System.currentTimeMillis();
		System.gc();
		// Reset first so that an exception, a failed detection or an empty crop all leave
		// croppedCard null for onPostExecute.
		croppedCard = null;

		zcardany zcard = null;
		FileInputStream fis = null;
		File path, imageFile;
		try {
			zcard = new zcardany();
			zcard.create();
			// Passed to crop as the requested height; the real crop size is read afterwards
			// through getCropWidth and getCropHeight.
			int croppedHeight = DEFAULT_CROP_MANUAL_HEIGHT;
			path = norrilinActivity
					.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
			imageFile = new File(path, TEMP_PHOTO_FILENAME);
			try {
				fis = new FileInputStream(imageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// Decodes the JPEG that saveBitmap wrote. If this yields null, getWidth throws, the
			// catch logs it, and croppedCard stays null.
			Bitmap bm = BitmapFactory.decodeStream(fis);
			int width = bm.getWidth();
			int height = bm.getHeight();
			int[] buffer = new int[width * height];
			int[] croppedFrontBuffer = null;
			if (buffer != null) {
				bm.getPixels(buffer, 0, width, 0, 0, width, height);
				// Detection runs on the full row-major ARGB pixel array of the decoded photo.
				int returnCode = zcard.detectBuffer(buffer, width, height);
				// 1 means a card was detected
				if (returnCode == 1) {
					croppedFrontBuffer = zcard.crop(croppedHeight);
					int cropWidth = zcard.getCropWidth();
					int cropHeight = zcard.getCropHeight();
					if (croppedFrontBuffer != null && cropWidth != 0
							&& cropHeight != 0) {
						croppedCard = Bitmap.createBitmap(cropWidth,
								cropHeight, Bitmap.Config.ARGB_8888);
						croppedCard.setPixels(croppedFrontBuffer, 0,
								cropWidth, 0, 0, cropWidth, cropHeight);
					}

					// Scales without filtering and keeps the ratio: a 1200×800 crop with width 600
					// gives aspect 1.5 and height 400. A width of 0 leaves the crop unscaled.
					if (widthPreferred != 0) {
						// keep the aspect ratio of the cropped card
						float aspect = (float) cropWidth
								/ (float) cropHeight;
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
			// The temp file is deleted whatever the outcome, so the photo does not stay on disk
			// after the task.
			try {
				path = norrilinActivity.getDir(TEMP_FOLDER_NAME,
						Context.MODE_PRIVATE);
				imageFile = new File(path, TEMP_PHOTO_FILENAME);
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
