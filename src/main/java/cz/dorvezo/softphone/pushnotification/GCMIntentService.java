/*
 * Receives Google Cloud Messaging callbacks and passes them to the softphone SDK or shows them as
 * local notifications. Registration and error callbacks reach the SDK only when Instance.library
 * is non-null, and their work is posted to AndroidUtil.handler rather than run on the calling
 * thread. Incoming messages are split by their "alert" and "notification" extras: a message with
 * neither goes to SoftphoneApplication.handlePush, and the rest may become a local notification.
 * Unregistration is ignored.
 */
package cz.dorvezo.softphone.pushnotification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.NotificationBuilder;
import cz.dorvezo.util.Translator;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super(Settings.GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        // If the library is not loaded, the registration id is dropped: the push token is not
        // stored and the success flag stays false.
        if (Instance.library != null) {
            AndroidUtil.handler.post(new Runnable() {
                public void run() {
                    Instance.Log.log("GCM: got registered");
                    SoftphoneApplication.sAppContext.pushToken.set(registrationId);
                    SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered = true;
                    Instance.Push.setRegistrationId(registrationId);
                }
            });
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.d("Softphone", "Received push");
        String alert = intent.getStringExtra("alert");
        String notification = intent.getStringExtra("notification");
        // A message with neither extra is treated as a data push, and all of its extras are handed
        // on unchanged.
        if (alert == null && notification == null) {
            SoftphoneApplication.handlePush(context, intent.getExtras());
        } else if (alert == null || !alert.equalsIgnoreCase("incoming_call_missed")) {
            // An alert equal to "incoming_call_missed" in any letter case skips this block, so
            // nothing is shown for it.
            String messageToDisplay;
            if (alert == null)
                messageToDisplay = notification; // display standard notification
            else
                messageToDisplay = Translator.translate("resource:" + alert);
            // For example, alert "x" gives text translate("resource:x"), subtext
            // translate("resource:x_sub") and high priority, while a plain notification string is
            // shown untranslated with no subtext at default priority.
            String subMessageToDisplay;
            if (alert == null)
                subMessageToDisplay = null;
            else
                subMessageToDisplay = Translator.translate("resource:" + alert + "_sub");
            NotificationBuilder builder = new NotificationBuilder(GCMIntentService.TAG);
            builder.setPriority(alert == null ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH)
                    .setSubText(subMessageToDisplay).setText(messageToDisplay).show();
        }
    }

    @Override
    protected void onError(Context context, final String message) {
        if (Instance.library != null) {
            AndroidUtil.handler.post(new Runnable() {
                public void run() {
                    Instance.Log.log("GCM IntentService error. Reason: " + message);
                }
            });
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, final String message) {
        if (Instance.library != null) {
            AndroidUtil.handler.post(new Runnable() {
                public void run() {
                    Instance.Log.log("GCM: IntentService recoverable error. Reason: " + message);
                }
            });            
        }
        // The SDK logging is posted asynchronously, so the base class's return value is decided
        // independently of it.
        return super.onRecoverableError(context, message);
    }
}
