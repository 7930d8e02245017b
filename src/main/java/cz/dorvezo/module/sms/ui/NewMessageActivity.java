/*
 * Lets the user compose a text message: recipients are collected as bubbles in an address bar from
 * typed text, contact autocomplete suggestions or the system contact picker, and the body is typed
 * into a length-limited field. Each bubble appended to mAddressBarContainer has a matching entry
 * at the same position in mListRecipients, offset by two container children that the code treats
 * as coming before the bubbles. Sending passes the text, recipients and chosen account to
 * ListMessageActivity. A context menu forced open on a view, switched by a Boolean tag on that
 * view, either picks the account or offers to save or discard a draft on back. A saved draft is
 * reloaded once, on the next start without a recipient extra.
 */
package cz.dorvezo.module.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.XML;
import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity to compose a new message.
 */
public class NewMessageActivity extends SoftphoneActivity {

    /**
     * The draft options use negative ids so they can never equal an account item id, which runs
     * from 0 to the number of enabled accounts minus one.
     */
    private static final int MENU_OPTION_DELETE_DRAFT = -1;
    private static final int MENU_OPTION_SAVE_DRAFT = -2;
    /**
     * The single key under which the draft is loaded, saved and cleared, so only one draft exists
     * at a time.
     */
    private static final String DRAFT_KEY = "DRAFT";

    /**
     * Public extra key for text that should prefill the message body, read in initTextField.
     */
    public static final String INTENT_EXTRA_NEW_MESSAGE_TEXT = "INTENT_EXTRA_NEW_MESSAGE_TEXT";

    /**
     * Filled once in onCreate. Its order matters because the account menu uses each list index as
     * the item id, and onContextItemSelected maps the id back through this list.
     */
    private List<String> mEnabledMessageAccountIds = null; // IDs of the
    // accounts enabled for
    // text message.

    private EditText mAddressInput;
    /**
     * Holds the recipient bubbles. Bubble position minus 2 is the matching index in
     * mListRecipients, and the delete handlers depend on that.
     */
    private ViewGroup mAddressBarContainer;
    private Button mAddContact;
    private Button mSendButton;
    private ListView mListContacts;
    private ContactAdapter mContactAdapter;
    private TextView mRecipientsInText;
    /**
     * Numbers (or raw typed text when no contact matches) in the same order as the bubbles. This
     * list, not the bubble labels, is what gets sent or saved as a draft.
     */
    private List<String> mListRecipients = new ArrayList<String>();

    private EditText mTextField;

    /**
     * Wires the address field so that leaving it, typing ", ", or pressing delete on an empty
     * field all act on the recipient bubbles, and the typed text drives the contact suggestions.
     */
    protected void initAddressInput() {
        mAddressInput = (EditText) findViewById(R.id.address_input);
        mAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, any leftover text is split on ", " and each piece becomes a
                // recipient. For example, "123, 456" adds two bubbles and then clears the field.
                if (!hasFocus) {
                    String address = getInputAddress();
                    if (!TextUtils.isEmpty(address)) {
                        String[] recipients = address.split(", ");
                        for (int i = 0; i < recipients.length; i++) {
                            addNumberToListRecipients(recipients[i]);
                        }
                        mAddressInput.setText("");
                    }
                } else {
                    // Posted rather than called directly, so the keyboard request runs after the
                    // focus change has finished.
                    mAddressInput.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });

        mAddressInput.requestFocus();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mAddressInput.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View view, int keycode, KeyEvent event) {
                // Delete on an empty field moves focus to the last bubble, if there is at least
                // one after the two fixed children. A second delete then removes that bubble
                // through its own key listener.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_DEL)
                        && TextUtils.isEmpty(getInputAddress())
                        && mAddressBarContainer.getChildCount() > 2) {
                    mAddressBarContainer.getChildAt(mAddressBarContainer.getChildCount() - 1)
                            .requestFocus();
                }
                // Returning false leaves the delete key unconsumed, so the field still handles it
                // normally.
                return false;
            }
        });

        // tracking of the address input
        mAddressInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // A ", " ends an entry. Everything before the last one becomes a single recipient:
                // "123, " gives index 3 and adds "123".
                int index = s.toString().lastIndexOf(", ");
                if (index == -1) {
                    // Text with no separator only refreshes the suggestion list through
                    // ContactAdapter.runQueryOnBackgroundThread.
                    mContactAdapter.getFilter().filter(s);
                } else {
                    String number = s.toString().substring(0, index);
                    if (!TextUtils.isEmpty(number)) {
                        addNumberToListRecipients(number);
                    }
                    // Clearing the field runs this watcher again with empty text. That filters
                    // with an empty constraint, which empties the suggestions.
                    mAddressInput.setText("");
                }
            }
        });
    }

    /**
     * Runs before the draft is restored in onCreate, so a draft's text replaces any text passed in
     * the intent.
     */
    protected void initTextField() {

        mTextField = (EditText) findViewById(R.id.sms_text_field);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Prefill the text passed in the intent, if any.
            String sharedText = extras.getString(INTENT_EXTRA_NEW_MESSAGE_TEXT);
            if (sharedText != null)
                mTextField.setText(sharedText);
        }

        // Caps the body at SMSUtil.MAX_CHAR_A_MESSAGE characters. Further input is dropped rather
        // than split into a second message.
        mTextField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(SMSUtil.MAX_CHAR_A_MESSAGE) });
        mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the body collapses the bubbles into a plain text summary. Clicking that
                // summary brings the bubbles back through showRecipientsInBubble.
                if (v.isFocused()) {
                    showRecipientsInText();
                }
            }
        });
        mTextField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

                TextView numCharsView = (TextView) findViewById(R.id.sms_num_chars);
                // The counter always shows a fixed /160 total, and it is visible only once the
                // body wraps past one line.
                numCharsView.setText(s.length() + "/160");
                numCharsView.setVisibility(mTextField.getLineCount() > 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds the screen. It looks up views, loads the enabled accounts, wires the inputs and
     * buttons, and then either takes a recipient from the intent or restores the saved draft.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.new_message, null);
        setContentView(contentView);
        TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

        mAddressBarContainer = (CustomizeLayout) findViewById(R.id.addressBar_container);
        mAddContact = (Button) findViewById(R.id.add_contact);
        mSendButton = (Button) findViewById(R.id.send_sms);
        mListContacts = (ListView) findViewById(R.id.list_contacts);
        mRecipientsInText = (TextView) findViewById(R.id.address_text);

        // Starts with no cursor. Cursors arrive only through filtering when the address text
        // changes.
        mContactAdapter = new ContactAdapter(this, null);

        // to get a list of accountId that are enabled
        mEnabledMessageAccountIds = getEnabledMessageAccountIds();

        // Both init methods need mContactAdapter and the views found above, so they must run after
        // them.
        initAddressInput();
        initTextField();

        // show the recepients in the addresses text
        mRecipientsInText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showRecipientsInBubble();
            }
        });

        // autocomplete contacts
        mListContacts.setAdapter(mContactAdapter);
        mListContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The number is read from the row's view rather than from the cursor, so the value
            // shown is the value added.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView number = (TextView) v.findViewById(R.id.number);
                addNumberToListRecipients(number.getText().toString());
                mAddressInput.setText("");
                mAddressInput.requestFocus();
            }
        });

        mAddContact.setOnClickListener(new View.OnClickListener() {

            // Text in the field is added as a recipient. An empty field opens the system contact
            // picker instead, whose result arrives in onActivityResult.
            public void onClick(View v) {
                String address = getInputAddress();
                if (!TextUtils.isEmpty(address)) {
                    addNumberToListRecipients(address);
                    mAddressInput.setText("");
                } else {
                    Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    startActivityForResult(i, 1);
                }
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String address = getInputAddress();
                // Checks run in order: no recipient at all, then an empty body, then no messaging
                // account. Each failure shows a toast and sends nothing.
                if (mListRecipients.isEmpty() && TextUtils.isEmpty(address)) {
                    Toast.makeText(getApplicationContext(), R.string.no_recipient, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (TextUtils.isEmpty(getInputMessage())) {
                        Toast.makeText(getApplicationContext(), R.string.empty_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Pending typed text is committed as a recipient before sending, so it is
                        // included in mListRecipients.
                        if (!TextUtils.isEmpty(address)) {
                            addNumberToListRecipients(address);
                            mAddressInput.setText("");
                        }
                        if (mEnabledMessageAccountIds.isEmpty()) {
                            Toast.makeText(getApplicationContext(), R.string.no_message_acc,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (mEnabledMessageAccountIds.size() > 1) {
                                // A false tag makes onCreateContextMenu build the account picker
                                // instead of the draft menu.
                                view.setTag(false);
                                openMenuContext(view);
                            } else {
                                // With exactly one account there is no menu, and the message goes
                                // straight to that account.
                                sendMessage(mEnabledMessageAccountIds.get(0));
                            }
                        }
                    }
                }
            }
        });

        // A "recipient" extra takes priority over the draft. The draft is loaded and then cleared
        // only when the extra is empty, so a restored draft is used once unless it is saved again
        // on back.
        String recipient = getIntent().getStringExtra("recipient");
        if (TextUtils.isEmpty(recipient)) {
            SMS.Message message = Instance.Messaging.loadDraftMessage(DRAFT_KEY);
            if (message != null) {
                mTextField.setText(message.getText());
                for (int i = 0; i < message.getRecipientCount(); i++)
                    addNumberToListRecipients(message.getRecipient(i).address);
            }
            Instance.Messaging.clearDraftMessage(DRAFT_KEY);
        } else {
            addNumberToListRecipients(recipient);
        }
    }

    /**
     * Method openMenuContext Force to open the contextual menu for a given view
     * 
     * @param view
     */
    private void openMenuContext(View view) {
        // Registering just long enough to open the menu keeps a long press on the view from
        // opening it later.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /*
     * Get IDs of enabled accounts that are ready for messaging
     */
    private List<String> getEnabledMessageAccountIds() {
        // Keeps only accounts that are enabled, have an id and report ready for messaging, in the
        // order getEnabledAccounts returns them.
        List<String> enabledList = new ArrayList<String>();
        int[] accountIndices = Instance.Registration.getEnabledAccounts();
        for (int i = 0; i < accountIndices.length; i++) {
            String accountId = Instance.Registration.getAccountId(accountIndices[i]);
            if (accountId != null && Instance.Registration.accountReadyForMessaging(accountId)) {
                enabledList.add(accountId);
            }
        }
        return enabledList;
    }

    /**
     * Does not send anything itself. It hands the body, the recipients from SMSUtil.createMessage
     * and the sender account id to ListMessageActivity, clears the draft, and closes this screen.
     */
    public void sendMessage(String idSender) {
        Intent intent = new Intent(this, ListMessageActivity.class);
        String messageContent = getInputMessage();
        SMS.Message message = SMSUtil.createMessage(messageContent, mListRecipients);
        intent.putExtra("recipient", message.getRecipients());
        intent.putExtra("content", messageContent);
        intent.putExtra("sender_id", idSender);
        startActivity(intent);
        Instance.Messaging.clearDraftMessage(DRAFT_KEY);
        finish();
    }

    /**
     * Both readers trim, so input made only of spaces counts as empty in every check.
     */
    private String getInputMessage() {
        return mTextField.getText().toString().trim();
    }

    private String getInputAddress() {
        return mAddressInput.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter's current suggestion cursor before the activity goes away.
        mContactAdapter.onDestroy();
        super.onDestroy();
    }

    /**
     * Method createRecipientsBubble
     * 
     * @param address
     * @return a view of recepient
     */
    private View createRecipientsBubble(String address) {
        // The bubble shows the label chosen in addNumberToListRecipients, which may be a contact
        // name, while the list stores the number.
        TextView bubbleAddress = (TextView) getLayoutInflater().inflate(R.layout.contact_bubble,
                null);
        bubbleAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        bubbleAddress.setText(address);
        bubbleAddress.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View view, int keycode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keycode == KeyEvent.KEYCODE_DEL)) {
                    if (view.isFocused()) {
                        // The bubble's index minus 2 gives its entry in mListRecipients. The entry
                        // is removed first, while the view is still in the container and the index
                        // is still valid.
                        mListRecipients.remove(mAddressBarContainer.indexOfChild(view) - 2);
                        mAddressBarContainer.removeView(view);
                    }
                    // Delete is consumed even when the bubble is not focused, so it never reaches
                    // another handler.
                    return true;
                }
                return false;
            }
        });
        bubbleAddress.setClickable(true);
        return bubbleAddress;
    }

    /**
     * Method addNumberToListRecipients
     * 
     * @param address, a destination number to add
     */
    private void addNumberToListRecipients(String address) {
        // Empty input is ignored, and text already in the list is not added twice.
        address = address.trim();
        if (!TextUtils.isEmpty(address)) {
            if (mListRecipients.contains(address)) {
                return;
            }
            // When the text has no contact name, it is treated as a name. Its number is looked up,
            // and the text itself becomes the bubble label. If that lookup also finds nothing, the
            // typed text is stored as the address unchanged.
            String name = SMSUtil.getContactName(this, address);
            if (TextUtils.isEmpty(name)) {
                address = SMSUtil.getContactNumber(this, (name = address));
                if (TextUtils.isEmpty(address)) {
                    address = name;
                }
            }
            mAddressBarContainer.addView(createRecipientsBubble(name));
            mListRecipients.add(address);
        }
    }

    /**
     * Function showRecipientsInText show the destination number in a text even
     * if there is not the focus. Click on the text area to modify the address
     */
    private void showRecipientsInText() {
        // The add button is made INVISIBLE rather than GONE, so it keeps its space in the layout.
        mAddressBarContainer.setVisibility(View.GONE);
        mAddContact.setVisibility(View.INVISIBLE);
        SMSUtil.loadAddressesAsText(this, mRecipientsInText, mListRecipients);
        mRecipientsInText.setVisibility(View.VISIBLE);
    }

    /**
     * Function showRecipientsInBubble, redirect on the add contact number
     */
    private void showRecipientsInBubble() {
        // The reverse of showRecipientsInText. Focusing the address field also brings up the
        // keyboard through its focus listener.
        mAddressBarContainer.setVisibility(View.VISIBLE);
        mAddContact.setVisibility(View.VISIBLE);
        mAddressInput.requestFocus();
        mRecipientsInText.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contact picker started from mAddContact returns here. A cancelled pick does
        // nothing beyond the superclass call.
        if (resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            Cursor cursor = this.managedQuery(contactData, SMSUtil.CONTACT_PROJECTION, null, null,
                    null);
            if (cursor.moveToFirst()) {
                String id = null;
                // If the picked URI yields several rows, the id from the last row is the one used.
                do {
                    id = cursor.getString(SMSUtil.ID_COLUMN_INDEX);
                } while (cursor.moveToNext());
                cursor = managedQuery(CommonDataKinds.Phone.CONTENT_URI,
                        SMSUtil.PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = " + id, null, null);
                // A contact with one number is added directly. With several, the user picks one
                // from a dialog. With none, nothing is added.
                if (cursor.getCount() == 1) {
                    if (cursor.moveToFirst()) {
                        addNumberToListRecipients(cursor.getString(SMSUtil.NUMBER_COLUMN_INDEX));
                    }
                } else if (cursor.getCount() > 1) {
                    final String[] numbers = new String[cursor.getCount()];
                    int i = 0;
                    // The cursor starts before the first row, so moveToNext reads every row into
                    // numbers, in query order.
                    while (cursor.moveToNext()) {
                        numbers[i++] = cursor.getString(SMSUtil.NUMBER_COLUMN_INDEX);
                    }
                    new AlertDialog.Builder(this).setCustomTitle(
                    Util.createDialogTitle(this,
                                    getString(R.string.recipient_many_numbers)))
                            .setItems(numbers, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog's item index is the same index in numbers.
                                    addNumberToListRecipients(numbers[which]);
                                }
                            }).show();
                }
            }
            // Runs when the pick succeeds, even if no number was added.
            mAddressInput.setText("");
            mAddressInput.requestFocus();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back leaves at once only when the address, the body and the recipient list are all
        // empty. Otherwise any typed address is committed, and the save-or-discard draft menu
        // opens.
        String address = getInputAddress();
        if (TextUtils.isEmpty(address) && TextUtils.isEmpty(getInputMessage())) {
            if (mListRecipients.isEmpty()) {
                super.onBackPressed();
                return;
            }
        } else {
            // Reached when either field has text. An empty address is ignored by
            // addNumberToListRecipients.
            addNumberToListRecipients(address);
            mAddressInput.setText("");
        }
        // A true tag selects the draft menu in onCreateContextMenu.
        mSendButton.setTag(true);
        openMenuContext(mSendButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {

        // The menu is rebuilt on every open, because the same callback serves both the draft menu
        // and the account menu.
        menu.clearHeader();
        menu.clear();
        Object object = view.getTag();
        if ((object != null) && object instanceof Boolean) {
            boolean isSaveDraft = (Boolean) object;
            if (isSaveDraft) {
                menu.setHeaderTitle(R.string.menu_leave_message);
                menu.add(0, MENU_OPTION_DELETE_DRAFT, 0, R.string.menu_delete_draft);
                menu.add(0, MENU_OPTION_SAVE_DRAFT, 0, R.string.menu_save_draft);
            } else {
                menu.setHeaderTitle(R.string.pick_an_account);
                // Each item id is the account's index in mEnabledMessageAccountIds. Accounts that
                // findAccount cannot resolve are skipped, which leaves gaps but keeps the ids
                // matching the list.
                for (int indexMenu = 0; indexMenu < mEnabledMessageAccountIds.size(); indexMenu++) {
                    XML account = Instance.Registration.findAccount(mEnabledMessageAccountIds
                            .get(indexMenu));
                    if (account != null) {
                        String title = account.getChildValue("title");
                        if (TextUtils.isEmpty(title)) {
                            // An account without a title still gets an item, with an empty label.
                            title = "";
                        }
                        menu.add(0, indexMenu, 0, title);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Non-negative ids are account indices from the account menu. The two negative ids come
        // from the draft menu.
        if (id >= 0 && id < mEnabledMessageAccountIds.size()) {
            sendMessage(mEnabledMessageAccountIds.get(id));
            return true;

        } else if (id == MENU_OPTION_DELETE_DRAFT || id == MENU_OPTION_SAVE_DRAFT) {
            if (id == MENU_OPTION_DELETE_DRAFT) {
                Instance.Messaging.clearDraftMessage(DRAFT_KEY);
            } else {
                // The draft stores the trimmed body and the current recipient list under
                // DRAFT_KEY, and is restored in onCreate.
                SMS.Message message = SMSUtil.createMessage(getInputMessage(), mListRecipients);
                Instance.Messaging.saveDraftMessage(DRAFT_KEY, message);
            }
            // Either draft choice closes the screen, which completes the back press.
            finish();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String getName() {
        return "SMSNewMessage";
    }

    /**
     * Supplies contact phone rows as suggestions under the address field. Each new cursor comes
     * from runQueryOnBackgroundThread as the address text is filtered.
     */
    private final class ContactAdapter extends CursorAdapter implements Filterable {

        private ContentResolver mContentResolver;

        public ContactAdapter(Context context, Cursor c) {
            super(context, c, true);
            mContentResolver = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row view stores a ViewHolder, so bindView does not look up the child views
            // again for reused rows.
            View view = getLayoutInflater().inflate(R.layout.autocomplete_contact_item, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.number = (TextView) view.findViewById(R.id.number);
            holder.photo = (ImageView) view.findViewById(R.id.photo);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();
            holder.name.setText(cursor.getString(SMSUtil.NAME_COLUMN_INDEX));

            // The photo is looked up by the row's contact id. Contacts without a photo get the
            // theme's silhouette.
            Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    cursor.getLong(SMSUtil.CONTACT_ID_COLUMN_INDEX));
            Bitmap photo = Contact.Utils.getPhoto(mContentResolver,
                    Contact.Utils.getContactUri(contactPhotoUri));
            if (photo != null) {
                holder.photo.setImageBitmap(photo);
            } else {
                holder.photo.setImageDrawable(ThemeManager.getSilhouettePhoto());
            }

            // The number set here is what the item click handler reads back from the view.
            holder.number.setText(cursor.getString(SMSUtil.NUMBER_COLUMN_INDEX));
        }

        private final class ViewHolder {

            TextView name;
            TextView number;
            ImageView photo;
        }

        public void onDestroy() {
            // Only the adapter's current cursor is closed.
            if (getCursor() != null) {
                getCursor().close();
            }
        }

        /**
         * Turns the typed address text into a cursor of PHONE_PROJECTION rows. Empty text gives an
         * empty cursor, a set filter query provider takes over, and otherwise the contact phones
         * are searched by name or number.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;
            if (TextUtils.isEmpty(constraint)) {
                constraint = null;
            }
            if (getFilterQueryProvider() != null) {
                cursor = getFilterQueryProvider().runQuery(constraint);
            } else if (constraint == null) {
                // Nothing typed: no suggestions.
                cursor = new MatrixCursor(SMSUtil.PHONE_PROJECTION);
            } else {
                final String s = constraint.toString();
                final String language = Locale.getDefault().getLanguage();
                // For these two languages the query matches only the first typed character, in
                // both cases, or the whole text inside the number. Rows are then narrowed here:
                // typing "ma" queries names like %m% or %M%, and keeps names whose upper case
                // contains "MA", or numbers containing "ma".
                if (language.equalsIgnoreCase("fr") || language.equalsIgnoreCase("ru")) {
                    // Takes the first character. This branch is reached only with a non-empty
                    // constraint, so the subsequence always exists.
                    CharSequence c = constraint.subSequence(0, 1);
                    Cursor tmp = mContentResolver.query(CommonDataKinds.Phone.CONTENT_URI,
                            SMSUtil.PHONE_PROJECTION, ContactsContract.Contacts.DISPLAY_NAME
                                    + " like ? or "
                                    + ContactsContract.Contacts.DISPLAY_NAME + " like ? or "
                                    + CommonDataKinds.Phone.NUMBER + " like ?",
                            new String[] {
                                    "%" + c.toString().toLowerCase() + "%",
                                    "%" + c.toString().toUpperCase() + "%",
                                    "%" + constraint + "%" },
                            null);
                    // The kept rows are copied by value into this cursor. addRow is positional, so
                    // the values must follow SMSUtil.PHONE_PROJECTION's column order.
                    cursor = new MatrixCursor(SMSUtil.PHONE_PROJECTION);

                    if (tmp.moveToFirst()) {
                        String name = null;
                        while (!tmp.isAfterLast()) {
                            name = tmp.getString(SMSUtil.NAME_COLUMN_INDEX);
                            // Rows whose name contains the whole typed text, ignoring case, are
                            // kept, and so are rows found by their number.
                            if (name.toUpperCase().contains(s.toUpperCase()) || tmp.getString(SMSUtil.NUMBER_COLUMN_INDEX).contains(s)) {
                                ((MatrixCursor) cursor).addRow(new String[] {
                                        tmp.getString(tmp.getColumnIndex(BaseColumns._ID)),
                                        tmp.getString(tmp.getColumnIndex(PhoneLookup.LOOKUP_KEY)),
                                        tmp.getString(tmp
                                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                                        tmp.getString(tmp
                                                .getColumnIndex(CommonDataKinds.Phone.CONTACT_ID)),
                                        tmp.getString(tmp.getColumnIndex("data3")),
                                        tmp.getString(tmp.getColumnIndex(CommonDataKinds.Phone.NUMBER)) });
                            }
                            tmp.moveToNext();
                        }
                    }
                    // Safe to close, because the returned MatrixCursor holds its own copies of the
                    // kept rows.
                    tmp.close();
                } else {
                    // Other languages rely on the provider's LIKE alone, with the typed text
                    // matched anywhere in the display name or the number.
                    cursor = mContentResolver.query(CommonDataKinds.Phone.CONTENT_URI,
                            SMSUtil.PHONE_PROJECTION, ContactsContract.Contacts.DISPLAY_NAME
                                    + " like ? or " + CommonDataKinds.Phone.NUMBER
                                    + " like ?",
                            new String[] { "%" + constraint + "%", "%" + constraint + "%" }, null);
                }
            }
            return cursor;
        }
    }

}
