package cz.dorvezo.ali;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.RunningActivities;

import java.util.concurrent.CountDownLatch;

/**
 * Static helpers over the Android environment: the current context, the main thread, resources,
 * logging, toasts, screen size and the application's identity.
 */
public final class AndroidUtil {

	/**
	 * Handler of the main thread; runnables posted to it run on the UI thread.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * May hold an activity; getContext checks whether that activity is finishing or destroyed
	 * before handing it out.
	 */
	private static Context sContext;

	private AndroidUtil() {
	}

	// ---------------------------------------------------------------- context

	/**
	 * Makes the given context the one getContext returns. Activities set themselves on every
	 * resume, the application sets itself on create.
	 */
	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * Returns the context last set, as long as it is not an activity that is finishing or
	 * destroyed. Otherwise the newest running activity that is still usable, and failing that the
	 * application. Null only before the application has been created.
	 */
	public static Context getContext() {
		Context context = sContext;
		// An activity that is finishing or destroyed is dropped here, so the fallback below picks
		// one that is still usable.
		if (context instanceof Activity && isGone((Activity) context))
			context = null;
		if (context == null) {
			SoftphoneApplication application = SoftphoneApplication.sInstance;
			if (application != null) {
				RunningActivities activities = application.mRunningActivities;
				Activity last = activities == null ? null : activities.getLast();
				// The application is the last resort because it is not an activity and never
				// counts as gone.
				context = (last != null && !isGone(last)) ? last : application;
			}
		}
		return context;
	}

	private static boolean isGone(Activity activity) {
		return activity.isFinishing() || activity.isDestroyed();
	}

	/**
	 * Returns the application context, which outlives every activity.
	 */
	public static Context getApplicationContext() {
		// Before sInstance is set, getContext can only give back what setContext stored.
		if (SoftphoneApplication.sInstance != null)
			return SoftphoneApplication.sInstance;
		Context context = getContext();
		return context == null ? null : context.getApplicationContext();
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	// ---------------------------------------------------------------- threads

	/**
	 * Runs the runnable on the main thread and returns once it has run. On the main thread it
	 * runs at once; from another thread it is posted and the caller waits. Anything the runnable
	 * throws is thrown again to the caller.
	 */
	public static void runAsMainThread(final Runnable runnable) {
		// Posting from the main thread and waiting would never return, because the posted runnable
		// could run only after this method had returned.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the posted runnable hand its throwable back to this thread.
		final Throwable[] failure = new Throwable[1];
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					// Counted down in finally, so the caller is released even when the runnable
					// throws.
					done.countDown();
				}
			}
		});
		// An interrupt does not end the wait early. The runnable is already posted and will still
		// run, so the caller must not go on before it. The interrupt status is set again
		// afterwards.
		boolean interrupted = false;
		while (true) {
			try {
				done.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		// Unchecked throwables are rethrown as they are. Anything else is wrapped in a
		// RuntimeException.
		if (failure[0] instanceof RuntimeException)
			throw (RuntimeException) failure[0];
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw new RuntimeException(failure[0]);
	}

	// ---------------------------------------------------------------- resources

	public static String getResourceString(int id) {
		return getResources().getString(id);
	}

	/**
	 * Returns the plural form of the string for the count, with the count filled in, e.g.
	 * getResourceString(R.plurals.messages, 3) gives "3 new messages".
	 */
	public static String getResourceString(int id, int quantity) {
		// The quantity is passed twice: once to pick the plural form and once as the format
		// argument that fills in the number.
		return getResources().getQuantityString(id, quantity, quantity);
	}

	/**
	 * Formats the string resource with the arguments, as String.format does.
	 */
	public static String formatResourceString(int id, Object... args) {
		return String.format(getResourceString(id), args);
	}

	public static int getResourceInteger(int id) {
		return getResources().getInteger(id);
	}

	/**
	 * Decodes a drawable resource to a bitmap; null when it is not a bitmap image.
	 */
	public static Bitmap getResourceBitmap(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	// ---------------------------------------------------------------- messages

	public static void log(String tag, String message) {
		// Log refuses a null message, so null is logged as the text "null".
		Log.i(tag, message == null ? "null" : message);
	}

	public static void toast(int id, boolean longDuration) {
		toast(getResourceString(id), longDuration);
	}

	/**
	 * Shows a toast on the main thread, from any thread.
	 */
	public static void toast(final String message, final boolean longDuration) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// The application context is used because the post may run after the calling
				// activity has gone.
				Toast.makeText(getApplicationContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		};
		// A toast has to be made on a looper thread. From any other thread it is posted, so this
		// returns before the toast appears.
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			handler.post(show);
	}

	// ---------------------------------------------------------------- values

	/**
	 * Returns the first argument that is not null, or null when all are.
	 */
	@SafeVarargs
	public static <T> T coalesce(T... values) {
		for (T value : values) {
			if (value != null)
				return value;
		}
		return null;
	}

	// ---------------------------------------------------------------- device

	/**
	 * Width of the screen in pixels when held upright (the shorter side), whatever the current
	 * orientation.
	 */
	public static int getDeviceScreenWidth() {
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		// Example: in landscape, widthPixels 1920 and heightPixels 1080 give 1080.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Height of the screen in pixels when held upright (the longer side), whatever the current
	 * orientation.
	 */
	public static int getDeviceScreenHeight() {
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Returns the device id (IMEI) or null when the device has none or the app may not read it.
	 */
	public static String getImei() {
		TelephonyManager telephony = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null)
			return null;
		try {
			// Without the phone-state permission this throws SecurityException, which is reported
			// as null.
			return telephony.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- application

	/**
	 * The application id, which is the package name, e.g. "com.ellavan.softphone.android".
	 */
	public static String getApplicationId() {
		return getApplicationContext().getPackageName();
	}

	/**
	 * The application's label as the launcher shows it.
	 */
	public static String getApplicationName() {
		Context context = getApplicationContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The version name from the manifest, e.g. "1.0"; "" when the package cannot be read.
	 */
	public static String getApplicationVersion() {
		Context context = getApplicationContext();
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName is null when the manifest sets none.
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The build number the version resource holds; negative for a development build.
	 */
	public static int getApplicationBuild() {
		return getResourceInteger(R.integer.version);
	}

	/**
	 * True while at least one of the app's activities is visible (resumed, or paused but still on
	 * screen).
	 */
	public static boolean isApplicationInForeground() {
		SoftphoneApplication application = SoftphoneApplication.sInstance;
		if (application == null || application.mRunningActivities == null)
			return false;
		return application.mRunningActivities.isAnyActivityReady();
	}
}
