package fr.lordania.text;

import java.util.regex.Pattern;

public class TOEFilter implements TextFilter {
	
	/**
	 * Matches one @ not touching another @, with at most one whitespace character eaten on each
	 * side. So "oui @ non" becomes "oui non", and "@@" is never matched.
	 */
	public final static Pattern RIRE = Pattern.compile("(?:\\s|(?<!@))@(?:\\s|(?!@))");
	public final static Pattern SEQUENCE_RIRE = Pattern.compile("@@(.*?)@@");
	/**
	 * Only letters inside the parentheses: "(e)" gives "e", but "(1)" and "()" stay as they are.
	 */
	public final static Pattern ELISION = Pattern.compile("\\((\\p{L}+)\\)");
	public final static Pattern AMORCE = Pattern.compile("\\p{L}+-(?:\\s|$)");
	/**
	 * The marked word and up to one space on each side are replaced by a single space, so "les =z=
	 * amis" gives "les amis".
	 */
	public final static Pattern LIAISON_INATTENDUE = Pattern.compile("\\s?=(\\p{L}+)=\\s?");
	/**
	 * Non-greedy groups, so "[ouais, oui]" gives "ouais". Only the first form is kept, and each
	 * bracket pair is handled separately.
	 */
	public final static Pattern REALISATION_NON_STANDARD = Pattern.compile("\\[(.*?),\\s?(.*?)\\]");
	
	public static final boolean SPLIT_UNDERSCORE = true;
	
	/**
	 * returns toe string after replace all single laugh markers (@) by a space.
	 */
	public static final String removeRire(String toe) {
		return RIRE.matcher(toe).replaceAll(" ");
	}
	
	/**
	 * returns toe string after replace marked sequence of laughs by captured sequence.
	 */
	public static final String removeSequenceRire(String toe) {
		return SEQUENCE_RIRE.matcher(toe).replaceAll("$1");
	}
	
	/**
	 * returns toe string after removing parentheses around words.
	 */
	public static final String removeElision(final String toe) {
		return ELISION.matcher(toe).replaceAll("$1");
	}
	
	/**
	 * returns toe string after replace words surrounded by equal signs by a space.
	 */
	public static final String removeLiaisonInnattendu(final String toe) {
		return LIAISON_INATTENDUE.matcher(toe).replaceAll(" ");
	}
	
	/**
	 * returns toe string after replace non standard realisation brackets by their first form.
	 */
	public static final String replaceRealisationNonStandard(final String toe) {
		return REALISATION_NON_STANDARD.matcher(toe).replaceAll("$1");
	}
	
	/**
	 * returns transform toe string to orthographic string.
	 */
	public static final String toeToOrthographic(String toe) {
		String res = toe;
		// Underscores become spaces first so the later patterns see them as \s. For example
		// "a_@_b" becomes "a @ b" and then "a b".
		res = res.replace('_', ' ');
		// Doubled-@ sequences are unwrapped before single @ markers are removed.
		res = removeSequenceRire(res);
		res = removeRire(res);
		res = removeElision(res);
		res = removeLiaisonInnattendu(res);
		res = replaceRealisationNonStandard(res);
		return res;
	}

	@Override
	public String filter(String input) {
		return toeToOrthographic(input);
	}
}
