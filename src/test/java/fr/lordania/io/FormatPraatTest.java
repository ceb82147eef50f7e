package fr.lordania.io;

import static fr.lordania.io.FormatRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lordania.token.SpaceTokenizer;
import fr.lordania.token.Token;
import fr.lordania.tools.FixedOffsetObject;
import fr.lordania.tools.Offset;
import fr.lordania.tools.UtteranceBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Praat TextGrid readers and writer; the token groups of UtteranceBuilder behind them. */
public class FormatPraatTest {

	static final String TEXTGRID = "File type = \"ooTextFile\"\nObject class = \"TextGrid\"\n\nxmin = 0\nxmax = 4.5\n"
			+ "tiers? <exists>\nsize = 1\nitem []:\nitem [1]:\nclass = \"IntervalTier\"\nname = \"IPU\"\nxmin = 0\nxmax = 4.5\n"
			+ "intervals: size = 3\nintervals [1]:\nxmin = 0\nxmax = 1.2\ntext = \"le chat dort\"\n"
			+ "intervals [2]:\nxmin = 1.2\nxmax = 2.8\ntext = \"#\"\nintervals [3]:\nxmin = 2.8\nxmax = 4.5\ntext = \"il pleut\"\n";

	static final String TIMES = "le\t\t\t\ttime=[0.0,0.39999999999999997]\nchat\t\t\t\ttime=[0.39999999999999997,0.7999999999999999]\n"
			+ "dort\t\t\t\ttime=[0.7999999999999999,1.2]\n#\t\t\t\ttime=[1.2,2.8]\n"
			+ "il\t\t\t\ttime=[2.8,3.65]\npleut\t\t\t\ttime=[3.65,4.5]\n";

	/** Times on the tokens; the written TextGrid keeps IPU, adds S-token and S-morphosyntax, and reads back. */
	@Test
	public void textgridTimesWrittenAndReadBack() throws Exception {
		assertEquals(TIMES, run(TEXTGRID, ".TextGrid", "-r", "praat-textgrid", "-R", "tokenizer=space", "--tokenizer", "space", "-w", "debug-time"));
		java.io.File grid = FormatRun.file(run(TEXTGRID, ".TextGrid", "-r", "praat-textgrid", "-w", "praat-textgrid"), ".TextGrid");
		String written = FormatRun.read(grid);
		assertTrue(written, written.matches("(?s).*name = \"IPU\".*name = \"S-token\".*name = \"S-morphosyntax\".*"));
		assertEquals(TIMES, run(grid, "-r", "praat-textgrid", "-R", "tier=S-token", "-R", "tokenizer=space", "--tokenizer", "space", "-w", "debug-time"));
		// text reader: a pause longer than the threshold ends the utterance
		assertEquals("le/ chat/ dort/ #/\nil/ pleut/\n", run(TEXTGRID, ".TextGrid", "-r", "praat-textgrid-text", "--tokenizer", "space", "-w", "pos"));
		assertEquals("le/ chat/ dort/ #/ il/ pleut/\n", run(TEXTGRID, ".TextGrid", "-r", "praat-textgrid-text",
				"-R", "end-utterance-threshold=2.0", "--tokenizer", "space", "-w", "pos"));
	}

	/** Separator tokens (kept) lie between the annotations: every later annotation still gets its tokens. */
	@Test
	public void groupsAfterATokenOutsideTheAnnotations() {
		UtteranceBuilder builder = new UtteranceBuilder(null);
		StringBuffer utterance = new StringBuffer();
		List<Offset> annotations = new ArrayList<>();
		for (String text : new String[] {"bonjour", "le monde", "oui"})
			builder.appendToUtterance(utterance, text, annotations);
		List<Token> tokens = new SpaceTokenizer().tokenize(utterance.toString(), true);
		List<FixedOffsetObject<Offset>> groups = UtteranceBuilder.tokensGroupsOffsets(tokens, annotations, null);
		assertEquals(3, groups.size());
		// annotation 1 = tokens 2..4 (le, " ", monde), annotation 2 = token 6 (oui)
		assertEquals("[2,4] [6,6]", range(groups.get(1)) + " " + range(groups.get(2)));
		assertEquals(2, groups.get(2).object.getStartOffset());
	}

	static String range(Offset o) {
		return "[" + o.getStartOffset() + "," + o.getEndOffset() + "]";
	}
}
