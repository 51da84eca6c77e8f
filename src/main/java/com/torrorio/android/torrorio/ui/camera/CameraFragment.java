/*
 * Shows a live camera preview in a SurfaceView, captures a JPEG and hands a recoded copy and a
 * three-element coordinate array to a SendImageListener. setUpCamera must run after the view is
 * inflated: it records size and quality limits, picks rear and front camera indices and registers
 * surface callbacks that open, start and release the camera. activateCamera opens the chosen
 * camera, derives the display rotation from screen rotation and sensor orientation, and sizes the
 * preview to the frame. takePicture autofocuses, picks a picture size near maxWidth by maxHeight
 * and passes the bytes to processImage, which recodes them using the rotation and preview size
 * stored by activateCamera.
 */
package com.torrorio.android.torrorio.ui.camera;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")

public class CameraFragment extends Fragment {

	private static final String TAG = "CameraFragment";
	/**
	 * Largest allowed difference between a size's width/height ratio and the target ratio. With a
	 * 1024 by 1024 target (ratio 1.0), a 1280x960 size (1.333) is skipped.
	 */
	final double ASPECT_TOLERANCE = 0.1;

	public interface SendImageListener {
		public void sendImage(Uri uri, double[] gpsCoordinates);
	}

	protected FrameLayout cameraFrame;
	protected SurfaceView cameraView;
	private Camera activeCamera;
	private SurfaceHolder cameraHolder;
	/**
	 * Display rotation in degrees set by activateCamera; processImage reuses it to orient the
	 * saved image.
	 */
	private int rotation;
	/**
	 * Preview dimensions as shown on screen, so width and height are swapped from the camera size
	 * when rotation is 90 or 270.
	 */
	private int previewWidth;
	private int previewHeight;
	private SendImageListener listener;
	/**
	 * Becomes true only at the end of setUpCamera; until then onPause and onResume leave the
	 * camera alone.
	 */
	private boolean isActive = false;
	private boolean activeCameraIsFront = false;
	private int maxWidth = 1024;
	private int maxHeight = 1024;
	private int imageQuality = 75;

	/**
	 * -1 means no camera of that facing. After setUpCamera a missing index copies the other, so
	 * both stay -1 only when no front or rear camera was found.
	 */
	private int rearCameraIndex = -1;
	private int frontCameraIndex = -1;
	private int activeCameraIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camera, container, false);
	}

	/**
	 * Uses getView(), so it must be called after onCreateView; it also stores the listener that
	 * processImage calls.
	 */
	public void setUpCamera(int maxWidth, int maxHeight, int imageQuality, boolean useRearCamera, SendImageListener listener) {
		Log.d(TAG, "setUpCamera");

		this.maxWidth    = maxWidth;
		this.maxHeight   = maxHeight;
		this.imageQuality = imageQuality;

		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameras = Camera.getNumberOfCameras();
		Log.d(TAG,"available camera count: " + cameras);

		// If several cameras share a facing, the last one found wins.
		for (int i = 0; i < cameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				rearCameraIndex = i;
				Log.d(TAG, "found a rear facing camera");
			} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraIndex = i;
				Log.d(TAG, "found a front facing camera");
			} else {
				Log.d(TAG, "found a camera facing: " + info.facing);
			}
		}

		// Fallback so both fields point at a real camera whenever at least one exists.
		if (rearCameraIndex == -1) {
			rearCameraIndex = frontCameraIndex;
		}

		if (frontCameraIndex == -1) {
			frontCameraIndex = rearCameraIndex;
		}

		if (useRearCamera) {
			activeCameraIndex = rearCameraIndex;
		} else {
			activeCameraIndex = frontCameraIndex;
		}

		cameraFrame = (FrameLayout) getView();
		Log.d(TAG, "cameraFrame = " + cameraFrame);
		cameraView = (SurfaceView) getView().findViewById(R.id.camera_surface);
		Log.d(TAG, "cameraView = " + cameraView);
		cameraHolder = cameraView.getHolder();
		cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The camera opens only once a surface exists, because setPreviewDisplay needs the
		// holder's surface.
		cameraHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				activateCamera();
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
				if (activeCamera != null) {
					activeCamera.startPreview();
				}
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (activeCamera != null) {
					activeCamera.stopPreview();
					// Releasing when the surface goes away frees the camera for other users;
					// activeCamera becomes null so later calls skip it.
					activeCamera.release();
					activeCamera = null;
				}
			}
		});

		this.listener = listener;
		isActive = true;
	}

	public boolean hasAnyCameras() {
		// True if any front or rear camera was found, because of the fallbacks in setUpCamera.
		return (activeCameraIndex != -1);
	}

	public boolean hasTwoCameras() {
		// Equal when only one camera exists, since the missing index copied the other one.
		return (rearCameraIndex != frontCameraIndex);
	}

	public boolean usingRearCamera() {
		return (activeCameraIndex == this.rearCameraIndex);
	}

	public void toggleCamera() {
		// With a single camera both indices match, so this simply reopens the same camera.
		activeCameraIndex = (activeCameraIndex == this.frontCameraIndex) ? this.rearCameraIndex : this.frontCameraIndex;
		activateCamera();
		startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isActive) {
			deactivateCamera();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reopens only when the camera was released, for example by onPause.
		if (isActive && activeCamera == null) {
			activateCamera();
			startPreview();
		}
	}

	public void activateCamera() {

		if (activeCameraIndex == -1) return;

		// The previous camera is stopped and released first; a camera left open would keep holding
		// the device.
		if (activeCamera != null) {
			activeCamera.stopPreview();
			activeCamera.release();
		}

		activeCamera = null;

		try {
			// Camera.open throws a RuntimeException when the camera is unavailable; it is logged
			// and activeCamera stays null.
			activeCamera = Camera.open(activeCameraIndex);
		} catch (RuntimeException e) {
			Log.e(TAG, "Camera failed to open" + e);
		}

		boolean isFrontCamera = false;
		// Default sensor orientation, used when the info lookup fails.
		int cameraOrientation = 90;

		if (activeCamera != null) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(activeCameraIndex, info);
				isFrontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				cameraOrientation = info.orientation;
			} catch (RuntimeException e) {
				Log.e(TAG, "Failed to get camera info" + e);
			}
		}

		if (activeCamera == null) {
			// Retry with the no-argument Camera.open, which opens the first rear-facing camera;
			// isFrontCamera stays false.
			activeCamera = Camera.open();
		}

		if (activeCamera != null) {
			activeCameraIsFront = isFrontCamera;
			rotation = 0;

			switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 90;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 270;
				break;
			}

			// The front camera is mirrored, so its angle is added and then reversed. Example: a
			// front sensor at 270 on screen rotation 0 gives 270, then 90. A rear sensor at 90 on
			// screen rotation 90 gives 360, which modulo360 reduces to 0.
			if (isFrontCamera) {
				rotation = ImagePickerHelper.modulo360(rotation + cameraOrientation);
				rotation = ImagePickerHelper.modulo360(360-rotation);
			} else {
				rotation = ImagePickerHelper.modulo360(cameraOrientation - rotation + 360);
			}

			activeCamera.setDisplayOrientation(rotation);

			Camera.Parameters parameters = activeCamera.getParameters();
			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

			double diff = Double.MAX_VALUE;
			Camera.Size bestSize = null;

			// The frame can report 0 before layout; the layout params below fall back to the
			// preview size in that case.
			int targetHeight = cameraFrame.getHeight();
			int targetWidth  = cameraFrame.getWidth();
			double targetAspectRatio = ((double) targetWidth) / targetHeight;

			boolean flipCamera = false;
			// At 90 or 270 degrees the camera's width appears as the on-screen height, so ratios
			// and heights are compared with width and height swapped.
			if (rotation == 90 || rotation == 270) {
				flipCamera = true;
			}

			// Used if no size falls within ASPECT_TOLERANCE of the frame's ratio.
			bestSize = previewSizes.get(0);

			previewWidth  = flipCamera ? bestSize.height : bestSize.width;
			previewHeight = flipCamera ? bestSize.width : bestSize.height;

			for (Camera.Size size : previewSizes) {
				// Example: a 1080x1920 portrait frame has ratio 0.5625; a 1920x1080 size flipped
				// gives 1080/1920 = 0.5625 and shown height 1920, so its diff is 0.
				double ar = flipCamera ? ((double) size.height) / size.width : ((double) size.width) / size.height;
				int shownHeight = flipCamera ? size.width : size.height;
				if (Math.abs(ar - targetAspectRatio) > ASPECT_TOLERANCE) continue;
				if (Math.abs(shownHeight - targetHeight) < diff) {
					bestSize = size;
					previewWidth  = flipCamera ? size.height : size.width;
					previewHeight = shownHeight;
					diff = Math.abs(shownHeight - targetHeight);
				}
			}

			android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) cameraView.getLayoutParams();
			lp.width  = (targetWidth  > 0) ? targetWidth  : previewWidth;
			lp.height = (targetHeight > 0) ? targetHeight : previewHeight;

			cameraView.setLayoutParams(lp);
			cameraFrame.requestLayout();

			Log.d(TAG, "camera sizes: width " + bestSize.width + ", height " + bestSize.height + ", previewWidth " + previewWidth + ", previewHeight " + previewHeight + ", targetWidth " + targetWidth + ", targetHeight " + targetHeight);

			parameters.setPreviewSize(bestSize.width, bestSize.height);
			parameters.setJpegQuality(imageQuality);

			int requestedOrientation = rotation;
			// On API levels above 13 the front camera's JPEG rotation is the negation of the
			// display rotation, so display 90 becomes 270 after modulo360.
			if (Build.VERSION.SDK_INT > 13 && isFrontCamera) {
				requestedOrientation = -rotation;
			}

			parameters.setRotation(ImagePickerHelper.modulo360(requestedOrientation));
			parameters.setPictureFormat(PixelFormat.JPEG);

			// Focus mode must be set before setParameters so it is applied together with the size
			// and rotation.
			continuousFocus(parameters);

			activeCamera.setParameters(parameters);

			try {
				activeCamera.setPreviewDisplay(cameraHolder);
			} catch (IOException e) {
				// On failure the camera is released and cleared, so the preview and capture
				// methods skip it.
				activeCamera.release();
				activeCamera = null;
			}
		}
	}

	public void deactivateCamera() {
		if (activeCamera != null) {
			activeCamera.stopPreview();
			activeCamera.release();
			activeCamera = null;
		}
	}

	/**
	 * Prefers continuous-picture focus, then auto focus; if neither is supported, the camera's own
	 * mode is left unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void continuousFocus(Camera.Parameters parameters) {
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	public void stopPreview() {
		if (activeCamera != null) {
			activeCamera.stopPreview();
		}
	}

	public void startPreview() {
		if (activeCamera != null) {
			activeCamera.startPreview();
		}
	}

	public void takePicture() {
		if (activeCamera != null) {
			// The focus callback ignores success, so the picture is taken even when focusing
			// fails.
			activeCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {

					Camera.Parameters parameters = camera.getParameters();
					List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

					if (pictureSizes != null && pictureSizes.size() > 0) {
						double diff = Double.MAX_VALUE;
						Camera.Size bestSize = null;

						// First pass keeps only sizes within tolerance of maxWidth/maxHeight,
						// choosing the one whose height is closest to maxHeight.
						double targetAspectRatio = ((double) maxWidth) / maxHeight;

						for (Camera.Size size : pictureSizes) {
							double ar = ((double) size.width) / size.height;
							if (Math.abs(ar - targetAspectRatio) > ASPECT_TOLERANCE) continue;
							if (Math.abs(size.height - maxHeight) < diff) {
								bestSize = size;
								diff = Math.abs(size.height - maxHeight);
							}
						}

						// No size matched the ratio, so the height closest to maxHeight is picked
						// regardless of shape.
						if (bestSize == null) {
							diff = Double.MAX_VALUE;
							for (Camera.Size size : pictureSizes) {
								if (Math.abs(size.height - maxHeight) < diff) {
									bestSize = size;
									diff = Math.abs(size.height - maxHeight);
								}
							}
						}

						if (bestSize != null) {
							parameters.setPictureSize(bestSize.width, bestSize.height);
							camera.setParameters(parameters);

							// The raw and postview callbacks are null, so only the JPEG callback
							// receives image data.
							camera.takePicture(new Camera.ShutterCallback() {
								@Override
								public void onShutter() {}
							}, null, null, new Camera.PictureCallback() {
								@Override
								public void onPictureTaken(byte[] data, Camera camera) {
									processImage(data);
									// The preview is left stopped after a capture; processImage
									// restarts it only on its error paths.
									camera.stopPreview();
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Recodes an existing image to the stored size and quality limits and sends it. Out of memory
	 * is reported as critical and both error types show an alert and restart the preview without
	 * calling the listener.
	 */
	public void processImage(Uri originalImage) {

		Uri recodedImage;
		double[] gpsCoordinates = new double[3];

		try {
			recodedImage = ImagePickerHelper.recodeImage(originalImage, maxWidth, maxHeight, imageQuality, gpsCoordinates, getActivity());
		} catch (OutOfMemoryError e) {
			Application.rollbarReport(TAG, "critical", "Image coding", e);
			Application.getInstance().alert(R.string.image_decode_error_memory_title, R.string.image_decode_error_memory_text, getActivity());
			startPreview();
			return;
		} catch (IOException e) {
			Application.getInstance().alert(R.string.image_decode_error_title, R.string.image_decode_error_text, getActivity());
			startPreview();
			return;
		}

		// listener comes from setUpCamera, so that method must have run first.
		listener.sendImage(recodedImage, gpsCoordinates);
	}

	private void processImage(byte[] data) {

		Uri recodedImage;
		double[] gpsCoordinates = new double[3];

		try {
			// Example: rear camera with rotation 90 gives 0. A front camera on API level above 13
			// with rotation 90 gives -180, which modulo360 turns into 180.
			int requestedOrientation = rotation - 90;

			if (Build.VERSION.SDK_INT > 13 && activeCameraIsFront) {
				requestedOrientation = -rotation - 90;
			}

			// The on-screen preview dimensions recorded by activateCamera are passed alongside the
			// JPEG bytes.
			recodedImage = ImagePickerHelper.recodeImage(data, previewWidth, previewHeight, maxWidth, maxHeight, imageQuality, ImagePickerHelper.modulo360(requestedOrientation), gpsCoordinates, getActivity());
		} catch (OutOfMemoryError e) {
			Application.rollbarReport(TAG, "critical", "Image coding", e);
			Log.d(TAG, "out of memory", e);
			Application.getInstance().alert(R.string.image_decode_error_memory_title, R.string.image_decode_error_memory_text, getActivity());
			startPreview();
			return;
		} catch (IOException e) {
			Log.d(TAG, "io exception", e);
			Application.getInstance().alert(R.string.image_decode_error_title, R.string.image_decode_error_text, getActivity());
			startPreview();
			return;
		}

		listener.sendImage(recodedImage, gpsCoordinates);
	}
}
