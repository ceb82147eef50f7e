/*
 * Checks that XmlData loads a file from a directory, walks its elements and writes them back, with
 * each test working only inside a JUnit temporary folder. A walk needs initializeTreeTraversal
 * first, which sets the current element to the root. After that, each traverse call moves the
 * current element until it returns false. The written file is then read as text or loaded again to
 * check the round trip.
 */
package lpl.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDataLoadWriteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The DTD and stylesheet are named but not created, so loading must not need them. The value
	 * mixes predefined entities, a numeric character reference and a line of whitespace between
	 * elements.
	 */
	private static final String DEFINITION =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE definition SYSTEM \"mars.dtd\">\n"
			+ "<?xml-stylesheet type=\"text/xsl\" href=\"mars.xsl\"?>\n"
			+ "<definition type=\"tokens\">\n"
			+ "\t<token id=\"apos\" regex=\"l&apos;[a-z]+ &amp; &lt;x&gt; &quot;q&quot;\"/>\n"
			+ "\t<entry lang=\"fr\">l&apos;homme &amp; l&#339;uvre</entry>\n"
			+ "</definition>\n";

	/**
	 * Writes the content as UTF-8 bytes, which matches the encoding the fixture declares.
	 */
	private File write(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Decodes as UTF-8 because the output header checked below declares that encoding.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A definition file (absent DTD, entities, split character data) loads, traverses and writes back. */
	@Test
	public void loadTraverseAndWriteBack() throws Exception {
		write("def.xml", DEFINITION);
		XmlData xml = new XmlData();
		xml.loadXmlFile(tmp.getRoot(), "def.xml");
		xml.initializeTreeTraversal();
		// assertSame and the == tests below compare references, so they pass only if element names
		// are the same String objects as the literals, such as interned strings.
		assertSame("definition", xml.getElementName(xml.getCurrentElement()));
		assertEquals("tokens", xml.getAttributeValue(xml.getCurrentElement(), "type"));

		List<String> walk = new ArrayList<String>();
		while (xml.traverse()) {
			XmlElement e = xml.getCurrentElement();
			walk.add(xml.getCurrentNodeState() + ":" + xml.getElementName(e));
			if (xml.getElementName(e) == "token")
				assertEquals("l'[a-z]+ & <x> \"q\"", xml.getAttributeValue(e, "regex"));
			if (xml.getElementName(e) == "entry") {
				// one text node: whitespace dropped, the parser's chunks merged
				assertEquals(1, e.getChildNumber());
				assertEquals("l'homme & l\u0153uvre", xml.getText(e.getTexteXML()));
			}
		}
		// The expected walk reports token once, entry twice and the root last.
		assertEquals("[2:token, 1:entry, 0:entry, 0:definition]", walk.toString());

		xml.writeXmlFile(tmp.getRoot(), "out.xml");
		String out = read(new File(tmp.getRoot(), "out.xml"));
		assertTrue(out, out.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		assertTrue(out, out.contains("<!DOCTYPE definition SYSTEM \"mars.dtd\">"));
		assertTrue(out, out.contains("<?xml-stylesheet type=\"text/xsl\" href=\"mars.xsl\"?>"));
		// The writer escapes the ampersand, angle brackets and quotes again but leaves the
		// apostrophe plain, and it writes the ligature as a numeric reference.
		assertTrue(out, out.contains("regex=\"l'[a-z]+ &amp; &lt;x&gt; &quot;q&quot;\""));
		assertTrue(out, out.contains(">l'homme &amp; l&#339;uvre</entry>"));

		// Loading the output again proves that the escaping reads back to the same values. The
		// first traverse reaches token and the second reaches entry.
		XmlData again = new XmlData();
		again.loadXmlFile(tmp.getRoot(), "out.xml");
		again.initializeTreeTraversal();
		again.traverse();
		assertEquals("l'[a-z]+ & <x> \"q\"", again.getAttributeValue(again.getCurrentElement(), "regex"));
		again.traverse();
		assertEquals("l'homme & l\u0153uvre", again.getText(again.getCurrentElement().getTexteXML()));
	}

	/** Slip in traverseWithStopOnTextLeaf: text after a child element was dropped, or looped for ever. */
	@Test(timeout = 10000)
	public void writeKeepsTextAfterChildElements() throws Exception {
		// The content is plain ASCII, so the ISO-8859-1 declaration still matches the UTF-8 bytes
		// written.
		write("mixed.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>a<c/>d<e/>f</r>");
		XmlData xml = new XmlData();
		xml.loadXmlFile(tmp.getRoot(), "mixed.xml");
		xml.writeXmlFile(tmp.getRoot(), "out.xml");
		// Whitespace is removed so that any indentation the writer adds does not affect the
		// comparison.
		String out = read(new File(tmp.getRoot(), "out.xml")).replaceAll("\\s", "");
		assertTrue(out, out.endsWith("<r>a<c/>d<e/>f</r>"));
	}

	/** A file that cannot be read fails at once, naming the file. */
	@Test
	public void missingFileFailsNamingIt() {
		// Only a RuntimeException is caught, so a checked or other failure type would fail the
		// test.
		try {
			new XmlData().loadXmlFile(tmp.getRoot(), "absent.xml");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("absent.xml"));
		}
	}
}
