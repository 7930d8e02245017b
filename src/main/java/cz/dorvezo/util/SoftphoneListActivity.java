/*
 * Base class for list screens that gives them the same lifecycle bookkeeping as SoftphoneActivity
 * by calling its static handlers and its recreate hook. It pushes itself onto the running-activity
 * list, reports resume, pause and stop, and removes itself on destroy. Its exit flow and back
 * long-press hook match the plain activity. Screen tracking here depends on one static switch that
 * is shared by every list screen.
 */
package cz.dorvezo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

public abstract class SoftphoneListActivity extends ListActivity implements SoftphoneActivityInterface{

	//size of screen
	final public static int SCREEN_WIDTH = AndroidUtil.getDeviceScreenWidth();
	final public static int SCREEN_HEIGHT = AndroidUtil.getDeviceScreenHeight();

	public final static int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
	public final static int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
	public final static int TEXT_LARGE_SIZE = TextUtil.getLargeSize();

	/**
	 * Shared by all list screens and initially true. While it is set, neither screen appear nor
	 * screen disappear is reported.
	 */
	public static boolean sSuppressScreenAppearTracking = true;

	/**
	 * Protected here so subclasses can read the lifecycle flags directly. mActive is true from
	 * resume to pause, and mAlive from create to destroy.
	 */
	protected boolean mActive = false;
	protected boolean mAlive = false;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		// Unlike the plain activity, this registers on the running list before locale handling and
		// application start.
		SoftphoneApplication.sInstance.mRunningActivities.push(this);
		SoftphoneActivity.handleCreate(this);
		mAlive = true;
	}

	private boolean mLanguageChanged = false;

	public void notifyLanguageChanged() {
		mLanguageChanged = true;
	}
	
	@Override
	protected void onResume() {
		// Same one-time recreate as in SoftphoneActivity; on platforms before Honeycomb the flag
		// is just cleared.
		if (mLanguageChanged) {
			SoftphoneActivity.sApi.recreate(this);
			mLanguageChanged = false;
		}
		super.onResume();
		SoftphoneActivity.handleResume(this);
		mActive = true;
	}

	@Override
	protected void onPause() {
		mActive = false;
		SoftphoneActivity.handlePause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAlive = false;
		SoftphoneActivity.handleDestroy(this);
		SoftphoneApplication.sInstance.mRunningActivities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if ((dialog != null) && (dialog instanceof AlertDialog))
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
	}
	
	@Override
	protected void onStart() { 
		super.onStart();
		
		if (SoftphoneApplication.sAppContext == null)
			return; 
		
		if (!sSuppressScreenAppearTracking) {
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenAppear(this.getName());
		}
	}

	@Override
	protected void onStop() {
		SoftphoneActivity.handleStop(this);
		
		// Disappearance is tracked only under the same conditions as appearance, so the two events
		// stay paired.
		if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking) {
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenDisappear(this.getName());
		}
		
		super.onStop();
	}
	
	//					(internal) acessory methods
	
	@Override
	public boolean isAlive() {
		return mAlive;
	}
	
	@Override
	public boolean isActive() {
		return mActive;
	}
	
	protected boolean onBackLongPressed() {
		return false;
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	        // Tracking the back key-down lets the platform report a long press to onKeyLongPress.
	        event.startTracking();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (onBackLongPressed())
	    		return true;
	    }
	    return super.onKeyLongPress(keyCode, event);
	}
	
	protected void maybeExitApp() {
		// Confirmation follows the same shared preference as the plain activity: either a dialog
		// first, or termination and finishing of all registered activities at once.
		if (SoftphoneApplication.sAppContext.confirmExit.get()) {
			AlertDialog dialog = Util.createAlertDialog(
					SoftphoneListActivity.this, 
					R.string.really_exit, 
					R.string.exit_warning, 
					Settings.exitCancelResource, 
					null, 
					R.string.exit, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Util.terminate();
							finishAllActivities();
						}
					});	
			dialog.show();
			TextUtil.updateTextSizeButton(dialog);
		} 
		else {
			Util.terminate();
			finishAllActivities();
		}
	}
	
	private void finishAllActivities() {
		if (SoftphoneApplication.sInstance != null)
			SoftphoneApplication.sInstance.mRunningActivities.finishAll();
	}
}
