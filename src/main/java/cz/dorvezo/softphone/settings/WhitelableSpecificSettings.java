/*
 * Switches the shared Settings statics to a white-label business variant: initSettings overwrites
 * flags, the account manager and the account form class, while Settings.getMainTabActivity looks
 * up customMainTabActivity here by reflection.
 */
package cz.dorvezo.softphone.settings;

public class WhitelableSpecificSettings {

    public static Class<?> customMainTabActivity = cz.dorvezo.softphone.ui.CloudphoneMainTabActivity.class;

    public static void initSettings() {

        Settings.whitelabel = true;
        Settings.payedMain = true;
        Settings.dontBuyAlien = true;

        Settings.Addons.Zrtp.addon = false;

        Settings.accountManagement = new cz.dorvezo.softphone.settings.BusinessAccountManagement();

        Settings.GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

        Settings.formActivity = cz.dorvezo.module.settings.account.ui.CloudphoneAccountFormActivity.class;
    }
}
