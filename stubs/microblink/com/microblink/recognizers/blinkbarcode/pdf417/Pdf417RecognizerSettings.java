// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.settings.RecognizerSettings;

// The refused view never scans, so the settings are taken and not kept.
public class Pdf417RecognizerSettings extends RecognizerSettings {
    public void setInverseScanning(boolean inverseScanning) {}

    public void setUncertainScanning(boolean uncertainScanning) {}

    public void setNullQuietZoneAllowed(boolean nullQuietZoneAllowed) {}
}
