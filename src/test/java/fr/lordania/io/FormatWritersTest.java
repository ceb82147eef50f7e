/*
 * Checks the text writers on the default pipeline's output for one sentence. Writers are compared
 * with each other where the tags may vary, and otherwise matched against tag shapes with regular
 * expressions.
 */
package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Text writers on a tagged and chunked sentence. */
public class FormatWritersTest {

	static final String TEXT = "Le petit chat dort.\n";

	@Test
	public void columnsMulticolumns2cols() throws Exception {
		String columns = run(TEXT, ".txt", "-w", "columns");
		// Each columns line is form, class, POS, best tag and weighted tags, separated by tabs.
		// The weight on the final period can be any number.
		assertTrue(columns, columns.matches("Le\t\\w+\tD\\w*\tD\\w*\tD\\w*:\\d+.*\npetit\t.*\nchat\t.*\ndort\t.*\n\\.\t\\w+\tWd\tWd\tWd:\\d+\n"));
		// multicolumns must give the same text as columns for this sentence.
		assertEquals(columns, run(TEXT, ".txt", "-w", "multicolumns"));
		// Keeping the first and fourth columns of each line turns the columns output into 2cols.
		// For example, "chat\tW\tN\tNcms\tNcms:7" becomes "chat\tNcms".
		assertEquals(columns.replaceAll("(?m)^(\\S+)\t[^\t]*\t[^\t]*\t([^\t]*)\t.*$", "$1\t$2"), run(TEXT, ".txt", "-w", "2cols"));
		// Two -W options combine, a column list and a pipe separator. The period has no lemma, so
		// its second field is empty.
		assertEquals("Le|le\npetit|petit\nchat|chat\ndort|dormir\n.|\n",
				run(TEXT, ".txt", "-w", "columns", "-W", "columns=form,lemma", "-W", "separator=|"));
	}

	/** pos-separator, as the window always sets it. */
	@Test
	public void posWithSeparator() throws Exception {
		String pos = run(TEXT, ".txt", "-w", "pos", "-W", "pos-separator=_");
		assertTrue(pos, pos.matches("Le_D\\w* petit_A\\w* chat_N\\w* dort_V\\w* \\._Wd\n"));
	}

	@Test
	public void chunksAndPenn() throws Exception {
		String chunks = run(TEXT, ".txt", "-w", "chunks", "--morphosyntaxer", "lpl", "--postagger", "lpl", "--chunker", "lpl-easy");
		// The chunk path is the last column. A bracket opens or closes a group at the token that
		// starts or ends it.
		assertTrue(chunks, chunks.matches("Le\t.*\t\\[utterance,\\[GN\npetit\t.*\tutterance,GN\nchat\t.*\tutterance,GN\\]\n"
				+ "dort\t.*\tutterance,\\[NV\\]\n\\.\t.*\tutterance\\]\n"));
		String penn = run(TEXT, ".txt", "-w", "penn", "--morphosyntaxer", "lpl", "--postagger", "lpl", "--chunker", "lpl-easy");
		// Penn output nests one tab deeper for each tree level, with tag and form in parentheses.
		assertTrue(penn, penn.matches("\\(S\n\t\\(GN\n\t\t\\(D\\w* Le\\)\n\t\t\\(A\\w* petit\\)\n\t\t\\(N\\w* chat\\)\\)\n"
				+ "\t\\(NV\n\t\t\\(V\\w* dort\\)\\)\n\t\\(Wd \\.\\)\\)\n"));
	}
}
