// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.recognizers;

public abstract class BaseRecognitionResult {
}
