/*
 * Bitmap helpers for rotating images, writing a density into JPEG data and decoding camera frames.
 * decodeBitmap treats a zero width or height as an encoded image for BitmapFactory. Otherwise it
 * converts an NV21 frame with a RenderScript YUV-to-RGB intrinsic when the SDK context exists, or
 * with Converter when it does not, and falls back to BitmapFactory when that yields null. The
 * RenderScript instance is created once and cached in a static field. The script and allocations
 * are rebuilt on every decode and kept in static fields shared by all callers.
 */
package com.norrilin.mobilesdk.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import zallenix.zcard.Converter;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

public class ImageProcessing {

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private static RenderScript renderScript;
    private static ScriptIntrinsicYuvToRGB yuvToRgbScript;

    private static Type.Builder inputTypeBuilder;

    private static Type.Builder rgbaTypeBuilder;
    private static Allocation inputAllocation;
    private static Allocation outputAllocation;

    /**
     * Returns the cached instance even when context is null. A null context or a failed creation
     * returns null without caching anything, so a later call tries again.
     */
    private static RenderScript getRenderScript(Context context) {
        if (renderScript != null) {
            return renderScript;
        }
        if (context == null) {
            return null;
        }
        try {
            renderScript = RenderScript.create(context);
        } catch (Exception e) {
            return null;
        }
        return renderScript;
    }

    private static ScriptIntrinsicYuvToRGB createYuvToRgbScript() {
        try {
            if(renderScript == null) return null;
            // Returns null when no RenderScript exists yet or creation fails. The script outputs
            // four-byte pixels.
            return ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        } catch (Exception e) {
            return null;
        }
    }

    private static Allocation createInputAllocation() {
        try {
            // inputTypeBuilder must be set before this call, because the allocation type comes
            // from it.
            return Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
        } catch (Exception e) {
            return null;
        }
    }


    public static Bitmap rotateBitmap(Bitmap bmp, float rotationAngle) {
        // Build the rotation matrix and create a rotated copy of the bitmap
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);

        // The result is a new filtered bitmap sized to the rotated bounds: 90 degrees on 400 by
        // 300 gives 300 by 400.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    public static Bitmap setJpegDensity(Bitmap bmp, int cardType) {
        if (null != bmp) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            // At least eighteen bytes are needed so that indexes 13 to 17 exist.
            if(null != byteArray && byteArray.length > 17) {
                int resolution = NorrilinAndroidMobileSDKController.getInstance().getWidth();
                // Density stays 300 unless the card type and the controller width match one of the
                // cases below.
                int density = 300;

                if(cardType == CardType.DRIVERS_LICENSE) {
                    if(resolution == 1250) {
                        density = 370;
                    }else if(resolution == 2024){
                        density = 600;
                    }
                }else if(cardType == CardType.MEDICAL_INSURANCE){
                    if(resolution == 1500) {
                        density = 444;
                    }
                }
                else if(cardType == CardType.PASSPORT){
                    if(resolution == 1478) {
                        density = 300;
                    }
                }

                // patch the JFIF header: density units (dpi), then X and Y density
                byteArray[13] = 1;
                // Each value is written high byte first, so 370 becomes 0x01 then 0x72.
                byteArray[14] = (byte)(density >> 8);
                byteArray[15] = (byte)(density & 0xFF);
                byteArray[16] = (byte)(density >> 8);
                byteArray[17] = (byte)(density & 0xFF);
            }
            // The patched bytes are decoded into a new bitmap, while a null bmp is returned as
            // given.
            return BitmapFactory.decodeByteArray(byteArray,0,byteArray.length);

        }
        return bmp;
    }

    public static Bitmap decodeBitmap(byte[] imageData, int width, int height) {
        Bitmap preview = null;
        if(width == 0 || height == 0){
            // A zero width or height means imageData is an encoded image rather than a raw frame.
            preview = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        else {
            if (NorrilinAndroidMobileSDKController.getSdkContext() == null) {
                preview = Converter.nv21ToBitmap(imageData, width, height);
            } else {
                preview = decodeWithRenderScript(imageData, NorrilinAndroidMobileSDKController.getSdkContext(), width, height);
            }
            if(preview == null) {
                preview = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
        }
        return preview;
    }

    public static Bitmap decodeWithRenderScript(byte[] data, Context context, int width, int height) {
        Bitmap bitmap = null;

        if (null != data && data.length > 0) {

            // Null or empty data, or no RenderScript, returns null, which sends decodeBitmap on to
            // BitmapFactory.
            renderScript = getRenderScript(context);


            if (renderScript != null) {

                yuvToRgbScript = createYuvToRgbScript();
                // The input is a one-dimensional byte allocation of data.length, built before
                // createInputAllocation reads the builder. The output is width by height RGBA.
                inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
                inputAllocation = createInputAllocation();
                rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height);
                outputAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                inputAllocation.copyFrom(data);
                yuvToRgbScript.setInput(inputAllocation);
                // forEach converts into every output cell, and copyTo then fills a bitmap of the
                // same size.
                yuvToRgbScript.forEach(outputAllocation);

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                outputAllocation.copyTo(bitmap);
            }
        }
        return bitmap;
    }


}
