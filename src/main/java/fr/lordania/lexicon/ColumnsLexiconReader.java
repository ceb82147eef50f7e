/*
 * Reads a lexicon from a text stream. Each line that is not empty and not a comment is split into
 * columns, and one column is the entry key. nextEntry calls _next, which builds the entry from the
 * first key. When mergeEntrySameKey is set, following lines with the same key add info through
 * _buildInfo, a hook that does nothing here. The line that ends an entry is kept for the next
 * call, so init must come first and calls run in sequence.
 */
package fr.lordania.lexicon;

import fr.lordania.io.AbstractReader;
import fr.lordania.io.Reader;

import java.io.IOException;
import java.io.InputStream;

public class ColumnsLexiconReader<S> extends AbstractReader implements MorphoLexicon.LexiconReader<Character, S>, CharMorphoLexicon.StringLexiconReader<S>, Reader.InCharset {

	protected static final String INIT_LINE = "";
	
	/**
	 * <b>null</b> if not open or closed,<br/>INIT_LINE just after init (no line read yet)
	 */
	protected String lastReadLine = null;
	
	protected int entryKeyColumn = 0;
	protected boolean mergeEntrySameKey = false;
	/**
	 * A regex for String.split; each single space or tab separates, so two spaces in a row make an
	 * empty column.
	 */
	protected String columnsSeparator = "[ \t]";
	protected String commentLineStart = "#";
	
	protected Character[] entry;
	protected S info;

	@Override
	public void init(InputStream instream) {
		super.init(instream);
		// Marks "no line read yet"; _next matches this constant by reference and skips it before
		// reading the first line.
		lastReadLine = INIT_LINE;
	}
	
	@Override
	public void close() throws IOException {
		lastReadLine = null;
		super.close();
	}
	@Override
	public Character[] nextEntry() {
		if(lastReadLine == null) {
			return null;
		}
		
		_next();
		
		// Trace for lines "a x", "a y", "b z" with merging: "a" comes first, with _buildInfo
		// called twice. Then "b" comes, and then null. Without merging, "a" would be returned
		// twice.
		return entry;
	}
	@Override
	public String nextEntryString() { return CharMorphoLexicon.Chars2String(nextEntry()); }
	
	@Override
	public S entryInfo() { return info; }
	
	/**
	 * Reads lines until one starts another entry. That line stays in lastReadLine and begins the
	 * next call. At end of input lastReadLine becomes null, so the following nextEntry returns
	 * null. An IOException silently ends the current entry and the input.
	 */
	protected void _next() {
		// Cleared first so that running out of lines yields a null entry.
		entry = null;
		info = null;
		
		boolean hasCommentLineStart = commentLineStart != null && !commentLineStart.isEmpty();
		try {
			String entryKey = null;
			do {
				if(lastReadLine == INIT_LINE || lastReadLine.isEmpty() || 
						(hasCommentLineStart && lastReadLine.startsWith(commentLineStart))) {
					continue;
				}
				String[] columns = lastReadLine.split(columnsSeparator);

				// A line with fewer columns than entryKeyColumn+1 throws
				// ArrayIndexOutOfBoundsException here.
				String lineKey = columns[entryKeyColumn];
				if(entryKey == null) {
					entryKey = lineKey;
					
					_buildEntry(entryKey, columns);
					_buildInfo(columns);
				} else if(mergeEntrySameKey && entryKey.equals(lineKey)) {
					_buildInfo(columns);
				} else {
					return;
				}
			} while((lastReadLine = inbuffer.readLine()) != null);
		} catch (IOException e) {
			lastReadLine = null;
		}
	}
	
	/**
	 * Boxes each char, e.g. "ab" gives {'a','b'}.
	 */
	public static Character[] toCharArray(String string) {
		char[] chars = string.toCharArray();
		Character[] res = new Character[chars.length];
		int i = 0;
		for(char c : chars) {
			res[i++] = c;
		}
		return res;
	}
	
	protected void _buildEntry(String entryKey, String[] columns) {
		entry = toCharArray(entryKey);
	}
	
	/**
	 * Hook left empty here; called once for each line that goes into an entry, and a subclass can
	 * fill info from columns.
	 */
	public void _buildInfo(String[] columns) { }

	protected int getEntryKeyColumn() {
		return entryKeyColumn;
	}

	protected void setEntryKeyColumn(int entryKeyColumn) {
		this.entryKeyColumn = entryKeyColumn;
	}

	protected String getColumnsSeparator() {
		return columnsSeparator;
	}

	protected void setColumnsSeparator(String columnsSeparator) {
		this.columnsSeparator = columnsSeparator;
	}

	protected String getCommentLineStart() {
		return commentLineStart;
	}

	protected void setCommentLineStart(String commentLineStart) {
		this.commentLineStart = commentLineStart;
	}

}
