/*
 * Attaches morphosyntactic information to token lists through an `LPLMorphoLexicon`. `init` builds
 * the lexicon from a categories definition, the non-conditional part of a Viterbi model, one or
 * more lexicon files with per-file encoding and filters, and a tokens definition. Any file left
 * unset is taken under `MarsaTagHome`, with the oral variant when `oral` is true. `filterTokens`
 * sends the list either to a per-token pass or to a context-aware pass; both passes call `init` on
 * first use. File setters only matter before the first `init`, because once the lexicon exists
 * `init` returns at once. The nested subclasses only preset the data type and the fine option.
 */
package fr.lordania.lpl;

import fr.lordania.io.FilteredInputStream;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.MarsaTagHome;
import fr.lordania.tools.UniqDictionaryImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.FeaturesObs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeoMorphosyntaxer implements TokensFilter.Morphosyntaxer, TokensFilter.LazyTokensFilter {
	
	static final Logger logger = LoggerFactory.getLogger(NeoMorphosyntaxer.class);
	
	
	public static interface FeaturesObsBuilder<T> {FeaturesObs	buildFeaturesObs(T	    obj);}
	
	
	/**
	 * Null until `init` runs; its being non-null is the only sign that initialisation is done.
	 */
	protected LPLMorphoLexicon morphosyntaxer;
	
	/**
	 * `init` sets default categories and Viterbi files only when `dataType.value` is not 1; files
	 * that were set explicitly are still loaded.
	 */
	protected LPLToken.DataType	dataType = LPLToken.DataType.FINE;
	
	/**
	 * Template options: `init` stores the category indexers and the probability source here, and
	 * each association call gives its tokens a copy.
	 */
	protected LPLToken.MorphosyntaxOptions	morphosyntaxOptions = new LPLToken.MorphosyntaxOptions();
	/**
	 * Chooses between `associateMorphosyntaxUsingContext` (true) and `associateMorphosyntax`
	 * (false) in `filterTokens`.
	 */
	protected boolean   useContext;

	/**
	 * When true, tokens that already have morphosyntax are skipped, and a list in which all tokens
	 * have it is returned untouched.
	 */
	protected boolean 	lazy;
	
	protected File		tokensDefinitionFile;
	protected File		categoriesDefinitionFile;
	protected File      viterbiModelFile;
	
	/**
	 * When null or empty at `init`, the default lexicon, plus the oral extra lexicon, is added.
	 */
	protected List<File>	morphosyntaxLexicons;
	
	private static boolean ADDLEXICON_VERBOSE = false;
	
	/**
	 * Per-file encoding name passed to `addLexicon`; a file with no entry gets null.
	 */
	protected Map<File,String> filesEncoding;
	
	/**
	 * Per-file filter specification passed to `FilteredInputStream.filterInputStream`; a file with
	 * no entry gets null.
	 */
	protected Map<File,String> filesFilters;
	
	protected boolean oral;
	
	
	
	/**
	 * Sets the same data type and fine flag that the oral base constructor already gives.
	 */
	public static final class LPLOralMorphosyntaxer extends NeoMorphosyntaxer {
		public LPLOralMorphosyntaxer () {
			super(true);
			this.dataType = LPLToken.DataType.FINE;
			this.morphosyntaxOptions.fine = true;
		}
	}


	public static final class LPLOralPropositions extends NeoMorphosyntaxer {
		public LPLOralPropositions () {
			super(true);
			this.dataType = LPLToken.DataType.LIST_OF_PROPOSITIONS;
			this.morphosyntaxOptions.fine = true;
		}
	}


	public static class Propositions extends NeoMorphosyntaxer {
		public Propositions () {
			super();
			this.dataType = LPLToken.DataType.LIST_OF_PROPOSITIONS;
			this.morphosyntaxOptions.fine = true;
		}
	}


	/**
	 * Both this class and `MorphoMSObservation` turn the fine option off, unlike the other
	 * presets.
	 */
	public static class MorphoCountTable extends NeoMorphosyntaxer {
		public MorphoCountTable () {
			super();
			this.dataType = LPLToken.DataType.COUNT_TABLE;
			this.morphosyntaxOptions.fine = false;
		}
	}


	public static class MorphoMSObservation extends NeoMorphosyntaxer {
		public MorphoMSObservation () {
			super();
			this.dataType = LPLToken.DataType.MS_OBSERVATION;
			this.morphosyntaxOptions.fine = false;
		}
	}


	public NeoMorphosyntaxer() {
		this(false);
	}

	/**
	 * Defaults are context-aware association, fine options and no explicit files. The final value
	 * of `oral` is the argument.
	 */
	public NeoMorphosyntaxer(boolean oral) {
		super();
		this.morphosyntaxOptions.fine = true;
		this.morphosyntaxOptions.tagUseFirstIndexOnly = false;
		this.morphosyntaxOptions.tagAreCategories = false;
		this.morphosyntaxOptions.frequencyPlusOne = true;
		this.useContext = true;
		this.lazy = false;
		this.tokensDefinitionFile = null;
		this.categoriesDefinitionFile = null;
		this.viterbiModelFile = null;
		this.morphosyntaxLexicons = new ArrayList<File>();
		this.filesEncoding = new HashMap<File,String>();
		this.filesFilters = new HashMap<File,String>();
		this.oral = false; 
		this.oral = oral;
	}


	protected File  getTokensDefinitionFile() {
		return this.tokensDefinitionFile;
	}

	public void  setTokensDefinitionFile(File tokensDefinitionFile) {
		this.tokensDefinitionFile = tokensDefinitionFile;
	}

	public void  setTokensDefinitionFile(File refDir, String tokensDefinitionFilename) {
		this.setTokensDefinitionFile(new File(refDir,tokensDefinitionFilename));
	}

	protected List<File>  getMorphosyntaxLexicons() {
		return this.morphosyntaxLexicons;
	}

	/**
	 * Stores the given list itself, so later `addMorphosyntaxLexicon` calls append to the caller's
	 * list. A null encoding or filter leaves existing map entries for those files unchanged.
	 */
	public void  setMorphosyntaxLexicons(List<File> morphosyntaxLexicons, String encoding, String filters) {
		this.morphosyntaxLexicons = morphosyntaxLexicons;
		if (encoding != null) for(File morphosyntaxLexicon : morphosyntaxLexicons) filesEncoding.put(morphosyntaxLexicon,encoding);
		if (filters != null) for(File morphosyntaxLexicon : morphosyntaxLexicons) filesFilters.put(morphosyntaxLexicon,filters);
	}

	public void  addMorphosyntaxLexicon(File morphosyntaxLexicon, String encoding, String filters) {
		if (this.morphosyntaxLexicons==null) this.morphosyntaxLexicons = new ArrayList<File>();
		this.morphosyntaxLexicons.add(morphosyntaxLexicon);
		if (encoding != null) filesEncoding.put(morphosyntaxLexicon,encoding);
		if (filters != null) filesFilters.put(morphosyntaxLexicon,filters);
	}

	/**
	 * A null encoding removes the file's entry rather than storing null.
	 */
	protected void setFileEncoding(File file, String encoding) {
		if (encoding != null) filesEncoding.put(file,encoding); else filesEncoding.remove(file);
	}

	/**
	 * Returns the stored encoding, or null when none is stored; the second parameter plays no part
	 * in the result.
	 */
	protected String getFileEncoding(File file, String encoding) {
		return filesEncoding.get(file);
	}

	protected void setFileFilters(File file, String filters) {
		if (filters != null) filesFilters.put(file,filters); else filesFilters.remove(file);
	}

	protected String getFileFilters(File file) {
		return filesFilters.get(file);
	}

	protected File  getCategoriesDefinitionFile() {
		return this.categoriesDefinitionFile;
	}

	public void  setCategoriesDefinitionFile(File categoriesDefinitionFile) {
		this.categoriesDefinitionFile = categoriesDefinitionFile;
	}

	public void  setCategoriesDefinitionFile(File refDir, String categoriesDefinitionFilename) {
		this.setCategoriesDefinitionFile(new File(refDir,categoriesDefinitionFilename));
	}	

	protected File  getViterbiModelFile() {
		return this.viterbiModelFile;
	}

	public void  setViterbiModelFile(File viterbiModelFile) {
		this.viterbiModelFile = viterbiModelFile;
	}

	public void  setViterbiModelFile(File refDir, String viterbiModelFilename) {
		this.setViterbiModelFile(new File(refDir,viterbiModelFilename));
	}

	/**
	 * Probability is `exp` of the pattern's log probability at that index with second argument 0.
	 * For example, a log probability of -0.693 gives about 0.5. A null pattern yields 0.0 for
	 * every index.
	 */
	public static LPL.IndexedProbabilities ViterbiPattern2IndexedProbabilities(final ViterbiPattern vp) {
		return new LPL.IndexedProbabilities(){
			@Override
			public double probability(int index) {
				return (vp==null)?0.0:Math.exp(vp.getLogProbability(index,0));
			}			
		};
	}

	@Override
	public void init() {
		logger.trace("[{}] START init() ...",this.getClass());
		LPL.traceMemory(logger);
			
		// Guards against reloading all resources; configuration changed after this point has no
		// effect on the existing lexicon.
		if (morphosyntaxer != null) {
			logger.trace("[{}] END init() (yet done)",this.getClass());
			return;
		}
		
		logger.trace("LPL.init() ...");
		LPL.init();
		
		logger.trace("Create new LPLMorphoLexicon({}) ...",dataType.value);
		morphosyntaxer = new LPLMorphoLexicon();
		morphosyntaxer.setStringUniqDictionary(new UniqDictionaryImpl<String>());
		
		if (categoriesDefinitionFile == null && dataType.value != 1) {
			String catDefFilename = oral?"resources/fr/postagger/lpl-oral.categoriesdefinitions.xml":"resources/fr/postagger/lpl.categoriesdefinitions.xml";
			logger.trace("Set CategoriesDefinition file to default (dir: {}, file: {})",MarsaTagHome.getMarsaTagHome(),catDefFilename);
			setCategoriesDefinitionFile(MarsaTagHome.getMarsaTagHome(),catDefFilename);
		}
		if (categoriesDefinitionFile != null) {
			CategoriesDefinition categories_definition = new CategoriesDefinition();
			logger.trace("Read CategoriesDefinition file '{}' ...",categoriesDefinitionFile);
			categories_definition.readCategoriesDefinition(categoriesDefinitionFile.getParentFile(),categoriesDefinitionFile.getName());
			// A single indexer object serves both as the tag-to-index map and as the
			// index-to-category map.
			LPLCategoriesDefinition.LevelIndexer levelIndexer = new LPLCategoriesDefinition.LevelIndexer(categories_definition,LPLCategoriesDefinition.IndexesLevel.GLOBAL_TREE);
			morphosyntaxOptions.tag2indexes = levelIndexer;
			morphosyntaxOptions.idx2cat = levelIndexer;
			LPL.traceMemory(logger);
		}
		
		
		if (viterbiModelFile == null && dataType.value != 1) {
			String viterbiFilename = oral?"resources/fr/postagger/lpl-oral.nonconditionals-viterbipatterns.txt":"resources/fr/postagger/lpl.viterbipatterns.txt";
			logger.trace("Set ViterbiModel file to default (dir: {}, file: {})",MarsaTagHome.getMarsaTagHome(),viterbiFilename);
			setViterbiModelFile(MarsaTagHome.getMarsaTagHome(),viterbiFilename);
		}
		if (viterbiModelFile != null) {
			logger.trace("Load non-conditional part of ViterbiModel file '{}' ...",viterbiModelFile);
			// Only the non-conditional pattern is read; it feeds the per-index probabilities used
			// by the tokens' options.
			ViterbiPattern non_conditional_viterbi_pattern = ViterbiPatternsModel.loadNonConditionalViterbiPattern(viterbiModelFile.getParentFile(),viterbiModelFile.getName());
			morphosyntaxOptions.index2proba = ViterbiPattern2IndexedProbabilities(non_conditional_viterbi_pattern);
			LPL.traceMemory(logger);
		}
		
		if (morphosyntaxLexicons == null || morphosyntaxLexicons.isEmpty()) {
			logger.trace(
					"Set default MorphosyntaxLexicon file (dir: {}, file: {}, encoding:{})",
					MarsaTagHome.getMarsaTagHome(),"resources/fr/dictionaries/lpl.lexicon","UTF-8"
			);
			// Default lexicon read as UTF-8 with the standard filters; the oral extra lexicon is
			// added after it, so it loads second.
			addMorphosyntaxLexicon(new File(MarsaTagHome.getMarsaTagHome(),"resources/fr/dictionaries/lpl.lexicon"),"UTF-8",LPL.MORPHOSYNTAXLEXICON_FILTERS_DEFAULT);
			if (oral) {
				logger.trace(
						"Add LPL-Oral extra MorphosyntaxLexicon file (dir: {}, file: {}, encoding:{})",
						MarsaTagHome.getMarsaTagHome(),"resources/fr/dictionaries/lpl-oral.lexicon-extra","UTF-8"
				);
				addMorphosyntaxLexicon(new File(MarsaTagHome.getMarsaTagHome(),"resources/fr/dictionaries/lpl-oral.lexicon-extra"),"UTF-8",LPL.ORAL_MORPHOSYNTAXLEXICON_FILTERS_EXTRA);
			}
		}
		// A lexicon that cannot be found or opened is logged and skipped, and loading continues
		// with the next file. `FileNotFoundException` must be caught before `IOException`, its
		// supertype.
		for(File morphosyntaxLexicon : morphosyntaxLexicons) {
			logger.trace(
					"Add MorphosyntaxLexicon file '{}', encoding:{}, filters:{}",
					morphosyntaxLexicon,filesEncoding.get(morphosyntaxLexicon),filesFilters.get(morphosyntaxLexicon)
			);
			try {
				InputStream lexInputStream = FilteredInputStream.filterInputStream(morphosyntaxLexicon, filesFilters.get(morphosyntaxLexicon));
				morphosyntaxer.addLexicon(lexInputStream,1,ADDLEXICON_VERBOSE,filesEncoding.get(morphosyntaxLexicon));
			}
			catch (FileNotFoundException e) {
				logger.error("Can't found morpholexical dictionnary {} : {}",morphosyntaxLexicon,e.getLocalizedMessage());
			} catch (IOException e) {
				logger.error("Can't open morpholexical dictionnary {} {} : {}",
						morphosyntaxLexicon,(filesFilters.get(morphosyntaxLexicon)==null)?"": "(filter:"+filesFilters.get(morphosyntaxLexicon)+")",
						e.getLocalizedMessage()
				);
			}
			LPL.traceMemory(logger);
		}

		// Unlike the categories and Viterbi files, the tokens definition gets a default whatever
		// the data type.
		if (tokensDefinitionFile == null) {
			String tokDefFilename = oral?"resources/fr/tokenizer/lpl-oral.tokensdefinitions.xml":"resources/fr/tokenizer/lpl.tokensdefinitions.xml";
			logger.trace("Set TokensDefinition file to default (dir: {}, file: {})",MarsaTagHome.getMarsaTagHome(),tokDefFilename);
			setTokensDefinitionFile(MarsaTagHome.getMarsaTagHome(),tokDefFilename);
		}
		if (tokensDefinitionFile != null) {
			logger.trace("Load TokensDefinition file '{}' ...",tokensDefinitionFile);
			morphosyntaxer.loadTokenClassInformation(tokensDefinitionFile);
		}
		
		logger.trace("[{}] END init()",this.getClass());
		LPL.traceMemory(logger);
	}

	@Override
	public void close() {}

	
	@Override
	public List<Token> filterTokens(List<Token> tokens) {
		return this.useContext ? associateMorphosyntaxUsingContext(tokens) :associateMorphosyntax(tokens);
	}
	
	
	public boolean isFine() {
		return this.morphosyntaxOptions.fine;
	}
	
	public void setFine(boolean fine) {
		this.morphosyntaxOptions.fine = fine;
	}
	
	
	public boolean isUseContext() {
		return this.useContext;
	}
	
	public void setUseContext(boolean useContext) {
		this.useContext = useContext;
	}
	
	
	/**
	 * Associates each token on its own, without context, and returns the same list object. A token
	 * is replaced in place when the lexicon returns a different object. Existing weights are
	 * always cleared first because `clear` is fixed to true, and all tokens of one call share one
	 * copy of the options.
	 */
	public List<Token> associateMorphosyntax(List<Token> tokens) {
		if (tokens==null || tokens.isEmpty()) return tokens;
		
		if (lazy && Tokens.allHadMorphosyntax(tokens)) return tokens;
		
		// initialize on first use
		if (this.morphosyntaxer == null) init();
		
		// associate morphosyntax to each token
		Token.Morphosyntaxed mtoken;
		boolean clear = true;
		LPLToken.MorphosyntaxOptions tokensMorphosyntaxOptions = morphosyntaxOptions.copy();
		ListIterator<Token> itToken = tokens.listIterator();
		while (itToken.hasNext()) {
			Token token = itToken.next();
			
			// Tokens are skipped only in lazy mode; with the non-short-circuit `&`,
			// `hasMorphosyntax` still runs for every token.
			if (lazy & Tokens.hasMorphosyntax(token)) continue;
			
			if (token instanceof LPLToken) ((LPLToken)token).setMorphosyntaxOptions(tokensMorphosyntaxOptions);
			if (clear && token instanceof Token.Morphosyntaxed) ((Token.Morphosyntaxed)token).clearMorphosyntaxWeights();
			mtoken = morphosyntaxer.associateMorphosyntax(token);
			if (mtoken != token) itToken.set((Token)mtoken);
		}
		return tokens;
	}
	
	
	/**
	 * Passes the whole list and the current index to the lexicon, so each token can be judged with
	 * its neighbours. This method never replaces list elements itself, and it returns the same
	 * list object.
	 */
	public List<Token> associateMorphosyntaxUsingContext(List<Token> tokens) {
		if (tokens==null || tokens.isEmpty()) return tokens;
		
		if (lazy && Tokens.allHadMorphosyntax(tokens)) return tokens;
		
		// initialize on first use
		if (this.morphosyntaxer == null) init();
		
		// associate morphosyntax to each token, using its context
		boolean clear = true;
		LPLToken.MorphosyntaxOptions tokensMorphosyntaxOptions = morphosyntaxOptions.copy();
		for(int i=0; i<tokens.size(); i++) {
			Token token = tokens.get(i);
			
			if (lazy & Tokens.hasMorphosyntax(token)) continue;
			
			if (token instanceof LPLToken) ((LPLToken)token).setMorphosyntaxOptions(tokensMorphosyntaxOptions);
			if (clear && token instanceof Token.Morphosyntaxed) ((Token.Morphosyntaxed)token).clearMorphosyntaxWeights();
			morphosyntaxer.associateMorphosyntaxUsingContextInformation(tokens,i);
		}
		return tokens;
	}
	
	
	@Override public void    setLazy (boolean lazy) {this.lazy = lazy;}
	@Override public boolean isLazy () {return this.lazy;}
}
