// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.metadata;

public class MetadataSettings {
    private boolean detectionMetadataAllowed;
    private ImageMetadataSettings imageMetadataSettings;

    public void setDetectionMetadataAllowed(boolean allowed) {
        this.detectionMetadataAllowed = allowed;
    }

    public void setImageMetadataSettings(ImageMetadataSettings settings) {
        this.imageMetadataSettings = settings;
    }

    public static class ImageMetadataSettings {
        private boolean successfulScanFrameEnabled;
        private boolean currentVideoFrameEnabled;

        public void setSuccessfulScanFrameEnabled(boolean enabled) {
            this.successfulScanFrameEnabled = enabled;
        }

        public void setCurrentVideoFrameEnabled(boolean enabled) {
            this.currentVideoFrameEnabled = enabled;
        }
    }
}
