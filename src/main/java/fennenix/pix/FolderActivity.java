/*
 * Lets the user pick or create a photo folder under the photo_dir directory of internal storage
 * and, when listable, the secondary SD card, then returns its path to MainActivity. init builds
 * two scrolling columns, each with an entry box for new folders, a button for the default folder
 * and one button per subfolder. The button matching the CurrentPath extra is highlighted. Button
 * ids encode the storage by parity, and onClick uses that to rebuild the full path before
 * returning it in the Result extra. The static helpers verifyFolder and listFolders share the root
 * fields and work without an instance.
 */
package fennenix.pix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import fennenix.lib.KDialog;
import fennenix.lib.KLayout;

@SuppressWarnings("deprecation")
public class FolderActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Both roots are read once when the class loads. fixExternalRoot trims externalRoot in place.
	 */
	static String internalRoot = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Null when the variable is unset. listFolders then returns null, so only internal storage is
	 * shown or used.
	 */
	static String externalRoot = System.getenv("SECONDARY_STORAGE");
	static String defaultDir = "(default)";

	public void dbt(String s) {
		KDialog.splash(this, s, 1.5, true);
	}

	/**
	 * The variable may hold several colon-separated paths, and only the first is kept:
	 * /storage/a:/storage/b becomes /storage/a. A leading colon (index 0) is left as is, and
	 * calling again after trimming changes nothing.
	 */
	static void fixExternalRoot() {
		if (externalRoot != null) {
			if (externalRoot.indexOf(":") > 0)
				externalRoot = externalRoot.substring(0, externalRoot.indexOf(":"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fixExternalRoot();
		KLayout.setScreenStyle(this, "Fullscreen Titleless");
		init();
	}

	public void init() {
		// Expects the CurrentPath extra. The compareToIgnoreCase call below throws
		// NullPointerException without it.
		String currentPath = getIntent().getStringExtra("CurrentPath");
		Point point = KLayout.getScreenSize(this);

		KLayout h = new KLayout(this, "h");

		ScrollView internalScrollView = new ScrollView(this);
		internalScrollView.setFillViewport(true);
		ScrollView externalScrollView = new ScrollView(this);
		externalScrollView.setFillViewport(true);

		KLayout v1 = new KLayout(this, "v");
		internalScrollView.addView(v1);
		KLayout v2 = new KLayout(this, "v");
		externalScrollView.addView(v2);

		h.addView(internalScrollView, new int[]{}, point.x / 2, 0);
		h.addView(externalScrollView, new int[]{}, point.x / 2, 0);

		// The SD column is filled only when its root can be listed. Otherwise it stays empty.
		int numVs = listFolders(externalRoot) == null ? 1 : 2;
		for(int i = 0; i < numVs; i++) {
			KLayout v = (i == 0) ? v1 : v2;
			String fn = getString(R.string.photo_dir);
			File[] fs = listFolders((i == 0) ?
					internalRoot + "/" + fn : externalRoot + "/" + fn);

			TextView textView = v.addTextView(0, i == 0 ? "Internal Storage" : "External SD Card");
			textView.setTextSize(20);
			// onEditorAction treats the first id as internal storage and any other id as the SD
			// card.
			EditText editText = v.addEditText(i == 0 ? 4784128 : 4521984, "");
			editText.setHint("add new folder...");
			editText.setOnEditorActionListener(this);

			// even button ids belong to internal storage, odd ones to the SD card
			Button button = v.addButton(i + 2, defaultDir);
			button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			button.setOnClickListener(this);
			if (currentPath.compareToIgnoreCase((i == 0) ?
				internalRoot + "/" + fn + "/" + defaultDir :
					externalRoot + "/" + fn + "/" + defaultDir) == 0) {
				button.getBackground().setColorFilter(
						Color.rgb(100, 250, 100), PorterDuff.Mode.MULTIPLY);
				button.setTypeface(null, Typeface.BOLD);
			}

			// Folder buttons step by 2 from the default button's id, so parity keeps the storage:
			// internal uses 2, 4, 6 and the SD card uses 3, 5, 7.
			int index = i + 2;
			if (fs != null) {
				for (File f : fs) {
					// The default folder already has its own button, so it is not listed twice.
					if (f.getName().equalsIgnoreCase(defaultDir))
						continue;
					index += 2;
					button = v.addButton(index, f.getName());
					button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					button.setOnClickListener(this);
					// The selected folder is tinted green and made bold. Paths are matched
					// ignoring case.
					if (f.getAbsolutePath().compareToIgnoreCase(currentPath) == 0) {
						button.getBackground().setColorFilter(
								Color.rgb(100, 250, 100), PorterDuff.Mode.MULTIPLY);
						button.setTypeface(null, Typeface.BOLD);
					}
				}
			}
		}

		// Also called after a folder is created, which replaces the whole view.
		setContentView(h);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		try {
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			String s = v.getText().toString().trim();
			if (s.length() != 0) {
				String fn = getString(R.string.photo_dir);
				s = ((v.getId() == 4784128) ?
					internalRoot + "/" + fn + "/" + s : externalRoot + "/" + fn + "/" + s);
				// mkdirs returns false for a folder that already exists, so re-entering an
				// existing name shows the error.
				if (new File(s).mkdirs()) {
					init();
				} else {
					dbt("Invalid folder!");	
				}
			}
		}
		} catch (Exception e) {  }
		// Returning false lets the editor's default handling of the action run.
		return false;
	}

	/**
	 * A null result cancels with no extra. Otherwise the result is RESULT_OK with the path in
	 * Result.
	 */
	public void returnResult(String result) {
		Intent intent = new Intent(this, MainActivity.class);
		if (result != null)
			intent.putExtra("Result", result);
		setResult((result != null) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		String fn = getString(R.string.photo_dir);
		// Id parity picks the root and the button text is the folder name. Example: id 5 with text
		// Trips gives externalRoot/photo_dir/Trips.
		String result = ((v.getId() % 2 == 0) ?
			internalRoot + "/" + fn : externalRoot + "/" + fn)
				+ "/" + ((Button)v).getText().toString();
		// The default folder may not exist yet, so it is created the first time it is picked.
		if (!new File(result).exists()) {
			if (!new File(result).mkdirs()) {
				dbt("Invalid folder!");
				return;
			}
		}
		returnResult(result);
	}

	/**
	 * Returns path unchanged when it is a listable directory. Otherwise it falls back to
	 * defaultPath/(default) under the SD root, if path lay there and that root lists, or else
	 * under internal storage. A null path is treated as empty. The fallback path is returned even
	 * if mkdirs fails.
	 */
	static String verifyFolder(String path, String defaultPath) {
		FolderActivity.fixExternalRoot();
		if (path == null)
			path = "";
		File f = new File(path);
		if (!f.exists() || !f.isDirectory() || FolderActivity.listFolders(path) == null) {
			if (FolderActivity.externalRoot != null &&
				path.startsWith(FolderActivity.externalRoot) &&
				FolderActivity.listFolders(FolderActivity.externalRoot) != null)
				path = FolderActivity.externalRoot + "/" + defaultPath + "/" + FolderActivity.defaultDir;
			else
				path = FolderActivity.internalRoot + "/" + defaultPath + "/" + FolderActivity.defaultDir;
			new File(path).mkdirs();
		}
		return path;
	}

	/**
	 * Returns the non-hidden subfolders sorted by name, ignoring case. Returns null when path is
	 * null, not a directory or unreadable, and an empty array when there are no subfolders.
	 */
	static File[] listFolders(String path) {
		File[] fs = null;
		File[] files;
		try {
			files = new File(path).listFiles();
			if (files == null)
				return fs;
		} catch (Exception e) {
			return fs;
		}
		int count = 0;
		for (File f : files) {
			if (f.isDirectory() && !f.getName().startsWith("."))
				count++;
		}
		// The first pass counts the matches so the array is sized exactly. The second pass fills
		// it with the same filter.
		fs = new File[count];
		count = 0;
		for (File f : files) {
			if (f.isDirectory() && !f.getName().startsWith("."))
				fs[count++] = f;
		}

		//Sort by folder name
		Arrays.sort(fs, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		return fs;	
	}
}
