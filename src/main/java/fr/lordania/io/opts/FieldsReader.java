/*
 * Keeps the set of field names a reader should read, where a null collection means every field.
 * FieldsReaderImpl holds one collection shared by all its methods. setReadFieldsList parses a
 * ';'-separated string and trims each name, and it maps null or "*" to null. Both addReadField
 * forms first turn a null collection into an empty list. So adding a field after "read all"
 * narrows reading to just the added fields.
 */
package fr.lordania.io.opts;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Allows limiting read fields.
 */
public interface FieldsReader {
	
	/**
	 * A List of fields to read is a String of fields separated by ';'
	 */
	public static final String READ_FIELDS_SEP = ";";
	/**
	 * Using the constant "*" instead of a fields list is equivalent to null (which means read all fields).
	 */
	public static final String READ_FIELDS_LIST_ALL = "*";

	public Collection<String> getReadFields();
	
	public void setReadFields(Collection<String> readFields);

	public void setReadFieldsList(String readFieldsList);

	public void addReadField(String readField);

	public void addReadField(Collection<String> readFields);

	
	public static class FieldsReaderImpl implements FieldsReader {

		protected Collection<String> readFields = new ArrayList<String>();

		@Override
		public Collection<String> getReadFields() {
			return this.readFields;
		}

		@Override
		public void setReadFields(Collection<String> readFields) {
			// Keeps the given reference itself, so later addReadField calls add into that same
			// collection; null here means all fields.
			this.readFields = readFields;
		}

		@Override
		public void setReadFieldsList(String readFieldsList) {
			if(readFieldsList == null || readFieldsList.equals(FieldsReader.READ_FIELDS_LIST_ALL)) {
				this.readFields = null;
			} else {
				// split takes ";" as a regex and drops trailing empty strings, e.g. " a ; b;"
				// gives ["a","b"] after trimming, while "a;;b" keeps an empty name between them.
				String[] readFieldsArray = readFieldsList.split(FieldsReader.READ_FIELDS_SEP);
				this.readFields = new ArrayList<String>(readFieldsArray.length);
				for(String readField : readFieldsArray) {
					this.readFields.add(readField.trim());
				}
			}
		}

		@Override
		public void addReadField(String readField) {
			if(this.readFields == null) {
				this.readFields = new ArrayList<String>();
			}
			this.readFields.add(readField);
		}

		@Override
		public void addReadField(Collection<String> readFields) {
			if(this.readFields == null) {
				this.readFields = new ArrayList<String>();
			}
			if(readFields != null) {
				this.readFields.addAll(readFields);
			}
		}
	}
}
