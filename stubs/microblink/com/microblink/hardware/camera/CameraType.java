// Plain stand-in for the commercial barcode-scanner SDK (com.microblink), which cannot be had here.
package com.microblink.hardware.camera;

public enum CameraType {
    CAMERA_BACKFACE
}
