/*
 * Defines the application-wide preference keys and the hooks that the rest of the softphone calls
 * for account editing, error reporting, addons and start-up. Each Key field pairs a Java name with
 * the string it is stored under, and subclasses change defaults by overriding overrideDefaults
 * after calling super. The call handler, EULA handling and tracking objects are created lazily:
 * the accessor calls a protected factory only when the field is still null, so a subclass can swap
 * in its own type by overriding the factory. Account templates, account transforms, addon start-up
 * and the background check are native methods and are implemented outside Java.
 */
package cz.dorvezo.appcontext;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone2.AccountTemplate;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

import java.util.List;

public class AppContext extends Preferences {

	public final Preferences.Key<Boolean> showGSMButton = new Preferences.Key<>("showGSMButton");
	public final Preferences.Key<Boolean> globe = new Preferences.Key<>("globe");
	public final Preferences.ROKey<Boolean> readyForRelease = new Preferences.ROKey<>("readyForRelease");
	/**
	 * The stored key name differs from the field name, so code looking up this value by string
	 * must use "norec".
	 */
	public final Preferences.ROKey<Boolean> recordingDisabled = new Preferences.ROKey<>("norec");
	public final Preferences.Key<Boolean> confirmRewriterOverride = new Preferences.Key<>("confirmRewriterOverride");
    public final Preferences.Key<Boolean> showEmptyQuickdialItem = new Preferences.Key<>("showEmptyQuickdialItem");
	/**
	 * Stored under "gcmToken", not "pushToken".
	 */
	public final Preferences.Key<String> pushToken = new Preferences.Key<>("gcmToken");
	public final Preferences.Key<String> showSmsTab = new Preferences.Key<>("showSmsTab");
	public final Preferences.ROKey<String> allCodecs = new Preferences.ROKey<>("allCodecs");
	public final Preferences.Key<String> iddPrefix = new Preferences.Key<>("iddPrefix");
	public final Preferences.Key<Boolean> writeToNativeHistory = new Preferences.Key<>("writeToNativeHistory");
	public final Preferences.Key<Boolean> eulaAgreed = new Preferences.Key<>("eulaAgreed");
	public final Preferences.Key<String> eulaUrl = new Preferences.Key<>("eulaUrl");
	public final Key<String> gsmCallInterruptionBehavior = new Key<>("gsmCallInterruptionBehavior");

	// Dialpad tap actions
	public final Preferences.Key<String> dialActionOnTap = new Preferences.Key<>("dialActionOnTap");
	public final Preferences.Key<String> dialActionOnDoubleTap = new Preferences.Key<>("dialActionOnDoubleTap");
	public final Preferences.Key<String> dialActionOnLongPress = new Preferences.Key<>("dialActionOnLongPress");
	public final Preferences.Key<String> gsmDialActionOnTap = new Preferences.Key<>("gsmDialActionOnTap");
	public final Preferences.Key<String> gsmDialActionOnDoubleTap = new Preferences.Key<>("gsmDialActionOnDoubleTap");
	public final Preferences.Key<String> gsmDialActionOnLongPress = new Preferences.Key<>("gsmDialActionOnLongPress");
    public final Preferences.Key<Boolean> showContactsWithoutNumber = new Preferences.Key<>("showContactsWithoutNumber");
    public final Preferences.Key<Boolean> showGsmCallOption = new Preferences.Key<>("showGsmCallOption");
    public final Preferences.Key<Boolean> isBusiness = new Preferences.Key<>("isBusiness");
    public final Preferences.Key<Boolean> proximitySensor = new Preferences.Key<>("proximitySensor");
    public final Preferences.Key<Boolean> adhocForwarding = new Preferences.Key<>("adhocForwarding");
    public final Preferences.Key<String> lastDialedUri = new Preferences.Key<>("lastDialedUri");
    public final Preferences.Key<String> lastUsedQDMode = new Preferences.Key<>("lastUsedQDMode");
    public final Preferences.Key<String> lastEmailAddress = new Preferences.Key<String>("lastEmailAddress");
    public final Preferences.Key<Integer> missedCount = new Preferences.Key<>("missedCount");
	public final Preferences.Key<Boolean> keyTones = new Preferences.Key<>("keyTones");
	public final Preferences.Key<Boolean> notificationsEnabled = new Preferences.Key<>("notificationsEnabled");
	/**
	 * These three counters use keys whose names differ from the field names.
	 */
	public final Preferences.Key<Integer> talkTimeTotal = new Preferences.Key<>("totalTalkTimeInSeconds");
	public final Preferences.Key<Integer> talkTimePreviousMonth = new Preferences.Key<>("prevMonthTalkTimeInSeconds");
	public final Preferences.Key<Integer> talkTimeThisMonth = new Preferences.Key<>("thisMonthTalkTimeInSeconds");
	public final Preferences.Key<String> mohFile = new Preferences.Key<>("mohFile");
	public final Preferences.Key<String> theme = new Preferences.Key<>("currentTheme");
	public final Preferences.Key<Boolean> autoSendVideo = new Preferences.Key<>("autoSendVideo");
	public final Preferences.Key<String> dialField = new Preferences.Key<>("dialField");
	public final Preferences.Key<Integer> maxAccounts = new Preferences.Key<>("maxAccounts");
	public final Preferences.Key<Boolean> showSendLogToDorvezo = new Preferences.Key<>("showSendLogToDorvezo");
	public final Preferences.Key<String> tlsEnabledCipherSuites = new Preferences.Key<>("tlsEnabledCipherSuites");
	public final Preferences.Key<String> tlsAllCipherSuites = new Preferences.Key<>("tlsAllCipherSuites");
    public final Preferences.Key<Boolean> confirmExit = new Preferences.Key<>("confirmExit");

    /**
     * Starts false. Nothing in this class sets it, and because it is public, other code can read
     * and change it directly.
     */
    public boolean mGcmSuccessfullyRegistered = false;

	/**
	 * Filled in on the first callHandler() call, through createCallHandler.
	 */
	protected CallHandler mCallHandler;

    protected EulaManagement mEulaManagement;

	private Tracking mTracking;

    /**
     * Showing a dialog needs a window token, which a non-Activity context does not have, and then
     * show() throws. The catch falls back to a long toast on the application instance that shows
     * only msg, so the title is lost in that case.
     */
    public void reportError(String title, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception exc) {
            // fall back to a toast if the dialog can't be shown
            Toast.makeText(SoftphoneApplication.sInstance, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when Wi-Fi is not connected or WifiManager has no connection info. Otherwise it
     * returns the SSID text exactly as WifiManager reports it.
     */
    public static String getCurrentSsid() {
        String ssid = null;
        Context context = AndroidUtil.getContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * An account whose IMPORT attribute is "1" opens the "newaccount" form, so an imported account
     * is finished like a new one. Any other value, or no value, opens "editaccount". The activity
     * is started from the application object, not an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * required or startActivity throws.
     */
    public void editAccount(String id) {
        boolean imported = Account.ONE.equals(Instance.Registration.findAccount(id).getAttribute(Account.IMPORT));
        Intent i = new Intent();
        i.putExtra("INTENT_EXTRA_PLIST_TAG", imported ? "newaccount" : "editaccount");
        i.putExtra("INTENT_EXTRA_ID", id);
        i.setClass(SoftphoneApplication.sInstance, Settings.formActivity);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SoftphoneApplication.sInstance.startActivity(i);
    }

    /**
     * Both conditions must hold: the settings form does not exist, and no call is in a
     * non-terminal state. One ringing call makes the count 1, so the result is false.
     */
    public boolean canReprovisionNow() {
        return ((!SettingsFormActivity.isCreated()) && Instance.Calls.getNonTerminalCallCount() <= 0);
    }

	/**
	 * Implemented in native code through JNI.
	 */
	public native XML newAccountDefault();
	public native XML transformAccountBeforeEdit(XML leveledAccount);
	public native XML transformAccountAfterEdit(XML account);
	public native void sanitizeAccount(XML account);
    public native AccountTemplate getDefaultAccountTemplate();
    public native AccountTemplate getAccountSpecificTemplate(XML account);
    public native AccountTemplate templateFromString(String template);
    public static native String replaceUrlParameters(String url, XML account);
    public native boolean initializeAddon(String desktopId);
	void onSimulatedMicrophoneTimeout()
	{


	}

	/**
	 * The null checks keep an existing handler, so calling the factory again does not replace it.
	 */
	protected void createCallHandler() {if (mCallHandler == null) mCallHandler = new DefaultCallHandler();}
	protected void createEulaManagement() {if (mEulaManagement == null) mEulaManagement = new DefaultEulaManagement();}


	/**
	 * The accessor relies on the factory to set mEulaManagement. A subclass override that leaves
	 * it null makes this return null.
	 */
	public final EulaManagement eulaManagement() {if (mEulaManagement == null )createEulaManagement();  return mEulaManagement;}

    public final CallHandler callHandler() {if (mCallHandler == null) createCallHandler(); return mCallHandler;}

	public String getReadyForReleaseUnlockKey() {
		return SoftphoneApplication.sInstance.getResources().getString(R.string.release_secret);
	}

    /**
     * Subclasses can override this to give a custom label. Here it returns the shared default from
     * Softphone.
     */
    public CharSequence getRegistrationStateLabel(XML account, RegistrationState registrationState) {
        return Softphone.getDefaultRegistrationStateLabel(account, registrationState);
    }

	native public boolean applicationIsInBackground();
	
	protected native Tracking createTracking();
	
	/**
	 * Created on first use by the native factory. If that returns null, the factory runs again on
	 * the next call.
	 */
	public Tracking tracking()
	{
		if (mTracking == null) mTracking = createTracking();
		return mTracking;
	}

	/**
	 * Does nothing when the stored state already matches, so enabling an already enabled addon
	 * does not initialize it again. initializeAddon runs only on a switch to enabled, and its
	 * boolean result is ignored.
	 */
	public final void setAddonEnabled(String addonDesktopId, boolean value)
	{
		if ( Instance.Settings.isAddonEnabled(addonDesktopId) != value )
		{
			Instance.Settings.setAddonEnabled(addonDesktopId, value);
			if ( value ) 
				initializeAddon(addonDesktopId);
		}
	}

	/**
	 * Maps the Addon to its desktop id and applies the same change-only logic.
	 */
	public final void setAddonEnabled(Addon addon, boolean value)
	{
		setAddonEnabled(Instance.Settings.getAddonId(addon), value);
	}

	/**
	 * Returns the application id, so each application package gets its own salt.
	 */
	public String getKeySalt()
	{
		return AndroidUtil.getApplicationId();
	}

	/**
	 * Removes every active device-admin component that belongs to this package, leaving admins
	 * from other packages alone. getActiveAdmins returns null when there are none, so the loop is
	 * skipped in that case.
	 */
	public void onInitialized() {
		Context thisContext = AndroidUtil.getApplicationContext();
		String packageName = thisContext.getPackageName();
		DevicePolicyManager mDPM = (DevicePolicyManager) thisContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> adminList = mDPM.getActiveAdmins();
		if (adminList != null) {
			for (ComponentName cn : adminList) {
				if (cn.getPackageName().equals(packageName)) {
					mDPM.removeActiveAdmin(cn);
				}
			}
		}
	}

	/**
	 * Runs super first so that this default is applied on top of the parent's defaults.
	 */
	@Override
	protected void overrideDefaults() {
		super.overrideDefaults();
		// Quick dial shows its buttons until the user picks the list.
		lastUsedQDMode.overrideDefault(QuickDialActivity.Mode.TABLE);
	}

}
