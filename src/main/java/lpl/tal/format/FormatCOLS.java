/*
 * Holds forms and their category representations as two parallel vectors read by the same index,
 * and turns them into a two-column string table named "form" and "msc", either written to a file
 * or returned for further use.
 */
package lpl.tal.format;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileColumns;

public class FormatCOLS {

	public Vector forms = null;
	public Vector category_representations = null;
	

	public String getForm (int position) {
		return (String) forms.get(position);
	}
	
	public String getCategoryRepresentation (int position) {
		return (String) category_representations.get(position);
	}
	
	/**
	 * Counts forms only, so callers indexing up to this size also rely on category_representations
	 * having at least as many entries.
	 */
	public int getSize () {
		return forms.size();
	}
	
	/**
	 * Builds the same two columns as getFileColumns, in the same order, then writes them into the
	 * given directory.
	 */
	public void save (File directory, String file_name) {
		FileColumns file_columns = new FileColumns(false);
		file_columns.addColumn(forms, "string", "form");
		file_columns.addColumn(category_representations, "string", "msc");
		file_columns.writeFile(directory, file_name);
	}
	
	public FileColumns getFileColumns () {
		FileColumns file_columns = new FileColumns(false);
		file_columns.addColumn(forms, "string", "form");
		file_columns.addColumn(category_representations, "string", "msc");
		return file_columns;
	}
}
