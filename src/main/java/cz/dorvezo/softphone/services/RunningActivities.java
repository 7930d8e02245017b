package cz.dorvezo.softphone.services;

import android.app.Activity;
import android.os.Handler;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A singleton encapsulating the set of running activities. Its job is to provide
 * a consolidated information about the state of all running activities to
 * fix discrepancies between activity state and SDK state.
 */
public class RunningActivities {
	/**
	 * The order matters: getHighestActivityState compares these with ">", so RUNNING outranks
	 * READY, which outranks STOPPED.
	 */
	public static final int STOPPED = 0; 
	public static final int READY = 1;
	public static final int RUNNING = 2;

	/**
	 * The shared instance is the one held by the application object; this class keeps no static
	 * state of its own.
	 */
	public static RunningActivities instance() {
        return SoftphoneApplication.sInstance.mRunningActivities;
    }
	
	public static String getTitle(int state) {
		String title;
		switch (state) {
		case STOPPED: title = "Stopped"; break;
		case READY: title = "Ready"; break;
		case RUNNING: title = "Running"; break;
		default: title = "<invalid>";
		}
		return title;
	}
	
	/**
	 * Table of running activities
	 */
	protected List<ActivityRecord> mActivityList = new ArrayList<ActivityRecord>();

    /**
     * A watch dog which is activated whenever activities are added, removed
     * or change state.
     */
    private WatchDog mWatchDog = new WatchDog(this);
    
    /**
     * Runs the first check five seconds after start.
     */
    public void startWatchDog() {
    	mWatchDog.start(5000);
    }
    
    /**
     * Register a running activity. Activities must be added in the order 
     * in which they appear.
     * @param activity activity to register.
     */
    public void push(Activity activity) {
        // Matches by identity, so the same activity may be registered only once.
        for (ActivityRecord ar : mActivityList) {
            if (ar.mActivity == activity)
                throw new IllegalStateException("Activity " + activity.getClass().getName() + " may be added only once");
        }
        mActivityList.add(new ActivityRecord(activity));
        // Every push, remove or state change restarts the watchdog, so a burst of changes leads to
        // one check after the last delay.
        mWatchDog.start(1000);
    }
    
    /**
     * Returns the last registered activity of a given class.
     * @param activityClass
     * @return The last registered activity. null if no activity matched.
     */
    public Activity getLast(Class<? extends Activity> activityClass) {
    	// Scans from the newest entry. This uses isInstance, so subclasses match too, unlike
    	// getLastRunning and getLastReady, which need the exact class.
    	for (int i = mActivityList.size() - 1; i >= 0; i--) {
    		ActivityRecord ar = mActivityList.get(i);
    		if (activityClass.isInstance(ar.mActivity)) {
    			return ar.mActivity;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the last registered activity of a given class that is in running state.
     * @param activityClass
     * @return The last registered activity that is running. null if no activity matched.
     */
    public Activity getLastRunning(Class<? extends Activity> activityClass) {
    	for (int i = mActivityList.size() - 1; i >= 0; i--) {
    		ActivityRecord ar = mActivityList.get(i);
    		if (ar.mActivity.getClass().equals(activityClass) && ar.mState == RUNNING) {
    			return ar.mActivity;
    		}
    	}
    	return null;
    }

    /**
     * Returns the last registered activity of a given class that is in ready or running state.
     * @param activityClass
     * @return The last registered activity that is ready or running. null if no activity matched.
     */
    public Activity getLastReady(Class<? extends Activity> activityClass) {
    	for (int i = mActivityList.size() - 1; i >= 0; i--) {
    		ActivityRecord ar = mActivityList.get(i);
    		if (ar.mActivity.getClass().equals(activityClass) && (ar.mState == READY || ar.mState == RUNNING)) {
    			return ar.mActivity;
    		}
    	}
    	return null;
    }
    
    public Activity getLast() {
        return mActivityList.isEmpty() ? null : mActivityList.get(mActivityList.size()-1).mActivity;
    }

    /**
     * Remove the activity that was previously registered via push()
     * @param activity
     */
    public void remove(Activity activity) {
        // Returns right after removing, so the list is never changed while it is being iterated.
        for (ActivityRecord ar : mActivityList) {
            if (ar.mActivity == activity) {
                mActivityList.remove(ar);
                // A removal waits four seconds, so a following push can cancel this check before
                // the SDK is moved to the background.
                mWatchDog.start(4000);
                return;
            }
        }
        throw new IllegalStateException("Removing activity "  + activity.getClass().getName() + " which has not been added");
    }

    public void finishAll() {
        // Walks newest to oldest, so the topmost activities are handled first.
        for (ListIterator<ActivityRecord> iterator = mActivityList.listIterator(mActivityList.size()); iterator.hasPrevious(); ) {
            ActivityRecord ar = iterator.previous();
            ar.mActivity.finish();
        }
    }
    
    /**
     * @return true if at least one activity is in running state.
     */
    public boolean isAnyActivityRunning() {
    	for (ActivityRecord ar : mActivityList) {
    		if (ar.mState == RUNNING)
    			return true;
    	}
    	return false;
    }
    
    /**
     * Calls the notifyLanguageChanged on all running activities, if the activity is one of SoftphoneActivity, SoftphoneListActivity or BackToCallTabActivity.
     */
    public void notifyLanguageChanged() {
    	for (ListIterator<ActivityRecord> iterator = mActivityList.listIterator(mActivityList.size()); iterator.hasPrevious(); ) {
            ActivityRecord ar = iterator.previous();
            Activity activity = ar.mActivity;
            if(activity instanceof SoftphoneActivity)
            	((SoftphoneActivity) activity).notifyLanguageChanged();
            if(activity instanceof SoftphoneListActivity)
           		((SoftphoneListActivity) activity).notifyLanguageChanged();
            if(activity instanceof BackToCallTabActivity)
           		((BackToCallTabActivity) activity).notifyLanguageChanged();
        }
    }
    
    /**
     * @return true if at least one activity is in ready or running state.
     */
    public boolean isAnyActivityReady() {
    	for (ActivityRecord ar : mActivityList) {
    		if (ar.mState == READY || ar.mState == RUNNING)
    			return true;
    	}
    	return false;
    }
    
    /**
     * @return state which is maximum among all activities. Must return one of
     * STOPPED, READY, RUNNING.
     */
    public int getHighestActivityState() {
    	// An empty list yields STOPPED.
    	int state = STOPPED;
    	for (ActivityRecord ar : mActivityList) {
    		if (ar.mState > state)
    			state = ar.mState;
    	}
    	return state;
    }
 
    
    /**
     * Tell that an activity changed state
     * @param activity
     * @param state new state
     */
    public void activityChanged(Activity activity, int state) {
    	for (ActivityRecord ar : mActivityList) {
    		if (ar.mActivity == activity) {
    			// Setting the same state again does not restart the watchdog.
    			boolean changed = ar.mState != state;
    			ar.mState = state;
    			if (changed) 
    				mWatchDog.start(state != STOPPED ? 50 : 4000);
    			return;
    		}
    	}
        throw new IllegalStateException("unknown activity "  + activity.getClass().getName());
    }

    /**
     * Reapply theme to all running activities
     */
    public void rethemeAll() {
        for (ListIterator<ActivityRecord> iterator = mActivityList.listIterator(mActivityList.size()); iterator.hasPrevious(); ) {
            ActivityRecord ar = iterator.previous();
            ThemeManager.applyTheme(ar.mActivity);
        }
    }
    
    /**
     * WatchDog. Its job is to bring the SDK state in line with the highest
     * state of the activities, e.g. when the SDK thinks it's active while
     * no activities are running.
     */
    private static class WatchDog extends Handler implements Runnable {
    	public static final String TAG = "RunningActivities WatchDog";
    	private RunningActivities mActivities;
    	
    	public WatchDog(RunningActivities activities) {
    		mActivities = activities;
    	}
    	
    	public void start(int timeout) {
    		cancel();
    		postDelayed(this, timeout);
    	}
    	
    	@Override 
    	public void run() {
    		int highestState = mActivities.getHighestActivityState();

            int sdkState;
            // The SDK state is read from the SDK itself, not from the last call made here, so each
            // run corrects whatever drift there is.
            if (Instance.System.isApplicationInBackground())
                sdkState = STOPPED;
            else if (Instance.System.isApplicationActive())
                sdkState = RUNNING;
            else
                sdkState = READY;
    		AndroidUtil.log(TAG,
    				"activities:" + getTitle(highestState) +
    				" sdk:" + getTitle(sdkState));
    		
    		if (highestState != sdkState) {
    			switch (highestState) {
    			// Moves the SDK one step at a time. From STOPPED to RUNNING it calls
    			// enter-foreground and then become-active, through the fall-through.
    			case RUNNING:
    				switch (sdkState) {
    				case STOPPED:
    					Instance.System.applicationWillEnterForeground();
    					//fall through;
    				case READY:
    					Instance.System.applicationDidBecomeActive();    					
    					break;
    				}
    				break;
    			case READY:
    				switch (sdkState) {
    				case STOPPED:
    					Instance.System.applicationWillEnterForeground();
    					break;
    				case RUNNING:
    					Instance.System.applicationWillResignActive();
    					break;
    				}            				
           	        break;
    			// From RUNNING to STOPPED it calls resign-active and then enter-background,
    			// mirroring the upward path.
    			case STOPPED:
    				switch (sdkState) {
    				case RUNNING:
    					Instance.System.applicationWillResignActive();
    					//fall through
    				case READY:    					
    		    		Instance.System.applicationDidEnterBackground();
    					break;
    				}
    			}
    		}
    	}
    	    	
    	public void cancel() {
    		removeCallbacks(this);
    	}
    }
    
    static class ActivityRecord {
    	public Activity mActivity = null;
    	public int mState = STOPPED;
        
        public ActivityRecord() {        	
        }
        
        public ActivityRecord(Activity activity) {
        	mActivity = activity;        	
        }        
    }
}
