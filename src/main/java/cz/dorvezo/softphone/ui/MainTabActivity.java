/*
 * Hosts the softphone's tabbed main screen (quick dial, history, dialer, contacts and SMS) and
 * drives the first-run prompts. onCreate starts the application and builds the tabs through
 * createTabs and addTab. It saves the visible window size to preferences. It then either opens a
 * history entry named in the launch intent or runs showFirstDialogs, which chains the EULA,
 * new-account setup and demo dialog; onActivityResult continues that chain when those screens
 * return. Intents arriving in onCreate or onNewIntent are routed to the dialer, the SMS composer,
 * history detail or the account chooser, while onResume restyles the tabs, hides or shows tabs
 * from settings and consumes pending SMS requests.
 */
package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.EulaManagement;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.module.sms.ui.SMSListActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.Calendar;

/**
 * Static flags below are shared by every instance in the process, so one-time prompts stay
 * one-time even when the activity is recreated.
 */
public class MainTabActivity extends BackToCallTabActivity{

	public static final String TAG="MainTab";
	
	private static final String NEW_ACCOUNT_PREFERENCES_STARTED="NEW_ACCOUNT_PREFERENCES_STARTED";

	public static final int REQUEST_CODE_CUSTOM_REGISTER = 3;
	
	private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
	
	private static final int REQUEST_CODE_EULA = 1;

	/**
	 * Result code a EULA screen can return; onActivityResult answers it by stopping
	 * SoftphoneService and finishing.
	 */
	public static final int RESULT_DISAGREE = 5;
	/**
	 * Result codes from the custom new-account screen, handled in onActivityResult; they don't
	 * overlap RESULT_OK, RESULT_CANCELED or RESULT_DISAGREE, so the fall-through from the EULA
	 * case can't misfire.
	 */
	public static final int RESULT_LOGIN = 1000;
	public static final int RESULT_REGISTER = 1001;
	public static final int RESULT_LOGIN_AFTER_REGISTER = 1002;

	/**
	 * Positions must match the order of the addTab calls in createTabs, because setTab and
	 * getTabView address tabs by position.
	 */
	public static final int TAB_INDEX_QUICK_DIAL = 0;
	public static final int TAB_INDEX_HISTORY=1;
	public static final int TAB_INDEX_DIALER=2;
	public static final int TAB_INDEX_CONTACTS=3;
	public static final int TAB_INDEX_SMS=4;
	
	/**
	 * Used as TabSpec tags; fillNumber also looks up the dialer's child activity by TAB_ID_DIALER.
	 */
	public static final String TAB_ID_QUICK_DIAL="QuickDial";
	public static final String TAB_ID_HISTORY="History";
	public static final String TAB_ID_DIALER="Dialer";
	public static final String TAB_ID_CONTACTS="Contacts";
	public static final String TAB_ID_SMS="SMS";

	private static final int DIALOG_DEMO = 5000;
	
	/**
	 * Cleared once the new-account prompt has been attempted, or when several enabled accounts
	 * exist; onResume sets it again when showNewAccountDialogInOnResume is true.
	 */
	public static boolean showNewAccountDialog=true;

	public static boolean showNewAccountDialogInOnResume = false;

	/**
	 * Never set. When true, onResume stops the service and finishes the
	 * activity.
	 */
	private static boolean exitApp=false;
	/**
	 * Ids for showDialog; onCreateDialog first offers every id to Util.createCallErrorDialog, and
	 * only if that returns null does it handle the ids itself.
	 */
	public static final int DIALOG_VOICEMAIL_FAILED = 5002;
	public static final int DIALOG_CALL_FAILED=5003;
	public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
	public static final int DIALOG_APPLY_THEME_FAILED = 5005;
	public static final int DIALOG_CALL_NO_ACCOUNT = 5006;
	public static final int DIALOG_CALL_FAILED_WIFI = 5007;
	public static final int DIALOG_CALL_MAX_COUNT = 5008;
	
	/**
	 * Set by the first onResume; until then updateTabStatus does nothing.
	 */
	private static boolean sHasTheme = false;
	
	private static boolean sDemoDialogShown = false;

	/**
	 * Limits the test-build toast to once per process.
	 */
	private static boolean testBuildShown = false;

	public static final String INTENT_EXTRA_SHOW_ACCOUNT_DIALOG = "INTENT_EXTRA_SHOW_ACCOUNT_DIALOG";

	public static final String INTENT_EXTRA_CALL_NUMBER = "INTENT_EXTRA_CALL_NUMBER";
	public static final int TAB_HEIGHT_PERCENT = 13;

	private AlertDialog mCurrentDialog;

	/**
	 * -1 means the bar height has not been measured yet; the first tab click measures it and later
	 * clicks reuse it.
	 */
	private int mSavedNotificationBarHeight = -1;

	public void createTabs() {
		
		//set locale before creating tabs
		SoftphoneActivity.handleLocale(this);
		
		//suppress screen appear tracking while the quick dial tab is added
		QuickDialActivity.sSuppressScreenAppearTracking = true;
		
		// The quick dial tab is added while tracking is suppressed, and the flag is cleared right
		// after so later appearances are tracked.
		addTab(TAB_ID_QUICK_DIAL, R.string.quick_dial, QuickDialActivity.class, null);
		
		QuickDialActivity.sSuppressScreenAppearTracking = false;
		
		addTab(TAB_ID_HISTORY, R.string.history, HistoryListActivity.class, null);

		// Only the dialer tab receives the number from the launch intent; addTab drops it when
		// empty.
		String number=getIntent().getStringExtra(INTENT_EXTRA_CALL_NUMBER);
		addTab(TAB_ID_DIALER, R.string.dialer, Settings.dialerActivity, number);

		addTab(TAB_ID_CONTACTS, R.string.contacts, ContactListActivity.class, null);

		addTab(TAB_ID_SMS, R.string.sms, SMSListActivity.class, null);

		// Must run after all addTab calls, since processClickOnTab attaches listeners only to tab
		// views that already exist.
		setTabHome();
		processClickOnTab();
	}
	
	
	private void processClickOnTab(){
		final TabHost tabHost=getTabHost();	
		
		
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				updateTabStatus();
			}
		});
		
		// Clicking a different tab switches to it; clicking the tab already shown opens the
		// account chooser instead.
		for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
			final int index=i;
			getTabView(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
						
					if (mSavedNotificationBarHeight < 0){
						mSavedNotificationBarHeight=Util.getNotificationBarHeight(MainTabActivity.this);
					}
					
					if (index != tabHost.getCurrentTab())
					{
						setTab(index);
						
					}else{
						showAccountsSelectionDialog(MainTabActivity.this);
					}					
				}
			});
		}
	}	
	
	/**
	 * Does nothing until the first onResume sets sHasTheme. Each tab view must be a
	 * TabCaptionViewLayout, which addTab ensures.
	 */
	public void updateTabStatus(){
		if (sHasTheme){
			for (int i=0; i<getTabWidget().getChildCount(); i++) {
				// The cast relies on addTab always using a TabCaptionViewLayout as the indicator.
				TabCaptionViewLayout tab = (TabCaptionViewLayout) getTabView(i);
				if (i == getTabHost().getCurrentTab())
					tab.setTabSelected();
				else
					tab.setTabDeselected();
			}
			
		}
	}
	
	/**
	 * Returns -1 both when the intent has no extras and when the "id" long is absent; callers
	 * treat -1 as "no history entry".
	 */
	protected long getHistoryId(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			return extras.getLong("id", -1);
		}
		return -1;
	}
	
	protected void handleHistoryId(long id) {
		Intent i;
		if (id != -1) {
			// With missed calls pending, opens that history entry and resets the missed count and
			// its notification; otherwise it just brings up the main tab activity again.
			if (SoftphoneApplication.sAppContext.missedCount.get().intValue() > 0) {
				i = new Intent(this, Settings.historyDetailActivity);
				i.putExtra("id", id);
				SoftphoneApplication.sAppContext.missedCount.set(0);
				SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
			} else {
				i = new Intent(this, Settings.getMainTabActivity());
			}
			startActivity(i);
		}
	}
	
	/**
	 * The flag is read from the intent handed in (the voicemail notification's).
	 */
	protected void handleVoicemailAccountDialog(Intent intent){
		boolean showDialog = intent.getBooleanExtra(INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, false);
		if (showDialog){
			showAccountsSelectionDialog(this);
		}
	}
	
	
	public AccountsSelectionDialog mAccountsSelectionDialog;



	/**
	 * The method show dialog with account list
	 * 
	 * @param activity
	 *            Activity to show on
	 */
	public void showAccountsSelectionDialog(Activity activity) {
		
		// Needs more than one enabled account; with one or none nothing is built, and the
		// new-account prompt is suppressed only in the multi-account case.
		if (Instance.Registration.getEnabledAccounts().length > 1) {
			showNewAccountDialog=false;
			if (Settings.accountManagement.allowSwitchAccounts()) {
				mAccountsSelectionDialog = new AccountsSelectionDialog(activity);
			}
		}

	}
	
	
	private void fillNumber(String number){
		// The cast requires the dialer tab's class (Settings.dialerActivity) to be a
		// DialerActivity and the tab to have been created already.
		DialerActivity activity = (DialerActivity) this.getLocalActivityManager().getActivity(TAB_ID_DIALER);
		// The number is stored statically first, and the dialer then reloads it into its field.
		DialerActivity.saveCurrentNumber(number);
		activity.loadCurrentNumber();	
	}
	
	private void handleIntentWithAction(Intent intent){
		// An intent relaunched from the recent-apps list carries its original action, so skipping
		// it keeps a call or share from being replayed.
		if ( (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			return;
		}
		
		String action = intent.getAction();
		if (action != null){

			if (Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
				Uri data = intent.getData();
				if (data != null){
					// For a URI like tel:123456 the scheme-specific part is "123456"; the dialer
					// tab is selected even if no number was found.
					String number = data.getSchemeSpecificPart();
					if (number != null) {
						fillNumber(number);
					}
					setTab(TAB_INDEX_DIALER);

				}
			} else if (Intent.ACTION_SEND.equals(action)) {
					// Only plain-text shares with EXTRA_TEXT are handled; if SMS is disabled a
					// toast is shown instead of the composer.
					String type = intent.getType();
					if ("text/plain".equals(type)) {
						String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
						if (sharedText != null) {
							if (!SMSUtil.isEnabled()) {
								Toast.makeText(this, R.string.cannot_send_message, Toast.LENGTH_LONG).show();
							} else {
								setTab(TAB_INDEX_SMS);
								Intent i = new Intent(this, NewMessageActivity.class);
								i.putExtra("INTENT_EXTRA_NEW_MESSAGE_TEXT", sharedText);
								startActivity(i);
							}
						}
					}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent runs the same three handlers as a launch, in this order: history entry,
		// voicemail account chooser, then call/view/share action.
		handleHistoryId(getHistoryId(intent));
		handleVoicemailAccountDialog(intent);
		handleIntentWithAction(intent);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // When mFinishing is set, only the superclass call and the language and app-exit resets
        // run; the whole startup block below is skipped.
        if (!mFinishing) AndroidUtil.setContext(this);

		super.onCreate(savedInstanceState);
		
        Util.setAppExit(false);
		
        Util.setLanguage(Util.getUserSpecificLanguage());

        if (!mFinishing) {
            
            AndroidUtil.log(TAG, "Trying to start the application...");
            // The application is started before SoftphoneApplication.sInstance is used for the
            // update check and the activity stack.
            SoftphoneApplication.start(this);

            if (Settings.isCheckUpdate) {
                AndroidUtil.log(TAG, "Trying to check update ...");
                SoftphoneApplication.sInstance.checkForUpdate(Settings.checkUpdateUrl);
            }
            
            AndroidUtil.log(TAG, "Initializing settings");
            Settings.initSettings(this);
            
            // Pushed here and removed in onDestroy under the same mFinishing guard, so the two
            // stay paired.
            SoftphoneApplication.sInstance.mRunningActivities.push(this);

            AndroidUtil.log(TAG, "Application started, preparing view...");

            setContentView(R.layout.main_tab);
            // The layout has to be set before createTabs, because getTabHost looks up the TabHost
            // inside it.
            createTabs();

            Rect rect = new Rect(0, 0, 0, 0);
            Window window= getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // Example: a visible frame from (0,24) to (480,800) stores width 480 and height 776.
            int screenWidth = rect.right - rect.left;
            int screenHeight = rect.bottom - rect.top;
    		// set drawable resource to back to call button
    		setBackToCallButtonDrawable();

            SharedPreferences prefs = getSharedPreferences("screenSizeName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("screenWidthKey", screenWidth);
            editor.putInt("screenHeightKey", screenHeight);
            editor.commit();

            AndroidUtil.log(TAG, "Service started");
            
            
            long id = getHistoryId(getIntent());
            // The first-run dialogs run only for a plain launch; a launch that names a history
            // entry opens that entry instead.
            if (id == -1) {
            	showFirstDialogs();
            } else {
                handleHistoryId(id);
            }
            
    		handleIntentWithAction(getIntent());
        }        
		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// The voicemail notification is cleared each time the activity becomes visible.
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();		
		AndroidUtil.setContext(this);
		Util.cancelTerminate();
		// Set before updateTabStatus so that this first call actually styles the tabs.
		sHasTheme = true;
		updateTabStatus();

		if (!testBuildShown && !SoftphoneApplication.sAppContext.readyForRelease.get().booleanValue()) {
			testBuildShown = true;
			Toast.makeText(this, R.string.test_build, Toast.LENGTH_LONG).show();
		}
		
		
		if(exitApp){
			stopService(new Intent(this, SoftphoneService.class));
			finish();
		}else{			
			// A deferred request from elsewhere re-arms showNewAccountDialog and tries the
			// new-account prompt once.
			if (showNewAccountDialogInOnResume) {
				showNewAccountDialogInOnResume = false;
				showNewAccountDialog=true;
				showNewAccountIfNotExists();
			}
			
			// The contacts tab is only ever hidden here, while the SMS tab below is hidden or
			// shown again as SMSUtil.isEnabled changes.
			if(Settings.removeNativeContacts){
				View nativeContacts = getTabView(TAB_INDEX_CONTACTS);
				if(nativeContacts.getVisibility()==View.VISIBLE){
					nativeContacts.setVisibility(View.GONE);
				}
			}
			View smsTab = getTabView(TAB_INDEX_SMS);
			if(!SMSUtil.isEnabled()){
				if(smsTab.getVisibility()==View.VISIBLE){
					smsTab.setVisibility(View.GONE);
				}
			} else {
				if(smsTab.getVisibility()==View.GONE){
					smsTab.setVisibility(View.VISIBLE);
				}
				SMSUtil.updateNumberSMSUnread();
				
				// Either source of an SMS request is consumed here. The static flag and the intent's
				// extra are cleared, so the SMS tab is forced open only once.
				if (SoftphoneApplication.sIsSMSNotification || this.getIntent().getBooleanExtra("SMS", false)){
					SoftphoneApplication.sIsSMSNotification = false;
					this.getIntent().removeExtra("SMS");
					
					this.setTab(TAB_INDEX_SMS);
				}
			}
						
		
			HistoryListActivity.updateMissedCalls();
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		if (!mFinishing) {
        	Instance.Settings.flushChanges();
        	
        	SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        }
		super.onDestroy();
	}

	public void updateCallStateChanged(Call.State callState) {
		
	}
	
	/**
	 * This method calculate the current screen width and return it divided by number of tabs.
	 *
	 * @return widht of one tab
	 */
	public int getTabWidth(){
		// Example: five tabs with contacts hidden and a 480-pixel screen give 480/4 = 120.
		int countAppearanceTab=0;
		for (int i=0; i<getTabWidget().getChildCount(); i++) {
			View tab = getTabView(i);
			if(tab.getVisibility()==View.GONE){
				continue;
			}
			countAppearanceTab++;
		}
		if (countAppearanceTab==0){
			return 0;
		}
		return Util.getCurrentScreenWidth()/countAppearanceTab;
	}
	
	/**
	 * This method find the widest text caption added to tab and return it.
	 *
	 * @return widest text caption.
	 */
	public String getWidestTabsText(){
		// Compares caption lengths in characters, not drawn width; on a tie the earlier visible
		// tab wins.
		int count = getTabWidget().getChildCount();
		// no tabs on the screen, so return empty text
		if (count > 0) {
			// find first visible tab
			int i = 0;
			while (i < count && getTabView(i).getVisibility() == View.GONE)
				i++;
			
			// first Tab
			TextView widest = (TextView) getTabView(i).findViewById(R.id.text);
			i = i + 1; // go to next
			// rest of the tabs
			while ( i < count) {
				View tab = getTabView(i);
				if(tab.getVisibility()==View.GONE){
					i++;
					continue;
				}
				TextView textview = (TextView) tab.findViewById(R.id.text);
				if (textview.getText().length() > widest.getText().length())
					widest = textview;
				
				i++;
			}

			return widest.getText().toString();
		}
		
		return "";
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// Call-error dialogs take precedence over the ids below; mCurrentDialog is overwritten on
		// each call, and the voicemail dialog is not stored in it.
		mCurrentDialog = Util.createCallErrorDialog(id, this);
		if (mCurrentDialog != null) {
			result = mCurrentDialog;
		} else {
			switch (id) {
				case DIALOG_DEMO:
					mCurrentDialog = Util.createAlertDialog(this, R.string.demo_version, R.string.will_not_work, null, null, R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									maybeTerminate();
								}
							});
					// Not cancelable, so the only way out is OK, which runs maybeTerminate.
					mCurrentDialog.setCancelable(false);
					result = mCurrentDialog;
					break;
				case DIALOG_VOICEMAIL_FAILED:	
					result = Util.createAlertDialog(this, R.string.failed_to_dial_vm, R.string.please_make_sure_vm, null, null, R.string.ok, null);
					break;
				case DIALOG_APPLY_THEME_FAILED:
					mCurrentDialog = Util.createAlertDialog(this, R.string.apply_theme_error, R.string.error, null, null, R.string.ok, null);
					mCurrentDialog.setIcon(android.R.drawable.ic_dialog_alert);
					result = mCurrentDialog;
					break;
				default:
					result = super.onCreateDialog(id);
			}
		}
		return result;
	}

	private void addTab(String id, int title, Class<?> cls, String number)
	{	
		
		TabHost tabHost = getTabHost();
		tabHost.setCurrentTab(TAB_INDEX_DIALER);

	    TabHost.TabSpec spec = tabHost.newTabSpec(id);

	    // The indicator must be a TabCaptionViewLayout for the cast in updateTabStatus to hold.
	    spec.setIndicator(new TabCaptionViewLayout(id, this, title));
	    
	    Intent tabSpecIntent = new Intent().setClass(this, cls);
	    // An empty or null number adds no extra at all.
	    if (!TextUtils.isEmpty(number)){
	    	tabSpecIntent.putExtra(INTENT_EXTRA_CALL_NUMBER, number);
	    }
	    spec.setContent(tabSpecIntent);
	    
	    tabHost.addTab(spec);
	}
	
	private void maybeTerminate() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		
		// Stops the service and finishes only once the current year and month reach the cutoff in
		// this condition; before that, dismissing the demo dialog does nothing. Calendar.MONTH
		// counts from zero.
		if (year > 2014 || (year == 2014 && month >= Calendar.JULY)) {
			stopService(new Intent(this, SoftphoneService.class));
			finish();
		}
	}
	
	private boolean showNewAccountIfNotExists() {
		// Requires both the global setting and the static flag, and clears the flag first, so each
		// arming allows at most one attempt.
		if (Settings.showNewAccountDialog && showNewAccountDialog) {			
			showNewAccountDialog=false;
			// In once-only mode the started marker is written to this activity's preferences
			// before the account check, so later runs never prompt again even if no setup screen
			// opened this time.
			if (Settings.showNewAccountDialogOnce) {
				SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
				boolean showNewAccountDialogStarted = pref.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);
				if (showNewAccountDialogStarted) {
					return false;
				}
				SharedPreferences.Editor e = pref.edit();
				e.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
				e.commit();
			}
				
			int count = Instance.Registration.getAccountCount();
			// Having no account, or exactly one account whose type attribute is gsm, counts as
			// having no usable account.
			if (count < 1 || (count == 1 && Instance.Registration.getAccount(0).hasAttributeWithValue("type","gsm"))) {
				if (Settings.customNewAccountActivity != null) {
					startActivityForResult(new Intent(this,Settings.customNewAccountActivity), REQUEST_CODE_CUSTOM_NEW_ACCOUNT);
				} else if (Settings.whitelabel) {
					Util.startWhitelabelAccountDialog(this, false);
				} else {
					Intent i = new Intent(this, SettingsFormActivity.class);
					i.putExtra("CreateProvidersActivity", true);
					i.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
					startActivity(i);
				}
				// True means a setup screen was launched; showFirstDialogs uses this to avoid
				// stacking the demo dialog on top.
				return true;
			}
			
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For EULA results: accepted moves on to account setup, cancelled runs the first dialogs
		// again (showing the EULA again if still required), and disagree stops the service and
		// exits. The case then falls through and also checks the login/register codes.
		switch(requestCode) {
		case REQUEST_CODE_EULA:
			switch (resultCode) {
			case Activity.RESULT_OK:
				showNewAccountIfNotExists();
				break;
			case Activity.RESULT_CANCELED:
				showFirstDialogs();
				break;
			case RESULT_DISAGREE:
				stopService(new Intent(this, SoftphoneService.class));
				finish();
				break;
			}
			// fall through
		case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
			switch (resultCode) {
				case RESULT_LOGIN:
					Util.startWhitelabelAccountDialog(this, false);
					break;
				case RESULT_REGISTER:
					Settings.accountManagement.registerNewAccount(this);
					break;
			}
			break;
		case REQUEST_CODE_CUSTOM_REGISTER:
			break;
		default:
			return;
		}
		// Reached for all three known request codes; unknown request codes return early and never
		// get here.
		switch (resultCode) {
			case RESULT_LOGIN_AFTER_REGISTER:
				Util.startWhitelabelAccountDialog(this, false);
				break;
		}
	}


	
	private boolean showEulaIfNeeded() {
		boolean result = true;
		EulaManagement em = SoftphoneApplication.sAppContext.eulaManagement();
		// A null EulaManagement, or one reporting no EULA is needed, goes straight to the
		// new-account check.
		if (em != null && em.showEula()) {
			Intent i = SoftphoneApplication.sAppContext.eulaManagement().getEulaActivityIntent(this);
			startActivityForResult(i, REQUEST_CODE_EULA);
    	} else {
    		result = showNewAccountIfNotExists();
    	}
		
		return result;
	}
	
	private void showFirstDialogs() {
    	boolean dialogShown = showEulaIfNeeded();
    	
    	if (!dialogShown && Settings.demo && !sDemoDialogShown) {
			sDemoDialogShown = true;
			showDialog(DIALOG_DEMO);
			// Clears a deferred new-account request so it doesn't pop up behind the demo dialog on
			// the next resume.
			showNewAccountDialogInOnResume = false;
		}
	}
	private void setBackToCallButtonDrawable() {
		Button backToCallButton = (Button) findViewById(R.id.back_to_call);
		Util.setBackgroundDrawable(backToCallButton, Assets.Images.themeBackToCall.asDrawable());
	}
	
	private void setTab(int index) {
        getTabHost().setCurrentTab(index);
	}
	
	public void setTabHome() {
		setTab(TAB_INDEX_DIALER);
	}

	public View getTabView(int index) {
		// The index is the widget child position, so it counts hidden (GONE) tabs as well.
		return getTabWidget().getChildTabViewAt(index);
	}

}
