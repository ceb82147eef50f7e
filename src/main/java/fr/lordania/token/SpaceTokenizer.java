/*
 * Tokenizer preset to split on runs of whitespace, so its pattern cannot be replaced later.
 */
package fr.lordania.token;

import java.util.regex.Pattern;

public class SpaceTokenizer extends RegexTokenizer implements Tokenizer {
	static final Pattern SPACEPATTERN=Pattern.compile("\\s+");
	public SpaceTokenizer() {
		super(SPACEPATTERN);
	}

}
