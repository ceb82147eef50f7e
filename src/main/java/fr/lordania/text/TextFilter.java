/*
 * Contract for transforming one input string into one filtered output string.
 */
package fr.lordania.text;

public interface TextFilter {
	public String filter(String input);
}
