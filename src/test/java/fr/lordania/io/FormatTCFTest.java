/*
 * Checks the TCF reader and writer, both through the command-line helper FormatRun.run and
 * directly through TCFWlfxbTokensReader and TCFWlfxbTokensWriter. tcf builds a small TCF document
 * for the sentence "Le chat dort.", with offset tokens, one sentence and POS tags; callers add
 * extra layers to it. The tests cover a write-then-read round trip, reading every field with a
 * partial morphology layer, and writing sentence packets without doubling a sentence.
 */
package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;

import fr.lordania.token.Token;
import fr.lordania.weblicht.TCFWlfxbTokensReader;
import fr.lordania.weblicht.TCFWlfxbTokensWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** TCF reader and writer. */
public class FormatTCFTest {

	/**
	 * layers goes in verbatim after the POStags layer, so it must be empty or well-formed layer
	 * XML. The token start and end attributes index the text element: "chat" spans 3 to 7.
	 */
	static String tcf(String layers) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D-Spin xmlns=\"http://www.dspin.de/data\" version=\"0.4\">\n"
				+ "<MetaData xmlns=\"http://www.dspin.de/data/metadata\"/>\n"
				+ "<TextCorpus xmlns=\"http://www.dspin.de/data/textcorpus\" lang=\"fr\">\n<text>Le chat dort.</text>\n"
				+ "<tokens charOffsets=\"true\"><token ID=\"t_0\" start=\"0\" end=\"2\">Le</token><token ID=\"t_1\" start=\"3\" end=\"7\">chat</token>"
				+ "<token ID=\"t_2\" start=\"8\" end=\"12\">dort</token><token ID=\"t_3\" start=\"12\" end=\"13\">.</token></tokens>\n"
				+ "<sentences><sentence ID=\"s_0\" tokenIDs=\"t_0 t_1 t_2 t_3\"/></sentences>\n"
				+ "<POStags tagset=\"LPL\"><tag tokenIDs=\"t_0\">D</tag><tag tokenIDs=\"t_1\">N</tag><tag tokenIDs=\"t_2\">V</tag><tag tokenIDs=\"t_3\">W</tag></POStags>\n"
				+ layers + "</TextCorpus>\n</D-Spin>\n";
	}

	@Test
	public void tcfWrittenAndReadBack() throws Exception {
		String text = "Le chat dort.\nIl a mangé les pommes.\n";
		// Tags the raw text and writes it as TCF. FormatRun.file then stores that output in a .tcf
		// file so it can be read back.
		File tcf = FormatRun.file(run(text, ".txt", "-r", "raw", "-w", "TCF"), ".tcf");
		// Reading the TCF and writing it again must give the same file. The space tokenizer is
		// used because the tokens arrive already split.
		assertEquals(FormatRun.read(tcf), run(tcf, "-r", "TCF", "--tokenizer", "space", "-w", "TCF"));
		// same tokens, POS, morphosyntax and lemmas as the tagger gave
		assertEquals(run(text, ".txt", "-r", "raw", "-w", "columns", "-W", "columns=form,pos,best-msi,lemma"),
				run(tcf, "-r", "TCF", "--tokenizer", "space", "-w", "columns", "-W", "columns=form,pos,best-msi,lemma"));
		// With one packet per sentence, the four tokens keep the tags D, N, V and W from the
		// POStags layer built by tcf.
		assertEquals("Le/D chat/N dort/V ./W\n", run(tcf(""), ".tcf", "-r", "TCF", "-R", "packet-element=SENTENCE",
				"--tokenizer", "space", "-w", "pos"));
	}

	/** read-fields "*" (all fields) and a token without morphology analysis. */
	@Test
	public void tcfAllFieldsAndPartialMorphology() throws Exception {
		// Only t_1 ("chat") gets an analysis, so the other three tokens have none.
		String morphology = "<morphology><analysis tokenIDs=\"t_1\"><tag><fs><f name=\"category\">noun</f><f name=\"type\">common</f>"
				+ "<f name=\"gender\">masculine</f><f name=\"number\">singular</f></fs></tag></analysis></morphology>\n";
		// With every field read, the four feature values of "chat" give Ncms in the best-msi
		// column, and tokens without analysis get an empty one. The lemma column is empty for all
		// tokens because tcf has no lemma layer.
		assertEquals("Le\tD\t\t\nchat\tN\tNcms\t\ndort\tV\t\t\n.\tW\t\t\n",
				run(tcf(morphology), ".tcf", "-r", "TCF", "-R", "read-fields=*", "--tokenizer", "space", "-w", "columns", "-W", "columns=form,pos,best-msi,lemma"));
	}

	/** Sentence packets and the sentences layer together write each sentence once. */
	@Test
	public void tcfSentencePacketsNotDoubled() throws Exception {
		// Reads directly, without FormatRun, so the test can count the sentence elements the
		// writer emits.
		TCFWlfxbTokensReader reader = new TCFWlfxbTokensReader();
		reader.init(new ByteArrayInputStream(tcf("").getBytes(StandardCharsets.UTF_8)));
		List<Token> tokens = reader.nextTokens();
		TCFWlfxbTokensWriter writer = new TCFWlfxbTokensWriter();
		// The case under test: sentence packets written while the tokens also carry the sentences
		// layer.
		writer.setPacketType(TCFWlfxbTokensReader.SENTENCE_PACKETTYPE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.init(out);
		writer.writeTokens(tokens);
		writer.close();
		// Splitting on the opening tag gives one piece more than there are occurrences, so 1 means
		// exactly one sentence element.
		assertEquals(1, out.toString("UTF-8").split("<tc:sentence ").length - 1);
	}
}
