package cz.dorvezo.components;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;

/**
 * Shows the licence agreement (the page at the eulaUrl preference) with an agree and a decline
 * button. Agreeing stores eulaAgreed and returns RESULT_OK; declining returns
 * MainTabActivity.RESULT_DISAGREE; leaving with Back returns RESULT_CANCELED, so the caller asks
 * again. Subclasses may show other buttons and content and give the buttons another meaning.
 */
public class EulaWebActivity extends Activity {

	protected WebView mWebView;

	/**
	 * Layout holding the buttons eula_ok and eula_cancel, placed under the page.
	 */
	protected int getButtonsResource() {
		return R.layout.eula_buttons;
	}

	protected void onOk() {
		// The flag is stored before finishing, so the caller already sees it set when RESULT_OK
		// arrives.
		SoftphoneApplication.sAppContext.eulaAgreed.set(true);
		setResult(RESULT_OK);
		finish();
	}

	protected void onCancel() {
		setResult(MainTabActivity.RESULT_DISAGREE);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_web);

		mWebView = (WebView) findViewById(R.id.eula_web_web);
		// Links open inside this view rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());

		ViewGroup buttons = (ViewGroup) findViewById(R.id.eula_web_agree_quit);
		// The subclass's layout is inflated before the listeners are set. It must hold views with
		// the ids eula_ok and eula_cancel, or findViewById returns null and the setOnClickListener
		// call throws.
		getLayoutInflater().inflate(getButtonsResource(), buttons);

		findViewById(R.id.eula_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
		findViewById(R.id.eula_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		String url = SoftphoneApplication.sAppContext.eulaUrl.get();
		// With no eulaUrl the page stays blank, but both buttons still work.
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}
}
