/*
 * Saves a captured photo's JPEG bytes to a private temp file, decodes that file, asks a ZCard
 * instance to find and crop a PDF417 barcode, optionally scales the crop to a requested width and
 * grades it. As an AsyncTask, onPreExecute runs on the UI thread, doInBackground saves, decodes
 * and crops on a worker thread, and onPostExecute delivers the result back on the UI thread. The
 * inherited fields photoBytes, originalPhoto, processedBitmap, stats and resultFlag carry state
 * between these phases. The back flag picks the delivery: false goes through CroppingTaskBase's
 * static helpers, true goes to the BarcodeCroppingListener.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.norrilin.mobilesdk.ErrorType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.PDF417.BarcodeCroppingListener;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.ZCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskPDF417 extends CroppingTaskBase {

    private final static String TAG = CroppingTaskPDF417.class.getName();
    /**
     * When true, prepareCropping is skipped, the original photo is neither recycled nor passed on,
     * and the result goes only to the listener.
     */
    private boolean back = false;
    private BarcodeCroppingListener listener = null;

    /**
     * Front-side form: back is false and there is no listener, so results always reach
     * CroppingTaskBase.showCroppedImage.
     */
    public CroppingTaskPDF417(Activity activity, byte[] photo, int photoSize) {
        this.activity = activity;
        this.back = false;
        this.photoBytes = photo;
        this.photoSize = photoSize;
        this.listener = null;
    }

    /**
     * With back set and a null listener, the cropped result is not delivered anywhere.
     */
    public CroppingTaskPDF417(BarcodeCroppingListener listener, Activity context, boolean back, byte[] photo, int photoSize) {
        this.photoBytes = photo;
        this.activity = context;
        this.back = back;
        this.photoSize = photoSize;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

        // Low memory is only logged; processing still goes ahead.
        if (Utils.getMemoryInfo(activity).lowMemory)
            Log.d("Memory", "low memory to process the image");

        if(!back)
            CroppingTaskBase.prepareCropping(activity);
    }

    @Override
    protected Void doInBackground(String... params) {

        //raise the priority of the current thread
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        //save photo to temp file
        boolean fileSaved = savePhoto(photoBytes);
        // The original is decoded from the in-memory bytes, whether or not the file was saved, so
        // it can be handed on after cropping.
        if(photoBytes != null)
            originalPhoto = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

        //remove the reference to array of bytes
        photoBytes = null;

        // On a failed save, processedBitmap is cleared so onPostExecute delivers null instead of a
        // stale bitmap.
        if(!fileSaved) {
            if(processedBitmap != null) processedBitmap.recycle();
            processedBitmap = null;
            return null;
        } else {
            //process image
            processPhoto(photoSize);
            return null;
        }
    }

    /**
     * Writes the bytes to a fixed file name in the app-private directory, replacing any earlier
     * copy. Returns true only when the write finishes; errors while closing are ignored.
     */
    protected boolean savePhoto(byte[] photo) {
        FileOutputStream fos = null;
        boolean saved = false;
        long startTime = System.currentTimeMillis();

        File directory = activity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
        File file = new File(directory, "NorrilinTempPhoto.jpg");

        //check if image exists, and then delete it!
        if(file.exists())
            file.delete();
        try {
            fos = new FileOutputStream(file);
            fos.write(photo);
            saved = true;
        } catch (IOException e) {
            Utils.logDebug(TAG, "Exception while saving the photo ..");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    fos.flush();
                } catch (IOException e) {
                }
            }
        }

        return saved;
    }

    /**
     * size is the target width in pixels; 0 keeps the crop at the size ZCard returns.
     */
    private void processPhoto(int size) {
        FileInputStream fis = null;
        long startTime = System.currentTimeMillis();
        System.gc();

        // create ZCard
        processedBitmap = null;
        ZCard zcard = null;

        try {

            zcard = new ZCard();

            // create zcard instance
            zcard.create();

            //read the file
            File directory = activity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
            File file = new File(directory, "NorrilinTempPhoto.jpg");

            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // the stream stays null
            }

            // The image is decoded from the saved file because photoBytes was already released in
            // doInBackground.
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // getPixels fills one ARGB int per pixel, row after row, with a stride of width.
            int[] pixels = new int[width * height];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);

            //find PDF417
            if (zcard.detectBuffer(pixels, width, height) == 1)
            {
                //crop PDF417
                final int[] croppingResultPixels = zcard.crop(size);

                int croppedWidth = zcard.getCropWidth();
                int croppedHeight = zcard.getCropHeight();

                // A bitmap is built only when the crop returned pixels and both dimensions are
                // nonzero; otherwise processedBitmap stays null.
                if (croppingResultPixels != null && croppedWidth != 0 && croppedHeight != 0) {

                    processedBitmap = Bitmap.createBitmap(croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);
                    processedBitmap.setPixels(croppingResultPixels, 0, croppedWidth, 0, 0, croppedWidth, croppedHeight);
                }

                //resize the processed photo
                if (size != 0) {
                    // Height keeps the crop's aspect ratio: a 1000x400 crop with size 500 gives
                    // ratio 2.5 and a 500x200 result.
                    float currentWidth = croppedWidth;
                    float currentHeight = croppedHeight;
                    float aspectRatio = currentWidth / currentHeight;
                    int heightResize = (int) (((float) size) / aspectRatio);
                    processedBitmap = Bitmap.createScaledBitmap(processedBitmap, size, heightResize, false);
                }
            }

            // Grading runs only when a crop exists.
            if(processedBitmap != null) {
                //grade it for sharpness and glare ...
                gradeProcessedBitmap();
            }
        }
        catch (OutOfMemoryError e) {
            // Running out of memory is reported to the controller's error listener as
            // unable-to-crop, if one is registered; other exceptions are only logged.
            if(NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener() != null)
                NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener().didFailWithError(ErrorType.NorrilinErrorUnableToCrop, e.getLocalizedMessage());
        }
        catch (Exception e) {
            Utils.logDebug(TAG, e.getMessage());
        }
        finally {
            // The temp file is deleted here whether cropping succeeded or failed.
            try {
                //delete the file
                File directory = activity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
                File file = new File(directory, "NorrilinTempPhoto.jpg");
                file.delete();

                if(fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }

        //release zcard
        if(zcard != null)
            zcard.release();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        //rotate the image on the Nexus 5X
        if (processedBitmap != null) {
            // Rotation is applied only on the device model named here and only when barcodeSide is
            // not 2.
            if(Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                if(this.barcodeSide != 2) {
                    int degrees = 90;

                    WindowManager windowManager = (WindowManager) activity.getSystemService(Context
                            .WINDOW_SERVICE);
                    // Display rotation maps 0 to 180, 90 to 270 and 180 to 0 degrees; 270 keeps
                    // the default of 90.
                    switch (windowManager.getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 270;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 0;
                            break;
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    // A rotation of 90 or 270 degrees swaps width and height; true turns on bitmap
                    // filtering.
                    processedBitmap = Bitmap.createBitmap(processedBitmap, 0, 0,
                            processedBitmap.getWidth(), processedBitmap.getHeight(),
                            matrix, true);
                }
            }
        }

        if (!back) {
            //recycle the original photo
            if (!NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage())
                if (originalPhoto != null) {
                    // Unless the controller allows capturing the original image, it is recycled
                    // here, and passOriginalImage then receives null.
                    originalPhoto.recycle();
                    originalPhoto = null;
                }

            //pass the cropped image on
            CroppingTaskBase.showCroppedImage(activity, processedBitmap, Boolean.valueOf(resultFlag), 0, 0, stats);
            CroppingTaskBase.passOriginalImage(activity, originalPhoto);

            // Only the local reference is dropped, after the bitmap has been handed on.
            originalPhoto = null;
        } else {
            if (listener != null)
                listener.onCroppingBarcodeSideFinished(processedBitmap, stats);
        }

        // Clears the task's reference after delivery so the task no longer holds the bitmap.
        processedBitmap = null;
    }
}
