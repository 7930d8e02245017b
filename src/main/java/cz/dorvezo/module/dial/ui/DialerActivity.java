/*
 * Runs the keypad screen of a softphone inside a tab host, turning key presses into characters in
 * a dial field and sounding DTMF tones either through a platform ToneGenerator or the native audio
 * engine. The SIP and GSM call buttons hand off to DialOnTouchListener subclasses, which dial the
 * field's text, or refill an empty field with the last dialed number instead. Registration,
 * balance and voicemail listeners are registered in onResume and cleared in onPause, and their
 * callbacks drive the account line, the call-button visibility and the voicemail badge. The typed
 * number is saved to shared preferences in onDestroy and restored in onCreate. Numbers that start
 * with "*#" and end with "#" are caught as special codes instead of being left for dialing.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.content.URL;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.settings.ui.PrefKeyDialog;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * Keypad activity that acts as its own click and touch listener for the twelve keypad buttons, and
 * listens for registration, balance, voicemail and settings changes.
 */
public class DialerActivity extends SoftphoneActivity
        implements
        Softphone.BalanceListener,
        View.OnClickListener,
        View.OnTouchListener,
        Softphone.RegistrationListener,
        SettingsObserver, Softphone.VoicemailListener {

    /**
     * Id for the press-and-hold country popup. onCreateDialog passes every id to
     * Util.createCallErrorDialog first, so this popup only appears when that helper returns null
     * for this id.
     */
    private static final int DIALOG_COUNTRY_INFO = 1;

    /**
     * Set in onCreate. onDestroy clears it only while it still points to the activity being
     * destroyed, so a newer instance is not cleared when an older one is destroyed.
     */
    public static DialerActivity sInstance = null;
    /**
     * Built again in updateOnTouchListeners on each call, so changed dial-action settings are
     * picked up.
     */
    private DialOnTouchListener mDialOnTouchListener = null;
    private DialOnTouchListener mGsmDialOnTouchListener = null;

    /**
     * Last registration state shown on screen. It is forced to None whenever the callback carries
     * no account node.
     */
    private RegistrationState mRegistrationState = RegistrationState.None;

    /**
     * Holds the pending auto-repeat delete task while the delete button is held. A non-null value
     * also stops a second ACTION_DOWN from starting a second repeat chain.
     */
    Runnable mDeleteRunnable;
    /**
     * Lowest delay between repeated deletions, in milliseconds as passed to postDelayed.
     */
    private static final long MIN_DELETE_REPEAT_TIME = 80;

    View mButton0;
    View mButton1;
    View mButton2;
    View mButton3;
    View mButton4;
    View mButton5;
    View mButton6;
    View mButton7;
    View mButton8;
    View mButton9;
    View mButtonHash;
    View mButtonAsta;
    View mButtonCall;
    View mButtonCallGsm;
    View mButtonDelete;
    View mButtonVoiceMail;
    View mButtonAdd;
    View mBackgroundLayout;
    View mTopBar;
    ImageView mCrossImage;
    TextView mCountryText;
    LinearLayout mCountryLayout;
    TextView mAccountText;
    TextView mBalanceText;
    ImageView mFlagImage;
    TextWithSwKeyboardLayout mTextDial;

    View.OnClickListener mSelectProviderListener;
    View.OnClickListener mNewProviderListener;

    /**
     * Created in onResume only when native DTMF is enabled, and released and nulled in onPause. It
     * is therefore null whenever the engine plays the tones.
     */
    private ToneGenerator mToneGenerator;

    /**
     * Clears the pending new-account prompt flag, then opens the settings form from the plist
     * asset, using the hosting parent activity as the intent's context.
     */
    private void startSettingsFromPlist() {
        MainTabActivity.showNewAccountDialog = false;

        final Intent intent = new Intent(this.getParent(), SettingsFormActivity.class);
        intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
        startActivity(intent);
    }

    /**
     * Copies the last dialed URI from the application context into the field. The call buttons use
     * this when they are pressed with an empty field.
     */
    private void loadLastCalledNumber() {
        String number = SoftphoneApplication.sAppContext.lastDialedUri.get();
        this.mTextDial.setText(number);
    }

    /**
     * Reads back the value written by saveCurrentNumber from the same preference file and key. A
     * missing key yields an empty string, so the field starts blank.
     */
    public void loadCurrentNumber() {
        final SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences("CALL_PREFERENCES",
                Context.MODE_PRIVATE);
        String number = pref.getString("DIALER_CURRENT_NUMBER", "");
        mTextDial.setText(number);
    }

    /**
     * Static so it can be called without an activity instance. commit writes synchronously, so the
     * value is already stored by the time onDestroy continues.
     */
    public static void saveCurrentNumber(String number) {
        final SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences("CALL_PREFERENCES",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DIALER_CURRENT_NUMBER", number);
        editor.commit();
    }

    /**
     * Creates fresh listener instances and attaches them. Either call button may be absent from a
     * layout, so each one is null-checked.
     */
    void updateOnTouchListeners() {
        mDialOnTouchListener = new SipButtonTouchListener();

        mGsmDialOnTouchListener = new GsmButtonTouchListener();

        if (mButtonCall != null)
            mButtonCall.setOnTouchListener(mDialOnTouchListener);

        if (mButtonCallGsm != null)
            mButtonCallGsm.setOnTouchListener(mGsmDialOnTouchListener);
    }

    /**
     * Empty hook for subclasses. The text change listener calls it before updateCrossAndFlag on
     * every change.
     */
    protected void onTextChanged(boolean dataChanged, String value, String rawValue) {
    }

    /**
     * Default cross action, which empties the field. Subclasses may override it.
     */
    protected void onCrossClick() {
        mTextDial.setText("");
    }

    /**
     * With whitelabel on and more than one account allowed, opens the settings form in
     * provider-creation mode. If a non-gsm account exists, its id is passed as ForceEditFirst so
     * the form starts on that account. Whitelabel with a single allowed account opens the
     * whitelabel account dialog instead. Without whitelabel, the form opens with no account
     * preselected.
     */
    protected void onNewProviderClick() {
        MainTabActivity.showNewAccountDialog = false;
        if (Settings.whitelabel) {
            if (SoftphoneApplication.sAppContext.maxAccounts.get() > 1) {
                Intent intent = new Intent(this.getParent(), SettingsFormActivity.class);
                intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
                intent.putExtra("CreateProvidersActivity", true);

                // Scans the accounts in order and stops at the first one whose tree lacks
                // type="gsm". The index i is kept after the loop for the id lookup below.
                boolean gotOne = false;
                int i = 0, len = Instance.Registration.getAccountCount();
                for (; i < len; i++) {
                    XML tree = Instance.Registration.getAccount(i);

                    if (tree != null && !tree.hasAttributeWithValue("type", "gsm")) {
                        gotOne = true;
                        break;
                    }
                }

                // Example: accounts [gsm, sip] stop the loop at i=1, so account 1's id is passed.
                // If every account is gsm, or there are none, gotOne stays false and the extra is
                // null.
                intent.putExtra("ForceEditFirst", gotOne
                        ? Instance.Registration.getAccountId(i) : null);

                startActivity(intent);
            } else {
                Util.startWhitelabelAccountDialog(DialerActivity.this, false);
            }
        } else {
            Intent intent = new Intent(this.getParent(), SettingsFormActivity.class);
            intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
            intent.putExtra("CreateProvidersActivity", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeSettingsObserver in onDestroy. onSettingsChanged rebuilds the call
        // listeners.
        SoftphoneApplication.addSettingsObserver(this);
        sInstance = this;


        setContentView(R.layout.dialer);

        // The delete and add buttons are optional in layouts. They may be null here, and later
        // code checks for that before using them.
        try {
            mButtonDelete = findViewById(R.id.dial_button_delete);
            mButtonAdd = findViewById(R.id.dial_button_add);
        } catch (java.lang.ClassCastException e) {
        }

        mBackgroundLayout = findViewById(R.id.dial_layout);
        mTopBar = findViewById(R.id.dial_top_bar);
        mCrossImage = (ImageView) findViewById(R.id.dial_cross);
        mCountryLayout = (LinearLayout) findViewById(R.id.dial_country_layout);
        mFlagImage = (ImageView) findViewById(R.id.dial_flag);
        mCountryText = (TextView) findViewById(R.id.dial_country);
        mAccountText = (TextView) findViewById(R.id.account);
        mBalanceText = (TextView) findViewById(R.id.balance);

        mButtonCall = findViewById(R.id.dial_button_call);
        mButtonCallGsm = findViewById(R.id.dial_button_gsm);

        mButtonVoiceMail = findViewById(R.id.dial_button_vm);
        mTextDial = (TextWithSwKeyboardLayout) findViewById(R.id.dial_text);
        // On each edit: runs the subclass hook, updates the country flag and the cross (an empty
        // value hides the cross), and passes the new text to account management.
        mTextDial.setChangeListener(new TextWithSwKeyboardLayout.ChangeInterface() {
            @Override
            public void changed(boolean dataChanged, String value, String rawValue) {
                onTextChanged(dataChanged, value, rawValue);
                updateCrossAndFlag(rawValue, value.length() == 0);
                Settings.accountManagement.dialerTextChanged(value);
            }
        });
        // Order matters: the saved number is loaded first, and a non-empty number passed in the
        // launching intent then replaces it.
        loadCurrentNumber();
        //if the dialer was started with the number request.
        final String number = this.getIntent().getStringExtra("INTENT_EXTRA_CALL_NUMBER");
        if (!TextUtils.isEmpty(number)) {
            mTextDial.setText(number);
        }

        // On key-down, any character with code 32 or above is appended and the event consumed.
        // Keys whose unicode char is a control code, or 0 as for non-character keys such as back,
        // return false so the system still handles them.
        Util.setOnKeyListenerToAll(mBackgroundLayout, new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final boolean result;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char pressedKey = (char)event.getUnicodeChar();
                    if (pressedKey >= 32) {
                        mTextDial.addChar(pressedKey);
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
                return result;
            }
        }, mTextDial.getEditText());

        mButton0 = findViewById(R.id.dial_button_0);
        mButton1 = findViewById(R.id.dial_button_1);
        mButton2 = findViewById(R.id.dial_button_2);
        mButton3 = findViewById(R.id.dial_button_3);
        mButton4 = findViewById(R.id.dial_button_4);
        mButton5 = findViewById(R.id.dial_button_5);
        mButton6 = findViewById(R.id.dial_button_6);
        mButton7 = findViewById(R.id.dial_button_7);
        mButton8 = findViewById(R.id.dial_button_8);
        mButton9 = findViewById(R.id.dial_button_9);
        mButtonAsta = findViewById(R.id.dial_button_asta);
        mButtonHash = findViewById(R.id.dial_button_hash);

        if (mButtonVoiceMail != null) {
            mButtonVoiceMail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    callVoiceMail();
                }
            });
        }

        // With native contacts removed, opens the quick dial editor with the current number in the
        // first free slot, and onActivityResult stores the result. Otherwise it asks the system
        // contacts app to insert the number, and shows a toast if no app can handle that.
        if (mButtonAdd != null) {
            mButtonAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = mTextDial.getText();
                    if (Settings.removeNativeContacts) {
                        Intent intent = new Intent(DialerActivity.this, Settings.quickDialEditActivity);
                        // the free slot that onActivityResult saves the entry in, where the editor
                        // also saves its photo
                        QuickDialItem qitem = new QuickDialItem(QuickDialUtil.getFirstFreeSlot(QuickDialUtil.load(DialerActivity.this)));
                        qitem.setCallee(new Callee(number));
                        qitem.putToIntent(intent);
                        startActivityForResult(intent, 0);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.PHONE, number));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(DialerActivity.this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        mButton0.setOnClickListener(this);
        // Long press on 0 appends '+'. Returning true consumes the gesture, so the click that
        // would add '0' does not also fire.
        mButton0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                addNumberChar('+');
                return true;
            }
        });
        // Runs the configured long-press action for key 1 if one is set. With none set it returns
        // false, so releasing the key still adds '1' through the click.
        mButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean ret = false;
                if (Settings.dialer1LongClick != null) {
                    Settings.dialer1LongClick.run();
                    ret = true;
                }
                return ret;
            }
        });

        // System click sounds are turned off because onTouch plays its own DTMF tone for each key.
        mButton0.setSoundEffectsEnabled(false);
        mButton1.setSoundEffectsEnabled(false);
        mButton2.setSoundEffectsEnabled(false);
        mButton3.setSoundEffectsEnabled(false);
        mButton4.setSoundEffectsEnabled(false);
        mButton5.setSoundEffectsEnabled(false);
        mButton6.setSoundEffectsEnabled(false);
        mButton7.setSoundEffectsEnabled(false);
        mButton8.setSoundEffectsEnabled(false);
        mButton9.setSoundEffectsEnabled(false);
        mButtonAsta.setSoundEffectsEnabled(false);
        mButtonHash.setSoundEffectsEnabled(false);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButtonAsta.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);
        // onTouch always returns false, so each key still receives its click after the tone
        // starts.
        mButton0.setOnTouchListener(this);
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButtonAsta.setOnTouchListener(this);
        mButtonHash.setOnTouchListener(this);

        // Opens the account selection dialog only when the parent is exactly the configured main
        // tab activity class. Otherwise the click does nothing.
        mSelectProviderListener = new OnClickListener() {
            public void onClick(View v) {
                if (getParent() != null && getParent().getClass().equals(Settings.getMainTabActivity())) {
                    ((MainTabActivity) getParent()).showAccountsSelectionDialog(DialerActivity.this);
                }
            }
        };
        // Created only when no listener has been set yet, so an existing one is kept.
        if (mNewProviderListener == null) {
            mNewProviderListener = new OnClickListener() {
                public void onClick(View v) {
                    onNewProviderClick();
                }
            };
        }

        // Initial GSM button visibility. onSettingsChanged applies the same rule again, and
        // onResume may show the button for gsm accounts.
        if (mButtonCallGsm != null)
            mButtonCallGsm.setVisibility(SoftphoneApplication.sAppContext.showGSMButton.get() ? View.VISIBLE : View.GONE);
        
        updateOnTouchListeners();

        // Press-and-hold delete. Up and cancel stop the repeat chain. Down starts a runnable that
        // is posted at once, so one character is removed right away, and its later delays shrink
        // by 80 ms each time.
        if (mButtonDelete != null) {
            mButtonDelete.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            consumed = true;

                            if (mDeleteRunnable != null) {
                                AndroidUtil.handler.removeCallbacks(mDeleteRunnable);
                                mDeleteRunnable = null;
                            }

                            break;
                        }

                        case MotionEvent.ACTION_DOWN: {
                            consumed = true;

                            // A down event is ignored while a repeat chain is already running or
                            // when there is nothing to delete.
                            if (mDeleteRunnable != null || mTextDial.getText().isEmpty()) {
                                return consumed;
                            }

                            mDeleteRunnable = new Runnable() {
                                int sleepTime = 500;
                                int startTimeReduce = 80;

                                @Override
                                public void run() {
                                    // Ends the chain by itself once the field is empty, and nulls
                                    // the field so a new press can start again.
                                    if (mTextDial.getText().isEmpty()) {
                                        mDeleteRunnable = null;
                                        return;
                                    }
                                    mTextDial.deleteChar();

                                    // Delays run 420, 340, 260, 180, 100 ms and then stay at 100,
                                    // because 100 - 80 = 20 would fall below the 80 ms floor.
                                    if (sleepTime - startTimeReduce >= MIN_DELETE_REPEAT_TIME)
                                        sleepTime -= startTimeReduce;
                                    AndroidUtil.handler.postDelayed(this, sleepTime);
                                }
                            };

                            AndroidUtil.handler.post(mDeleteRunnable);
                            break;
                        }

                        default: {
                            consumed = false;
                        }
                    }

                    return consumed;
                }
            });
        }

        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCrossClick();
            }
        });

        mTextDial.requestFocus();

        // The country popup shows on finger down and is removed on finger up. removeDialog
        // discards it, so each press rebuilds it from the current number.
        mCountryLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showDialog(DIALOG_COUNTRY_INFO);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    removeDialog(DIALOG_COUNTRY_INFO);
                }
                return true;
            }
        });

    }

    /**
     * Sets the country text height to a third of 72% of 16% of the app height. For example, a
     * height of 1000 gives h=160, available=115.2 and a height of 38. The layout params object is
     * changed in place.
     */
    @Override
    protected void onStart() {
        super.onStart();
        double h = Util.getApplicationHeight() * 0.16;
        double available = 0.72 * h;
        int min = (int) (available / 3);
        ViewGroup.LayoutParams layoutParams = mCountryText.getLayoutParams();
        layoutParams.height = min;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Call error dialogs are tried first. Only ids that helper does not handle reach the
        // switch below.
        Dialog dlg = Util.createCallErrorDialog(id, this);
        if (dlg != null)
            return dlg;

        switch (id) {

            case DIALOG_COUNTRY_INFO:
                Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout =
                        inflater.inflate(R.layout.dialog_country_information,
                                null);


                TextView country = (TextView) layout.findViewById(R.id.country_name);
                // Popup sizing uses the screen width. For example, SCREEN_WIDTH 720 gives width
                // 576, side padding 57, maxHeightTheme 72, vertical padding 7 and a target text
                // size of 58.
                int width = (int) (SCREEN_WIDTH * 0.8);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                country.setLayoutParams(layoutParams);

                int maxHeightTheme = (int) (SCREEN_WIDTH * 0.1);
                int maxWidth = width / 10;
                int pad = maxHeightTheme / 10;
                country.setPadding(maxWidth, pad, maxWidth, pad);

                String number = mTextDial.getText();
                // The country title comes from the area that Callee derives from the number
                // currently typed.
                Callee callee = new Callee(number);
                country.setText(callee.getArea().title);
                int textSize = maxHeightTheme - pad * 2;
                TextUtil.adjustTextViewFontSize(country, country.getText().toString(), textSize);
                dialog.setContentView(layout);
                return dialog;
        }

        return null;
    }

    /**
     * Gets the voicemail number from the default account's voiceMailNumber child. A missing
     * default account is thrown as an exception on purpose, and that path is only logged. If no
     * number is found, the account field of the voicemail record is used. With still no number,
     * the parent shows its voicemail-failed dialog. Otherwise the number is dialed with AutoCall
     * on the default account.
     */
    private void callVoiceMail() {
        String vmNumber = null;
        String defaultAccountId = null;
        try {
            defaultAccountId = Instance.Registration.getDefaultAccount();

            if (TextUtils.isEmpty(defaultAccountId)) {
                throw new Exception("empty account");
            }

            vmNumber = Instance.Registration.findAccount(defaultAccountId).getChildValue(
                    "voiceMailNumber");
        } catch (Exception e) {
            JNI.log2("Voice mail " + e.toString());
        }

        if (TextUtils.isEmpty(vmNumber)) {
            Voicemail.Record vm = Instance.Registration.getVoicemail(defaultAccountId);

            if (vm != null)
                vmNumber = vm.account;
        }

        if (!TextUtils.isEmpty(vmNumber))
            SoftphoneApplication.sInstance.dial(
                    this, QuickdialCallEntry.createFromNumber(vmNumber), Action.AutoCall, defaultAccountId);
        else
            getParent().showDialog(MainTabActivity.DIALOG_VOICEMAIL_FAILED);

    }


    /**
     * Resolves the default account. An account whose disabled attribute is "1" is treated as none,
     * and no account gives state None. The result updates this screen, and when forward is true it
     * also updates the application. Returns the account id used, or null.
     */
    private String changeRegistrationGui(boolean forward) {
        String defAccount = Instance.Registration.getDefaultAccount();
        XML accountTree = defAccount == null ? null : Instance.Registration.findAccount(defAccount);

        if (accountTree != null) {
            String disabled = accountTree.getAttribute("disabled");
            if (disabled != null && disabled.equals("1")) {
                accountTree = null;
                defAccount = null;
            }
        }

        RegistrationState regState = RegistrationState.None;
        if (defAccount != null)
            regState = Softphone.getRegistrationState(defAccount);

        onRegistrationStateChanged(defAccount, accountTree, regState);

        if (forward) {
            SoftphoneApplication.sInstance.onRegistrationStateChanged(defAccount, accountTree, regState);
        }

        return defAccount;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing true also pushes the current registration state to the application. onBalance
        // passes false and refreshes only this screen.
        final String defAccount = changeRegistrationGui(true);

        // Paired with the null registrations in onPause, so callbacks reach this screen only while
        // it is in the foreground.
        Softphone.setRegistrationListener(this);
        Softphone.setBalanceListener(this);

        // Voicemail badge and listener are set up only when voicemail checking is enabled and a
        // usable default account exists.
        if (SoftphoneApplication.sAppContext.checkForVoiceMail.get()) {
            if (defAccount != null) {
                setupVoicemailButtonForAccount(defAccount);
                SoftphoneApplication.sInstance.setVoicemailListener(this);
            }
        }

        XML accountTree = defAccount == null ? null : Instance.Registration.findAccount(defAccount);
        if (accountTree != null) {
            String type = Util.getAccountType(accountTree);

            // A gsm account shows the GSM button and hides the SIP call button. Other accounts
            // show the SIP button when their state allows outgoing calls, or when the device can
            // place cellular calls and the account is ready for call-through.
            if (type != null && type.equals("gsm")) {
                mButtonCallGsm.setVisibility(View.VISIBLE);
                setCallButtonVisibility(false);
            } else {
                boolean canCallGsm = canCallOutInState(Instance.Registration.getRegistrationState(defAccount));

                if (!canCallGsm) {
                    canCallGsm =
                            CellularCapabilities.canPlaceCalls(this)
                                    && Instance.Registration.accountReadyForCallThrough(defAccount);
                }

                setCallButtonVisibility(defAccount != null && canCallGsm);
            }
        }

        updateExtraButton();

        // Created only once per resume cycle, at the configured keypad volume on the DTMF stream.
        if (Settings.dialingDTMFNative && mToneGenerator == null)
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
                    SoftphoneApplication.sAppContext.keypadVolume.get());

        mTextDial.refresh();

        // With no network for calls, the SIP button stays visible only if an account exists, the
        // device can place cellular calls, and the account is ready for call-through.
        if (!Softphone.hasNetworkForCalls()) {
            boolean hasGSMAndGSMAccount = 
                    defAccount == null
                            || !CellularCapabilities.canPlaceCalls(this)
                                    || !Instance.Registration.accountReadyForCallThrough(defAccount)
                    ? false : true;

            setCallButtonVisibility(hasGSMAndGSMAccount);
        }
    }

    /**
     * Refreshes the dialer state whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Runs the whole onResume again, including the listener registration and the button
            // visibility rules.
            onResume();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Maps the twelve keypad views, the only ones registered for this listener, to their
     * characters. Any other view would append '?'.
     */
    @Override
    public void onClick(View v) {
        char pressedKey = '?';
        if (v == mButton0)
            pressedKey = '0';
        else if (v == mButton1)
            pressedKey = '1';
        else if (v == mButton2)
            pressedKey = '2';
        else if (v == mButton3)
            pressedKey = '3';
        else if (v == mButton4)
            pressedKey = '4';
        else if (v == mButton5)
            pressedKey = '5';
        else if (v == mButton6)
            pressedKey = '6';
        else if (v == mButton7)
            pressedKey = '7';
        else if (v == mButton8)
            pressedKey = '8';
        else if (v == mButton9)
            pressedKey = '9';
        else if (v == mButtonAsta)
            pressedKey = '*';
        else if (v == mButtonHash)
            pressedKey = '#';
        addNumberChar(pressedKey);
    }

    /**
     * Down starts a tone and up stops it. Native mode uses ToneGenerator tone constants, and
     * engine mode passes the key's ASCII code as a byte. Tones start only when key tones are
     * enabled, but the stop on up runs regardless. Returns false so the click still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (Settings.dialingDTMFNative) {
                if (mToneGenerator != null)
                    mToneGenerator.stopTone();
            } else {
                Instance.Audio.dtmfOff();
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int pressedKey = -1;
            if (v == mButton0)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_0 : '0';
            else if (v == mButton1)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_1 : '1';
            else if (v == mButton2)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_2 : '2';
            else if (v == mButton3)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_3 : '3';
            else if (v == mButton4)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_4 : '4';
            else if (v == mButton5)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_5 : '5';
            else if (v == mButton6)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_6 : '6';
            else if (v == mButton7)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_7 : '7';
            else if (v == mButton8)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_8 : '8';
            else if (v == mButton9)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_9 : '9';
            else if (v == mButtonAsta)
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_S : '*';
            else if (v == mButtonHash) {
                // '*' maps to TONE_DTMF_S and '#' maps to TONE_DTMF_P.
                pressedKey = Settings.dialingDTMFNative ? ToneGenerator.TONE_DTMF_P : '#';
            }

            if (pressedKey != -1 && SoftphoneApplication.sAppContext.keyTones.get()) {
                if (Settings.dialingDTMFNative) {
                    if (mToneGenerator != null)
                        mToneGenerator.startTone(pressedKey);

                } else
                    Instance.Audio.dtmfOn((byte) pressedKey, false);
            }
        }

        return false;
    }

    /**
     * Passes the extra button and the delete button to account management, which adapts the extra
     * button. Either one may be missing from the layout.
     */
    public void updateExtraButton() {
        View extraButton = findViewById(R.id.dial_button_extra);
        View otherButton = findViewById(R.id.dial_button_delete);
        Settings.accountManagement.adaptImageButton(extraButton, otherButton);
    }

    /**
     * Hook for subclasses. The default shows the title and the state text joined together, for
     * example "Work - <state label>".
     */
    protected void fillAccountRegistrationText(String account, String registrationState, XML tree) {
        mAccountText.setText(account + registrationState);
    }

    /**
     * Affects only the SIP call button. The GSM button's visibility is set elsewhere.
     */
    protected void setCallButtonVisibility(boolean visible) {
        if (mButtonCall != null)
            mButtonCall.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRegistrationStateChanged(String accountId, XML node, RegistrationState regState) {
        // Casts the parent to MainTabActivity, so this callback relies on being hosted by that
        // activity. An open account selection dialog is refreshed with the enabled accounts.
        final AccountsSelectionDialog selectionDialog =
                ((MainTabActivity) getParent()).mAccountsSelectionDialog;

        if (selectionDialog != null)
            selectionDialog.fillEnabledAccounts((MainTabActivity) getParent());

        mRegistrationState = regState;

        if (node == null)
            mRegistrationState = RegistrationState.None;

        if (mButtonCall != null) {
            // Only the None and Unauthorized states block SIP calling. In those states the button
            // stays visible only if a cellular call-through is possible. The colour change is
            // wrapped in a try because the button need not be a TextView.
            if (canCallOutInState(mRegistrationState)) {
                setCallButtonVisibility(true);
                if (Settings.changeCallButtonTextColor)
                    try {
                        ((TextView) mButtonCall).setTextColor(getResources().getColor(
                                R.color.dialer_call_text_active));
                    } catch (java.lang.ClassCastException e) {
                    }
            } else {
                boolean canCallGsm =
                        accountId != null && CellularCapabilities.canPlaceCalls(this)
                                && Instance.Registration.accountReadyForCallThrough(accountId);
                setCallButtonVisibility(canCallGsm);

                if (Settings.changeCallButtonTextColor)
                    try {
                        ((TextView) mButtonCall).setTextColor(getResources().getColor(
                                R.color.dialer_call_text_inactive));
                    } catch (java.lang.ClassCastException e) {
                    }
            }
        }

        // Top bar click depends on the number of enabled accounts. With none it opens the new
        // provider flow, with one there is no click action, and with more than one it opens the
        // account selection dialog.
        if (Settings.clickableDialerTopBar) {
            int numEnAccounts = Instance.Registration.getEnabledAccounts().length;
            mTopBar.setOnClickListener(numEnAccounts > 0 ? (numEnAccounts > 1
                    ? mSelectProviderListener : null) : mNewProviderListener);
        }

        String regStateString = null;
        String accountTitle = null;
        String balance = null;
        // Label rules: with no node or state None, the title is the None state label and no state
        // text is added. Otherwise the title comes from the title child (empty if missing), and
        // the state label follows after " - ", or stands alone when the title is empty.
        if (node == null) {
            accountTitle = Softphone.getRegistrationStateLabel(node, RegistrationState.None).toString();
        } else {
            String stateLabel = Softphone.getRegistrationStateLabel(node, regState).toString();
            if (regState == RegistrationState.None) {
                accountTitle = stateLabel;
            } else {
                accountTitle = "";

                XML titleChild = node.getChild("title");
                if (titleChild != null)
                    accountTitle = titleChild.getValue();

                if (regState == RegistrationState.Registered
                        || regState == RegistrationState.NotRegistered) {
                    // A balance is fetched only for the Registered or NotRegistered states and
                    // only when balances are enabled. In every other case it stays null.
                    if (Settings.addBalance) {
                        balance = Settings.accountManagement.getBalance(accountId);
                    }
                }
                regStateString = stateLabel;
            }
        }

        String regStateText;
        if (regStateString != null) {
            if (!accountTitle.equals(""))
                regStateText = " - " + regStateString;
            else
                regStateText = regStateString;
        } else {
            regStateText = "";
        }

        // When forwarding is enabled globally, or the account has a non-empty forwardingNumber,
        // and the state is Registered or PushHandshake, the state text becomes " - " plus the
        // Forwarding label, even when the title is empty.
        XML child = node == null ? null : node.getChild("forwardingNumber");
        if ((SoftphoneApplication.sAppContext.forwardingEnabled.get()
                || child != null && child.getValue().length() > 0)
                && (regState.equals(RegistrationState.Registered)
                        || regState.equals(RegistrationState.PushHandshake))) {
            regStateText =
                    " - "
                            + Softphone.getRegistrationStateLabel(node,
                                    RegistrationState.Forwarding).toString();
        }

        if (mAccountText != null) {
            fillAccountRegistrationText(accountTitle, regStateText, node);
        }

        // A null balance clears any previously shown balance.
        if (mBalanceText != null)
            mBalanceText.setText(balance);
    }

    /**
     * Returns false only for None and Unauthorized, and true for every other registration state.
     */
    public boolean canCallOutInState(RegistrationState registrationState) {
        boolean res = false;
        switch (registrationState) {
            case None:
            case Unauthorized:
                res = false;
                break;
            default:
                res = true;
                break;
        }
        return res;
    }

    /**
     * The number comes from the account's voiceMailNumber and falls back to the voicemail record's
     * account. The button is hidden when there is no number, or when no messages are waiting and
     * the button is not set to always show. For example, 3 new messages show the button with the
     * badge "3". With always-visible on and 0 messages, the button shows but the badge is hidden.
     */
    private void setupVoicemailButtonForAccount(final String account) {
        if (mButtonVoiceMail != null) {
            boolean hasMessage = false;
            int newMessages = 0;
            String number =
                    Instance.Registration.findAccount(account).getChildValue(
                            "voiceMailNumber");

            if (account != null) {
                Voicemail.Record record = Instance.Registration.getVoicemail(account);
                if (record != null) {
                    if (TextUtils.isEmpty(number))
                        number = record.account;

                    hasMessage = record.newMessages > 0;
                    newMessages = record.newMessages;
                }
            }

            if ((!SoftphoneApplication.sAppContext.voiceMailButtonAlwaysVisible.get() && !hasMessage)
                    || TextUtils.isEmpty(number)) {
                ((TextView) findViewById(R.id.new_voice_messages)).setText("");
                mButtonVoiceMail.setVisibility(View.GONE);
            } else {
                BadgeView newVoiceCounter = (BadgeView) findViewById(R.id.new_voice_messages);
                newVoiceCounter.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
                newVoiceCounter.setText(Integer.toString(newMessages));
                mButtonVoiceMail.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the badge only when the notification is for the current default account.
     */
    @Override
    public void onVoicemail(final String account) {
        String currentAccount = Instance.Registration.getDefaultAccount();
        if (account.equals(currentAccount))
            setupVoicemailButtonForAccount(account);
    }

    /**
     * Hook for subclasses. The default applies the given params to the country layout.
     */
    protected void updateDeleteButton(LinearLayout.LayoutParams params) {
        mCountryLayout.setLayoutParams(params);
    }

    /**
     * rawValue is either "title|asset-path", which loads the flag from that asset, or a key into
     * the flag images. The country block shows only when the globe setting is on and the field is
     * not being edited.
     */
    protected void updateCrossAndFlag(String rawValue, boolean dataEmpty) {
        if (rawValue != null
                && SoftphoneApplication.sAppContext.globe.get() && !mTextDial.isEditing()) {
            String countryTitle = rawValue;

            Drawable flag = null;
            int pos = rawValue.indexOf('|');
            if (pos != -1) {
                countryTitle = rawValue.substring(0, pos);
                String uri = rawValue.substring(pos + 1);
                flag = new URL("asset:" + uri).asDrawable();
            } else {
                flag = Assets.Images.Flags.get(rawValue).asDrawable();
            }

            mCountryText.setText(countryTitle);
            if (flag != null) {
                mFlagImage.setVisibility(View.VISIBLE);
                mFlagImage.setImageDrawable(flag);
            } else {
                mFlagImage.setVisibility(View.INVISIBLE);
            }

            mCountryLayout.setVisibility(View.VISIBLE);
        } else {
            mCountryLayout.setVisibility(View.INVISIBLE);
        }

        if (Settings.hideDeleteCross) {
            mCrossImage.setVisibility(View.GONE);
        } else {
            // An empty field makes the cross INVISIBLE, which keeps its space. When text first
            // appears, the country layout is resized to a width equal to the cross's height and
            // full height, then the cross is shown.
            if (dataEmpty) {
                if (mCrossImage.getVisibility() == View.VISIBLE) {
                    mCrossImage.setVisibility(View.INVISIBLE);
                }
            } else if (mCrossImage.getVisibility() != View.VISIBLE) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(mCrossImage.getHeight(),
                                LinearLayout.LayoutParams.FILL_PARENT);
                updateDeleteButton(params);
                mCountryLayout.setLayoutParams(params);
                mCrossImage.setVisibility(View.VISIBLE);
            }
        }

        // With the backspace placed right of the number, delete is shown only while there is text.
        // This path assumes the delete button exists.
        if (Settings.backspaceRightofNumber) {
            mButtonDelete.setVisibility(dataEmpty ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Appends the character, then checks for a special code only when '#' was typed. A recognised
     * code clears the field so it is never dialed.
     */
    private void addNumberChar(char pressedKey) {
        JNI.trafficLog("Dorvezo dialing, char '" + pressedKey + "'\n");

        mTextDial.addChar(pressedKey);

        if (pressedKey == '#' && handleSpecialNumber(mTextDial.getText())) {
            AndroidUtil.log("Special Code", mTextDial.getText());
            mTextDial.setText("");
        }
    }

    /**
     * A code needs more than 3 characters, a "*#" prefix and a "#" suffix. For example, "*#06#"
     * gives the code "06" and shows the device IMEI and the unique id, while "*##" has length 3
     * and is rejected. Each of the other recognised codes toggles logging or opens a
     * PrefKeyDialog. Unknown codes return false, so the text stays in the field.
     */
    private boolean handleSpecialNumber(String number) {
        boolean result = true;

        if (number.length() > 3 && number.startsWith("*#") && number.endsWith("#")) {
            String code = number.substring(2, number.length() - 1);

            if (code.equals("06")) {

                String imei = AndroidUtil.getImei();
                StringBuilder imeiMessage = new StringBuilder()
                        .append(String.format(AndroidUtil.getResourceString(R.string.imei),
                                imei == null ? AndroidUtil.getResourceString(R.string.imei_none) : imei))
                        .append("\n")
                        .append(String.format(AndroidUtil.getResourceString(R.string.unique_id), Instance.System
                                .getUniqueId()));
                showSpecialCodeDialog(imeiMessage.toString());
            } else if (code.equals("5644464")) {
                boolean enabled = !Instance.Log.isEnabled();
                Instance.Log.setEnabled(enabled);
                showSpecialCodeDialog(enabled ? R.string.logging_enabled : R.string.logging_disabled);
            } else if (code.equals("2226868")) {
                String account = Instance.Registration.getDefaultAccount();
                // This code needs a default account. Without one, a toast is shown instead of the
                // dialog.
                if (account == null) {
                    AndroidUtil.toast(R.string.no_active_account, false);
                } else {
                    new PrefKeyDialog(this, account).show();
                }
            } else if (code.equals("7733539")) {
                new PrefKeyDialog(this, null).show();
            } else
                result = false;
        } else
            result = false;

        return result;
    }

    /**
     * Looks up the string resource and shows it through the String overload.
     */
    public void showSpecialCodeDialog(int stringRes) {
        showSpecialCodeDialog(AndroidUtil.getResourceString(stringRes));
    }

    /**
     * Info dialog with only an OK button. The button text size is adjusted after show, once the
     * dialog's views exist.
     */
    public void showSpecialCodeDialog(String content) {
        AlertDialog dialog =
                Util.createAlertDialog(this, null, content, null, null, R.string.ok, null);

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.show();
        TextUtil.updateTextSizeButton(dialog);
    }

    /**
     * Undoes what onResume set up. It also cancels a running delete repeat and turns engine DTMF
     * off, so no tone or deletion continues after the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Softphone.setRegistrationListener(null);
        Softphone.setBalanceListener(null);
        SoftphoneApplication.sInstance.setVoicemailListener(null);

        if (mDeleteRunnable != null) {
            AndroidUtil.handler.removeCallbacks(mDeleteRunnable);
            mDeleteRunnable = null;
        }

        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }

        Instance.Audio.dtmfOff();
    }

    @Override
    protected void onDestroy() {
        // The number is saved first, so loadCurrentNumber restores it when the activity is next
        // created.
        saveCurrentNumber(mTextDial.getText());
        SoftphoneApplication.removeSettingsObserver(this);
        if (sInstance == this)
            sInstance = null;
        super.onDestroy();
    }

    /**
     * The menu is cleared and inflated again each time. The switch-accounts item is visible only
     * with more than one enabled account.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialer_menu, menu);

        if (Instance.Registration.getEnabledAccounts().length > 1) {
            menu.findItem(R.id.menu_switch_accounts).setVisible(true);
        } else {
            menu.findItem(R.id.menu_switch_accounts).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When exit confirmation is enabled, the app terminates and the parent finishes only from the
     * dialog's exit button. Otherwise both happen at once.
     */
    private void onMenuExit() {
        if (SoftphoneApplication.sAppContext.confirmExit.get()) {
            AlertDialog dialog =
                    Util.createAlertDialog(this, R.string.really_exit, R.string.exit_warning,
                            Settings.exitCancelResource, null, R.string.exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Util.terminate();
                                    getParent().finish();
                                }
                            });
            dialog.show();
            TextUtil.updateTextSizeButton(dialog);
        } else {
            Util.terminate();
            getParent().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean res = false;
        if (id == R.id.menu_dialer_exit) {

            onMenuExit();
            res = true;

        } else if (id == R.id.menu_dialer_hide) {

            // Hide finishes the hosting parent without calling Util.terminate, unlike exit.
            getParent().finish();

            res = true;

        } else if (id == R.id.menu_settings) {
            startSettingsFromPlist();
            res = true;
        } else if (id == R.id.menu_switch_accounts) {
            if (getParent() != null && getParent() instanceof MainTabActivity) {
                ((MainTabActivity) getParent()).showAccountsSelectionDialog(this);
            }
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Refreshes the account line and balance on this screen only, without forwarding the state to
     * the application.
     */
    @Override
    public void onBalance(String accountId) {
        changeRegistrationGui(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Hands every result to QuickDialUtil, which saves the quick dial entry started by the add
        // button. The request code is not checked.
        QuickDialUtil.saveInOnActivityResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the call button listeners so changed dial actions apply, and reapplies the GSM
     * button visibility setting.
     */
    @Override
    public void onSettingsChanged() {
        updateOnTouchListeners();

        if (mButtonCallGsm != null)
            mButtonCallGsm.setVisibility(SoftphoneApplication.sAppContext.showGSMButton.get() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getName() {
        return "Keypad";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same dialing as the SIP listener, including the recall of the last number when the field is
     * empty. Tap, long press and double tap each map both the "" key and the "gsm" key to the
     * matching GSM action setting.
     */
    private final class GsmButtonTouchListener extends SipButtonTouchListener {
        @Override
        protected Call.History.Record getHistoryRecord(View x) {
            return super.getHistoryRecord(x);
        }

        @Override
        protected DialActionSet dialActionSetForSingleTap() {
            DialActionSet das = new DialActionSet();
            das.put("", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
            das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
            return das;
        }

        @Override
        protected DialActionSet dialActionSetForLongPress() {
            DialActionSet das = new DialActionSet();
            das.put("", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get()));
            das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get()));
            return das;
        }

        @Override
        protected DialActionSet dialActionSetForDoubleTap() {
            DialActionSet das = new DialActionSet();
            das.put("", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get()));
            das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get()));
            return das;
        }
    }

    /**
     * Dials the field's text. Each gesture on an empty field loads the last dialed number instead
     * of dialing, so the first press fills the field and a second press places the call.
     */
    private class SipButtonTouchListener extends DialOnTouchListener {

        public SipButtonTouchListener() {
            super(DialerActivity.this);
        }

        @Override
        protected Call.History.Record getHistoryRecord(View x) {
            final String number = mTextDial.getText();
            // Throws on an empty field. The gesture overrides below refill an empty field before
            // the superclass can dial.
            if (TextUtils.isEmpty(number)) {
                throw new RuntimeException("Dialing empty string");
            }
            return QuickdialCallEntry.createFromNumber(number);
        }

        /**
         * Returns true when it refilled an empty field, which tells the caller to skip dialing for
         * this gesture.
         */
        private boolean recallNumberIfEmpty() {
            final String number = mTextDial.getText();
            if (TextUtils.isEmpty(number)) {
                loadLastCalledNumber();
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onTap(View v) {
            if (!recallNumberIfEmpty()) {
                super.onTap(v);
            }
        }

        @Override
        protected void onDoubleTap(View v) {
            if (!recallNumberIfEmpty()) {
                super.onDoubleTap(v);
            }
        }

        @Override
        protected void onLongPress(View v) {
            if (!recallNumberIfEmpty()) {
                super.onLongPress(v);
            }
        }
    }

    /**
     * Does nothing when the dial field has not been bound yet.
     */
    public void clearPhoneNumberOnDial() {
        if (mTextDial != null)
            mTextDial.setText("");
    }

    /**
     * A long press on back asks maybeExitApp to exit, and returning true marks the press as
     * handled.
     */
    @Override
    protected boolean onBackLongPressed() {
        maybeExitApp();
        return true;
    }
}
