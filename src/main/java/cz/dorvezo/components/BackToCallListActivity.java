package cz.dorvezo.components;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

/**
 * List screen that shows its back-to-call view (R.id.back_to_call) while any non-terminal call
 * exists and turns it into a cancel-transfer or cancel-forward button; the list counterpart of
 * BackToCallTabActivity.
 */
public abstract class BackToCallListActivity extends SoftphoneListActivity implements View.OnClickListener, Softphone.CallRepositoryListener
{
	private View mBackToCallView;

	@Override
	protected void onStart()
	{
		super.onStart();

		// The content view is set by the subclass in onCreate, so the view is looked up here.
		mBackToCallView = findViewById(R.id.back_to_call);
		if (mBackToCallView != null)
			mBackToCallView.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Changes made while paused were not delivered, so the view is refreshed once from the
		// current count before listening again.
		onCallRepositoryChanged(Instance.Calls.getNonTerminalCallCount());
		Softphone.setCallRepositoryListener(this);
	}

	@Override
	protected void onPause()
	{
		// Unregistered first so no callback reaches the views of a paused activity.
		Softphone.setCallRepositoryListener(null);
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back_to_call)
		{
			// Whatever text the view shows, a tap cancels all transfers and then brings the call
			// screen forward.
			Util.cancelAllTransfers();

			Intent i = new Intent(this, Settings.callActivity);
			// Reuses a running call screen instead of starting another.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(i);
		}
	}

	@Override
	public void onCallRepositoryChanged(int nonTerminalCallCount)
	{
		// Null when the layout has no back_to_call view. The activity then ignores call changes.
		if (mBackToCallView == null)
			return;

		boolean transfer = Util.getFirstCallBeingTransferred() != null;
		// Transfer wins over forward, so only one cancel text is shown.
		boolean forward = !transfer && Util.getFirstCallBeingForwarded() != null;

		// Only a TextView gets its text changed. Any other view is just shown or hidden.
		if (mBackToCallView instanceof TextView)
		{
			TextView tv = (TextView) mBackToCallView;
			if (transfer)
				tv.setText(R.string.cancel_transfer);
			else if (forward)
				tv.setText(R.string.cancel_forward);
			else
				tv.setText(R.string.back_to_call);
		}

		// GONE rather than INVISIBLE, so the hidden view takes no layout space.
		mBackToCallView.setVisibility(nonTerminalCallCount > 0 ? View.VISIBLE : View.GONE);
	}
}
