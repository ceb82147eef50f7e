/*
 * Turns tokens into text lines and builds tokens back from key/value maps. Column names such as
 * form, pos or weighted-msis pick an appendX helper through appendColumn, and appendColumns joins
 * several of them with a separator. ColumnsTokenFormatter holds such a column list, and the writer
 * classes hand a formatter to AbstractTokensWriter or StAXTokensFormatter writers. Chunk output
 * marks where a chunk starts and ends by checking, by object identity, whether the previous and
 * next tokens carry the same chunk. mapToToken runs the other way: it reads map entries column by
 * column into a map token through the set/add helpers, and each helper returns the token to keep
 * using.
 */
package fr.lordania.token;

import fr.lordania.io.StAXTokensFormatter;
import fr.lordania.io.TokensWriter;
import fr.lordania.lpl.OldPMViterbiEASYChunker;
import fr.lordania.lpl.PraatTextgridReader;
import fr.lordania.parse.Chunked2ParseTree;
import fr.lordania.parse.ParseNode;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenFormatters {

	/**
	 * Only used at debug level, to report weights that do not parse, missing map entries, MSIs
	 * that are missing and columns that are unknown.
	 */
	static final Logger logger = LoggerFactory.getLogger(TokenFormatters.class);

	/**
	 * Column names. appendColumn matches them ignoring case, but mapToToken compares them with
	 * equals, so a column given to mapToToken must be spelled exactly as here.
	 */
	public static final String COL_STRING = "form";
	public static final String COL_CLASSID = "class-id";
	public static final String COL_POSTAG = "pos";
	public static final String COL_MSI = "msi";
	public static final String COL_BESTMSI = "best-msi";
	public static final String COL_SUBCAT	= "sub-cat";
	public static final String COL_MSIS = "msis";
	public static final String COL_WEIGHTEDMSIS = "weighted-msis";
	/**
	 * Separators for the text forms of MSI lists. Entries are split by MSIS_SEP, and an entry's
	 * weight or lemma follows the colon, as in weighted msis a:3|b:1.5 or msis-lemma a:x|b:y.
	 */
	public static final String MSIS_SEP = "|";
	public static final String MSIWEIGHT_SEP = ":";
	public static final String MSILEMMA_SEP = ":";
	public static final String COL_CHUNKS = "chunks";
	public static final String CHUNKS_SEP = ",";
	public static final String COL_PHRASES = "phrases";
	/**
	 * A column that starts with this prefix names a token information key, so info:gender reads or
	 * writes the info entry gender.
	 */
	public static final String COL_INFO_PREFIX = "info:";

	public static final String COL_LEMMA = "lemma";

	public static final String COL_MSCLEMMA = "msis-lemma";
	
	/**
	 * Category given to the root of each parse tree that PennTreebankTokensFormatter builds from
	 * chunks.
	 */
	public static final String PARSETREE_ROOTCATEGORY = "S";
	
	/**
	 * Appends one column of a single token and returns the buffer, creating it when sb is null.
	 * The first matching name wins. msi and best-msi both write the current best morphosyntax.
	 * msis writes only the MSI list, and weighted-msis adds each weight, so weights (a,3),(b,1.5)
	 * give a|b and a:3|b:1.5. An unknown name, or phrases (which needs the neighbouring tokens),
	 * appends nothing. The column must not be null, because column.startsWith is reached once
	 * every equalsIgnoreCase test fails.
	 */
	public static StringBuffer appendColumn(final String column, StringBuffer sb, final Token token) {
		if (sb == null)
			sb = new StringBuffer();
		if (COL_STRING.equalsIgnoreCase(column))
			appendString(sb, token);
		else
		if (COL_CLASSID.equalsIgnoreCase(column))
			appendClassId(sb, token);
		else
		if (COL_POSTAG.equalsIgnoreCase(column))
			appendPOSTag(sb, token);
		else
		if (COL_SUBCAT.equalsIgnoreCase(column))
			appendMSCSubCat(sb, token);
		else
		if (COL_MSI.equalsIgnoreCase(column))
			appendMorphosyntax(sb, token);
		else
		if (COL_BESTMSI.equalsIgnoreCase(column))
			appendMorphosyntax(sb, token);
		else
		if (COL_MSIS.equalsIgnoreCase(column))
			appendMorphosyntaxWeights(sb, token, MSIS_SEP, false, MSIWEIGHT_SEP);
		else
		if (COL_WEIGHTEDMSIS.equalsIgnoreCase(column))
			appendMorphosyntaxWeights(sb, token, MSIS_SEP, true, MSIWEIGHT_SEP);
		else
		if (COL_CHUNKS.equalsIgnoreCase(column))
			appendChunks(sb, token, CHUNKS_SEP);
		else
		if (COL_LEMMA.equalsIgnoreCase(column))
			appendLemma(sb, token);
		else
		if (COL_MSCLEMMA.equalsIgnoreCase(column))
			appendMorphosyntaxLemmas(sb, token, MSIS_SEP, MSILEMMA_SEP);
		else
		if (column.startsWith(COL_INFO_PREFIX))
			appendInfo(sb, token, column.substring(COL_INFO_PREFIX.length()));
		return sb;
	}
	
	/**
	 * Only the phrases column uses the neighbouring tokens, for its bracket marks. Any other
	 * column formats tokens.get(index) alone, so index must be a valid position.
	 */
	public static StringBuffer appendColumn(final String column, StringBuffer sb, final List<? extends Token> tokens, final int index) {
		if (sb == null)
			sb = new StringBuffer();
		if (COL_PHRASES.equalsIgnoreCase(column))
			appendPhrases(sb, tokens, index, CHUNKS_SEP);
		else
		appendColumn(column, sb, tokens.get(index));
		return sb;
	}

	/**
	 * The separator goes before every column except the first, even when a column writes nothing,
	 * so every row has the same number of fields. A null column array leaves the buffer unchanged.
	 */
	public static StringBuffer appendColumns(final String[] columns, final String separator, StringBuffer sb, final Token token) {
		if (sb == null)
			sb = new StringBuffer();
		if (columns != null) {
			boolean first = true;
			for (String column : columns) {
				if (first)
					first = false;
				else
					sb.append(separator);
				appendColumn(column, sb, token);
			}
		}
		return sb;		
	}
	
	/**
	 * Joins columns the same way, but sends each one through the context variant of appendColumn
	 * so that a phrases column can look at the tokens at index-1 and index+1.
	 */
	public static StringBuffer appendColumns(final String[] columns, final String separator, StringBuffer sb, final List<? extends Token> tokens, final int index) {
		if (sb == null)
			sb = new StringBuffer();
		if (columns != null) {
			boolean first = true;
			for (String column : columns) {
				if (first)
					first = false;
				else
					sb.append(separator);
				appendColumn(column, sb, tokens, index);
			}
		}
		return sb;		
	}
	

	/**
	 * Iterable form of the array variant, with the same rule of one separator between each pair of
	 * columns.
	 */
	public static StringBuffer appendColumns(final Iterable<? extends String> columns, final String separator, StringBuffer sb, final Token token) {
		if (sb == null)
			sb = new StringBuffer();
		if (columns != null) {
			boolean first = true;
			for (String column : columns) {
				if (first)
					first = false;
				else
					sb.append(separator);
				appendColumn(column, sb, token);
			}
		}
		return sb;		
	}

	/**
	 * Iterable form of the context variant; only phrases columns use the neighbours.
	 */
	public static StringBuffer appendColumns(final Iterable<? extends String> columns, final String separator, StringBuffer sb, final List<? extends Token> tokens, final int index) {
		if (sb == null)
			sb = new StringBuffer();
		if (columns != null) {
			boolean first = true;
			for (String column : columns) {
				if (first)
					first = false;
				else
					sb.append(separator);
				appendColumn(column, sb, tokens, index);
			}
		}
		return sb;		
	}
	
	/**
	 * Shared by formatters that have no context logic. It returns null for a null formatter or
	 * list, or for an index outside 0..size-1; otherwise it returns the plain format of that
	 * token.
	 */
	public static String formatInContext(final TokenFormatter tf, final List<? extends Token> tokens, final int index) {
		return tf != null && tokens != null && index >= 0 && index < tokens.size() ? tf.format(tokens.get(index)) : null;
	}
	
	/**
	 * Formats one token as the configured columns joined by the separator, a tab by default. With
	 * the default columns each token gives five tab-separated fields (form, class-id, pos,
	 * best-msi, weighted-msis), and a field is empty where the token lacks that data.
	 */
	public static class ColumnsTokenFormatter implements TokenFormatter {
		
		/**
		 * Starts as the shared DEFAULT_COLUMNSFORMATTER array itself. getColumns on a default
		 * formatter therefore returns that array, and writing into it changes every default
		 * formatter.
		 */
		protected String[] columns = DEFAULT_COLUMNSFORMATTER;
		protected String separator = "\t";
		
		@Override
		public String format(final Token token)
		{
			return appendColumns(columns, separator, null, token).toString();
		}
		
		/**
		 * Uses the context path, so a phrases column gets bracket marks; every other column gives
		 * the same text as format(token).
		 */
		@Override
		public String format(final List<? extends Token> tokens, final int index)
		{
			return appendColumns(columns, separator, null, tokens, index).toString();
		}
		
		public ColumnsTokenFormatter()
		{
			super();
		}
		
		public ColumnsTokenFormatter(final String[] columns)
		{
			super();
			this.columns = columns;
		}
		
		public ColumnsTokenFormatter(final String[] columns, final String separator)
		{
			super();
			this.columns = columns;
			this.separator = separator;
		}
		
		/**
		 * Copies the list into a new array through setColumns. A null list gives no columns at
		 * all, not the default ones.
		 */
		public ColumnsTokenFormatter(final List<? extends String> columns, final String separator)
		{
			super();
			setColumns(columns);
			this.separator = separator;
		}
		
		public String[] getColumns()
		{
			return columns;
		}
		
		public void setColumns(final String[] columns)
		{
			this.columns = columns;
		}
		
		public void setColumns(final List<? extends String> columns)
		{
			// A null list becomes the empty array, and format then returns an empty string. The
			// zero-length template makes toArray allocate an array of the right size.
			this.columns = columns == null ? EMPTY_STRINGARRAY : columns.toArray(EMPTY_STRINGARRAY);
		}
		
		public String getSeparator()
		{
			return separator;
		}
		
		public void setSeparator(final String separator)
		{
			this.separator = separator;
		}
		
	}

	protected static final String[] EMPTY_STRINGARRAY = new String[0];
	
	/**
	 * Default columns of ColumnsTokenFormatter, and so of every writer here that builds one
	 * without setting columns.
	 */
	public static final String[] DEFAULT_COLUMNSFORMATTER = new String[] { COL_STRING, COL_CLASSID, COL_POSTAG, COL_BESTMSI, COL_WEIGHTEDMSIS };
	
	
	/**
	 * Writes one line per token. The constructors create a ColumnsTokenFormatter and pass it to
	 * the superclass with a row and an end separator. The column setters then change that same
	 * formatter instance rather than replacing it.
	 */
	public static class ColumnsTokenWriter extends AbstractTokensWriter.TokenFormatWriter implements TokensWriter {

		public static final String DEFAULT_ROWSEP = "\n";
		
		public static final String DEFAULT_ENDSEP = "\n";

		protected ColumnsTokenFormatter columnsFormatter;
		
		public ColumnsTokenWriter()
		{
			super();
			columnsFormatter = new ColumnsTokenFormatter();
			// By default a newline goes between tokens and another after the last one.
			super.setFormatter(columnsFormatter, DEFAULT_ROWSEP, DEFAULT_ENDSEP);
		}
		
		public ColumnsTokenWriter(final String[] columns, final String colSep)
		{
			this(columns, colSep, DEFAULT_ROWSEP, DEFAULT_ENDSEP);
		}
		
		public ColumnsTokenWriter(final String[] columns, final String colSep, final String rowSep, final String endSep)
		{
			super();
			columnsFormatter = new ColumnsTokenFormatter(columns, colSep);
			super.setFormatter(columnsFormatter, rowSep, endSep);
		}
		
		public String[] getColumns()
		{
			return columnsFormatter.getColumns();
		}
		
		public void setColumns(final String[] columns)
		{
			columnsFormatter.setColumns(columns);
		}
		
		public void setColumns(final List<? extends String> columns)
		{
			columnsFormatter.setColumns(columns);
		}
		
		public String getColumnsSeparator()
		{
			return columnsFormatter.getSeparator();
		}
		
		public void setColumnsSeparator(final String separator)
		{
			columnsFormatter.setSeparator(separator);
		}
		
		public void setRowsSeparator(final String rowSep)
		{
			super.setTokensSeparators(rowSep);
		}

	}

	
	public static final String[] TWOCOLS_COLUMNS = { COL_STRING, COL_BESTMSI };
	
	/**
	 * Writes form and best-msi only. The columns are set after super() has installed the default
	 * formatter, so they replace that formatter's columns in place.
	 */
	public static class TwoColumnsTokenWriter extends ColumnsTokenWriter {
	
		public TwoColumnsTokenWriter()
		{
			super();
			setColumns(TWOCOLS_COLUMNS);
		}

	}

	
	public static final String[] CHUNKS_COLUMNS = { COL_STRING, COL_CLASSID, COL_POSTAG, COL_BESTMSI, COL_CHUNKS };
	
	/**
	 * Adds the chunks column, which lists chunk tags with no start or end marks.
	 * ChunksColumnsTokensWriter below writes bracketed tags instead.
	 */
	public static class ChunksColumnsTokenWriter extends ColumnsTokenWriter {
	
		public ChunksColumnsTokenWriter()
		{
			super();
			setColumns(CHUNKS_COLUMNS);
		}

	}

	
	public static final String[] CHUNKS_BEFORECOLUMNS = { COL_STRING, COL_CLASSID, COL_POSTAG, COL_BESTMSI };
	
	/**
	 * Formats the whole token list at once. Each line holds form, class-id, pos and best-msi, then
	 * a tab, then the chunk tags that ChunksTokensFormatter brackets by looking at the
	 * neighbouring tokens. No columns follow the chunks.
	 */
	public static class ChunksColumnsTokensWriter extends AbstractTokensWriter.TokensFormatWriter implements TokensWriter {
	
		public ChunksColumnsTokensWriter()
		{
			super(new ChunksTokensFormatter(new ColumnsTokenFormatter(CHUNKS_BEFORECOLUMNS), "\t", null, "\t"));
		}

	}

	/**
	 * Formats a token list as bracketed trees in Penn Treebank style, one for each tree that
	 * Chunked2ParseTree returns, each followed by a newline.
	 */
	public static class PennTreebankTokensFormatter implements TokensFormatter
	{

		@Override
		public String format(final List<Token> tokens)
		{
			// Chunks are turned into parse trees whose root category is PARSETREE_ROOTCATEGORY.
			List<ParseNode> trees = Chunked2ParseTree.chunked2ParseTrees(tokens, "utterance", PARSETREE_ROOTCATEGORY);
			StringBuffer sb = new StringBuffer();
			for (ParseNode tree : trees) {
				append(sb, tree, "\t", 0);
				sb.append("\n");
			}
			return sb.toString();
		}

		/**
		 * The two bracket categories are rewritten so they cannot be confused with the tree's own
		 * parentheses. Token strings are written unchanged.
		 */
		static Map<String,String> REWRITE_CATEGORIES = new HashMap<String,String>();
		static {
			REWRITE_CATEGORIES.put("(", "-LRB-");
			REWRITE_CATEGORIES.put(")", "-RRB-");
		}
		
		/**
		 * Writes a node recursively. Every node below the root starts on a new line indented by
		 * level copies of tab. It opens with its category, then writes either the leaf's token
		 * string or each child one level deeper, and closes. A root S with one leaf child NP
		 * holding token chat gives (S, a newline, a tab, then (NP chat)). A leaf with no token
		 * gives just (category).
		 */
		public static StringBuffer append(StringBuffer sb, final ParseNode node, final String tab, final int level)
		{
			if (sb == null)
				sb = new StringBuffer();
			if (level > 0) {
				sb.append("\n");
				if (tab != null && !tab.isEmpty())
					for (int i = 0; i < level; i++)
						sb.append(tab);
			}
			sb.append("(");
			String category = node.getCategory();
			if (REWRITE_CATEGORIES.containsKey(category))
				category = REWRITE_CATEGORIES.get(category);
			sb.append(category);
			if (node.isLeaf()) {
				if (node.hasToken()) {
					Token token = node.getObject();
					sb.append(" ").append(token.string());
				}
			} else {
				for (ParseNode child : node.getChildrens()) {
					sb = append(sb, child, tab, level + 1);
				}
			}
			sb.append(")");
			return sb;
		}
		
	}

	
	/**
	 * Passes a PennTreebankTokensFormatter to a TokensFormatWriter, so the trees are built from
	 * the whole token list.
	 */
	public static class PennTreebankTokensWriter extends AbstractTokensWriter.TokensFormatWriter implements TokensWriter {
	
		public PennTreebankTokensWriter()
		{
			super(new PennTreebankTokensFormatter());
		}

	}

	/** A token formatter for tokens with chunks.
	 * 
	 * <p>
	 * For each chunk, a '[' mark is added where the chunk begins and a ']' mark where it ends.
	 * </p>
	 */
	public static class ChunksTokenInContextFormatter implements TokenInContextFormatter {

		protected String chunkSeparator = CHUNKS_SEP;
		/**
		 * Returned when the token has no chunk or when no chunk passes the filters.
		 */
		protected String unchunked = null;
		/**
		 * Chunk classes to drop. With excludeSubclasses set, subclasses of a listed class are
		 * dropped too; otherwise only exact class matches are dropped.
		 */
		protected Collection<? extends Class<? extends Token.Chunk>> excludeClasses;
		protected boolean excludeSubclasses = false;
		/**
		 * When null or empty, every chunk that is not excluded is kept. Otherwise only chunks of a
		 * listed class are kept, or of a subclass when includeSubclasses is set.
		 */
		protected Collection<? extends Class<? extends Token.Chunk>> includeClasses;
		protected boolean includeSubclasses = false;
		
		/**
		 * Chunks are compared by reference with the chunk lists of the previous and next tokens.
		 * If three tokens share one NP chunk object, the first writes [NP, the middle one NP and
		 * the last NP]. A chunk on a single token gives [NP]. Tags are joined by chunkSeparator.
		 * The method returns null when index is past the end of the list.
		 */
		@Override
		public String format(final List<? extends Token> tokens, final int index) {
			if (tokens != null && index < tokens.size()) {
				final Token token = tokens.get(index);
				List<Token.Chunk> chunks = Tokens.getChunks(token);
				if (chunks != null && !chunks.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					List<Token.Chunk> pastChunks = index > 0 ? Tokens.getChunks(tokens.get(index - 1)) : null;
					List<Token.Chunk> nextChunks = index + 1 < tokens.size() ? Tokens.getChunks(tokens.get(index + 1)) : null;
					boolean firstChunk = true;
					for (Token.Chunk chunk : chunks) {
						if ((excludeClasses == null || !containsClass(excludeClasses, chunk.getClass(), excludeSubclasses))
								&& (includeClasses == null || includeClasses.isEmpty() || containsClass(includeClasses, chunk.getClass(), includeSubclasses))) {
							if (firstChunk)
								firstChunk = false;
							else
								sb.append(chunkSeparator);
							if (!containChunk(pastChunks, chunk))
								sb.append("[");
							sb.append(chunk.getTag());
							if (!containChunk(nextChunks, chunk))
								sb.append("]");
						}
					}
					// If firstChunk is still true, the filters dropped every chunk.
					return firstChunk ? unchunked : sb.toString();
				} else {
					return unchunked;
				}
			} else
				return null;
		}
		
		public String getChunkSeparator() {
			return chunkSeparator;
		}
		
		public void setChunkSeparator(String chunkSeparator){
			this.chunkSeparator = chunkSeparator;
		}
		
		public String getUnchunked()
		{
			return unchunked;
		}
		
		public void setUnchunked(final String unchunked)
		{
			this.unchunked = unchunked;
		}
		
		public Collection<? extends Class<? extends Token.Chunk>> getExcludeClasses() {
			return excludeClasses;
		}
		
		public void setExcludeClasses(final Collection<? extends Class<? extends Token.Chunk>> excludeClasses) {
			this.excludeClasses = excludeClasses;
		}
		
		public boolean isExcludeSubclasses() {
			return excludeSubclasses;
		}
		
		public void setExcludeSubclasses(final boolean excludeSubclasses) {
			this.excludeSubclasses = excludeSubclasses;
		}
		
		public Collection<? extends Class<? extends Token.Chunk>> getIncludeClasses() {
			return includeClasses;
		}
		
		public void setIncludeClasses(final Collection<? extends Class<? extends Token.Chunk>> includeClasses) {
			this.includeClasses = includeClasses;
		}
		
		public boolean isIncludeSubclasses() {
			return includeSubclasses;
		}
		
		public void setIncludeSubclasses(final boolean includeSubclasses) {
			this.includeSubclasses = includeSubclasses;
		}

		/**
		 * A null or empty set matches nothing. With subclasses set, each entry is tested with
		 * isAssignableFrom, so a listed superclass matches cl; otherwise only the exact class is
		 * found.
		 */
		protected static boolean containsClass(final Collection<? extends Class<?>> set, final Class<?> cl, final boolean subclasses) {
			if (set != null && !set.isEmpty()) {
				if (subclasses) {
					for (Class<?> sc : set)
						if (sc.isAssignableFrom(cl))
							return true;
					return false;
				} else {
					return set.contains(cl);
				}
			} else
				return false;
		}
		
	}
	
	/**
	 * Leaves out Praat TextGrid time chunks, including subclasses of TimeChunk, so time chunks
	 * never appear among the written tags.
	 */
	public static class ParseFormatter extends ChunksTokenInContextFormatter {
		
		public ParseFormatter() {
			super();
			this.excludeClasses = Collections.singletonList(PraatTextgridReader.TimeChunk.class);
			this.excludeSubclasses = true;
		}
		
	}
	
	/**
	 * Membership is by reference, not equals. Two equal-looking chunk objects on adjacent tokens
	 * therefore count as different chunks. A chunk object shared across several tokens gets one [
	 * and one ]. A null list contains nothing, so the first and last tokens of a list always get
	 * their marks.
	 */
	public static boolean containChunk(final Iterable<Token.Chunk> chunks, final Token.Chunk chunk) {
		if (chunks == null)
			return false;
		for (Token.Chunk c : chunks) {
			if (c == chunk)
				return true;
		}
		return false;
	}
	
	/** Formats tokens with their chunk tags.
	 * 
	 * <p>When a chunk begins or ends, an open or close marker '[' or ']' is added to the chunk tag.
	 * Optional formatters can write other token columns before and after the chunks.</p>
	 */
	public static class ChunksTokensFormatter implements TokensFormatter {

		protected String chunkSeparator = CHUNKS_SEP;
		/**
		 * Optional formatter written before the chunk tags, followed by beforeSeparator when that
		 * is not null.
		 */
		protected TokenFormatter beforeFormatter = null;
		protected String beforeSeparator = "\t";
		/**
		 * Optional formatter written after the chunk tags, preceded by afterSeparator when that is
		 * not null.
		 */
		protected TokenFormatter afterFormatter = null;
		protected String afterSeparator = "\t";
		protected String tokensSeparators = "\n";
		/**
		 * When true, tokensSeparators is appended after the last token, and also for an empty or
		 * null list.
		 */
		protected boolean separatorAtEnd = true;
		
		public ChunksTokensFormatter()
		{
			super();
		}
		
		public ChunksTokensFormatter(final TokenFormatter beforeFormatter, final String beforeSeparator, final TokenFormatter afterFormatter, final String afterSeparator)
		{
			super();
			this.beforeFormatter = beforeFormatter;
			this.beforeSeparator = beforeSeparator;
			this.afterFormatter = afterFormatter;
			this.afterSeparator = afterSeparator;
		}
		
		public String getChunkSeparator()
		{
			return chunkSeparator;
		}

		public void setChunkSeparator(final String chunkSeparator)
		{
			this.chunkSeparator = chunkSeparator;
		}

		public boolean isSeparatorAtEnd()
		{
			return separatorAtEnd;
		}

		public void setSeparatorAtEnd(final boolean separatorAtEnd)
		{
			this.separatorAtEnd = separatorAtEnd;
		}

		public String getTokensSeparators()
		{
			return tokensSeparators;
		}

		public void setTokensSeparators(final String tokensSeparators)
		{
			this.tokensSeparators = tokensSeparators;
		}

		public TokenFormatter getBeforeFormatter()
		{
			return beforeFormatter;
		}

		public void setBeforeFormatter(final TokenFormatter beforeFormatter)
		{
			this.beforeFormatter = beforeFormatter;
		}

		public String getBeforeSeparator()
		{
			return beforeSeparator;
		}

		public void setBeforeSeparator(final String beforeSeparator)
		{
			this.beforeSeparator = beforeSeparator;
		}

		public TokenFormatter getAfterFormatter()
		{
			return afterFormatter;
		}

		public void setAfterFormatter(final TokenFormatter afterFormatter)
		{
			this.afterFormatter = afterFormatter;
		}

		public String getAfterSeparator()
		{
			return afterSeparator;
		}

		public void setAfterSeparator(final String afterSeparator)
		{
			this.afterSeparator = afterSeparator;
		}

		@Override
		public String format(final List<Token> tokens) {
			StringBuffer sb = new StringBuffer();
			if (tokens != null && !tokens.isEmpty()) {
				boolean firstToken = true;
				Token token, nextToken;
				Iterable<Token.Chunk> chunks, pastChunks = null, nextChunks;
				int i = 0;
				// The lookahead is primed with the first token before the loop; each pass then
				// shifts it into token.
				nextToken = tokens.get(i);
				nextChunks = nextToken instanceof Token.Chunked ? ((Token.Chunked)nextToken).getChunks() : null;
				while (i < tokens.size()) {
					token = nextToken;
					i++;
					if (i < tokens.size()) {
						nextToken = tokens.get(i);
						nextChunks = nextToken instanceof Token.Chunked ? ((Token.Chunked)nextToken).getChunks() : null;
					} else {
						nextChunks = null;
					}
					if (firstToken)
						firstToken = false;
					else
						sb.append(tokensSeparators);
					if (beforeFormatter != null) {
						sb.append(beforeFormatter.format(token));
						if (beforeSeparator != null)
							sb.append(beforeSeparator);
					}
					if (token instanceof Token.Chunked) {
						chunks = ((Token.Chunked)token).getChunks();
						boolean firstChunk = true;
						for (Token.Chunk chunk : chunks) {
							if (firstChunk)
								firstChunk = false;
							else
								sb.append(chunkSeparator);
							if (!containChunk(pastChunks, chunk))
								sb.append("[");
							sb.append(chunk.getTag());
							if (!containChunk(nextChunks, chunk))
								sb.append("]");
						}
						// Keeps this token's chunks to decide the [ mark on the next token. A
						// token that is not chunked resets this to null.
						pastChunks = chunks;
					} else {
						pastChunks = null;
					}
					if (afterFormatter != null) {
						if (afterSeparator != null)
							sb.append(afterSeparator);
						sb.append(afterFormatter.format(token));
					}
				}
			}
			if (separatorAtEnd)
				sb.append(tokensSeparators);
			return sb.toString();
		}
		
	}
	
	
	public static final String[] CHUNKEASY_BEFORECOLUMNS = { COL_STRING, COL_CLASSID, COL_POSTAG, COL_BESTMSI };
	/**
	 * The after column is the info entry stored under OldPMViterbiEASYChunker.INFO_KEY, read
	 * through the info: prefix.
	 */
	public static final String[] CHUNKEASY_AFTERCOLUMNS = { COL_INFO_PREFIX + OldPMViterbiEASYChunker.INFO_KEY };
	
	/**
	 * Writes one line per token: form, class-id, pos, best-msi, a tab, bracketed chunk tags, a
	 * tab, then that info entry.
	 */
	public static class ChunkEASYColumnsTokenWriter extends AbstractTokensWriter.TokensFormatWriter implements TokensWriter {
	
		public ChunkEASYColumnsTokenWriter()
		{
			super(new ChunksTokensFormatter(new ColumnsTokenFormatter(CHUNKEASY_BEFORECOLUMNS), "\t", new ColumnsTokenFormatter(CHUNKEASY_AFTERCOLUMNS), "\t"));
		}

	}

	
	/**
	 * StAX counterpart of ColumnsTokenWriter. Its ColumnsTokenFormatter is installed with a
	 * newline between tokens and the end flag set, and the setters edit that formatter instance.
	 */
	public static class StAXColumnsTokenWriter extends StAXTokensFormatter.StAXTokensFormatterWriter implements TokensWriter {

		protected ColumnsTokenFormatter columnsFormatter;
		
		public StAXColumnsTokenWriter()
		{
			super();
			columnsFormatter = new ColumnsTokenFormatter();
			super.setTokenFormatter(columnsFormatter, "\n", true);
		}
		
		public String[] getColumns()
		{
			return columnsFormatter.getColumns();
		}
		
		public void setColumns(final String[] columns)
		{
			columnsFormatter.setColumns(columns);
		}
		
		public void setColumns(final List<? extends String> columns)
		{
			columnsFormatter.setColumns(columns);
		}
		
		public String getSeparator()
		{
			return columnsFormatter.getSeparator();
		}
		
		public void setSeparator(final String separator)
		{
			columnsFormatter.setSeparator(separator);
		}

	}


	/**
	 * The token must not be null, because string() is called on it directly; the instanceof-based
	 * helpers instead add nothing for null.
	 */
	public static final StringBuffer appendString(StringBuffer sb, final Token token) {
		if (sb == null)
			sb = new StringBuffer();
		sb.append(token.string());
		return sb;
	}
	
	/**
	 * A token that carries no class id, including null, adds nothing. The buffer is still
	 * returned, and created if needed.
	 */
	public static final StringBuffer appendClassId(StringBuffer sb, final Token token) {
		if (token instanceof Token.ClassIdentified)
			return TokenFormatters.appendClassId(sb, (Token.ClassIdentified)token);
		else
			return sb == null ? new StringBuffer() : sb;
	}
	
	public static final StringBuffer appendClassId(StringBuffer sb, final Token.ClassIdentified token) {
		if (sb == null)
			sb = new StringBuffer();
		if (token.hasClassId())
			sb.append(token.getClassId());
		return sb;
	}
	
	/**
	 * Converts the token through Tokens.toClassIdentified before setting the id. Callers keep the
	 * returned token, as mapToToken does.
	 */
	public static final Token setClassId(final Token token, final String classId) {
		Token.ClassIdentified ctoken = Tokens.toClassIdentified(token);
		ctoken.setClassId(classId);
		return (Token)ctoken;
	}
	
	
	public static final StringBuffer appendPOSTag(StringBuffer sb, final Token token) {
		if (token instanceof Token.POSTagged)
			return TokenFormatters.appendPOSTag(sb, (Token.POSTagged)token);
		else
			return sb == null ? new StringBuffer() : sb;
	}
	
	public static final StringBuffer appendPOSTag(StringBuffer sb, final Token.POSTagged token) {
		if (sb == null)
			sb = new StringBuffer();
		if (token.hasPOSTag())
			sb.append(token.getPOSTag());
		return sb;
	}
	
	/**
	 * Like setClassId but through the POSTagged view; setBestMorphosyntax below uses the same
	 * view.
	 */
	public static final Token setPOSTag(final Token token, final String pos) {
		Token.POSTagged ctoken = Tokens.toPOSTagged(token);
		ctoken.setPOSTag(pos);
		return (Token)ctoken;
	}

	public static final Token setBestMorphosyntax(final Token token, final String msc) {
		Token.POSTagged ctoken = Tokens.toPOSTagged(token);
		ctoken.setBestMorphosyntax(msc);
		return (Token)ctoken;
	}

	/**
	 * Reduces a token's MSI list to one entry. That entry is msc, or the current best MSI when msc
	 * is null or empty. Its weight is the one WeightedObjects.searchObject finds for it in the
	 * list, or DEFAULT_WEIGHT 0 when the search returns null. A token without morphosyntax is
	 * returned untouched.
	 */
	public static final Token keepBestMorphosyntax(Token token, String msc) {
		if   (token instanceof Token.Morphosyntaxed) {
			Token.Morphosyntaxed mtoken = (Token.Morphosyntaxed)token;
			if (mtoken.hasMorphosyntax()) {
				List<WeightedObject<String>> msis = mtoken.getMorphosyntaxWeights();
				if (msc == null || msc.isEmpty())
					msc = mtoken.getMorphosyntax();
				WeightedObject<? extends String> bestmsi = WeightedObjects.searchObject(msis, msc);
				// The list is cleared only after the search, because the search reads that list.
				mtoken.clearMorphosyntaxWeights();
				token = bestmsi != null ? addMorphosyntax(token, msc, bestmsi.weight()) : addMorphosyntax(token, msc, DEFAULT_WEIGHT);
			}
		}
		return token;		
	}

	/**
	 * Applies keepBestMorphosyntax to every token in place, so the list must be modifiable. An
	 * entry is replaced only when the returned token is a different object.
	 */
	public static final TokensFilter KEEPONLYBESTMSI = new TokensFilter() {
		
		@Override
		public void init() {}
		
		@Override
		public void close() {}
		
		@Override
		public List<Token> filterTokens(List<Token> tokens) {
			if (tokens != null && !tokens.isEmpty()) {
				for (int i = 0; i < tokens.size(); i++) {
					Token token = tokens.get(i);
					Token mtoken = keepBestMorphosyntax(token, null);
					if (mtoken != token)
						tokens.set(i, mtoken);
				}
			}
			return tokens;
		}
	};
	

	/**
	 * Columns for POSTagFormatter: form then pos, joined by a slash by default, giving pairs such
	 * as chat/N.
	 */
	static final String[] POSTAG_FORMATTER_COLS = new String[] { COL_STRING, COL_POSTAG };
	public static final String POSTAG_FORMATTER_SEP = "/";

	/**
	 * A column formatter preset to form and pos with a slash between them.
	 */
	public static final class POSTagFormatter extends ColumnsTokenFormatter implements TokenFormatter {
		
		public POSTagFormatter()
		{
			super(POSTAG_FORMATTER_COLS, POSTAG_FORMATTER_SEP);
		}
		
		public POSTagFormatter(final String separator)
		{
			super(POSTAG_FORMATTER_COLS, separator);
		}
		
		public void setPOSSeparator(final String separator)
		{
			super.setSeparator(separator);
		}
	}
	
	
	/**
	 * Passes a POSTagFormatter, a space and a newline to the writer, so tokens come out as
	 * form/pos pairs.
	 */
	public static final class POSTagWriter extends AbstractTokensWriter.TokenFormatWriter implements TokensWriter {
		
		public POSTagWriter()
		{
			super(new POSTagFormatter(), " ", "\n");
		}
		
		/**
		 * Relies on the formatter set by the constructor being a TokenInContext2TokensFormatter around a
		 * POSTagFormatter; replacing that formatter makes these casts fail.
		 */
		public void setPOSSeparator(final String separator)
		{
			((POSTagFormatter)((TokenInContext2TokensFormatter)getFormatter()).getTokenFormatter()).setPOSSeparator(separator);  
		}
		
	}


	/**
	 * StAX writer that puts a space between form/pos pairs, sets no separator at the end, and
	 * writes a newline after the tokens through setAfterTokensSeparator.
	 */
	public static final class StAXPOSTagWriter extends StAXTokensFormatter.StAXTokensFormatterWriter implements TokensWriter {
		
		public StAXPOSTagWriter()
		{
			super(new POSTagFormatter(), " ", false);
			super.setAfterTokensSeparator("\n");
		}
		
		/**
		 * Expects getTokensFormatter to still be the Token2TokensFormatter built around the
		 * POSTagFormatter from the constructor, as the two casts assume.
		 */
		public void setPOSSeparator(final String separator)
		{
			((POSTagFormatter)((Token2TokensFormatter)getTokensFormatter()).getTokenFormatter()).setPOSSeparator(separator);  
		}
		
	}


	/**
	 * A token that is not Morphosyntaxed, including null, adds nothing.
	 */
	public static final StringBuffer appendMorphosyntax(StringBuffer sb, final Token token) {
		if (token instanceof Token.Morphosyntaxed)
			return TokenFormatters.appendMorphosyntax(sb, (Token.Morphosyntaxed)token);
		else
			return sb == null ? new StringBuffer() : sb;
	}
	
	public static final StringBuffer appendMorphosyntax(StringBuffer sb, final Token.Morphosyntaxed token) {
		if (sb == null)
			sb = new StringBuffer();
		if (token.hasMorphosyntax())
			sb.append(token.getMorphosyntax());
		return sb;
	}
	
	/**
	 * Adds one MSI with a weight. A null weight becomes DEFAULT_WEIGHT. Integer weights use the
	 * int overload, and every other Number type, such as Long or Double, goes through doubleValue.
	 * Callers keep the returned token.
	 */
	public static final Token addMorphosyntax(final Token token, final String msi, final Number weight) {
		Token.Morphosyntaxed ctoken = Tokens.toMorphosyntaxed(token);
		Number w = weight; 
		if (w == null)
			w = DEFAULT_WEIGHT;
		if (w instanceof Integer)
			ctoken.addMorphosyntax(msi, w.intValue());
		else
			ctoken.addMorphosyntax(msi, w.doubleValue());
		return (Token)ctoken;
	}

	public static final Token addMorphosyntax(final Token token, final String msi) {
		return addMorphosyntax(token, msi, null);
	}

	/**
	 * Maps an MSI or POS string to a category name by its first characters, testing the prefixes
	 * in the order shown; the first match wins. A string starting with Vm is verb, Ve or Va is
	 * auxiliary, and any other V string, or any string matching no prefix, is cms_other. The
	 * string must not be null.
	 */
	public static String getSubCategoryMARS(final String cms) {
		if (cms.startsWith("N")) return "noun";
		else if (cms.startsWith("Vm")) return "verb";
		else if (cms.startsWith("A")) return "adjective";
		else if (cms.startsWith("Ve") || cms.startsWith("Va")) return "auxiliary";
		else if (cms.startsWith("P")) return "pronoun";
		else if (cms.startsWith("R")) return "adverb";
		else if (cms.startsWith("D")) return "determiner";
		else if (cms.startsWith("C")) return "conjunction";
		else if (cms.startsWith("S")) return "preposition";
		else if (cms.startsWith("I")) return "interjection";
		else if (cms.startsWith("W")) return "punctuation";  
		else return "cms_other";
	}
	
	/**
	 * Tries the POS tag first and uses the morphosyntax only when the token has no POS tag.
	 * getSubCategoryMARS returns a name for any string, so the first value found decides the
	 * output.
	 */
	public static final StringBuffer appendMSCSubCat(StringBuffer sb, final Token token) {
		if (sb == null)
			sb = new StringBuffer();
		if (token instanceof Token.POSTagged) {
			final Token.POSTagged ptoken = (Token.POSTagged)token;
			if (ptoken.hasPOSTag()) {
				final String subcat = getSubCategoryMARS(ptoken.getPOSTag());
				if (subcat != null) {
					sb.append(subcat);
					return sb;
				}
			}
		}
		if (token instanceof Token.Morphosyntaxed) {
			final Token.Morphosyntaxed mtoken = (Token.Morphosyntaxed)token;
			if (mtoken.hasMorphosyntax()) {
				final String subcat = getSubCategoryMARS(mtoken.getMorphosyntax());
				if (subcat != null) {
					sb.append(subcat);
					return sb;
				}
			}
		}
		return sb;
	}
	
	public static final StringBuffer appendMorphosyntaxWeights(StringBuffer sb, final Token token, final String msiSep, final boolean withWeigth, final String weightSep) {
		if (token instanceof Token.Morphosyntaxed)
			return TokenFormatters.appendMorphosyntaxWeights(sb, (Token.Morphosyntaxed)token, msiSep, withWeigth, weightSep);
		else
			return sb == null ? new StringBuffer() : sb;
	}
	
	/**
	 * Writes every MSI in list order, joined by msiSep. When withWeigth is set, each MSI is
	 * followed by weightSep and its weight's toString, so an Integer 3 prints 3 and a Double 1.5
	 * prints 1.5.
	 */
	public static final StringBuffer appendMorphosyntaxWeights(StringBuffer sb, final Token.Morphosyntaxed token, final String msiSep, final boolean withWeigth, final String weightSep) {
		if (sb == null)
			sb = new StringBuffer();
		if (token.hasMorphosyntax()) {
			List<WeightedObject<String>> msws = token.getMorphosyntaxWeights();
			boolean first = true;
			for (WeightedObject<String> msw : msws) {
				if (first)
					first = false;
				else
					sb.append(msiSep);
				sb.append(msw.object());
				if (withWeigth)
					sb.append(weightSep).append(msw.weight());
			}
		}
		return sb;
	}
	
	/**
	 * Autoboxed as the Integer 0, so entries given this default weight take the int overload of
	 * addMorphosyntax.
	 */
	public static final Number DEFAULT_WEIGHT = 0;
	
	/**
	 * Parses a text MSI list and adds each entry to the token in order. Tracing x:3|yz:1.5: the
	 * weight separator is found at 1 and the entry separator at 3, giving msc x with weight text
	 * 3, parsed as an Integer. The next entry starts at 4: the weight separator is at 6, there is
	 * no further separator so np is 10, giving msc yz with 1.5, parsed as a Double after the
	 * Integer parse fails.
	 */
	public static final Token addMorphosyntaxWeights(final Token token, final String msws, final String msiSep, final boolean withWeigth, final String weightSep) {
		Token.Morphosyntaxed ctoken = Tokens.toMorphosyntaxed(token);
		int np, startMSW = 0;
		// The do-while runs at least once, so an empty string adds one empty MSI with weight 0.
		do {
			int wp = withWeigth ? msws.indexOf(weightSep, startMSW) : startMSW;
			int ep = msws.indexOf(msiSep, startMSW);
			// If the entry separator comes before the weight separator, that weight belongs to a
			// later entry. In a|b:2 the colon at 3 lies after the bar at 1, so a gets no weight.
			if (ep >= 0 && ep < wp)
				wp = startMSW;
			np = msws.indexOf(msiSep, wp > startMSW ? wp : startMSW);
			if (np < 0)
				np = msws.length();
			String msc = msws.substring(startMSW, wp > startMSW ? wp : np);
			Number weight = null;
			if (wp > startMSW) {
				String wstr = msws.substring(wp + weightSep.length(), np);
				// Integer is tried first so whole numbers keep the int overload. Text that parses
				// as neither number ends up as DEFAULT_WEIGHT, after two debug messages.
				try {
					weight = Integer.valueOf(wstr);
				} catch (NumberFormatException ex) {
					logger.debug("String '{}' (msc '{}') isn't an Integer", wstr, msc);
				}
				if (weight == null)
					try {
						weight = Double.valueOf(wstr);
					} catch (NumberFormatException ex) {
						logger.debug("String '{}' (msc '{}') isn't an Double", wstr, msc);
					}
			}
			if (weight == null)
				weight = DEFAULT_WEIGHT;
			if (weight instanceof Integer)
				ctoken.addMorphosyntax(msc, weight.intValue());
			else
				ctoken.addMorphosyntax(msc, weight.doubleValue());
			// Steps past the separator. When np is the string length the loop ends, and a trailing
			// separator, as in a|, adds no empty entry.
			startMSW = np + msiSep.length();
		} while (startMSW < msws.length());
		return (Token)ctoken;
	}
	
	/**
	 * Iterable counterpart. A WeightedObject element gives its object's toString and its weight. A
	 * String element is split at its first weightSep when withWeigth is set. Any other element
	 * type, or an empty MSI, is skipped with a debug message. A string with no separator is added
	 * with DEFAULT_WEIGHT.
	 */
	public static final Token addMorphosyntaxWeights(final Token token, final Iterable<?> msws, final boolean withWeigth, final String weightSep) {
		Token.Morphosyntaxed ctoken = Tokens.toMorphosyntaxed(token);
		for (Object msw : msws) {
			String msc = null;
			Number weight = null;
			if (msw instanceof WeightedObject) {
				msc = ((WeightedObject<?>)msw).object().toString();
				weight = ((WeightedObject<?>)msw).weight();
			} else if (msw instanceof String) {
				msc = (String)msw;
				if (withWeigth) {
					int wp = withWeigth ? msc.indexOf(weightSep) : -1;
					if (wp >= 0) {
						String wstr = msc.substring(wp + weightSep.length());
						msc = msc.substring(0, wp);
						try {
							weight = Integer.valueOf(wstr);
						} catch (NumberFormatException ex) {
							logger.debug("String '{}' (msc '{}') isn't an Integer", wstr, msc);
						}
						if (weight == null)
							try {
								weight = Double.valueOf(wstr);
							} catch (NumberFormatException ex) {
								logger.debug("String '{}' (msc '{}') isn't an Double", wstr, msc);
							}
					}
				}
			}
			if (msc == null || msc.isEmpty()) {
				logger.debug("Any MSC for element {}", msw);
			} else {
				if (weight == null)
					weight = DEFAULT_WEIGHT;
				if (weight instanceof Integer)
					ctoken.addMorphosyntax(msc, weight.intValue());
				else
					ctoken.addMorphosyntax(msc, weight.doubleValue());
			}
		}
		return (Token)ctoken;
	}
	
	
	public static final StringBuffer appendLemma(StringBuffer sb, final Token token) {
		if (sb == null)
			sb = new StringBuffer();
		String lemma = Tokens.getLemma(token);
		if (lemma != null)
			sb.append(lemma);
		return sb;
	}
	
	/**
	 * Stores the lemma as info under the key lemma, the same text as COL_LEMMA.
	 */
	public static final Token addLemma(final Token token, final String lemma) {
		return putInfo(token, COL_LEMMA, lemma);
	}


	/**
	 * Writes msc:lemma pairs joined by msiSep. When the token is Morphosyntaxed the order follows
	 * its weighted MSI list, matching the weighted-msis column; otherwise it follows the map's own
	 * key order.
	 */
	public static final StringBuffer appendMorphosyntaxLemmas(StringBuffer sb, final Token token, final String msiSep, final String lemmaSep) {
		if (sb == null)
			sb = new StringBuffer();
		Map<String,String> mscLemma = Tokens.getMorphosyntaxLemmas(token);
		if (mscLemma != null) {
			boolean first = true;
			Iterator<String> itMSCs = token instanceof Token.Morphosyntaxed ?
					WeightedObjects.objectIterator(((Token.Morphosyntaxed)token).getMorphosyntaxWeights()) 
					: mscLemma.keySet().iterator();
			while(itMSCs.hasNext()) {
				String msc = itMSCs.next();
				if (first)
					first = false;
				else
					sb.append(msiSep);
				sb.append(msc);
				sb.append(lemmaSep).append(mscLemma.get(msc));
			}
		}
		return sb;
	}

	/**
	 * Parses text such as a:x|b into the token's MSI-to-lemma map: a gets lemma x, and b, with no
	 * lemma separator before the next entry, gets an empty lemma. An existing map is filled in
	 * place; otherwise a new HashMap is stored under msis-lemma first. A later entry with the same
	 * MSI replaces an earlier one. Splitting follows addMorphosyntaxWeights, including the
	 * empty-string case.
	 */
	public static final Token addMorphosyntaxLemmas(Token token, final String msws, final String msiSep, final String lemmaSep) {
		Map<String,String> mscLemma = Tokens.getMorphosyntaxLemmas(token);
		if (mscLemma == null) {
			mscLemma = new HashMap<String,String>();
			token = putInfo(token, COL_MSCLEMMA, mscLemma);
		}
		int np, startMSW = 0;
		do {
			int wp = msws.indexOf(lemmaSep, startMSW);
			int ep = msws.indexOf(msiSep, startMSW);
			if (ep >= 0 && ep < wp)
				wp = startMSW;
			np = msws.indexOf(msiSep, wp > startMSW ? wp : startMSW);
			if (np < 0)
				np = msws.length();
			String msc = msws.substring(startMSW, wp > startMSW ? wp : np);
			String lemma = wp > startMSW ?
					msws.substring(wp + lemmaSep.length(), np) : 
						"";
			mscLemma.put(msc, lemma);
			startMSW = np + msiSep.length();
		} while (startMSW < msws.length());
		return token;
	}

	/**
	 * Stores the given map as the msis-lemma info, replacing any previous value rather than
	 * merging with it.
	 */
	public static final Token addMorphosyntaxLemmas(Token token, final Map<String,String> mscLemma) {
		return putInfo(token, COL_MSCLEMMA, mscLemma);
	}

	/**
	 * Writes chunk tags without start or end marks, since a lone token cannot tell where its
	 * chunks begin; appendPhrases adds the marks by using the neighbours.
	 */
	public static final StringBuffer appendChunks(StringBuffer sb, final Token token, final String chunkSep) {
		if (sb == null)
			sb = new StringBuffer();
		if (token instanceof Token.Chunked) {
			final Iterable<Token.Chunk> chunks = ((Token.Chunked)token).getChunks();
			boolean first = true;
			for (Token.Chunk chunk : chunks) {
				if (first)
					first = false;
				else
					sb.append(chunkSep);
				sb.append(chunk.getTag());
			}
		}
		return sb;
	}

	
	/**
	 * Same bracket rules as ChunksTokenInContextFormatter, but with no class filter and nothing
	 * written for a token without chunks. index must be a valid position.
	 */
	public static final StringBuffer appendPhrases(StringBuffer sb, final List<? extends Token> tokens, final int index, final String chunkSep) {
		if (sb == null)
			sb = new StringBuffer();
		final Token token = tokens.get(index);
		List<Token.Chunk> chunks = Tokens.getChunks(token);
		if (chunks != null && !chunks.isEmpty()) {
			List<Token.Chunk> pastChunks = index > 0 ? Tokens.getChunks(tokens.get(index - 1)) : null;
			List<Token.Chunk> nextChunks = index + 1 < tokens.size() ? Tokens.getChunks(tokens.get(index + 1)) : null;
			boolean firstChunk = true;
			for (Token.Chunk chunk : chunks) {
				if (firstChunk)
					firstChunk = false;
				else
					sb.append(chunkSep);
				if (!containChunk(pastChunks, chunk))
					sb.append("[");
				sb.append(chunk.getTag());
				if (!containChunk(nextChunks, chunk))
					sb.append("]");
			}
			return sb;
		} else {
			return sb;
		}
	}
	
	/**
	 * Only MapToken instances carry info entries. Any other token, or a missing key, adds nothing,
	 * and values are written with toString.
	 */
	public static final StringBuffer appendInfo(StringBuffer sb, final Token token, final String key) {
		if (sb == null)
			sb = new StringBuffer();
		if (token instanceof Tokens.MapToken) {
			Object info = ((Tokens.MapToken<?>)token).getInfo(key);
			if (info != null)
				sb.append(info.toString());
		}
		return sb;
	}
	
	/**
	 * Every info write goes through Tokens.toMapToken, and the returned token is the one that
	 * holds the entry.
	 */
	public static final Token putInfo(final Token token, final String key, final Object value) {
		Tokens.MapToken<? extends Token> mtoken = Tokens.toMapToken(token);
		mtoken.putInfo(key, value);
		return mtoken;
	}
	

	public static final StringBuffer appendTimeChunk(StringBuffer sb, final Token token, final String timeTag) {
		if (token instanceof Token.Chunked)
			return appendTimeChunk(sb, (Token.Chunked)token, timeTag);
		else
			return sb == null ? new StringBuffer() : sb;
	}

	/**
	 * Writes time=[start,end] from the chunk that token.containsTag returns for timeTag, for
	 * example time=[1.2,1.5]. The result is cast, so any chunk with that tag must be a
	 * PraatTextgridReader.TimeChunk.
	 */
	public static final StringBuffer appendTimeChunk(StringBuffer sb, final Token.Chunked token, final String timeTag) {
		if (sb == null)
			sb = new StringBuffer();
		if (token instanceof Token.Chunked) {
			PraatTextgridReader.TimeChunk timeChunk = (PraatTextgridReader.TimeChunk)token.containsTag(timeTag);
			if (timeChunk != null)
				sb.append("time=").append("[").append(timeChunk.getStart()).append(",").append(timeChunk.getEnd()).append("]");
		}
		return sb;
	}

	
	protected static final String[] DEBUGTIME_FIRSTCOLUMNS = { COL_STRING, COL_CLASSID, COL_POSTAG, COL_BESTMSI };

	/** A formatter that writes TimeChunk information after some other token details */
	public static final TokenFormatter DEBUGTIME_FORMATTER = new TokenFormatter() {
		
		protected static final String TIMECHUNK_TAG = "TIME";
		
		@Override
		public String format(final Token token) {
			final StringBuffer sb = appendColumns(DEBUGTIME_FIRSTCOLUMNS, "\t", null, token);
			sb.append("\t");
			appendTimeChunk(sb, token, TIMECHUNK_TAG);
			return sb.toString();
		}

		@Override
		public String format(List<? extends Token> tokens, int index) {
			return formatInContext(this, tokens, index);
		}
		
	};
	
	
	protected static final String[] DEBUGMAPTOKEN_FIRSTCOLUMNS = { COL_STRING, COL_CLASSID, COL_POSTAG, COL_BESTMSI };

	/** A formatter that writes some token details, then all informations stored in a map token sorted by key. */
	public static final TokenFormatter DEBUGMAPTOKEN_FORMATTER = new TokenFormatter() {
		
		@Override
		public String format(final Token token) {
			final StringBuffer sb = appendColumns(DEBUGMAPTOKEN_FIRSTCOLUMNS, "\t", null, token);
			if (token instanceof Tokens.MapToken) {
				List<String> infos = new ArrayList<String>(((Tokens.MapToken<?>)token).getInfos());
				Collections.sort(infos);
				for (String info : infos) {
					sb.append("\t").append(info).append("=");
					Object value = ((Tokens.MapToken<?>)token).getInfo(info);
					formatObject(sb, value);
				}
			}
			return sb.toString();
		}

		@Override
		public String format(List<? extends Token> tokens, int index) {
			return formatInContext(this, tokens, index);
		}
		
	};
	
	/**
	 * Prints values recursively. Arrays give [..], maps give {key:value,..}, lists give (..),
	 * other iterables give {..}, and anything else gives its text, with null printed as null. List
	 * is tested before Iterable so that lists keep their parentheses; a map {a=[1, 2]} whose value
	 * is a List prints {a:(1,2)}.
	 */
	public static void formatObject(final StringBuffer sb, final Object value) {
		if (value instanceof Object[]) {
			sb.append("[");
			boolean first = true;
			for (Object o : (Object[])value) {
				if (first)
					first = false;
				else
					sb.append(",");
				formatObject(sb, o);
			}
			sb.append("]");
		} else
		if (value instanceof Map) {
			sb.append("{");
			boolean first = true;
			for (Map.Entry<?,?> e : ((Map<?,?>)value).entrySet()) {
				if (first)
					first = false;
				else
					sb.append(",");
				formatObject(sb, e.getKey());
				sb.append(":");
				formatObject(sb, e.getValue());
			}
			sb.append("}");
		} else
		if (value instanceof List) {
			sb.append("(");
			boolean first = true;
			for (Object o : ((List<?>)value)) {
				if (first)
					first = false;
				else
					sb.append(",");
				formatObject(sb, o);
			}
			sb.append(")");
		} else
		if (value instanceof Iterable) {
			sb.append("{");
			boolean first = true;
			for (Object o : ((Iterable<?>)value)) {
				if (first)
					first = false;
				else
					sb.append(",");
				formatObject(sb, o);
			}
			sb.append("}");
		} else {
			sb.append(value);
		}
	}

	
	
	/**
	 * Line-per-token debug writer over DEBUGMAPTOKEN_FORMATTER, with a newline separator and the
	 * end flag set.
	 */
	public static final class DebugMapTokenWriter extends AbstractTokensWriter.TokenFormatWriter implements TokensWriter {
		
		public DebugMapTokenWriter()
		{
			super(TokenFormatters.DEBUGMAPTOKEN_FORMATTER, "\n", true);
		}
		
	}
	
	
	/**
	 * Line-per-token debug writer over DEBUGTIME_FORMATTER, with the same separator settings.
	 */
	public static final class DebugTimeWriter extends AbstractTokensWriter.TokenFormatWriter implements TokensWriter {
	
		public DebugTimeWriter()
		{
			super(TokenFormatters.DEBUGTIME_FORMATTER, "\n", true);
		}
		
	}


	/**
	 * StAX counterpart of DebugTimeWriter, using the same formatter and separator settings.
	 */
	public static final class StAXDebugTimeWriter extends StAXTokensFormatter.StAXTokensFormatterWriter implements TokensWriter {
		
		public StAXDebugTimeWriter()
		{
			super(TokenFormatters.DEBUGTIME_FORMATTER, "\n", true);
		}
		
	}


	/* Column sets written after the token string */

	/** Format strings only */
	public static final List<String> FMT_TOKEN_ONLY = Arrays.asList(new String[] { });

	/** Format string + msi */
	public static final List<String> FMT_MSI = Arrays.asList(new String[] { COL_BESTMSI });

	/** Format string + msi + lemma */ 
	public static final List<String> FMT_MSI_LEMMA = Arrays.asList(new String[] { COL_BESTMSI, COL_LEMMA });

	/** Format string + pos */
	public static final List<String> FMT_POSTAG = Arrays.asList(new String[] { COL_POSTAG });

	/** Format string + pos + lemma */ 
	public static final List<String> FMT_POSTAG_LEMMA = Arrays.asList(new String[] { COL_POSTAG, COL_LEMMA });

	/** Format string + msi + pos */
	public static final List<String> FMT_MSI_POSTAG = Arrays.asList(new String[] { COL_BESTMSI, COL_POSTAG });

	/** Format string + msi + pos + lemma */ 
	public static final List<String> FMT_MSI_POSTAG_LEMMA = Arrays.asList(new String[] { COL_BESTMSI, COL_POSTAG, COL_LEMMA });

	/** Format string + weighted msis */
	public static final List<String> FMT_WEIGHTEDMSIS = Arrays.asList(new String[] { COL_WEIGHTEDMSIS });

	/** Format string + weighted msis + lemma + msis-lemma */ 
	public static final List<String> FMT_WEIGHTEDMSIS_LEMMA = Arrays.asList(new String[] { COL_WEIGHTEDMSIS, COL_LEMMA, COL_MSCLEMMA });

	/** Format string + weighted msis + postag */
	public static final List<String> FMT_WEIGHTEDMSIS_POSTAG = Arrays.asList(new String[] { COL_WEIGHTEDMSIS, COL_POSTAG });

	/** Format string + weighted msis + postag + lemma + msis-lemma */
	public static final List<String> FMT_WEIGHTEDMSIS_POSTAG_LEMMA = Arrays.asList(new String[] { COL_WEIGHTEDMSIS, COL_POSTAG, COL_LEMMA, COL_MSCLEMMA });

	/** Format string + class-id */
	public static final List<String> FMT_TOKENIZER = Arrays.asList(new String[] { COL_CLASSID });

	/** Format string + class-id + weighted-msis + lemma + msis-lemma */
	public static final List<String> FMT_MORPHOSYNTAXER = Arrays.asList(new String[] { COL_CLASSID, COL_WEIGHTEDMSIS, COL_LEMMA, COL_MSCLEMMA });

	/** Format string + class-id + weighted-msis + pos + best-msi + lemma + msis-lemma */
	public static final List<String> FMT_POSTAGGER = Arrays.asList(new String[] { COL_CLASSID, COL_WEIGHTEDMSIS, COL_POSTAG, COL_BESTMSI, COL_LEMMA, COL_MSCLEMMA });
	
	public static Token mapToToken(final Map<String,? extends Object> map, final Map<String,String> column2key, final Iterable<String> columns) {
		return mapToToken(map, column2key, columns, false);
	}
	
	public static Token mapToToken(final Map<String,? extends Object> map, final Map<String,String> column2key, final Iterable<String> columns, boolean bestMSIAtEnd) {
		return mapToToken(map, column2key, columns, bestMSIAtEnd, false);
	}
	
	/**
	 * Builds a map token from one record. Columns come from columns, else from the keys of
	 * column2key, else from the map's keys. Each column is looked up through column2key, falling
	 * back to its own name, and applied with the matching set or add helper. Returns null for a
	 * null map or a missing or empty token string.
	 */
	@SuppressWarnings("unchecked")
	public static Token mapToToken(final Map<String,? extends Object> map, final Map<String,String> column2key, final Iterable<String> columns, final boolean bestMSIAtEnd, boolean keepOnlyBestMSI) {
		if (map == null)
			return null;
		// A null column2key means map keys are the column names themselves. A column2key with no
		// form entry also falls back to form.
		String	colStringKey = column2key != null ? column2key.get(COL_STRING) : COL_STRING;
		if (colStringKey == null || colStringKey.isEmpty())
			colStringKey = COL_STRING;
		Object string = map.get(colStringKey);
		if (string == null || string.toString().isEmpty()) {
			return null;
		}
		Token token = Tokens.createMapToken(string.toString());
		String bestMSI = null;
		Iterator<String> itColumn = columns != null ?
				columns.iterator() :
					column2key != null && !column2key.isEmpty() ?
								column2key.keySet().iterator() 
								: map.keySet().iterator();
		while (itColumn.hasNext()) {
			String column = itColumn.next();
			if (column.startsWith(COL_INFO_PREFIX)) {
				// If column2key lacks an info: entry, info columns cannot be located and are
				// skipped. With prefix att-, the column info:gender reads key att-gender and
				// stores the value as info gender.
				String attPrefix = column2key != null ? column2key.get(COL_INFO_PREFIX) : COL_INFO_PREFIX;
				if (attPrefix == null) {
					logger.debug("Any named information prefix defined, can't get entry for {}", column);
					continue;
				}
				String infoName = column.substring(COL_INFO_PREFIX.length());
				String attName = attPrefix + infoName;
				Object attValue = map.get(attName);
				if (attValue == null) {
					logger.debug("No value for entry '{}' (information {})", attName, column);
					continue;
				} else {
					token = TokenFormatters.putInfo(token, infoName, attValue);
				}
			} else {
				String attName = column2key != null ? column2key.get(column) : column;
				if (attName == null || attName.isEmpty())
					attName = column;
				Object attValue = map.get(attName);
				if (attValue == null) {
					logger.debug("No value for entry '{}' (information {})", attName, column);
					continue;
				} else if (column.equals(COL_STRING)) {
					// The string was already used to create the token.
					continue;
				} else if (column.equals(COL_CLASSID)) {
					token = TokenFormatters.setClassId(token, attValue.toString());
				}else if (column.equals(COL_POSTAG)) {
					token = TokenFormatters.setPOSTag(token, attValue.toString());
				} else if (column.equals(COL_MSI)) {
					token = TokenFormatters.addMorphosyntax(token, attValue.toString());
				} else if (column.equals(COL_BESTMSI)) {
					// Held back so it is applied only after every other column, whatever the
					// column order. keepOnlyBestMSI needs this because it trims the complete MSI
					// list down to that one entry.
					if (bestMSIAtEnd || keepOnlyBestMSI) {
						bestMSI = attValue.toString();
					} else {
						token = TokenFormatters.setBestMorphosyntax(token, attValue.toString());
					}
				} else if (column.equals(COL_MSIS)) {
					// An Iterable value is added element by element; any other value is parsed as
					// text such as a|b.
					if (attValue instanceof Iterable)
						token = TokenFormatters.addMorphosyntaxWeights(token, (Iterable<?>)attValue, false, MSIWEIGHT_SEP);
					else
						token = TokenFormatters.addMorphosyntaxWeights(token, attValue.toString(), MSIS_SEP, false, MSIWEIGHT_SEP);
				} else if (column.equals(COL_WEIGHTEDMSIS)) {
					if (attValue instanceof Iterable)
						token = TokenFormatters.addMorphosyntaxWeights(token, (Iterable<?>)attValue, true, MSIWEIGHT_SEP);
					else
						token = TokenFormatters.addMorphosyntaxWeights(token, attValue.toString(), MSIS_SEP, true, MSIWEIGHT_SEP);
				} else if (column.equals(COL_LEMMA)) {
					token = TokenFormatters.addLemma(token, attValue.toString());
				} else if (column.equals(COL_MSCLEMMA)) {
					if (attValue instanceof Map)
						token = TokenFormatters.addMorphosyntaxLemmas(token, (Map<String,String>)attValue);
					else
						token = TokenFormatters.addMorphosyntaxLemmas(token, attValue.toString(), MSIS_SEP, MSILEMMA_SEP);
				} else {
					logger.debug("Unknown token information format '{}' ({}='{}')", column, attName, attValue);
				}
			}		
		}
		// Trims first and then sets the best MSI, so the single remaining entry is also the best
		// one.
		if (bestMSI != null) {
			if (keepOnlyBestMSI)
				token = TokenFormatters.keepBestMorphosyntax(token, bestMSI);
			token = TokenFormatters.setBestMorphosyntax(token, bestMSI);
		}
		return token;
	}


	/**
	 * Turns a per-token formatter into a whole-list formatter. Tokens are formatted in order with
	 * tokensSeparators between them, and endSeparator is appended when it is not null. With the
	 * defaults, three tokens give three lines and no trailing newline.
	 */
	public static class TokenInContext2TokensFormatter implements TokensFormatter {

		protected final TokenInContextFormatter	tokenFormatter;
		protected String tokensSeparators = "\n";
		/**
		 * Empty by default, so nothing follows the last token. The boolean constructor sets it to
		 * the token separator or to null.
		 */
		protected String endSeparator = "";
		
		public TokenInContext2TokensFormatter(final TokenInContextFormatter tokenFormatter)
		{
			super();
			this.tokenFormatter = tokenFormatter;
		}
		
		public TokenInContext2TokensFormatter(final TokenInContextFormatter tokenFormatter, final String tokensSeparators)
		{
			super();
			this.tokenFormatter = tokenFormatter;
			this.tokensSeparators = tokensSeparators;
		}
		
		public TokenInContext2TokensFormatter(final TokenInContextFormatter tokenFormatter, final String tokensSeparators, final boolean separatorAtEnd)
		{
			super();
			this.tokenFormatter = tokenFormatter;
			this.tokensSeparators = tokensSeparators;
			this.endSeparator = separatorAtEnd ? tokensSeparators : null;
		}
		
		public TokenInContext2TokensFormatter(final TokenInContextFormatter tokenFormatter, final String tokensSeparators, final String endSeparator)
		{
			super();
			this.tokenFormatter = tokenFormatter;
			this.tokensSeparators = tokensSeparators;
			this.endSeparator = endSeparator;
		}
		
		@Override
		public String format(final List<Token> tokens) {
			StringBuffer sb = new StringBuffer();
			// A null list or null formatter still yields endSeparator alone.
			if (tokens != null && tokenFormatter != null) {
				for (int index = 0; index < tokens.size(); index++) {
					if (index > 0)
						sb.append(tokensSeparators);
					sb.append(tokenFormatter.format(tokens, index));
				}
			}
			if (endSeparator != null)
				sb.append(endSeparator);
			return sb.toString();
		}

		public String getEndSeparator()
		{
			return endSeparator;
		}

		public void setEndSeparator(final String endSeparator)
		{
			this.endSeparator = endSeparator;
		}

		public String getTokensSeparators()
		{
			return tokensSeparators;
		}

		public void setTokensSeparators(final String tokensSeparators)
		{
			this.tokensSeparators = tokensSeparators;
		}
		
		public TokenInContextFormatter getTokenFormatter()
		{
			return tokenFormatter;
		}
		
	}

	/**
	 * Accepts plain TokenFormatter instances. This compiles only because TokenFormatter is a
	 * TokenInContextFormatter, so each token is still formatted through format(tokens, index).
	 */
	public static class Token2TokensFormatter extends TokenInContext2TokensFormatter {

		public Token2TokensFormatter(final TokenFormatter tokenFormatter)
		{
			super(tokenFormatter);
		}
		
		public Token2TokensFormatter(final TokenFormatter tokenFormatter, final String tokensSeparators)
		{
			super(tokenFormatter, tokensSeparators);
		}
		
		public Token2TokensFormatter(final TokenFormatter tokenFormatter, final String tokensSeparators, final boolean separatorAtEnd)
		{
			super(tokenFormatter, tokensSeparators, separatorAtEnd);
		}
		
		public Token2TokensFormatter(final TokenFormatter tokenFormatter, final String tokensSeparators, final String endSeparator)
		{
			super(tokenFormatter, tokensSeparators, endSeparator);
		}
		
	}
	
}
