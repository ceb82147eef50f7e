package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
