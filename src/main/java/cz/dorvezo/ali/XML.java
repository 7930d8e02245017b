package cz.dorvezo.ali;

import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree of named nodes. Each node has a name, a text value (never null, "" when empty),
 * attributes in the order they were set, and child nodes in document order.
 * <p>
 * The text form is plain XML: {@code <account id="1"><title>Home</title></account>}. A node with
 * child elements keeps only its trimmed text as its value, so the whitespace that indents a
 * document does not become a value; a leaf keeps its text exactly.
 */
public class XML extends PointerHolder {

	/**
	 * Only save writes this declaration; toString leaves it out. It names utf-8 to match the
	 * writer's encoding.
	 */
	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	private String mName;
	/**
	 * Never null: every setter maps null to "", and write relies on length().
	 */
	private String mValue = "";
	/**
	 * Insertion order is kept, so attributes are written in the order they were first set. Setting
	 * an existing name again keeps its place.
	 */
	private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private final ArrayList<XML> mChildren = new ArrayList<XML>();

	private XML(String name) {
		mName = name;
	}

	/**
	 * Creates a new empty root node.
	 */
	public static XML create(String name) {
		return new XML(name);
	}

	/**
	 * Parses an XML document. Returns null when the text is null, holds no element or is not
	 * well-formed.
	 */
	public static XML parse(String text) {
		if (text == null)
			return null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(text));

			XML root = null;
			// nodes and texts move in step: one builder per open element, pushed and popped
			// together.
			Deque<XML> nodes = new ArrayDeque<XML>();
			Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
			// Starts from getEventType because the first event is START_DOCUMENT, which next()
			// would skip past.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					XML node = new XML(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++)
						node.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					if (nodes.isEmpty())
						root = node;
					else
						nodes.peek().mChildren.add(node);
					nodes.push(node);
					// An element's text may come in several TEXT events, for example around child
					// elements. All the pieces are appended here.
					texts.push(new StringBuilder());
					break;
				case XmlPullParser.TEXT:
					// Text outside the root element (only whitespace in a well-formed document)
					// belongs to no node.
					if (!texts.isEmpty())
						texts.peek().append(parser.getText());
					break;
				case XmlPullParser.END_TAG:
					XML closed = nodes.pop();
					String value = texts.pop().toString();
					// Example: "<a>x<b/>y</a>" gives a the value "xy". "<a>\n  <b> 1 </b>\n</a>"
					// gives a "" and b " 1 ".
					closed.mValue = closed.mChildren.isEmpty() ? value : value.trim();
					break;
				default:
					break;
				}
			}
			// A document cut off before its elements close (a broken download) is not well-formed.
			if (!nodes.isEmpty()) {
				AndroidUtil.log("XML", "Parsing failed: unclosed <" + nodes.peek().mName + ">");
				return null;
			}
			return root;
		} catch (XmlPullParserException e) {
			AndroidUtil.log("XML", "Parsing failed: " + e.getMessage());
			return null;
		} catch (IOException e) {
			AndroidUtil.log("XML", "Parsing failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads and parses the file at the given path. Returns null when the file cannot be read or
	 * does not parse.
	 */
	public static XML load(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			return parse(out.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} finally {
			// Closed in finally, so the file is released when reading fails too.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Writes the document, with an XML declaration, to the given path in UTF-8. Returns false
	 * when the file cannot be written.
	 */
	public boolean save(String path) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(new File(path)), "UTF-8");
			writer.write(DECLARATION);
			writer.write(toString());
			// Flushed inside the try, so a failure to write the buffered text still returns false.
			// Close errors after that are ignored.
			writer.flush();
			return true;
		} catch (IOException e) {
			AndroidUtil.log("XML", "Saving " + path + " failed: " + e.getMessage());
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Builds a node named name whose children are the bundle's entries: each key becomes a child
	 * with the value's text, and a nested Bundle becomes a child with its own children.
	 */
	public static XML fromBundle(String name, Bundle bundle) {
		XML node = new XML(name);
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				// A nested Bundle recurses with its key as the node name. Other values become
				// their String.valueOf text, e.g. 5 gives "5".
				if (value instanceof Bundle)
					node.mChildren.add(fromBundle(key, (Bundle) value));
				else
					node.createChild(key, value == null ? "" : String.valueOf(value));
			}
		}
		return node;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	// ---------------------------------------------------------------- children

	/**
	 * Returns the child nodes in document order; an empty array for a leaf.
	 */
	public XML[] getChildren() {
		// Returns a new array, so changing the array leaves the children as they are. The nodes
		// themselves are shared.
		return mChildren.toArray(new XML[mChildren.size()]);
	}

	/**
	 * Returns the first child with the given name, or null.
	 */
	public XML getChild(String name) {
		for (XML child : mChildren) {
			if (child.mName.equals(name))
				return child;
		}
		return null;
	}

	/**
	 * Returns the value of the first child with the given name, or null when there is no such
	 * child.
	 */
	public String getChildValue(String name) {
		XML child = getChild(name);
		return child == null ? null : child.mValue;
	}

	/**
	 * Sets the value of the first child with the given name, appending the child when there is
	 * none. The child keeps its attributes and children.
	 */
	public void setChildValue(String name, String value) {
		XML child = getChild(name);
		if (child == null)
			child = createChild(name);
		child.mValue = value == null ? "" : value;
	}

	/**
	 * Appends a new empty child and returns it.
	 */
	public XML createChild(String name) {
		XML child = new XML(name);
		mChildren.add(child);
		return child;
	}

	/**
	 * Appends a new child with the given value and returns it.
	 */
	public XML createChild(String name, String value) {
		XML child = createChild(name);
		child.mValue = value == null ? "" : value;
		return child;
	}

	/**
	 * Makes the node a child of this node. A node that already is a child keeps its place;
	 * any other node is appended, so several children may share a name.
	 */
	public void setChild(XML child) {
		for (XML existing : mChildren) {
			// Compared by identity. An equal-looking clone counts as a different node and is
			// appended.
			if (existing == child)
				return;
		}
		mChildren.add(child);
	}

	/**
	 * Replaces the first child with the same name as the given node by that node, keeping its
	 * place; appends the node when there is no such child. Returns the node.
	 */
	public XML addOrReplaceChild(XML child) {
		for (int i = 0; i < mChildren.size(); i++) {
			if (mChildren.get(i).mName.equals(child.mName)) {
				// Only the first match is replaced; its subtree goes with it, and later children
				// of the same name stay.
				mChildren.set(i, child);
				return child;
			}
		}
		mChildren.add(child);
		return child;
	}

	/**
	 * Replaces the first child with the given name by a new leaf holding the value (its old
	 * attributes and children go), or appends such a leaf. Returns the new child.
	 */
	public XML addOrReplaceChild(String name, String value) {
		XML child = new XML(name);
		child.mValue = value == null ? "" : value;
		return addOrReplaceChild(child);
	}

	/**
	 * Returns the first child with the given name whose attribute has the given value, or null.
	 * For example getFirstChildWithAttribute("plist", "tag", "editaccount") finds
	 * {@code <plist tag="editaccount">}.
	 */
	public XML getFirstChildWithAttribute(String childName, String attribute, String value) {
		for (XML child : mChildren) {
			if (child.mName.equals(childName) && child.hasAttributeWithValue(attribute, value))
				return child;
		}
		return null;
	}

	// ---------------------------------------------------------------- attributes

	/**
	 * Returns the attribute's value, or null when the node has no such attribute.
	 */
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		mAttributes.put(name, value == null ? "" : value);
	}

	public void removeAttribute(String name) {
		mAttributes.remove(name);
	}

	public boolean hasAttributeWithValue(String name, String value) {
		String current = mAttributes.get(name);
		// A missing attribute or a null value never matches.
		return current != null && current.equals(value);
	}

	// ---------------------------------------------------------------- whole tree

	/**
	 * Returns a deep copy: changes to the copy do not reach this tree.
	 */
	@Override
	public XML clone() {
		XML copy = new XML(mName);
		copy.mValue = mValue;
		// The attribute strings can be shared because Strings are immutable. Children are cloned
		// recursively.
		copy.mAttributes.putAll(mAttributes);
		for (XML child : mChildren)
			copy.mChildren.add(child.clone());
		return copy;
	}

	/**
	 * A tree lives in Java memory, which the collector frees once nothing refers to it, so there
	 * is nothing to give back. The tree is left as it is: whoever was handed it (the engine keeps
	 * a provisioning it is given) may still read it.
	 */
	@Override
	public void release() {
	}

	/**
	 * Returns the node as XML text without a declaration, e.g.
	 * {@code <account id="1"><title>Home</title><rewriting/></account>}.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		out.append('<').append(mName);
		for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
			out.append(' ').append(attribute.getKey()).append("=\"");
			escape(out, attribute.getValue(), true);
			out.append('"');
		}
		// Example: a node with attributes but no value or children is written as <a id="1"/>.
		if (mValue.length() == 0 && mChildren.isEmpty()) {
			out.append("/>");
			return;
		}
		out.append('>');
		// The value is written before the children. Parsing joins and trims an element's text when
		// it has children, so a value " x " next to children comes back as "x".
		escape(out, mValue, false);
		for (XML child : mChildren)
			child.write(out);
		out.append("</").append(mName).append('>');
	}

	private static void escape(StringBuilder out, String text, boolean attribute) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"':
				// In element text a double quote needs no escape. Attribute values are delimited
				// by double quotes, so there it does.
				if (attribute) out.append("&quot;"); else out.append(c);
				break;
			// Attribute values lose raw line breaks and tabs when parsed, so those are written as
			// character references.
			case '\n':
				if (attribute) out.append("&#10;"); else out.append(c);
				break;
			case '\r':
				if (attribute) out.append("&#13;"); else out.append(c);
				break;
			case '\t':
				if (attribute) out.append("&#9;"); else out.append(c);
				break;
			default: out.append(c); break;
			}
		}
	}
}
