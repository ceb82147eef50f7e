package fr.lordania.io;

import static org.junit.Assert.assertEquals;

import fr.lordania.token.SpaceTokenizer;
import fr.lordania.token.Token;
import fr.lordania.tools.FixedOffsetObject;
import fr.lordania.tools.Offset;
import fr.lordania.tools.UtteranceBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FormatPraatTest {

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
