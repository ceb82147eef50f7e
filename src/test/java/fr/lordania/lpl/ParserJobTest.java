package fr.lordania.lpl;

import static org.junit.Assert.*;

import org.junit.Test;

import fr.lordania.io.FormatRun;

/**
 * The parser "lpl" (LPLParser on the tagger's model files), through the command line.
 */
public class ParserJobTest {
	static String run(String text, String... options) throws Exception {
		return FormatRun.run(text, ".txt", options).replaceAll("\\s+", " ").trim();
	}

	@Test
	public void pennTree() throws Exception {
		assertEquals("(S (GN (Da Le) (Af petit) (Nc chat)) (Vm dort) (Wd .))",
				run("Le petit chat dort.", "--parser", "lpl", "-w", "penn"));
	}

	/** lazy, behind the tagger: every token is already tagged, the parser must still parse */
	@Test
	public void lazyBehindTagger() throws Exception {
		assertEquals("(S (GN (Da Le) (Af petit) (Nc chat)) (Vm dort) (Wd .))",
				run("Le petit chat dort.", "--lazy", "--morphosyntaxer", "lpl", "--postagger", "lpl", "--parser", "lpl", "-w", "penn"));
	}
}
