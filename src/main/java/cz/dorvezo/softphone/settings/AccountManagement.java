package cz.dorvezo.softphone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.method.DialerKeyListener;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.components.SizeChangerLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.util.Calendar;

/**
 * Class that allows specific implementation of the application depending on scenario it should be used in.\n
 * Base class covers default behavior. For any specific scenario create your own class derived from this class.
 */
public class AccountManagement {
    
    /**
     * Use this function to determine if user should be able to switch accounts.
     * By default this is allowed unless the maximum number of accounts is 1.
     * @return Allow user to switch accounts.
     */
    public boolean allowSwitchAccounts() {
        // Switching is blocked only when the limit is exactly 1; any other value, including 0,
        // allows it.
        return SoftphoneApplication.sAppContext.maxAccounts.get() != 1;
    }
    
    /**
     * Return string with current balance information.
     * By default fetches the balance string from SDK.
     * @param accountId Account for which balance is returned.
     * @return Current balance information, or null if there is none.
     */
    public String getBalance(String accountId) {
        Balance.Record balance = Instance.Registration.getBalance(accountId);
        return (balance == null) ? null : balance.balanceString;
    }
                
    /**
     * Return balance information during a call. By default same as getBalance(String).
     * @param accountId Account for which balance is returned.
     * @param destUsernameOrNumber number to get rate for
     * @param cb callback to notify when rate is found
     * @param cache reference to a rate cache used to fetch the rate.
     * @return Current balance information.
     */
    public String getInCallBalance(String accountId, String destUsernameOrNumber, 
    							   RateCache.RateQueryCallback cb, RateCache cache) {
    	// The base class ignores the destination, callback and cache; subclasses may use them.
    	return getBalance(accountId);
    }
    
    public interface RateCallback {
    	/*
    	 * Callback used to perform low credit warning, which depends on rate for the selected destination
    	 * @param destination number for which the rate was queried
    	 * @param rate rate used for the destination.
    	 */
    	public void onRate(String destination, String rate);
    }
    
    /**
     * In case of failure you can inform user that something went wrong by returning true from this function.
     * @param destUsernameOrNumber number to get rate for. It is ignored in the base class.
     * @param callback callback to notify with the rate. It is ignored in the base class.
     * @return Returns if getNumberRate request failed.
     */
    public boolean getNumberRate( String destUsernameOrNumber, RateCallback callback) {
        // The callback is never called here. false means no failure to report to the user.
        return false;
    }
        
    /**
     * Create request for coupons. By default does nothing.
     * @param context Context from which request is created.
     */
    public void couponRequest(Context context) {
        
    }
    
    /**
     * Adapt ImageButton. Use this function to change look of the button.
     * @param button Button for recharge (in most cases) or the main button in the list.
     * @param balance Balance control. This is used only in some scenarios.
     */
    public void adaptImageButton(View button, View balance) {
    	
    }
    
    /**
     * Check if the user name is set.
     * @param userName User name which should be checked (usually taken from saved state)
     * @return True if the user name is null or empty, false if not.
     */
    public boolean isUsernameEmpty(String userName) {
        // A name made only of spaces counts as set.
        return userName == null || userName.equals("");
    }
        
    /**
     * Register the default ringtones to be available from account settings.
     */
    protected void addDefaultRingtones() {
        Resources res = SoftphoneApplication.sInstance.getResources();
        Instance.Ringtones.registerRingtone(R.raw.ringtone_bb, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_bb), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_bl, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_bl), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_br, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_br), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_cy, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_cy), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_dd, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_dd), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_dm, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_dm), 0, 0);
        // wav
        Instance.Ringtones.registerRingtone(R.raw.ringtone_dr, Instance.Ringtones.Format.WaveformAudio, res.getString(R.string.ringtone_dr), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_hc, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_hc), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_jz1, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_jz1), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_jz2, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_jz2), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_jz3, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_jz3), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_op, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_op), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_ra, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_ra), 0, 0);
        // wav
        Instance.Ringtones.registerRingtone(R.raw.ringtone_rp, Instance.Ringtones.Format.WaveformAudio, res.getString(R.string.ringtone_rp), 0, 0);
        Instance.Ringtones.registerRingtone(R.raw.ringtone_sb, Instance.Ringtones.Format.CoreAudio, res.getString(R.string.ringtone_sb), 0, 0);
    }
      
    /**
     * Init ringtone.
     */
    public void initRingtones() {
        // The ringtones are registered before the default is checked, so the fallback handle
        // refers to a ringtone that is already registered.
        addDefaultRingtones();
        
        // set default ringtone
        if (Instance.Ringtones.getDefaultCallHandle().equals("default")) { // not configured by XML
            Instance.Ringtones.setDefaultCallHandle(R.raw.ringtone_jz1);
            Instance.Ringtones.save();
        }
    }

    /**
     * (BEGIN)Customization methods
     */
    
    public KeyListener getDialerKeyListener(){
        return new DialerKeyListener();
    }
    
    public class ChangeLayoutListener implements SizeChangerLayout.OnSizeChangedListener {
        
        Activity mActivity;
        int mLayout;
        public ChangeLayoutListener(Activity activity, int layout){
            mActivity = activity;
            mLayout = layout;
        }
        
        /**
         * The height is applied in a later message, not inside the size callback. The activity
         * must contain a view with mLayout, or this throws.
         */
        protected void fixLayout(final int h){
            new Handler().post(new Runnable() {
                
                @Override
                public void run() {
                    View inflatableLayout= mActivity.findViewById(mLayout);
                    ViewGroup.LayoutParams vl = inflatableLayout.getLayoutParams();
                    vl.height = h;
                    inflatableLayout.setLayoutParams(vl);
                }
            });
        }
        
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Reacts only to the first layout, when the old size is 0x0. Later resizes keep the
            // height fixed at that point.
            if(oldw==0 && oldh==0) {
                fixLayout(h);
            }
        }
    };
    
    public class ChangeLayoutListenerStatic extends ChangeLayoutListener{
        public ChangeLayoutListenerStatic(Activity activity, int layout) {
            super(activity, layout);
        }
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fixes the height on the first layout and whenever the view gets smaller than the
            // stored minimum. Because the minimum is static, it is shared by every CallActivity.
            if( (oldw==0 && oldh==0) || CallActivity.sMinBottomLayoutHeight > h ) {
                // A negative value counts as not set yet. The stored height only ever shrinks: 300
                // and then 250 leaves 250, but a later 280 leaves it at 250.
                if(CallActivity.sMinBottomLayoutHeight < 0 || CallActivity.sMinBottomLayoutHeight > h ) {
                    CallActivity.sMinBottomLayoutHeight = h;
                }
                fixLayout(CallActivity.sMinBottomLayoutHeight);
            }
        }
    }
    
    /**
     * The bottom action area gets the shrinking height; the business variant also fixes the top
     * list.
     */
    public void fixBusinessLayout(CallActivity callActivity) {
        
        SizeChangerLayout sizeChangerBottom = (SizeChangerLayout) callActivity.findViewById(R.id.actions);
        sizeChangerBottom.setOnSizeChangedListener(new ChangeLayoutListenerStatic(callActivity, R.id.inflatable_layout_bottom));
    }
    
    
    public void dialerTextChanged(String s) {
        
    }
    
    /**
     * (END)Customization methods
     */

    /**
     * Register new account. Opens the registration page in the embedded browser.
     * @param parent Parent activity which allows us to start sub-activity.
     */
    public void registerNewAccount(Activity parent) {
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(Settings.registrationUrl));
        i.setClass(parent, EmbededBrowserActivity.class);
        // Request code 3 lets the parent recognise this result in onActivityResult.
        parent.startActivityForResult(i, MainTabActivity.REQUEST_CODE_CUSTOM_REGISTER);       
    }
    
    /**
     * Provide specific sanitization of account.
     * @param index Index of account in library.
     */
    public void sanitizeAccount(int index) {
        
    }
    
    /**
     * After the C++ layer is finished loading (bootstrapping).
     */
    public void initAfterCppLoaded() {
    }
    
    /**
     * Set expanded list.
     */
    public void setExpanded(CallActivity callActivity, boolean expanded) {
    }
    
    /**
     * Fill the about screen with copyright, version and system information.
     * @param aboutActivity Activity showing the about screen.
     */
    public void createAboutScreen(AboutActivity aboutActivity) {
        aboutActivity.setContentView(R.layout.about);
        int build = AndroidUtil.getApplicationBuild();
        String version = String.format(AndroidUtil.getResourceString(R.string.version), AndroidUtil.getApplicationVersion());
        aboutActivity.setTextViewString(R.id.about_line1, SoftphoneApplication.sAppContext.showDorvezo.get() ?
            String.format(AndroidUtil.getResourceString(R.string.about_copyright), Calendar.getInstance().get(Calendar.YEAR)) : AndroidUtil.getApplicationName());
        // A negative build number marks a development build, which is shown without a build
        // number.
        aboutActivity.setTextViewString(R.id.about_line2, build < 0 ? String.format(AndroidUtil.getResourceString(R.string.version_development), version) :
            String.format(AndroidUtil.getResourceString(R.string.version_build), version, build));
        aboutActivity.setTextViewString(R.id.about_line3, 
            String.format(AndroidUtil.getResourceString(R.string.version_android), android.os.Build.VERSION.RELEASE, Instance.System.getCpuVersion()));
    }
}
