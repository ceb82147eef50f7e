package fr.lordania.lpl;

import fr.lordania.tools.MarsaTagHome;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;

import org.slf4j.Logger;

/**
 * Shared settings and small interfaces between the fr.lordania wrappers and the lpl library.
 */
public final class LPL {

	private LPL() {
	}

	/**
	 * Class ids of the tokens definition files (resources/fr/tokenizer/lpl.tokensdefinitions.xml)
	 * that the tokenizer drops unless separators are kept: the whitespace class.
	 */
	public static Set<String> tokensDefaultSeparatorsClassIds() {
		Set<String> ids = new HashSet<String>();
		ids.add("space");
		return ids;
	}

	/**
	 * Same for lpl-oral.tokensdefinitions.xml: only the whitespace class, so that pauses ("#")
	 * stay tokens.
	 */
	public static Set<String> oralTokensDefaultSeparatorsClassIds() {
		return tokensDefaultSeparatorsClassIds();
	}

	/**
	 * Filters (see fr.lordania.io.FilteredInputStream) of the default morphosyntax lexicon: none,
	 * the lexicon is plain text.
	 */
	public static final String MORPHOSYNTAXLEXICON_FILTERS_DEFAULT = null;

	/**
	 * Filters of the oral extra lexicon: none, plain text.
	 */
	public static final String ORAL_MORPHOSYNTAXLEXICON_FILTERS_EXTRA = null;

	private static boolean initialized = false;

	/**
	 * Global initialization of the lpl library, done once: the default resource directory
	 * (used by a files_definition without working directory) is the resources of the MarsaTag home.
	 */
	public static synchronized void init() {
		if (initialized)
			return;
		if (DefaultPath.RESSOURCE == null)
			new DefaultPath(MarsaTagHome.getMarsaTagHome(), "resources");
		initialized = true;
	}

	/**
	 * Logs (trace level) the memory used, allocated and available.
	 */
	public static void traceMemory(Logger logger) {
		if (logger.isTraceEnabled()) {
			Runtime runtime = Runtime.getRuntime();
			logger.trace("Memory: used {} KB, total {} KB, max {} KB",
					(runtime.totalMemory() - runtime.freeMemory()) / 1024, runtime.totalMemory() / 1024, runtime.maxMemory() / 1024);
		}
	}

	/**
	 * An lpl {@link FileReader} opened in text mode on the stream, decoding with the charset.
	 */
	public static FileReader openFileReader(InputStream in, Charset charset) {
		FileReader reader = new FileReader(in);
		if (charset == null)
			reader.open();
		else
			reader.open(charset.name());
		return reader;
	}

	/**
	 * Categories indexed from 0; a negative index means an unknown category.
	 */
	public static interface IndexedCategories<T> {
		public int category2index(T category);

		/**
		 * @throws IllegalArgumentException for an index out of range
		 */
		public T index2category(int index);

		public int indexMax();
	}

	/**
	 * Maps a tag to the first category containing it (null if none), or to all of them.
	 */
	public static interface ReducedCategories<T> {
		public T tag2category(String tag);

		public T[] tag2categories(String tag);
	}

	/**
	 * Maps a tag to the index of the first category containing it (negative if none), or to all
	 * of them.
	 */
	public static interface IndexedReducedCategories {
		public int tag2catIndex(String tag);

		public int[] tag2catIndexes(String tag);
	}

	/**
	 * Non-conditional probability of a category index.
	 */
	public static interface IndexedProbabilities {
		public double probability(int index);
	}

	/**
	 * Indexes the categories of a {@link ReducedCategories} through an {@link IndexedCategories}.
	 */
	public static class Reduced2IndexedCategories<T> implements IndexedReducedCategories {

		protected final ReducedCategories<T> reducedCategories;
		protected final IndexedCategories<T> indexedCategories;

		public Reduced2IndexedCategories(ReducedCategories<T> reducedCategories, IndexedCategories<T> indexedCategories) {
			this.reducedCategories = reducedCategories;
			this.indexedCategories = indexedCategories;
		}

		@Override
		public int tag2catIndex(String tag) {
			T category = reducedCategories.tag2category(tag);
			return category == null ? -1 : indexedCategories.category2index(category);
		}

		@Override
		public int[] tag2catIndexes(String tag) {
			T[] categories = reducedCategories.tag2categories(tag);
			if (categories == null)
				return new int[0];
			List<Integer> indexes = new ArrayList<Integer>();
			for (T category : categories) {
				int index = indexedCategories.category2index(category);
				if (index >= 0)
					indexes.add(index);
			}
			int[] res = new int[indexes.size()];
			int i = 0;
			for (Integer index : indexes)
				res[i++] = index;
			return res;
		}
	}
}
