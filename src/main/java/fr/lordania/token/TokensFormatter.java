package fr.lordania.token;

import java.util.List;

/**
 * Formats a whole packet of tokens as one string.
 */
public interface TokensFormatter {

	String format(List<Token> tokens);
}
