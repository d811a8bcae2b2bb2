// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.view.recognition;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.microblink.hardware.SuccessCallback;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

// No licence key exists here, so every key is refused and the view never scans.
public class RecognizerView extends ViewGroup {
    public RecognizerView(Context context) {
        super(context);
    }

    public void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("Invalid licence key");
    }

    public void setForceUseLegacyCamera(boolean force) {}

    public void setRecognitionSettings(RecognitionSettings settings) {}

    public void setScanResultListener(ScanResultListener listener) {}

    public void setCameraEventsListener(CameraEventsListener listener) {}

    public void setMetadataListener(MetadataListener listener, MetadataSettings settings) {}

    public void setAnimateRotation(boolean animate) {}

    public void setAspectMode(CameraAspectMode aspectMode) {}

    public void create() {}

    public void start() {}

    public void resume() {}

    public void pause() {}

    public void stop() {}

    public void destroy() {}

    public void changeConfiguration(Configuration newConfig) {}

    public void addChildView(View view, boolean rotatable) {
        addView(view);
    }

    /**
     * Always false here, whatever the camera; the library's view reports whether its camera has a
     * torch.
     */
    public boolean isCameraTorchSupported() {
        return false;
    }

    public void setTorchState(boolean on, SuccessCallback callback) {
        // The callback runs at once with false and no torch is switched.
        callback.onOperationDone(false);
    }

    public void pauseScanning() {}

    public void resumeScanning(boolean resetState) {}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
