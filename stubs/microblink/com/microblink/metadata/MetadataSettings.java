// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.metadata;

// The refused view never scans, so the settings are taken and not kept.
public class MetadataSettings {
    public void setDetectionMetadataAllowed(boolean allowed) {}

    public void setImageMetadataSettings(ImageMetadataSettings settings) {}

    public static class ImageMetadataSettings {
        public void setSuccessfulScanFrameEnabled(boolean enabled) {}

        public void setCurrentVideoFrameEnabled(boolean enabled) {}
    }
}
