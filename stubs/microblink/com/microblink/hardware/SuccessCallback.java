// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.hardware;

public interface SuccessCallback {
    void onOperationDone(boolean success);
}
