/*
 * Stands in for the native method of cz.dorvezo.module.settings.account.ui.AccountFormActivity,
 * which the maker's native engine implements and which can't be had: the external provisioning of
 * an account (its extProvUrl or newExtProvUrl). extProvRequest GETs the URL on a background thread
 * and hands the answer to extProvRequestCallback on the main thread: the answered account's values
 * over the form's account (which keeps its id and the values the answer lacks), or the error's
 * text (the server's <error><message>, else the HTTP status line or the exception's message).
 */
package natives;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.scheme.ConversionUtil;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@Implements(AccountFormActivity.class)
public class ShadowAccountFormActivity extends ShadowActivity {

	@RealObject
	private AccountFormActivity mForm;

	/** Starts the request; false when the URL cannot be requested. */
	@Implementation
	protected boolean extProvRequest(String url, XML accountData) {
		final URL request;
		try {
			request = new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		final XML account = accountData.clone();
		new Thread(() -> {
			String error = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) request.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				try {
					int status = connection.getResponseCode();
					XML answer = status >= 200 && status < 300 ? XML.parse(ConversionUtil.toString(connection.getInputStream())) : null;
					if (answer != null && "error".equals(answer.getName())) {
						error = answer.getChildValue("message");
					} else if (answer == null) {
						error = status + " " + connection.getResponseMessage();
					} else {
						for (XML value : answer.getChildren()) {
							account.addOrReplaceChild(value.clone());
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			final String result = error;
			new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(AccountFormActivity.class, mForm,
					"extProvRequestCallback", ClassParameter.from(String.class, result),
					ClassParameter.from(XML.class, result == null ? account : null)));
		}).start();
		return true;
	}
}
