package fr.lordania.token;

import java.util.List;

/**
 * 
 * Is an interface for token filters in a batch oriented input pipe. 
 *
 */
public interface TokensFilter {

	public abstract void init();
	
	public abstract void close();
	
	/**
	 * Filters or transforms a list of tokens.
	 * Typically tokens filters are intended to be chained in a data pipe.
	 * @param tokens the input token list
	 * @return the filtered tokens list
	 */
	public abstract List<Token> filterTokens(List<Token> tokens);
	
	
	/**
	 * Factory for TokenFilter pattern. 
	 * Creates instances of a TokensFilter implementation.
	 * @see TokensFilter
	 */
	public interface TokensFilterFactory {
		/**
		 * Creates a TokenFilter instance.
		 * @return a new instance of TokenFilter
		 * @throws InstantiationException
		 */
		public TokensFilter createTokensFilter() throws InstantiationException ;
		
	}
	
	public static interface Chunker extends TokensFilter {}
	public static interface Morphosyntaxer extends TokensFilter {}
	public static interface POSTagger extends TokensFilter {}
	public static interface Parser extends TokensFilter {}
	
	/**
	 * Returns the very list it receives. The lazy flag is only stored and starts true.
	 */
	public static class TokensZeroFilter implements TokensFilter, LazyTokensFilter {
		boolean lazy = true;
		public void init() {}
		public void close() {}
		@Override
		public List<Token> filterTokens(List<Token> tokens) {
			return tokens;
		}
		@Override
		public void setLazy(boolean lazy) { this.lazy = lazy; }
		@Override
		public boolean isLazy() { return lazy; }
	}
			
	/**
	 * A factory implementation for TokensFilter, optionally keeping the created instance for reuse.
	 *
	 */
	public static class TokensFilterFactoryImpl implements TokensFilterFactory {
		final Class<? extends TokensFilter> tokensFilterClass;
		final boolean memory;
		TokensFilter tokensFilter = null;
		/**
		 * With memory true, the first created filter is reused by every later call until close.
		 */
		public TokensFilterFactoryImpl(Class<? extends TokensFilter> tokensFilterClass, boolean memory) {
			this.tokensFilterClass = tokensFilterClass;
			this.memory = memory;
		}

		@Override
		public TokensFilter createTokensFilter() throws InstantiationException {
			if (memory && tokensFilter != null) return tokensFilter;
			TokensFilter toksFilter;
			try {
				// The class needs an accessible no-argument constructor. IllegalAccessException is
				// rethrown as InstantiationException carrying only its message.
				toksFilter = configure(tokensFilterClass.newInstance());
			} catch (InstantiationException e) {
				throw e;
			} catch (IllegalAccessException e) {
				throw new InstantiationException(e.getMessage());
			} 
			if (memory) tokensFilter = toksFilter;
			return toksFilter;
		}

		protected TokensFilter configure(TokensFilter tokensFilter) throws InstantiationException {
			return tokensFilter;
		}
		
		/**
		 * init and close reach only a remembered filter. Close also forgets it, so the next call
		 * creates a new instance.
		 */
		public void init() {
			if (tokensFilter != null)
				tokensFilter.init();
		}

		public void close() {
			if (tokensFilter != null) 
				tokensFilter.close();
			tokensFilter = null;
		}
		
		public boolean isCreated() { return tokensFilter != null; }		
	}
	
	public interface LazyTokensFilter extends TokensFilter {
		public void setLazy(boolean lazy);
		public boolean isLazy();
	}
}
