// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.view.viewfinder.quadview;

import com.microblink.view.recognition.RecognizerView;

public class QuadViewManagerFactory {
    public static QuadViewManager createQuadViewFromPreset(RecognizerView recognizerView, QuadViewPreset preset) {
        return new QuadViewManager();
    }
}
