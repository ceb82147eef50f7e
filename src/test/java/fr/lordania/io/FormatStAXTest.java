package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/** XML text (StAX and the connected writers) and the tika readers. */
public class FormatStAXTest {

	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc><p>Le chat dort.</p><note>Il pleut.</note></doc>";

	@Test
	public void staxInputKeptTextReplaced() throws Exception {
		assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<doc><p>\nLe\nchat\ndort.\n</p><note>\nIl\npleut.\n</note></doc>",
				run(XML, ".xml", "-r", "StAX", "--tokenizer", "space", "-w", "StAX-columns", "-W", "columns=form"));
		String pos = run(XML, ".xml", "-r", "StAX", "-w", "StAX-pos");
		assertTrue(pos, pos.matches("(?s).*<doc><p>\nLe/D\\w* chat/N\\w* dort/V\\w* \\./Wd\n</p><note>\nIl/P\\w* pleut/\\w+ \\./Wd\n</note></doc>"));
		String mars = run(XML, ".xml", "-r", "StAX", "-w", "StAX-MARS");
		assertTrue(mars, mars.matches("(?s).*<doc><p>\\s*<utterance>\\s*<token form=\"Le\".*</p><note>.*<token form=\"pleut\".*</note></doc>"));
		String synt = run(XML, ".xml", "-r", "StAX", "-w", "StAX-SYNT");
		assertTrue(synt, synt.matches("(?s).*<doc><p>\\s*<category label=\"D\\w*\" features=\"D\\w*\" form=\"Le\".*</note></doc>"));
		// a non-UTF-8 input: the output declares the encoding it is written in
		File latin1 = FormatRun.file("", ".xml");
		Files.write(latin1.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<doc><p>Où est le garçon ?</p></doc>"
				.getBytes(StandardCharsets.ISO_8859_1));
		File out = FormatRun.file(run(latin1, "-r", "StAX", "-w", "StAX-pos"), ".xml");
		String text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out).getDocumentElement().getTextContent();
		assertTrue(text, text.matches("\\s*Où/\\w+ est/\\w+ le/\\w+ garçon/\\w+ \\?/Wd\\s*"));
	}

	/** Slip: a CDATA section inside a packet was neither packet text nor kept. */
	@Test
	public void cdataInsidePacketIsText() {
		StAXTextReader2 reader = new StAXTextReader2();
		reader.setPacketElement("p");
		reader.init(new ByteArrayInputStream("<doc><p><![CDATA[Le]]> chat dort.</p></doc>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("[Le chat dort.]", Arrays.toString(reader.nextPacket()));
	}

	@Test
	public void tika() throws Exception {
		assertEquals("Le\nchat\ndort.\nIl\npleut.\n", run("Le chat dort.\nIl pleut.\n", ".txt", "-r", "tika-raw",
				"--tokenizer", "space", "-w", "columns", "-W", "columns=form"));
		String html = run("<html><head><title>t</title></head><body><p>Le chat dort.</p><p>Il pleut.</p></body></html>",
				".html", "-r", "tika-xhtml", "--tokenizer", "space", "-w", "StAX-columns", "-W", "columns=form");
		assertTrue(html, html.matches("(?s).*<body>\\s*<p>\nLe\nchat\ndort.\n</p>\\s*<p>\nIl\npleut.\n</p>\\s*</body>.*"));
	}
}
