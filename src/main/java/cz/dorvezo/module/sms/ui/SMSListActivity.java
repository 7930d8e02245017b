/*
 * Shows all SMS conversations, one row per conversation, using the top message of each from
 * Instance.Messaging. mFetchResult is the shared state: refreshAdapter replaces it, and the click,
 * menu and context-menu handlers resolve list positions against it. Tapping a row or choosing
 * "view thread" opens ListMessageActivity with the conversation's recipients string. Context-menu
 * items are built in onCreateContextMenu and dispatched by the same ids in onContextItemSelected.
 * Each deletion is confirmed in a dialog, then the list and the unread count are refreshed.
 */
package cz.dorvezo.module.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation list screen; rows are the top message of each conversation, and the list is rebuilt
 * on resume and, while the screen is resumed, whenever a message state changes.
 */
public class SMSListActivity extends SoftphoneListActivity implements Softphone.MessageStateListener
{
    /**
     * Options-menu ids. The context-menu ids below belong to a different menu, so MENU_CALL_NUMBER
     * sharing the value 1 with MENU_OPTION_DELETE_ALL_CONVERSATIONS causes no clash.
     */
    private static final int MENU_OPTION_NEW_MESSAGE = 0;
    private static final int MENU_OPTION_DELETE_ALL_CONVERSATIONS = 1;
    private static final int MENU_CALL_NUMBER = 1;
    private static final int MENU_VIEW_THREAD = 2;
    private static final int MENU_VIEW_CONTACT = 3;
    private static final int MENU_CREATE_CONTACT = 4;
    private static final int MENU_REMOVE_CONVERSATION = 5;

    /**
     * Replaced on every refreshAdapter call; list position i is message index i of this result,
     * because the adapter items are copied from it in order.
     */
    private SMS.FetchResult mFetchResult;
    /**
     * Only looked up and shown when Settings.useAddSmsMenu is false; otherwise "new message" is
     * offered as an options-menu item instead.
     */
    private View mViewAddItemForList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.sms_list);

        final TextView tv = (TextView)findViewById(android.R.id.empty);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        final ListView listView = getListView();
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View rowView, int position, long id)
                {
                    // Position indexes straight into mFetchResult, which holds the same order as
                    // the adapter.
                    SMS.Message m = mFetchResult.getMessage(position);

                    Intent intent = new Intent(SMSListActivity.this, ListMessageActivity.class);
                    intent.putExtra("recipient", m.getRecipients());
                    SMSListActivity.this.startActivity(intent);
                }
            });

        // The in-list "add" row and the options-menu "new message" item depend on the same flag,
        // so exactly one of them is offered.
        if(!Settings.useAddSmsMenu)
        {
            mViewAddItemForList = findViewById(R.id.layout_add);
            // we have to set the size of the view as start size conversation in parent view
            mViewAddItemForList.setVisibility(View.VISIBLE);
            mViewAddItemForList.getLayoutParams().height = Util.getRowHeight();
            mViewAddItemForList.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(SMSListActivity.this, NewMessageActivity.class));
                }
            });
            ((ImageView)findViewById(R.id.add)).setImageDrawable(Assets.Images.generalAdd.asDrawable());
            ((TextView)findViewById(R.id.text_add)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is cleared again in onPause, so message-state callbacks only rebuild the
        // list while this screen is resumed.
        Softphone.setMessageStateListener(this);

        refreshAdapter();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Softphone.setMessageStateListener(null);
    }

    private void refreshAdapter()
    {
        // Fetches from offset 0 with a count equal to the total number of conversations, so every
        // conversation is loaded at once.
        mFetchResult = Instance.Messaging.fetchTopConversations(0, Instance.Messaging.getConversationCount());
        List<SMS.Message> items = new ArrayList<SMS.Message>();

        // All three conditions must hold: for example, with SMS disabled but old conversations
        // still stored, the SMS tab stays visible.
        if(mFetchResult.getFetchedCount() == 0 && !SMSUtil.isEnabled() && getParent() instanceof MainTabActivity)
		{
            MainTabActivity tabActivity = ((MainTabActivity)getParent());
            tabActivity.setTabHome();
            // hide the SMS tab
            tabActivity.getTabView(MainTabActivity.TAB_INDEX_SMS).setVisibility(View.GONE);
        }
		
        for(int i = 0; i < mFetchResult.getFetchedCount(); i++)
        {
            items.add(mFetchResult.getMessage(i));
        }
        // A fresh adapter is built on each refresh rather than updating the existing one.
        SMSListAdapter adapter = new SMSListAdapter(this, items);
        setListAdapter(adapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to show, so it is rebuilt from the current state;
        // "delete all" appears only when at least one conversation was fetched.
        menu.clear();

        if(Settings.useAddSmsMenu)
            menu.add(0, MENU_OPTION_NEW_MESSAGE, 0, R.string.menu_new_message);

        if(mFetchResult.getFetchedCount() > 0)
            menu.add(0, MENU_OPTION_DELETE_ALL_CONVERSATIONS, 0, R.string.delete_all);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == MENU_OPTION_NEW_MESSAGE)
            startActivity(new Intent(this, NewMessageActivity.class));
        else if(item.getItemId() == MENU_OPTION_DELETE_ALL_CONVERSATIONS)
            alertDialogDeleteAll();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onMessageStateChanged(long id)
    {
        // The list is rebuilt first, then the shared unread counter is recomputed.
        refreshAdapter();
        SMSUtil.updateNumberSMSUnread();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo rawMenuInfo)
    {
        // The long-pressed row's position maps to the same index in mFetchResult.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)rawMenuInfo;
        SMS.Message m = mFetchResult.getMessage(menuInfo.position);

        if(m != null)
        {
            // The header resolves the comma-separated recipient titles to contact names where
            // known.
            menu.setHeaderTitle(getAddresses(m.getRecipientTitles()));

            menu.add(0, MENU_VIEW_THREAD, 0, R.string.menu_view_thread);

            // Call and contact items are offered only for single-recipient conversations; group
            // conversations get just "view thread" and "delete".
            if(m.getRecipientCount() == 1)
                menu.add(0, MENU_CALL_NUMBER, 0, String.format(getString(R.string.call_number), m.getRecipient(0).address));

            if(m.getRecipientCount() == 1)
            {
                String strNumber = m.getRecipient(0).address;
                String strContactName = SMSUtil.getContactName(this, strNumber);

                // An unknown number offers an ACTION_INSERT intent with the number as the "phone"
                // extra; a known number offers the contact detail activity opened through a lookup
                // URI built from the contact's id and key.
                if(strContactName == null)
                {
                    Intent intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra("phone", strNumber);
                    // Items carrying an intent are launched by onContextItemSelected from this
                    // activity (the menu itself would launch them from a context that is no activity).
                    menu.add(0, MENU_CREATE_CONTACT, 0, R.string.menu_create_contact).setIntent(intent);
                }
                else
                {
                    Intent intent = new Intent(this, Settings.contactDetailActivity)
                            .setData(Contact.Utils.getLookupUri(SMSUtil.getContactId(this, strNumber), SMSUtil.getContactKey(this, strNumber)));
                    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact).setIntent(intent);
                }
            }

            menu.add(0, MENU_REMOVE_CONVERSATION, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The position is resolved again against the current mFetchResult, so the list must not be
        // rebuilt between opening the menu and picking an item.
        SMS.Message m = mFetchResult.getMessage(menuInfo.position);

        switch(item.getItemId())
        {
            // Only reachable for single-recipient conversations, so recipient 0 is the sole
            // number.
            case MENU_CALL_NUMBER : SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(m.getRecipient(0).address), DialActionSet.dialActionSetForSingleTap()); break;
            case MENU_VIEW_THREAD : Intent intent = new Intent(this, ListMessageActivity.class);
                                    intent.putExtra("recipient", m.getRecipients());
                                    startActivity(intent);
                                    break;
            // Deletion is not immediate; it waits for confirmation in the dialog.
            case MENU_REMOVE_CONVERSATION : alertDialogDeleteConversation(m.getRecipients()); break;
            case MENU_VIEW_CONTACT        :
            // Both items carry the intent attached in onCreateContextMenu and are launched from
            // this activity.
            case MENU_CREATE_CONTACT      : startActivity(item.getIntent()); break;
            // Ids not built here go to the superclass, and its return value is passed on.
            default                       : return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Splits on commas, skips empty pieces, swaps each number for its contact name when one
     * exists, and joins the results with ", ". Example: "111,,222" where 111 is saved as "Home"
     * gives "Home, 222".
     */
    public String getAddresses(String addresses)
    {
        String displayText = "";
        String[] numbers = addresses.split(",");
        for(int indexNum = 0; indexNum < numbers.length; indexNum++)
        {
            final String number = numbers[indexNum];
            if(!TextUtils.isEmpty(number))
            {
                String senderName = SMSUtil.getContactName(this, number);
                if(TextUtils.isEmpty(senderName))
                    senderName = number;
				// A separator is added only once text already exists, so there is never a leading
				// ", ".
				displayText += ((!TextUtils.isEmpty(displayText)) ? ", " : "") + senderName;
			}
        }
		return displayText;
    }

    @Override
    public void onBackPressed()
    {
        // When hosted in the configured main tab activity, back switches to the home tab instead
        // of closing this screen.
        if(getParent().getClass().equals(Settings.getMainTabActivity()))
            ((MainTabActivity)getParent()).setTabHome();
        else
            super.onBackPressed();
    }

    /**
     * On confirmation deletes every conversation, then rebuilds the list and the unread count.
     */
    private void alertDialogDeleteAll()
    {
        AlertDialog dialog = Util.createAlertDialog(
                this,
                R.string.delete,
                R.string.delete_all_message,
                R.string.cancel, null,
                R.string.delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Instance.Messaging.deleteAll();
                        refreshAdapter();
                        SMSUtil.updateNumberSMSUnread();
                    }
                }
        );
        dialog.show();
        // Called after show() because AlertDialog creates its buttons only when it is shown.
        TextUtil.updateTextSizeButton(dialog);
    }

    private void alertDialogDeleteConversation(final String recipients)
    {
        // An empty recipients string opens no dialog at all.
        if(!TextUtils.isEmpty(recipients))
        {
            AlertDialog dialog = Util.createAlertDialog(
                    this,
                    R.string.delete,
                    R.string.delete_conversation,
                    R.string.cancel, null,
                    R.string.delete,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Instance.Messaging.deleteConversation(recipients);
                            refreshAdapter();
                            SMSUtil.updateNumberSMSUnread();
                            // Unlike "delete all", this path also refreshes the SMS notification.
                            SoftphoneApplication.sInstance.updateSMSNotification();
                        }
                    }
            );
            dialog.show();
            TextUtil.updateTextSizeButton(dialog);
        }
    }

    @Override
    public String getName()
    {
        return "SMSList";
    }
}
