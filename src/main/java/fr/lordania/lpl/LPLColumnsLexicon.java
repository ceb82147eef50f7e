/*
 * Reads a lexicon whose lines split on a space or tab, with the form in column 0 as the entry key
 * and lines starting with "#" skipped. Each form becomes a char array after special-character
 * replacement, and each line adds its tag and scaled frequency to the entry's propositions, plus
 * an optional lemma.
 */
package fr.lordania.lpl;

import fr.lordania.io.Reader;
import fr.lordania.lexicon.ColumnsLexiconReader;
import fr.lordania.lexicon.MorphoLexicon;

import lpl.tal.morphosyntax.MorphosyntacticLexicon;

public final class LPLColumnsLexicon extends ColumnsLexiconReader<LPLLexiconInfos>
    implements MorphoLexicon.LexiconReader<Character, LPLLexiconInfos>, Reader.InCharset
{
    // Multiplier applied to the frequencies read from the lexicon.
    protected int frequency_factor = 1;
    protected boolean withLemma    = true;

    protected static final String COMMENTS_START = "#";
    protected static final String COLUMNS_SEP = "[ \t]";

    // column indices in the lexicon data
    protected static final int COL_FORM      = 0;
    protected static final int COL_PHONET    = 2;
    protected static final int COL_FREQUENCY = 3;
    protected static final int COL_TAG       = 4;
    protected static final int COL_LEMMA     = 5;

    public LPLColumnsLexicon()
    {
	super();
	super.setColumnsSeparator(COLUMNS_SEP);
	super.setEntryKeyColumn(COL_FORM);
	super.setCommentLineStart(COMMENTS_START);
    }

    @Override
    protected void _buildEntry(String entryKey, String[] columns)
    {
	// Entry is the form in charArray
	entry = toCharArray(MorphosyntacticLexicon.
                replaceSpecialCharacters(entryKey));
    }

    @Override
    public void _buildInfo(String[] columns)
    {
	final String tag = columns[COL_TAG];
	// The frequency column must parse as an int or parseInt throws; with frequency_factor 2 and a
	// column of "15", the tag gets 30.
	final int frequency = frequency_factor * Integer.parseInt(columns[COL_FREQUENCY]);

	// With no info yet, one is created; later lines add their frequency to the existing tag count.
	if (info == null) {
	    // Basically only one proposition
	    // The list grows to handle several lemmas
	    if (mergeEntrySameKey) {
		info = new LPLLexiconInfos();
	        info.propositions.incrementEntry(tag, frequency);
	    }
	    else
	        info = new LPLLexiconInfos(tag, frequency);
	}
	else
	    info.propositions.incrementEntry(tag, frequency);
	 
	// Short rows without column 5, or with an empty lemma, keep the tag but set no lemma.
	if (withLemma)
	    if (COL_LEMMA < columns.length && columns[COL_LEMMA] != null && !columns[COL_LEMMA].isEmpty())
	      info.setLemma(tag, columns[COL_LEMMA]);
    }
}
