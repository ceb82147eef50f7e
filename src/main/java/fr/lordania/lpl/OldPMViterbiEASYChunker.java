package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.MarsaTagHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import talvaLio.PMViterbi;

/**
 * An <i>EASY</i> Chunker implementation.
 * 
 * Default categories definition and PMViterbi modeles files depend on Marsatag-Home system file (see {@link MarsaTagHome}):<ul>
 * <li>default DefinitionCategorie (old format) xml file is '<code>${MARSATAG-HOME}/resources/fr/chunker/lpl-easy.defcat.xml'</code></li>
 * <li>default PMViterbi model textual file is '<code>${MARSATAG-HOME}/resources/fr/chunker/lpl-easy.pmviterbi.txt'</code></li>
 * </ul>
 * 
 */
public class OldPMViterbiEASYChunker implements TokensFilter.Chunker {
    static final Logger logger = LoggerFactory.getLogger(OldPMViterbiEASYChunker.class);
	
	//----------------------------------------------------------------------------
	// Variables d'usage général
	//----------------------------------------------------------------------------

	/** Modèles de cooccurrences à 2 mots */
	protected OldPMViterbi oldPMViterbi;
	
	/** Catégories disponibles (old definition) */
	protected OldDefinitionCategories oldDefCat;
	
	/** Categories stored as tree ? */
	protected boolean categoriesTree = true;
	
	/** Fichier de définition des catégories (ex. '${MARSATAG-HOME}/resources/fr/chunker/lpl-easy.defcat.xml') */
	protected File oldDefinitionCategorieFile = null;
	
	/** Fichier des modèles PMViterbi (ex. '${MARSATAG-HOME}/resources/fr/chunker/lpl-easy.pmviterbi.txt') */
	protected File pmViterbiModelFile = null;
	
	/** How to create Token with chunked info */
	protected ChunkTokens chunkTokens = EASY_CHUNKTOKENS;
	
	//----------------------------------------------------------------------------
	// Paramètres du tagging
	//----------------------------------------------------------------------------
	
	// En général, laisser à true
	/** On utilise le <i>best morphsyntax</i> (si la chaine MVC répond aux morphosyntaxes possibles de la catégorie) */
	protected boolean useBestMorphosyntax = true;
	
	//----------------------------------------------------------------------------
	// END Paramètres du tagging
	//----------------------------------------------------------------------------
	
	// En général, à true 
	/** UTILISER: Le PM Viterbi IGNORE le POSTag est donc sur une catégorie groupe. Mais pour appliquer la catégorie nommée déterminée par le PM Viterbi INITIALISER cette variable à <i>false</i> */
	protected boolean keepPOSTag = true;
	
	/** Clef pour stocker les infos de chunking dans les tokens (sloppy) */
	public static String INFO_KEY = "chunk-EASY";
	
	/**
	 * When true, an inserted chunk extends over the following tokens as long as they have a group category,
	 * whatever that group is; otherwise only as long as their group equals the inserted chunk group.
	 */
	public static boolean OLD_CHUNKEND_CHECK = true;
	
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
		
		// Models are loaded once; later calls do nothing until close() clears them. File setters
		// called after loading have no effect until then.
		if(oldDefCat != null && oldPMViterbi != null) {
			logger.trace("[{}] END init() (yet done)", getClass());
			return;
		}
		
		logger.trace("LPL.init() ...");
		LPL.init();
		
		// Default files under the MarsaTag home are used only for paths not set beforehand.
		if(oldDefinitionCategorieFile == null) {
			String defaultFilename = "resources/fr/chunker/lpl-easy.defcat.xml";
			logger.trace("Set (old) DefinitionCategorie file to default (dir: {}, file: {})", MarsaTagHome.getMarsaTagHome(), defaultFilename);
			setOldDefinitionCategorieFile(MarsaTagHome.getMarsaTagHome(), defaultFilename);
		} 
		if(pmViterbiModelFile == null) {
			String defaultFilename = "resources/fr/chunker/lpl-easy.pmviterbi.txt";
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

	public void close() {
		oldDefCat = null;
		oldPMViterbi = null;
	}

	public List<Token> filterTokens(List<Token> tokens) {
		return runXMLTree(tokens);
	}

	public List<Token> runXMLTree(List<Token> tokens) {
		// Null or empty input is returned as is, without loading the models.
		if(tokens == null || tokens.isEmpty()) {
			return tokens;
		}
		if(oldDefCat == null || oldPMViterbi == null) {
			init();
		}
		int patronInitial = oldPMViterbi.defaultPatronInitial();

		PMViterbi.ObservationBuilder<Token> observationBuilder = new OldDefinitionCategories.OldDefCatToken2PMViterbi(oldDefCat, oldPMViterbi, OldPMViterbi.Token2PMViterbi.TokenInfo.Morphosyntax, false);

		// Insertion positions are collected only when chunkTokens is set. A null map skips the
		// chunking step below, so chunkTokens is never used while null.
		TreeMap<Integer,List<String>> insertedCategories = (chunkTokens == null ? null : new TreeMap<Integer,List<String>>());
		List<String> path = oldPMViterbi.categoriesCheminOptimum(patronInitial, tokens, observationBuilder, oldDefCat, null, insertedCategories);

	    // With keepPOSTag true, POS tags are left untouched. Otherwise the category name part of
	    // each path category becomes the token POS tag.
	    if(!keepPOSTag) {	    
		    //
		    // Mettre à jour les tokens (dont annotations ?)
		    //
	    	for(int iPath=0; iPath<path.size(); iPath++) {
	    		String category = path.get(iPath);
	    		String pos = OldDefinitionCategories.categoryCategoryNamePart(category);
	    		// A category without a name part leaves the token unchanged; it is only logged at
	    		// debug level.
	    		if(pos == null) {
					if(logger.isDebugEnabled()) {
						Token token = tokens.get(iPath);
						logger.debug("Any result for token[{}] '{}' (hasMorphosyntax? {})", iPath, token.string(), (token instanceof Token.Morphosyntaxed ? ((Token.Morphosyntaxed)token).hasMorphosyntax() : false));
					}
	    		} else {
	    			Token token = tokens.get(iPath);
					String msc = (token instanceof Token.Morphosyntaxed ? OldDefinitionCategories.categoryBestMorphosyntax(oldDefCat.defCats, oldDefCat.category2index(pos), (Token.Morphosyntaxed)token) : null);
					
					boolean changed = false;
					// toPOSTagged may return another object than the token. In that case the new
					// object replaces it in the list, so the list must accept set().
					Token.POSTagged ptoken = Tokens.toPOSTagged(token);
					if(ptoken != token) {
						changed = true;
						token = (Token)ptoken;
					}
					if(msc != null){ 
						ptoken.setBestMorphosyntax(msc);
					}
					ptoken.setPOSTag(pos);
					if(changed) {
						tokens.set(iPath, token);
					}
				}
	    	}//for(iPath<path.size())
		}
	
		// INFO_KEY is static, so setting it to null turns off storing the path category for every
		// instance.
		if(INFO_KEY != null) {
			// store chunk categories
			for(int iPath=0; iPath<path.size(); iPath++) {
				String category = path.get(iPath);
				Token token = tokens.get(iPath);
				// Tokens that are not MapTokens are wrapped, and the wrapper replaces them in the
				// list.
				if(token instanceof Tokens.MapToken) {
					((Tokens.MapToken)token).putInfo(INFO_KEY, category);
				} else {
					@SuppressWarnings("unchecked")
					Tokens.MapToken<Token> maptoken = Tokens.toMapToken(token);
					maptoken.putInfo(INFO_KEY, category);
					tokens.set(iPath, maptoken);
				}
			}
		}//if(INFO_KEY != null)

		// Chunk the inserted chunk(s) [1 or more]
		if(insertedCategories != null && !insertedCategories.isEmpty()) {
			// Keys come in ascending order, each key being the index of the token where an
			// inserted chunk starts.
			for (Map.Entry<Integer, List<String>> toInsertAtI : insertedCategories.entrySet()) {
				int chunkStart = toInsertAtI.getKey();
				
				List<String> catsToInsert = toInsertAtI.getValue();
				if(catsToInsert.isEmpty()) {
					continue;
				}
				
				// Only the first category inserted at this position becomes the chunk group; any
				// others are ignored.
				String chunkGroup = catsToInsert.get(0);	//@#FIXME? what about multiple categories insertion?
				
				int chunkEnd = chunkStart;
				// Grows the chunk one token at a time from chunkStart, which is always included.
				// It stops at the end of path, at the next insertion position, or at a token whose
				// category is null or has no group part. When OLD_CHUNKEND_CHECK is false, it also
				// stops at a token of another group. Example: chunkStart 2, another insertion at 5
				// and a path of 8 tokens, all grouped, give chunkEnd 5, so the chunk covers tokens
				// 2 to 4.
				for(;
					(++chunkEnd < path.size())	// the last is out of chunk
							&& insertedCategories.get(chunkEnd) == null	// this token is at an insertion position => the chunk have to stop there
							&& ((path.get(chunkEnd) != null)
								&& (OldDefinitionCategories.categoryGroupNamePart(path.get(chunkEnd)) != null)
								&& (OLD_CHUNKEND_CHECK || chunkGroup.equals(OldDefinitionCategories.categoryGroupNamePart(path.get(chunkEnd))))
								)
							; 
					) {
					// nothing to do: the condition advances chunkEnd
				}
				
				// The sublist is a view of tokens. The returned list must keep the same size and
				// order, since each element is copied back over positions chunkStart to
				// chunkEnd-1.
				List<Token> chunkedTokens = chunkTokens.createInsertToken(chunkGroup, tokens.subList(chunkStart, chunkEnd/*exclusive*/));
				for(int i=chunkStart; i<chunkEnd; i++) {
					tokens.set(i, chunkedTokens.get(i-chunkStart));
				}
			}//for(insertedCategories)
		}//if(insertedCategories != null)
		
		return tokens;
	}//runXMLTree

	//----------------------------------------------------------------------------
	// CLASSES
	//----------------------------------------------------------------------------

	public static interface ChunkTokens {
		/**
		 * Return the given tokens chunked with chunk as token categorie
		 */
		public List<Token> createInsertToken(String chunk, List<Token> chunkTokens);
	}

	/** <i>EASY</i> Chunktokens implementation */
	public static ChunkTokens EASY_CHUNKTOKENS = new ChunkTokens() {
		// One Chunk instance is added to every token, so they all belong to the same chunk. The
		// input list is copied only when a token has to be wrapped as a MapToken; otherwise it is
		// returned with its tokens changed in place.
		public List<Token> createInsertToken(String chunk, List<Token> tokens) {
			Token.Chunk c = new Tokens.ChunkImpl(chunk);
			List<Token> res = null;
			int itok = -1;
			for(Token token : tokens) {
				itok++;
				Token.Chunked ctoken;
				if(token instanceof Token.Chunked) {
					ctoken = (Token.Chunked)token;
				} else {
					ctoken = Tokens.toMapToken(token);
					if(res == null) res = new ArrayList<Token>(tokens);
					res.set(itok, (Token)ctoken);
				}
				ctoken.addChunk(c);
			}
			return (res == null ? tokens : res);
		}
	};

}//class OldPMViterbiEASYChunker
