// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.recognizers.settings;

// Serializable so an array of settings can travel in an Intent extra.
public abstract class RecognizerSettings implements java.io.Serializable {
}
