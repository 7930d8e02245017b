/*
 * Closes like the parent form, but if the stored account with this id still has import="1",
 * cancelling deletes it from the registration.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;

public class CloudphoneAccountFormActivity extends AccountFormActivity {
    @Override
    protected void closeWithoutSaving() {
        super.closeWithoutSaving();
        if (mAccountId!=null) {
            XML account = Instance.Registration.findAccount(mAccountId);
            if (account!=null) {
                String imprt = account.getAttribute("import");
                if (imprt != null && imprt.equals("1")) {
                    Instance.Registration.deleteAccount(mAccountId);
                }
            }
        }
    }
}
