package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

/**
 * A scheme whose resources are plain byte streams: a subclass only opens the stream, and every
 * other form is converted from it.
 */
public abstract class IStreamScheme implements IScheme
{
	@Override
	public Bitmap getBitmap(URL url)
	{
		// Each conversion opens a stream of its own, and ConversionUtil closes it.
		return ConversionUtil.toBitmap(open(url));
	}

	@Override
	public Integer getColor(URL url)
	{
		return ConversionUtil.toColor(open(url));
	}

	@Override
	public Drawable getDrawable(URL url)
	{
		// Built on getBitmap, so a subclass that overrides getBitmap changes drawables as well.
		return ConversionUtil.toDrawable(getBitmap(url));
	}

	@Override
	public String getString(URL url)
	{
		return ConversionUtil.toString(open(url));
	}

	@Override
	public XML getXML(URL url)
	{
		return ConversionUtil.toXML(open(url));
	}
}
