package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts the content of a stream to the forms the schemes return. Each method takes ownership
 * of the stream, closes it, and returns null for a null stream or content that does not convert.
 */
public final class ConversionUtil
{
	private ConversionUtil()
	{
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String toString(InputStream in)
	{
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			// A read error gives null rather than the partial text. The finally block still closes
			// the stream.
			return null;
		}
		finally
		{
			close(in);
		}
	}

	public static XML toXML(InputStream in)
	{
		return XML.parse(toString(in));
	}

	public static Bitmap toBitmap(InputStream in)
	{
		if (in == null)
			return null;
		try
		{
			// decodeStream gives null when the bytes do not decode as an image.
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			close(in);
		}
	}

	public static Drawable toDrawable(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;
		return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
	}

	/**
	 * Parses the text as a colour in the forms Color.parseColor takes ("#RRGGBB", "#AARRGGBB" or
	 * a colour name such as "red"); surrounding whitespace is ignored.
	 */
	public static Integer toColor(InputStream in)
	{
		String text = toString(in);
		if (text == null)
			return null;
		try
		{
			// Trimming lets a file that ends with a newline parse; for example " #ff0000\n" gives
			// 0xFFFF0000. An unknown form makes parseColor throw IllegalArgumentException, which
			// gives null.
			return Color.parseColor(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private static void close(InputStream in)
	{
		try
		{
			// The content has already been read, so a failure to close cannot change the result.
			in.close();
		}
		catch (IOException e)
		{
			// nothing more to do
		}
	}
}
