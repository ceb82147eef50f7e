/*
 * Runs a list of TokensFilters as one filter; the pipe is itself the ArrayList of its stages. init
 * and close visit the stages in list order, and filterTokens hands each stage the list returned by
 * the previous one. TokensFilterPipeFactoryImpl builds such a pipe by asking each nested factory,
 * in array order, for a stage.
 */
package fr.lordania.token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A TokensFilter implementation encapsulating a data pipeline of TokensFilters. Data are processed iteratively according to the TokensFilter order of the pipe.
 *
 */
public class TokensFiltersPipe extends ArrayList<TokensFilter> implements TokensFilter, List<TokensFilter>, TokensFilter.LazyTokensFilter {
	private static final long serialVersionUID = -7833362733565225221L;

	@Override
	public void init() {
		for (TokensFilter tf : this)
			tf.init();
	}

	@Override
	public void close() {
		for (TokensFilter tf : this)
			tf.close();
	}

	@Override
	public List<Token> filterTokens(List<Token> tokens) {
		// With no stages the input list itself is returned.
		List<Token> res = tokens;
		for (TokensFilter tf : this) {
			res = tf.filterTokens(res);
		}
		return res;
	}

	public TokensFiltersPipe() {}
	public TokensFiltersPipe(TokensFilter... tokensFilters) {
		super(Arrays.asList(tokensFilters));
	}
	
	/**
	 * Pipe Token filters instanciation. 
	 * 
	 *
	 */
	public static class TokensFilterPipeFactoryImpl extends TokensFilterFactoryImpl implements TokensFilterFactory {
		public final static Class<? extends TokensFilter> TOKENSFILTERPIPE_CLASS = TokensFiltersPipe.class;
		final TokensFilterFactory[] tokensFilterFactories;
		public TokensFilterPipeFactoryImpl(TokensFilterFactory[] tokensFilterFactories, boolean memory) {
			super(TOKENSFILTERPIPE_CLASS, memory);
			this.tokensFilterFactories = tokensFilterFactories;
		}

		@Override
		protected TokensFilter configure(TokensFilter tokensFilter) throws InstantiationException {
			// The cast holds because the superclass instantiates TOKENSFILTERPIPE_CLASS; a nested
			// factory created with memory hands the same stage instance to every pipe built from
			// it.
			TokensFiltersPipe tokensFilterPipe = (TokensFiltersPipe) tokensFilter;
			for (TokensFilterFactory tfFactory:tokensFilterFactories) {
				TokensFilter tf = tfFactory.createTokensFilter();
				tokensFilterPipe.add(tf);
			}
			return tokensFilter;
		}
	}
	
	@Override
	public void setLazy(boolean lazy) {
		// Stages that are not LazyTokensFilter are skipped.
		for (TokensFilter tf : this)
			if (tf instanceof LazyTokensFilter) ((LazyTokensFilter) tf).setLazy(lazy);
	}

	@Override
	public boolean isLazy() {
		// True only when every stage is a LazyTokensFilter and is lazy; an empty pipe gives true.
		for (TokensFilter tf : this) {
			if (!(tf instanceof LazyTokensFilter)) return false;
			if (! ((LazyTokensFilter) tf).isLazy()) return false;
		}
		return true;
	}
	
}
