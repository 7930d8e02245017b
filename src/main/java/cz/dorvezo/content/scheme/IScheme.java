package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.InputStream;

/**
 * Reads the resource a URL addresses, in each of the forms the app uses. Each method returns null
 * when the resource does not exist or cannot be converted.
 */
public interface IScheme
{
	/**
	 * Opens the resource; the caller closes the stream.
	 */
	InputStream open(URL url);

	/**
	 * The resource decoded as an image; null when it does not decode.
	 */
	Bitmap getBitmap(URL url);

	/**
	 * The colour the resource holds, e.g. a text "#FF0000" gives 0xFFFF0000.
	 */
	Integer getColor(URL url);

	/**
	 * The resource as a drawable made from its bitmap; null when there is no bitmap.
	 */
	Drawable getDrawable(URL url);

	/**
	 * The resource's content as UTF-8 text.
	 */
	String getString(URL url);

	/**
	 * The resource's content parsed as an XML document.
	 */
	XML getXML(URL url);
}
