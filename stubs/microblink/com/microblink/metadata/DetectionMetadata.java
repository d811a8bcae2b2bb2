// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.metadata;

import com.microblink.detectors.DetectorResult;

public class DetectionMetadata extends Metadata {
    // no detector runs here
    public DetectorResult getDetectionResult() {
        return null;
    }
}
