// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.detectors.quad;

import com.microblink.detectors.DetectorResult;

public class QuadDetectorResult extends DetectorResult {
}
