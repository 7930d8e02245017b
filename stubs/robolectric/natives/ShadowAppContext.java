/*
 * Stands in for the native methods of cz.dorvezo.appcontext.AppContext, which the maker's native
 * engine implements and which can't be had: new accounts and their defaults, the account
 * transforms around the account form, account templates, URL parameters, add-on start, the
 * tracker and the app's foreground state.
 *
 * An account is an XML tree (<account> with one child per value). A new account's values come
 * from res/raw/account_defaults.xml; the default account template is res/raw/account_template.xml
 * (the tree AccountTemplate describes).
 */
package natives;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone2.AccountTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(AppContext.class)
public class ShadowAppContext {

	/** A URL parameter: the name of an account value in braces, e.g. {username}. */
	private static final Pattern URL_PARAMETER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

	/**
	 * A new account holding the default values.
	 */
	@Implementation
	protected XML newAccountDefault() {
		return rawXml("account_defaults");
	}

	/**
	 * The account as the form edits it: a copy that has every default value (the form shows each
	 * one, including those the stored account never set).
	 */
	@Implementation
	protected XML transformAccountBeforeEdit(XML leveledAccount) {
		XML account = leveledAccount.clone();
		addDefaults(account);
		return account;
	}

	/**
	 * The account as the engine keeps it after the form: a copy with every default value.
	 */
	@Implementation
	protected XML transformAccountAfterEdit(XML account) {
		XML result = account.clone();
		addDefaults(result);
		return result;
	}

	/**
	 * Gives the account, in place, each default value it lacks.
	 */
	@Implementation
	protected void sanitizeAccount(XML account) {
		addDefaults(account);
	}

	@Implementation
	protected AccountTemplate getDefaultAccountTemplate() {
		return new AccountTemplate(rawXml("account_template"));
	}

	/**
	 * The template the account carries (its "template" child: the template source, Base64
	 * encoded), or null when it carries none.
	 */
	@Implementation
	protected AccountTemplate getAccountSpecificTemplate(XML account) {
		String encoded = account == null ? null : account.getChildValue("template");
		if (TextUtils.isEmpty(encoded)) {
			return null;
		}
		try {
			return templateFromString(new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8"));
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The template whose source (XML text) is given, or null when it does not parse.
	 */
	@Implementation
	protected AccountTemplate templateFromString(String template) {
		XML source = XML.parse(template);
		return source == null ? null : new AccountTemplate(source);
	}

	/**
	 * Fills the account's values into the URL: each {name} becomes the URL-encoded value of the
	 * account's child "name" (empty when the account has none).
	 */
	@Implementation
	protected static String replaceUrlParameters(String url, XML account) {
		if (url == null) {
			return null;
		}
		Matcher matcher = URL_PARAMETER.matcher(url);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = account == null ? null : account.getChildValue(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(encode(value == null ? "" : value)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Starts an add-on the user has just enabled. The stand-in engine's add-ons have no part of
	 * their own to load, so this answers whether the id names an add-on that is enabled.
	 */
	@Implementation
	protected boolean initializeAddon(String desktopId) {
		for (Addon addon : Addon.values()) {
			if (Instance.Settings.getAddonId(addon).equals(desktopId)) {
				return Instance.Settings.isAddonEnabled(desktopId);
			}
		}
		return false;
	}

	/**
	 * The engine's view of the app's life cycle (kept by RunningActivities through
	 * Instance.System).
	 */
	@Implementation
	protected boolean applicationIsInBackground() {
		return Instance.System.isApplicationInBackground();
	}

	@Implementation
	protected Tracking createTracking() {
		return new Tracking();
	}

	/**
	 * Gives the account each default value it lacks.
	 */
	static void addDefaults(XML account) {
		XML defaults = rawXml("account_defaults");
		for (XML value : defaults.getChildren()) {
			if (account.getChild(value.getName()) == null) {
				account.setChild(value.clone());
			}
		}
		defaults.release();
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses the raw resource with the name (res/raw/NAME.xml).
	 */
	private static XML rawXml(String name) {
		Context context = AndroidUtil.getApplicationContext();
		Resources resources = context.getResources();
		int id = resources.getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			throw new IllegalStateException("No resource res/raw/" + name);
		}
		InputStream in = resources.openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
			XML xml = XML.parse(out.toString("UTF-8"));
			if (xml == null) {
				throw new IllegalStateException("res/raw/" + name + " does not parse");
			}
			return xml;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read res/raw/" + name, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// read already
			}
		}
	}
}
