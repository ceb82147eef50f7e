/*
 * Contract for splitting text into string pieces or offset tokens, with overloads that choose
 * whether separator matches are kept in the result.
 */
package fr.lordania.token;

import java.util.List;

public interface Tokenizer {

	public abstract String[] split(String text, boolean keepSeparators);

	public abstract String[] split(String text);

	public abstract List<Token> tokenize(String text);

	public abstract List<Token> tokenize(String text, boolean keepSeparators);

}
