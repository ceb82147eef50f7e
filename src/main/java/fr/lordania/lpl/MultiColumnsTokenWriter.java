/*
 * Configures the inherited column writer to print each token as one tab-separated row with five
 * named columns.
 */
package fr.lordania.lpl;

import fr.lordania.token.TokenFormatters;

import java.util.ArrayList;

public class MultiColumnsTokenWriter extends TokenFormatters.ColumnsTokenWriter {

	public static final String[] TOKENCOLUMNS = new String[] {"form", "class-id", "pos", "best-msi", "weighted-msis"};
    public static final String COLUMNS_SEPARATOR = "\t";
    public static final String ROWS_SEPARATOR = "\n";

    public MultiColumnsTokenWriter() {
		super(TOKENCOLUMNS,COLUMNS_SEPARATOR, ROWS_SEPARATOR, ROWS_SEPARATOR);
	}
	
    /**
     * Whatever the flag's value, this constructor gives the writer a new empty `tokensBuffer`.
     */
    public MultiColumnsTokenWriter(boolean buffered) {
    	this();
    	tokensBuffer = new ArrayList<>(); 
    }
}
