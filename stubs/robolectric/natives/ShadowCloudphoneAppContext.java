/*
 * Stands in for the native methods of cz.dorvezo.appcontext.CloudphoneAppContext, which the
 * maker's native engine implements and which can't be had: the cloud provisioning of the first
 * start. The URLs point at the cloud provisioning server on this machine (cloud.ProvisioningServer):
 * its base URL is the system property cloud.ProvisioningServer.URL_PROPERTY, by default
 * http://127.0.0.1:<ProvisioningServer.DEFAULT_PORT>.
 */
package natives;

import android.content.Context;

import cloud.ProvisioningServer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URI;

@Implements(CloudphoneAppContext.class)
public class ShadowCloudphoneAppContext extends ShadowAppContext {

	/** The root element of a provisioning document. */
	private static final String PROVISIONING = "provisioning";

	/** Where ThemeRequestActivity leaves the account of the first start. */
	private static final String INITIAL_ACCOUNT = "initProv.xml";

	/**
	 * Checks the provisioning downloaded for the cloud id: true when it is a provisioning
	 * document (root element "provisioning"), false for anything else (an error answer, another
	 * document).
	 */
	@Implementation
	protected static boolean processProvisioning(String cloudId, XML provisioning) {
		return provisioning != null && PROVISIONING.equals(provisioning.getName());
	}

	@Implementation
	protected static String themeUrlFromCode(String appCode) {
		return ProvisioningServer.baseUrl() + "/theme/" + ShadowAppContext.encode(appCode);
	}

	@Implementation
	protected static String provisioningUrlFromCode(String appCode) {
		return ProvisioningServer.baseUrl() + "/provisioning/" + ShadowAppContext.encode(appCode);
	}

	/**
	 * The URL of the account for the login: the provisioning's initialProvisioningUrl (relative to
	 * the server when it has no scheme) with the cloud id, username and password as query
	 * parameters. (ThemeRequestActivity passes these four, in this order.)
	 */
	@Implementation
	protected static String buildInitialProvisioningUrl(String url, String cloudId, String username, String password) {
		String resolved = URI.create(ProvisioningServer.baseUrl() + "/").resolve(url.trim()).toString();
		return resolved + (resolved.indexOf('?') < 0 ? "?" : "&")
				+ "cloudId=" + ShadowAppContext.encode(cloudId)
				+ "&username=" + ShadowAppContext.encode(username)
				+ "&password=" + ShadowAppContext.encode(password);
	}

	/**
	 * Ends the first start's provisioning: writes provisioning.xml (with its install time, in
	 * seconds) into the data dir, where CloudphoneMainTabActivity and SoftphoneApplication.start
	 * read it, and makes the account ThemeRequestActivity left in initProv.xml, if any, the
	 * engine's account (with the default values it lacks). False when a file cannot be written.
	 */
	@Implementation
	protected static boolean saveProvisioning(XML commonThemeDefinition, long installTime) {
		Context context = AndroidUtil.getApplicationContext();
		File data = context.getDir(ThemeRequestActivity.DATA_DIR, Context.MODE_PRIVATE);
		XML provisioning = commonThemeDefinition.clone();
		provisioning.setAttribute("installTime", String.valueOf(installTime));
		boolean saved = provisioning.save(new File(data, ThemeRequestActivity.PROVISIONING_XML).getAbsolutePath());
		if (!saved) {
			return false;
		}

		File accountFile = new File(data, INITIAL_ACCOUNT);
		XML account = accountFile.exists() ? XML.load(accountFile.getAbsolutePath()) : null;
		if (account != null) {
			// Before the app's first start the engine has not read its lasting state yet; it does
			// now, so that saving the account keeps what the engine already holds.
			if (!SoftphoneApplication.running()) {
				Instance.init(context, provisioning);
			}
			ShadowAppContext.addDefaults(account);
			Instance.Registration.saveAccount(account);
			accountFile.delete();
		}
		provisioning.release();
		return true;
	}
}
