/*
 * Runs the live-face capture screen under Robolectric the way a host app would. setUp builds a
 * host activity, grants the camera permission, registers a front-facing shadow camera and makes
 * the test the controller's facial listener. Each test licenses the controller, asks it to show
 * the screen, builds the started activity from the recorded intent and fires its surface
 * callbacks. It then paints NV21 frames into the camera's preview callback. The screen answers
 * from worker threads and the main looper, so the listener methods append to a thread-safe list
 * that await polls while idling the looper.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual;
import com.velmeno.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The live-face job as a host app runs it; the shadow front camera is the device and the test draws its frames. */
@RunWith(RobolectricTestRunner.class)
public class FacialCaptureTest implements FacialRecognitionListener {

    /**
     * Listener calls may land on worker threads while the test thread reads, hence the
     * copy-on-write list; tests assert its exact order.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Written by the listener thread and read by the test thread, so it is volatile.
     */
    private volatile Bitmap face;
    private Activity host;
    private NorrilinAndroidMobileSDKController sdk;
    /**
     * Set only by start(); tests that never call start leave it null.
     */
    private ActivityController<Camera2FacialRecognitionManual> screen;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera id 0 is registered as front-facing so the screen has a front camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        sdk = NorrilinAndroidMobileSDKController.getInstance(host);
        sdk.setFacialListener(this);
    }

    @After
    public void tearDown() {
        // getInstance runs again in every setUp, so the controller is cleaned up after each test.
        NorrilinAndroidMobileSDKController.cleanup();
    }

    @Test
    public void blinkHandsTheFaceToTheHost() throws Exception {
        start();
        screen.pause().stop().restart().start().resume();   // the screen comes back after the detector was released
        // The restarted screen needs surfaceCreated again, as start did after the first setup.
        surface();
        // Reads the screen's private camera field to check that the preview size it chose is one
        // the camera lists.
        Camera.Parameters parameters = ReflectionHelpers.<Camera>getField(screen.get(), "camera").getParameters();
        assertTrue(parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));
        // Open, closed, open is one blink. feed waits after each open-eyed frame until the screen
        // has kept a face image.
        feed(true);
        feed(false);
        feed(true);
        await(1);
        assertEquals(List.of("completed"), heard);
        assertNotNull(face);
        // The test expects AppContext's capture flag to still be set after completion.
        assertTrue(AppContext.getInstance().isCaptureActive());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void timeoutDialogStopsWithTheBestFrame() throws Exception {
        start();
        feed(true);
        // Moves the main looper's clock 21 seconds, past the capture timeout. With the dialog on,
        // nothing reaches the listener yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(heard.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the dialog's positive button sends the timeout, and it carries the kept open-eyed
        // frame.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(1);
        assertEquals(List.of("timedOut"), heard);
        assertNotNull(face);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void timeoutWithoutDialogReportsAtOnce() throws Exception {
        // With the dialog off, the timeout reaches the listener during the idle itself, with no
        // await.
        sdk.setShowFacialTimeoutErrorDialog(false);
        start();
        feed(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(List.of("timedOut"), heard);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraHeldByAnotherAppEndsInATimeout() throws Exception {
        sdk.setShowFacialTimeoutErrorDialog(false);
        start();
        // No frame is ever fed because the camera never opens, yet the screen still ends in a
        // timeout with a null face.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(List.of("timedOut"), heard);
        assertNull(face);
    }

    /** A camera that another app holds: every open fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Both open overloads throw, so whichever one the screen calls fails.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void backKeyCancels() throws Exception {
        start();
        // Cancel reaches the listener synchronously, so it is asserted without await.
        screen.get().onBackPressed();
        assertEquals(List.of("canceled"), heard);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void screenIsNotStartedWithoutFacialAllowed() throws Exception {
        license(false);
        // Without FacialAllowed the controller refuses and starts no activity.
        assertFalse(sdk.showManualFacialCameraInterface(host));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** Licensed with FacialAllowed; the host asks for the screen, which the system then starts and gives a surface. */
    private void start() throws Exception {
        license(true);
        // The controller only records the intent; the test builds the activity from it, as the
        // system would.
        assertTrue(sdk.showManualFacialCameraInterface(host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Camera2FacialRecognitionManual.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume before the surface exists.
        screen = Robolectric.buildActivity(Camera2FacialRecognitionManual.class, intent).setup();
        surface();
    }

    private void surface() {
        // The shadow holder only records callbacks, so each registered callback's surfaceCreated
        // is called by hand.
        SurfaceView view = screen.get().findViewById(R.id.CameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void license(boolean facialAllowed) throws Exception {
        // AssureID stays off; only FacialAllowed varies.
        LicensedReply.feed(sdk, false, facialAllowed);
    }

    /**
     * One preview frame of the size the screen set on the camera: a bright face oval with two eyes, open (discs) or
     * closed (bars), drawn upright in portrait; under the default display rotation the screen uses rotate mode 1,
     * so the raw frame is that picture turned 90 degrees clockwise.
     */
    private void feed(boolean eyesOpen) throws InterruptedException {
        // The preview size is read from the camera the screen configured, so the frame matches
        // what the screen expects.
        Camera camera = ReflectionHelpers.getField(screen.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // cx and cy are the centre of the upright picture, whose width is h and height w.
        int w = size.width, h = size.height, cx = h / 2, cy = w / 2;
        // NV21 is a w*h luma plane followed by w*h/2 interleaved chroma bytes. For 640x480 that is
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // (u, v) is the upright-picture point that raw pixel (x, y) shows. The background
                // luma is 30.
                int u = y, v = w - 1 - x, value = 30;
                // The oval has half-axes of 120 across and 150 down. At u = cx + 120, v = cy, fx
                // is 1 and the point is on the edge.
                double fx = (u - cx) / 120.0, fy = (v - cy) / 150.0;
                if (fx * fx + fy * fy <= 1) {
                    value = 220;
                    // Eyes sit 60 left and right of centre, 50 above it.
                    for (int ex : new int[] {cx - 60, cx + 60}) {
                        int dx = u - ex, dy = v - (cy - 50);
                        // An open eye is a disc of radius 15 (15 squared is 225). A closed eye is
                        // a bar 41 wide and 5 tall.
                        if (eyesOpen ? dx * dx + dy * dy <= 225 : Math.abs(dx) <= 20 && Math.abs(dy) <= 2) {
                            value = 20;
                        }
                    }
                }
                // Only luma is painted; every chroma byte is filled afterwards.
                nv21[y * w + x] = (byte) value;
            }
        }
        // 128 is zero chroma, so the frame is plain grey levels.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // Delivers the bytes to the preview callback the screen registered on the shadow camera.
        shadowOf(camera).invokePreviewCallback(nv21);
        Thread.sleep(200);   // the camera's frame interval; each frame's scoring runs on its own thread
        // an open-eyed frame is the best one: let its thread keep it before the next frame (a blink reports the kept one)
        for (long end = System.currentTimeMillis() + 10000; eyesOpen && ReflectionHelpers.getField(screen.get(), "faceImage") == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) { }
    }

    /** The screen answers from its worker threads and the main looper: run it until the host has heard count calls. */
    private void await(int count) throws InterruptedException {
        // Gives up after 10 seconds so a missing call fails the assertion instead of hanging. Each
        // pass idles the main looper to run posted work.
        for (long end = System.currentTimeMillis() + 10000; heard.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void onFacialRecognitionCompleted(Bitmap face) {
        // Keeps the last bitmap handed over, overwriting any earlier one.
        this.face = face;
        heard.add("completed");
    }

    @Override
    public void onFacialRecognitionTimedOut(Bitmap face) {
        this.face = face;
        heard.add("timedOut");
    }

    @Override
    public void onFacialRecognitionCanceled() {
        heard.add("canceled");
    }
}
