package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Scheme for resources. It tries to parse given path as
 * <ol>
 * <li> # ID like '0x1231AFC' or '118772'.
 * <li> path to resource (like drawable:call_icon); without a type prefix, string is assumed.
 * </ol>
 */
public class ResourceScheme implements IScheme
{
	/**
	 * Returns the resource ID, or -1 when the path can be neither decoded nor resolved. Numeric
	 * paths such as "0x7f020001" or "118772" are used directly.
	 */
	private int _getID(URL url)
	{
		// 1. try to parse path/URL as number
		int ID;
		try
		{

			ID = Integer.decode(url.path);
			return ID;
		}
		catch (NumberFormatException e)
		{
			// pass
		}

		// 2. try to parse path as resource path
		try
		{
			int colon = url.path.lastIndexOf(':');
			if (colon == -1)
			{
				// no prefix specified, try string
				url.path = "string:" + url.path;
				colon = url.path.lastIndexOf(':');
			}

			String resourcePrefix = url.path.substring(0, colon);
			// Nested type prefixes map to nested R classes. For example "drawable:call_icon"
			// resolves the field call_icon of R$drawable.
			resourcePrefix = resourcePrefix.replace(":", "$");

			resourcePrefix = "cz.dorvezo.gui.softphone.R$" + resourcePrefix;
			Class< ? > cls = Class.forName(resourcePrefix);
			Field field;

			String resourceName = url.path.substring(colon + 1);
			field = cls.getField(resourceName);

			ID = (Integer)field.get(null);
		}
		catch (Throwable e2)
		{
			// give up, resource ID cannot be found
			String cause = e2.getMessage();
			if (cause == null)
				cause = "";
			else
				cause = ": " + cause;
			AndroidUtil.log("Resource URL", "Failed to find resource: " + url.toString()
					+ cause);
			// -1 then makes the resource lookups in the callers throw, which they catch and turn
			// into null.
			return -1;
		}

		return ID;
	}

	@Override
	public InputStream open(URL url)
	{
		try
		{
			int ID = _getID(url);

			return AndroidUtil.getContext().getResources().openRawResource(ID);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public Bitmap getBitmap(URL url)
	{
		return ConversionUtil.toBitmap(open(url));
	}

	@Override
	public Integer getColor(URL url)
	{
		try
		{
			int ID = _getID(url);

			return AndroidUtil.getContext().getResources().getColor(ID);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public Drawable getDrawable(URL url)
	{
		try
		{
			int ID = _getID(url);

			return AndroidUtil.getContext().getResources().getDrawable(ID);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public String getString(URL url)
	{
		try
		{
			int ID = _getID(url);

			return AndroidUtil.getContext().getResources().getString(ID);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public XML getXML(URL url)
	{
		return ConversionUtil.toXML(open(url));
	}
}
