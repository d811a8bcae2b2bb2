// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.view.viewfinder.quadview;

import com.microblink.detectors.quad.QuadDetectorResult;

// draws nothing: no camera preview runs here
public class QuadViewManager {
    public void animateQuadToDefaultPosition() {
    }

    public void animateQuadToDetectionPosition(QuadDetectorResult result) {
    }
}
