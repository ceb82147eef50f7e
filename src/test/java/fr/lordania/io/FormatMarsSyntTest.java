package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** MARS and SYNT readers (and variants) and writers. */
public class FormatMarsSyntTest {

	static final String MARS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document format=\"MARS_1.0\"><sample><utterance>\n"
			+ "<token form=\"Le\" regex_type=\"W\" features=\"D\" lemma=\"le\"><solution msc=\"Da-ms-d\"/>"
			+ "<proposition msc=\"Da-ms-d\" frequency=\"12\" lemma=\"le\"/><proposition msc=\"Pp3msa\" frequency=\"3\" lemma=\"le\"/></token>\n"
			+ "<token form=\"chat\" regex_type=\"W\" features=\"N\" lemma=\"chat\"><solution msc=\"Ncms\"/>"
			+ "<proposition msc=\"Ncms\" frequency=\"7\" lemma=\"chat\"/></token>\n</utterance></sample></document>\n";

	static final String SYNT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document format=\"SYNT_1.0\"><sample>\n"
			+ "<category label=\"SENT\"><category label=\"GN\"><category label=\"D\" features=\"Da-ms-d\" form=\"Le\" lemma=\"le\"/>"
			+ "<category label=\"N\" features=\"Ncms\" form=\"chat\" lemma=\"chat\"/></category>"
			+ "<category label=\"V\" features=\"Vmip3s\" form=\"dort\" lemma=\"dormir\"/></category>\n</sample></document>\n";

	@Test
	public void marsWrittenAndReadBack() throws Exception {
		String columns = "Le\tW\tD\tDa-ms-d\tDa-ms-d:12|Pp3msa:3\nchat\tW\tN\tNcms\tNcms:7\n";
		assertEquals(columns, run(MARS, ".xml", "-r", "MARS-postagger", "--tokenizer", "space", "-w", "columns"));
		File mars = FormatRun.file(run(MARS, ".xml", "-r", "MARS", "-R", "read-fields=POSTagger", "--tokenizer", "space", "-w", "MARS"), ".xml");
		assertEquals(columns, run(mars, "-r", "MARS", "-R", "read-fields=POSTagger", "--tokenizer", "space", "-w", "columns"));
		// variants read their own fields only
		assertEquals("Le\t\tD\t\t\nchat\t\tN\t\t\n", run(mars, "-r", "MARS-pos", "--tokenizer", "space", "-w", "columns"));
		assertEquals("Le\tW\tD\tDa-ms-d\tDa-ms-d:12\nchat\tW\tN\tNcms\tNcms:7\n",
				run(mars, "-r", "MARS", "-R", "read-fields=POSTagger", "-R", "only-bestmsi=true", "--tokenizer", "space", "-w", "columns"));
		// a tagged text in MARS, read back
		String text = "Le chat dort.\n";
		assertEquals(run(text, ".txt", "-w", "columns"),
				run(FormatRun.file(run(text, ".txt", "-w", "MARS"), ".xml"), "-r", "MARS-postagger", "--tokenizer", "space", "-w", "columns"));
	}

	@Test
	public void syntWrittenAndReadBack() throws Exception {
		String synt = run(SYNT, ".xml", "-r", "SYNT", "--tokenizer", "space", "-w", "SYNT");
		assertTrue(synt, synt.matches("(?s).*<document format=\"SYNT_1.0\">\\s*<sample>\\s*"
				+ "<category label=\"D\" features=\"Da-ms-d\" form=\"Le\" lemma=\"le\"/>\\s*"
				+ "<category label=\"N\" features=\"Ncms\" form=\"chat\" lemma=\"chat\"/>\\s*"
				+ "<category label=\"V\" features=\"Vmip3s\" form=\"dort\" lemma=\"dormir\"/>\\s*</sample>\\s*</document>"));
		assertEquals("Le\tD\tDa-ms-d\tle\nchat\tN\tNcms\tchat\ndort\tV\tVmip3s\tdormir\n", run(FormatRun.file(synt, ".xml"),
				"-r", "SYNT-msiposlemma", "--tokenizer", "space", "-w", "columns", "-W", "columns=form,pos,best-msi,lemma"));
		assertEquals("(S\n\t(D Le)\n\t(N chat)\n\t(V dort))\n",
				run(SYNT, ".xml", "-r", "SYNT", "-R", "read-sentences=true", "--tokenizer", "space", "-w", "penn"));
		assertTrue(run(SYNT, ".xml", "-r", "SYNT", "--tokenizer", "space", "-w", "StAX-SYNT")
				.matches("(?s)<\\?xml.*<document format=\"SYNT_1.0\">\\s*<sample>\\s*<category label=\"D\".*</sample>\\s*</document>"));
	}
}
