/*
 * Turns a parsed XML tree in plist form into nested FormElement values. Each dict becomes a
 * FormElement of key/value pairs. Each array becomes a String[] or a FormElement[]. The string,
 * true, false and integer leaves become String, Boolean and Integer values. Element names that are
 * not recognised, and integers that fail to parse, become null. convertAccount picks the plist
 * child whose tag attribute matches, and convertPlist recurses from that root.
 */
package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;

import java.util.Vector;

/**
 * I convert a generic XML tree to a plist-like FormElement.
 *
 */
public class Tree2FormElement {
	private static final String ME = "Tree2FormElement";

	public static final String PLIST = "plist";
	public static final String ARRAY = "array";
	public static final String DICT = "dict";
	public static final String STRING = "string";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String KEY = "key";
	public static final String TAG = "tag";
	public static final String INTEGER = "integer";


	/**
	 * Convert a plist given inside a supplied XML tree.
	 */
	public static FormElement convertPlist(final XML theTree) {
		FormElement result = null;
		try {
			// A root that yields a non-FormElement, such as a bare string, fails the cast, is
			// logged, and makes the method return null.
			result = (FormElement) convertRecursive(theTree);
		} catch (final ClassCastException theErr) {
			AndroidUtil.log(ME, theErr.toString());
		}
		return result;
	}

	/**
	 * Convert a plist node with tag = theTag.
	 */
	public static FormElement convertAccount(final XML theTree, final String theTag) {
		FormElement result = null;
		if (theTree != null) {
			// Returns null when the tree is null or no plist child carries the requested tag
			// attribute.
			final XML subtree = theTree.getFirstChildWithAttribute("plist", "tag", theTag);
			if (subtree != null) {
				result = convertPlist(subtree);
			}
		}
		return result;
	}

	private static Object convertRecursive(final XML theTree) {
		Object result=null;
		final String element = theTree.getName();
		if (element.equals(PLIST)) {
			result = convertRecursivePlist(theTree);
		} else if (element.equals(ARRAY)) {
			result = convertRecursiveArray(theTree);
		} else if (element.equals(DICT)) {
			result = convertRecursiveDict(theTree);
		} else if (element.equals(STRING)) {
			result = theTree.getValue();
		} else if (element.equals(TRUE)) {
			result = true;
		} else if (element.equals(FALSE)) {
			result = false;
		} else if (element.equals(INTEGER)) {
			try {
				result = Integer.valueOf(theTree.getValue());
			} catch (final NumberFormatException theErr) {
				AndroidUtil.log(ME, theErr.toString());
			}
		}
		return result;
	}

	private static FormElement convertRecursiveDict(final XML theTree) {
		final Vector<KeyValue<?>> kvlist = new Vector<KeyValue<?>>();
		String key = null;
		// Pairs each key element with the sibling right after it:
		// <key>a</key><string>x</string><key>b</key><true/> gives a="x", b=true. Non-key children
		// met while waiting for a key are skipped, a trailing key with no value is dropped, and
		// repeated keys are kept in order.
		for (final XML child : theTree.getChildren()) {
			if (key == null) {
				if (child.getName().equals(KEY)) {
					key = child.getValue();
				}
			} else {
				kvlist.add(new KeyValue<Object>(key, convertRecursive(child)));
				key = null;
			}
		}
	    return new FormElement(kvlist.toArray(new KeyValue<?>[kvlist.size()]));
	}

	private static Object convertRecursiveArray(final XML theTree) {
		Object result = null;
		final XML[] children = theTree.getChildren();
		// The result type depends only on the first child. If it is a string element, the values
		// of all children are taken as strings whatever their tags; an empty array gives an empty
		// FormElement[].
		if (children.length > 0 && children[0].getName().equals(STRING)) {
			final String[] strings = new String[children.length];
			for (int i = 0; i < children.length; i++) {
				strings[i] = children[i].getValue();
			}
			result = strings;
		} else {
			final FormElement[] elements = new FormElement[children.length];
			for (int i = 0; i < children.length; i++) {
				final XML child = children[i];
				try {
					// Children that are not dicts leave a null slot at their index.
					elements[i] = (FormElement) convertRecursive(child);
				} catch (final ClassCastException theErr) {
					AndroidUtil.log(ME, theErr.toString());
				}
			}
			result = elements;
		}
		return result;
	}

	private static FormElement convertRecursivePlist(final XML theTree) {
		// Only the dict child of the plist element is converted.
		return convertRecursiveDict(theTree.getChild(DICT));
	}


}
