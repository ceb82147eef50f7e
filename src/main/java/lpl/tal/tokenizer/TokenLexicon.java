package lpl.tal.tokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A lexicon of words defining a family of tokens (e.g. compounds such as "parce que"): a text
 * file, one entry a line (the first tab-separated field), lines starting with '#' ignored. A space
 * inside an entry matches any run of whitespace; matching is case-sensitive.
 * The family becomes one token description whose regex is the alternation of the entries,
 * longest first, between the prefix and suffix context regexes.
 */
public class TokenLexicon
{
	/** default left context: any character that is neither a letter nor a digit */
	static public final String	DEFAULT_CONTEXT_REGEX	= "[^\\p{L}\\p{N}]";

	public String	prefix_regex	= DEFAULT_CONTEXT_REGEX;
	public String	suffix_regex	= DEFAULT_CONTEXT_REGEX;

	protected List<String>	entries	= new ArrayList<String>();

	/**
	 * Reads the entries of the file (encoding null = ISO-8859-1). key_form and with_header are
	 * not used: an entry is the first field of a line and the file has no header.
	 */
	public void loadLexicon(File lexicon_file, String encoding, String key_form, boolean with_header)
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(lexicon_file), encoding == null ? "ISO-8859-1" : encoding)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith("#"))
					continue;
				final String entry = line.split("\t", 2)[0].trim();
				if (entry.length() != 0)
					entries.add(entry);
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Can't read the token lexicon " + lexicon_file + " : " + e.getMessage(), e);
		}
	}

	/**
	 * @return the descriptions of the tokens of this lexicon, of class lexicon_id (none when the
	 * lexicon is empty)
	 */
	public TokenDescription[] getTokenDescription(String lexicon_id)
	{
		if (entries.isEmpty())
			return new TokenDescription[0];
		final List<String> sorted = new ArrayList<String>(entries);
		Collections.sort(sorted, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s2.length() - s1.length();
			}
		});
		final StringBuilder regex = new StringBuilder();
		for (String entry : sorted)
		{
			if (regex.length() != 0)
				regex.append('|');
			final String[] words = entry.split("\\s+");
			for (int i = 0; i < words.length; i++)
			{
				if (i != 0)
					regex.append("\\s+");
				regex.append(Pattern.quote(words[i]));
			}
		}
		return new TokenDescription[] {
				new TokenDescription(lexicon_id, regex.toString(), prefix_regex, suffix_regex) };
	}
}
