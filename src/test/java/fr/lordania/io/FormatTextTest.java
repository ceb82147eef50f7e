package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Readers raw, tokens, columns, 2cols from the command line. */
public class FormatTextTest {

	static final String COLUMNS = "Le\tW\tD\tDa-ms-d\tDa-ms-d:12|Pp3msa:3\nchat\tW\tN\tNcms\tNcms:7\n";

	@Test
	public void rawTaggedByTheDefaultPipeline() throws Exception {
		String out = run("Le chat dort.\nIl ronfle.\n\nDemain il pleuvra.\n", ".txt", "-r", "raw", "-w", "pos");
		// a blank line separates the two packets, one output line each
		assertTrue(out, out.matches("Le/D\\w* chat/N\\w* dort/V\\w* \\./Wd Il/P\\w* ronfle/\\w+ \\./Wd\n"
				+ "Demain/\\w+ il/P\\w* pleuvra/\\w+ \\./Wd\n"));
	}

	/** A reader given a new input reads it from the start. */
	@Test
	public void rawReaderReused() throws Exception {
		RawTextReader reader = new RawTextReader();
		for (String text : new String[] { "Le chat dort.", "Il pleut." }) {
			reader.init(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			assertArrayEquals(new String[] { text }, reader.nextPacket());
		}
	}

	@Test
	public void tokensColumnsAnd2colsReadBack() throws Exception {
		assertEquals("Le\nchat\nIl\n", run("Le\nchat\n\nIl\n", ".tok", "-r", "tokens", "--tokenizer", "space",
				"-w", "columns", "-W", "columns=form"));
		assertEquals(COLUMNS, run(COLUMNS, ".cols", "-r", "columns", "--tokenizer", "space", "-w", "columns"));
		// blank lines at the end make no empty packet
		assertEquals("Le\nchat\n", run("Le\nchat\n\n\n", ".tok", "-r", "tokens", "--tokenizer", "space",
				"-w", "columns", "-W", "columns=form"));
		assertEquals(COLUMNS, run(COLUMNS + "\n\n", ".cols", "-r", "columns", "--tokenizer", "space", "-w", "columns"));
		// an entry without weight before one with a weight
		assertEquals("Le\tW\tD\tDa-ms-d\tDa-ms-d:0|Pp3msa:3\n", run("Le\tW\tD\tDa-ms-d\tDa-ms-d|Pp3msa:3\n", ".cols",
				"-r", "columns", "--tokenizer", "space", "-w", "columns"));
		assertEquals("Le\tDa-ms-d\nchat\tNcms\n", run("Le\tDa-ms-d\nchat\tNcms\n", ".cols", "-r", "2cols",
				"--tokenizer", "space", "-w", "2cols"));
	}

	/** A separator that is a regex metacharacter splits on itself only; the columns key in any case is split on commas. */
	@Test
	public void columnsSeparatorPipe() throws Exception {
		assertEquals("Le\tD\tDa-ms-d\nchat\tN\tNcms\n", run("Le|W|D|Da-ms-d\nchat|W|N|Ncms\n", ".cols",
				"-r", "columns", "-R", "separator=|", "--tokenizer", "space", "-w", "columns", "-W", "COLUMNS=form,pos,best-msi"));
	}
}
