/*
 * Checks tokenizers. read wraps a RawTextReader in a TokenizeTextReader and returns the single
 * packet of a one-line text. The tests check each token's string against its offsets, that a long
 * text is rebuilt whole from tokens and kept separators, and, through TaggerUI.start, that the
 * oral tokenizer keeps pauses and cut words.
 */
package fr.lordania.lpl;

import static org.junit.Assert.*;

import fr.lordania.io.RawTextReader;
import fr.lordania.io.TokenizeTextReader;
import fr.lordania.token.Token;
import fr.lordania.tools.Offset;
import fr.lordania.ui.TaggerUI;
import fr.lordania.ui.UITools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenizerJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** raw reader + tokenizer NAME on a one-line text: every token of its one packet */
	static List<Token> read(String tokenizer, String text, boolean keepSeparators) {
		RawTextReader raw = new RawTextReader();
		raw.init(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		// UITools.createTokenizer builds the tokenizer from its name.
		TokenizeTextReader reader = new TokenizeTextReader(raw, UITools.createTokenizer(tokenizer));
		// With separators kept, spaces come out as tokens too, so joining every token gives back
		// the text.
		reader.setKeepSeparators(keepSeparators);
		List<Token> tokens = reader.nextTokens();
		// A one-line text makes one packet, so a second call must return null.
		assertNull(reader.nextTokens());
		return tokens;
	}

	@Test
	public void lplTokensAndOffsets() {
		String text = "Le chat dort. L'homme mange 3 pommes, aujourd'hui.";
		List<Token> tokens = read("lpl", text, false);
		List<String> strings = new ArrayList<>();
		for (Token token : tokens) {
			strings.add(token.string());
			Offset offset = (Offset) token;
			// Each token's start and end offsets must cut its own string out of the text.
			assertEquals(token.string(), text.substring(offset.getStartOffset(), offset.getEndOffset()));
		}
		assertEquals("Le chat dort . L' homme mange 3 pommes , aujourd'hui .", String.join(" ", strings));
		// Token 4 is "L'" at 14, right after "dort. ", and "homme" starts at 16 because the
		// apostrophe ends "L'".
		assertEquals(14, ((Offset) tokens.get(4)).getStartOffset());
		assertEquals(16, ((Offset) tokens.get(5)).getStartOffset());
	}

	/**
	 * a long text with a rule line longer than a tokenizer buffer (601 chars) in which no class
	 * matches (the gap token of such a buffer must start where the buffer starts, or the text
	 * comes out repeated, here for ever)
	 */
	@Test(timeout = 30000)
	public void longTextComesOutWhole() {
		StringBuilder sb = new StringBuilder();
		// About 1500 characters of ordinary text come first, so the long run does not open the
		// text.
		while (sb.length() < 1500)
			sb.append("Le chat dort. L'homme mange 3 pommes, aujourd'hui ! ");
		// 700 repeats of one character make a run longer than the 601-character buffer.
		for (int i = 0; i < 700; i++)
			sb.append('\u2500');
		while (sb.length() < 3500)
			sb.append(" Il mange une pomme.");
		String text = sb.toString();
		StringBuilder out = new StringBuilder();
		for (Token token : read("lpl", text, true)) {
			// Each token must start exactly where the text rebuilt so far ends, so nothing is
			// skipped or repeated.
			assertEquals(out.length(), ((Offset) token).getStartOffset());
			out.append(token.string());
		}
		// Together with the offset check, this equality shows that the tokens cover the text
		// exactly once.
		assertEquals(text, out.toString());
	}

	@Test
	public void oralKeepsPausesAndTruncatedWords() throws Exception {
		File in = tmp.newFile("in.txt"), out = new File(tmp.getRoot(), "out.txt");
		Files.write(in.toPath(), "euh le chat # il dort bonj- bonjour".getBytes(StandardCharsets.UTF_8));
		// 0 means success, and the output file has one tab-separated line per token.
		assertEquals(0, TaggerUI.start(new String[] {"--tokenizer", "lpl-oral", "-w", "columns", "-o", out.getPath(), in.getPath()}));
		List<String> first = new ArrayList<>();
		for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty())
				first.add(line.split("\t")[0]);
		// "#" and the cut "bonj-" each stay a single token.
		assertEquals("euh le chat # il dort bonj- bonjour", String.join(" ", first));
	}
}
