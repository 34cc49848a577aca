/*
 * Robolectric tests of the picture viewer, the MainActivity mode opened with a "Preview" extra or
 * a view intent. They cover fitting to the screen, swipes that walk the folder and bounce at its
 * ends, and surviving recreation. They also cover the tap menu's delete, rotate and dated copy.
 */
package fennenix.pix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import fennenix.lib.KFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictViewTest {
	File dir;

	// a folder of three red 400x300 pictures and a file that is no picture
	@Before
	public void pictures() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "Pix/(default)");
		dir.mkdirs();
		// Mixed case names: the expected order A.JPG, b.jpg, c.jpg puts b at index 1 and ignores
		// case.
		for (String n : new String[]{"b.jpg", "A.JPG", "c.jpg"}) {
			FileOutputStream out = new FileOutputStream(new File(dir, n));
			Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			bm.eraseColor(Color.RED);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		}
		new File(dir, "notes.txt").createNewFile();
	}

	static ActivityController<MainActivity> viewer(Intent i) {
		return Robolectric.buildActivity(MainActivity.class, i).setup();
	}

	static Intent preview(File f) {
		return new Intent().putExtra("Preview", f.getPath());
	}

	static void swipe(View v, int fromX, int toX) {
		drag(v, fromX, toX);
		// A second is enough for the eight-frame move animation and its end event.
		MainActivityTest.idle(1000);
	}

	static void drag(View v, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		// Down, one move halfway and up, all at a fixed y of 100 and with the same time stamp.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (fromX+toX)/2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void viewerFitsThePictureAndSwipesWalkTheFolderBouncingAtTheEnds() {
		MainActivity a = viewer(preview(new File(dir, "b.jpg"))).get();
		PictView v = a.imageView;
		// "notes.txt" is not counted.
		assertEquals(3, v.files.size());
		assertEquals(1, v.idx);
		// 400x300 on 640x360: 480 wide, centred
		assertEquals(80, v.imageRect.left);
		assertEquals(560, v.imageRect.right);
		// the next picture comes in from the right
		drag(v, 500, 100);
		while (v.idx == 1) shadowOf(Looper.getMainLooper()).runOneTask();
		Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		assertEquals(0, Color.red(screen.getPixel(320, 180)));
		MainActivityTest.idle(1000);
		assertEquals(2, v.idx);
		assertEquals(new File(dir, "c.jpg").getPath(), a.indirectFile);
		// On the last picture, a left swipe bounces and the index stays 2.
		swipe(v, 500, 100);
		assertEquals(2, v.idx);
		// the picture slides out to the right at its full width
		drag(v, 100, 500);
		MainActivityTest.idle(60);
		screen.eraseColor(0);
		v.draw(new Canvas(screen));
		// x 600 lies past the fitted right edge at 560, so red there 60 ms in shows the picture
		// has moved.
		assertTrue(Color.red(screen.getPixel(600, 180)) > 200);
		MainActivityTest.idle(1000);
		swipe(v, 100, 500);
		assertEquals(0, v.idx);
		swipe(v, 100, 500);
		// At the first picture, a right swipe also bounces.
		assertEquals(0, v.idx);
		// 30 px is under a quarter of 640 and, as the test expects, not a tap either, so no menu
		// opens.
		swipe(v, 300, 330);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aViewIntentOpensAFileThatSurvivesRecreation() {
		// A file Uri opens that file, and A.JPG sorts first.
		ActivityController<MainActivity> c = viewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "A.JPG"))));
		assertEquals(0, c.get().imageView.idx);
		swipe(c.get().imageView, 500, 100);
		// The index and file reached by the swipe are kept across recreation.
		c.recreate();
		assertEquals(1, c.get().imageView.idx);
		assertEquals(new File(dir, "b.jpg").getPath(), c.get().indirectFile);
	}

	// taps the picture and picks an item of its menu
	static void menu(PictView v, int item) {
		// A drag of zero length is a tap, which opens the menu.
		swipe(v, 300, 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void deleteAsksFirstThenRemovesTheFileOrSaysItFailed() {
		MainActivity a = viewer(preview(new File(dir, "c.jpg"))).get();
		menu(a.imageView, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs the work posted by the deletion; the viewer then shows the picture before
		// it, b.jpg at index 1.
		MainActivityTest.idle(0);
		assertFalse(new File(dir, "c.jpg").exists());
		assertEquals(1, a.imageView.idx);
		assertEquals(new File(dir, "b.jpg").getPath(), a.indirectFile);
		// Removing the file outside the viewer makes the menu's delete fail with a message.
		new File(dir, "b.jpg").delete();
		menu(a.imageView, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle(0);
		assertEquals("Delete failed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void rotateTurnsTheExifOrientation() throws Exception {
		MainActivity a = viewer(preview(new File(dir, "b.jpg"))).get();
		// Item 1 turns the EXIF orientation a quarter further each time: 90, then 180.
		menu(a.imageView, 1);
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new File(dir, "b.jpg").getPath())
			.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		// turned upright: 300x400 on 640x360 is 270 wide
		assertEquals(270, a.imageView.imageRect.width());
		menu(a.imageView, 1);
		assertEquals(ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(new File(dir, "b.jpg").getPath())
			.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void flashbackPhotoIsADatedCopyWithTheModelTag() throws Exception {
		MainActivity a = viewer(preview(new File(dir, "b.jpg"))).get();
		// The saved folder's last name, "Trip", is shown in view 69 of the dialog.
		a.getSharedPreferences("Pix", Context.MODE_PRIVATE).edit().putString("folder", dir.getParent() + "/Trip").commit();
		menu(a.imageView, 2);
		ViewGroup l = (ViewGroup)ShadowDialog.getLatestDialog().findViewById(69).getParent();
		assertEquals("Trip", ((TextView)l.findViewById(69)).getText().toString());
		// The dialog's third child writes a copy named after today's date, in a year folder under
		// the storage root, with that name as its EXIF model.
		l.getChildAt(2).performClick();
		Calendar C = Calendar.getInstance();
		File f = new File(String.format("%s/(KaimanaZone)/(Photos)/%d/%d.%02d.%02d.jpg", KFile.getRootFolder(),
			C.get(Calendar.YEAR), C.get(Calendar.YEAR), C.get(Calendar.MONTH)+1, C.get(Calendar.DAY_OF_MONTH)));
		assertEquals("Trip", new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_MODEL));
	}
}
