/*
 * Robolectric tests of the folder picker. They cover its button list, the folder it returns and
 * MainActivity saving that folder, typed new folders, and folders on a second storage root. They
 * also test the static helpers verifyFolder and listFolders.
 */
package fennenix.pix;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class FolderActivityTest {
	String root, photos;

	@Before
	public void storage() {
		// Both roots are static, so each test resets them; internal storage is then Robolectric's
		// external storage directory and there is no second root.
		root = FolderActivity.internalRoot = Environment.getExternalStorageDirectory().getPath();
		photos = root + "/Pix";
		FolderActivity.externalRoot = null;
	}

	static FolderActivity folders(Intent i) {
		return Robolectric.buildActivity(FolderActivity.class, i).setup().get();
	}

	@Test
	public void directoryPicksAFolderThatIsReturnedAndSaved() {
		// The camera screen is started with one back camera.
		Start.device(CAMERA_FACING_BACK);
		new File(photos, "b").mkdirs();
		new File(photos, "A").mkdirs();
		// Made to check that dot-named folders are left out.
		new File(photos, ".hidden").mkdirs();
		MainActivity a = MainActivityTest.start();
		MainActivityTest.button(a, "Directory").performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		FolderActivity f = folders(started.intent);
		// (default), A, b on even ids; the current folder is marked
		assertEquals("(default)", ((Button)f.findViewById(2)).getText().toString());
		assertEquals(Typeface.BOLD, ((Button)f.findViewById(2)).getTypeface().getStyle());
		assertEquals("A", ((Button)f.findViewById(4)).getText().toString());
		assertEquals("b", ((Button)f.findViewById(6)).getText().toString());
		// There is no fourth internal button because ".hidden" is skipped.
		assertNull(f.findViewById(8));
		f.findViewById(6).performClick();
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		// Robolectric does not deliver results by itself, so the result intent is fed back by
		// hand.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		assertEquals(photos + "/b", a.photoFolder);
		// The choice lands in the "Pix" preferences under "folder".
		assertEquals(photos + "/b", a.getSharedPreferences("Pix", Context.MODE_PRIVATE).getString("folder", null));
	}

	@Test
	public void aTypedFolderIsMadeAndListedAndAnExistingOneIsInvalid() {
		FolderActivity f = folders(new Intent().putExtra("CurrentPath", photos + "/(default)"));
		// The entry field is found by its fixed id; a name typed there and confirmed with Done
		// becomes a new folder in the list.
		EditText e = (EditText)f.findViewById(4784128);
		e.setText("New");
		f.onEditorAction(e, EditorInfo.IME_ACTION_DONE, null);
		assertTrue(new File(photos, "New").isDirectory());
		assertEquals("New", ((Button)f.findViewById(4)).getText().toString());
		e = (EditText)f.findViewById(4784128);
		e.setText("New");
		f.onEditorAction(e, EditorInfo.IME_ACTION_DONE, null);
		// Typing a name that already exists is rejected with a toast.
		assertEquals("Invalid folder!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sdCardFoldersHaveOddIdsAndReturnTheirOwnPath() {
		String sd = root + "/sd";
		new File(sd, "Pix/trip").mkdirs();
		// externalRoot can carry more than one path separated by ':'; here only the first one
		// exists.
		FolderActivity.externalRoot = sd + ":/other";
		FolderActivity f = folders(new Intent().putExtra("CurrentPath", photos + "/(default)"));
		// Per the test name, internal folders use even ids and SD ones odd ids: 3 is the SD
		// default and 5 its "trip".
		assertEquals("trip", ((Button)f.findViewById(5)).getText().toString());
		f.findViewById(3).performClick();
		assertEquals(sd + "/Pix/(default)", shadowOf(f).getResultIntent().getStringExtra("Result"));
		// Choosing the SD default returns its path and creates the folder.
		assertTrue(new File(sd, "Pix/(default)").isDirectory());
	}

	@Test
	public void verifyFolderKeepsAListableFolderElseFallsBackToTheDefault() {
		new File(photos, "kept").mkdirs();
		// An existing folder is kept; null falls back to "(default)", which is created.
		assertEquals(photos + "/kept", FolderActivity.verifyFolder(photos + "/kept", "Pix"));
		assertEquals(photos + "/(default)", FolderActivity.verifyFolder(null, "Pix"));
		assertTrue(new File(photos, "(default)").isDirectory());
		String sd = root + "/sd";
		new File(sd).mkdirs();
		FolderActivity.externalRoot = sd;
		// A missing path on the second root falls back to that root's default, not the internal
		// one.
		assertEquals(sd + "/Pix/(default)", FolderActivity.verifyFolder(sd + "/Pix/gone", "Pix"));
	}

	@Test
	public void listFoldersKeepsVisibleFoldersSortedAndIsNullWhenUnlistable() throws Exception {
		new File(photos, "c").mkdirs();
		new File(photos, "B").mkdirs();
		new File(photos, ".h").mkdirs();
		new File(photos, "a.jpg").createNewFile();
		// Only "B" and "c" are expected, sorted without regard to case. ".h" and the file are
		// dropped, and a path that is not a folder gives null.
		File[] fs = FolderActivity.listFolders(photos);
		assertEquals(2, fs.length);
		assertEquals("B", fs[0].getName());
		assertEquals("c", fs[1].getName());
		assertNull(FolderActivity.listFolders(photos + "/a.jpg"));
	}
}
