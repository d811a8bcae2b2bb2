/*
 * Integer codes 0 to 4 for the supported document kinds.
 */
package com.norrilin.mobilesdk;

public class CardType {

    public static final int DRIVERS_LICENSE = 0;
    public static final int MEDICAL_INSURANCE = 1;
    public static final int PASSPORT = 2;
    public static final int FACIAL_RECOGNITION = 3;
    public static final int AUTO = 4;
}
