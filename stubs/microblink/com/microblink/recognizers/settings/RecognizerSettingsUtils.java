// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.recognizers.settings;

public class RecognizerSettingsUtils {
    // no recognizer here requires autofocus
    public static RecognizerSettings[] filterOutRecognizersThatRequireAutofocus(RecognizerSettings[] settings) {
        return settings;
    }
}
