package fr.lordania.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * filtres appliqués dans l'ordre sur un flux en lecture
 * 
 */
public class FilteredInputStream
{
	/** separator for multiple filters values in config */
	public static final String FILTERS_SEP = "|";
	/**
	 * String.split takes a regex, in which a bare "|" would match the empty string, so the bar is
	 * escaped.
	 */
	protected static final String FILTERS_SEP_REGEX = "\\|";
	/** filtre de décompression gzip */
	public static final String FILTER_GZIP = "gzip";

	/**
	 *
	 * @param input
	 * @param filters : {@linkplain #FILTERS_SEP_REGEX split on this}
	 * {@linkplain #FILTER_GZIP gzip} -> new GZIPInputStream(input)
	 * @return same as input if no filter value recognized
	 * @throws IOException if sub-stream throws IOException on instantiation
	 * @see GZIPInputStream#GZIPInputStream(java.io.InputStream)
	 */
	public static InputStream filterInputStream(InputStream input, String filters)
			throws IOException
	{
		if (filters == null || filters.isEmpty())
			return input;
		return filterInputStream(input, filters.split(FILTERS_SEP_REGEX));
	}

	/**
	 *
	 * @param input
	 * @param filters
	 * @return same as input if no filter value recognized
	 * @throws IOException if sub-stream throws IOException on instantiation
	 * @see #FILTER_GZIP
	 */
	public static InputStream filterInputStream(InputStream input, String[] filters)
			throws IOException
	{
		if (filters == null || filters.length == 0)
			return input;
		InputStream filtered = input;
		for (String filter : filters) 
			{ 
				// Filters wrap one another in list order. Names are trimmed and compared
				// case-insensitively, unknown names are skipped, and "gzip|gzip" decompresses
				// twice.
				if (FILTER_GZIP.equalsIgnoreCase(filter.trim()) )
					filtered = new GZIPInputStream(filtered);
			}
		return filtered;
	}

	/**
	 *
	 * @param file
	 * @param filters
	 * @return the file stream if no filter value recognized
	 * @throws IOException if sub-stream throws IOException on instantiation
	 * @see #filterInputStream(java.io.InputStream, java.lang.String)
	 * @throws java.io.FileNotFoundException
	 */
	public static InputStream filterInputStream(File file, String filters)
			throws IOException, FileNotFoundException
	{
		// The file is opened before the filters are looked at, so a missing file fails even when
		// no filter is given.
		FileInputStream input = new FileInputStream(file);
		if (filters == null || filters.isEmpty())
			return input;
		try
		{
			return filterInputStream(input, filters.split(FILTERS_SEP_REGEX));
		}
		catch (IOException e)
		{
			input.close();
			throw e;
		}
	}


	
} // class FilteredInputStream
