/*
 * Drives the SDK's e-passport chip read end to end under Robolectric. Each test builds a
 * PassportChip from an MRZ and face and signature images, gives the controller a licensed reply,
 * and hands it an NFC intent shaped like the one foreground dispatch delivers. The ChipIsoDep
 * shadow sends every APDU the SDK passes to IsoDep.transceive on to that chip and counts them, so
 * a test can also prove the chip was never touched. Results reach fields through the listener
 * methods this class implements, and read() pumps the main looper until one of them fires.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.norrilin.stubpassport.PassportChip;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The e-passport read over NFC, called as a host app calls it, against the stand-in chip (stubs/passport). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PassportNfcTest.ChipIsoDep.class)
public class PassportNfcTest implements NorrilinTagReadingListener {

    /**
     * Basic access control keys come from these three, so the SDK and the chip must be given the
     * same values; dates are in the MRZ's six-digit YYMMDD form.
     */
    private static final String NUMBER = "L898902C3", BIRTH = "740812", EXPIRY = "300415";

    /** Robolectric's IsoDep, with transceive handed to the stand-in chip. */
    @Implements(IsoDep.class)
    public static class ChipIsoDep extends ShadowIsoDep {
        /**
         * Static because Robolectric creates the shadow itself; chip() sets it before each read
         * and every IsoDep in the test talks to it.
         */
        static PassportChip chip;
        /**
         * Counts APDUs since setUp; zero proves the SDK refused before touching the chip.
         */
        static int commands;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) throws IOException {
            commands++;
            try {
                return chip.transceive(apdu);
            } catch (GeneralSecurityException e) {
                // transceive may only throw IOException, so a security failure in the chip reaches
                // the SDK as a failed tag exchange.
                throw new IOException(e);
            }
        }
    }

    /**
     * Every tagReadFailed message in order; tests assert the whole list, so an extra callback also
     * fails them.
     */
    private final List<String> failures = new ArrayList<>();
    private NorrilinNFCCardDetails details;
    private Bitmap face;
    private Bitmap signature;
    private Activity activity;
    private NorrilinAndroidMobileSDKController sdk;

    @Before
    public void setUp() {
        // listenNFC later registers foreground dispatch against this started activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = NorrilinAndroidMobileSDKController.getInstance(activity);
        sdk.setNorrilinTagReadingListener(this);
        // The chip field still holds the previous test's chip, but every test calls chip() first,
        // so only the counter needs resetting.
        ChipIsoDep.commands = 0;
    }

    @After
    public void tearDown() {
        NorrilinAndroidMobileSDKController.cleanup();
    }

    @Override
    public void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap face, Bitmap signature) {
        this.details = cardDetails;
        this.face = face;
        this.signature = signature;
    }

    @Override
    public void tagReadFailed(String message) {
        failures.add(message);
    }

    @Test
    public void jpegFaceIsReadFromTheChip() throws Exception {
        // The size passed to the chip must match the encoded image, since assertRead checks the
        // decoded bitmap against the same 48x64.
        chip(jpeg(48, 64), 48, 64, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        read(BIRTH);
        assertRead(48, 64);
    }

    @Test
    public void jpeg2000FaceIsReadFromTheChip() throws Exception {
        // ImageIO has no JPEG 2000 writer by default, so this face comes from a test resource
        // whose 60x80 size the assertion repeats.
        chip(getClass().getResourceAsStream("/face.jp2").readAllBytes(), 60, 80, FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000);
        read(BIRTH);
        assertRead(60, 80);
    }

    @Test
    public void wrongDateOfBirthFailsBasicAccessControl() throws Exception {
        chip(jpeg(48, 64), 48, 64, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        // One digit off the chip's birth date, so the derived keys differ, the chip rejects mutual
        // authentication and only the failure callback fires.
        read("740813");
        assertNull(details);
        assertEquals(1, failures.size());
        assertTrue(failures.get(0), failures.get(0).startsWith("Mutual authentication failed"));
    }

    @Test
    public void malformedDateIsRefusedWithoutReadingTheChip() throws Exception {
        chip(jpeg(48, 64), 48, 64, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        licensed(true);
        // The dashed form is not six-digit YYMMDD, so the format check refuses it, and the message
        // echoes all three inputs as given.
        sdk.readNFCTag(dispatchedIntent(), NUMBER, "1974-08-12", EXPIRY);
        assertEquals(List.of("Either document number(L898902C3),date of birth(1974-08-12) or date of expiry(300415)"
                + " is in wrong format.\nPlease contact us with details of this error message."), failures);
        // No APDU at all: the format check runs before any chip exchange.
        assertEquals(0, ChipIsoDep.commands);
    }

    @Test
    public void withoutAssureIdTheChipIsNotRead() throws Exception {
        chip(jpeg(48, 64), 48, 64, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        // A licensed reply that denies chip reading; readNFCTag must refuse with no APDU sent.
        licensed(false);
        sdk.readNFCTag(dispatchedIntent(), NUMBER, BIRTH, EXPIRY);
        assertEquals(List.of("Not Authorized to read eChips"), failures);
        assertEquals(0, ChipIsoDep.commands);
    }

    private void read(String dateOfBirth) throws Exception {
        licensed(true);
        sdk.readNFCTag(dispatchedIntent(), NUMBER, dateOfBirth, EXPIRY);
        // Sleeps, then idles the main looper so anything posted to it runs; 600 passes of 50 ms
        // cap the wait at 30 seconds, and the loop stops at the first success or failure.
        for (int i = 0; i < 600 && details == null && failures.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertRead(int width, int height) {
        // Checked first so that a failed read shows its message rather than a NullPointerException
        // on details.
        assertEquals(List.of(), failures);
        // jmrtd keeps the MRZ's filler characters after the given names
        assertEquals("L898902C3 ERIKSSON ANNA UTO UTO 12-Aug-1974 15-Apr-2030", details.getDocumentNumber() + " "
                + details.getPrimaryIdentifier() + " " + details.getSecondaryIdentifier().replace('<', ' ').trim()
                + " " + details.getNationality() + " " + details.getIssuingState() + " " + details.getDateOfBirth()
                + " " + details.getDateOfExpiry());
        // The bitmap size comes from decoding the chip's face image, so it must equal the size
        // that chip() declared.
        assertEquals(width + "x" + height, face.getWidth() + "x" + face.getHeight());
        // The signature is always the 80x24 JPEG that chip() builds.
        assertEquals("80x24", signature.getWidth() + "x" + signature.getHeight());
        assertTrue(details.isAuthenticDataGroupHashes());
        assertTrue(details.isAuthenticDocSignature());
        assertNull(details.getDocSignerValidity());
    }

    /** The host app's listenNFC, and the intent its foreground dispatch delivers for an IsoDep tag. */
    private Intent dispatchedIntent() {
        // getDefaultAdapter gives null without the NFC feature, so hardware, feature and enabled
        // flag are all set before listenNFC gets the adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        ShadowNfcAdapter nfc = shadowOf(adapter);
        nfc.setEnabled(true);
        sdk.listenNFC(activity, adapter);
        // listenNFC must register foreground dispatch for this activity with IsoDep as its only
        // tech list.
        assertSame(activity, nfc.getEnabledActivity());
        assertArrayEquals(new String[][] {{IsoDep.class.getName()}}, nfc.getTechLists());
        // A tag that reports only ISO-DEP, with one extras Bundle for its one technology, because
        // createMockTag takes parallel lists.
        Tag tag = Tag.createMockTag(new byte[] {4, 3, 2, 1}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        // Builds what dispatch would deliver: a copy of the intent inside the registered
        // PendingIntent, with the first filter's action and the tag as extra.
        return new Intent(shadowOf(nfc.getIntent()).getSavedIntent()).setAction(nfc.getFilters()[0].getAction(0))
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static void chip(byte[] faceImage, int width, int height, int type) throws Exception {
        // The name, nationality and dates that assertRead expects after the read, with no personal
        // number.
        MRZInfo mrz = new MRZInfo("P", "UTO", "ERIKSSON", "ANNA", NUMBER, "UTO", BIRTH, Gender.FEMALE, EXPIRY, "");
        ChipIsoDep.chip = new PassportChip(mrz, faceImage, width, height, type, jpeg(80, 24));
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        // Red grows with the column and green with the row over a fixed blue; at width 48, index
        // 50 is column 2, row 1, giving red 8 and green 3.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, (i % width) * 4 << 16 | (i / width) * 3 << 8 | 0x80);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void licensed(boolean assureId) throws Exception {
        // assureId decides whether the licensed reply allows chip reading.
        LicensedReply.feed(sdk, assureId, true);
    }
}
