/*
 * Tests the location check: where the device is, found through a simulated network fix and a
 * primed shadow geocoder, compared with the address on a processed card. setUp enables the network
 * provider and registers the test for service and error callbacks. Each test licenses with or
 * without AssureID, grants or denies fine location, and calls enableLocationAuthentication.
 * process then feeds the controller's result handler a card reply and captures the Card it passes
 * back. results packs the card's four location verdicts into a string; going by the assertions, 1
 * is a match, 0 a mismatch and 2 not tested.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The location check: the device's address, found through the location providers and the geocoder, against the processed card. */
@RunWith(RobolectricTestRunner.class)
public class LocationCheckTest implements WebServiceListener, NorrilinErrorListener {

    /**
     * Left unclosed so each case can append fields and the closing brace. Its city, state, zip and
     * country match what the geocoder reports.
     */
    private static final String LICENCE = "{City:'Boston',State:'MA',Zip:'02108',IdCountry:'United States'";

    /**
     * Listener calls in arrival order; licence() clears it so only card results remain.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Filled by processImageServiceCompleted. process nulls it first so a missing callback yields
     * null.
     */
    private Card card;
    private Activity activity;
    private NorrilinAndroidMobileSDKController sdk;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test reaches providers and fixes through this manager's shadow.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // a device with both the network and the GPS provider on
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        sdk = NorrilinAndroidMobileSDKController.getInstance(activity);
        sdk.setWebServiceListener(this);
        sdk.setNorrilinErrorListener(this);
    }

    @After
    public void tearDown() {
        NorrilinAndroidMobileSDKController.cleanup();
    }

    @Test
    public void deviceAddressIsComparedWithTheProcessedCards() throws Exception {
        licence(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted this starts location updates, which the simulated fix below
        // reaches.
        sdk.enableLocationAuthentication(activity);
        // the device's geocoder knows the address of the fix the network provider gives next
        Field geocoder = NorrilinAndroidMobileSDKController.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        // Every reverse lookup now returns this one address, whatever the coordinates.
        shadowOf((Geocoder) geocoder.get(sdk)).setFromLocation(List.of(boston()));
        shadowOf(locationManager).simulateLocation(fix());
        // Runs the main-looper work that turns the fix into the device address fields.
        shadowOf(Looper.getMainLooper()).idle();

        // The state comes back as the two-letter form even though the address's admin area is the
        // full name.
        assertEquals("United States|US|MA|Beacon Hill|Boston|02108|1 Beacon St, Boston, MA 02108, USA",
                String.join("|", sdk.getDeviceCountryName(), sdk.getDeviceCountryCode(), sdk.getDeviceState(),
                        sdk.getDeviceArea(), sdk.getDeviceCity(), sdk.getDeviceZipCode(), sdk.getDeviceAddress()));
        // All four fields match, giving 1111. Changing only the city to another one flips the
        // second digit, giving 1011.
        assertEquals("1111", results(process(0, LICENCE + "}")));
        assertEquals("1011", results(process(0, LICENCE + ",City:'Salem'}")));
        // For a passport (type 2) only the country is tested. A US nationality gives 2221; CA
        // gives 2220.
        assertEquals("2221", results(process(2, "{Nationality:'US'}")));
        assertEquals("2220", results(process(2, "{Nationality:'CA'}")));
        // Type 0 replies produce driver's licence cards and type 2 produces passports.
        assertEquals(List.of("DriversLicenseCard", "DriversLicenseCard", "PassportCard", "PassportCard"), received);
    }

    @Test
    public void withoutThePermissionItIsAskedForAndNothingStarts() throws Exception {
        licence(true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sdk.enableLocationAuthentication(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The controller asks for fine location with request code 200.
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // No updates are requested and no address is set until the permission is granted.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(null, sdk.getDeviceCity());
    }

    @Test
    public void withoutAssureIdNoAddressIsFoundAndCardsAreNotTested() throws Exception {
        licence(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sdk.enableLocationAuthentication(activity);
        shadowOf(locationManager).simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();

        // Without AssureID no updates are requested, so the simulated fix sets nothing.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals("null null null null null null null", sdk.getDeviceCountryName() + " " + sdk.getDeviceCountryCode() + " "
                + sdk.getDeviceState() + " " + sdk.getDeviceArea() + " " + sdk.getDeviceCity() + " "
                + sdk.getDeviceZipCode() + " " + sdk.getDeviceAddress());
        // Every verdict stays 2 for both card types.
        assertEquals("2222", results(process(0, LICENCE + "}")));
        assertEquals("2222", results(process(2, "{Nationality:'US'}")));
    }

    /** Feeds the controller's own handler a licensed reply, with or without AssureID. */
    private void licence(boolean assureId) throws Exception {
        LicensedReply.feed(sdk, assureId, true);
        received.clear();
    }

    /** Feeds the controller's handler the service's reply to a processed card of this type. */
    private Card process(int cardType, String reply) {
        card = null;
        // Package-visible field that picks how the reply is parsed, as the card classes in the
        // first test show.
        sdk.cardType = cardType;
        // Inserts success codes right after the opening brace, so every reply reads as an
        // authorised, processed card.
        sdk.handleProcessImageResult(reply.replace("{", "{ResponseCodeAuthorization:'0',WebResponseCode:'1',"
                + "ResponseCodeAutoDetectState:'0',ResponseCodeProcState:'0',ResponseCodeProcPassport:'0',"), 200);
        // Works only because the handler calls processImageServiceCompleted before returning.
        return card;
    }

    private static String results(Card card) {
        // The leading empty string makes this string concatenation rather than integer addition.
        // The digit order is zip, city, state, country.
        return "" + card.idLocationZipcodeTestResult + card.idLocationCityTestResult
                + card.idLocationStateTestResult + card.idLocationCountryTestResult;
    }

    private static Location fix() {
        // The coordinates reach only the primed geocoder shadow, which ignores them.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(42.3584);
        location.setLongitude(-71.0637);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Address boston() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Beacon St, Boston, MA 02108, USA");
        address.setSubLocality("Beacon Hill");
        address.setLocality("Boston");
        address.setAdminArea("Massachusetts");
        address.setPostalCode("02108");
        address.setCountryCode("US");
        address.setCountryName("United States");
        return address;
    }

    @Override
    public void didFailWithError(int code, String message) {
        received.add(code + " " + message);
    }

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails licenseDetails) {
        received.add("validated");
    }

    @Override
    public void processImageServiceCompleted(Card processed) {
        card = processed;
        received.add(processed.getClass().getSimpleName());
    }
}
