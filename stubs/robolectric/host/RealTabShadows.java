/*
 * Part of the host (the device that Robolectric stands in for): Robolectric's own shadows of
 * TabHost, TabHost.TabSpec, TabActivity and ActivityGroup keep tab specs in a list and show
 * nothing. Listing these shadows in robolectric.properties replaces them, so the real classes run
 * as on a device: indicators in the TabWidget, and each tab's activity embedded by the
 * TabActivity's LocalActivityManager. Robolectric can't run the platform's embedding
 * (ActivityThread.startActivityNow), so LocalActivityManager's shadow builds each tab's activity
 * with Robolectric and moves it through the group's life cycle, as the platform does.
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealTabShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

		/** A tab's activity and the life-cycle state it has reached. */
		private static class Embedded {
			final ActivityController<? extends Activity> controller;
			int state = CREATED;
			boolean everStarted;

			Embedded(ActivityController<? extends Activity> controller) {
				this.controller = controller;
			}

			void moveTo(int target) {
				if (target >= STARTED && state < STARTED) {
					if (everStarted) {
						controller.restart();
					} else {
						controller.start().postCreate(null);
						everStarted = true;
					}
				}
				if (target == RESUMED && state < RESUMED) {
					controller.resume();
				}
				if (target < RESUMED && state == RESUMED) {
					controller.pause();
				}
				if (target < STARTED && state >= STARTED) {
					controller.stop();
				}
				state = target;
			}
		}

		private Activity mParent;
		private final Map<String, Embedded> mActivities = new LinkedHashMap<>();
		private String mCurrentId;
		private int mState = CREATED;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			mParent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// An id that already has an activity keeps it whatever the new intent, unlike the
			// platform's LocalActivityManager, which finishes it and starts a new one when the
			// intent differs.
			Embedded embedded = mActivities.get(id);
			if (embedded == null) {
				try {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					embedded = new Embedded(Robolectric.buildActivity(cls, intent));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				ShadowActivity shadow = Shadow.extract(embedded.controller.get());
				shadow.setParent(mParent);
				embedded.controller.create();
				mActivities.put(id, embedded);
			}
			Embedded previous = mCurrentId == null ? null : mActivities.get(mCurrentId);
			if (previous != null && previous != embedded) {
				previous.moveTo(Math.min(mState, STARTED));
			}
			mCurrentId = id;
			embedded.moveTo(mState);
			return embedded.controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrentId == null ? null : mActivities.get(mCurrentId).controller.get();
		}

		@Implementation
		protected String getCurrentId() {
			return mCurrentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			Embedded embedded = mActivities.get(id);
			return embedded == null ? null : embedded.controller.get();
		}

		/**
		 * The saved state is ignored here, unlike the platform, which restores the group's
		 * embedded activities from it.
		 */
		@Implementation
		protected void dispatchCreate(android.os.Bundle state) {
		}

		@Implementation
		protected android.os.Bundle saveInstanceState() {
			// The platform returns the embedded activities' saved states here; this stub saves
			// none, so they cannot come back after recreation.
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			mState = RESUMED;
			if (mCurrentId != null) {
				mActivities.get(mCurrentId).moveTo(RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			mState = STARTED;
			if (mCurrentId != null) {
				mActivities.get(mCurrentId).moveTo(STARTED);
			}
		}

		@Implementation
		protected void dispatchStop() {
			mState = CREATED;
			for (Embedded embedded : mActivities.values()) {
				embedded.moveTo(CREATED);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			List<Embedded> all = new ArrayList<>(mActivities.values());
			mActivities.clear();
			mCurrentId = null;
			for (Embedded embedded : all) {
				embedded.moveTo(CREATED);
				embedded.controller.destroy();
			}
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}
	}
}
