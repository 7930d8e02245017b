/*
 * Extends AppContext for the cloud-provisioned variant. It limits accounts to one, supplies its
 * own EULA handling and theme reloading, and exposes native helpers that build provisioning and
 * theme URLs and apply provisioning data. The provisioning life cycle toggles a call-intent alias
 * component: onProvisioned enables it and onReset disables it.
 */
package cz.dorvezo.appcontext;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;

public class CloudphoneAppContext extends AppContext {
    public static native boolean processProvisioning(String provPath, XML account);

    public static native String themeUrlFromCode(String appCode);

    public static native String provisioningUrlFromCode(String appCode);

    public static native String buildInitialProvisioningUrl(String email, String password, String appCode, String product);

    public static native boolean saveProvisioning(XML commonThemeDefinition, long installTime);

    @Override
    protected void overrideDefaults() {
        super.overrideDefaults();
        // Applied after the parent's defaults, so this variant allows one account by default.
        maxAccounts.overrideDefault(1);
    }

    /**
     * Buckets the device screen width. 700 gives "xhdpi", 540 gives "hdpi", 320 gives "mdpi" and
     * 319 gives "ldpi". With no context it returns null before reading the width.
     */
    public static String getResolution() {
        Context context = AndroidUtil.getContext();
        if (context == null) return null;
        int width = AndroidUtil.getDeviceScreenWidth();
        if (width >= 640) {
            return "xhdpi";
        } else if (width >= 480) {
            return "hdpi";
        } else if (width >= 320) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Assigns without a null check, but the base eulaManagement() only calls this while the field
     * is null.
     */
    @Override
    protected void createEulaManagement() {
		mEulaManagement = new CloudphoneDefaultEulaManagement();
	}

    /**
     * An empty id is turned into null, so "" and null both select the default theme. The static id
     * and theme values are updated before rethemeAll, so running activities read the new theme.
     * The id is saved to the theme preference, and the result is always true.
     */
    protected boolean reloadTheme(String themeId) {
        if (TextUtils.isEmpty(themeId))
            themeId = null;
        ThemeManager.sCurrentThemeId = themeId;
        ThemeManager.theme = ThemeManager.getThemeValues(themeId);
        theme.set(themeId);
        SoftphoneApplication.sInstance.mRunningActivities.rethemeAll();
        return true;
    }

    /**
     * Shows the testing-mode dialog through reportError, so it falls back to a toast when no
     * dialog can be shown.
     */
    public void reportCallTimeout() {
        reportError(
                SoftphoneApplication.sInstance.getResources().getText(R.string.testing_mode).toString(),
                SoftphoneApplication.sInstance.getResources().getText(R.string.call_was_terminated).toString());
    }

    /**
     * Switches the alias component on or off by its class name. DONT_KILL_APP keeps the running
     * process alive through the change.
     */
    private static void setAliasEnabled(boolean enabled) {
        ComponentName componentName = new ComponentName(AndroidUtil.getApplicationContext(), "cz.dorvezo.softphone.ui.CallIntentAlias");

        AndroidUtil.getApplicationContext().getPackageManager()
                .setComponentEnabledSetting(componentName,
                        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the alias, so it is active only between provisioning and reset.
     */
    public static void onReset() {
        setAliasEnabled(false);
    }

    public static void onProvisioned() {
        setAliasEnabled(true);
    }

}
