/*
 * Answers to the licence check and to callProcessImageServices; the example host chains its jobs
 * on both.
 */
package com.norrilin.mobilesdk;

public interface WebServiceListener {
    public void validateLicenseKeyCompleted(LicenseDetails details);

    public void processImageServiceCompleted(Card card);
}
