/*
 * Splits text around matches of one regular expression, either into plain strings or into
 * TokenImpl offsets over the source text. Each separator match can optionally be kept as its own
 * element. The pattern is given once, at construction or later, and is then fixed; every splitting
 * method throws until it is set.
 */
package fr.lordania.token;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizeur à partir d'une expression régulière.
 * Chaque token correspond à une séquence entre ou par une expression 
 * dite "séparateur". Note : on ne permet pas d'associer de tag à un token...
 */
public class RegexTokenizer implements Tokenizer {
	
	private static final String[] emptyArray=AbstractTokensReader.EMPTY_PACKET;
	protected Pattern splitPattern=null;

	/**
	 * Construit un tokenizeur sans séparateur ; celui-ci doit être fixé par {@link #setSplitPattern(Pattern)}.
	 */
	public RegexTokenizer() {}
	
	public RegexTokenizer(Pattern splitPattern) {
		super();
		this.splitPattern = splitPattern;
	}

	public RegexTokenizer(String splitRegex) {
		super();
		this.splitPattern = Pattern.compile(splitRegex);
	}
	
	public Pattern getSplitPattern() {
		return splitPattern;
	}

	/**
	 * Write-once: any call made after a pattern exists throws, including a pattern supplied by the
	 * constructor.
	 */
	public void setSplitPattern(Pattern splitPattern) {
		if (this.splitPattern != null)
			throw new IllegalStateException("The split pattern it's yet set (" + this.splitPattern.toString() + ") and can't be changed!");
		this.splitPattern = splitPattern;
	}

	public void setSplitPattern(String splitRegex) {
		if (this.splitPattern != null)
			throw new IllegalStateException("The split pattern it's yet set (" + splitPattern.toString() + ") and can't be changed!");
		this.splitPattern = Pattern.compile(splitRegex);
	}

	public String[] split(String text) {
		if(splitPattern==null) throw new IllegalStateException("Can't tokenize if the split pattern isn't set !");
		// Uses Pattern.split, so trailing empty strings are dropped, but a leading empty string
		// appears when the text starts with a separator; the keep-separators path adds no empty
		// text pieces.
		return splitPattern.split(text);
	}

	@Override
	public String[] split(String text, boolean keepSeparators) {
		if(!keepSeparators) return split(text);
		if(splitPattern==null) throw new IllegalStateException("Can't tokenize if the split pattern isn't set !");
		Matcher m=splitPattern.matcher(text);
		ArrayList<String> res=new ArrayList<>();
		int lastEnd=0;
		// Text between the previous match end and this match start is added only when non-empty,
		// followed by the separator itself; for example, with \s+ and "a  b" the result is "a", "
		// ", "b".
		while(m.find()) {
			int start= m.start();
			if(start>lastEnd) {
				res.add(text.substring(lastEnd,start));}
			res.add(m.group());
			lastEnd=m.end();
		}
		if(lastEnd<text.length()) {
			res.add(text.substring(lastEnd));
		}
		return res.toArray(emptyArray);
	}
	
	public List<Token> tokenize(String text) {
		return tokenize(text,false);
	}

	/**
	 * Walks the matches the same way as split with separators, but tokens record offsets into text
	 * instead of copying substrings; for " a b" without separators, the result is the spans [1,2)
	 * and [3,4).
	 */
	public List<Token> tokenize(String text, boolean keepSeparators) {
		List<Token> res=new ArrayList<Token>();
		if(splitPattern==null) throw new IllegalStateException("Can't tokenize if the split pattern isn't set !");
		Matcher m=splitPattern.matcher(text);
		int lastEnd=0;
		while(m.find()) {
			int start= m.start();
			if(start>lastEnd) {
				res.add(new TokenImpl(text,lastEnd,start));
			}
			if(keepSeparators) res.add(new TokenImpl(text,m.start(),m.end()));
			lastEnd=m.end();
		}
		if(lastEnd<text.length()) {
			res.add(new TokenImpl(text,lastEnd,text.length()));
		}
		return res;
	}

}
