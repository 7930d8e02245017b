package cz.dorvezo.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns photos upright according to the orientation their camera recorded in the EXIF data.
 */
public final class ExifUtil {

	private ExifUtil() {
	}

	/**
	 * Returns the bitmap decoded from the image at uri, rotated by the image's EXIF orientation
	 * (90, 180 or 270 degrees). The bitmap itself is returned when the image has no rotation or
	 * its EXIF data cannot be read.
	 */
	public static Bitmap rotateBitmap(ContentResolver resolver, Uri uri, Bitmap bitmap) {
		if (bitmap == null || uri == null)
			return bitmap;

		int orientation;
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			if (in == null)
				return bitmap;
			// The stream is read only for the EXIF data; the bitmap must come from the same image.
			// A missing tag reads as ORIENTATION_NORMAL.
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		} finally {
			// Closed on every path, the early returns included.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}

		int degrees;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
		case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
		case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
		// Normal, undefined and the mirrored orientations get no rotation.
		default: return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new bitmap, with width and height swapped for 90 and 270. Filtering smooths
		// the rotated pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
