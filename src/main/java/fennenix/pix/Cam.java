/*
 * Wraps an android.hardware.Camera for a capture screen: opening the rear or front camera or a
 * torch-only mode, taking JPEG pictures, recording video through MediaRecorder, and adjusting
 * flash, zoom and rotation. open picks a camera index, releases any previous camera, applies the
 * largest picture size and builds a Preview surface. When that surface reports a size, Preview
 * binds the camera to it and restarts the preview. Most methods return early while the camera
 * field is null, so after close() they do nothing until open succeeds again. Picture data goes to
 * the Context, which receives it as its Camera.PictureCallback.
 */
package fennenix.pix;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import fennenix.lib.dbs;

public class Cam {
	private final Context ctx;
	/**
	 * Null while closed. Set by open and cleared by close.
	 */
	private Camera camera;
	/**
	 * Index chosen by getCameraIdx. It also selects the camcorder profile and the CameraInfo used
	 * for rotation.
	 */
	private int cameraIdx;
	private Preview preview;
	/**
	 * Set from the point where startVideoCapture creates a recorder until stopVideoCapture
	 * releases it. focus() does nothing while it is set.
	 */
	private MediaRecorder mediaRecorder;

	Cam(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * The result of open is not kept. If opening fails, getPreviewView returns null.
	 */
	Cam(Context ctx, int camChoice) {
		this.ctx = ctx;
		open(camChoice);
	}

	/**
	 * 'B' is not 'F', so getCameraIdx treats it as a request for the rear camera.
	 */
	public final boolean open() {
		return open('B');
	}

	public final boolean open(int camChoice) {
		// Choice 'L' opens the default camera with the torch on; this path leaves cameraIdx and
		// preview as they were.
		if (camChoice == 'L') {
			// REAR CAMERA, FLASH ON
			close();
			// Camera.open() with no index opens the first back-facing camera or returns null. No
			// Preview is built here, so the preview runs without a display surface.
			camera = Camera.open();
			if (camera == null)
				return false;

			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				// setParameters throws if the device rejects torch mode. The exception is
				// swallowed and the preview starts anyway.
				camera.setParameters(params);
			} catch (Exception e) { }
			camera.startPreview();
		} else {
			// REAR OR FRONT CAMERA
			int camIdx = getCameraIdx(ctx, camChoice);
			// The index is looked up before close(), so a request for a missing camera returns
			// false and leaves the current camera open.
			if (camIdx < 0)
				return false;
			else
				close();
			cameraIdx = camIdx;
			// Camera.open throws while another app holds the camera.
			try {
				camera = Camera.open(cameraIdx);
			} catch (RuntimeException e) {
				// close() has already cleared camera, so after this failure camera stays null
				// while cameraIdx holds the new index.
				return false;
			}
			setParams();
			// Preview binds itself to the camera only later, in surfaceChanged.
			preview = new Preview(ctx, camera);
		}
		return true;
	}

	public void close() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * With useAF, the autofocus callback calls this method again with useAF false, whether or not
	 * focus succeeded. So true only means the request was issued.
	 */
	public boolean takePicture(final boolean shutter, boolean useAF) {
		if (camera == null)
			return false;
		if (useAF) {
			camera.cancelAutoFocus();
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
						takePicture(shutter, false);
				}
			});
		} else {
			// shutter chooses between an empty ShutterCallback and null, and no raw callback is
			// given. ctx must implement Camera.PictureCallback, or the cast throws
			// ClassCastException.
			camera.takePicture(shutter ? new Camera.ShutterCallback() {
				@Override
				public void onShutter() { }
			} : null, null, (Camera.PictureCallback)ctx);
		}
		return true;
	}

	/**
	 * As in takePicture, useAF defers the real start to the autofocus callback. True is returned
	 * before recording begins, and a later failure is reported only through dbs.dbt.
	 */
	public boolean startVideoCapture(final String fileName, boolean useAF) {
		if (useAF) {
			camera.cancelAutoFocus();
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
						startVideoCapture(fileName, false);
				}
			});
			return true;
		}
		mediaRecorder = new MediaRecorder();
		// The camera is unlocked so MediaRecorder can take it over. stopVideoCapture locks it
		// again.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// The high-quality profile for the same cameraIdx is applied after both sources, and the
		// output file and preview surface are set before prepare.
		mediaRecorder.setProfile(CamcorderProfile.get(cameraIdx, CamcorderProfile.QUALITY_HIGH));
		mediaRecorder.setOutputFile(fileName);
		// preview is the surface built by the last rear or front open.
		mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			dbs.dbt(ctx, "Video Recording Start Failed!");
			// Releases the half-built recorder and relocks the camera before reporting failure.
			stopVideoCapture();
			return false;
		}
		return true;
	}

	public void stopVideoCapture() {
		if (mediaRecorder != null) {
			try {
				// stop throws when nothing was recorded. The recorder is still reset and released
				// afterwards.
				mediaRecorder.stop();
			} catch (Exception e) { }
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
		}
	}

	/**
	 * The platform leaves the preview stopped after takePicture, and this starts it again. Errors
	 * are ignored.
	 */
	public void restart() {
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.startPreview();
			} catch (Exception e) { }
		}
	}

	private void setParams() {
		if (camera == null)
			return;

		Camera.Parameters params = camera.getParameters();

		//select highest camera resolution
		List<Camera.Size> vs = params.getSupportedPictureSizes();
		// Keeps the size with the largest area by writing its width and height into the first
		// listed size. Example: sizes 640x480 and 1920x1080 give 1920x1080.
		Camera.Size v = vs.get(0);
		for (Camera.Size i : vs) {
			if ((i.width * i.height) > (v.width * v.height)) {
				v.width = i.width;
				v.height = i.height;
			}
		}
		params.setPictureSize(v.width, v.height);

		//set preview size to picture size
		params.setPreviewSize(v.width, v.height);

		//set picture quality
		params.setJpegQuality(100);

		//set flash
		params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

		//use the video frame size as preview size if it fits the picture size
		CamcorderProfile camcorderProfile = CamcorderProfile.get(cameraIdx, CamcorderProfile.QUALITY_HIGH);
		// Example: a 4000x3000 picture with a 1920x1080 high profile gives a 1920x1080 preview. A
		// profile larger than the picture leaves the preview at picture size.
		if (camcorderProfile.videoFrameWidth <= v.width &&
			camcorderProfile.videoFrameHeight <= v.height)
			params.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

		//set camera parameters
		try {
			// If any value is unsupported, setParameters throws and none of these settings take
			// effect.
			camera.setParameters(params);
		} catch (Exception e) { }
	}

	/**
	 * Maps the flash mode to the codes setFlash takes: 'A' auto, 'O' on, 'X' off, 'T' torch.
	 * Returns 0 while closed, when flash is unsupported (null), or for any other mode.
	 */
	public int getFlash() {
		if (camera == null)
			return 0;

		Camera.Parameters params = camera.getParameters();
		String s = params.getFlashMode();
		if (s == null)
			return 0;
		if (s.equals(Camera.Parameters.FLASH_MODE_AUTO))
			return 'A';
		if (s.equals(Camera.Parameters.FLASH_MODE_ON))
			return 'O';
		if (s.equals(Camera.Parameters.FLASH_MODE_OFF))
			return 'X';
		if (s.equals(Camera.Parameters.FLASH_MODE_TORCH))
			return 'T';
		return 0;
	}

	public void setFlash(int flashChoice) {
		if (camera == null)
			return;

		Camera.Parameters params = camera.getParameters();
		// Any other code leaves the mode unchanged, but the parameters are still written back.
		switch (flashChoice) {
			case 'A':
				params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				break;
			case 'O':
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				break;
			case 'X':
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				break;
			case 'T':
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				break;
		}
		try {
			camera.setParameters(params);
		} catch (Exception e) { }
	}

	/**
	 * deviceOrientation is in degrees. A front sensor at 270 with the device at 90 gives
	 * (270-90+360)%360 = 180, and the +360 keeps the result non-negative. A rear sensor at 90 with
	 * the device at 270 gives (90+270)%360 = 0.
	 */
	public void setRotation(int deviceOrientation) {
		if (camera == null)
			return;

		Camera.Parameters params = camera.getParameters();

		//set rotation
		Camera.CameraInfo camerainfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraIdx, camerainfo);
		if (camerainfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			params.setRotation((camerainfo.orientation - deviceOrientation + 360) % 360);
		} else {
			params.setRotation((camerainfo.orientation + deviceOrientation) % 360);
		}

		//set camera parameters
		try {
			camera.setParameters(params);
		} catch (Exception e) { }
	}

	/**
	 * Starts an autofocus cycle with an empty callback, so nothing waits on the result.
	 */
	public void focus() {
		if (camera == null || mediaRecorder != null)
			return;

		camera.cancelAutoFocus();
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) { }
		});
	}

	/**
	 * Both zoom getters return -1 while closed, and otherwise the current parameter value.
	 */
	public int getMaxZoom() {
		if (camera == null)
			return -1;

		Camera.Parameters params = camera.getParameters();
		return params.getMaxZoom();
	}

	public int getZoom() {
		if (camera == null)
			return -1;

		Camera.Parameters params = camera.getParameters();
		return params.getZoom();
	}

	public void setZoom(int value) {
		if (camera == null)
			return;

		Camera.Parameters params = camera.getParameters();
		// Clamps the value into 0..max: with max 30, 50 becomes 30 and -5 becomes 0.
		if (value < 0)
			value = 0;
		else if (value > params.getMaxZoom())
			value = params.getMaxZoom();
		params.setZoom(value);
		try {
			camera.setParameters(params);
		} catch (Exception e) { }
	}

	/**
	 * Same largest-area scan as setParams, but it only reports the result. Returns null while
	 * closed.
	 */
	public Point getPictureSize() {
		if (camera == null)
			return null;

		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> vs = params.getSupportedPictureSizes();
		Camera.Size v = vs.get(0);
		for (Camera.Size i : vs) {
			if ((i.width * i.height) > (v.width * v.height)) {
				v.width = i.width;
				v.height = i.height;
			}
		}
		return new Point(v.width, v.height);
	}

	/**
	 * Returns the first matching index. Only 'F' asks for the front camera. Returns -1 when the
	 * device has no camera feature or none faces that way.
	 */
	public static int getCameraIdx(Context ctx, int camChoice) {
		//check for camera
		if (!ctx.getPackageManager().hasSystemFeature("android.hardware.camera"))
			return -1;

		//look for a rear facing camera, or a front facing one if requested
		int camType = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Any other code asks for a rear camera.
		if (camChoice == 'F')
			camType = Camera.CameraInfo.CAMERA_FACING_FRONT;

		//get index of camera
		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo camerainfo = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, camerainfo);
			if (camerainfo.facing == camType)
				return i;
		}
		return -1;
	}

	/**
	 * After an 'L' open, this returns the Preview from an earlier rear or front open, or null if
	 * there was none.
	 */
	public SurfaceView getPreviewView() {
		return camera == null ? null : preview;
	}

	/**
	 * surfaceChanged reads the enclosing Cam's camera field, not the constructor argument, so it
	 * acts on whichever camera is open at that moment.
	 */
	private class Preview extends SurfaceView implements SurfaceHolder.Callback {
		public Preview(Context ctx, Camera camera) {
			super(ctx);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) { }

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) { }

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				// The preview is stopped before the display surface is changed. Exceptions,
				// including one from a null camera, are swallowed.
				camera.stopPreview();

				camera.setPreviewDisplay(holder);
				camera.startPreview();

				focus();
			} catch (Exception e) { }
		}
	}
}
