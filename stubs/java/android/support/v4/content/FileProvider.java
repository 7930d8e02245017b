/*
 * Stand-in for the support library's android.support.v4.content.FileProvider, whose version with
 * these members is not served: a ContentProvider that hands out content:// URIs for files under
 * the roots its paths XML names (meta-data "android.support.FILE_PROVIDER_PATHS" of the provider's
 * manifest entry) and opens them for the apps the URIs are granted to.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the support library's FileProvider, which overrides attachInfo to throw a
 * SecurityException when the provider is exported or does not grant URI permissions, this stub
 * makes no such check.
 */
public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
	/** A root under the app's cache dir; the only kind the app's paths XML uses. */
	private static final String TAG_CACHE_PATH = "cache-path";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_PATH = "path";

	private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	/** Roots by name, per authority, read once from the paths XML. */
	private static final Map<String, Map<String, File>> sRoots = new HashMap<String, Map<String, File>>();

	/**
	 * Returns content://authority/root-name/path-under-root for a file under one of the roots.
	 *
	 * @throws IllegalArgumentException when no configured root holds the file
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		String rootName = null;
		String rootPath = null;
		for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
			String candidate = canonical(root.getValue());
			if ((path.equals(candidate) || path.startsWith(candidate + "/"))
					&& (rootPath == null || candidate.length() > rootPath.length())) {
				rootName = root.getKey();
				rootPath = candidate;
			}
		}
		if (rootName == null) {
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		}
		String relative = path.substring(Math.min(path.length(), rootPath.length() + 1));
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.encode(rootName) + '/' + Uri.encode(relative, "/")).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Answers the openable columns (display name and size) of the file behind the URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFileForUri(getContext(), uri);
		if (projection == null) {
			projection = COLUMNS;
		}
		String[] columns = new String[projection.length];
		Object[] values = new Object[projection.length];
		int count = 0;
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				columns[count] = OpenableColumns.DISPLAY_NAME;
				values[count++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(column)) {
				columns[count] = OpenableColumns.SIZE;
				values[count++] = file.length();
			}
		}
		String[] outColumns = new String[count];
		Object[] outValues = new Object[count];
		System.arraycopy(columns, 0, outColumns, 0, count);
		System.arraycopy(values, 0, outValues, 0, count);
		MatrixCursor cursor = new MatrixCursor(outColumns, 1);
		cursor.addRow(outValues);
		return cursor;
	}

	/**
	 * The MIME type from the file's extension, else application/octet-stream.
	 */
	@Override
	public String getType(Uri uri) {
		File file = getFileForUri(getContext(), uri);
		int dot = file.getName().lastIndexOf('.');
		if (dot >= 0) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(dot + 1));
			if (mime != null) {
				return mime;
			}
		}
		return "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = getFileForUri(getContext(), uri);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The library's FileProvider deletes the file behind the URI and returns 1 or 0; this stub
		// throws instead.
		throw new UnsupportedOperationException("No external deletes");
	}

	private static File getFileForUri(Context context, Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("No root in " + uri);
		}
		File root = getRoots(context, uri.getAuthority()).get(segments.get(0));
		if (root == null) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		File file = new File(root, TextUtils.join("/", segments.subList(1, segments.size())));
		String path = canonical(file);
		String rootPath = canonical(root);
		// ".." in the URI must not lead out of the root.
		if (!path.equals(rootPath) && !path.startsWith(rootPath + "/")) {
			throw new SecurityException("Resolved path jumped beyond configured root");
		}
		return new File(path);
	}

	private static String canonical(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// Where the canonical path cannot be resolved, this stub falls back to the absolute
			// path, while the library throws IllegalArgumentException.
			return file.getAbsolutePath();
		}
	}

	private static Map<String, File> getRoots(Context context, String authority) {
		synchronized (sRoots) {
			Map<String, File> roots = sRoots.get(authority);
			if (roots == null) {
				roots = parseRoots(context, authority);
				sRoots.put(authority, roots);
			}
			return roots;
		}
	}

	private static Map<String, File> parseRoots(Context context, String authority) {
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		}
		XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
		if (in == null) {
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
		}
		Map<String, File> roots = new HashMap<String, File>();
		try {
			int type;
			while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
				// Only cache-path roots are read here; the library also accepts files-path,
				// external-path and other root tags, which this stub skips without error.
				if (type == XmlPullParser.START_TAG && TAG_CACHE_PATH.equals(in.getName())) {
					String name = in.getAttributeValue(null, ATTR_NAME);
					String path = in.getAttributeValue(null, ATTR_PATH);
					if (TextUtils.isEmpty(name)) {
						throw new IllegalArgumentException("Name must not be empty");
					}
					roots.put(name, path == null ? context.getCacheDir() : new File(context.getCacheDir(), path));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
		} finally {
			in.close();
		}
		return roots;
	}
}
