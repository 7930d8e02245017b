package cz.dorvezo.module.settings.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Tests push notifications for the account in INTENT_EXTRA_ID: the button asks the engine to have
 * a test push sent. Whether the test was scheduled, and the test push when it arrives, are shown
 * as the engine reports them (Softphone.onPushTestScheduled, onPushTestArrived).
 */
public class PushTestActivity extends SettingsBaseActivity
{
	@Override
	protected View createMainView()
	{
		// Read once when the view is built, so every click tests this same account.
		final String accountId = getIntent().getStringExtra("INTENT_EXTRA_ID");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView description = mControlFactory.createRowTitleView(getString(R.string.push_test_description));
		layout.addView(description);

		Button run = new Button(this);
		run.setText(R.string.push_test_run);
		run.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only asks for the test. The outcome arrives later through the engine's
				// callbacks, not from this call.
				Instance.Push.schedulePushTest(accountId);
			}
		});
		layout.addView(run);
		return layout;
	}

	@Override
	public String getName()
	{
		// A fixed English name, not a translated string.
		return "Push test";
	}
}
