package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/**
 * Tells the user that the application cannot run (the native library failed to load). The
 * message is the string resource id passed in MESSAGE. When the screen closes it throws
 * Terminator, which ends the nested message loop SoftphoneApplication.loadLibrary waits in.
 */
public class ErrorDialogActivity extends Activity {

	private static final String MESSAGE = "cz.dorvezo.util.ErrorDialogActivity.MESSAGE";

	/**
	 * Thrown out of the message loop once the error screen is gone. An Error, so the framework's
	 * exception handlers around lifecycle calls let it pass unchanged.
	 */
	public static class Terminator extends Error {
		private static final long serialVersionUID = 1L;

		public Terminator() {
			super("Error dialog closed");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);

		((TextView) findViewById(R.id.error_title)).setText(R.string.error);
		// getIntExtra gives 0 when MESSAGE is missing, and 0 is never a resource id, so in that
		// case the layout's own error text stays.
		int message = getIntent().getIntExtra(MESSAGE, 0);
		if (message != 0) {
			((TextView) findViewById(R.id.error_text)).setText(message);
		}

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// True only when the screen is closing for good (Close, Back). A recreation on rotation
		// does not end the nested loop.
		if (isFinishing()) {
			throw new Terminator();
		}
	}
}
