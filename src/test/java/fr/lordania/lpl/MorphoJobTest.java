/*
 * Checks the morphosyntaxers through FormatRun on short texts, and reads the columns output per
 * token with line(). checkEngine holds the checks shared by the "lpl" and "oldlpl" engines; the
 * oral and unknown-word tests use the old engine only. The last test compares an MSObservation
 * built by LPLMorphosyntaxer tag by tag with one built from a CountTable, entry by entry.
 */
package fr.lordania.lpl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.lordania.io.FormatRun;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjectImpl;
import fr.lordania.ui.TaggerUI;
import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSObservation;
import lpl.tal.patterns.CountTable;

/**
 * The morphosyntaxers "lpl" (NeoMorphosyntaxer) and "oldlpl*" (LPLMorphosyntaxer) on the shipped
 * lexicons and tokens definitions, through the command line.
 */
public class MorphoJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String TEXT = "Le petit chat dort. Il mange une pomme.";

	/**
	 * Gives every text the .txt extension, so each test passes only its options.
	 */
	static String run(String text, String... options) throws Exception {
		return FormatRun.run(text, ".txt", options);
	}

	/** the columns line of a token: form, class, POS, best tag, weighted tags */
	static String line(String columns, String form) {
		// Returns the first line that starts with the form plus a tab, so "Le" cannot match "Les".
		// A missing form fails the test, and the return after fail exists only because the
		// compiler needs one.
		for (String line : columns.split("\n"))
			if (line.startsWith(form + "\t")) return line;
		fail("no line for '" + form + "' in\n" + columns);
		return null;
	}

	void checkEngine(String morphosyntaxer) throws Exception {
		// The tokenizer is fixed to "lpl" so that only the morphosyntaxer differs between the two
		// engines.
		String res = run(TEXT, "--tokenizer", "lpl", "--morphosyntaxer", morphosyntaxer, "-w", "columns");
		String le = line(res, "Le");
		// "Le" is both determiner and pronoun, so both tags must appear with weights.
		assertTrue(le, le.contains("Damsd:") && le.contains("Pp3msa:"));
		assertTrue(res, line(res, "mange").contains("Vmip3s:"));
		// The period has the single tag Wd with weight 1.
		assertTrue(res, line(res, ".").endsWith("\tWd:1"));
	}

	@Test
	public void neoEngine() throws Exception {
		checkEngine("lpl");
	}

	@Test
	public void oldEngine() throws Exception {
		checkEngine("oldlpl");
	}

	/** oral: the extra lexicon is read; a lowercase form opening the text keeps its lexicon frequency (not counted twice) */
	@Test
	public void oldEngineOral() throws Exception {
		String res = run("euh le chat # il dort", "--tokenizer", "lpl-oral", "--morphosyntaxer", "oldlpl-oral", "-w", "columns");
		// Stays null if the extra lexicon has no "euh" entry, and then the check below fails on
		// "I:null".
		String frequency = null;
		// The expected frequency is the fourth tab field of the lexicon line, taken from the
		// shipped file, so the test follows that file's contents.
		for (String entry : Files.readAllLines(new File("resources/fr/dictionaries/lpl-oral.lexicon-extra").toPath(), StandardCharsets.UTF_8))
			if (entry.startsWith("euh\t")) frequency = entry.split("\t")[3];
		assertTrue(res, line(res, "euh").endsWith("\tI:" + frequency));
		// The pause mark # gets the class pause.
		assertTrue(res, line(res, "#").contains("\tpause\t"));
	}

	/** an unknown word gets the fallback tags of the tokens definition, and the program's standard output carries only the result */
	@Test
	public void oldEngineUnknownWordOnStandardOutput() throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), "Le zorglub dort.".getBytes(StandardCharsets.UTF_8));
		// Standard output is swapped for a buffer and restored in finally, even if start throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			assertEquals(0, TaggerUI.start(new String[] {"--tokenizer", "lpl", "--morphosyntaxer", "oldlpl", "-w", "columns", in.getPath()}));
		} finally {
			System.setOut(out);
		}
		String res = buf.toString("UTF-8");
		assertTrue(res, line(res, "zorglub").contains("\tnot_in_the_lexicon\t"));
		// Only the four token lines (Le, zorglub, dort, the period) may appear, so any extra text
		// on standard output changes this count.
		assertEquals(res, 4, res.trim().split("\n").length);
	}

	/** an MSObservation built tag by tag equals the one the lexicon builds from the summed counts */
	@Test
	public void msObservationByIncrements() throws Exception {
		File dir = new File("resources/fr/postagger");
		CategoriesDefinition cd = new CategoriesDefinition();
		cd.readCategoriesDefinition(dir, "lpl.categoriesdefinitions.xml");
		ViterbiPattern vp = ViterbiPatternsModel.loadNonConditionalViterbiPattern(dir, "lpl.viterbipatterns.txt");
		// Uses the global tree level, the same one whose indexes computeGlobalTreeIndex gives
		// below.
		LPLCategoriesDefinition.LevelIndexer indexer = new LPLCategoriesDefinition.LevelIndexer(cd, LPLCategoriesDefinition.IndexesLevel.GLOBAL_TREE);

		// "Damsd" appears twice, with 300 and 200, so its summed count is 500. Both paths must
		// merge the duplicate the same way.
		List<WeightedObject<String>> tags = Arrays.<WeightedObject<String>>asList(new WeightedObjectImpl<String>("Pp3msa", 100),
				new WeightedObjectImpl<String>("Damsd", 300), new WeightedObjectImpl<String>("Ncms", 7), new WeightedObjectImpl<String>("Damsd", 200));
		CountTable ct = new CountTable(cd.number_of_global_tree_categories);
		// Each tag's weight is added at its global tree index, and both Damsd entries fall on one
		// index.
		for (WeightedObject<String> tag : tags) ct.incrementEntry(cd.computeGlobalTreeIndex(tag.object(), (byte) 2, 0), tag.intWeight());
		MSObservation expected = MSObservation.formsObservation(ct, vp, false);

		// The helper receives the Viterbi pattern converted to indexed probabilities and adds the
		// tags one at a time.
		MSObservation actual = LPLMorphosyntaxer.incrementTagsInMSObservation(null, tags, indexer, false,
				NeoMorphosyntaxer.ViterbiPattern2IndexedProbabilities(vp), true, null);
		assertEquals(expected.number_of_occurrences, actual.number_of_occurrences);
		assertEquals(expected.getListSize(), actual.getListSize());
		for (int i = 0; i < expected.getListSize(); i++) {
			assertEquals(expected.getIndexMSCategoryObs(i), actual.getIndexMSCategoryObs(i));
			// Probabilities must match exactly, with a delta of 0.
			assertEquals(expected.getMSCategoryObs(i).proba, actual.getMSCategoryObs(i).proba, 0f);
		}
	}
}
