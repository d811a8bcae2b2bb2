package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.util.Log;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.ImageProcessing;

import zallenix.zcard.ZCard;

/**
 * Decodes the picture (NV21 through ImageProcessing, any other format as JPEG), and detects and
 * crops the card with ZCard. It then scales the result to the requested width and grades it for
 * sharpness and glare.
 */
public class CroppingTaskManual extends CroppingTaskBase {

	private static final String TAG = CroppingTaskManual.class.getName();
	private int width;
	private int height;
	private int format;

	public CroppingTaskManual(final Activity norrilinActivity,
			final byte[] photo, final int resizeWidth, final int width,
			final int height, final int cardType, final boolean isFront,
			final int format) {
		this.activity = norrilinActivity;
		this.photoBytes = photo;
		this.resizeWidth = resizeWidth;
		this.width = width;
		this.height = height;
		this.cardType = cardType;
		this.isBackSide = !isFront;
		this.format = format;
	}

	@Override
	protected void onPreExecute() {
		prepareCropping(activity);
	}

	@Override
	protected Void doInBackground(final String... params) {
		// If the decode fails, no crop runs and the listener receives a null bitmap.
		if (format == ImageFormat.NV21) {
			originalPhoto = ImageProcessing.decodeBitmap(photoBytes, width, height);
		} else {
			originalPhoto = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
		}
		photoBytes = null;// done with this decoded ->
		
		if (originalPhoto == null){
			return null;
		}

		cardCropAndScale(resizeWidth);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The original photo is kept only when the controller is set to capture it.
		if (!NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage()
				&& originalPhoto != null) {
			originalPhoto.recycle();
			originalPhoto = null;
		}
		showCroppedImage(activity, processedBitmap, isBackSide, cardType, isBackSide ? 1 : 0, stats);
		passOriginalImage(activity, originalPhoto);
		originalPhoto = null;
		processedBitmap = null;
		
	}

	/**
	 * Crops the decoded photo to the detected card and scales it
	 * 
	 * @param widthPreferred
	 *            Width of cropped image preference
	 */
	private void cardCropAndScale(final int widthPreferred) {
		System.currentTimeMillis();
		System.gc();
		processedBitmap = null;

		ZCard zcard = null;
		try {
			zcard = new ZCard();
			zcard.create();
			// The crop height is always the manual default of 637, whatever resizeWidth is.
			int croppedHeight = DEFAULT_CROP_MANUAL_HEIGHT;
			Bitmap bm = originalPhoto;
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
					int cropWidth = zcard.getCropWidth();
					int cropHeight = zcard.getCropHeight();
					if (croppedFrontBuffer != null && cropWidth != 0
							&& cropHeight != 0) {
						processedBitmap = Bitmap.createBitmap(cropWidth,
								cropHeight, Bitmap.Config.ARGB_8888);
						processedBitmap.setPixels(croppedFrontBuffer, 0,
								cropWidth, 0, 0, cropWidth, cropHeight);
					}

					// Example: a 1008 by 637 crop with widthPreferred 1478 gives aspect about
					// 1.582 and height 934. A zero width keeps the native crop size.
					if (widthPreferred != 0) {
						// keep the aspect ratio of the cropped card
						float aspect = (float) cropWidth
								/ (float) cropHeight;
						int preferredWidth = widthPreferred;
						int preferredHeight = (int) (preferredWidth / aspect);
						processedBitmap = Bitmap.createScaledBitmap(processedBitmap,
								preferredWidth, preferredHeight, false);
					}
				}
			}

			if (processedBitmap != null) {
				gradeProcessedBitmap();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		zcard.release();
		zcard = null;
	}
}
