/*
 * Asks which way to place an outgoing call whose number arrives as the scheme-specific part of the
 * launching intent's data URI. Two clickable rows in the layout each close the activity and then
 * hand that number on. One row sends it to NewOutgoingCallReceiver.sipCall with the application
 * instance and the main tab activity, and the other sends it to Softphone.gsmDirectCall.
 */
package cz.dorvezo.content.receiver.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

public class NewOutgoingCallDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_outgoing_call_dialog);
		Resources res = getResources();
		{
			TextView description = (TextView) findViewById(R.id.text_long);
			// The long description names the app by replacing each occurrence of the R.string.sip
			// text with R.string.app_name.
			description.setText(res.getString(R.string.outgoing_call_detected_long).replace(res.getString(R.string.sip),
					res.getString(R.string.app_name)));

			View sip = findViewById(R.id.sip_layout);
			View nativeCall = findViewById(R.id.native_call_layout);

			sip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					NewOutgoingCallReceiver.sipCall(SoftphoneApplication.sInstance,
							getIntent().getData().getSchemeSpecificPart(), Settings.getMainTabActivity());
				}
			});

			nativeCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					Softphone.gsmDirectCall(getIntent().getData().getSchemeSpecificPart());
				}
			});
		}
	}

}
