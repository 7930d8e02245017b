/*
 * Shows a "back to call" control on tab screens while any call is not yet terminated. It relabels
 * the control to cancel a transfer or forward when one is in progress. onResume refreshes the
 * controls from the current call count and registers the activity as the call listener. onPause
 * removes the listener, so updates only arrive while the screen is in front. Clicking the control
 * cancels pending transfers and brings the call screen forward. The create, resume, pause, stop
 * and destroy steps are also passed to the shared SoftphoneActivity handling, which ties the
 * screen into the app's common lifecycle.
 */
package cz.dorvezo.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BackToCallTabActivity extends TabActivity  implements View.OnClickListener, Softphone.CallRepositoryListener{

	/**
	 * Views that act as back-to-call controls; each is shown only while calls are active and is
	 * also its own click target. onDestroy sets this list to null, so it must not be used after
	 * that.
	 */
	private List<View> mBackToCallViews;

	protected boolean mFinishing = false;
	private boolean mLanguageChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this flag is already set, the shared create handling and the list setup are
		// skipped; onDestroy checks the same flag and skips the matching teardown.
		if ( mFinishing )
			return;
		
		SoftphoneActivity.handleCreate(this);

		if ( mBackToCallViews == null ) {
			mBackToCallViews = new ArrayList<View>();
		}
		
	}
	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start; a layout without the button gives null, which addBackToCallView
		// ignores.
		addBackToCallView(findViewById(R.id.back_to_call));
	}

	public void addBackToCallView(View button) {
		if (button != null) {
			mBackToCallViews.add(button);
			button.setOnClickListener(this);
		}
	}

	public void notifyLanguageChanged() {
		// Only records the change; the activity is rebuilt on the next onResume, so a change made
		// while paused takes effect on return.
		mLanguageChanged = true;
	}
	
	@Override
	protected void onResume() {
		if ( mLanguageChanged ) {
			try {
				// recreate() exists only from API 11, so on older versions the flag is just
				// cleared and the screen is not rebuilt.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					recreate();
				}
			} catch ( RuntimeException e) {}
			mLanguageChanged = false;
		}
		super.onResume();
		SoftphoneActivity.handleResume(this);
		// Brings the controls up to date with calls that changed while paused, because the
		// listener registered next only reports later changes.
		onCallRepositoryChanged(Instance.Calls.getNonTerminalCallCount());
		Softphone.setCallRepositoryListener(this);
	}

	@Override
	protected void onPause() {
		Softphone.setCallRepositoryListener(null);
		SoftphoneActivity.handlePause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		SoftphoneActivity.handleStop(this);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_to_call) {
			Util.cancelAllTransfers();
			
			Intent i = new Intent(this, Settings.callActivity);
			// Reorder-to-front brings an existing call screen forward instead of stacking a new
			// one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(i);
		}

	}
	@Override
	public void onCallRepositoryChanged(int nonTerminalCallCount) {
		// Example: one ringing call gives a count of 1, so the controls show; zero calls hides
		// them and frees their layout space.
		int visibility = (nonTerminalCallCount > 0)? View.VISIBLE : View.GONE;

		boolean transfer = Util.getFirstCallBeingTransferred() != null;
		// A transfer wins over a forward: when both exist, the label offers to cancel the
		// transfer.
		boolean forward = !transfer && Util.getFirstCallBeingForwarded() != null;

		for (View v : mBackToCallViews) {
			try {
				TextView tv = (TextView) v;
				if (transfer) {
					tv.setText(R.string.cancel_transfer);
				} else if (forward) {
					tv.setText(R.string.cancel_forward);
				} else {
					tv.setText(R.string.back_to_call);
				}
			} catch (ClassCastException e) {
				// not a text view, only the visibility is updated
			}

			v.setVisibility(visibility);
		}
	}
	@Override
	protected void onDestroy() {
		if ( !mFinishing ) {
			mBackToCallViews = null;
			SoftphoneActivity.handleDestroy(this);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown, so alert buttons pick up the current text
		// size.
		if(dialog instanceof AlertDialog){
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
		}
	}
}
