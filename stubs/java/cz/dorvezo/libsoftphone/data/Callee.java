// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * The remote party of a call or message: a phone number or a SIP address.
 */
public final class Callee {

	/**
	 * The country or service area a number belongs to, found from its international prefix.
	 */
	public static final class Area {
		public final String title;
		/** ISO 3166 alpha-3 code, or "FREE" for the international freephone range. */
		public final String alpha3;
		/** The calling code without "+". */
		public final String code;

		Area(String code, String alpha3, String title) {
			this.code = code;
			this.alpha3 = alpha3;
			this.title = title;
		}
	}

	private static final Area[] AREAS = {
		new Area("1", "USA", "United States"),
		new Area("7", "RUS", "Russia"),
		new Area("31", "NLD", "Netherlands"),
		new Area("32", "BEL", "Belgium"),
		new Area("33", "FRA", "France"),
		new Area("34", "ESP", "Spain"),
		new Area("36", "HUN", "Hungary"),
		new Area("39", "ITA", "Italy"),
		new Area("41", "CHE", "Switzerland"),
		new Area("420", "CZE", "Czech Republic"),
		new Area("421", "SVK", "Slovakia"),
		new Area("43", "AUT", "Austria"),
		new Area("44", "GBR", "United Kingdom"),
		new Area("48", "POL", "Poland"),
		new Area("49", "DEU", "Germany"),
		new Area("55", "BRA", "Brazil"),
		new Area("61", "AUS", "Australia"),
		new Area("81", "JPN", "Japan"),
		new Area("86", "CHN", "China"),
		new Area("91", "IND", "India"),
		new Area("800", "FREE", "International Freephone"),
	};

	private final String mNumber;

	/**
	 * A null number gives a callee whose canonical form is null.
	 */
	public Callee(String number) {
		mNumber = number == null ? null : canonicalize(number);
	}

	/**
	 * Phone numbers lose the separators people write into them (spaces, dashes, dots, slashes and
	 * brackets); SIP addresses are only trimmed.
	 */
	private static String canonicalize(String number) {
		String s = number.trim();
		if (s.indexOf('@') >= 0 || s.startsWith("sip:") || s.startsWith("sips:"))
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ' && c != '-' && c != '.' && c != '/' && c != '(' && c != ')' && c != '\u00a0')
				sb.append(c);
		}
		return sb.toString();
	}

	public String canonical() {
		return mNumber;
	}

	/**
	 * The canonical form without a "sip:"/"sips:" scheme.
	 */
	public String humanReadable() {
		if (mNumber == null)
			return null;
		if (mNumber.startsWith("sip:"))
			return mNumber.substring(4);
		if (mNumber.startsWith("sips:"))
			return mNumber.substring(5);
		return mNumber;
	}

	public boolean isEmpty() {
		return mNumber == null || mNumber.length() == 0;
	}

	/**
	 * The area of an international number ("+" or "00" followed by the calling code), the longest
	 * matching code winning; null for a number without an international prefix or with an unknown
	 * code.
	 */
	public Area getArea() {
		if (mNumber == null)
			return null;
		String digits;
		if (mNumber.startsWith("+"))
			digits = mNumber.substring(1);
		else if (mNumber.startsWith("00"))
			digits = mNumber.substring(2);
		else
			return null;
		Area found = null;
		for (Area area : AREAS) {
			if (digits.startsWith(area.code) && (found == null || area.code.length() > found.code.length()))
				found = area;
		}
		return found;
	}

	@Override
	public String toString() {
		return String.valueOf(mNumber);
	}
}
