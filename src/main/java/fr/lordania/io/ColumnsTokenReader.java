/*
 * Reads tokens from text with one token per line, cells split by a separator and named by a
 * columns list, and returns them in packets separated by empty lines. The columns come from
 * setColumns, a subclass constructor, or a header line read in init when hasHeaderLine is set.
 * Each line becomes a column-to-cell map passed with format2columns and formatInfos to
 * TokenFormatters.mapToToken. Separator, columns and mapping must be set before init and
 * nextTokens, since the header split and every line split use the values current at that moment.
 */
package fr.lordania.io;

import fr.lordania.lpl.MultiColumnsTokenWriter;
import fr.lordania.token.AbstractTokensReader;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Token handling for reading from a columns format.
 */
public class ColumnsTokenReader 
	extends AbstractTokensReader {

	/**
	 * Default column order: cell i of a line is stored under name i.
	 */
	public static final String[] TOKENCOLUMNS = {
		"form", "class-id", "pos", "best-msi", "weighted-msis"
	};
	public static final class MultiColumnsTokenReader 
		extends ColumnsTokenReader {
		public MultiColumnsTokenReader() {
			// Reuses the column list of MultiColumnsTokenWriter.
			setColumns(MultiColumnsTokenWriter.TOKENCOLUMNS);
			setColumnsSeparator("\t");
		}
	}
	public static final class TwoColumnsTokenReader 
		extends ColumnsTokenReader {
		/**
		 * Only form and best-msi are read; the tab separator is inherited from the field default.
		 */
		public static final String[] TOKENCOLUMNS = {
			"form", "best-msi"
		};
		public TwoColumnsTokenReader() {
			setColumns(TOKENCOLUMNS);
		}
	}

	/**
	 * No setter is shown, so only subclasses or code in this package can turn header reading on.
	 */
	protected boolean hasHeaderLine = false;

	protected String columnsSeparator = "\t";
	protected String[] columns = TOKENCOLUMNS;
	protected Map<String, String> format2columns = null;
	protected List<String> formatInfos = null;
	
	@Override
	public void init(InputStream instream) {
		super.init(instream);
		/* Get columns list from header line. */
		if (this.hasHeaderLine) {
			String headerLine = null;
			try {
				headerLine = inbuffer.readLine();

			} catch (IOException e) {
				// A failed or empty header read sets lastReadLine to null, which nextTokens treats
				// as end of input and answers with null.
				this.lastReadLine = null;
			}
			if (headerLine != null) {
				// Pattern.quote makes the separator literal, so "|" or "." split on that character
				// rather than act as regex syntax.
				String[] headerColumns = headerLine.split(java.util.regex.Pattern.quote(this.columnsSeparator));
				setColumns(headerColumns);
			} else {
				this.lastReadLine = null;
			}
		}
	}

	@Override
	public List<Token> nextTokens() {
		if (this.lastReadLine == null)
			return null;
		List<Token> packetBuffer = new ArrayList<Token>();
		try {
			// One packet runs until an empty line that follows at least one token; leading empty
			// lines are skipped. At end of input the remaining packet is returned, or null when it
			// is empty.
			while ((this.lastReadLine = this.inbuffer.readLine()) != null) {
				if (this.lastReadLine.isEmpty()) {
					if (packetBuffer.isEmpty())
						continue; // skip empty lines
					break;
				}
				String[] lineCols = this.lastReadLine.split(java.util.regex.Pattern.quote(this.columnsSeparator));
				Map<String, String> rowMap = new HashMap<String, String>();
				// Cells beyond the columns list are dropped and missing cells leave their key
				// absent; with columns {form, best-msi} the line "chat\tN\tx" gives {form=chat,
				// best-msi=N}.
				for (int i = 0; i < columns.length && i < lineCols.length; ++i) {
					String fmt = columns[i];
					// A null or empty column name makes its cell ignored.
					if (fmt == null || fmt.isEmpty()) continue;
					rowMap.put(fmt, lineCols[i]);
				}
				Token token = TokenFormatters.mapToToken(rowMap, format2columns, formatInfos, true);
				// Lines that mapToToken turns into null are skipped without ending the packet.
				if (token == null) continue;
				packetBuffer.add(token);
			}

		} catch (IOException e) {
			this.lastReadLine = null;
		}
		// After a break lastReadLine is "" rather than null, so the next call keeps reading; at
		// end of input a last non-empty packet is still returned and the following call gets null.
		if (this.lastReadLine == null && packetBuffer.isEmpty())
			return null;
		packetBuffer = applyOneSentencePerPacket(packetBuffer);
		return packetBuffer;
	}

	public String getColumnsSeparator() {
		return this.columnsSeparator;
	}
	public void setColumnsSeparator(String columnsSeparator) {
		this.columnsSeparator = columnsSeparator;
	}

	public String[] getColumns() {
		return columns;
	}
	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	protected Map<String, String> getFormat2columns() {
		return format2columns;
	}
	public void setFormat2columns(Map<String, String> format2columns) {
		this.format2columns = format2columns;
	}
	/**
	 * Inverts a column-to-format map; if two columns name the same format, whichever entry the
	 * iteration meets last wins.
	 */
	public void setColumns2format(Map<String, String> columns2format) {
		if (columns2format == null)
			format2columns = null;
		else {
			format2columns = new HashMap<String, String>(columns2format.size());
			for (Map.Entry<String, String> c2f : columns2format.entrySet())
				format2columns.put(c2f.getValue(),c2f.getKey());
		}
	}

	protected List<String> getFormatInfos() {
		return formatInfos;
	}

	public void setFormatInfos(List<String> formatInfos) {
		this.formatInfos = formatInfos;
	}
	/**
	 * Must follow setColumns2format or setFormat2columns, otherwise the list passes through
	 * unchanged. Each column name is replaced by the format whose mapped column equals it, names
	 * without a match are kept, and null or empty names are dropped; with format2columns
	 * {msi=best-msi}, {"best-msi", "form", ""} becomes {"msi", "form"}.
	 */
	public void setColumnsInfos(List<String> columnsInfos) {
		if (columnsInfos == null || format2columns == null || format2columns.isEmpty())
			formatInfos = columnsInfos;
		else { 
			formatInfos = new ArrayList<String>(columnsInfos.size());
			for (String c : columnsInfos) {
				if (c == null || c.isEmpty())
					continue;
				String f = c;
				for (Map.Entry<String, String> f2c : format2columns.entrySet()) {
					if (c.equals(f2c.getValue())) {
						f = f2c.getKey();
						break;
					}
				}
				formatInfos.add(f);
			}
		}
	}
}
