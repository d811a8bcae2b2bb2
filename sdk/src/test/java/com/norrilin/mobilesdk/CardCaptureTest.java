/*
 * Tests manual card capture end to end under Robolectric. setUp registers a back camera, grants
 * the camera permission and makes this class the SDK's cropping and error listener. Each test then
 * feeds a licensed reply and drives the camera screen the controller starts. PictureCamera answers
 * takePicture with a JPEG of a drawn picture, and the listener methods record their calls in
 * events. Tests check the callback order and the image and grades handed over.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.view.ViewGroup;

import com.norrilin.mobilesdk.detect.Camera2CardDetectManual;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.CameraPreviewManual;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import zallenix.imagemetrics.ImageMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Card capture: the controller starts a camera screen, the shadow camera is the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CardCaptureTest.PictureCamera.class)
public class CardCaptureTest implements CardCroppingListener, NorrilinErrorListener {

    /** The device's camera: takePicture hands over the picture it holds as JPEG bytes. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static, because Robolectric creates the shadow itself; capture sets it before building
         * each screen.
         */
        static byte[] picture;
        /**
         * The Camera this shadow belongs to, passed back to the JPEG callback.
         */
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, at once and on the calling thread; shutter, raw
            // and postview get nothing.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /**
     * Callback names in order of arrival. capture clears it before each screen.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * image and stats hold the last onCardCroppingFinish arguments, and original holds the last
     * onOriginalCapture image.
     */
    private Bitmap image, original;
    private HashMap<String, Object> stats;
    private Activity host, screen;
    private NorrilinAndroidMobileSDKController sdk;

    @Before
    public void setUp() {
        // A bare Activity is the host the controller starts camera screens from and whose started
        // intents the tests read.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, so the old Camera API finds a back camera.
        ShadowCamera.addCameraInfo(0, back);
        sdk = NorrilinAndroidMobileSDKController.getInstance(host);
        sdk.setCardCroppingListener(this);
        sdk.setNorrilinErrorListener(this);
        sdk.reinitTaskStates();
    }

    @After
    public void tearDown() {
        NorrilinAndroidMobileSDKController.cleanup();
    }

    /**
     * With setCaptureOriginalCapture on, events end with original after finish. The crop is the
     * 640x400 card drawn into the 1280x960 picture, and the original keeps the full picture size.
     * The clean card is graded sharp with a glare grade of 100, and the screen finishes with the
     * task FINISHED.
     */
    @Test
    public void cameraScreenCropsTheCardForTheListener() throws Exception {
        license();
        sdk.setCaptureOriginalCapture(true);
        sdk.showManualCameraInterface(host, 0, 0, false);
        capture(picture(true, false));

        assertEquals(List.of("captured", "start", "finish 0", "original"), events);
        assertEquals("640x400", image.getWidth() + "x" + image.getHeight());
        assertEquals("1280x960", original.getWidth() + "x" + original.getHeight());
        assertTrue((Float) stats.get("SHARPNESS_GRADE") > 0);
        assertEquals(100f, stats.get("GLARE_GRADE"));
        assertEquals(true, stats.get("IS_SHARP"));
        assertEquals(false, stats.get("HAS_GLARE"));
        assertTrue(screen.isFinishing());
        assertEquals(TaskState.FINISHED, AppContext.getInstance().getImageCaptureState());
        assertEquals(false, AppContext.getInstance().isProcessing());
    }

    /**
     * A picture with no card still reaches finish, with a null image and an empty grade map. Two
     * more screens, one with a sharp card and one with a blurred card, then show the sharpness
     * grade drop with blur.
     */
    @Test
    public void pictureWithoutACardOrBlurredGivesWhatTheCodeComputes() throws Exception {
        license();
        sdk.showManualCameraInterface(host, 1, 0, false);
        capture(picture(false, false));
        assertEquals(List.of("captured", "start", "finish 0"), events);
        assertNull(image);
        assertTrue(stats.isEmpty());
        assertTrue(screen.isFinishing());

        // Each showManualCameraInterface starts a new screen, which capture picks up from the
        // host's started intents.
        sdk.showManualCameraInterface(host, 1, 0, false);
        capture(picture(true, false));
        float sharp = (Float) stats.get("SHARPNESS_GRADE");
        sdk.showManualCameraInterface(host, 1, 0, false);
        capture(picture(true, true));
        float blurred = (Float) stats.get("SHARPNESS_GRADE");
        assertTrue(blurred + " < " + sharp, blurred < sharp);
    }

    /**
     * Without a licence, the call fails at once with error 9 and starts nothing.
     * getInstanceAndShowCameraInterface waits instead: its screen starts, and the state turns
     * RUNNING, only when the licensed reply is fed.
     */
    @Test
    public void withoutLicenceNothingStartsUntilALicensedReplyArrives() throws Exception {
        sdk.showManualCameraInterface(host, 0, 0, false);
        assertEquals(List.of("error 9 SDK is not initialized"), events);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(TaskState.NEVER_STARTED, AppContext.getInstance().getImageCaptureState());

        NorrilinAndroidMobileSDKController.getInstanceAndShowCameraInterface(host, null, host, 1, 0, false);
        assertNull(shadowOf(host).getNextStartedActivity());
        license();
        assertEquals(CameraCardDetectManual.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TaskState.RUNNING, AppContext.getInstance().getImageCaptureState());
    }

    /**
     * Pressing back before any picture gives only a cancel event, marks the task CANCELED and
     * finishes the screen.
     */
    @Test
    public void backKeyCancelsTheCapture() throws Exception {
        license();
        sdk.showManualCameraInterface(host, 0, 0, false);
        screen = Robolectric.buildActivity(CameraCardDetectManual.class, shadowOf(host).getNextStartedActivity()).setup().get();
        screen.onBackPressed();
        assertEquals(List.of("cancel"), events);
        assertEquals(TaskState.CANCELED, AppContext.getInstance().getImageCaptureState());
        assertTrue(screen.isFinishing());
    }

    /**
     * The accelerometer is added after create but before resume, so the screen finds it when it
     * registers on resume.
     */
    @Test
    public void pausedScreenStopsListeningToOrientation() throws Exception {
        license();
        sdk.showManualCameraInterface(host, 0, 0, false);
        ActivityController<CameraCardDetectManual> controller =
                Robolectric.buildActivity(CameraCardDetectManual.class, shadowOf(host).getNextStartedActivity()).create();
        SensorManager sensors = controller.get().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.start().resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Pause, resume, pause: each pause must undo the previous resume's registration, leaving
        // no listener behind.
        controller.pause().resume().pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Only the lower half has edges and white pixels, so a positive sharpness and a glare grade
     * under 100 show that those rows were read.
     */
    @Test
    public void gradesReadEveryRowOfTheCard() {
        // flat upper half, a white checkerboard in the lower half
        Bitmap card = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(60, 60, 60));
        // (i + i / 64) % 2 equals (row + column) % 2 because 64 is even, so white alternates per
        // row. Row 32 lights even columns, and row 33 odd ones.
        for (int i = 32 * 64; i < 64 * 64; i++) {
            if ((i + i / 64) % 2 == 0) {
                card.setPixel(i % 64, i / 64, Color.WHITE);
            }
        }
        ImageMetrics metrics = new ImageMetrics();
        assertTrue(metrics.getSharpness(card) > 0);
        assertTrue(metrics.getGlare(card) < 100);
    }

    /**
     * A camera2 device with a back lens and FULL hardware level leads the controller to start the
     * camera2 screen. The JPEG goes straight into imageCaptured, skipping the focus sequence.
     */
    @Test
    public void camera2ScreenCropsTheCardForTheListener() throws Exception {
        CameraCharacteristics full = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(full).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(full).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(full).set(CameraCharacteristics.SYNC_MAX_LATENCY, CameraCharacteristics.SYNC_MAX_LATENCY_UNKNOWN);
        shadowOf(host.getSystemService(CameraManager.class)).addCamera("0", full);
        license();
        sdk.showManualCameraInterface(host, 1, 0, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Camera2CardDetectManual.class.getName(), intent.getComponent().getClassName());
        Camera2CardDetectManual camera2 = Robolectric.buildActivity(Camera2CardDetectManual.class, intent).setup().get();

        // jpegImage wraps the bytes as a one-plane 1280x960 JPEG Image, the form imageCaptured
        // receives from the reader.
        camera2.imageCaptured(jpegImage(jpeg(picture(true, false))));
        awaitFinish();
        assertEquals(List.of("captured", "start", "finish 0"), events);
        assertEquals("640x400", image.getWidth() + "x" + image.getHeight());
        // The same four grades as the first test: sharpness, glare and their two flags.
        assertEquals(4, stats.size());
        assertTrue(camera2.isFinishing());
    }

    /** Drives the started camera screen as a user does: surface, tap, autofocus, picture. */
    private void capture(Bitmap picture) throws Exception {
        // Drops events from licensing or an earlier screen, so the assertions see only this
        // screen's callbacks.
        events.clear();
        // Set before the screen is built, since the shadow's takePicture reads it during the
        // capture.
        PictureCamera.picture = jpeg(picture);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CameraCardDetectManual.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
        // The preview is expected as the first child of the screen's root layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        CameraPreviewManual preview = (CameraPreviewManual) root.getChildAt(0);
        // The surface callbacks are called by hand, as when the surface appears and gets its
        // 720x1280 size.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
        preview.surfaceChanged(preview.getHolder(), 0, 720, 1280); // again, once resized
        preview.performClick();
        // Advances the main looper by 100 ms so the tap's posted work runs before autofocus is
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Camera camera = AppContext.getInstance().getCamera();
        // Reports focus success to the autofocus callback the screen registered; the picture and
        // crop follow, and awaitFinish waits for them.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        awaitFinish();
    }

    /**
     * Returns as soon as any event starts with finish. After 30 seconds it returns anyway, and the
     * test's own assertions report the miss.
     */
    private void awaitFinish() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (events.stream().noneMatch(e -> e.startsWith("finish")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A 640x400 card with text on an even 1280x960 background; blurred by scaling down and up. */
    private static Bitmap picture(boolean card, boolean blurred) {
        // The card spans (320, 288) to (960, 688), which is 640x400 and centred horizontally. Six
        // 40 px text lines sit on baselines 360 to 610, 50 px apart, all inside the card.
        Bitmap picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(60, 60, 60));
        if (card) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(200, 220, 240));
            canvas.drawRect(320, 288, 960, 688, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(40);
            for (int line = 0; line < 6; line++) {
                canvas.drawText("DRIVER LICENSE D1234567", 360, 360 + 50 * line, paint);
            }
        }
        // Scaling to 427x320, about a third, and back to 1280x960 with filtering removes fine
        // detail but keeps the layout.
        return blurred ? Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(picture, 427, 320, true), 1280, 960, true) : picture;
    }

    private static byte[] jpeg(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps compression loss low, so the grades reflect the drawing rather than
        // JPEG artefacts.
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Only the format, the size and the first plane's buffer carry data; strides, timestamp and
     * the rest return zero.
     */
    private static Image jpegImage(byte[] jpeg) {
        return new Image() {
            public int getFormat() { return ImageFormat.JPEG; }
            public int getWidth() { return 1280; }
            public int getHeight() { return 960; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() { }
            public Plane[] getPlanes() {
                return new Plane[] {new Plane() {
                    public int getRowStride() { return 0; }
                    public int getPixelStride() { return 0; }
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
                }};
            }
        };
    }

    /** The controller's own handler fed a licensed reply, as the licence service gives it. */
    private void license() throws Exception {
        // The reply goes through the controller's own handler, so a pending
        // getInstanceAndShowCameraInterface call starts its screen here.
        LicensedReply.feed(sdk, false, true);
    }

    /**
     * Each callback only records its name and any argument under test, so the tests can compare
     * order and contents.
     */
    @Override public void didFailWithError(int code, String message) { events.add("error " + code + " " + message); }
    @Override public void onCardImageCaptured() { events.add("captured"); }
    @Override public void onCardCroppingStart(Activity activity) { events.add("start"); }
    @Override public void onOriginalCapture(Bitmap image) { events.add("original"); original = image; }
    @Override public void onCancelCapture(Bitmap image, HashMap<String, Object> properties, Bitmap latestFrame) { events.add("cancel"); }

    @Override
    public void onCardCroppingFinish(Bitmap image, int orientation, HashMap<String, Object> properties) {
        events.add("finish " + orientation);
        this.image = image;
        this.stats = properties;
    }

    /**
     * The back-side variant is recorded the same way, without isBackSide.
     */
    @Override
    public void onCardCroppingFinish(Bitmap image, boolean isBackSide, int orientation, HashMap<String, Object> properties) {
        onCardCroppingFinish(image, orientation, properties);
    }

    @Override public void onBarcodeTimeOut(Bitmap image, HashMap<String, Object> properties, Bitmap latestFrame) { }
    @Override public void onPDF417Finish(String data) { }
}
