/*
 * Shows one modal alert chosen by an integer intent extra and finishes the activity as soon as
 * that alert is dismissed, so the activity lives only to host the dialog; a missing or unknown
 * extra closes it without showing anything.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

public final class DialogActivity extends SoftphoneActivity
{
	/**
	 * Key of the int extra read in onCreate; its value must be one of the DIALOG_ constants below.
	 */
	public static final String INTENT_EXTRA_DIALOG = "dialog";
	public static final int DIALOG_CONCURRENT_CALL = 1;
	public static final int DIALOG_GOOGLEVOICE_CALL = 2;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing extra reads as 0, which matches no case and falls through to finish().
		switch (getIntent().getIntExtra(INTENT_EXTRA_DIALOG, 0))
		{
		case DIALOG_CONCURRENT_CALL:
			showConcurrentCallDialog();
			break;
		case DIALOG_GOOGLEVOICE_CALL:
			showGoogleVoiceCallDialog();
			break;
		default:
			finish();
			break;
		}
	}

	@Override public String getName()
	{
		return "Dialog"; //$NON-NLS-1$
	}

	private void showConcurrentCallDialog()
	{
		// Not cancelable, so only the OK button closes it; the dismiss listener is attached to the
		// dialog returned by show() and ends the activity with it.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.call_active))
		.setMessage(getString(R.string.only_one_call))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(android.R.string.ok), null)
		.setCancelable(false)
		.show()
		.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				DialogActivity.this.finish();
			}
		});
	}

	private void showGoogleVoiceCallDialog()
	{
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.google_voice))
		.setMessage(getString(R.string.starting_google_voice_call))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(getString(android.R.string.ok), null)
		.setCancelable(false)
		.show()
		.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				DialogActivity.this.finish();
			}
		});
	}
}
