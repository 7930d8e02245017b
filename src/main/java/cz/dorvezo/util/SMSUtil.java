package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.util.List;

public class SMSUtil {

	public static final int ID_SOUND_SMS_INCOMING_LARGE 	= R.raw.s1;
	public static final int ID_SOUND_SMS_INCOMING_SMALL 	= R.raw.received_message;
	public static final int ID_SOUND_SMS_OUTCOMING 			= R.raw.sent_message;
	public static final String SMS_SEND_RESULT_FAIL			= "fail";
	public static final int MAX_MESSAGES_A_FETCH 			= 25;
	public static final String RECIPIENT_SEPARATE_SHOW 		= ", ";
	public static final long PERIOD_A_TIME_SHOW 			= 60*60*1000;//1 hour
	public static final int MAX_CHAR_A_MESSAGE 				= 160;
	public static final String SIGN_DATE 					= "datedatedate&";
	private static final int RECIPIENT_TEXT_MAX_LENGTH		= 25;
	public static final String MESSAGE_CONTENT				= "content";
	public static final String MESSAGE_RECIPIENT			= "recipient";
	public static final String MESSAGE_SENDER_ID			= "sender_id";

	
	public static final String[] PHONE_PROJECTION = new String[] {
		Phone._ID,
	    Phone.LOOKUP_KEY,
	    Phone.DISPLAY_NAME,
	    Phone.CONTACT_ID,    
	    Phone.LABEL,
	    Phone.NUMBER
	 };
	 
	 public static final int ID_COLUMN_INDEX = 0;
	 public static final int KEY_COLUMN_INDEX = 1;
	 public static final int NAME_COLUMN_INDEX = 2;
	 public static final int CONTACT_ID_COLUMN_INDEX = 3;
	 public static final int LABEL_COLUMN_INDEX = 4;
	 public static final int NUMBER_COLUMN_INDEX = 5;
	 public static final String[] CONTACT_PROJECTION = new String[] {
		Phone._ID,
	    Phone.LOOKUP_KEY,
	    Phone.DISPLAY_NAME,
	    ContactsContract.Contacts._ID,
	    ContactsContract.Contacts._ID,
	    ContactsContract.Contacts._ID,
	 };
	 
	public static String getContactName(Context activity, String number) {
		String name = null;
		try {

			Cursor c = Contact.Phone.Lookup.query(activity.getContentResolver(), number);
			if (c.moveToFirst()) {
				name =  c.getString(NAME_COLUMN_INDEX);
			} 
			c.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			name = null;
		}

		return name;
	}

	public static String getContactNumber(Activity activity, String name) {
		String number = null;
		try {
			Cursor c = activity.managedQuery(
					Phone.CONTENT_URI, PHONE_PROJECTION,
					Phone.DISPLAY_NAME + "=?", new String[] { name }, null);
			if (c.moveToFirst()) {
				number = c.getString(NUMBER_COLUMN_INDEX);
			}


		} catch (Exception ex) {
			ex.printStackTrace();
			number = null;

		}

		return number;

	}
	
	public static long getContactId(Activity activity, String address) {
		long id = 0;
		try {
			Cursor c = activity.managedQuery(
					Phone.CONTENT_URI, PHONE_PROJECTION,
					Phone.NUMBER + "=?", new String[] { address }, null);
			if (c.moveToFirst()) {
				id = c.getLong(CONTACT_ID_COLUMN_INDEX);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			id = 0;
		}

		return id;
	}
	
	public static String getContactKey(Activity activity, String address) {
		String key = null;
		try {
			Cursor c = activity.managedQuery(
					Phone.CONTENT_URI, PHONE_PROJECTION,
					Phone.NUMBER + "=?", new String[] { address }, null);
			if (c.moveToFirst()) {
				key = c.getString(KEY_COLUMN_INDEX);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			key = null;
		}
		return key;
	}
	
	public static SMS.Message createMessage(String text, List<String> numbers) {
		SMS.Message message = SMS.Message.create();			

		message.setText(text);
		message.setDirection(SMS.Direction.Outgoing);
		for (int indexNum = 0; indexNum < numbers.size(); indexNum++) {
			String number = numbers.get(indexNum);
			String canonicalNumber = Util.getNumberABMatching(SoftphoneApplication.sInstance, number);
			if (canonicalNumber != null) {
				number = canonicalNumber;				
			}
			message.addRecipient(new SMS.Recipient(number));
		}
		return message;
	}
	
	/*Get the contact name if there is one, otherwise the number*/
	public static String getContactString(Activity activity, List<String> numbers) {		
		String string = "";
		for (int i = 0; i < numbers.size(); i++) {
			String number = numbers.get(i);
			String name = getContactName(activity, number);
			if (TextUtils.isEmpty(string) == false) {
				string = string + RECIPIENT_SEPARATE_SHOW;
			}
			string = string + (TextUtils.isEmpty(name) ? number : name);
		}		
		return string;
	}
	
	public static void playSound(Context context, int resource) {
		MediaPlayer player = MediaPlayer.create(context, resource);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {					
				@Override
				public void onCompletion(MediaPlayer mp) {	
					mp.release();
				}
			});
			player.start();
		}
	}
	
	public static void addToContact(Activity activity, String addressNumber) {
		Intent intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, addressNumber);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void viewContact(Activity activity, String addressNumber) {
		Intent intent;
		intent = new Intent(activity, Settings.contactDetailActivity);
		intent.setData(Contact.Utils.getLookupUri(getContactId(activity, addressNumber), getContactKey(activity, addressNumber)));
		activity.startActivity(intent);		
	}
	
	public static boolean isEnabled() {
		String visibility = SoftphoneApplication.sAppContext.showSmsTab.get();
		boolean result = true;
		if (visibility.equals("always")) {
			result =  true;
		} else if (visibility.equals("never")) {
			result =  false;
		} else {
			if  (Instance.Messaging.getTotalCount() > 0) {
				return true;
			}
	
			int accountIndices[] = Instance.Registration.getEnabledAccounts();
	
			for (int i = 0; i < accountIndices.length; i++) {
				String accountId = Instance.Registration.getAccountId(accountIndices[i]);
				if (accountId != null)
					if (Instance.Registration.accountReadyForMessaging(accountId)) {
						return true;
					}
			}
	
			result =  false;
		}
		
		if (result == true) {
			return true;
		} else {
			return false;
		}
	}

	public static void updateNumberSMSUnread() {		 
		MainTabActivity mainTabActivityInstance = (MainTabActivity) 
				SoftphoneApplication.sInstance.mRunningActivities.getLast(Settings.getMainTabActivity());
		if (mainTabActivityInstance != null) {
			// tab index of the messages tab
			View sms = mainTabActivityInstance.getTabView(MainTabActivity.TAB_INDEX_SMS);
			if (sms != null) {
				TextView countSMSView = (TextView) sms.findViewById(R.id.count);
				int numberUnread = Instance.Messaging.getTotalUnreadCount();
				countSMSView.setText(String.valueOf(numberUnread));
				countSMSView.setVisibility(numberUnread > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}		
	}

	public static int countUnreadSMS(String[] firstFew) {
		SMS.FetchResult fetchResult = Instance.Messaging.fetchMessages(new SMS.FetchConstraint());
		int count = 0;
		for (int i = 0, N = fetchResult.getFetchedCount(); i < N; ++i) {
			SMS.Message message = fetchResult.getMessage(i);
			if (message.getUnreadCount() > 0) {
				if (firstFew != null && firstFew.length > count)
					firstFew[count] = getAbbreviatedMessage(message);
				++count;
			}
		}
		return count;
	}

	public static String getAbbreviatedMessage(SMS.Message message) {
		String text = String.format(AndroidUtil.getResourceString(R.string.sms_recipient_message), message.getRecipient(0).address, message.getText());
		if(text.length() > 128){
			String textTrunc = text.substring(0, 127);
			text = String.format(AndroidUtil.getResourceString(R.string.ellipsis), textTrunc);
		}
		return text;
	}
	
	public static void startActivityForMessage(Context context, Call.History.Record target) {
    	Intent intent;  
    	SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.limit = 1;
		constraint.recipients = target.callee.canonical() + "&";

    	SMS.FetchResult messageHistory = Instance.Messaging.fetchMessages(constraint);		
					
		if (messageHistory != null && messageHistory.getFetchedCount() > 0) {			
			intent = new Intent(context, ListMessageActivity.class);
			intent.putExtra(MESSAGE_RECIPIENT, target.callee.canonical() + "&");
		} else {
			intent = new Intent(context, NewMessageActivity.class);
			intent.putExtra(MESSAGE_RECIPIENT, target.callee.canonical());			
		}	
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);  	
    } 
	
	public static void loadAddressesAsText(final Context context, final TextView listRecipientsTextView, final List<String> numbers) {
		listRecipientsTextView.setText(context.getString(R.string.to) + " ");
		String fittingText = "";
		String shortenedText = "";
		String textAnd = " & ";
		String textMore = " " + context.getString(R.string.more)+ "\u2026";
		String textMultipleRecipients = context.getString(R.string.to) + " " + context.getString(R.string.multi_recipents) + " ";
		int fixLength = textAnd.length() + textMore.length();
		for (int indexNum = 0; indexNum < numbers.size(); indexNum++) {
			String number = numbers.get(indexNum);
			String name = SMSUtil.getContactName(context, number);
			if (indexNum == 0) {
				listRecipientsTextView.append(TextUtils.isEmpty(name) ? number : name);
				fittingText = listRecipientsTextView.getText().toString();
			} else {
				if (indexNum == 1 && fittingText.length() > RECIPIENT_TEXT_MAX_LENGTH) {
					listRecipientsTextView.setText(textMultipleRecipients + "(" + numbers.size() + ")");
					return;
				}
				listRecipientsTextView.append(RECIPIENT_SEPARATE_SHOW + (TextUtils.isEmpty(name) ? number : name));				
				int remainRecipients = numbers.size() - indexNum;
				if (listRecipientsTextView.getText().length() + fixLength + String.valueOf(remainRecipients).length() > RECIPIENT_TEXT_MAX_LENGTH
						&& TextUtils.isEmpty(shortenedText)) {
					shortenedText = fittingText + textAnd + remainRecipients + textMore;
				} else {
					fittingText = listRecipientsTextView.getText().toString();
				}
				
				if (listRecipientsTextView.getText().length() > RECIPIENT_TEXT_MAX_LENGTH) {					
					listRecipientsTextView.setText(shortenedText);
					return;
				}
			}

		}
	}
}
