/*
 * Hosts a WebView as the whole screen of an activity, with an optional header view above it that
 * subclasses supply. onCreate builds the layout through createMainView before setting the content,
 * because window features must be requested first. On a fresh start the page comes from the
 * intent's data URI. After recreation the saved WebView state is restored instead. Page load
 * progress drives the window progress bar until the activity is destroyed.
 */
package cz.dorvezo.components;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Class intended to be subclassed. It wraps a regular html browser into an
 * android Activity.
 */
public class EmbededBrowserActivity extends SoftphoneActivity
{
	/**
	 * Package-visible so subclasses in this package can swap the client or load their own content
	 * after onCreate.
	 */
	WebView mWebView;
	private boolean mDestroyed = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history and page state; createMainView restores them when the
		// activity is recreated.
		mWebView.saveState(outState);
	}
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}
	/**
	 * Method building the actual layout UI. An optional header returned by
	 * the getHeader() method is placed above the browser.
	 */
	protected LinearLayout createMainView(Bundle savedInstanceState)
	{
		// These requests must come before setContentView, which is why onCreate builds this view
		// first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);
		View header = getHeader();
		if(header != null)
			llMain.addView(header);

		mWebView = new WebView(this);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSavePassword(false);

		// A client set in Settings takes over page navigation; otherwise a default WebViewClient
		// keeps links inside this WebView.
		mWebView.setWebViewClient(Settings.embededBrowserClient==null
				? new WebViewClient()
				: Settings.embededBrowserClient);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress){
				EmbededBrowserActivity parent = (EmbededBrowserActivity) view.getContext();
				// Progress can still arrive after onDestroy, so updates stop once mDestroyed is
				// set. WebChromeClient reports 0 to 100 and the window bar takes 0 to 10000, so 50
				// percent becomes 5000.
				if(parent != null && !parent.mDestroyed)
					setProgress(progress * 100);
			}
		});

		// A fresh start opens the intent's data URI if one exists; a recreation restores the saved
		// page instead of reloading it.
		if (savedInstanceState == null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				mWebView.loadUrl(uri.toString());
			}
		} else {
 			mWebView.restoreState(savedInstanceState);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the browser take all the height the header leaves.
		layoutParams.weight = 1.0f;
		llMain.addView(mWebView, layoutParams);

		return llMain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View main = createMainView(savedInstanceState);
		setContentView(main);
	}

	/**
	 * Returns a header placed above the browser, or null for none.
	 */
	protected View getHeader(){
		return null;
	}
	
	@Override
	public String getName() {
		return "EmbededBrowser";
	}
}
