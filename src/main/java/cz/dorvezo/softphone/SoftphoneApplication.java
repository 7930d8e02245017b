/*
 * Hosts the process-wide softphone state and acts as the listener for incoming calls, messages,
 * registration changes, voicemail and settings changes. start() initializes the native library in
 * a fixed order and drains the queue of push bundles; handlePush() fills that queue and then calls
 * start(). Registration events build an ongoing status-bar notification that
 * updateAccountNotification() combines with call state and an animated icon, while SMS, voicemail
 * and update events post their own notifications under separate ids. The two dial() overloads
 * decide which account and which action a dial request uses, fall back to option dialogs when
 * needed, and hand the call to the context's call handler.
 */
package cz.dorvezo.softphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.android.gcm.GCMRegistrar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.components.OptionDialog;
import cz.dorvezo.components.SelectAccountOverrideDialog;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.ActionWithTitle;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.services.RunningActivities;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.ErrorDialogActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Listener callbacks arrive through the static Softphone registration calls in start() and
 * setNotificationEnabled(), so this one instance serves all of them, and sInstance is what static
 * code uses to reach it.
 */
public class SoftphoneApplication extends Application implements Softphone.IncomingCallListener, Softphone.IncomingMessageListener, Softphone.RegistrationListener, SettingsObserver, Softphone.VoicemailListener {


    /**
     * Loaded only by reflection: onCreate reads its static "locale" field, and start() invokes its
     * static initSettings(), which must succeed or startup fails.
     */
    private static final String whitelabelSettingsClassName = "cz.dorvezo.softphone.settings.WhitelableSpecificSettings";
    /**
     * Guards start() so that library loading and initialization happen at most once per process;
     * later calls only handle queued pushes.
     */
    private static boolean sRunning;
    public static SoftphoneApplication sInstance;
    public static AppContext sAppContext;

    /**
     * Each notification id names its own slot, so notifying again with the same id replaces the
     * earlier notification, and clearNotification(id) removes only that kind.
     */
    private static final int NOTIFICATION_ID = 0;
    public static final int NOTIFICATION_SMS_ID = 1;
    public static final int NOTIFICATION_NEW_UPDATE_ID = 2;
    public static final int MISSED_CALL_NOTIFICATION_ID = 159753;
    public static final int NOTIFICATION_VOICEMAIL_ID = 3;
    public static final String TAG = "Application";
    public static final String ACTION_SERVICE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";
    /**
     * Set to true whenever an SMS notification is built to open the main tab activity rather than
     * a single conversation.
     */
    public static boolean sIsSMSNotification = false;
    /**
     * Drives the animated small icon of the account notification while a registration is in
     * progress.
     */
    private IconAnimation mIconAnimation = new IconAnimation();

    public boolean lastMuteState = false;
    /**
     * Updated by ScreenReceiver on screen on/off broadcasts and seeded from PowerManager in
     * onCreate.
     */
    private static boolean sScreenOn = true;

    public RunningActivities mRunningActivities;


    /**
     * Text and builder for the account notification, kept between registration events so that
     * updateAccountNotification() can rebuild the notification on each call-state change or
     * animation frame without redoing the state mapping.
     */
    private String mAccountNotificationText;
    private NotificationCompat.Builder mAccountNotificationBuilder;
    /**
     * Latch set on an Established call state and cleared on Terminated, so that the main tab
     * activity only receives call-state updates once a call has been established.
     */
    private boolean isCallEstablished;

    public NotificationManager mNotificationManager;
    /**
     * At most one call-through or web-callback progress dialog exists at a time; the result
     * callbacks update or dismiss this instance.
     */
    private AlertDialog mCallThroughDialog;
    private static BroadcastReceiver sIncomingGSMCallReceiver;

    /**
     * Forced locale read from the whitelabel settings; null leaves the system locale in effect.
     */
    public Locale mLocale = null;

    /**
     * A configuration change resets the resources to the system locale, so the forced locale is
     * set again before the superclass handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mLocale != null) {
            Configuration config = getBaseContext().getResources().getConfiguration();
            Locale.setDefault(mLocale);
            config.locale = mLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up process-wide state before any component runs. The native library is not loaded here;
     * that waits for start().
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AndroidUtil.log(TAG, "Creating...");
        
        // sInstance and sAppContext are assigned first because the rest of startup and other
        // static code read them.
        sInstance = this;
        sAppContext = new CloudphoneAppContext();

        AndroidUtil.setContext(this);

        // The crash reporter is set up only when the version resource is zero or more and a
        // non-empty key resource exists.
        if (AndroidUtil.getResourceInteger(R.integer.version) >= 0) {
            String crittercism = AndroidUtil.getResourceString(R.string.crittercism);
            if (!TextUtils.isEmpty(crittercism)) {
                final CrittercismConfig config = new CrittercismConfig();

                String versionName = "unknown";
                try {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // Version name stays unknown
                }
                // The reported version joins the package version name, the version resource and
                // the commit-hash resource, for example "2.1 (57) abcdef". If the package lookup
                // fails, the first part is "unknown".
                config.setCustomVersionName(String.format("%s (%d) %s", versionName, //
                        AndroidUtil.getResourceInteger(R.integer.version), AndroidUtil.getResourceString(R.string.git_commit_hash)));

                config.setLogcatReportingEnabled(true);
                Crittercism.initialize(getApplicationContext(), crittercism, config);
            }
        }

        // Setup locale
        try {
            // Reads the whitelabel class's static "locale" field through reflection. A missing
            // class or field, or a value that is not a String, lands in the catch, and the system
            // locale stays in effect.
            String locale = (String) Class.forName(whitelabelSettingsClassName).getField("locale").get(null);
            if (locale != null) {
                Configuration config = getBaseContext().getResources().getConfiguration();
                mLocale = new Locale(locale);
                Locale.setDefault(mLocale);
                config.locale = mLocale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            // No locale configured
        }

        this.mRunningActivities = new RunningActivities();

        Translator.init(this);

        // Initialize notification manager
        this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Determine screen state
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Seeds the screen state, because the receiver below only learns of changes that happen
        // after it is registered.
        sScreenOn = powerManager.isScreenOn();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenReceiver(), filter);

        // Makes this application react to flushChanges() by refreshing the notification.
        addSettingsObserver(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The target API annotation covers FLAG_ACTIVITY_CLEAR_TASK, which exists only from Honeycomb.
     * The version check below guards its use.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onIncomingCall(String accountId, String callId) {
        // Opens the configured call activity for the incoming call. The account and call ids
        // travel as extras for that activity.
        Intent intent = new Intent(this, Settings.callActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("accountId", accountId);
        intent.putExtra("callId", callId);
        // When the app is in the background on Honeycomb or later, the call screen starts in a
        // fresh, cleared task. Otherwise setFlags replaces the earlier REORDER_TO_FRONT flag with
        // NEW_TASK alone, which starting from an application context requires.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && !AndroidUtil.isApplicationInForeground()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void onIncomingMessage(String accountId, long msgId) {
        // The message is fetched by id before the unread count is refreshed, so whichever branch
        // runs below sees the stored message.
        SMS.Message message = Instance.Messaging.fetchMessage(msgId);

        SMSUtil.updateNumberSMSUnread();

        ListMessageActivity smsList = findSmsListActivity();
        boolean playSound = Util.shouldPlaySound();
        // An open conversation list receives the message directly with the small sound and no
        // notification. Otherwise the large sound plays and a status-bar notification is posted.
        if (smsList != null) {
            if (playSound)
                SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_SMALL);
            smsList.addMessageToList(message);
        } else {
            if (playSound)
                SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_LARGE);
            doNotification(message);
        }
    }

    /**
     * Keeps the SMS notification in step with the total unread count. A count of zero removes it;
     * otherwise it shows a plural text such as "3 messages" without lights or vibration.
     */
    public void updateSMSNotification() {

        int smsUnreadCount = Instance.Messaging.getTotalUnreadCount();

        if (smsUnreadCount == 0) {
            clearNotification(NOTIFICATION_SMS_ID);
        } else {
            Intent intent = new Intent(this, Settings.getMainTabActivity());
            sIsSMSNotification = true;

            String text = AndroidUtil.getResourceString(R.plurals.messages, smsUnreadCount);
            showNotification(intent, text, text, null, false, NOTIFICATION_SMS_ID, R.drawable.ic_sms_incoming, R.drawable.ic_sms_incoming);
        }
    }

    /**
     * Shows the voicemail notification when at least one account has new voicemail and either has
     * pushVoicemail set to "on" or "1" or the keep-awake setting is "always". For example, with
     * keep-awake off, an account holding 2 new messages with pushVoicemail "0" does not trigger
     * the notification, and the existing one is cleared.
     */
    public void showVoicemailNotification() {

        int accountCnt = Instance.Registration.getAccountCount();

        boolean show = false;
        boolean keepawake = false;
        if (SoftphoneApplication.sAppContext.keepAwake.get().equals("always"))
            keepawake = true;

        // The loop stops at the first account that qualifies, because one is enough to show the
        // notification.
        for (int i = 0; i < accountCnt; i++) {
            String accountId = Instance.Registration.getAccountId(i);
            Voicemail.Record r = Instance.Registration.getVoicemail(accountId);

            if (r.newMessages > 0) {
                String pushVoicemail = Instance.Registration.getAccount(i).getChildValue("pushVoicemail");
                if (pushVoicemail != null && (pushVoicemail.equals("on") || pushVoicemail.equals("1"))) {
                    show = true;
                    break;
                } else if (keepawake) {
                    show = true;
                    break;
                }
            }
        }

        if (!show)
            clearNotification(NOTIFICATION_VOICEMAIL_ID);
        else {
            Intent intent = new Intent(this, Settings.getMainTabActivity());
            // The extra asks the main tab activity to show its account dialog when the
            // notification is tapped.
            intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", true);
            String text = getResources().getString(R.string.voicemail);
            showNotification(intent, text, text, null, true, NOTIFICATION_VOICEMAIL_ID, R.drawable.ic_voicemail, R.drawable.ic_voicemail_small);
        }
    }

    /**
     * Builds and posts a notification with the app name as title. Lights, plus vibration when
     * Util.shouldVibrate() allows it, are added only when effects is true. Request code 0 with
     * FLAG_UPDATE_CURRENT means notifications built here share one PendingIntent slot per target
     * component, and the newest extras replace older ones.
     */
    private void showNotification(Intent intent, String contentText, String tickerText, NotificationCompat.InboxStyle style, boolean effects, int id, int largeIcon, int smallIcon) {
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(this)) //
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)) //
                .setContentText(contentText) //
                .setContentTitle(getText(R.string.app_name)) //
                .setLargeIcon(AndroidUtil.getResourceBitmap(largeIcon)) //
                .setSmallIcon(smallIcon) //
                .setStyle(style) //
                .setTicker(tickerText); //

        final boolean vibrate = Util.shouldVibrate();

        if (effects) {
            builder = builder.setDefaults(Notification.DEFAULT_LIGHTS //
                    | (vibrate ? Notification.DEFAULT_VIBRATE : 0)); // Vibrate?
        }
        Notification notification = builder.build();
        // Marks the notification as a message through reflection on the KIND_MESSAGE constant and
        // the kind field. Where the platform lacks them, any Throwable is swallowed and the
        // notification posts unchanged.
        try {
            final String KIND_MESSAGE = (String) Notification.class.getField("KIND_MESSAGE").get(null);
            Notification.class.getField("kind").set(notification, new String[] {
                    KIND_MESSAGE
            });
        } catch (Throwable e) {
            // warning: "This method requires API level 11" can be safely ignored, we test for the existence
        }
        mNotificationManager.notify(id, notification);
    }

    /**
     * Chooses the text, target and style of a new-message notification. A tap opens that one
     * conversation when it is the only one with unread messages, and opens the main tab otherwise.
     */
    private void doNotification(SMS.Message message) {
        // Scans all fetched messages. Any message with unread items whose recipients differ from
        // the new message's recipients means more than one conversation is unread.
        boolean isOnlyOneConversationUnread = true;
        String recipient = message.getRecipients();
        SMS.FetchResult fetchResult = Instance.Messaging.fetchMessages(new SMS.FetchConstraint());
        int numberMessages = fetchResult.getFetchedCount();
        for (int i = 0; i < numberMessages; i++) {

            SMS.Message aMessage = fetchResult.getMessage(i);
            if ((aMessage.getUnreadCount() > 0) && !(recipient.equals(aMessage.getRecipients()))) {
                isOnlyOneConversationUnread = false;
                break;
            }
        }

        String tickerText = SMSUtil.getAbbreviatedMessage(message);
        String contentText = tickerText;
        Intent intent;

        NotificationCompat.InboxStyle style = null;

        // countUnreadSMS fills up to five preview lines. With, for example, 7 unread messages, the
        // inbox style shows the first 5 lines under a "7 messages" summary.
        String[] firstFew = new String[5];
        int sms = SMSUtil.countUnreadSMS(firstFew);
        if (sms > 1) {
            contentText = AndroidUtil.getResourceString(R.plurals.messages, sms);
            if (isOnlyOneConversationUnread) {
                intent = new Intent(this, ListMessageActivity.class);
                intent.putExtra("recipient", message.getRecipients());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(this, Settings.getMainTabActivity());
                sIsSMSNotification = true;
            }
            style = new NotificationCompat.InboxStyle();
            for (int i = 0; i < sms && i < firstFew.length; i++) {
                style.addLine(firstFew[i]);
            }
        } else {
            intent = new Intent(this, ListMessageActivity.class);
            intent.putExtra("recipient", message.getRecipients());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        showNotification(intent, contentText, tickerText, style, true, NOTIFICATION_SMS_ID, R.drawable.ic_sms_incoming, R.drawable.ic_sms_incoming);
    }

    /**
     * Entry point from activities and from push handling. The first call initializes everything
     * and later calls only move the context and drain the push queue. A null starter means there
     * is no activity, which happens on the push path, and it also turns on the running-activities
     * watchdog.
     */
    public static void start(Activity starter) {
        if (sRunning) {
            if (starter != null)
                AndroidUtil.setContext(starter);
            handlePushes();
        } else {
            // Make sure that the library is loaded only once
            sRunning = true;

            // Uses the first non-null of the starter activity, the current AndroidUtil context and
            // the application instance.
            Context context = AndroidUtil.coalesce(starter, AndroidUtil.getContext(), sInstance);
            AndroidUtil.setContext(context);

            // Clears any number left in the dialer from an earlier session.
            DialerActivity.saveCurrentNumber("");

            AndroidUtil.log(TAG, "Initializing whitelabel");

            // Apply whitelables and initialize library
            try {
                // Whitelabel settings must be applied before the library is loaded. Any reflection
                // failure is rethrown unchecked and aborts startup.
                Class<?> clazz = Class.forName(whitelabelSettingsClassName);
                Method method = clazz.getMethod("initSettings");
                method.invoke(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            AndroidUtil.log(TAG, "Initializing library");
            loadLibrary(context);

            XML provisioning = null;
            // Provisioning data is read through the URL helper from the sources named in this
            // string. A null result initializes the library without provisioning, and an
            // unparseable file is fatal only in debug builds.
            String p = new URL("find-first:asset=Provisioning/Provisioning.xml:file.data=provisioning.xml").asString();
            if (p != null) {
                provisioning = XML.parse(p);
                if (provisioning == null && SDK.debug)
                    throw new AssertionError("Failed to parse Provisioning.xml");
            }
            // The order matters: the library is loaded first, then initialized, then the app
            // context is told, then the observer is attached, because later calls in this method
            // use the initialized Instance.
            Instance.init(context, provisioning);
            sAppContext.onInitialized();
            Instance.setObserver(new Softphone());
            sanityCheck();

            if (starter == null) {
                sInstance.mRunningActivities.startWatchDog();
            }

            Settings.accountManagement.initAfterCppLoaded();

            // A push token stored from an earlier run is given to the library before GCM
            // registration starts.
            String token = sAppContext.pushToken.get();
            if (!TextUtils.isEmpty(token))
                Instance.Push.setRegistrationId(token);
            // GCM registration runs while holding the push-queue lock, so handlePushes() cannot
            // drain bundles concurrently until registration has been started.
            synchronized (sPushBundle) {
                registerGCM();
            }

            Softphone.setIncomingCallListener(sInstance);
            Softphone.setIncomingMessageListener(sInstance);

            // Start SDK service
            AndroidUtil.log(TAG, "Starting service");
            sInstance.startService(new Intent(sInstance, SoftphoneService.class));

            AndroidUtil.log(TAG, "Initializing ringtones");
            Settings.accountManagement.initRingtones();

            // Watches PHONE_STATE broadcasts so that cellular calls can be noticed while the
            // softphone runs.
            sIncomingGSMCallReceiver = new IncomingGsmCallReceiver();
            sInstance.registerReceiver(sIncomingGSMCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

            // The music-on-hold file name is stored only when an extension is configured, for
            // example the resource "hold" with extension "wav" becomes "hold.wav".
            if (Settings.mohResourceExtension != null)
                sAppContext.mohFile.set(Settings.mohResource + "." + Settings.mohResourceExtension);

            // Sanitize accounts
            int cnt = Instance.Registration.getAccountCount();
            // Each account is sanitized before updateAll() starts registrations, so registrations
            // use the sanitized settings.
            for (int i = 0; i < cnt; i++)
                Settings.accountManagement.sanitizeAccount(i);

            // Update all accounts
            Instance.Registration.updateAll();

            // Show the registration status notification when it is enabled
            sInstance.updateNotification();

            // Load theme
            loadTheme(context);

            // Handles pushes queued before or during initialization; the library is ready at this
            // point.
            handlePushes();
        }
    }

    /**
     * Copies the stored theme id into ThemeManager and resolves its values. The context parameter
     * is not read.
     */
    private static void loadTheme(Context context) {
        String currentThemeId = sAppContext.theme.get();
        ThemeManager.sCurrentThemeId = currentThemeId;
        ThemeManager.theme = ThemeManager.getThemeValues(currentThemeId);
    }

    /**
     * Compares dotted numeric versions token by token and returns a positive, zero or negative
     * value. For "1.10" against "1.9", the second tokens give 10 - 9 = 1, so the first version is
     * newer. When all shared tokens are equal, the longer version wins: "1.2" against "1.2.0"
     * gives 2 - 3 = -1. A token that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int compareVersion(String ver1, String ver2) {
        int result = 0;
        String[] ver1Tokens = ver1.split("\\.");
        String[] ver2Tokens = ver2.split("\\.");
        int min = ver1Tokens.length < ver2Tokens.length ? ver1Tokens.length : ver2Tokens.length;

        for (int i = 0; i < min; i++) {
            int token1 = Integer.parseInt(ver1Tokens[i]);
            int token2 = Integer.parseInt(ver2Tokens[i]);

            result = token1 - token2;
            if (result != 0)
                return result;
        }

        result = ver1Tokens.length - ver2Tokens.length;

        return result;
    }

    public boolean isScreenOn() {
        return sScreenOn;
    }

    /**
     * Fetches the update descriptor on a background thread, then parses it on the main thread. It
     * posts the update notification only when the "ver" element is present and compares greater
     * than the installed version. A null fetch or a failed parse does nothing.
     */
    public void checkForUpdate(final String requestUrl) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return new URL(requestUrl).asString();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null) {
                    XML tree = XML.parse(result);

                    if (tree != null) {
                        String ver = tree.getChildValue("ver");
                        String apkUrl = tree.getChildValue("url");
                        String des = tree.getChildValue("description");
                        String currentVer = AndroidUtil.getApplicationVersion();

                        if (ver != null && compareVersion(ver, currentVer) > 0)
                            doNotificationUpdateAvailable(ver, des, apkUrl);
                    }

                }
            }

        }.execute();
    }

    /**
     * The notification opens the APK URL with ACTION_VIEW, cancels itself when tapped, and alerts
     * only once. setWhen(0) keeps the time display fixed.
     */
    private void doNotificationUpdateAvailable(String newVer, String des, String apkUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(apkUrl));
        mNotificationManager.notify(SoftphoneApplication.NOTIFICATION_NEW_UPDATE_ID, //
                (new NotificationCompat.Builder(this)) //
                        .setAutoCancel(true) //
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0)) //
                        .setContentTitle(getText(R.string.app_name)) //
                        .setContentText(des) //
                        .setDefaults(Notification.DEFAULT_LIGHTS) //
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon)) //
                        .setOnlyAlertOnce(true) //
                        .setPriority(Notification.PRIORITY_HIGH) //
                        .setSmallIcon(R.drawable.icon_notification) //
                        .setTicker(getText(R.string.update_available)) //
                        .setWhen(0) //
                        .build());
    }


    public static boolean running() {
        return sRunning;
    }

    /**
     * Runs only in debug builds. A missing file provider shows up as a RuntimeException when the
     * content URI for the SIP log file is built; every failure is logged and then reported
     * together in one AssertionError.
     */
    public static void sanityCheck() {
        if (SDK.debug) {
            ArrayList<String> fails = new ArrayList<String>();

            // Check that app provides file provider
            try {
                SipLogActivity.getContentUri(SipLogActivity.getFile());
            } catch (RuntimeException e) {
                fails.add("File provider missing in Android Manifest");
            }

            if (!fails.isEmpty()) {
                for (String fail : fails)
                    AndroidUtil.log("Sanity Check", fail);
                throw new AssertionError("Sanity check failed:\n" + TextUtils.join("\n", fails));
            }
        }
    }

    /**
     * Queue of push bundles waiting for the library. All access is synchronized on the vector
     * itself, so producers on any thread and the main-thread consumer do not interleave.
     */
    private static Vector<Bundle> sPushBundle = new Vector<Bundle>();

    /**
     * Queues the bundle first, then calls start(null) on the main thread. If the app is not yet
     * running, this initializes it before the queue is drained; otherwise the queue is drained at
     * once.
     */
    public static void handlePush(Context context, Bundle bundle) {
        synchronized (sPushBundle) {
            AndroidUtil.log(SoftphoneApplication.TAG, "Push notification " + Integer.toHexString(bundle.hashCode()) + " queued for handling");
            sPushBundle.add(bundle);
        }
        AndroidUtil.runAsMainThread(new Runnable() {

            @Override
            public void run() {
                SoftphoneApplication.start(null);
            }
        });
    }

    /**
     * Removes bundles in arrival order and passes each one to the library as a "pushMessage" XML
     * tree.
     */
    protected static void handlePushes() {
        synchronized (sPushBundle) {
            while (!sPushBundle.isEmpty()) {
                Bundle bundle = sPushBundle.remove(0);
                AndroidUtil.log(SoftphoneApplication.TAG, "Handling push notification " + Integer.toHexString(bundle.hashCode()));
                Instance.Push.handleIncomingMessage(XML.fromBundle("pushMessage", bundle));
            }
        }
    }

    /**
     * If the native library cannot be loaded, the error text depends on the cause: a message
     * ending in "findLibrary returned null" selects the broken-install text, and anything else
     * selects the crash text.
     */
    public static void loadLibrary(final Context context) {
        try {
            Instance.loadLibrary(context);
        } catch (final UnsatisfiedLinkError cause) {
            final int message;
            final String causeMessage = cause.getMessage();
            if (causeMessage != null && causeMessage.endsWith(": findLibrary returned null")) {
                message = R.string.loading_error_broken;
            } else {
                message = R.string.loading_error_crash;
            }

            // On the main thread this starts the error dialog, finishes the starting activity if
            // there is one, and then runs a nested Looper.loop() so the dialog stays usable. When
            // ErrorDialogActivity.Terminator escapes the loop, the original UnsatisfiedLinkError
            // is rethrown.
            AndroidUtil.runAsMainThread(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(context, ErrorDialogActivity.class);
                    intent.putExtra("cz.dorvezo.util.ErrorDialogActivity.MESSAGE", message);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    if (context instanceof Activity)
                        ((Activity) context).finish();

                    try {
                        // Blocks
                        Looper.loop();
                    } catch (ErrorDialogActivity.Terminator e) {
                        // Activity terminated
                        throw cause;
                    }
                }
            });
        }
    }


    /**
     * Does nothing without a sender id. If the device or manifest check fails, a toast is shown
     * and the sender id is cleared, so later calls skip registration; otherwise registration is
     * started asynchronously.
     */
    public static void registerGCM() {
        Instance.Log.log("GCM register, senderId= " + (Settings.GCM_SENDER_ID == null ? "null" : Settings.GCM_SENDER_ID));
        if (Settings.GCM_SENDER_ID != null) {
            Context context = AndroidUtil.getApplicationContext();
            try {
                // Make sure the device has the proper dependencies.
                GCMRegistrar.checkDevice(context);
                // Make sure the manifest was properly set.
                GCMRegistrar.checkManifest(context);
            } catch (Throwable t) {
                Toast.makeText(context, Translator.translate("Failed to obtain Google Cloud token"), Toast.LENGTH_LONG).show();
                Instance.Log.log("GCM is not supported on this device, turning push off. Reason: " + t.toString());
                Settings.GCM_SENDER_ID = null;
                return;
            }
            GCMRegistrar.register(context, Settings.GCM_SENDER_ID);
        }
    }


    /**
     * Also called with null from setNotificationEnabled(), which refreshes the notification and
     * changes the latch only through the Established and Terminated checks. The Terminated reset
     * happens only when main-tab updates are enabled and the latch is set.
     */
    public void onCallStateChanged(Call.State state) {
        if (state == Call.State.Established)
            isCallEstablished = true;
        if (Settings.updateCallStateInMainTabActivity && isCallEstablished) {

            if ((state == Call.State.Terminated)) {
                isCallEstablished = false;
            }

            // The most recent main tab activity is looked up through mRunningActivities, which can
            // return null when none is running.
            MainTabActivity mainTabActivity = (MainTabActivity) mRunningActivities.getLast(Settings.getMainTabActivity());

            if (mainTabActivity != null) {
                mainTabActivity.updateCallStateChanged(state);
            }
        }

        // The account notification is rebuilt on every call-state change, so "call in progress"
        // and the call priority follow the call.
        updateAccountNotification();
    }

    public void onMessageStateChanged(long msgId) {
        ListMessageActivity smsList = findSmsListActivity();
        if (smsList != null)
            smsList.onMessageStateChanged(msgId);
    }

    /**
     * Maps a registration state to an icon and a text for the ongoing account notification, then
     * posts it. When notifications are off, the stored text and builder are cleared and the method
     * returns without posting.
     */
    @Override
    public void onRegistrationStateChanged(String accountId, XML account, RegistrationState state) {

        if (!areNotificationsEnabled()) {
            mAccountNotificationText = "";
            mAccountNotificationBuilder = null;
            return;
        }

        // A null account is treated as no registration, so the notification shows a label without
        // an account name.
        if (account == null)
            state = RegistrationState.None;

        boolean forward = Util.isForwardOn(account);
        boolean incomingDisabled = false;

        if (account != null)
            incomingDisabled = Util.incomingDisabledForAccount(account);

        boolean shouldAnimateIcon = false;
        int icon = 0;
        // For accounts with incoming calls disabled, Registered and NotRegistered both show the
        // outgoing icon, or the forward icon when forwarding is on. PushHandshake is not listed
        // and falls to the error icon.
        if (incomingDisabled) {
            switch (state) {
                case Discovering:
                case Registering:
                case Unregistering:
                    shouldAnimateIcon = true;
                    break;
                case Registered:
                case NotRegistered:
                    icon = forward ? R.drawable.ico_forward : R.drawable.ico_out;
                    break;
                default:
                    icon = R.drawable.ico_err;
                    break;
            }
        } else {
            // With incoming calls enabled, NotRegistered counts as reachable through push when the
            // account has push enabled. For example, push on and forwarding off gives the push
            // icon, and push off gives the outgoing-only icon.
            switch (state) {
                case PushHandshake:
                case Discovering:
                case Registering:
                case Unregistering:
                    shouldAnimateIcon = true;
                    break;
                case Registered:
                    icon = forward ? R.drawable.ico_forward : R.drawable.ico_inout;
                    break;
                case NotRegistered:
                    if (account != null && Util.pushNotificationsEnabledForAccount(account))
                        icon = forward ? R.drawable.ico_forward : R.drawable.ico_push;
                    else
                        icon = R.drawable.ico_out;
                    break;
                default:
                    icon = R.drawable.ico_err;
                    break;
            }
        }

        // The animation is started or stopped only when its running state must change, so a run
        // already under way is not restarted on each in-progress event.
        if (mIconAnimation.isRunning() != shouldAnimateIcon) {
            if (shouldAnimateIcon)
                mIconAnimation.startAnimation(500);
            else
                mIconAnimation.stopAnimation();
        }

        // The account title gets a " - " separator, and an empty title leaves no prefix. Any
        // exception, such as a missing title child, also leaves the name empty.
        String name = "";
        try {
            if (state == RegistrationState.None)
                name = "";
            else {
                name = account.getChild("title").getValue() + " - ";
                if (name.equals(" - ")) {
                    name = "";
                }
            }
        } catch (Exception e) {
            // Keep the name empty
        }
        mAccountNotificationText = (name + Softphone.getRegistrationStateLabel(account, state));
        mAccountNotificationBuilder = (new NotificationCompat.Builder(this)) //
                .setContentTitle(getText(R.string.app_name)) //
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon)) //
                .setOngoing(true) //
                .setSmallIcon(icon) //
                .setWhen(0);

        // The incoming-mode check parses as Off, or Foreground while the app is in the background,
        // because && binds tighter than ||. Off shows the outgoing-only icon and backgrounded
        // Foreground shows the outgoing icon, replacing the icon chosen above.
        if (account != null) {
            ListData accountData = Util.getData(account);
            if (accountData.mIncomingCallMode == ListData.IncomingCallMode.Off //
                    || accountData.mIncomingCallMode == ListData.IncomingCallMode.Foreground //
                    && !AndroidUtil.isApplicationInForeground()) {
                mAccountNotificationBuilder.setSmallIcon(accountData.mIncomingCallMode == ListData.IncomingCallMode.Off ? R.drawable.ico_outonly
                        : R.drawable.ico_out);
            }

        }
        updateAccountNotification();
    }

    /**
     * Builds the ongoing notification from the stored account builder and the current call state,
     * and posts it under NOTIFICATION_ID or cancels it. An established call gets a notification
     * even when account notifications are disabled, using a plain fallback builder.
     */
    public void updateAccountNotification() {
        NotificationCompat.Builder notificationBuilder = null;

        if (areNotificationsEnabled())
            notificationBuilder = mAccountNotificationBuilder;

        CharSequence callText = null;
        if (Softphone.existEstablishedCall()) {
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this) //
                        .setContentTitle(getText(R.string.app_name)) //
                        .setOngoing(true) //
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon)) //
                        .setSmallIcon(R.drawable.ico_out) //
                        .setWhen(0);
            }
            callText = getText(R.string.call_in_progress);
            // During a call, a tap opens the main tab with no extras.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Settings.getMainTabActivity()), 0));
        } else if (notificationBuilder != null) {
            Intent intent = new Intent(this, Settings.getMainTabActivity());
            intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false);
            // On the first update, any existing PendingIntent that matches is cancelled and a new
            // one is created. FLAG_UPDATE_CURRENT alone would reuse an older one left from
            // earlier.
            if (mFirstTimeUpdateNotification) {
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pending.cancel();
                intent = new Intent(this, Settings.getMainTabActivity());
                intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false);
                mFirstTimeUpdateNotification = false;
            }
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pending);
        }

        if (notificationBuilder == null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } else {
            if (callText == null) {
                // Without a call the text is the account text at default priority; with a call it
                // becomes, for example, "Work - Registered - Call in progress" at maximum
                // priority.
                notificationBuilder.setContentText(mAccountNotificationText).setPriority(Notification.PRIORITY_DEFAULT);
            } else {
                notificationBuilder.setContentText(TextUtils.isEmpty(mAccountNotificationText) ? callText : mAccountNotificationText + " - " + callText)
                        .setPriority(Notification.PRIORITY_MAX);
            }
            // While the animation runs, its current frame replaces whatever small icon the builder
            // had.
            if (mIconAnimation.isRunning()) {
                notificationBuilder.setSmallIcon(mIconAnimation.getCurrentAnimationFrame());
            }
            Notification notification = notificationBuilder.build();

            // Before Honeycomb, the large notification icon is set into the content view by
            // reflecting on the internal icon view id. Any failure is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Setting the icon on notifications from status bar on these old API versions
                try {
                    notification.contentView.setImageViewBitmap(Class.forName("com.android.internal.R$id").getField("icon").getInt(null),
                            BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon));
                } catch (Throwable t) {
                    // ignore errors
                }
            }

            // During a call, the notification is marked with KIND_CALL through reflection;
            // platforms without the field skip this silently.
            if (callText != null) {
                // Notifying the system we are in a call
                // warning: "This method requires API level 11" can be safely ignored, we test for the existence
                try {
                    String KIND_CALL = (String) Notification.class.getField("KIND_CALL").get(null);
                    Notification.class.getField("kind").set(notification, new String[] {
                            KIND_CALL
                    });
                } catch (Throwable e) {
                    // warning: "This method requires API level 11" can be safely ignored, we test for the existence
                }
            }
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public boolean areNotificationsEnabled() {
        return sAppContext.notificationsEnabled.get();
    }


    /**
     * Re-applies the stored notifications setting, which rebuilds or removes the account
     * notification.
     */
    public void updateNotification() {

        setNotificationEnabled(areNotificationsEnabled());
    }

    public void clearNotification(int id) {
        mNotificationManager.cancel(id);
    }


    /**
     * Turning on replays the default account's current registration state to build the
     * notification and subscribes to further changes. Turning off unsubscribes and drops the
     * builder, which leaves only a call notification if a call is established. In both cases the
     * final call-state refresh posts the result.
     */
    public void setNotificationEnabled(boolean enabled) {
        if (enabled) {
            String accountId = Instance.Registration.getDefaultAccount();
            onRegistrationStateChanged(accountId, accountId == null ? null : Instance.Registration.findAccount(accountId), accountId == null ? null : Softphone.getRegistrationState(accountId));
            Softphone.setNotificationListener(this);
        } else {
            Softphone.setNotificationListener(null);
            this.mAccountNotificationBuilder = null;
            updateAccountNotification();
        }

        onCallStateChanged(null);
    }

    /**
     * Returns the most recent running conversation list, or null when none is running; the message
     * callbacks use this to choose between updating the list and posting a notification.
     */
    public ListMessageActivity findSmsListActivity() {
        return (ListMessageActivity) mRunningActivities.getLastRunning(ListMessageActivity.class);
    }

    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two registered actions reach here; any other action leaves the state
            // unchanged.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                sScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                sScreenOn = true;
            }
        }

    }

    /**
     * Read and cleared by updateAccountNotification() so that the PendingIntent is replaced only
     * once per process.
     */
    public boolean mFirstTimeUpdateNotification = true;






    /**
     * Cycles the small icon through four frames on a Timer. Each tick advances the frame on the
     * timer thread and then rebuilds the notification on the main thread.
     */
    private static class IconAnimation {
        private static int[] FRAME_RESOURCES = new int[] {
                R.drawable.ico_changing0, //
                R.drawable.ico_changing1, //
                R.drawable.ico_changing2, //
                R.drawable.ico_changing3
        };
        private int mAnimationFrameIndex = 0;
        private Timer mTimer;
        private AnimTask mTask;

        public IconAnimation() {}

        public int getCurrentAnimationFrame() {
            return FRAME_RESOURCES[mAnimationFrameIndex];
        }

        public void advanceAnimation() {
            // Wraps the index back to zero after the last frame, for example index 3 becomes (3 +
            // 1) % 4 = 0.
            mAnimationFrameIndex = (mAnimationFrameIndex + 1) % FRAME_RESOURCES.length;
        }

        /**
         * The timer reference doubles as the running flag, which stopAnimation() clears.
         */
        public boolean isRunning() {
            return mTimer != null;
        }

        /**
         * Stops any previous run first so that two timers never advance the frame together. The
         * timeout serves as both the first delay and the period, so 500 gives a frame change every
         * half second.
         */
        public void startAnimation(int timeout) {
            stopAnimation();
            mTimer = new Timer();
            mTask = new AnimTask(this);
            mTimer.schedule(mTask, timeout, timeout);
        }

        public void stopAnimation() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
        }

        private static class AnimTask extends TimerTask {
            private IconAnimation mAnimation;

            public AnimTask(IconAnimation animation) {
                mAnimation = animation;
            }

            /**
             * Runs on the timer thread, so the notification update is posted to the main looper
             * rather than done here.
             */
            public void run() {
                mAnimation.advanceAnimation();
                Handler mainHandler = new Handler(SoftphoneApplication.sInstance.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sInstance.updateAccountNotification();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }

    /**
     * Builds the phone-number picker for a contact cursor. The picked row's "data1" column holds
     * the number; an empty number is ignored, and otherwise it is dialed with the single-tap
     * action set.
     */
    public final AlertDialog createCallDialog(final Context context, final Cursor cursor) {
        return Contact.Phone.getDefault(context, cursor, new Contact.Phone.OnPickListener() {
            @Override
            public void onPick(int index) {
                cursor.moveToPosition(index);
                String number = cursor.getString(cursor.getColumnIndex("data1"));
                if (!TextUtils.isEmpty(number)) {
                    dial(context, QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForSingleTap());
                }
            }
        });
    }

    /**
     * Resolves a dial request into an account and an action. It handles SMS shortcuts, finishes a
     * pending transfer or forward, and may ask the user to choose between an override account and
     * the default account before dispatching to the call handler.
     */
    public void dial(final Context context, final Call.History.Record target, final DialActionSet actionSet) {
        // Nothing to do when all dial actions are off
        if (actionSet.get("") == Action.Off && actionSet.get("gsm") == Action.Off) {
            return;
        }

        // Make sure the record target is valid
        if (target == null || target.callee == null)
            return;

        // When the default action is Text but SMS is disabled, the action set is changed in place
        // to show options, so the caller's set carries the change.
        if (actionSet.get("") == Action.Text) {
            if (SMSUtil.isEnabled()) {
                SMSUtil.startActivityForMessage(sInstance, target);
                return;
            } else {
                actionSet.put("", Action.ShowOptions);
                actionSet.put("gsm", Action.ShowGsmOptions);
            }
        }

        // Make sure we are not in the middle of transfer or forward
        String transferCall = Util.getFirstCallBeingTransferred();
        // A call being transferred or forwarded takes the target as its destination, and no new
        // call is placed.
        if (transferCall != null) {
            Instance.Calls.finishTransfer(transferCall, target.callee);
            return;
        }
        String forwardCall = Util.getFirstCallBeingForwarded();
        if (forwardCall != null) {
            Instance.Calls.finishForward(forwardCall, target.callee);
            return;
        }

        final NRewriting rewriting = new NRewriting(Instance.NumberRewriting.getRewriterRules(null));
        final String defaultAccountId = Instance.Registration.getDefaultAccount();

        // Check if default account exists
        if (TextUtils.isEmpty(defaultAccountId)) {
            Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_NO_ACCOUNT);
            return;
        }

        // Check if we need to override account dial out by any existing rewriting rule
        final ListData overrideAccount = getOverrideAccount(target, rewriting);
        // When a rewrite rule selects another account and confirmation is on, the user picks
        // between the override account and the default account. The dial then continues in the
        // dialog callback and this method returns.
        if (overrideAccount != null && sAppContext.confirmRewriterOverride.get()) {
            List<String> options = new ArrayList<String>();
            options.add(overrideAccount.mTitle == null ? "" : overrideAccount.mTitle);
            if (defaultAccountId != null && defaultAccountId.length() > 0) {
                String title = Instance.Registration.findAccount(defaultAccountId).getChildValue("title");
                if (title == null)
                    title = "";
                options.add(title);
            }

            // Let the user choose between the override account and the default account
            SelectAccountOverrideDialog<String> selectAccountDialog = new SelectAccountOverrideDialog<String>(mRunningActivities.getLast(), false,
                    getResources().getString(R.string.select_account), options, new OptionDialog.OnOptionSelectedListener<String>() {
                        @Override
                        public void onSingleOptionSelected(String option) {
                            // The choice is matched by title, so if both accounts have the same
                            // title the override account wins. The number is rewritten first by
                            // the global rules and then by the chosen account's rules before
                            // dialing.
                            String accountDialId = defaultAccountId;
                            if (option.equals(overrideAccount.mTitle))
                                accountDialId = overrideAccount.mId;

                            Instance.NumberRewriting.Result resultMain = Instance.NumberRewriting.rewrite(null, target.callee.canonical());
                            Instance.NumberRewriting.Result resultOverride = Instance.NumberRewriting.rewrite(accountDialId, resultMain.number);
                            target.callee = new Callee(resultOverride.number);

                            XML xml = Instance.Registration.findAccount(accountDialId);
                            String type = Util.getAccountType(xml);
                            Action action = actionSet.dialActionForAccountType(type);
                            sAppContext.callHandler().dial(context, target, action, accountDialId);
                        }

                        @Override
                        public void onMultiOptionSelected(List<String> options) {
                        }
                    });
            selectAccountDialog.show();
            return;
        }

        // Without confirmation, the override account is used directly when one exists. The action
        // comes from the action set for that account's type.
        String accountId = overrideAccount == null ? defaultAccountId : overrideAccount.mId;
        XML xml = Instance.Registration.findAccount(accountId);
        String type = Util.getAccountType(xml);
        Action action = actionSet.dialActionForAccountType(type);
        sAppContext.callHandler().dial(context, target, action, accountId);
    }

    /**
     * Checks whether the action can run now: SIP call actions need a network for calls,
     * call-through needs a ready account, web callback needs any network and a ready account, and
     * Text needs any network with SMS enabled. Every other action counts as valid.
     */
    private boolean checkIfDialActionIsValid(Context context, Call.History.Record target, Action action, String accountId) {
        boolean ret = true;
        switch (action) {
            case AutoCall:
            case VideoCall:
            case VoiceCall:
                ret = Softphone.hasNetworkForCalls();
                break;

            case CallThrough:
                ret = Instance.Registration.accountReadyForCallThrough(accountId);
                break;

            case WebCallback:
                ret = Softphone.hasAnyNetwork() && Instance.Registration.accountReadyForWebCallback(accountId);
                break;

            case Text:
                ret = Softphone.hasAnyNetwork() && SMSUtil.isEnabled();
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Carries out one action for one account. The number is recorded as last dialed before
     * special-number handling, so even a number the library handles itself is remembered.
     */
    public void dial(Context context, Call.History.Record target, Action action, String accountId) {
        sAppContext.lastDialedUri.set(target.callee.canonical());

        if (Instance.Calls.handleSpecialNumber(target.callee.canonical()))
            return;

        if (action == Action.Off)
            return;

        XML xml = Instance.Registration.findAccount(accountId);
        // An account missing from the registration data, or one whose XML text is empty, shows the
        // no-account dialog instead of dialing.
        if (xml == null || TextUtils.isEmpty(xml.toString())) {
            Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_NO_ACCOUNT);
            return;
        }

        // The account id and title are stored on the history record for the call handler.
        target.attributes.put("accountId", accountId);
        target.attributes.put("accountName", xml.getChildValue("title"));

        // Quick-dial edit and delete apply only when dialing from QuickDialActivity, and both read
        // the item id from the record's KEY_QUICKDIAL_ID attribute. The edit activity's request
        // code is that id.
        if (context instanceof QuickDialActivity && action == Action.QuickDialEdit) {
            QuickDialActivity activity = (QuickDialActivity) context;
            Intent intent = new Intent(activity, Settings.quickDialEditActivity);
            int id = Integer.parseInt(target.attributes.get("KEY_QUICKDIAL_ID"));
            QuickDialItem item = QuickDialUtil.queryById(id);
            item.putToIntent(intent);
            activity.startActivityForResult(intent, id);
            return;
        } else if (context instanceof QuickDialActivity && action == Action.QuickdialDelete) {
            QuickDialUtil.showDialogDelete((QuickDialActivity) context, Integer.parseInt(target.attributes.get("KEY_QUICKDIAL_ID")));
            return;
        } else if (action == Action.Text) {
            if (SMSUtil.isEnabled()) {
                SMSUtil.startActivityForMessage(sInstance, target);
            }
            return;
        }

        // Fall back to showing options when the action cannot be performed
        if (!checkIfDialActionIsValid(context, target, action, accountId)) {
            action = Action.ShowOptions;
        }

        boolean hasData = Softphone.hasAnyNetwork();
        // ShowGsmOptions becomes a direct cellular call when call-through is not ready, web
        // callback is not usable (not ready, or no data network), and
        // CellularCapabilities.canPlaceCalls returns false.
        if (action == Action.ShowGsmOptions && !Instance.Registration.accountReadyForCallThrough(accountId)
                && (!Instance.Registration.accountReadyForWebCallback(accountId) || !hasData) && !CellularCapabilities.canPlaceCalls(context))
            action = Action.GsmCall;

        String type = Util.getAccountType(xml);

        // GSM-type accounts map option dialogs to the GSM variant and SIP call actions to a
        // cellular call. For example, AutoCall on a "gsm" account becomes GsmCall.
        if (type.equals("gsm") && action == Action.ShowOptions) {
            action = Action.ShowGsmOptions;
        }

        if (type.equals("gsm") && (action == Action.AutoCall || action == Action.VoiceCall || action == Action.VideoCall))
            action = Action.GsmCall;

        // Branch order matters: GsmCall goes first, then any "gv" account uses its own call path
        // whatever the action, then call-through, web callback and the options dialog, and
        // everything else places a SIP call.
        if (action == Action.GsmCall) {
            gsmCall(target, accountId);
        } else if (type.equals("gv")) {
            gvCall(context, target, accountId);
        } else if (action == Action.CallThrough) {
            boolean ret = Instance.Calls.callThrough(accountId, target.callee);
            if (ret) {
                // A new progress dialog replaces any earlier one, which onCallThroughResult() or
                // onWebCallbackComplete() later updates or dismisses.
                if (mCallThroughDialog != null)
                    mCallThroughDialog.dismiss();
                Context contextInstance = mRunningActivities.getLast();
                LayoutInflater inflater = LayoutInflater.from(contextInstance);
                View dialogLayout = inflater.inflate(R.layout.callthrough_alert, null);
                TextView title = (TextView) dialogLayout.findViewById(R.id.callthrough_dlg_title);
                TextView msg = (TextView) dialogLayout.findViewById(R.id.callthrough_dlg_message);
                title.setText(R.string.call_through);
                msg.setText(R.string.call_state_trying);

                mCallThroughDialog = (new AlertDialog.Builder(contextInstance)).setView(dialogLayout).create();
                mCallThroughDialog.show();
            }
        } else if (action == Action.WebCallback) {
            if (Instance.Calls.webCallback(accountId, target.callee)) {
                if (mCallThroughDialog != null)
                    mCallThroughDialog.dismiss();
                Context contextInstance = mRunningActivities.getLast();
                LayoutInflater inflater = LayoutInflater.from(contextInstance);
                View dialogLayout = inflater.inflate(R.layout.callthrough_alert, null);
                TextView title = (TextView) dialogLayout.findViewById(R.id.callthrough_dlg_title);
                TextView msg = (TextView) dialogLayout.findViewById(R.id.callthrough_dlg_message);
                title.setText(R.string.web_callback);
                msg.setText(R.string.call_state_trying);
                mCallThroughDialog = (new AlertDialog.Builder(contextInstance)).setView(dialogLayout).create();
                mCallThroughDialog.show();
            }
        } else if ((action == Action.ShowOptions || action == Action.ShowGsmOptions) && Settings.useGSM) {
            showDialOptions(context, target, action, accountId);
        } else {
            // Get desired media for call
            Call.DesiredMedia media;
            switch (action) {
                case VoiceCall:
                    media = new Call.DesiredMedia(true, false);
                    break;

                case VideoCall:
                    media = Call.DesiredMedia.videoBothWays();
                    break;

                case AutoCall:
                    // AutoCall asks for video only when automatic video sending is on and the
                    // account is ready for video.
                    media = new Call.DesiredMedia(true, sAppContext.autoSendVideo.get() && Instance.Registration.accountReadyForVideo(accountId));
                    break;

                default:
                    media = Call.DesiredMedia.voiceOnly();
                    break;
            }

            // Start call with desired media
            sAppContext.callHandler().sipCallWithMedia(context, target, accountId, media);
        }
    }

    /**
     * Lists only the actions that can run now and dials again with the chosen action. In GSM-only
     * mode the SIP voice, video and message entries are left out. The dialog is attached to the
     * most recent running activity rather than to the passed context.
     */
    private void showDialOptions(final Context context, final Call.History.Record target, Action action, final String accountId) {
        final boolean videoEnabledForAccount = Instance.Registration.accountReadyForVideo(accountId);
        final boolean existsAgentWithMessagingCapability = Util.existsAgentWithMessagingCapability();
        final boolean gsmOnly = action == Action.ShowGsmOptions;
        final boolean hasCallNet = Softphone.hasNetworkForCalls();
        final boolean hasAnyNet = Softphone.hasAnyNetwork();
        final Resources resources = sInstance.getResources();
        final List<ActionWithTitle> options = new ArrayList<ActionWithTitle>();
        if (!gsmOnly && hasCallNet)
            options.add(new ActionWithTitle(Action.VoiceCall, resources.getString(R.string.call)));
        if (!gsmOnly && hasCallNet && videoEnabledForAccount)
            options.add(new ActionWithTitle(Action.VideoCall, resources.getString(R.string.video_call)));
        if (CellularCapabilities.canPlaceCalls(context) && sAppContext.showGsmCallOption.get())
            options.add(new ActionWithTitle(Action.GsmCall, resources.getString(R.string.gsm_call)));
        if (hasAnyNet && Instance.Registration.accountReadyForWebCallback(accountId))
            options.add(new ActionWithTitle(Action.WebCallback, resources.getString(R.string.web_callback)));
        if (CellularCapabilities.canPlaceCalls(context) && Instance.Registration.accountReadyForCallThrough(accountId))
            options.add(new ActionWithTitle(Action.CallThrough, resources.getString(R.string.call_through)));
        if (!gsmOnly && hasAnyNet && existsAgentWithMessagingCapability)
            options.add(new ActionWithTitle(Action.Text, resources.getString(R.string.send_a_message)));

        // Edit and delete entries appear only in quick dial, which is where dial() handles those
        // actions.
        if (context instanceof QuickDialActivity) {
            options.add(new ActionWithTitle(Action.QuickDialEdit, resources.getString(R.string.edit)));
            options.add(new ActionWithTitle(Action.QuickdialDelete, resources.getString(R.string.delete)));
        }

        final Context contextInstance = sInstance.mRunningActivities.getLast();

        OptionDialog<ActionWithTitle> selectAction = new OptionDialog<ActionWithTitle>(contextInstance, false,
                resources.getString(R.string.please_choose_an_action), options, new OptionDialog.OnOptionSelectedListener<ActionWithTitle>() {
                    @Override
                    public void onSingleOptionSelected(ActionWithTitle option) {
                        dial(context, target, option.action(), accountId);
                    }

                    @Override
                    public void onMultiOptionSelected(List<ActionWithTitle> options) {
                    }
                });
        selectAction.show();
    }

    /**
     * Returns account which should be overridden for obtained history record.
     * If nothing should be overridden, returns null. If more candidates for
     * override exist at the same time, returns the first one.
     */
    private ListData getOverrideAccount(Call.History.Record target, final NRewriting rewriting) {
        // Apply rewrite rules for default account
        Instance.NumberRewriting.Result resultMain = Instance.NumberRewriting.rewrite(null, target.callee.canonical());
        // The number is first rewritten by the global rules, then by each enabled account's rules.
        // The first account that is not the default one (compared ignoring case) and whose rules
        // set overrideDialOutAccount is returned.
        String defaultAccountId = Instance.Registration.getDefaultAccount();

        // Apply other rewrite rules and compare
        List<ListData> accounts = Util.getEnabledAccounts();
        Instance.NumberRewriting.Result resultOverride;
        // A null account list means there is nothing to override.
        if (accounts == null)
            return null;

        for (int i = 0; i < accounts.size(); i++) {
            ListData data = accounts.get(i);
            resultOverride = Instance.NumberRewriting.rewrite(data.mId, resultMain.number);
            if (!data.mId.equalsIgnoreCase(defaultAccountId) && resultOverride.overrideDialOutAccount) {
                return data;
            }
        }
        return null;
    }

    private void gsmCall(Call.History.Record target, String accountId) {
        Softphone.gsmDirectCall(target.callee.canonical());
    }

    /**
     * Google Voice-type calls need some network, and without one the network-failure dialog is
     * shown instead.
     */
    private void gvCall(Context context, Call.History.Record target, String accountId) {
        // Check network connectivity
        if (!Softphone.hasAnyNetwork()) {
            Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
        } else {
            sAppContext.callHandler().gvCall(target, accountId);
        }
    }

    /**
     * Notifies every registered observer. The set is a HashSet, so the order is unspecified and an
     * observer added twice is notified once.
     */
    public static void flushChanges() {
        for (SettingsObserver o : sSettingsObservers)
            o.onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        updateNotification();
    }

    public static void addSettingsObserver(SettingsObserver o) {
        sSettingsObservers.add(o);
    }

    public static void removeSettingsObserver(SettingsObserver o) {
        sSettingsObservers.remove(o);
    }

    private static Set<SettingsObserver> sSettingsObservers = new HashSet<SettingsObserver>();

    /**
     * A null error means the attempt finished, so the dialog is closed. An empty error shows the
     * generic error text, and any other error replaces the "trying" message. A dialog the user
     * already closed is simply released.
     */
    public void onCallThroughResult(String error) {
        if (mCallThroughDialog == null)
            return;

        if (!mCallThroughDialog.isShowing() || error == null) {
            mCallThroughDialog.dismiss();
            mCallThroughDialog = null;
            return;
        }

        if (error.isEmpty())
            error = getResources().getString(R.string.error);

        ((TextView) mCallThroughDialog.findViewById(R.id.callthrough_dlg_message)).setText(error);
    }

    /**
     * Handles web callback results the same way as call-through results, using the same shared
     * dialog.
     */
    public void onWebCallbackComplete(String error) {
        if (mCallThroughDialog == null)
            return;
        if (!mCallThroughDialog.isShowing() || error == null) {
            mCallThroughDialog.dismiss();
            mCallThroughDialog = null;
            return;
        }

        if (error.isEmpty())
            error = getResources().getString(R.string.error);

        ((TextView) mCallThroughDialog.findViewById(R.id.callthrough_dlg_message)).setText(error);
    }

    /**
     * A single optional listener that also receives voicemail events; setting another replaces it,
     * and null turns forwarding off.
     */
    private Softphone.VoicemailListener mVoicemailListener = null;

    public void setVoicemailListener(Softphone.VoicemailListener voicemailListener) {
        mVoicemailListener = voicemailListener;
    }

    @Override
    public void onVoicemail(String accountId) {
        // The voicemail notification is shown only while the app is in the background, but the
        // listener is told either way.
        if (SoftphoneApplication.sAppContext.applicationIsInBackground())
            showVoicemailNotification();

        if (mVoicemailListener != null)
            mVoicemailListener.onVoicemail(accountId);

    }
}
