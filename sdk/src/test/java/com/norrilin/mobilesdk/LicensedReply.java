/*
 * Invokes the controller's non-public handleLicenseValidationResult by reflection with a licence
 * reply and HTTP status 200, so tests get a licensed controller without any network call. assureId
 * and facial set AssureIDAllowed and FacialAllowed; the other document permissions are always
 * true.
 */
package com.norrilin.mobilesdk;

import java.lang.reflect.Method;

/** The controller's own licence handler fed the reply a licensed account gets: the test's own call, never a key. */
final class LicensedReply {

    static void feed(NorrilinAndroidMobileSDKController sdk, boolean assureId, boolean facial) throws Exception {
        Method handler = NorrilinAndroidMobileSDKController.class
                .getDeclaredMethod("handleLicenseValidationResult", String.class, int.class);
        // Lets invoke reach the method whatever its access modifier.
        handler.setAccessible(true);
        handler.invoke(sdk, "{ResponseCodeAuthorization:'0',ResponseMessageAuthorization:'',IsLicenseKeyActivated:true,"
                + "AccountStatus:true,AddressVerification:false,AssureIDAllowed:" + assureId + ",BarcodeAllowed:true,"
                + "DriversLicenseAllowed:true,FacialAllowed:" + facial + ",InsuranceAllowed:true,PassportAllowed:true,"
                + "BarcodeProcesses:'1',DriversLicenseProcesses:'2',InsuranceProcesses:'3',PassportProcesses:'4',"
                + "CompanyName:'Example Co',CustomerName:'',Email:'',SoftwareProvider:'',WebResponseCode:'1',"
                + "WebResponseDescription:''}", 200);
    }
}
