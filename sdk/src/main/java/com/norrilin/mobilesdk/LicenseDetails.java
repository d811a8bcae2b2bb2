/*
 * Holds a licence key's entitlement flags and account or response strings as a plain mutable
 * object with one getter and one setter per field, plus a nested Factory whose copy method
 * duplicates it. Nothing here fills the fields from a response; values come only through the
 * setters or a copy. Until set, every boolean is false and every String is null. Factory.copy
 * handles a null source and otherwise returns a separate object whose fields equal the source's at
 * the time of the call, so later setter calls on either object leave the other unchanged.
 */
package com.norrilin.mobilesdk;

/**
 * There is no explicit constructor, so new LicenseDetails() yields the all-false, all-null state
 * that Factory.copy then overwrites.
 */
public class LicenseDetails
{
    private boolean licenseKeyActivated;

    private boolean assureIDAllowed;

    /**
     * Facial Recognition Service
     */
    private boolean facialAllowed;

    private boolean addressVerification;

    private boolean barcodeAllowed;

    /**
     * This and the other Processes strings are stored exactly as set; this class neither parses
     * nor checks them.
     */
    private String barcodeProcesses;

    private String companyName;

    private String customerName;

    private boolean driversLicenseAllowed;

    private String driversLicenseProcesses;

    private String email;

    private boolean insuranceAllowed;

    private String insuranceProcesses;

    private boolean passportAllowed;

    private String passportProcesses;

    /**
     * The authorization and web response codes are kept as Strings, so compare them as text, not
     * as numbers.
     */
    private String responseCodeAuthorization;

    private String responseMessageAuthorization;

    private String softwareProvider;

    private String webResponseCode;

    private String webResponseDescription;

    /**
     * Declared last but copied first in Factory.copy. The order there does not matter, since each
     * assignment is independent of the others.
     */
    private boolean accountStatus;

    /**
     * Unlike the other boolean getters, this one has no is prefix, so JavaBeans introspection will
     * not find it as the getter for accountStatus.
     */
    public boolean accountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(boolean accountStatus) {
        this.accountStatus = accountStatus;
    }

    public boolean isAddressVerification() {
        return addressVerification;
    }

    public void setAddressVerification(boolean addressVerification) {
        this.addressVerification = addressVerification;
    }

    public boolean isBarcodeAllowed() {
        return barcodeAllowed;
    }

    public void setBarcodeAllowed(boolean barcodeAllowed) {
        this.barcodeAllowed = barcodeAllowed;
    }

    public String getBarcodeProcesses() {
        return barcodeProcesses;
    }

    public void setBarcodeProcesses(String barcodeProcesses) {
        this.barcodeProcesses = barcodeProcesses;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public boolean isDriversLicenseAllowed() {
        return driversLicenseAllowed;
    }

    public void setDriversLicenseAllowed(boolean driversLicenseAllowed) {
        this.driversLicenseAllowed = driversLicenseAllowed;
    }

    public String getDriversLicenseProcesses() {
        return driversLicenseProcesses;
    }

    public void setDriversLicenseProcesses(String driversLicenseProcesses) {
        this.driversLicenseProcesses = driversLicenseProcesses;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInsuranceAllowed() {
        return insuranceAllowed;
    }

    public void setInsuranceAllowed(boolean insuranceAllowed) {
        this.insuranceAllowed = insuranceAllowed;
    }

    public String getInsuranceProcesses() {
        return insuranceProcesses;
    }

    public void setInsuranceProcesses(String insuranceProcesses) {
        this.insuranceProcesses = insuranceProcesses;
    }

    public boolean isLicenseKeyActivated() {
        return licenseKeyActivated;
    }

    public void setLicenseKeyActivated(boolean licenseKeyActivated) {
        this.licenseKeyActivated = licenseKeyActivated;
    }

    public boolean isPassportAllowed() {
        return passportAllowed;
    }

    public void setPassportAllowed(boolean passportAllowed) {
        this.passportAllowed = passportAllowed;
    }

    public String getPassportProcesses() {
        return passportProcesses;
    }

    public void setPassportProcesses(String passportProcesses) {
        this.passportProcesses = passportProcesses;
    }

    public String getResponseCodeAuthorization() {
        return responseCodeAuthorization;
    }

    public void setResponseCodeAuthorization(String responseCodeAuthorization) {
        this.responseCodeAuthorization = responseCodeAuthorization;
    }

    public String getResponseMessageAuthorization() {
        return responseMessageAuthorization;
    }

    public void setResponseMessageAuthorization(String responseMessageAuthorization) {
        this.responseMessageAuthorization = responseMessageAuthorization;
    }

    public String getSoftwareProvider() {
        return softwareProvider;
    }

    public void setSoftwareProvider(String softwareProvider) {
        this.softwareProvider = softwareProvider;
    }

    public String getWebResponseCode() {
        return webResponseCode;
    }

    public void setWebResponseCode(String webResponseCode) {
        this.webResponseCode = webResponseCode;
    }

    public String getWebResponseDescription() {
        return webResponseDescription;
    }

    public void setWebResponseDescription(String webResponseDescription) {
        this.webResponseDescription = webResponseDescription;
    }

    public boolean isFacialAllowed() {
        return facialAllowed;
    }

    public void setFacialAllowed(boolean facialAllowed) {
        this.facialAllowed = facialAllowed;
    }

    public boolean isAssureIDAllowed() {
        return assureIDAllowed;
    }

    public void setAssureIDAllowed(boolean assureIDAllowed) {
        this.assureIDAllowed = assureIDAllowed;
    }

    /**
     * Static, so copy needs no LicenseDetails instance. Because it is nested, it may read and
     * write the private fields directly.
     */
    static public class Factory
    {
        /**
         * Booleans are copied by value and Strings by reference, which shares no mutable state
         * because String is immutable. A field added to LicenseDetails also needs a line here, or
         * copies will quietly keep that field's default.
         */
        static public LicenseDetails copy(LicenseDetails source)
        {
            // Stays null when source is null, so callers must handle a null result.
            LicenseDetails result = null;

            if (source!=null)
            {
                // Starts from the all-default state, so any field not assigned below would stay
                // false or null.
                result = new LicenseDetails();

                result.accountStatus = source.accountStatus;

                result.addressVerification = source.addressVerification;

                result.barcodeAllowed = source.barcodeAllowed;

                result.barcodeProcesses = source.barcodeProcesses;

                result.companyName = source.companyName;

                result.customerName = source.customerName;

                result.driversLicenseAllowed = source.driversLicenseAllowed;

                result.driversLicenseProcesses = source.driversLicenseProcesses;

                result.email = source.email;

                result.insuranceAllowed = source.insuranceAllowed;

                result.insuranceProcesses = source.insuranceProcesses;

                result.licenseKeyActivated = source.licenseKeyActivated;

                result.passportAllowed = source.passportAllowed;

                result.passportProcesses = source.passportProcesses;

                result.responseCodeAuthorization = source.responseCodeAuthorization;

                result.responseMessageAuthorization = source.responseMessageAuthorization;

                result.softwareProvider = source.softwareProvider;

                result.webResponseCode = source.webResponseCode;

                result.webResponseDescription = source.webResponseDescription;

                result.facialAllowed = source.facialAllowed;

                result.assureIDAllowed = source.assureIDAllowed;
            }

            return result;
        }
    }
}
