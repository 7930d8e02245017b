package cz.dorvezo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.scheme.AssetScheme;
import cz.dorvezo.content.scheme.FileScheme;
import cz.dorvezo.content.scheme.HTTPScheme;
import cz.dorvezo.content.scheme.IScheme;
import cz.dorvezo.content.scheme.ResourceScheme;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Address of a resource the app reads, written "scheme:path". The scheme picks the class that
 * reads it:
 * <ul>
 * <li>{@code asset:img/a.png} - an asset (AssetScheme, which also tries screen-size folders);
 * <li>{@code file:/abs/path} - a file;
 * <li>{@code file.data:provisioning.xml} - a file in the app's data directory;
 * <li>{@code res:drawable:icon}, {@code resource:2131099648} - an app resource (ResourceScheme);
 * <li>{@code http://...}, {@code https://...} - downloaded (HTTPScheme);
 * <li>{@code find-first:...} - the first of several addresses whose resource exists, written
 * either as {@code find-first:asset=Provisioning/Provisioning.xml:file.data=provisioning.xml}
 * (scheme=path pairs) or as {@code find-first:file.data:asset?plists/settings.plist} (schemes
 * sharing one path). When none exists every reading gives null.
 * </ul>
 * Every reading returns null when the resource does not exist or cannot be converted.
 */
public class URL
{
	private static final String FIND_FIRST = "find-first";

	/** The whole address as given. */
	private final String mUrl;

	/** The scheme name, the text before the first ':'; null when there is no ':'. */
	private final String mScheme;

	/** Everything after the first ':'. A scheme may rewrite it while resolving the address. */
	public String path;

	public URL(String url)
	{
		mUrl = url;
		int colon = url.indexOf(':');
		if (colon == -1)
		{
			mScheme = null;
			path = url;
		}
		else
		{
			mScheme = url.substring(0, colon);
			path = url.substring(colon + 1);
		}
	}

	/**
	 * Decodes %XX escapes (UTF-8), e.g. "john%40doe%20x" gives "john@doe x". A '+' stays a '+'.
	 */
	public static String decode(String text)
	{
		return text == null ? null : Uri.decode(text);
	}

	public InputStream open()
	{
		// Each reading resolves again. A find-first resource found here is opened twice: once to
		// test it, once to read it.
		URL url = resolve();
		if (url == null)
			return null;
		IScheme handler = url.getScheme();
		return handler == null ? null : handler.open(url);
	}

	public String asString()
	{
		URL url = resolve();
		if (url == null)
			return null;
		IScheme handler = url.getScheme();
		return handler == null ? null : handler.getString(url);
	}

	public XML asXML()
	{
		URL url = resolve();
		if (url == null)
			return null;
		IScheme handler = url.getScheme();
		return handler == null ? null : handler.getXML(url);
	}

	public Bitmap asBitmap()
	{
		URL url = resolve();
		if (url == null)
			return null;
		IScheme handler = url.getScheme();
		return handler == null ? null : handler.getBitmap(url);
	}

	public Drawable asDrawable()
	{
		URL url = resolve();
		if (url == null)
			return null;
		IScheme handler = url.getScheme();
		return handler == null ? null : handler.getDrawable(url);
	}

	/**
	 * The whole address with every character a network URL may not hold (spaces, non-ASCII
	 * letters, quotes and the like) written as %XX, so it can be opened as a java.net.URL.
	 * Characters already escaped stay as they are.
	 */
	public String toSecureString()
	{
		StringBuilder out = new StringBuilder();
		byte[] bytes;
		try
		{
			// Every Java platform supports UTF-8, so the catch below cannot run.
			bytes = mUrl.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AssertionError(e);
		}
		for (byte b : bytes)
		{
			// The mask maps the byte to 0..255, since bytes above 0x7F are negative in Java. For
			// example, 'é' (bytes C3 A9) becomes %C3%A9 and a space becomes %20.
			int c = b & 0xFF;
			// '%' is kept as it is, so existing escapes are not escaped twice; a lone '%' stays
			// too.
			if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) == -1)
				out.append((char) c);
			else
				out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
		}
		return out.toString();
	}

	@Override
	public String toString()
	{
		return mUrl;
	}

	/**
	 * For find-first the first candidate whose resource opens, or null when none does; for any
	 * other address this address itself.
	 */
	private URL resolve()
	{
		// Any other address resolves to itself, even one with no scheme or an unknown one. The
		// reading then gives null because getScheme does.
		if (!FIND_FIRST.equals(mScheme))
			return this;
		for (URL candidate : candidates())
		{
			IScheme handler = candidate.getScheme();
			if (handler == null)
				continue;
			InputStream in = handler.open(candidate);
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// it exists, which is all that is asked here
				}
				// A fresh URL is built from the candidate's text because the scheme may have
				// rewritten path while opening it.
				return new URL(candidate.toString());
			}
		}
		return null;
	}

	private List<URL> candidates()
	{
		List<URL> result = new ArrayList<URL>();
		// Any '?' selects the shared-path form, so a path in the pair form cannot hold '?'. No
		// path in either form can hold ':'.
		int question = path.indexOf('?');
		if (question != -1)
		{
			// find-first:file.data:asset?plists/settings.plist
			String common = path.substring(question + 1);
			for (String name : path.substring(0, question).split(":"))
			{
				// Empty names, as from "::" or a leading ':', are skipped.
				if (name.length() > 0)
					result.add(new URL(name + ":" + common));
			}
		}
		else
		{
			// find-first:asset=Provisioning/Provisioning.xml:file.data=provisioning.xml
			for (String pair : path.split(":"))
			{
				int equals = pair.indexOf('=');
				// Pairs with no '=' or an empty scheme are dropped. A pair with an empty path is
				// kept.
				if (equals > 0)
					result.add(new URL(pair.substring(0, equals) + ":" + pair.substring(equals + 1)));
			}
		}
		return result;
	}

	/**
	 * The reader for this address's scheme, or null for a scheme the app does not know.
	 */
	private IScheme getScheme()
	{
		if (mScheme == null)
			return null;
		if (mScheme.equals("asset"))
			return new AssetScheme();
		if (mScheme.equals("file"))
			return new FileScheme();
		if (mScheme.equals("file.data"))
		{
			// The same directory the first start saves provisioning.xml to.
			Context context = AndroidUtil.getApplicationContext();
			// getDir creates the directory when it is missing.
			return new FileScheme(context.getDir(ThemeRequestActivity.DATA_DIR, Context.MODE_PRIVATE).getAbsolutePath());
		}
		if (mScheme.equals("res") || mScheme.equals("resource"))
			return new ResourceScheme();
		if (mScheme.equals("http") || mScheme.equals("https"))
			return new HTTPScheme();
		AndroidUtil.log("URL", "Unknown scheme in <" + mUrl + ">");
		return null;
	}
}
