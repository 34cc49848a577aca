/*
 * Gives the path of the device's primary external storage directory.
 */
package fennenix.lib;

import android.os.Environment;

public class KFile {
	// the storage root, as FolderActivity uses it
	public static String getRootFolder() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
