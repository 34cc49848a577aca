/*
 * Fakes a landscape device with cameras, launches MainActivity from the launcher intent, draws its
 * window into a bitmap with native graphics and saves it as a PNG. device() must run before the
 * activity is built, so the camera feature, camera info and profiles already exist when the
 * activity asks for them.
 */
package fennenix.pix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start example: plays the host's part (a device with a back camera 0 and a front camera 1, and
 * the launcher), starts MainActivity and writes its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	// the device: the given cameras (CAMERA_FACING_BACK 0, CAMERA_FACING_FRONT 1), each with a high quality video profile
	static void device(int... facings) {
		// the camera feature is on only when at least one facing is given, so device() with no
		// arguments gives a device without a camera
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", facings.length > 0);
		for (int i = 0; i < facings.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[i];
			info.orientation = 90;
			// the camera id is the argument's index, so the argument order sets the ids: back
			// first gives 0, front gives 1
			ShadowCamera.addCameraInfo(i, info);
			// every camera gets the same high quality profile, 640x480 at 30 fps
			ShadowCamcorderProfile.addProfile(i, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 640, 480, 3, 96000, 44100, 2));
		}
	}

	// the launcher's intent
	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	@Test
	public void start() throws Exception {
		device(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// setup() runs the lifecycle through to a visible window, so the decor view has its size
		// before it is drawn
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		View w = a.getWindow().getDecorView();
		// at mdpi one dp is one pixel, so the bitmap's size follows the 640dp by 360dp screen set
		// in @Config
		Bitmap bm = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
		w.draw(new android.graphics.Canvas(bm));
		// the path is relative to the working directory, and the target directory must already
		// exist or the stream fails
		File f = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless, so the quality value of 100 has no effect here
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Pix started; its window: " + f);
	}
}
