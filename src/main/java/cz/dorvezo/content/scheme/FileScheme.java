/*
 * Reads files from the file system, placing a prefix in front of each URL path. open and getBitmap
 * read the file directly and return null on failure. The color, string and XML getters convert the
 * stream from open through ConversionUtil, and getDrawable converts the bitmap the same way.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Scheme for other files.
 */
public class FileScheme
implements IScheme
{
	/** Prefix added in front of each relative URL path. */
	protected String _prefix;
	
	public FileScheme()
	{
		_prefix = "";
	}
	
	public FileScheme(String prefix)
	{
		_prefix = prefix;
		// Ensures a trailing slash, so prefix "data" and path "img.png" give "data/img.png"; the
		// no-argument constructor keeps an empty prefix.
		if (!_prefix.endsWith("/"))
			_prefix = _prefix + "/";
	}
	
	@Override
	public InputStream open(URL url)
	{
		try
		{
			return new FileInputStream( _prefix + url.path);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}
	
	
	@Override
	public Bitmap getBitmap(URL url)
	{
		try
		{
			return BitmapFactory.decodeFile(_prefix + url.path);		
		}
		catch (Exception e)
		{
			return null;		         			
		}
	}	

	@Override
	public Integer getColor(URL url)
	{
		return ConversionUtil.toColor(open(url));
	}
	
	@Override
	public Drawable getDrawable(URL url)
	{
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
