/*
 * Shows a bundled HTML page about push notifications and stores the user's answer. OK selects push
 * delivery of incoming calls, and Cancel selects foreground mode with the device always kept
 * awake. Both answers mark the EULA as agreed and end with RESULT_OK. A cancelable progress dialog
 * covers the page until it has loaded.
 */
package cz.dorvezo.components;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

import java.io.InputStream;

/**
 * Panel allowing user to configure the push service. Simply displays HTML.
 * Then it simply overrides the buttons to change the configuration accordingly.
 */
public class EulaPushActivity extends EulaWebActivity {
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected int getButtonsResource() {
		return R.layout.eula_buttons;
	}
	
	@Override
	protected void onOk() {
		// Push mode needs no keep-awake setting, so it is cleared.
		SoftphoneApplication.sAppContext.incomingCallsMode.set("push");
		SoftphoneApplication.sAppContext.keepAwake.set("");
		SoftphoneApplication.sAppContext.eulaAgreed.set(true);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCancel() {
		// Declining push falls back to foreground mode. Both choices still record the EULA as
		// agreed and report success.
		SoftphoneApplication.sAppContext.incomingCallsMode.set("fg");
		SoftphoneApplication.sAppContext.keepAwake.set("always");
		SoftphoneApplication.sAppContext.eulaAgreed.set(true);
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The page is read from a raw resource into a string and loaded below as inline HTML.
		URL url = new URL("resource:" + R.raw.push);
		InputStream stream = url.open();
		
		String html = Util.convertStreamToString(stream);

		// Indeterminate and cancelable; cancelling it closes the whole activity, not just the
		// dialog.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

		// Replaces the client set up by the parent classes, so this page's load-finished event
		// goes through this handler.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// dismiss the progress dialog 100 ms after the page has
				// finished loading
				AndroidUtil.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The null check lets only the first finished load dismiss the dialog;
						// later ones do nothing.
						if ( mProgressDialog != null ) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
				}
				, 100);
				
			}
		});
		// The charset is given in the MIME type so the resource text is read as UTF-8.
		mWebView.loadData(html, "text/html; charset=UTF-8", null);
	}
}
