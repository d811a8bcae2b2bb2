/*
 * Common type that WebServiceListener.processImageServiceCompleted receives, whatever kind of card
 * the SDK built.
 */
package com.norrilin.mobilesdk;

/**
 * Base of every processed card. The location test results are set by the controller's
 * checkCardLocation: 1 match, 0 mismatch, 2 not tested.
 */
public abstract class Card {

    public int idLocationZipcodeTestResult;
    public int idLocationCityTestResult;
    public int idLocationStateTestResult;
    public int idLocationCountryTestResult;

    public abstract boolean isEmpty();
}
