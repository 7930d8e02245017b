package cz.dorvezo.softphone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebViewClient;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.contact.ui.ContactDetailActivity;
import cz.dorvezo.module.contact.ui.NfcContactDetailActivity;

/**
 * Process-wide configuration held in mutable static fields. Defaults are set here, and a variant
 * overrides them by assigning the fields before the UI reads them. Fields read at class load or at
 * Activity creation see only the values assigned by then.
 */
public class Settings {

	//GCM_SENDER_ID - google cloud sender id or null is not used
	public static String GCM_SENDER_ID = null;
	
	/** local version of the app parsed from manifest */
	public static int appVersionCode;
	
	// check for update
	public static boolean isCheckUpdate = false;
	public static String checkUpdateUrl = "";
	
	public static boolean whitelabel = false;

	public static boolean useApplicationRingtones = true;
	public static boolean useSilentRingtones = true;
	public static boolean useDeviceRingtones = true;
	
	public static boolean useGSM = true; // use GSM functionality of the app
	public static boolean useContactFilter = false; // contact filter (e.g. show in contact list only those contacts that have registered account)
	public static boolean useRecord = true; // settings about recording files
	public static boolean useTransfer = true; // settings about transferring calling (blind or attended transfer)

	public static boolean useAddSmsMenu = true;
	
    /**
     * The cast to long comes before the multiplications, so the product is computed in long
     * arithmetic: 1000*60*60*24*14 = 1,209,600,000 ms, which is 14 days.
     */
    public static final long WHITELABLE_CALL_REGISTRATION_PERIOD_MS = (long)1000*60*60*24*14;  // 2 weeks
    
    public static boolean dontBuyAlien = false;
    public static String couponId;  
    public static boolean requestCoupon = false;
    
    public static boolean payedMain = false;
    public static boolean beta = false;
    public static boolean demo = false;
    
    public static final String NEW_ACCOUNT_URL = "http://providers.vendor.example/api/accounts";
    
    public static final String SHOP_PC_ROOT_URL = "https://shop.vendor.example/";
    public static final String SHOP_BROWSER_SHOPPING_URL = SHOP_PC_ROOT_URL + "purchase";
    public static final String SHOP_HAS_BOUGHT_URL = SHOP_PC_ROOT_URL + "api/apps";

    public static boolean addonsInSettings = true;				// show known addons and al-in-on addons in settings

    public static boolean addBalance = true;						// Add balance feature

    /** www address where is uploaded the log */
    public static String SIP_LOG_URL = "https://www.vendor.example/SIPLog/upload.php";

    // other applications for sharing wit friends
    public static String shareWithFriendsFacebookURL = null;
    public static String facebookAppId = null; 				// Facebook app ID
    
    /** Back key pressed and data not saved - use confirmation dialog? */
    public static boolean ignoreBackKeyInForm = false;
    
    /** Show Voice Mail button on CallList and ubnable to delete from {@link cz.dorvezo.softphone.ui.AccountsListActivity} */
    public static boolean voiceMailButtonHidden = false;
    
    /** Hide X button in {@link cz.dorvezo.softphone.ui.HistoryActivity} */
    public static boolean hideDeleteCross = false;

    /** Show X button on the rifht edge of text number box in {@link cz.dorvezo.module.dial.ui.DialerActivity} */
    public static boolean backspaceRightofNumber = false;
    
    /** Use background picture in HistoryDetailACtivity and Contacts */
    public static int historyContactBackground = 0;  // 0 no picture, 1 if contact present, 2 always
    
    public static Class<?> aboutActivity;
    
    /** Show to the confirmation that asks for exit */
    public static boolean backgroundOptionInExitConfirmation = true;
    
    /** Use background picture on form activities */
    public static boolean useFormBackgroundResource = false;

    

    

    /**
     * Get main tab activity that user sees first 
     */
    public static Class<? extends Activity> getMainTabActivity() {
        // The main tab Activity is looked up by reflection, so this class compiles and runs
        // whether or not the variant class is present.
        Class<? extends Activity> res;
        try {
            // The field is static, so the null receiver is ignored. Any failure falls back to the
            // default tab: class not found, field missing, or access denied. A field holding a
            // class that is not an Activity still passes this unchecked cast and fails only where
            // the class is used.
            res = (Class<? extends Activity>) Class.forName("cz.dorvezo.softphone.settings.WhitelableSpecificSettings").getField("customMainTabActivity").get(null);
        } catch (Exception e) {
            // This is the fallback whenever the variant class or field cannot be read.
            res = cz.dorvezo.softphone.ui.MainTabActivity.class;
        }
        return res;
    }
    

	
	public static Class<? extends Activity> formActivity = cz.dorvezo.module.settings.account.ui.AccountFormActivity.class;

	public static Class<? extends Activity> dialerActivity = cz.dorvezo.module.dial.ui.DialerActivity.class;
	public static Class<? extends Activity> callActivity = cz.dorvezo.module.dial.ui.CallActivity.class;

	public static Class<? extends cz.dorvezo.module.history.ui.HistoryViewHolder> historyViewHolder = cz.dorvezo.module.history.ui.HistoryViewHolder.class;
	public static Class<? extends cz.dorvezo.module.history.ui.HistoryDetailActivity> historyDetailActivity = cz.dorvezo.module.history.ui.HistoryDetailActivity.class;
	public static Class<? extends cz.dorvezo.module.history.ui.HistoryListAdapter> historyListAdapter = cz.dorvezo.module.history.ui.HistoryListAdapter.class;
	/**
	 * This is assigned in the static block below, so it is never null after the class initialises.
	 */
	public static Class<? extends Activity> contactDetailActivity;
	static {
		// NFC variant of contact detail on API 14 and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// This needs SDK_INT of 14 or higher. The older detail Activity is used below that.
			contactDetailActivity = NfcContactDetailActivity.class;
		} else {
			contactDetailActivity = ContactDetailActivity.class;
		}
	}
	public static Class<? extends cz.dorvezo.module.quickdial.ui.QuickDialEditActivity> quickDialEditActivity = cz.dorvezo.module.quickdial.ui.QuickDialEditActivity.class;
	public static Class<? extends cz.dorvezo.module.quickdial.ui.QuickDialTableAdapter> quickDialTableAdapter = cz.dorvezo.module.quickdial.ui.QuickDialTableAdapter.class;
	
	public static Class<? extends cz.dorvezo.module.settings.ui.ControlFactory> controlFactory = cz.dorvezo.module.settings.ui.ControlFactory.class;
	
	public static AccountManagement accountManagement = new cz.dorvezo.softphone.settings.AccountManagement();
	
	public static boolean showGSMAccount = false;
	public static boolean showSipAccountsListLegend = true; // if there is more registered sip accounts then show ^> with edit account activity
	public static WebViewClient embededBrowserClient = null;
	
	public static boolean showNewAccountDialog = true; // use dialog to ask for user name when creating new account (account referring for iprovider)
	public static boolean showNewAccountDialogOnce = false; // don't show username dialog for every new account (for some providers it doesn't make sense ask for username everytime) 
	public static Class<?> customNewAccountActivity = null; // Activity that should be called instead of new AccountFormActivity (nInsert row in Account list)
	
	public static String defaultQuickdialDescription = null; // use longer description than phone number in history sip account list (e.g. date of call). null means don't show it.
	
	public static boolean quickdialSwitchActions = false; // show long button click on the left side int their view and click on right side of quickdial buttons view. (links is Call, right is settings)
	public static boolean ignoreQuickdialLongClick = false; // don't allow user change quick dials buttons from show/edit click on long button click
	public static boolean quickDialDescriptionEditText = true; // use edit text for Quick dial set number layout instead TextView 
	public static boolean quickDialTableVerticalAlignCenter = false; // align quick dials on middle between top and bottom edge  (else align on top edge). 
	public static boolean quickDialTableMarginBottom = false; // use margin on bottom edge

	public static boolean enableDialerEditMode = true;
	
	public static boolean updateCallStateInMainTabActivity = false;
	public static boolean showCallEstablishedState = true;
	
	public static boolean showHistoryListResult = true;
	public static boolean showHistoryListNumber = true;
	public static boolean showHistoryListTypeGroup = true;
	
	/**
	 * This is a view id, not a drawable. It names the image view in a history row.
	 */
	public static int historyListCallTypeImageResource = R.id.icon;
	
	public static boolean g729ToFront = false; // move g729 codec to the first place if it exist before add-on is paid
	
	public static boolean hideZrtpText = false; // Hide Zrtp text
	
	public static boolean hideSipLog = false; // Hide SIP log
    public static boolean forceHideLoggingSettings = false;
    public static boolean hideSipLogSendToDorvezo = false;
    
	public static String registrationUrl = null; // registration url if need register on website
	
	public static boolean showScreenHardwareLockOptions = true; // Show Screen hardware lock options - Camera, home, back, end call
	
	public static int quickdialNewCaption = 0; // When user click on new quick dial - create caption to title or substitute number line with caption
	
	public static boolean bluetoothSettingsEnabled = true;
	
	public static boolean reCreateDeletedAccount = false;
    
	public static boolean dialingNumberOnly = false;
    
    /**
     * These hold View visibility constants, such as GONE, INVISIBLE or VISIBLE, for the two hidden
     * button lines.
     */
    public static int call6ButtonsHiddenStateTopLine = android.view.View.GONE;
    public static int call6ButtonsHiddenStateBottomLine = android.view.View.GONE;
	
	public static boolean forcePortraitMode = false;

    public static boolean dialingDTMFNative = false;

    /** History list limit */
    public static boolean historyListLimitRowOnScreen = false;
    /**
     * A value of -1 here is the default.
     */
    public static int historyListLimit = -1;

	public static int simulatedMicrophoneResource = R.raw.gsminterruption;
	public static int simulatedMusicResource = R.raw.moh;

    public static final String RINGTONE_WAV_FILE = "rp.wav";

	public static boolean showRecordAllCallsCheckbox = true;
	public static boolean changeCallButtonTextColor = false; // Used in light color scheme if text is white 
	public static boolean configurableCountryFlag = true; // To distinguish if there is no need for configurable country flag button
	public static Class<?> helpActivityClass = null; // Class that represent help toolbar item
	public static boolean clickableDialerTopBar = true; //allow user to go to Settings if user accidentally clicks on Top bar
	public static boolean unholdFirstOtherCallAfterHangup = false; //unhold automatically active user call after hanging up other one

	// Call Background
	public static boolean callSpeakerButtonBackgroundImage = true;

	public static java.lang.Runnable dialer1LongClick = null;

	//About app activity
	public static String aboutVersionBuildSeparator = "\n";
	public static boolean showAboutDialog = false;
	public static boolean showAboutEgg = true;
	/** Show applications version and build number in About activity */
    public static boolean showVersionBuild = true;

    /** show or hide "Settings must be checked" in the AccountFormActivity */
    public static boolean showSettingsInformationText = true;

    public static boolean removeNativeContacts = false;

    public static boolean useCustomizedIconInNativeContacts = false;
    public static boolean useExtendedContactIcon = true;		// add to custom icon extender icon
    /** Icon to show for every records for native contacts. If not specified resource icon is used */
    public static int customInNativeContacts_icon = R.drawable.icon;
    /** Country code for every native contact */
    public static String customInNativeContacts_countryCode = "";

    /** Miise On Hold file options */
    public static int mohResource = 0; // 0 - default; R.raw - play file; -1 - don't play any file
    /**
     * The null default accompanies the 0 (default) state of mohResource.
     */
    public static String mohResourceExtension = null;

    public static int exitCancelResource = R.string.cancel;
	
	/** Next settings are global about about versions and build */
	public static String osVersionCode = String.valueOf(Build.VERSION.SDK_INT);

    public static int notificationSmallIcon = R.drawable.icon;	// notification icon

    /**
     * Returns the manifest versionName. If the package lookup fails, it returns "".
     */
    public static String getAppVersionName(Context context) {
    	String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            versionName = info.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
    
    /**
     * Returns the manifest versionCode. If the package lookup fails, it returns -1, so a caller
     * can tell this apart from a real code.
     */
    public static int getAppVersion(Context context) {
    	String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            versionCode = info.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
    		
    	}
        return versionCode;
    }
    

    /** Call initSettings method after set correct settings and pass context of the application.
     *  */
    public static void initSettings(Context context) {
    	// appVersionCode stays 0 until this runs. It becomes -1 if the package lookup fails.
    	appVersionCode = getAppVersion(context);
    }
    
	/**
	 * These addon flags are mutable, so a variant can turn features off at startup, as the variant
	 * init does for Zrtp.
	 */
	public static final class Addons {	
		public static final class G729 {
			public static boolean addon = true; 			// premium addon G.729 codec
			public static boolean coupon = false;  			// addon as a coupon
		}
		
		public static final class Zrtp {
			public static boolean addon = true; 			// premium addon ZRTP
			public static boolean coupon = false;			// addon as a coupon
		}

	}
	
	/**
	 * Simple setting show on/off. These doesn't change logic. For logic use Addon settings.
	 */
	public static final class Show {
		public static final class Calls {
			public static boolean codec = true;
		}	
	}
}
