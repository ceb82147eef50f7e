/*
 * Tags tokens with parts of speech using a PMViterbi co-occurrence model and a category
 * definition, both loaded lazily by init from files that default to the MarsaTag home directory.
 * runFlat builds one best category per token, writes it and the matching best morphosyntax onto
 * each token, then adds tokens for categories the path placed between tokens, then adds an
 * end-of-utterance token where an utterance does not already end with that category. The token
 * list passed in is changed in place and returned, so it must allow set and add. Both loaded
 * models must be present for a run; close drops them, and the next run reloads them.
 */
package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.MarsaTagHome;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import talvaLio.PMViterbi;

/**
 * Implementation {@link TokensFilter.POSTagger} basée sur les modèles de cooccurrences PMViterbi.
 * 
 * Default categories definition and PMViterbi modeles files depend on Marsatag-Home system file (see {@link MarsaTagHome}):<ul>
 * <li>default DefinitionCategorie (old format) xml file is '<code>${MARSATAG-HOME}/resources/fr/postagger/lpl-oral.defcat.xml'</code></li>
 * <li>default PMViterbi model textual file is '<code>${MARSATAG-HOME}/resources/fr/postagger/lpl-oral.pmviterbi.txt'</code></li>
 * </ul>
 * 
 */
public class OldPMViterbiPOSTagger implements TokensFilter.POSTagger, TokensFilter.LazyTokensFilter {
    static final Logger logger = LoggerFactory.getLogger(OldPMViterbiPOSTagger.class);
	
	//----------------------------------------------------------------------------
	// Variables d'usage général
	//----------------------------------------------------------------------------

	/** Modèles de cooccurrences à 2 mots */
	protected OldPMViterbi oldPMViterbi;
	
	/** Catégories disponibles (old definition) */
	protected OldDefinitionCategories oldDefCat;
	
	/** Categories stored as tree ? */
	protected boolean categoriesTree = false;
	
	/** Fichier de définition des catégories (ex. '${MARSATAG-HOME}/resources/fr/postagger/lpl-oral.defcat.xml') */
	protected File oldDefinitionCategorieFile = null;
	
	/** Fichier des modèles PMViterbi (ex. '${MARSATAG-HOME}/resources/fr/postagger/lpl-oral.pmviterbi.txt') */
	protected File pmViterbiModelFile = null;
	
	/**
	 * {@link Token} spécifiques insertions groped by categorie
	 */
	protected InsertTokens insertTokens = PONCTUATION_INSERTTOKENS;
	
	/** Token insertion at the end of sequence by utterences with this categorie (ex. <i>Wd</i>)  */
	protected String insertPOSAtEnd = "Wd";
	
	/**
	 * Should insertion at the start of the tokens sequence be done or not ?
	 */
	protected boolean insertAtStart = false;
	
	/**
	 * Maximum number of tokens to insert for each insertion of a categories sequence at the position
	 * (0: no insertion, negative: no limit).
	 */
	protected int insertMax = 1;
	
	/** Lazy POSTagger ? */
	protected boolean lazy = false;
	
	protected LPLCategoriesDefinition lplCatDef = null;
	
	//----------------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Propriétés des variables
	//----------------------------------------------------------------------------

	protected File getOldDefinitionCategorieFile() {
		return oldDefinitionCategorieFile;
	}

	public void setOldDefinitionCategorieFile(File oldDefinitionCategorieFile) {
		this.oldDefinitionCategorieFile = oldDefinitionCategorieFile;
	}

	/**
	 * The file is resolved against refDir; it only takes effect if set before init loads the
	 * models, or after close.
	 */
	public void setOldDefinitionCategorieFile(File refDir, String oldDefinitionCategorieFilename) {
		setOldDefinitionCategorieFile(new File(refDir, oldDefinitionCategorieFilename));
	}

	protected File getPMViterbiModelFile() {
		return pmViterbiModelFile;
	}

	public void setPMViterbiModelFile(File pmViterbiModelFile) {
		this.pmViterbiModelFile = pmViterbiModelFile;
	}

	public void setPMViterbiModelFile(File refDir, String pmViterbiModelFilename) {
		setPMViterbiModelFile(new File(refDir, pmViterbiModelFilename));
	}

	//----------------------------------------------------------------------------
	// API
	//----------------------------------------------------------------------------

	public void init() {
		logger.trace("[{}] START init() ...", getClass());
		LPL.traceMemory(logger);
		
		// Once both models are loaded, a changed file setting is ignored until close clears them.
		if(oldDefCat != null && oldPMViterbi != null) {
			logger.trace("[{}] END init() (yet done)", getClass());
			return;
		}
		
		logger.trace("LPL.init() ...");
		LPL.init();
		
		// Each default is applied only to the file still unset, so a caller may override one file
		// and keep the other default.
		if(oldDefinitionCategorieFile == null) {
			String defaultFilename = "resources/fr/postagger/lpl-oral.defcat.xml";
			logger.trace("Set (old) DefinitionCategorie file to default (dir: {}, file: {})", MarsaTagHome.getMarsaTagHome(), defaultFilename);
			setOldDefinitionCategorieFile(MarsaTagHome.getMarsaTagHome(), defaultFilename);
		} 
		if(pmViterbiModelFile == null) {
			String defaultFilename = "resources/fr/postagger/lpl-oral.pmviterbi.txt";
			logger.trace("Set PMViterbiModel file to default (dir: {}, file: {})", MarsaTagHome.getMarsaTagHome(), defaultFilename);
			setPMViterbiModelFile(MarsaTagHome.getMarsaTagHome(), defaultFilename);
		}

		logger.trace("Read DefinitionCategorie file '{}' (tree?{}) ...", oldDefinitionCategorieFile, categoriesTree);
		oldDefCat = OldDefinitionCategories.fromDefinitionCategorieFile(oldDefinitionCategorieFile, categoriesTree);

		logger.trace("Load PMViterbi models file '{}' ...", pmViterbiModelFile);
		oldPMViterbi = OldPMViterbi.fromPMViterbiFile(pmViterbiModelFile);
		logger.trace("[{}] END init()", getClass());
		LPL.traceMemory(logger);
	}//init	

	/**
	 * The file settings are kept, so a later runFlat calls init again and reloads from the same
	 * files.
	 */
	public void close() {
		oldDefCat = null;
		oldPMViterbi = null;
	}

	public List<Token> filterTokens(List<Token> tokens) {
		return runFlat(tokens);
	}

	public List<Token> runFlat(List<Token> tokens) {
		// Null or empty input is returned as is, without loading any model.
		if(tokens == null || tokens.isEmpty()) {
			return tokens;
		}
		// In lazy mode a sequence that is already fully tagged is returned untouched, again
		// without loading models.
		if(lazy && Tokens.allHadPOSTag(tokens)) {
			return tokens;
		}
		if(oldDefCat == null || oldPMViterbi == null) {
			init();
		}
		int patronInitial = oldPMViterbi.defaultPatronInitial();

		// Lazy mode feeds each token's existing POS tag as its category with morphosyntax weights
		// as tags, so tags already set steer the path; otherwise only morphosyntax weights are
		// observed.
		PMViterbi.ObservationBuilder<Token> observationBuilder = new OldDefinitionCategories.OldDefCatToken2PMViterbi(oldDefCat, oldPMViterbi, (lazy ? OldPMViterbi.Token2PMViterbi.TokenInfo.POSAsCat_MorphosyntaxWeightsAsTag : OldPMViterbi.Token2PMViterbi.TokenInfo.MorphosyntaxWeights), false);

		// With no insertTokens the map stays null, so the insertion step below is skipped.
		TreeMap<Integer,List<String>> insertedCategories = (insertTokens == null ? null : new TreeMap<Integer,List<String>>());
		// The path is indexed like the token list, and the map keys are positions in the list as
		// it is before any insertion.
		List<String> path = oldPMViterbi.categoriesCheminOptimum(patronInitial, tokens, observationBuilder, oldDefCat, null, insertedCategories);
	
		//
		// Mettre à jour les tokens (dont annotations ?)
		//
    	for(int iPath=0; iPath<path.size(); iPath++) {
    		String pos = path.get(iPath);
    		// A token with no category keeps whatever tag it had; the case is only logged.
    		if(pos == null) {
				if(logger.isDebugEnabled()) {
					Token token = tokens.get(iPath);
					logger.debug("Any result for token[{}] '{}' (hasMorphosyntax? {})", iPath, token.string(), (token instanceof Token.Morphosyntaxed ? ((Token.Morphosyntaxed)token).hasMorphosyntax() : false));
				}
    		} else {
    			Token token = tokens.get(iPath);

    			boolean changed = false;
    			// In lazy mode a token that already has a POS tag keeps it and its morphosyntax.
    			if( !lazy || !Tokens.hasPOSTag(token) ) {
    				String msc = (token instanceof Token.Morphosyntaxed ? OldDefinitionCategories.categoryBestMorphosyntax(oldDefCat.defCats, oldDefCat.category2index(pos), (Token.Morphosyntaxed)token) : null);
					
					Token.POSTagged ptoken = Tokens.toPOSTagged(token);
					// toPOSTagged may return a different object; its list slot is then replaced so
					// the new tag is not lost.
					if(ptoken != token) {
						changed = true;
						token = (Token)ptoken;
					}
					if(msc != null){ 
						ptoken.setBestMorphosyntax(msc);
					}
					ptoken.setPOSTag(pos);
    			}
				if(changed) {
					tokens.set(iPath, token);
				}
			}
    	}
	
		//
		// Traiter les insertions
		//
		if(insertedCategories != null && !insertedCategories.isEmpty() && insertMax != 0) {

			// Insertions run from the highest position down so earlier keys stay valid. Example:
			// with inserts at 2 and 5, doing 5 first leaves index 2 unchanged, while doing 2 first
			// would shift the original index 5 to 6.
			for (Map.Entry<Integer, List<String>> toInsertAtI : insertedCategories.descendingMap().entrySet()) {
												
				int insertIdx = toInsertAtI.getKey();
				// An insertion at position 0 is dropped unless insertAtStart is set.
				if(insertAtStart == false && insertIdx == 0) {
					logger.info("Ignore {} categorie(s) inserted at start of the tokens sequence", toInsertAtI.getValue().size());
					continue;
				}
				Token before = (insertIdx > 0 ? tokens.get(insertIdx-1)/*token before*/ : null);
				// A key equal to the list size is an insertion after the last token, with no
				// following token.
				Token after = (insertIdx < tokens.size() ? tokens.get(insertIdx)/*token after*/ : null);
				
				List<String> catsToInsert = toInsertAtI.getValue();
				// For example, with insertMax 1 and three categories at one position, only the
				// first is inserted; a negative insertMax keeps all of them.
				if(insertMax > 0 && catsToInsert.size() > insertMax) {
					logger.info("Insertion limit => insert only {} categorie(s) of {} to be inserted", insertMax, catsToInsert.size());
					catsToInsert = catsToInsert.subList(0, insertMax);
				}

				for(int iInsert=0; iInsert<catsToInsert.size(); iInsert++) {
					String category = catsToInsert.get(iInsert);
					
					Token insToken = insertTokens.createInsertToken(category, before, after);
					
					// Adding at insertIdx + iInsert keeps the inserted categories in path order.
					tokens.add(insertIdx + iInsert, insToken);
				}
			}
		}//if(insertedCategories != null)

		if(insertPOSAtEnd != null && insertTokens != null) {
			Token.Chunk lastUtterance = null;
			Token.POSTagged lastToken = null;
			// An utterance boundary is a change of the utterance chunk object between neighbours,
			// compared by reference; the end token is added after the previous token unless that
			// token is already tagged insertPOSAtEnd.
			for(int i=0; i<tokens.size(); i++) {
				Token token = tokens.get(i);
				Token.Chunk tokenUtterance = UtteranceChunks.getUtteranceChunk(token);
				if(lastUtterance != null
					&& lastUtterance != tokenUtterance
					&& !insertPOSAtEnd.equals(lastToken.getPOSTag())) {
					// i is advanced past the new token so the current token is handled once.
					// Example: A, B in one utterance and C in another puts the new token at index
					// 2 and C moves to 3.
					tokens.add(i++, insertTokens.createInsertToken(insertPOSAtEnd, (Token)lastToken, null));
				}
				lastUtterance = tokenUtterance;
				// Every token here must be POSTagged, or this cast throws ClassCastException.
				lastToken = (Token.POSTagged)token;
			}
			// The last utterance of the sequence is closed the same way, at the end of the list.
			if(lastToken != null && !insertPOSAtEnd.equals(lastToken.getPOSTag())) {
				tokens.add(insertTokens.createInsertToken(insertPOSAtEnd, (Token)lastToken, null));
			}
		}//if(insertPOSAtEnd
		
		return tokens;
	}//runFlat

	//----------------------------------------------------------------------------
	// LazyTokensFilter
	//----------------------------------------------------------------------------

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	public boolean isLazy() {
		return lazy;
	}

	

	//----------------------------------------------------------------------------
	// CLASSES
	//----------------------------------------------------------------------------
	
	public static interface InsertTokens {
		/**
		 * Create and return Token for insertion at given position (after last and before next)
		 */
		public Token createInsertToken(String pos, Token last, Token next);
	}
	
	/**
	 * Class id set on every token made by PONCTUATION_INSERTTOKENS.
	 */
	public static final String PONCTUATION_INSERTTOKENS_CLASSID = "inserted";
	
	public static InsertTokens PONCTUATION_INSERTTOKENS = new InsertTokens() {
		
		public Token createInsertToken(String pos, Token last, Token next) {
			// Wd becomes a full stop, Wm a comma, and any other category uses its own name as the
			// token text.
			String string = "Wd".equals(pos) ? "."
					: "Wm".equals(pos) ? ","
					: pos;
			Tokens.MapToken<Tokens.StringToken> catToken = Tokens.MapToken.forString(string);
			catToken.setClassId(PONCTUATION_INSERTTOKENS_CLASSID);
			catToken.setPOSTag(pos);
			// The category is recorded as the token's only morphosyntax, with weight 1.
			catToken.addMorphosyntax(pos, 1);
			// Taking the preceding token's utterance chunk places the new token in that utterance,
			// which the end-of-utterance step relies on.
			Token.Chunk uttChunk = UtteranceChunks.getUtteranceChunk(last);
			if(uttChunk != null) {
				catToken.addChunk(uttChunk);
			}

			return catToken;
		}
	};
		
}//class OldPMViterbiPOSTagger
