/*
 * Static helpers for network checks, device and model detection from Build fields, Camera2
 * capability probing, memory info, and a shared store of drawables. The drawable fields are
 * process-wide state set and read through paired setters and getters. Most device checks compare
 * Build.MODEL, Build.MANUFACTURER or Build.DEVICE against fixed names.
 */
package com.norrilin.mobilesdk.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class Utils {
    /**
     * Shared by all callers; each getter returns whatever its setter last stored, or null if that
     * setter has not been called.
     */
    private static Drawable drawablePDF417;
    private static Drawable drawableFlashlightOn;
    private static Drawable drawableFlashlightOff;

    private static final List<String> blockedModels = Arrays.asList("GT-I9300");
    private static final List<String> allowedModels = Arrays.asList();

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as unavailable; a connection still being set up counts
        // as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void logDebug(String tag, String message) {}

    public static Drawable getDrawablePDF417() {
        return drawablePDF417;
    }

    public static void setDrawablePDF417(Drawable drawablePDF417) {
        Utils.drawablePDF417 = drawablePDF417;
    }

    public static Drawable getDrawableFlashlightOn() {
        return drawableFlashlightOn;
    }

    public static void setDrawableFlashlightOn(Drawable drawableFlashlightOn) {
        Utils.drawableFlashlightOn = drawableFlashlightOn;
    }

    public static Drawable getDrawableFlashlightOff() {
        return drawableFlashlightOff;
    }

    public static void setDrawableFlashlightOff(Drawable drawableFlashlightOff) {
        Utils.drawableFlashlightOff = drawableFlashlightOff;
    }

    /**
     * True only on Android M or later when a front-facing camera reports the FULL Camera2 hardware
     * level; a few Nexus models are decided by name before any camera is queried.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Boolean supportFrontCamera2(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Build.MODEL.equals("Nexus 9") || Build.MODEL.equals("Nexus 5X"))
                return false;

            if (Build.MODEL.equals("Nexus 6P"))
                return true;

            CameraManager manager =
                    (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

            try {

                // Returns at the first front camera with FULL level; other levels are only logged,
                // and the loop goes on to any further camera.
                for (final String cameraId : manager.getCameraIdList()) {

                    CameraCharacteristics characteristics
                            = manager.getCameraCharacteristics(cameraId);

                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                            return true;
                        } else {
                            logDebug("Img", "INFO_SUPPORTED_HARDWARE_LEVEL " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                        }
                    }
                }
            } catch (CameraAccessException e) {
            }
        } else {
            return false;
        }

        // Reached when no front camera qualifies or when reading the camera list threw
        // CameraAccessException.
        return false;
    }

    /**
     * Matches SM-G935 or SM-G930 models whose next character marks a variant; for example
     * "SM-G930A" and "SM-G935R4" return true, while "SM-G930F" returns false.
     */
    public static boolean isGalaxyS7Variant() {
        String model = Build.MODEL;
        if (model != null) {
            // Trimming and uppercasing lets padded or lowercase model strings match the uppercase
            // prefixes.
            model = model.trim().toUpperCase();
            if (!model.equalsIgnoreCase("") && (model.contains("SM-G935") || model.contains("SM-G930"))) {
                if (model.indexOf("SM-G935") != -1) {
                    return matchesModelSuffix(model, "SM-G935");
                } else if (model.indexOf("SM-G930") != -1) {
                    return matchesModelSuffix(model, "SM-G930");
                }
            }
        }
        return false;
    }

    public static boolean isNexusTablet() {
        if(Build.MODEL.equalsIgnoreCase("Nexus 9") || Build.MODEL.equalsIgnoreCase("Nexus 10")){
            return true;
        }
        return false;
    }

    public static boolean isSpecialDevice () {
        return isElephone() || isSonyXperia();
    }

    public static boolean isElephone(){
        if(Build.MANUFACTURER.equalsIgnoreCase("Elephone")){
            return true;
        }
        return false;
    }

    public static boolean isNexus6(){
        if(Build.MANUFACTURER.equalsIgnoreCase("motorola")  && Build.DEVICE.equalsIgnoreCase("shamu")){
            return true;
        }
        return false;
    }

    public static boolean isSonyXperia() {
        // Lowercasing makes the match case-insensitive: the manufacturer must contain sony, and
        // either the device or the model must contain xperia.
        if (Build.MANUFACTURER.toLowerCase().contains("sony")
                && (Build.DEVICE.toLowerCase().contains("xperia") ||
                Build.MODEL.toLowerCase().contains("xperia"))) {
            return true;
        }
        return false;
    }

    /**
     * Reads the character right after the last occurrence of suffix: A, P or V match, and R
     * matches only when followed by 4. For "SM-G935V", start is 7 and the character is V; for a
     * bare "SM-G935", start equals the length, so nothing is read and the result is false.
     */
    private static boolean matchesModelSuffix(String model, String suffix) {
        int start=model.lastIndexOf(suffix)+suffix.length();
        if (model.length()>start) {
            String c = model.substring(start,start+1);
            if (c.equalsIgnoreCase("A") || c.equalsIgnoreCase("P") || c.equalsIgnoreCase("V")) {
                return true;
            }
            // The length check keeps substring from running past the end of a model that ends in
            // R.
            if (c.equalsIgnoreCase("R") && model.length()>start+1 && model.substring(start,start+2).equalsIgnoreCase("R4")) {
                return true;
            }
        }
        return false;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A fresh MemoryInfo is filled by the system call, so each call returns a new snapshot.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
