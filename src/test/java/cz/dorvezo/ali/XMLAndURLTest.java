/*
 * Checks two parts of the content layer under Robolectric. The first is an XML tree parsed from
 * escaped text, saved to the app's files directory and loaded back unchanged, with null for
 * malformed text, broken files and missing files. The second is find-first addresses, which try
 * each listed source in order and yield the first that exists, alongside resource addresses
 * resolved by name.
 */
package cz.dorvezo.ali;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The XML tree's text round trip and find-first addresses, which settings and the start rest on. */
@RunWith(RobolectricTestRunner.class)
public class XMLAndURLTest {

	@Test
	public void xmlSurvivesSaveAndLoadAndRefusesMalformedText() throws Exception {
		// The attribute and the title use the escapes &amp;, &lt; and &gt;, which must come back
		// decoded. The root holds only child elements and whitespace, yet its own value must read
		// as empty.
		XML doc = XML.parse("<?xml version=\"1.0\"?>\n<account id=\"a &amp; b\">\n  <title>Tom &lt;&amp;&gt; \"Jerry\"</title>\n"
				+ "  <codecs><codec>PCMU</codec><codec>GSM</codec></codecs>\n  <empty/>\n</account>");
		assertEquals("account", doc.getName());
		assertEquals("a & b", doc.getAttribute("id"));
		assertEquals("Tom <&> \"Jerry\"", doc.getChildValue("title"));
		assertEquals("", doc.getValue());
		assertEquals("GSM", doc.getChild("codecs").getChildren()[1].getValue());
		assertNull(doc.getChildValue("missing"));

		doc.createChild("password", "p@ss\nword");
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "account.xml");
		assertEquals(true, doc.save(file.getPath()));
		XML loaded = XML.load(file.getPath());
		// Comparing the serialised text of both trees shows that saving keeps every element,
		// attribute and escape, including the newline in the password.
		assertEquals(doc.toString(), loaded.toString());
		assertEquals("p@ss\nword", loaded.getChildValue("password"));

		assertNull(XML.parse("<account><title>x</account>"));
		assertNull(XML.parse("plain text"));
		// The saved file is overwritten with an unclosed document, so load must return null rather
		// than a partial tree.
		Files.write(file.toPath(), "<account><title>".getBytes(StandardCharsets.UTF_8));
		assertNull(XML.load(file.getPath()));
		assertNull(XML.load(new File(file.getParent(), "none.xml").getPath()));
	}

	@Test
	public void findFirstPicksTheFirstSourceThatExists() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String address = "find-first:file.data:asset?plists/settings.plist";
		// Only the asset exists.
		assertEquals("plist", new URL(address).asXML().getName());

		File plists = new File(context.getDir("data", Context.MODE_PRIVATE), "plists");
		plists.mkdirs();
		Files.write(new File(plists, "settings.plist").toPath(), "<saved/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("saved", new URL(address).asXML().getName());
		// Sources are tried left to right: the missing asset is skipped and the data file written
		// above is returned as its raw text.
		assertEquals("<saved/>", new URL("find-first:asset=plists/none.plist:file.data=plists/settings.plist").asString());

		assertNull(new URL("find-first:asset=plists/none.plist:file.data=none.xml").asString());
		assertNull(new URL("find-first:file.data:asset?none.xml").asXML());

		// App resources by name, with a type prefix or (a string) without one.
		assertEquals(context.getString(R.string.ok), new URL("res:string:ok").asString());
		assertEquals(context.getString(R.string.ok), new URL("resource:ok").asString());
	}
}
