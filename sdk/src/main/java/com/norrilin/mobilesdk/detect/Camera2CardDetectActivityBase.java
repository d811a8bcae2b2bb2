/*
 * Shows a portrait camera2 preview and turns one tap into one still JPEG. onResume starts a
 * background handler thread, then opens the back camera at once or once the texture exists. The
 * device's onOpened builds the preview session, whose repeating request feeds every result to
 * mCaptureCallback. capture() and those results move mState through focus lock, precapture and
 * wait steps, ending in captureStillPicture, which sends one request to the ImageReader. onPause
 * closes the session, device and reader before stopping the thread. The BackgroundStateListener
 * timer is stopped on resume and started on pause.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Arrays;

/**
 * Base activity for manual card capture with the camera2 API: the back camera previews into a
 * texture at index 0 of mContentView, and a tap (or capture()) locks focus, runs the precapture
 * metering and takes one JPEG, which is handed to imageCaptured on the UI thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class Camera2CardDetectActivityBase extends Activity {

	private final static String logTag = Camera2CardDetectActivityBase.class.getName();

	// Steps of the still capture sequence, driven by the results of the preview requests.
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;
	private static final int STATE_WAITING_PRECAPTURE = 2;
	private static final int STATE_WAITING_NON_PRECAPTURE = 3;
	/**
	 * No case in process matches STATE_PICTURE_TAKEN or STATE_PREVIEW, so later preview results
	 * are ignored until capture() sets a waiting state again.
	 */
	private static final int STATE_PICTURE_TAKEN = 4;

	protected RelativeLayout mContentView;
	/**
	 * Set by a subclass if it has them; setHoldSteadyTextVisibility skips whichever is null.
	 */
	protected View initialMessageView, finalMessageView;
	/**
	 * Both stay null until onOpened and then onConfigured have run. closeCamera resets the session
	 * to null, and trigger needs both set.
	 */
	protected CaptureRequest.Builder mPreviewRequestBuilder;
	protected CameraCaptureSession mCaptureSession;

	private AutoFitTextureView mTextureView;
	/**
	 * Chosen in openCamera and read in createCameraPreviewSession to size the texture buffer, so
	 * openCamera always comes first.
	 */
	private Size mPreviewSize;
	private CameraDevice mCameraDevice;
	/**
	 * Created in openCamera. Its surface is both a session output and the still request's only
	 * target, so it must exist before the session is created.
	 */
	private ImageReader mImageReader;
	private HandlerThread mBackgroundThread;
	/**
	 * Runs camera device callbacks and capture results off the UI thread. It is valid only between
	 * onResume and onPause.
	 */
	private Handler mBackgroundHandler;
	/**
	 * Written on the UI thread by capture() and on the background thread by process. Only process
	 * reads it.
	 */
	private int mState = STATE_PREVIEW;

	/**
	 * Gets the captured JPEG on the UI thread. The Image is closed when this returns, so its
	 * buffer must be copied here.
	 */
	public abstract void imageCaptured(Image image);

	/**
	 * Set only when the texture was not ready at onResume; the camera then opens as soon as the
	 * surface exists.
	 */
	private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
			openCamera(width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
			// Returning true tells the TextureView to release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		}
	};

	/**
	 * These run on mBackgroundHandler, the handler passed to manager.openCamera.
	 */
	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice cameraDevice) {
			mCameraDevice = cameraDevice;
			createCameraPreviewSession();
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			// Disconnect and error both null the field, so a session that finishes configuring
			// afterwards returns early in onConfigured.
			cameraDevice.close();
			mCameraDevice = null;
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			Utils.logDebug(logTag, "camera error " + error);
			cameraDevice.close();
			mCameraDevice = null;
		}
	};

	// The reader's listener is set without a handler, so images arrive on the UI thread, the
	// thread that also closes the reader in onPause.
	private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			// The reader holds at most two images. Each one is closed here even if imageCaptured
			// throws, so later captures still find a free buffer.
			Image image = reader.acquireNextImage();
			try {
				imageCaptured(image);
			} finally {
				image.close();
			}
		}
	};

	/**
	 * Gets a result for every repeating preview frame and for each trigger request. mState decides
	 * whether a result moves the sequence on.
	 */
	private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		private void process(CaptureResult result) {
			// Either key can be missing from a result, and each check below counts null as that
			// step being done.
			Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
			switch (mState) {
			case STATE_WAITING_LOCK:
				// A null AF state means the camera has no auto focus, so it is taken as locked.
				if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
						|| afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
					// With exposure already converged, the still is taken at once and precapture
					// metering is skipped.
					if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
						captureStillPicture();
					} else {
						// Otherwise precapture metering starts. For example, AE in SEARCHING leads
						// here and to STATE_WAITING_PRECAPTURE.
						trigger(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START,
								STATE_WAITING_PRECAPTURE);
					}
				}
				break;
			case STATE_WAITING_PRECAPTURE:
				// First waits for AE to enter precapture, or to ask for flash, so the next state
				// can wait for it to leave.
				if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
						|| aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
					mState = STATE_WAITING_NON_PRECAPTURE;
				}
				break;
			case STATE_WAITING_NON_PRECAPTURE:
				// Any AE state other than PRECAPTURE, for example CONVERGED, ends the wait and
				// takes the still.
				if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
					captureStillPicture();
				}
				break;
			}
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
			// Partial results are checked as well, so the sequence can advance before a frame's
			// full result arrives.
			process(partialResult);
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			process(result);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContentView = new RelativeLayout(this);
		mContentView.setBackgroundColor(getResources().getColor(android.R.color.black));

		mTextureView = new AutoFitTextureView(this);
		mTextureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message changes before the capture starts, so the user sees the final text
				// while focus and exposure settle.
				setHoldSteadyTextVisibility(View.VISIBLE);
				// Clearing the listener at the first tap means one tap takes only one picture.
				v.setClickable(false);
				v.setOnClickListener(null);
				// Before onConfigured sets the session, a tap takes no picture. The listener is
				// already cleared, so a second tap does not retry.
				if (mCaptureSession != null)
					capture();
			}
		});
		// Index 0 keeps the preview beneath the views the subclass adds afterwards.
		mContentView.addView(mTextureView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(mContentView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The thread must exist before openCamera, which hands its handler to the camera service.
		startBackgroundThread();
		// If the surface already exists, onSurfaceTextureAvailable will not fire again, so the
		// camera is opened here directly.
		if (mTextureView.isAvailable()) {
			openCamera(mTextureView.getWidth(), mTextureView.getHeight());
		} else {
			mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		}
		BackgroundStateListener.getInstance().stopTimer();
	}

	@Override
	public void onPause() {
		// Camera objects are closed before the thread stops, because their callbacks post to that
		// thread's handler.
		closeCamera();
		stopBackgroundThread();
		super.onPause();
		BackgroundStateListener.getInstance().startTimer();
	}

	// called when the activity has detected the user's press of the back key
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, and the task state and the listener are
		// updated afterwards.
		super.onBackPressed();
		AppContext.getInstance().setImageCaptureState(TaskState.CANCELED);

		// Both the controller and its listener are null-checked. onCancelCapture gets null for the
		// image, the properties and the latest frame.
		if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null)
			NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null, null);
	}

	/**
	 * Showing the final text also hides the initial text. Hiding the final text does not bring the
	 * initial text back.
	 */
	public void setHoldSteadyTextVisibility(int visibility) {
		if (initialMessageView != null && visibility == View.VISIBLE)
			initialMessageView.setVisibility(View.GONE);

		if (finalMessageView != null)
			finalMessageView.setVisibility(visibility);
	}

	/**
	 * Starts the still capture sequence by locking the focus. The picture is taken once focus and
	 * exposure have settled, and arrives in imageCaptured.
	 */
	public void capture() {
		// The focus request goes out as a one-off request. Its results, and those of the repeating
		// preview, reach process under STATE_WAITING_LOCK.
		trigger(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START, STATE_WAITING_LOCK);
	}

	// Sends the trigger once, then puts it back to idle (0 for both triggers), so the repeating
	// requests later built from mPreviewRequestBuilder do not trigger again.
	private void trigger(CaptureRequest.Key<Integer> key, int value, int state) {
		try {
			// The builder is shared with the repeating preview request. So the key is set, one
			// request is built and sent, and then the key is reset right away.
			mPreviewRequestBuilder.set(key, value);
			// mState changes before the request goes out, so the first result after it is judged
			// in the new state.
			mState = state;
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
			mPreviewRequestBuilder.set(key, 0);
		} catch (CameraAccessException e) {
			Utils.logDebug(logTag, e.getMessage());
		}
	}

	private void captureStillPicture() {
		// Set first, so results still arriving in a waiting state cannot start a second still
		// capture.
		mState = STATE_PICTURE_TAKEN;
		try {
			// The JPEG reader is the only target, so this frame goes to imageCaptured and not to
			// the preview texture.
			CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(mImageReader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			// Keeps the torch as the flashlight button left it.
			captureBuilder.set(CaptureRequest.FLASH_MODE, mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
			// No callback is given, because the picture reaches the app through the reader's
			// listener.
			mCaptureSession.capture(captureBuilder.build(), null, mBackgroundHandler);
		} catch (CameraAccessException e) {
			Utils.logDebug(logTag, e.getMessage());
		}
	}

	/**
	 * Opens the first back-facing camera. The JPEG size is the largest the camera offers, the
	 * preview size the largest up to 1920x1080; a camera that lists no sizes uses the texture's.
	 */
	private void openCamera(int width, int height) {
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			// Cameras facing front or external, or with no LENS_FACING, are skipped. If none faces
			// back, nothing opens and no preview appears.
			for (String cameraId : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK)
					continue;

				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				// Used for both sizes when the camera has no stream configuration map.
				Size[] textureSize = { new Size(width, height) };
				// For example, JPEG sizes 4032x3024 and 1920x1080 give 4032x3024. Preview sizes
				// 2560x1440, 1920x1080 and 1280x720 give 1920x1080 under the cap.
				Size jpegSize = largest(map != null ? map.getOutputSizes(ImageFormat.JPEG) : textureSize, Integer.MAX_VALUE, Integer.MAX_VALUE);
				mPreviewSize = largest(map != null ? map.getOutputSizes(SurfaceTexture.class) : textureSize, 1920, 1080);
				// The screen is portrait, so the sensor's landscape size is turned around.
				mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());

				// Room for two images, which is why the listener must close each one.
				mImageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
				mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
				// Stops at the first back camera. Setup goes on in mStateCallback.onOpened on the
				// background thread.
				manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
				return;
			}
		} catch (CameraAccessException e) {
			Utils.logDebug(logTag, e.getMessage());
		}
	}

	// The largest size by area within the bounds, or the first one when none fits.
	private static Size largest(Size[] choices, int maxWidth, int maxHeight) {
		Size largest = null;
		for (Size size : choices) {
			if (size.getWidth() <= maxWidth && size.getHeight() <= maxHeight
					&& (largest == null || (long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()))
				largest = size;
		}
		return largest != null ? largest : choices[0];
	}

	private void createCameraPreviewSession() {
		try {
			// Runs on the background thread from onOpened. The texture exists here, because
			// openCamera is only reached once it is available.
			SurfaceTexture texture = mTextureView.getSurfaceTexture();
			// The buffer takes the sensor-oriented size, for example 1920x1080, while the view's
			// aspect ratio was set turned around.
			texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
			Surface surface = new Surface(texture);

			mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mPreviewRequestBuilder.addTarget(surface);
			// capture() later sets the AF trigger on this same builder, so its continuous focus
			// mode stays in every request built from it.
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

			// Both surfaces are declared now, because a request may only target surfaces the
			// session was created with.
			mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					// The camera may have been closed while the session was being configured.
					if (mCameraDevice == null)
						return;
					// Stored only after the check passes; until then taps find no session and take
					// no picture.
					mCaptureSession = session;
					try {
						// The repeating request keeps sending results to mCaptureCallback, and
						// those results drive the capture steps.
						mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
					} catch (CameraAccessException e) {
						Utils.logDebug(logTag, e.getMessage());
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					Utils.logDebug(logTag, "capture session configuration failed");
				}
			}, mBackgroundHandler);
		} catch (CameraAccessException e) {
			Utils.logDebug(logTag, e.getMessage());
		}
	}

	private void closeCamera() {
		// Each object is closed and nulled, so the next onResume builds everything anew and a late
		// onConfigured sees the closed device.
		if (mCaptureSession != null) {
			mCaptureSession.close();
			mCaptureSession = null;
		}
		if (mCameraDevice != null) {
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if (mImageReader != null) {
			mImageReader.close();
			mImageReader = null;
		}
	}

	private void startBackgroundThread() {
		// A new thread on every resume, since a thread cannot be started again once it has quit.
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	private void stopBackgroundThread() {
		// quitSafely lets messages already due run before the looper ends, and join waits for the
		// thread to exit.
		mBackgroundThread.quitSafely();
		try {
			mBackgroundThread.join();
		} catch (InterruptedException e) {
			Utils.logDebug(logTag, e.getMessage());
		}
		mBackgroundThread = null;
		mBackgroundHandler = null;
	}
}
