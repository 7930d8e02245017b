/*
 * Base activity that wires each screen into app-wide lifecycle bookkeeping. On create it applies
 * the chosen locale, starts the application and pushes itself onto the running-activity list. On
 * resume, pause and stop it reports its level to that list, and on resume it also reapplies the
 * theme. On destroy it removes itself from the list. The static handle* helpers hold this logic so
 * the list-screen base class can share it. The class also fans activity results out to registered
 * listeners, offers view and preference helpers keyed by resource id, and runs the exit flow that
 * finishes every registered activity.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.IndexRunnable;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.RunningActivities;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SoftphoneActivity extends Activity implements SoftphoneActivityInterface{


	/**
	 * Dialog id that onCreateDialog answers with the call-type chooser.
	 */
	public static final int DIALOG_CALL_TYPE_LIST = 6001;

	//size of screen
	final public static int SCREEN_WIDTH = AndroidUtil.getDeviceScreenWidth();
	/**
	 * Static finals are computed once when the class is initialised, so they keep the screen size
	 * measured at that moment.
	 */
	final public static int SCREEN_HEIGHT = AndroidUtil.getDeviceScreenHeight();

	/**
	 * The text sizes and the row height below are also fixed at class initialisation.
	 */
	public final static int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
	public final static int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
	public final static int TEXT_LARGE_SIZE = TextUtil.getLargeSize();

	public final static int ROW_HEIGHT = Util.getRowHeight();


	protected interface _ViewProcessor {
		public void process(View view);
	}
	/**
	 * Hook for calling recreate on an activity only where the platform supports it
	 */
	public static class Api10 { public void recreate(Activity act) {}}
	/**
	 * Activity.recreate exists from Honeycomb on, so only this subclass calls it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Api11 extends Api10{
		@Override
		public void recreate(Activity act) {
			act.recreate();
		}
	}
	/**
	 * Chosen once by SDK level; on older platforms recreate does nothing, so a pending language
	 * change there does not rebuild the activity.
	 */
	public static final Api10 sApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new Api11() : new Api10();

	/**
	 * When no application locale is set, the system locale is left alone. Otherwise the locale is
	 * written into the base context's resources so lookups in this activity use it, and it also
	 * becomes the JVM default.
	 */
	public static void handleLocale(Activity act) {
		if (SoftphoneApplication.sInstance.mLocale != null) {
			Configuration config = act.getBaseContext().getResources().getConfiguration();
			config.locale = SoftphoneApplication.sInstance.mLocale;
			act.getBaseContext().getResources().updateConfiguration(config, act.getBaseContext().getResources().getDisplayMetrics());
			Locale.setDefault(SoftphoneApplication.sInstance.mLocale);
		}
	}
	/**
	 * The locale is applied before the application starts, so anything started there already sees
	 * it. The soft keyboard starts hidden on every screen.
	 */
	public static void handleCreate( Activity act ) {
		handleLocale(act);
		SoftphoneApplication.start(act);

		act.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Updates three places: the static theme id, the theme values, and the persisted setting.
	 * Other activities pick the theme up when handleResume applies it.
	 */
	protected void setCurrentTheme(String id) {
		ThemeManager.sCurrentThemeId = id;
		ThemeManager.theme = ThemeManager.getThemeValues(id);
		SoftphoneApplication.sAppContext.theme.set(id);
	}

	public static void handleResume(Activity act) {
		AndroidUtil.log("Activity", "Resuming " + act.getClass().getName());
		// The second argument is the lifecycle level reported to the running-activity list: RUNNING
		// on resume, READY on pause, STOPPED on stop.
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(act, RunningActivities.RUNNING);
		// Makes the resumed activity the context AndroidUtil works with.
		AndroidUtil.setContext(act);
		ThemeManager.applyTheme( act );
	}

	public static void handlePause(Activity act) {
		AndroidUtil.log("Activity", "Pausing " + act.getClass().getName());
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(act, RunningActivities.READY);
	}

	public static void handleStop(Activity act) {
		// Logs "Pausing" although this is the stop transition; the reported level STOPPED tells it
		// apart from pause.
		AndroidUtil.log("Activity", "Pausing " + act.getClass().getName());
		SoftphoneApplication.sInstance.mRunningActivities.activityChanged(act, RunningActivities.STOPPED);
	}

	public static void handleDestroy(Activity act) {
	}

	/**
	 * mActive is true between onResume and onPause; mAlive is true between onCreate and onDestroy.
	 */
	private boolean mActive = false;
	private boolean mAlive = false;

	/**
	 * Created in onCreate, so listeners can only be added after the activity has been created.
	 */
	List<IndexRunnable> mListeners;

	/**
	 * Returns the count before the next add, which is the index the next listener will get; with
	 * two registered it returns 2.
	 */
	public int getListenerIndex() {
		return mListeners.size();
	}
	
	public void addOnResultListener( IndexRunnable listener ) {
		mListeners.add(listener );
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// Locale and application start come before registration, and the listener list is ready
		// before the activity counts as alive.
		handleCreate(this);
		SoftphoneApplication.sInstance.mRunningActivities.push(this);
		mListeners = new ArrayList<IndexRunnable>();
		mAlive = true;
	}

	private boolean mLanguageChanged = false;

	public void notifyLanguageChanged() {
		mLanguageChanged = true;
	}
	
	@Override
	protected void onResume() {
		// Set by notifyLanguageChanged. The activity is recreated on its next resume so its views
		// are rebuilt with the new locale, and the flag is cleared so this happens only once per
		// change.
		if (mLanguageChanged) {
			sApi.recreate(this);
			mLanguageChanged = false;
		}
		super.onResume();
		handleResume(this);

		mActive = true;

	}

	@Override
	protected void onPause() {
		// Cleared before the pause is reported, so isActive is already false while the running
		// list handles READY.
		mActive = false;
		handlePause(this);
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		mAlive = false;
		handleDestroy(this);
		// Once removed, this activity is no longer reached by finishAll.
		SoftphoneApplication.sInstance.mRunningActivities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Every listener receives every result whatever the requestCode, so each must check
		// resultCode and the intent itself. Listeners are never removed.
		for( IndexRunnable runner : mListeners )
		{	
			runner.run(resultCode, intent);
		}
	}


	public void setStartActivityView( int buttonResource, final Class<?>  startedActivity )
	{
		View view = findViewById( buttonResource );
		// If the layout has no such view, no click handler is attached and nothing happens.
		if( view!= null )
		{
			view.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent( SoftphoneActivity.this , startedActivity );
					SoftphoneActivity.this.startActivity( i );
				}

			});
		}
	}
	
	public void setFinishButton( int buttonResource )
	{
		View button = findViewById( buttonResource );
		button.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SoftphoneActivity.this.finish();
			}
		});
	}
	
	protected void setImageViewResource( int viewResource,  int drawableResource )
	{
		ImageView view = (ImageView) findViewById( viewResource );
		view.setImageResource( drawableResource );
	}


	public void setTextViewString(  int editResource, String newValue ) {
		TextView edit = (TextView) findViewById( editResource );
		// A null value is shown as empty text.
		edit.setText( newValue == null ? "" :  newValue );
	}

	protected void setTextViewString(  int editResource, int resource ) {
		TextView edit = (TextView) findViewById( editResource );
		edit.setText( this.getResources().getString(resource) );
	}

	protected void setTextViewInt(  int editResource, Integer newValue ) {
		// A null Integer ends up as empty text through the String overload.
		setTextViewString( editResource, newValue == null ? null : newValue.toString() );
	}

	protected void setCheckBox( int checkBoxResource, Boolean checked )
	{
		CheckBox checkBox = (CheckBox) findViewById( checkBoxResource );
		// A null value leaves the box unchecked.
		checkBox.setChecked( checked  == null ? false : checked );
	}

	protected void setCheckBoxInverse( int checkBoxResource, Boolean checked )
	{
		CheckBox checkBox = (CheckBox) findViewById( checkBoxResource );
		// Shows the negation of the value, but null still leaves the box unchecked rather than
		// checked.
		checkBox.setChecked( checked  == null ? false : !checked );
	}
	


	protected int getSpinnerSelection( int spinnerResource ) {
		Spinner spinner = (Spinner) findViewById( spinnerResource );
		return spinner.getSelectedItemPosition();
	}
	
	protected String getEditTextString( int editResource ) {
		TextView edit = (TextView) findViewById( editResource );
		return edit.getText().toString();
	}
	
	protected boolean getCheckBoxBoolean( int checkBoxResource )
	{
		CheckBox checkBox = (CheckBox) findViewById( checkBoxResource );
		return checkBox.isChecked();
	}

	protected Integer getEditTextInt( int editResource ) 
		throws NumberFormatException
	{
		TextView edit = (TextView) findViewById( editResource );
		String s = edit.getText().toString();
		if (s == null)
			return null;
		else
		{
			Integer value = null;
			try {
				// On text that is not a number, focus moves to the field before the exception is
				// rethrown, so the user lands on the bad entry.
				value = Integer.valueOf( s );					
			}
			catch( NumberFormatException e )
			{
				edit.requestFocus();
				throw e;
			}
			return value;
		}

	}
	
	protected void setSpinner( int spinnerResource, int selection ) {
		Spinner spinner = (Spinner) findViewById( spinnerResource );
		spinner.setSelection( selection );
	}

	protected boolean setSpinner( int spinnerResource, String newValue, String [] values ) {
		// Linear search that selects the first entry equal to newValue. If nothing matches it
		// returns false and the selection stays as it was.
		for( int i = 0; i < values.length; i++ )
		{
			if( newValue.equals( values[i] ) )
			{
				setSpinner( spinnerResource, i );
				return true;
			}
		}
		return false;

	}

	//TODO: loading and saving should not be visible
	
	protected void saveBooleanProperty( String setName, String propertyName, boolean value )
	{
		// The preference set is private to the app, and commit writes synchronously before the
		// method returns.
		SharedPreferences pref = getSharedPreferences(setName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( propertyName, value );
		editor.commit();
	}

	protected boolean loadBooleanProperty( String setName, String propertyName, boolean defaultValue )
	{

		SharedPreferences pref = getSharedPreferences(setName, Context.MODE_PRIVATE );
		return pref.getBoolean( propertyName, defaultValue );
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			case DIALOG_CALL_TYPE_LIST: {
				// show() is called while building, so the dialog is already on screen when it is
				// returned. Picking an item only shows a toast with the item's index.
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Call type")
				.setItems(R.array.call_types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AndroidUtil.toast("not yet implemented " + which, true);
					}
				})
				.show();
				return dialog;
			}

		}

		return super.onCreateDialog(id);

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing of a managed dialog, so the button text size of each
		// AlertDialog is adjusted every time.
		if ((dialog != null) && (dialog instanceof AlertDialog))
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
	}

	
	@Override
	protected void onStart() { 
		super.onStart();
		
		// Screen tracking is skipped when either the application context or its tracker is absent.
		if (SoftphoneApplication.sAppContext == null)
			return; 
		
		Tracking tracking = SoftphoneApplication.sAppContext.tracking();
		if (tracking == null)
			return;
		
		tracking.trackScreenAppear(this.getName());
	}

	@Override
	protected void onStop() {
		// Reports STOPPED to the running list before the tracker and the platform handle the stop.
		SoftphoneActivity.handleStop(this);
		
		if (SoftphoneApplication.sAppContext != null) {
			Tracking tracking = SoftphoneApplication.sAppContext.tracking();
			if (tracking != null)
				tracking.trackScreenDisappear(this.getName());
		}
		
		super.onStop();
	}
	
	//					(internal) acessory methods
	public boolean isActive() {
		return mActive;
	}
	
	public boolean isAlive() {
		return mAlive;
	}
	
	/**
	 * Subclasses return true to consume a long press of back; the default passes it on to the
	 * platform.
	 */
	protected boolean onBackLongPressed() {
		return false;
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	        // Consuming the back key-down and starting tracking is what lets the platform deliver
	        // a long press of back to onKeyLongPress.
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
		// With exit confirmation on, a dialog is shown whose cancel button has no listener and
		// only closes it. Its exit button terminates and then finishes every registered activity.
		// With confirmation off, the same two steps run at once.
		if (SoftphoneApplication.sAppContext.confirmExit.get()) {
			AlertDialog dialog = Util.createAlertDialog(
					SoftphoneActivity.this, 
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
			Util.terminate(null);
			finishAllActivities();
		}
	}
	
	private void finishAllActivities() {
		// Guards against the application instance being absent.
		if (SoftphoneApplication.sInstance != null)
			SoftphoneApplication.sInstance.mRunningActivities.finishAll();
	}	
	
	/**
	* This update the configuration when the onConfigurationChanged 
	* is triggered because of language change.
	*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {   
	    // Puts the application locale back into the resource configuration and the JVM default
	    // before the platform handles the change, so a system configuration change does not swap
	    // the chosen language.
	    if (SoftphoneApplication.sInstance.mLocale != null){
	        Configuration config = getBaseContext().getResources().getConfiguration();
	        Locale.setDefault(SoftphoneApplication.sInstance.mLocale);
	        config.locale = SoftphoneApplication.sInstance.mLocale;
	    }
	    super.onConfigurationChanged(newConfig);
	} 
	
}
