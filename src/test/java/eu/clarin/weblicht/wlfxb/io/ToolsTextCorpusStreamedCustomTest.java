package eu.clarin.weblicht.wlfxb.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.junit.Test;

import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusLayerTag;

public class ToolsTextCorpusStreamedCustomTest {

	static final String TCF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<D-Spin xmlns=\"http://www.dspin.de/data\" version=\"0.4\">\n"
			+ "<MetaData xmlns=\"http://www.dspin.de/data/metadata\"/>\n"
			+ "<TextCorpus xmlns=\"http://www.dspin.de/data/textcorpus\" lang=\"fr\">\n"
			+ "<text>Le chat</text>\n"
			+ "<tokens><token ID=\"t1\">Le</token><token ID=\"t2\">chat</token></tokens>\n"
			+ "</TextCorpus>\n</D-Spin>\n";

	static ByteArrayInputStream in() {
		return new ByteArrayInputStream(TCF.getBytes(StandardCharsets.UTF_8));
	}

	/** An absent optional layer stays null; the stock TextCorpusStreamed fails here. */
	@Test
	public void absentOptionalLayerStaysNull() throws Exception {
		TextCorpusStreamedCustom tc = new TextCorpusStreamedCustom(in(),
				EnumSet.of(TextCorpusLayerTag.TOKENS, TextCorpusLayerTag.POSTAGS, TextCorpusLayerTag.SENTENCES),
				EnumSet.of(TextCorpusLayerTag.TOKENS));
		assertEquals(2, tc.getTokensLayer().size());
		assertEquals("chat", tc.getTokensLayer().getToken(1).getString());
		assertNull(tc.getPosTagsLayer());
		assertNull(tc.getSentencesLayer());
		tc.close();
	}

	@Test
	public void absentMinimalLayerFails() {
		try {
			new TextCorpusStreamedCustom(in(), EnumSet.of(TextCorpusLayerTag.TOKENS), EnumSet.of(TextCorpusLayerTag.SENTENCES));
			fail();
		} catch (WLFormatException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Following layers could not be read: [SENTENCES]"));
		}
	}
}
