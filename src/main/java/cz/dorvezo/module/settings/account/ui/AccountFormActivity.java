/*
 * Shows and edits one account as a form built from a plist, with mAccountXml holding the working
 * copy that every widget reads and writes. loadForm picks the account, template and plist: a
 * sub-form gets the account XML from its parent, and a top-level form loads a stored account or
 * creates a new one. Child panes get the serialized account, and their edited copies are merged
 * back in onActivityResult. Saving runs preSaveAccount, then doProvisioning, then
 * validateAndSaveAfterProvisioning. When provisioning needs a network request, the native
 * extProvRequest starts it and extProvRequestCallback resumes the save. finish also picks a new
 * default account when the current one is gone.
 */
package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.PointerHolder;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.preferences.ui.RingtonesActivity;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.module.settings.ui.PushTestActivity;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The same class also serves as a sub-form for a child pane, where mSubactivity switches saving
 * from storing the account to returning the edited XML to the parent.
 */
public class AccountFormActivity extends PriorityListFormActivity {
    /**
     * These are the class names a child pane specifier may carry, matched in
     * addPSChildPaneSpecifierOnClickListener to choose the activity it opens.
     */
    protected static final String CODECVIEWCONTROLLER = "CodecViewController"; 
    protected static final String COUPONVIEWCONTROLLER = "CouponViewController";   
    protected static final String DTMFVIEWCONTROLLER = "DtmfViewController";
    protected static final String SRTPVIEWCONTROLLER = "SrtpViewController";
    protected static final String VIDEOCODECVIEWCONTROLLER = "VideoCodecViewController";
    /**
     * These are the subtype values matched in addPSCustomChildPaneSpecifierOnClickListener, except
     * RINGTONES, which is matched as a child pane class.
     */
    protected static final String NUMBERREWRITER = "numberRewriter"; 
    public static final String PUSHTEST = "PushTestActivity";
    protected static final String SIPLOGTYPE = "SipLogActivity";
    protected static final String RINGTONES = "RingtonesActivity";
    
    public static final String NEWACCOUNT = "newaccount";
    public static final String EDITACCOUNT = "editaccount";
   
    
    /**
     * These dialog ids are used when external provisioning fails to start and when it returns an
     * error.
     */
    private static final int DIALOG_EXT_PROV_URL_START = 10;
    private static final int DIALOG_EXT_PROV_URL_RESULT = 11;
    
    protected Downloader mDownloader;
    /**
     * When true, this form was opened by another account form and returns its edits through
     * setResult instead of saving.
     */
    protected boolean mSubactivity;
    protected XML mAccountXml;
    /**
     * This is null while the account is new, and it is filled with the stored id by doSaveAccount.
     */
    protected String mAccountId;
    /**
     * These messages are kept in fields because onCreateDialog builds the dialog later and reads
     * them from here.
     */
    protected String mLastValidationTitle;
    protected String mDialogError;
    protected String mLastValidationError;
    protected String mLastExtProvUrlError;
    
    protected final static String INTENT_EXTRA_DTMF_MODE = "INTENT_EXTRA_DTMF_MODE";
    /**
     * This pseudo key is not stored as one account value; it is mapped to the incoming-calls
     * settings through Instance.Registration.
     */
    protected final static String TEMP_INCOMINGMODE= "temp_incomingMode";
    /**
     * This tag selects which plist of the account template builds the form.
     */
    protected String mPlistTag = null;
    
    /**
     * Child panes opened by addPSChildPaneSpecifierOnClickListener use request code 1; this code
     * marks the number-rewriting editor.
     */
    protected static final int REQUEST_CODE_REWRITING = 2;
    
    @Override
    protected void addPSChildPaneSpecifierOnClickListener(View v, final String clazz, final String file, final String title) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or unmatched class name keeps the default Settings.formActivity.
                Class<? extends Activity> activityClass = Settings.formActivity;
                if(clazz != null)
                {
                	if(clazz.equals(CODECVIEWCONTROLLER))
                    {
                		activityClass = AudioCodecPriorityListFormActivity.class;
                    }
                    else if(clazz.equals(VIDEOCODECVIEWCONTROLLER))
                    {
                        activityClass = VideoCodecPriorityListFormActivity.class;
                    }
                    else if(clazz.equals(DTMFVIEWCONTROLLER))
                    {
                        // The DTMF pane opens another instance of this same form, running as a
                        // sub-form.
                        activityClass = AccountFormActivity.class;
                    }
                    else if(clazz.equals(SRTPVIEWCONTROLLER))
                    {
                        activityClass = AccountFormActivitySecure.class;
                    }
                    else if(clazz.equals(RINGTONES))
                    {
                    	activityClass = RingtonesActivity.class;	        
                    }
                }
                 
                Intent intent = new Intent();
                // The child gets the whole account plus the sub-form flag, so it edits its own
                // copy and hands it back under request code 1.
                intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", file); 
                intent.putExtra("INTENT_EXTRA_SUBACTIVITY", true);
                intent.putExtra("INTENT_EXTRA_ACCOUNT_DATA", mAccountXml.toString());
                intent.putExtra("INTENT_EXTRA_ID",AccountFormActivity.this.mAccountId);
                intent.setClass(AccountFormActivity.this, activityClass);
                intent.putExtra("INTENT_EXTRA_TITLE", title);     
                startActivityForResult(intent, 1);
              }
        });
    }
    
    @Override
    protected void addPSCustomChildPaneSpecifierOnClickListener(View v, final String subtype) {
        // A null or empty subtype leaves the view without a click listener.
        if (!TextUtils.isEmpty(subtype)) {
            v.setOnClickListener(new View.OnClickListener() {   
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if(subtype.equals(NUMBERREWRITER))
                    {
                        intent.setClass(AccountFormActivity.this, RewritingActivity.class);
                        // If there is no rewriting element, create it
                        XML rewritingXml = mAccountXml.getChild("rewriting");
                        intent.putExtra("INTENT_EXTRA_REWRITING_DATA", rewritingXml == null ? Account.createEmptyChild("rewriting") : rewritingXml.toString());
                        intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true);
                        intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting));
                        
                        startActivityForResult(intent, REQUEST_CODE_REWRITING);
                    }
                    else if(subtype.equals(PUSHTEST))
                    {
                        intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.push_test));
                        intent.putExtra("INTENT_EXTRA_ID", mAccountXml.getAttribute("id"));
                        intent.setClass(AccountFormActivity.this, PushTestActivity.class);
                        startActivity(intent);
                    }
                    else if(subtype.equals(SIPLOGTYPE))
                    {
                        intent.setClass(AccountFormActivity.this, SipLogActivity.class);
                        startActivity(intent);
                    }
                }   
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child or one with no data leaves mAccountXml as it was, so the child's edits
        // are dropped.
        if(resultCode == Activity.RESULT_OK && data != null)
        {
            Bundle extras = data.getExtras();
            switch(requestCode)
            {
                case 1:
                    String childAccount = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
                    if (childAccount != null) 
                    {
                        // The child's full account replaces the working copy, carrying over every
                        // value it changed; a missing extra keeps the current copy.
                        mAccountXml = XML.parse(childAccount);
                    }
                    break;
                case REQUEST_CODE_REWRITING:
                    String childRewriting = extras.getString("INTENT_EXTRA_REWRITING_DATA");
                    // Only the rewriting child element is replaced, since the rewriting editor
                    // gets and returns just that element.
                    mAccountXml.addOrReplaceChild(XML.parse(childRewriting));
                    break;
            }

        }
    }
    
    @Override
    protected void saveAndClose() {
        // Form values are written into mAccountXml first, so both the returned XML and the saved
        // account include the latest edits.
        saveFormValues();

        if(mSubactivity)
        {
            Intent i = new Intent();
            String accountString = mAccountXml.toString();
            i.putExtra("INTENT_EXTRA_ACCOUNT_DATA", accountString);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        else
        {
            // A false result means either a provisioning request is pending or validation failed,
            // so the form stays open; the callback may finish it later.
            if (!processAndSave()) {
                return;
            }
        }
        finish();
    }
    
    @Override
    protected void closeWithoutSaving(){
        // Leaving a top-level new account without saving can, by setting, make the main tab ask
        // for a new account again on resume.
        if (mSubactivity==false&&mAccountId == null && Settings.reCreateDeletedAccount) {
            MainTabActivity.showNewAccountDialogInOnResume = true;
        }
        finish();
    }
    
    protected String getAccountId(){
        // The launching intent must carry extras, because getExtras is used without a null check.
        return getIntent().getExtras().getString("INTENT_EXTRA_ID");
    }
    
    @Override
    protected FormElement loadForm(){
    	FormElement element = null;
        mOkCancel = false;
        Bundle extras = getIntent().getExtras();
        mPlistTag   = extras.getString("INTENT_EXTRA_PLIST_TAG");
        mAccountId = getAccountId();
        String templateString = extras.getString("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA");
        // A missing flag means a top-level form.
        mSubactivity = extras.getBoolean("INTENT_EXTRA_SUBACTIVITY", false);
        
        String accountString = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
        if(mSubactivity)
        {
            // A sub-form takes the account from its parent and builds its layout from the named
            // plist asset, without consulting any template.
            mAccountXml = XML.parse(accountString);
            XML plist = new URL("find-first:file.data:asset?plists/" + extras.getString("INTENT_EXTRA_PLIST_ASSETS")).asXML();

            // When the asset cannot be read, the returned element stays null.
            if(plist != null)
            {
                element = Tree2FormElement.convertPlist(plist);
            }
        }
        else
        {
            // load the selected account into the form
            if(mAccountId != null)
            {
                XML accountTmp = Instance.Registration.findAccount(mAccountId);
                // A null result means the id no longer finds a stored account, so the form falls
                // back to creating a new one.
                if (accountTmp == null) {
                    // Account that exists in getAccountIds was deleted from
                    // underneath, so revert back to a new account
                    mAccountId = null;
                } else {
                    mAccountXml = accountTmp.clone();
                }
            }
            // The template is chosen in this order: the incomplete template passed in the intent,
            // then one specific to the existing account, then the default template.
            if (templateString != null) {
                mAccountTemplate = SoftphoneApplication.sAppContext.templateFromString(templateString);
            }
            
            // This records whether the account-specific template was used, so the plist lookup
            // below can fall back to the default template.
            boolean specificTemplate = false;
            if (mAccountTemplate == null && mAccountId!=null) {
                mAccountTemplate = SoftphoneApplication.sAppContext.getAccountSpecificTemplate(mAccountXml);
                specificTemplate = mAccountTemplate != null;
            }
            if (mAccountTemplate == null){
                mAccountTemplate = SoftphoneApplication.sAppContext.getDefaultAccountTemplate();
            }
            // A new account starts from the defaults, and when the template came through the
            // intent, its source is stored in the "template" child.
            if (mAccountId == null) {
                mAccountXml  = SoftphoneApplication.sAppContext.newAccountDefault();
                if (templateString != null){
                    mAccountXml.addOrReplaceChild("template",
                                                  mAccountTemplate.base64EncodedTemplateSource());
                }
            }
            
            mAccountXml = SoftphoneApplication.sAppContext.transformAccountBeforeEdit(mAccountXml);
            // Template values are applied only to new accounts or ones still marked import="1";
            // saving removes that mark, so later edits keep the stored values.
            if (mAccountId == null || mAccountXml.hasAttributeWithValue("import","1")) {
                mAccountTemplate.applyTemplate(mAccountXml);
            }
            
            XML plist = mAccountTemplate.getPlistWithTag(mPlistTag);
            if (plist == null && specificTemplate){
                // If the account specific template fails, let's fall back to
                // the default template.
                plist = SoftphoneApplication.sAppContext.getDefaultAccountTemplate().getPlistWithTag(mPlistTag);
            }
            // If no template offers the tag, the returned element stays null.
            if(plist != null)
            {
                element = Tree2FormElement.convertPlist(plist);
            }
        }
        return element;
    }
    
    
    /**
     * Success replaces the working copy with the provisioned account, refreshes the widgets, and
     * closes if validation and saving pass. An error is stored for the dialog instead.
     */
    protected void extProvRequestCallback(String error, XML account) {
        setProgressVisibility(false);
        if (error == null) {
            mAccountXml = account.clone();
            reloadValues();
            if (validateAndSaveAfterProvisioning()) {
                finish();
            }
        } else {
            mLastExtProvUrlError = error;
            if (!isFinishing()) {
                // Removing the managed dialog first makes onCreateDialog build it again with the
                // new error, instead of reusing the old text.
                removeDialog(DIALOG_EXT_PROV_URL_RESULT);
                showDialog(DIALOG_EXT_PROV_URL_RESULT);
            }
        }
    }
    
    protected boolean preSaveAccount(){
        // This always returns true after the template has normalized the account values.
        mAccountTemplate.canonizeValues(mAccountXml);
        return true;
    }
    
    /**
     * Returns true when no provisioning is needed and saving can go on now. It returns false when
     * a request was started and the callback will continue, or when starting failed and the error
     * dialog is shown.
     */
    protected boolean doProvisioning(){
        boolean result = false;
        String provUrl = null;
        // Only a new account consults newExtProvUrl, which takes precedence over extProvUrl; if it
        // is absent, extProvUrl is used.
        if (mAccountId == null) {
            provUrl = mAccountXml.getChildValue("newExtProvUrl");
        }
        if(provUrl==null)
        {
            provUrl = mAccountXml.getChildValue("extProvUrl");   
        }
        if (provUrl != null && provUrl.length() > 0) {
            // replace placeholders
            provUrl = AppContext.replaceUrlParameters(provUrl, mAccountXml);
            // request
            if (extProvRequest(provUrl, mAccountXml)) {
                setProgressVisibility(true); // and let's wait for result of extProvRequest
            }
            else
            {
                if (!isFinishing()) {
                    removeDialog(DIALOG_EXT_PROV_URL_START);
                    showDialog(DIALOG_EXT_PROV_URL_START);
                }
            }
        }
        else
        {
            result = true;
        }
        return result;
    }
    
    
    
    protected boolean doValidateAccount() {
        boolean result = true;
        // The template validates the account after an empty title has been filled from the
        // username. An error text such as "Invalid user name." becomes "Invalid_user_name", then
        // "invalid_user_name", and is looked up as "localized:invalid_user_name".
        String error = mAccountTemplate.validate(checkAccountForTitle(mAccountXml));
        if (error != null) {
            mLastValidationTitle = getResources().getString(R.string.validation_error);
            mLastValidationError = Translator.translate("localized:" + error.replace(' ', '_').replace(".", "").toLowerCase());
            Toast.makeText(this, mLastValidationError, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }
    
    /**
     * An empty or missing title gets the username, and the change is made on the passed object
     * itself, which is the working account.
     */
    private XML checkAccountForTitle(XML accountXML) {
        String title = accountXML.getChildValue("title");
        if (TextUtils.isEmpty(title)) {
            String username = accountXML.getChildValue("username");
            accountXML.setChildValue("title", username);
        }
        return accountXML;
    }
    
    protected void doSaveAccount() {
        // Keeping the returned id makes the form treat the account as existing from now on, for
        // example for deletion and for the options menu.
        mAccountId = Util.saveAccount(mAccountXml);
    }
    
    /**
     * This returns true only once the account is stored, and callers close the form only then.
     */
    protected boolean processAndSave(){
        boolean result = false;
        if (preSaveAccount()) {
            if (!doProvisioning()) {
                // let's wait for finishing download
            } else {
                result = validateAndSaveAfterProvisioning();
            }
        }
        return result;
    }
    protected boolean validateAndSaveAfterProvisioning() {
        boolean result;
        if (!doValidateAccount()) {
            showHighlight();
            result = false;
        } else {
            // The after-edit transform mirrors the before-edit one in loadForm. Dropping "import"
            // stops the template from being applied on later edits.
            mAccountXml = SoftphoneApplication.sAppContext.transformAccountAfterEdit(mAccountXml);
            mAccountXml.removeAttribute("import");
            
            doSaveAccount();
            result = true;
        }
        return result;
    }
    
    
    /**
     * To display validation error, we should somehow display the item with
     * invalid value.
     */
    public void showHighlight() {
        // Only empty FormEditText fields keyed title, username, password or host get an error;
        // other fields and errors set earlier are left as they are.
        Iterator<PlistSettingsActivity.ElementRecord> ii = mElements.iterator();
        while (ii.hasNext()) {
            PlistSettingsActivity.ElementRecord rec = ii.next();
            if (rec.mValueElement == null || !(rec.mValueElement instanceof FormEditText)) {
                continue;
            } 
            if (!rec.mValueElement.getValue().equalsIgnoreCase(""))
                continue;            
            FormEditText formEditText = (FormEditText) rec.mValueElement;
            String key = rec.mValueElement.getKey();
            if (key.equalsIgnoreCase("title")) {
                formEditText.setError(getString(R.string.invalid_title));
            }
            if (key.equalsIgnoreCase("username")) {
                formEditText.setError(getString(R.string.invalid_username));
            }
            if (key.equalsIgnoreCase("password")) {
                formEditText.setError(getString(R.string.invalid_password));
            }
            if (key.equalsIgnoreCase("host")) {
                formEditText.setError(getString(R.string.invalid_domain));
            }
        }
        
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE:
                // Confirming deletes the stored account by mAccountId and closes the form.
                dialog = Util.createAlertDialog(this, R.string.delete_account_short, R.string.
                        delete_account, R.string.cancel, null, R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteAccount();
                                finish();
                            }
                        });
                break;
            case DIALOG_VALIDATION:
                // The title and message come from the last failed validation.
                dialog = Util.createAlertDialog(this, mLastValidationTitle, mLastValidationError, null, null, R.string.ok, null);
                break;
            case DIALOG_SDES_TRANSPORT_WARNING:
                dialog = Util.createAlertDialog(this, R.string.security_warning, R.string.sdes_warning, null, null, R.string.ok, null);            
                break;
            case DIALOG_SDES_TRANSPORT_ERROR:
                dialog = Util.createAlertDialog(this, R.string.security_error, R.string.sdes_error, null, null, getString(R.string.ok), null);            
                break;
            case DIALOG_EXT_PROV_URL_START:
                dialog = Util.createAlertDialog(this,
                        R.string.error,
                        R.string.network_communication_error,
                        null, 
                        null, 
                        R.string.ok, 
                        null);
                    
                break;
            case DIALOG_EXT_PROV_URL_RESULT:             
                dialog = Util.createAlertDialog(this,
                        R.string.error,
                        mLastExtProvUrlError,
                        null, 
                        null, 
                        R.string.ok, 
                        null);
                break;
            case 12:
                dialog = Util.createAlertDialog(this,
                        R.string.error,
                        R.string.network_communication_error,
                        null, 
                        null, 
                        R.string.ok, 
                        null);
                break;                 
            case 13:
                dialog = Util.createAlertDialog(this,
                        R.string.error,
                        mDialogError,
                        null, 
                        null, 
                        R.string.ok, 
                        null);
                break;
            default:
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        Bundle extras = getIntent().getExtras();
        boolean result;
        // The account menu appears only for a stored account opened as a top-level form.
        if (mAccountId != null && extras != null && !mSubactivity) {
            int menuRes = R.menu.account_menu;
            // With a single-account limit, the plain menu is used with no enable or disable
            // choice.
            if(SoftphoneApplication.sAppContext.maxAccounts.get() != 1)
            {
                // An account counts as enabled unless its "disabled" attribute is "1".
                if(!mAccountXml.hasAttributeWithValue("disabled", "1"))
                {
                    menuRes = R.menu.account_menu_enabled;
                }
                else
                {
                    menuRes = R.menu.account_menu_disabled;
                }
            }
    
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuRes, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu); 
        }
        return result;      
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.menu_account_delete) {
            removeDialog(DIALOG_DELETE);
            showDialog(DIALOG_DELETE);
        } else if (id == R.id.menu_account_enable) {
            // Enabling or disabling goes through the full save path, including provisioning and
            // validation, and closes only when the save succeeds.
            mAccountXml.setAttribute("disabled", "0");
            if (processAndSave()) {
                finish();
            }
        } else if (id == R.id.menu_account_disable) {
            mAccountXml.setAttribute("disabled", "1");
            if (processAndSave()) {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onBackPressed(){ 
        // With the back key handled, a new account whose username counts as empty is dropped
        // without saving; every other case saves.
        if (!Settings.ignoreBackKeyInForm && (mAccountId == null) && isUsernameEmpty()) {
            if (Settings.reCreateDeletedAccount) {
                MainTabActivity.showNewAccountDialogInOnResume = true;
            }
            finish();
        } else {
            saveAndClose();
        }
    }
    
    protected boolean isUsernameEmpty() {
        boolean result = false;
        // Only the first record keyed "username" is checked; with no such record, the username
        // does not count as empty.
        Iterator<PlistSettingsActivity.ElementRecord> ii = mElements.iterator();
        while(ii.hasNext())
        {
            PlistSettingsActivity.ElementRecord rec = ii.next();
            if(rec.mValueElement == null)
                continue;
            String tag = rec.mValueElement.getKey();
            if(tag != null && tag.equals("username"))
            {
                String username = rec.mValueElement.getValue();
                if(Settings.accountManagement.isUsernameEmpty(username))
                {
                    result = true;
                }
                
                break;
            }
        }
        return result;
    }
    
    public boolean isWebCallbackPossible()
    {
        return Instance.Registration.isWebCallbackPossible(mAccountXml);
    }
    
    protected void deleteAccount(){
        Util.deleteAccount(mAccountId);
    }
    
    @Override
    protected void saveFormValue(String key, String value, ModificationProps props){
        // The incoming-mode pseudo key is spread over the account's incoming-call settings, and
        // the traffic logging key also updates the app-wide flag. Every key, these two included,
        // is then written through updateAccountWithPriority.
        if (key.equals(TEMP_INCOMINGMODE)) {
            Instance.Registration.setupIncomingCallsFromSingleValue(value, mAccountXml, props);
        }
        else if (key.equals(SoftphoneApplication.sAppContext.trafficLogging.name)) {
            // Only "1" turns traffic logging on; any other value turns it off.
            SoftphoneApplication.sAppContext.trafficLogging.set(value.equals("1"));
        }
        Instance.Registration.updateAccountWithPriority(mAccountXml, key, value, props);
    }

    @Override
    protected String loadFormValue(String key) {
        String s;
        if (key.equals(TEMP_INCOMINGMODE)) {
            // The single mode value is derived from the account, and the filled priority object is
            // discarded here.
            s = Instance.Registration.getIncomingCallsSingleValue(mAccountXml, new ModificationProps());
        }
        else{
            s = mAccountXml.getChildValue(key);
            // An empty or missing codec order is shown as the full codec list.
            if((key.equals("codecOrder") || key.equals("codecOrder3G")) && TextUtils.isEmpty(s))
            {
                s = SoftphoneApplication.sAppContext.allCodecs.get();
            }
        }
        return s;
    }
    
    /**
     * Its release is implemented in native code.
     */
    protected static class Downloader extends PointerHolder {
        @Override
        public native void release();
    }
    
    /**
     * A true return means the request started, and its outcome arrives through
     * extProvRequestCallback.
     */
    protected native boolean extProvRequest(String url, XML accountData);

    @Override
    public void finish() {
        super.finish();
        // After closing, if no default account is set or it no longer exists, the first enabled
        // account becomes the default. With no enabled accounts, nothing changes.
        String defaultAccount = Instance.Registration.getDefaultAccount();
        if (TextUtils.isEmpty(defaultAccount) || Instance.Registration.findAccount(defaultAccount) == null) {
            int[] enabledAccounts = Instance.Registration.getEnabledAccounts();
            if (enabledAccounts.length > 0) {
                String accountId = Instance.Registration.getAccountId(enabledAccounts[0]);
                Instance.Registration.setDefaultAccount(accountId);
            }
        }
    }
    
    @Override 
    public String getName(){
        return "Account";
    }

    @Override
    protected void openWebPage(String url, boolean embedded) {
        // Placeholders in the link are filled from the current account before it is opened.
        super.openWebPage(AppContext.replaceUrlParameters(url, mAccountXml), embedded);
    }
    
    @Override
    protected boolean shouldBeElementEnabled(FormElement data) {
        boolean result = false;
        // A field is editable only if the superclass allows it and the form's priority is at least
        // the account's priority for that key. For the incoming mode, that priority is filled in
        // by getIncomingCallsSingleValue.
        if (super.shouldBeElementEnabled(data)){
            String key = data.getString("Key");
            ModificationProps formPriority = getFormPriority(data);
            ModificationProps accountPriority;
            if ("temp_incomingMode".equals(key)) {
                accountPriority = new ModificationProps();
                Instance.Registration.getIncomingCallsSingleValue(mAccountXml,accountPriority);
            }
            else{
                accountPriority = Instance.Registration.priorityForKey(mAccountXml, key);
            }
            if (formPriority.ge(accountPriority)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement data) {
        List<String[]> list;
        String node = data.getString("Node");
        // When "Node" names an account child, the options come from its children. For children
        // title A, value a, title B, value b, this gives values [a, b] and titles [A, B], paired
        // only by position.
        if(node != null)
        {
            XML vat = mAccountXml.getChild(node);
            if(vat != null)
            {
                List<String> values = new ArrayList<String>();
                List<String> titles = new ArrayList<String>();
                for (XML t : vat.getChildren()) {
                    if (t.getName().equals("title")) {
                        titles.add(t.getValue());
                    } else if (t.getName().equals("value")) {
                        values.add(t.getValue());
                    } else if (t.getName().equals("neitherTitleNorValue")) {
                        titles.add(t.getChildValue("title"));
                        values.add(t.getChildValue("value"));
                    }
                }
                // Index 0 holds the values and index 1 the titles; a missing node or child falls
                // through to the superclass.
                list = new ArrayList<String[]>();
                list.add(values.toArray(new String[values.size()]));
                list.add(titles.toArray(new String[titles.size()]));
                return list;
            }
        }
        list = super.getPSMultiValueFieldSpecifierElementValuesAndTitles(data);
        return list;
    }

    /**
     * Push is on when the account's mode is "push", or when it is "auto" and the app-wide incoming
     * calls mode is "push".
     */
    public boolean isPushEnabled() {
        ModificationProps accountPriority = new ModificationProps();
        String value = Instance.Registration.getIncomingCallsSingleValue(mAccountXml, accountPriority);
        return value.equals("push") ||
                (value.equals("auto")
                && SoftphoneApplication.sAppContext.incomingCallsMode.get().equals("push"));
    }
}
