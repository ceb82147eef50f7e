/*
 * Part-of-speech tagging of token lists through an LPL pattern-model parser. init() configures the
 * parser once: it reads a categories definition and a Viterbi patterns model, falling back to
 * default files under the MarsaTag home, fills the morphosyntax options and breaking categories,
 * and feeds in the optional morphosyntaxer's tables. parseSampleStepByStep() converts tokens to
 * token realizations, parses them into tree sequences kept in list_of_trees, and walks each tree
 * to write POS tags, best morphosyntax and utterance chunks back into the same list. The nested
 * writer reads the tagger's state and its last parse, so it must run after a parse. Lazy mode
 * keeps tags that tokens already carry.
 */
package fr.lordania.lpl;

import fr.lordania.io.TokensWriter;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.FixedOffsetObject;
import fr.lordania.tools.MarsaTagHome;
import fr.lordania.tools.WeightedObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import lpl.io.file.FileColumns;
import lpl.ml.patterns.TreeSequenceFactorizer;
import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.morphosyntax.FormToMorphosyntaxProjection;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.parser.PatternsModelParser_copy;
import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.TokensDefinition;
import lpl.util.tree.IntNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as a POS tagger and as a lazy tokens filter; every setting except lazy must be set
 * before the first init(), because init() runs only once.
 */
public class LPLPOSTagger 
implements TokensFilter.POSTagger, TokensFilter.LazyTokensFilter {

	static final Logger logger = LoggerFactory.getLogger(LPLPOSTagger.class);
	
	
	// Attributes
	
	/**
	 * The LPL Parser/PosTagger
	 */
	protected PatternsModelParser_copy parser;
	
	/**
	 * Data type used when tokens are converted to LPL token realizations, both here and in the
	 * nested writer.
	 */
	protected LPLToken.DataType dataType = LPLToken.DataType.FULL_WITH_MS_OBSERVATION; 

	protected LPLToken.MorphosyntaxOptions morphosyntaxOptions = new LPLToken.MorphosyntaxOptions();
	{
		// Runs before any constructor body; the index and probability fields of these options are
		// only filled later, by init().
		morphosyntaxOptions.fine = true;
		morphosyntaxOptions.tagUseFirstIndexOnly = false;
		morphosyntaxOptions.tagAreCategories = false;
		morphosyntaxOptions.frequencyPlusOne = true;
	}
	
	/**
	 * Null means init() substitutes the default file from the MarsaTag home.
	 */
	protected File categoriesDefinitionFile = null;
	protected File viterbiModelFile = null;
	
	/**
	 * Passed to every token-to-realization conversion; the shown code never fills it itself, so it
	 * must come from the setter.
	 */
	protected TokensDefinition tokensDefinition;
	/**
	 * Optional; when present, init() initializes it and copies its projection tables into the
	 * parser before the parser is initialized.
	 */
	protected LPLMorphosyntaxer morphosyntaxer;
	
	// Options
	
	/** For debug purpose */
	private static boolean INITIALIZE_VERBOSE = false;
	/**
	 * Passed straight to the parser on each parse call.
	 */
	private static boolean PARSE_VERBOSE = false;
	
	
	/**
	 * Copied into the parser only at the end of init(), so changing it once the parser exists has
	 * no effect.
	 */
	private boolean computeScoreFlag = false;
	
	/**
	 * If true, if a {@link Token} is yet POSTagged, not replace preexisting POS Tag and/or MSI 
	 */
	protected boolean lazy = false;
	
	/**
	 * Built in init() from the categories definition; token conversion receives it only in lazy
	 * mode.
	 */
	protected LPLCategoriesDefinition lplCatDef = null;
	
	
	/**
	 * If true and if {@link Token.Chunk}s are present in tokens, produce sentence chunks and add them to tokens for maintain not this {@link Token}s list
	 */
	protected boolean originalSentenceAware = true;
	/**
	 * If true, accept only sentence {@link Token.Chunk}s. Else accept others {@link Token.Chunk}s as well (make several sentence...) -- Not implemented for the moment 
	 */
	private static final boolean ENDINCLUSIVE = false;
	
	
	/**
	 * Default breaking categories, copied into breakingCategories by init() when no list has been
	 * set.
	 */
	public static final String[] LPL_BREAKINGCATEGORIES = {
		"Wd",
	};
		
	protected Vector<String> breakingCategories = null;
	
	
	/** 
	 * Tree sequences produced by the last parse.
	 */
	protected Vector<TreeSequenceFactorizer.TreeSequenceElement> list_of_trees;
		
	
	// Getters & Setters
	 
	protected File getCategoriesDefinitionFile() { return categoriesDefinitionFile; }
	public void setCategoriesDefinitionFile(File categoriesDefinitionFile) { this.categoriesDefinitionFile = categoriesDefinitionFile; }
	/**
	 * Resolves the file name relative to the given directory.
	 */
	public void setCategoriesDefinitionFile(File refDir, String categoriesDefinitionFilename) {setCategoriesDefinitionFile(new File(refDir, categoriesDefinitionFilename));}
	
	protected File getViterbiModelFile() { return viterbiModelFile; }
	public void setViterbiModelFile(File viterbiModelFile) { this.viterbiModelFile = viterbiModelFile; }
	/**
	 * Resolves the file name relative to the given directory.
	 */
	public void setViterbiModelFile(File refDir, String viterbiModelFilename) {setViterbiModelFile(new File(refDir, viterbiModelFilename));}
	
	
	public void setTokensDefinition(TokensDefinition tokensDefinition) { this.tokensDefinition = tokensDefinition;} 
	public void setMorphosyntaxer(LPLMorphosyntaxer morphosyntaxer) { this.morphosyntaxer = morphosyntaxer;}
	
	
	public boolean isComputeScoreFlag() { return computeScoreFlag; }
	/**
	 * Must be called before init() to reach the parser.
	 */
	public void setComputeScoreFlag(boolean computeScoreFlag) { this.computeScoreFlag = computeScoreFlag; }


	// Methods
	
	@Override
	public void init() {
		logger.trace("[{}] START init() ...", getClass());
		LPL.traceMemory(logger);
		
		// A non-null parser marks a finished init(), which makes repeated calls cheap no-ops.
		if(parser != null) {
			logger.trace("[{}] END init() (yet done)", getClass());
			return;
		}
		
		logger.trace("LPL.init() ...");
		LPL.init();
		
		logger.trace("Create new (LPL)PatternsModelParser_copy() ...");
		parser = new PatternsModelParser_copy();
		
		if(categoriesDefinitionFile == null) {
			logger.trace("Set CategoriesDefinition file to default (dir: {}, file: {})", MarsaTagHome.getMarsaTagHome(), "resources/fr/postagger/lpl.categoriesdefinitions.xml");
			setCategoriesDefinitionFile(MarsaTagHome.getMarsaTagHome(), "resources/fr/postagger/lpl.categoriesdefinitions.xml");
		}
		logger.trace("Read CategoriesDefinition file '{}'", categoriesDefinitionFile);
		// The parser receives only the file location; a separate CategoriesDefinition is read here
		// to build lplCatDef and the level indexer.
		parser.setCategoriesDefinitionParserFile(categoriesDefinitionFile.getParentFile(), categoriesDefinitionFile.getName());
		CategoriesDefinition categories_definition = new CategoriesDefinition();
		categories_definition.readCategoriesDefinition(categoriesDefinitionFile.getParentFile(), categoriesDefinitionFile.getName());
		
		lplCatDef = new LPLCategoriesDefinition(categories_definition);
		
		// One indexer at global-tree level serves both directions, tag to indexes and index to
		// category.
		LPLCategoriesDefinition.LevelIndexer levelIndexer = new LPLCategoriesDefinition.LevelIndexer(categories_definition, LPLCategoriesDefinition.IndexesLevel.GLOBAL_TREE);
		morphosyntaxOptions.tag2indexes = levelIndexer;
		morphosyntaxOptions.idx2cat = levelIndexer;
		
		LPL.traceMemory(logger);
		
		if(viterbiModelFile == null) {
			logger.trace("Set ViterbiModel file to default (dir: {}, file: {})", MarsaTagHome.getMarsaTagHome(), "resources/fr/postagger/lpl.viterbipatterns.txt");
			setViterbiModelFile(MarsaTagHome.getMarsaTagHome(), "resources/fr/postagger/lpl.viterbipatterns.txt");
		}
		logger.trace("Load ViterbiPatternsModel file '{}'", viterbiModelFile);
		parser.setViterbiPatternsModelParserFile(viterbiModelFile.getParentFile(), viterbiModelFile.getName());
		// The non-conditional pattern is turned into per-index probabilities used by the token
		// morphosyntax options.
		ViterbiPattern non_conditional_viterbi_pattern = ViterbiPatternsModel.loadNonConditionalViterbiPattern(viterbiModelFile.getParentFile(), viterbiModelFile.getName());
		morphosyntaxOptions.index2proba = LPLMorphosyntaxer.ViterbiPattern2IndexedProbabilities(non_conditional_viterbi_pattern);
		
		LPL.traceMemory(logger);
		
		if(breakingCategories == null) {
			breakingCategories = new Vector<String>(LPL_BREAKINGCATEGORIES.length);
			for(String breakingCategory : LPL_BREAKINGCATEGORIES)
				breakingCategories.add(breakingCategory);
		}
		// The default list is built only once, so a list set earlier survives init().
		parser.setBreakingCategoryIdentifiers(breakingCategories);
		
		// These tables must reach the parser before parser.initialize() below runs.
		if(morphosyntaxer != null) {
			logger.trace("Init the associate LPLMorphosyntaxer ({}) ...", morphosyntaxer.getClass());
			morphosyntaxer.init();
			FormToMorphosyntaxProjection form_to_syntax_projection = morphosyntaxer.morphosyntaxer;
			parser.setLogOfLexiconCumulativeFrequency(form_to_syntax_projection.getLogOfLexiconCumulativeFrequency());
			parser.setNonConditionalCountTable(form_to_syntax_projection.getNonConditionalCountTable());
			parser.setNonConditionalViterbiPattern(form_to_syntax_projection.getNonConditionalViterbiPattern());
			
			LPL.traceMemory(logger);
		}
		
		logger.trace("Initialize the (LPL)Parser({},{},{}) ...", 2, 1, INITIALIZE_VERBOSE);
		parser.initialize(2 /*stateSuccessionExponent*/, 1 /*criterionMinimalFrequency*/, INITIALIZE_VERBOSE);
		
		parser.setComputeScoreFlag(computeScoreFlag);
		
		logger.trace("[{}] END init()", getClass());
		LPL.traceMemory(logger);
		
	}

	@Override
	public void close() {}

	/**
	 * Returns the same list, whose entries may be replaced during the parse.
	 */
	@Override
	public List<Token> filterTokens(List<Token> tokens) {
		// A parse is skipped in lazy mode when every token is already tagged.
		if(lazy && tokens != null && Tokens.allHadPOSTag(tokens)) return tokens;
		return parseSampleStepByStep(tokens);
	}
	
	
	/** For debug purpose */
	public static String debugToken(Token token) {
		// Builds, for example, "class X{string=le ; morphosyntax=[a:0.6, b:0.4] ; postag=D,best
		// morphosyntax=a}", adding each section only when the token implements the matching
		// interface.
		StringBuffer sb = new StringBuffer();
		sb.append(token.getClass()).append("{");
			sb.append("string=").append(token.string());
			
			if(token instanceof Token.Morphosyntaxed) {
				sb.append(" ; ");
				sb.append("morphosyntax=");
				if(((Token.Morphosyntaxed)token).hasMorphosyntax()) {
					sb.append("[");
					boolean first_msi = true;
					for(WeightedObject<String> msi : ((Token.Morphosyntaxed)token).getMorphosyntaxWeights()) {
						// The first entry gets no leading comma separator.
						if(first_msi) first_msi = false;
						else sb.append(", ");
						sb.append(msi.object()).append(":").append(msi.weight());
					}
					sb.append("]");
				} else sb.append("HASNOT");
			}
			
			if(token instanceof Token.POSTagged) {
				sb.append(" ; ");
				sb.append("postag=").append(((Token.POSTagged)token).getPOSTag());
				sb.append(",");
				sb.append("best morphosyntax=").append(((Token.POSTagged)token).getMorphosyntax());
			}
			
			if(token instanceof LPLToken) {
				sb.append(" ; ");
				final TokenRealization tr = ((LPLToken)token).getTokenRealization();
				final Object data = tr.getData();
				sb.append("TokenRealization.data:");
				// Reports only the class of the realization data, or null, not its content.
				if(data == null) sb.append("null");
				else sb.append(data.getClass());
			}
				
		sb.append("}");
		return sb.toString();
		
	}
	

	/**
	 * Tags tokens in place. Each tree node maps back to a token index through its category
	 * position, and each position is applied at most once. Initializes the parser lazily when
	 * init() has not been called.
	 */
	public List<Token> parseSampleStepByStep(List<Token> tokens) {
		// Null or empty input is returned unchanged.
		if(tokens == null || tokens.isEmpty()) return tokens;

		if(parser == null) init();

		// Build LPLToken list from tokens
		final LPLToken.MorphosyntaxOptions tokensMorphosyntaxOptions = morphosyntaxOptions;
		// Realizations stay index-aligned with tokens, so a category position indexes both lists.
		Vector<TokenRealization> lplTokenRealizations = LPLToken.toTokenRealizationVector(tokens, tokensDefinition, dataType, tokensMorphosyntaxOptions, lazy ? lplCatDef : null);
		
		// Parsing
		list_of_trees = parser.parseSampleStepByStep(lplTokenRealizations, PARSE_VERBOSE); // POS-TAGGING
		
		
		// Ensure mapping between {Tree}Sequence and Sentence if is origin
		final List<FixedOffsetObject<Token.Chunk>> sentenceChunks = originalSentenceAware ? UtteranceChunks.getUtteranceChunks(tokens, ENDINCLUSIVE) : null;
		// sentenceChunks is null when originalSentenceAware is false; the short-circuit stops
		// isEmpty() from ever being called on it. Without a map, every tree sequence gets a fresh
		// utterance chunk.
		final HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk> treeSequenceSentence = 
				originalSentenceAware && !sentenceChunks.isEmpty() ? 
						LPLTreeSequences.mapTreeSequence2Sentence(sentenceChunks, list_of_trees, tokens, ENDINCLUSIVE, logger)
						: null;		
		
		// Positions already covered by a tree sequence
		boolean dejaVuPosition[] = new boolean[tokens.size()];
		// Counts the distinct token positions that a tree sequence has covered.
		int dejaVuCount = 0;

		// Apply each tree sequence to the tokens
		for(TreeSequenceFactorizer.TreeSequenceElement tree_sequence_element : list_of_trees) {
			
			// Init traversal
			tree_sequence_element.initializeTreeTraversal();
			
			// The chunk is the mapped sentence chunk for this tree sequence, or a new one when no
			// mapping exists.
			final Token.Chunk chunk = treeSequenceSentence == null ?
					UtteranceChunks.newUtteranceChunk()
					: treeSequenceSentence.get(tree_sequence_element);
			// Null only when a map exists but holds no entry for this sequence; the tokens then
			// fall to the per-token chunk handling below.
			if(chunk == null) {
				logger.debug("TODO:We have {} associations between the {} tree sequence and the {} sentence chunk, but noting for this one => look for each token", 
						treeSequenceSentence.size(),
						list_of_trees.size(),
						sentenceChunks.size());				
			}
			
			// Gathers consecutive tokens that have neither a sequence chunk nor a sentence chunk
			// into one new chunk; a token that already has a sentence chunk resets it.
			Token.Chunk pastChunk = null;
			// The current node is processed before traverse(1, 2, 0) advances, and the loop ends
			// when traverse returns null.
			do {
				
				// Apply values to token from LPLToken corresponding at the category position
				IntNode current_node = tree_sequence_element.getCurrentNode();
				int category_position = ((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();
				if(category_position >= 0) {//Avoid NON_EXISTANT ("_") and omitted nodes position (if any) equal to -1
					
					// The break leaves only this tree sequence; tokens that earlier nodes of the
					// same sequence changed stay changed.
					if(dejaVuPosition[category_position]) {
						logger.warn("TODO: Token[{}] yet covered by a previous tree sequence, ignore the whole tree sequence", category_position);
						break;
					}
					dejaVuPosition[category_position] = true;
					dejaVuCount++;
					
					Token token = tokens.get(category_position);
					boolean changed = false; // to prevent useless tokens modification
					
					// In lazy mode, an already tagged token keeps its tag and morphosyntax but
					// still receives a chunk below.
					if(!lazy || !Tokens.hasPOSTag(token)) {
					
						// Category label
						int global_tree_index = current_node.getId();
						// The label comes from the node id, read as a global tree index in the
						// parser's categories definition.
						String category_label = parser.categories_definition.getIdFromGlobalTreeIndex(global_tree_index);
	
						// MorphoSyntaxInfo
						String fine_category = null;
	
						TokenRealization current_token = lplTokenRealizations.get(category_position);
						Object current_data_token = current_token.getData();
						// Best morphosyntax is set only for realizations carrying full
						// morphosyntactic information; otherwise the token keeps its previous one.
						if(current_data_token instanceof FullMorphosyntacticInformation) {
							fine_category = 
									((FullMorphosyntacticInformation)current_data_token).
									computeOptimalProposition(parser.categories_definition, global_tree_index);
						}
	
						// Conversion may return a new object; that case marks the token for
						// write-back into the list.
						Token.POSTagged ptoken = Tokens.toPOSTagged(token);
						if(ptoken != token) {
							changed = true;
							token = (Token)ptoken;
						}
							
						ptoken.setPOSTag(category_label);	
						if(fine_category != null) ptoken.setBestMorphosyntax(fine_category);
					
					}
					
					/*
					 * Set chunk in the Token
					 * indicate the original Sentence position the LPL tree sequence if any, else new Sentence 
					 */							
					if(chunk != null){
						final Token ctoken = UtteranceChunks.setUtteranceChunk(token, chunk); // Return the modified token or its copy
						if(ctoken != token) {
							changed = true;
							token = ctoken;
						}
					}
					else if(originalSentenceAware && !sentenceChunks.isEmpty()){ // && chunk == null
						
						// The token must be chunk-capable before an utterance chunk can be read or
						// added.
						Token.Chunked ctoken = Tokens.toChunked(token);
						if(ctoken != token) {
							changed = true;
							token = (Token)ctoken;
						}
						
						final Token.Chunk sentChunk = UtteranceChunks.getUtteranceChunk(token);
						// For example, three untagged neighbours without a sentence chunk all
						// share the one new pastChunk.
						if(sentChunk == null) {

							logger.debug("Any (global) tree sequence chunk, nor sentence chunk for token[{}]", category_position);
							
							if(pastChunk == null) {
								logger.debug("Token[{}] create new sentence chunk", category_position);
								pastChunk = UtteranceChunks.newUtteranceChunk();
							}
							ctoken.addChunk(pastChunk);							
						
						} else {
							
							logger.debug("Any (global) tree sequence chunk, but a sentence chunk for token[{}] : {}", category_position, sentChunk);
							// A token with its own sentence chunk ends the current run, so the
							// next token without one starts a new chunk.
							pastChunk = null;
							
						}
						
					}
					// To prevent useless tokens modification
					if(changed)
						tokens.set(category_position, token);
				}
				
			} while(tree_sequence_element.traverse(1, 2, 0) != null);
			
		}
		
		// For example, 10 tokens with 8 positions covered logs "Only 8 of the 10"; skipped
		// sequences and unvisited positions both lower the count.
		if(dejaVuCount < tokens.size())
			logger.warn("Only {} of the {} tokens was POS tagged", dejaVuCount, tokens.size());
		
		// Same list instance, with the converted tokens set back in place.
		return tokens;
	}
	
	/**
	 * Writes parser column output for tokens. It uses the tagger's parser and list_of_trees from
	 * its last parse, so writeTokens must follow a parse of those same tokens.
	 */
	public static class FileColumnsTokensWriter implements TokensWriter{
		
		/**
		 * Passed as-is to writeStream when the writer is closed.
		 */
		protected String encoding = null;
		
		protected final LPLPOSTagger posparser;
		
		/**
		 * Accumulates over writeTokens calls: each call passes the current value and stores the
		 * one returned.
		 */
		protected FileColumns fileColumns = null;
		
		protected OutputStream outstream = null;
		
		public FileColumnsTokensWriter(LPLPOSTagger posparser) {
			super();
			this.posparser = posparser;
		}

		@Override
		public void writeTokens(List<Token> tokens) throws IOException {
			Vector<TokenRealization> lplTokenRealizations = 
					LPLToken.toTokenRealizationVector(tokens, posparser.tokensDefinition, posparser.dataType, posparser.morphosyntaxOptions);
			// Column output also includes the parser's token scores, which depend on
			// computeScoreFlag having been set before init().
			fileColumns = 
					posparser.parser.addToFileColumnsOutput(fileColumns, lplTokenRealizations, posparser.list_of_trees, posparser.parser.getTokenScores());
		}

		@Override
		public void init(OutputStream outstream) throws IOException {
			// Only stores the stream; nothing is written until close().
			this.outstream = outstream;
		}

		@Override
		public void close() throws IOException {
			// Writes once, and only when writeTokens ran at least once; the stream itself is not
			// closed here.
			if(fileColumns != null)
				fileColumns.writeStream(outstream, encoding, true); 
		}
		
	}
	
	@Override
	public void setLazy(boolean lazy) {
		// Affects the next filterTokens call: when true and all tokens are tagged, parsing is
		// skipped.
		this.lazy = lazy;
	}
	@Override
	public boolean isLazy() {
		return lazy;
	}
	
}
