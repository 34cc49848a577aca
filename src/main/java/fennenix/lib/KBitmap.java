/*
 * Loads an image file at a scaled size in four steps: a bounds-only decode, a subsampled decode,
 * an exact resize, and an optional EXIF rotation.
 */
package fennenix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class KBitmap {
	/**
	 * Loads the image at path, scaled by scale (1 = full size). With "autoRotate" it is turned upright
	 * by its EXIF orientation. Returns null when the file cannot be read.
	 */
	public static Bitmap loadImageFile(String path, float scale, String options) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			// The bounds pass allocates no pixels; a file that is not a readable image leaves no
			// positive size.
			if (o.outWidth <= 0 || o.outHeight <= 0) return null;
			int w = Math.max(1, Math.round(o.outWidth * scale)), h = Math.max(1, Math.round(o.outHeight * scale));
			// Decodes at the largest power-of-two reduction that still covers w x h.
			o.inJustDecodeBounds = false;
			o.inSampleSize = 1;
			while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) o.inSampleSize *= 2;
			Bitmap bm = BitmapFactory.decodeFile(path, o);
			if (bm == null) return null;
			// Subsampling only yields power-of-two reductions, so a scale such as 0.3 still needs
			// this resize.
			if (bm.getWidth() != w || bm.getHeight() != h) bm = Bitmap.createScaledBitmap(bm, w, h, true);
			if (options != null && options.contains("autoRotate")) {
				int degrees;
				switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
					case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
					case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
					case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
					default: degrees = 0;
				}
				if (degrees != 0) {
					Matrix m = new Matrix();
					m.postRotate(degrees);
					// A turn of 90 or 270 swaps width and height.
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				}
			}
			return bm;
		} catch (Exception e) {
			return null;
		}
	}
}
