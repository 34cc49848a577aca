/*
 * Robolectric tests of the camera screen: camera choice, pause and resume, the held shutter,
 * timer, video, zoom, flash, selfie, option buttons, thumbnail, orientation, saved folder and
 * leaving. Helpers find buttons by their KLayout names and send bare touch actions. They also
 * reach the device Camera inside Cam by reflection and move the main looper's clock so delayed
 * steps run.
 */
package fennenix.pix;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import fennenix.lib.KLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MainActivityTest {
	String root;

	@Before
	public void storage() {
		// The photo folder is then built under Robolectric's storage directory.
		root = FolderActivity.internalRoot = Environment.getExternalStorageDirectory().getPath();
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class, Start.launcher()).setup().get();
	}

	static Button button(Activity a, String name) {
		// Buttons got their ids from KLayout.ID, and the same name returns the same id.
		return (Button)a.findViewById(KLayout.ID(name));
	}

	static void touch(View v, int action) {
		// A single-pointer event at (1, 1); the tests vary only the action.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task that falls due, such
		// as timer ticks and delayed shots.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// the device's camera behind Cam
	static Camera device(MainActivity a) {
		return ReflectionHelpers.getField(a.camera, "camera");
	}

	static void focused(MainActivity a) {
		// Reports a successful focus; the shutter and video tests expect nothing saved or recorded
		// before it.
		shadowOf(device(a)).invokeAutoFocusCallback(true, device(a));
	}

	static int art(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void cameraScreenStartsOnTheBackCameraInTheDefaultFolder() {
		// The back camera is listed second. The expected id 1 and facing 'B' show that it is
		// preferred over the front one.
		Start.device(CAMERA_FACING_FRONT, CAMERA_FACING_BACK);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Start.launcher()).setup();
		MainActivity a = c.get();
		assertEquals(200, shadowOf((Vibrator)a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(root + "/Pix/(default)", a.photoFolder);
		assertTrue(new File(a.photoFolder).isDirectory());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals('B', a.facing);
		assertEquals(View.VISIBLE, button(a, "Shutter").getVisibility());
		// Home releases the camera; coming back opens it again, with the armed timer
		Camera held = device(a);
		button(a, "Timer").performClick();
		// Pausing releases the device camera. Resuming opens a new one, and the timer armed before
		// keeps counting from 10.
		c.pause();
		assertTrue(shadowOf(held).isReleased());
		c.resume();
		assertFalse(shadowOf(device(a)).isReleased());
		idle(1000);
		assertEquals("09", button(a, "Timer").getText().toString());
	}

	@Test
	public void frontCameraWhenNoBackOneAndNoCameraMessageWhenNone() {
		Start.device(CAMERA_FACING_FRONT);
		MainActivity a = start();
		assertEquals('F', a.facing);
		assertNotNull(button(a, "Shutter"));

		// With no cameras at all, camera stays null and the first child says "No Camera!".
		// Orientation changes and the menu key must still be handled without a crash.
		ShadowCamera.clearCameraInfo();
		Start.device();
		a = start();
		assertNull(a.camera);
		assertEquals("No Camera!", ((TextView)a.layout.getChildAt(0)).getText().toString());
		a.oel.onOrientationChanged(90);
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void shutterShootsWhileHeldWithNewNamesAndShowsTheThumbnail() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		touch(button(a, "Shutter"), MotionEvent.ACTION_DOWN);
		// Pressing alone saves nothing, because the shot waits for focus.
		assertEquals(0, new File(a.photoFolder).list().length);
		focused(a);
		idle(50);
		touch(button(a, "Shutter"), MotionEvent.ACTION_UP);
		idle(100);
		String[] names = new File(a.photoFolder).list();
		// Holding for 50 ms after focus gives two photos. Their names are date and time digits,
		// with an optional "a" that lets two shots in the same second differ.
		assertEquals(2, names.length);
		for (String n : names) assertTrue(n, n.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\(\\d\\d\\.\\d\\d\\.\\d\\d\\)a?\\.jpg"));
		assertTrue(new File(a.latestFile).exists());
		assertEquals(View.VISIBLE, button(a, "Preview").getVisibility());
		assertEquals(View.VISIBLE, button(a, "PreviewFrame").getVisibility());
	}

	@Test
	public void timerCountsDownShootsAndReloads() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		Button timer = button(a, "Timer");
		timer.performClick();
		// A click arms the timer at 10, and each second counts one down.
		assertEquals("10", timer.getText().toString());
		idle(1000);
		assertEquals("09", timer.getText().toString());
		timer.performLongClick();
		// A long click opens a list; item 1 sets 2 seconds.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("02", timer.getText().toString());
		idle(1000);
		// After one second no focus has been asked for. After the second, the shot starts with a
		// focus request and the display is reloaded with "02".
		assertFalse(shadowOf(device(a)).hasRequestedAutoFocus());
		idle(1000);
		assertTrue(shadowOf(device(a)).hasRequestedAutoFocus());
		assertEquals("02", timer.getText().toString());
		// A further click disarms the timer: three seconds later the display has not moved and the
		// button has its disarmed colour.
		timer.performClick();
		idle(3000);
		assertEquals("02", timer.getText().toString());
		assertEquals(0xffcccccc, ((ColorDrawable)timer.getBackground()).getColor());
	}

	@Test
	public void videoModeRecordsOnShutterReleaseWithASecondsCounter() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		button(a, "Timer").performClick();
		button(a, "Video").performClick();
		// In video mode the shutter shows the video art. A press and release, then focus, starts
		// recording an .mp4 in the photo folder.
		assertEquals(R.drawable.video1, art(button(a, "Shutter")));
		touch(button(a, "Shutter"), MotionEvent.ACTION_DOWN);
		touch(button(a, "Shutter"), MotionEvent.ACTION_UP);
		focused(a);
		MediaRecorder r = ReflectionHelpers.getField(a.camera, "mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r).getState());
		assertTrue(shadowOf(r).getOutputPath().startsWith(a.photoFolder + "/"));
		assertTrue(shadowOf(r).getOutputPath().endsWith(".mp4"));
		idle(4100);
		// While recording, the Timer button carries the seconds counter the test name speaks of.
		assertEquals("02", button(a, "Timer").getText().toString());
		// A second release stops recording: the recorder is released and its field cleared, and a
		// second later the timer shows 10 again.
		touch(button(a, "Shutter"), MotionEvent.ACTION_UP);
		assertNull(ReflectionHelpers.getField(a.camera, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
		idle(1000);
		assertEquals("10", button(a, "Timer").getText().toString());
		button(a, "Video").performClick();
		assertEquals(R.drawable.cam, art(button(a, "Shutter")));
	}

	@Test
	public void zoomStepsWithinItsRangeWhileHeld() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		Camera.Parameters p = device(a).getParameters();
		// Sets the largest zoom to 30.
		p.set("max-zoom", 30);
		device(a).setParameters(p);
		touch(button(a, "Zoom+"), MotionEvent.ACTION_DOWN);
		idle(150);
		// Holding Zoom+ steps the zoom while held: after 150 ms it is 6, and two seconds later it
		// has stopped at the maximum, 30, never beyond.
		assertEquals(6, a.camera.getZoom());
		idle(2000);
		touch(button(a, "Zoom+"), MotionEvent.ACTION_UP);
		assertEquals(30, a.camera.getZoom());
		assertTrue(shadowOf(device(a)).hasRequestedAutoFocus());
		// Zoom- likewise stops at 0, and releasing a zoom button asks for focus.
		touch(button(a, "Zoom-"), MotionEvent.ACTION_DOWN);
		idle(2000);
		touch(button(a, "Zoom-"), MotionEvent.ACTION_UP);
		idle(1000);
		assertEquals(0, a.camera.getZoom());
	}

	@Test
	public void flashTogglesOffAndOnWithItsArt() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		// Flash codes: 'X' is off and 'O' is on, each with its own art.
		assertEquals('X', a.camera.getFlash());
		button(a, "Flash").performClick();
		assertEquals('O', a.camera.getFlash());
		assertEquals(R.drawable.flash_on, art(button(a, "Flash")));
		button(a, "Flash").performClick();
		assertEquals('X', a.camera.getFlash());
		assertEquals(R.drawable.flash_off, art(button(a, "Flash")));
	}

	@Test
	public void selfieSwitchesToTheFrontCameraAndBack() {
		Start.device(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
		MainActivity a = start();
		Camera back = device(a);
		button(a, "Selfie").performClick();
		// Back is id 0 and front is id 1 here; each switch releases the held device and opens the
		// other.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		button(a, "Selfie").performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		back = device(a);
		a.camera.open('L');
		assertTrue(shadowOf(back).isReleased());
	}

	@Test
	public void optionsAndMenuKeyShowAndHideTheOptionButtonsAndLongPressLeaves() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		// The option buttons start hidden. Options shows all five, the menu key hides them, and a
		// long press on Options finishes the activity.
		assertEquals(View.INVISIBLE, button(a, "Flash").getVisibility());
		button(a, "Options").performClick();
		for (String s : new String[]{"Flash", "Timer", "Video", "Directory", "Selfie"})
			assertEquals(s, View.VISIBLE, button(a, s).getVisibility());
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, button(a, "Directory").getVisibility());
		button(a, "Options").performLongClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void thumbnailOpensTheViewerOnTheLatestPhotoAndHidesWhenItIsGone() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		touch(button(a, "Shutter"), MotionEvent.ACTION_DOWN);
		touch(button(a, "Shutter"), MotionEvent.ACTION_UP);
		focused(a);
		button(a, "Preview").performClick();
		Intent viewer = shadowOf(a).getNextStartedActivity();
		// The thumbnail opens MainActivity itself as the viewer, with the latest file under
		// "Preview".
		assertEquals(MainActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(a.latestFile, viewer.getStringExtra("Preview"));
		new File(a.latestFile).delete();
		// With the file gone, the frame opens nothing and hides the thumbnail.
		button(a, "PreviewFrame").performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(View.INVISIBLE, button(a, "Preview").getVisibility());
	}

	@Test
	public void turningTheDeviceTurnsTheButtonsAndTheJpegRotation() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		// At 80 degrees the buttons turn to -180 and the JPEG rotation parameter to 180; at 300,
		// to -360 and 0.
		a.oel.onOrientationChanged(80);
		assertEquals(-180f, button(a, "Shutter").getRotation(), 0);
		assertEquals(-180f, button(a, "Timer").getRotation(), 0);
		assertEquals(180, device(a).getParameters().getInt("rotation"));
		a.oel.onOrientationChanged(300);
		assertEquals(-360f, button(a, "Zoom").getRotation(), 0);
		assertEquals(0, device(a).getParameters().getInt("rotation"));
	}

	@Test
	public void photoFolderIsSavedAndReadBackAndAMissingOneFallsBack() {
		Start.device(CAMERA_FACING_BACK);
		File mine = new File(root, "Pix/mine");
		mine.mkdirs();
		MainActivity a = start();
		// A result carrying "Result" is saved and read back by a new activity; once the folder is
		// deleted, the default is used.
		a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("Result", mine.getPath()));
		assertEquals(mine.getPath(), start().photoFolder);
		mine.delete();
		assertEquals(root + "/Pix/(default)", start().photoFolder);
	}

	@Test
	public void backLeavesTheApp() {
		Start.device(CAMERA_FACING_BACK);
		MainActivity a = start();
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
