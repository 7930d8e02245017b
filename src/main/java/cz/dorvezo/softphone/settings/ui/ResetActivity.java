/*
 * Confirms and performs a full application reset. onCreate builds a non-cancelable dialog whose OK
 * button calls the static reset, which clears four notifications and, unless the app is already
 * exiting, deletes every SIP account, finishes open activities and hands clearData to
 * Util.terminate. clearData then resets the app context and quick dials and deletes the private
 * data directory. Cancel and the back key only close this activity.
 */
package cz.dorvezo.softphone.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class ResetActivity extends Activity {
    private AlertDialog dialog;

    /**
     * The data directory comes from getDir in private mode, which creates it if it does not exist
     * yet, and is then removed recursively with all its contents.
     */
    private static void clearData(Context context) {
        CloudphoneAppContext.onReset();
        QuickDialUtil.reset();

        //clear internal dir
        Util.deleteRecursive(context.getDir("data", MODE_PRIVATE));
    }

    public static void reset() {
        // clear the app's notifications
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_NEW_UPDATE_ID);
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);
        SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
        // When the app is already exiting, only the notifications above are cleared; accounts,
        // activities and stored data are left untouched.
        if (!Util.isAppExit()) {

            //remove all sip accounts
            int count = Instance.Registration.getAccountCount();
            // Accounts are deleted from the last index down, so deleting one does not shift the
            // indexes still to come.
            for (int i = count - 1; i >= 0; i--) {
                Instance.Registration.deleteAccount(Instance.Registration.getAccountId(i));
            }

            // The context is taken before the activities are finished so the Runnable below can
            // still pass it to clearData afterwards.
            final Context context = AndroidUtil.getContext();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            // Closes every activity tracked in mRunningActivities, not just the current one.
            if (SoftphoneApplication.sInstance != null) {
                SoftphoneApplication.sInstance.mRunningActivities.finishAll();
            }
            // The data wipe is not run directly; it is passed to Util.terminate as a Runnable, so
            // it happens whenever terminate invokes it.
            Util.terminate(new Runnable() {
                @Override
                public void run() {
                    clearData(context);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no content view, so the white decor is all that shows behind the
        // dialog.
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        String appName = getString(R.string.app_name);
        String title = String.format(getString(R.string.reset_application_title), appName);
        String message = String.format(getString(R.string.reset_application), appName);
        Builder build = new Builder(this);
        TextView titleView = Util.createDialogTitle(this, title);
        build.setCustomTitle(titleView);
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsBaseActivity.TEXT_SMALL_SIZE);
        text.setText(message);
        text.setPadding(10, 10, 10, 10);
        build.setView(text);
        // Non-cancelable so a tap outside cannot dismiss it unnoticed; the back key is handled by
        // the key listener instead.
        build.setCancelable(false);
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                reset();
                dialogInterface.dismiss();
                // Only when the app is exiting does this handler finish the activity; otherwise
                // reset has already finished the tracked activities itself.
                if (Util.isAppExit())
                    finish();
            }
        });
        build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        });
        dialog = build.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                boolean res = false;
                // Back finishes the activity and dismisses the dialog, returning true to consume
                // the key; every other key returns false for default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    dialog.dismiss();
                    res = true;
                }
                return res;
            }
        });
        dialog.show();
        // Runs after show(), once the dialog's views, including its buttons, have been created.
        TextUtil.updateTextSizeButton(dialog);
    }
}
