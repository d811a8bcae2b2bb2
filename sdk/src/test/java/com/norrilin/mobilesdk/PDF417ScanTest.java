/*
 * Exercises the PDF417 barcode screen as a host opens it. setUp grants the camera permission,
 * registers the test as the card-cropping listener and licenses the controller.
 * showCameraInterfacePDF417 records an intent carrying the scanner key, licensee and crop flags,
 * and the test builds the activity from that intent. The scanner refuses its key in onCreate,
 * which sends one "NA" barcode result; openScreen swallows it, and the test then calls
 * onMetadataAvailable with a painted frame and onScanningDone with a scan result, as the scanner
 * would. Cropping runs off the test thread, so await polls events while idling the looper. Native
 * graphics mode gives Bitmaps real pixels to crop.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.microblink.image.Image;
import com.microblink.metadata.ImageMetadata;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The PDF417 barcode screen, opened as a host app opens it; behind the scanner's licence its callbacks are driven directly. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDF417ScanTest implements CardCroppingListener {
    /**
     * The tests only check that this payload arrives unchanged.
     */
    private static final String BARCODE = "@ANSI 636000030002DL00410278ZV03190008DLDAQD123";

    /**
     * Callback names in arrival order; the tests assert the exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The raw frame passed to the timeout or cancel callback, checked for identity.
     */
    private Bitmap lastFrame;
    private HashMap<String, Object> lastStats;
    private Activity host;
    private NorrilinAndroidMobileSDKController sdk;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sdk = NorrilinAndroidMobileSDKController.getInstance(host);
        sdk.setCardCroppingListener(this);
        LicensedReply.feed(sdk, false, true);
    }

    @After
    public void tearDown() {
        NorrilinAndroidMobileSDKController.cleanup();
    }

    @Test
    public void scannerRefusesItsKeyAndTheFinishedScreenSendsNoTimeout() {
        sdk.setCropBarcode(true);
        // The controller records the start intent on the host's shadow instead of launching the
        // screen.
        sdk.showCameraInterfacePDF417(host, 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Bundle extras = intent.getExtras();
        assertEquals(CameraPDF417.class.getName(), intent.getComponent().getClassName());
        // The key, licensee and both crop flags travel as intent extras. Cropping on cancel is off
        // by default.
        assertEquals("YOUR-PDF417-LICENSE-KEY card-reader true false",
                extras.getString("EXTRAS_LICENSE_KEY") + " " + extras.getString("EXTRAS_LICENSEE") + " "
                        + extras.getBoolean("canCropBarcode") + " " + extras.getBoolean("canCropBarcodeOnCancel"));

        // Only create runs, since the key refusal already finishes the screen there.
        ActivityController<CameraPDF417> screen = Robolectric.buildActivity(CameraPDF417.class, intent).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy(); // what the system does with a screen finished in onCreate
        // Idles past the 10-second countdown the timeout test relies on. The finished screen sends
        // nothing beyond its one NA.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(List.of("pdf417 \"NA\""), events);
    }

    @Test
    public void scannedBarcodeReachesTheHostAndTheController() {
        CameraPDF417 screen = openScreen();
        screen.onMetadataAvailable(new ImageMetadata(new Image(card())));
        // Without cropping, the scan result reaches the listener at once, and the controller keeps
        // the string in pdf417String.
        screen.onScanningDone(new RecognitionResults(new BaseRecognitionResult[]{new Pdf417ScanResult(BARCODE)}));
        assertEquals(List.of("pdf417 " + BARCODE), events);
        assertEquals(BARCODE, sdk.pdf417String);
    }

    @Test
    public void croppingTheScannedFrameGivesTheCard() throws Exception {
        sdk.setCropBarcode(true);
        CameraPDF417 screen = openScreen();
        screen.onMetadataAvailable(new ImageMetadata(new Image(card())));
        screen.onScanningDone(new RecognitionResults(new BaseRecognitionResult[]{new Pdf417ScanResult(BARCODE)}));
        // With cropping on, the crop arrives later on another thread after start and the barcode.
        await(3);
        // 640x400 is the card's own size inside the 1280x960 frame, so the crop found its edges.
        // The side reported is 0.
        assertEquals(List.of("start", "pdf417 " + BARCODE, "cropped 640x400 side 0"), events);
        // The evenly lit card gives a glare grade near 100. The dark line edges push sharpness
        // above 1000.
        assertEquals(100f, (Float) lastStats.get("GLARE_GRADE"), 0.5f);
        assertTrue((Float) lastStats.get("SHARPNESS_GRADE") > 1000);
    }

    @Test
    public void countdownEndGivesTheTimeoutWithTheCropOfTheLastFrame() throws Exception {
        CameraPDF417 screen = openScreen();
        Bitmap frame = card();
        screen.onMetadataAvailable(new ImageMetadata(new Image(frame)));
        // Ten seconds with no scan ends the countdown, and the timeout carries the crop of the
        // last frame plus that frame itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(1);
        assertEquals(List.of("timeout 640x400"), events);
        assertSame(frame, lastFrame);
        // The screen stays the controller's barcode context until finishScanningBarcodeCamera.
        // That call sends NA and clears the context.
        assertSame(screen, sdk.getBarcodeCameraContext());

        sdk.finishScanningBarcodeCamera();
        assertEquals("pdf417 \"NA\"", events.get(1));
        assertNull(sdk.getBarcodeCameraContext());
    }

    @Test
    public void backKeyCancelsWithTheCropWhenAsked() throws Exception {
        sdk.setCropBarcodeOnCancel(true);
        CameraPDF417 screen = openScreen();
        Bitmap frame = card();
        screen.onMetadataAvailable(new ImageMetadata(new Image(frame)));
        // With crop-on-cancel, cancel waits for the crop, then NA follows.
        screen.onBackPressed();
        await(2);
        assertEquals(List.of("cancel 640x400", "pdf417 \"NA\""), events);
        assertSame(frame, lastFrame);
    }

    @Test
    public void backKeyWithoutCropCancelsAtOnce() {
        CameraPDF417 screen = openScreen();
        screen.onMetadataAvailable(new ImageMetadata(new Image(card())));
        // Without it, cancel has no image and both calls are synchronous.
        screen.onBackPressed();
        assertEquals(List.of("cancel none", "pdf417 \"NA\""), events);
    }

    /** The screen as the controller starts it; its scanner refuses the key in onCreate, and the test then acts as the licensed scanner. */
    private CameraPDF417 openScreen() {
        sdk.showCameraInterfacePDF417(host, 0, 0);
        // setup runs onCreate, where the scanner refuses the key and sends NA.
        CameraPDF417 screen = Robolectric.buildActivity(CameraPDF417.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(List.of("pdf417 \"NA\""), events);
        events.clear();
        return screen;
    }

    /** A 640x400 card, light with dark lines, on an even grey 1280x960 background. */
    private static Bitmap card() {
        int width = 1280, height = 960;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The card spans x 300 to 939 and y 250 to 649, which is 640x400.
                boolean inCard = x >= 300 && x < 940 && y >= 250 && y < 650;
                // Lines run from x 340 to 899. From y 290 on, each is 6 rows thick and starts
                // every 40 rows.
                boolean line = inCard && x >= 340 && x < 900 && (y - 290) % 40 < 6;
                pixels[y * width + x] = line ? 0xff000000 : inCard ? 0xffc8dcf0 : 0xff3c3c3c;
            }
        }
        // Pixels are packed ARGB, so the colour constants carry full alpha.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void await(int count) throws InterruptedException {
        // The deadline is 30 seconds per wait; each pass idles the main looper.
        for (long end = System.currentTimeMillis() + 30000; events.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String size(Bitmap image) {
        // A null image is recorded as "none", as in the synchronous cancel case.
        return image == null ? "none" : image.getWidth() + "x" + image.getHeight();
    }

    @Override public void onCardCroppingStart(Activity activity) { events.add("start"); }
    @Override public void onCardCroppingFinish(Bitmap image, int side, HashMap<String, Object> stats) { events.add("cropped " + size(image)); }
    /**
     * Only this overload records the side and keeps the stats, which the cropping test reads.
     */
    @Override public void onCardCroppingFinish(Bitmap image, boolean isBarcode, int side, HashMap<String, Object> stats) {
        lastStats = stats;
        events.add("cropped " + size(image) + " side " + side);
    }
    @Override public void onCancelCapture(Bitmap image, HashMap<String, Object> stats, Bitmap frame) {
        lastFrame = frame;
        events.add("cancel " + size(image));
    }
    @Override public void onOriginalCapture(Bitmap image) { events.add("original"); }
    @Override public void onBarcodeTimeOut(Bitmap image, HashMap<String, Object> stats, Bitmap frame) {
        lastFrame = frame;
        events.add("timeout " + size(image));
    }
    @Override public void onPDF417Finish(String data) { events.add("pdf417 " + data); }
    @Override public void onCardImageCaptured() { events.add("captured"); }
}
