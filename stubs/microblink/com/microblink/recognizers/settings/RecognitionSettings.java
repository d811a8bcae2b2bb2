// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.recognizers.settings;

// The refused view never scans, so the settings are taken and not kept.
public class RecognitionSettings {
    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettingsArray) {}
}
