package fr.lordania.lpl;

import static org.junit.Assert.*;

import org.junit.Test;

import fr.lordania.io.FormatRun;

/**
 * The POS taggers on their shipped model files (resources/fr/postagger), through the command line.
 */
public class TaggerModelsJobTest {
	static String run(String text, String... options) throws Exception {
		return FormatRun.run(text, ".txt", options).trim();
	}

	/** default pipeline: morphosyntaxer "lpl" + written postagger "lpl" (lpl.categoriesdefinitions.xml, lpl.viterbipatterns.txt) */
	@Test
	public void writtenTagger() throws Exception {
		assertEquals("Le/Da petit/Af chat/Nc dort/Vm ./Wd Il/Pp mange/Vm une/Da pomme/Nc ./Wd",
				run("Le petit chat dort. Il mange une pomme.", "-w", "pos"));
	}

	/** oral mode: the oral tokenizer keeps the pause, the oral tagger (lpl-oral.defcat.xml, lpl-oral.pmviterbi.txt) tags it and ends the utterance */
	@Test
	public void oralTagger() throws Exception {
		assertEquals("euh/I le/Da chat/Nc #/Wm il/Pp dort/Vm ./Wd",
				run("euh le chat # il dort", "--oral", "-w", "pos"));
	}
}
