/*
 * Holds the SDK's error codes as int constants, for comparison with == or in switch statements.
 */
package com.norrilin.mobilesdk;

/**
 * Integer error codes. They are not contiguous: 15 is unassigned and NorrilinNoneError is 200, so do
 * not use them as array indexes.
 */
public class ErrorType
{
    /**
     * Codes start at 0, so zero means this failure, not success; NorrilinNoneError is the no-error
     * value.
     */
    public static final int NorrilinErrorCouldNotReachServer  = 0;

    public static final int NorrilinErrorUnableToAuthenticate = 1;

    public static final int NorrilinErrorUnableToProcess 		= 2;

    public static final int NorrilinErrorInternalServerError 	= 3;

    public static final int NorrilinErrorUnknown 		        = 4;

    public static final int NorrilinErrorTimedOut 		    = 5;

    public static final int NorrilinErrorAutoDetectState 		= 6;

    public static final int NorrilinErrorWebResponse 		    = 7;

    public static final int NorrilinErrorUnableToCrop 		= 8;

    public static final int NorrilinErrorInvalidLicenseKey    = 9;

    public static final int NorrilinErrorInactiveLicenseKey   = 10;

    public static final int NorrilinErrorAccountDisabled      = 11;

    public static final int NorrilinErrorOnActiveLicenseKey   = 12;

    public static final int NorrilinErrorValidatingLicensekey = 13;

    public static final int NorrilinErrorCameraUnauthorized = 14;

    public static final int NorrilinErrorIncorrectDocumentScanned = 16;

    /**
     * These are compile-time constants, so callers' compiled code carries the literal values;
     * renumbering one means recompiling the code that uses it.
     */
    public static final int NorrilinNoneError 		        = 200;
}
