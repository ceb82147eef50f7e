/*
 * Loads a PMViterbi model from a pattern file, turns tokens into per-category observation vectors,
 * and decodes the best path back into category objects. loadPMViterbiFile fills the shared
 * pmViterbi field, which must be set before any decoding or default initial pattern is requested.
 * Observation builders built from an OldPMViterbi copy that field when they are constructed, so
 * loading a new model afterwards does not reach them. categoriesCheminOptimum runs the model
 * through a builder and maps each decoded index row back to categories, leaving removed sequence
 * positions out.
 */
package fr.lordania.lpl;

import fr.lordania.lpl.LPL.IndexedCategories;
import fr.lordania.lpl.LPL.IndexedProbabilities;
import fr.lordania.lpl.LPL.IndexedReducedCategories;
import fr.lordania.lpl.LPL.Reduced2IndexedCategories;
import fr.lordania.lpl.LPL.ReducedCategories;
import fr.lordania.token.Token;
import fr.lordania.token.Token.Morphosyntaxed;
import fr.lordania.token.Token.POSTagged;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import talvaLio.PMViterbi;
import talvaLio.PMViterbi.ObservationBuilder;
import talvaLio.PatronViterbi;

public class OldPMViterbi implements LPL.IndexedProbabilities {
	/**
	 * Null until a model file is loaded; builders keep their own copy of this reference.
	 */
	protected PMViterbi pmViterbi;
	static final Logger logger = LoggerFactory.getLogger(OldPMViterbi.class);

	/**
	 * Holds its own PMViterbi reference, which sizes the observation vectors and supplies the
	 * unconditioned probabilities used to weight them.
	 */
	public static abstract class PMViterbiObservationBuilder<T> implements ObservationBuilder<T> {
		PMViterbi pMViterbi;
		
		public PMViterbiObservationBuilder() {}

		public PMViterbiObservationBuilder(PMViterbi pmViterbi) {
			pMViterbi = pmViterbi;
		}

		/**
		 * The model reference is read once here, so a later loadPMViterbiFile on the source object
		 * leaves this builder on the earlier model.
		 */
		public PMViterbiObservationBuilder(OldPMViterbi oldPMViterbi) {
			pMViterbi = oldPMViterbi.pmViterbi;
		}

		/**
		 * With no model this is 0, so buildObservation then returns a zero-length vector.
		 */
		public int getNbCat() {		
			return pMViterbi == null ? 0 : pMViterbi.getNbrCategories();
		}

		public PMViterbi getPMViterbi() {
			return pMViterbi;
		}

		public void setPMViterbi(PMViterbi pMViterbi) {
			this.pMViterbi = pMViterbi;
		}

		public float getProbasPatronNonConditionnee(int catIndex) {
			return pMViterbi == null ? 0f : pMViterbi.getProbasPatronNonConditionnee(catIndex);
		}
	}

	public static OldPMViterbi fromPMViterbiFile(File viterbiModelFile) {
		OldPMViterbi res = new OldPMViterbi();
		res.loadPMViterbiFile(viterbiModelFile);
		return res;
	}

	/**
	 * The pattern list is read from the file's parent directory under the file's own name, and it
	 * replaces any model loaded earlier.
	 */
	public void loadPMViterbiFile(File viterbiModelFile) {
		PatronViterbi patronsViterbi[] = PatronViterbi.lireListePatrons(viterbiModelFile.getParentFile(), viterbiModelFile.getName());
		pmViterbi = new PMViterbi(patronsViterbi);
	}

	public <T> int[][] calculCheminOptimum(int patronInitial, List<? extends T> sequence, ObservationBuilder<T> obsBuilder, Collection<Integer> removeIndexes) {
		return pmViterbi.calculCheminOptimum(patronInitial, sequence, obsBuilder, removeIndexes);
	}
	
	/**
	 * The result has one entry per kept sequence element, in order. Categories decoded before a
	 * token go into insertedCategories, keyed by the token's original index in the sequence.
	 */
	public <T,C> List<C> categoriesCheminOptimum(int patronInitial, List<? extends T> sequence, ObservationBuilder<T> obsBuilder, LPL.IndexedCategories<C> index2cat, Collection<Integer> removeIndexes, Map<Integer, List<C>> insertedCategories) {
		int chemin[][] = pmViterbi.calculCheminOptimum(patronInitial, sequence, obsBuilder, removeIndexes);
		List<C> res = new ArrayList<>(); // XXX a recycler
		// iChemin counts only kept elements, because path rows exist only for those. For a
		// sequence of 4 with removeIndexes {1}, positions 0, 2 and 3 read rows 0, 1 and 2.
		int iChemin = -1;
		cheminAndSequence:
			for (int iSequence=0; iSequence<sequence.size(); iSequence++) {
				if (removeIndexes == null || ! removeIndexes.contains(iSequence)) {
					iChemin++;
				} else {
					continue cheminAndSequence;
				}
				// A row lists the categories inserted before this token, then the token's own
				// category as its last entry. For example, in [5,7,2], 5 and 7 are inserted and 2
				// is the token's own category.
				int categories[] = chemin[iChemin];
				if (categories != null && categories.length != 0) {
					int lastCat = categories.length-1;
					// The map entry is created only when the row has more than one index and the
					// caller passed a map.
					if (lastCat > 0 && insertedCategories != null) {
						List<C> inserted = new ArrayList<>(); // XXX a recycler
						insertedCategories.put(iSequence, inserted);
						for (int i=0; i<lastCat; i++) {
							C category = index2cat.index2category(categories[i]);
							// Unknown indexes are logged but still added as null, so positions
							// stay aligned.
							if (category == null) {
								logger.debug("NO category name for inserted '"+categories[i]+"' before sequence["+iSequence+"] (chemin["+iChemin+"]");
							}
							inserted.add(category);
						}
					}
					// add last category for this token in classical result
					C category = index2cat.index2category(categories[lastCat]);
					if (category == null) {
						logger.debug("NO category name for '"+categories[lastCat]+"' at sequence["+iSequence+"] (chemin["+iChemin+"]");
					}
					res.add(category);		
				} else {
					// A null or empty row still adds a null entry, so res stays the same length as
					// the kept elements.
					res.add(null);				
				}
			} 
		return res;
	}
	
	public List<String> categoriesCheminOptimum (List<? extends Token> sequence, OldDefinitionCategories defCat, Collection<Integer> removeIndexes, Map<Integer, List<String>> insertedCategories) {
		// defCat serves twice: it feeds the observation builder and maps indexes back to category
		// names.
		int patronInitial = defaultPatronInitial();
		ObservationBuilder<Token> obsBuilder = new OldDefinitionCategories.OldDefCatToken2PMViterbi(defCat, this);
		return categoriesCheminOptimum(patronInitial, sequence, obsBuilder, defCat, removeIndexes, insertedCategories);
	}

	/**
	 * The initial pattern is the monogram associated with index 0 among the model's patterns.
	 */
	public static int defaultPatronInitial(PMViterbi pmViterbi) {
		return PatronViterbi.calculMonogrammeAssocie(pmViterbi.getPatrons(), 0);
	}

	public int defaultPatronInitial() {
		return PatronViterbi.calculMonogrammeAssocie(pmViterbi.getPatrons(), 0);
	}
	
	/**
	 * Builds an observation vector for each token from its POS tag, its best morphosyntax, or its
	 * weighted morphosyntax propositions, as tokenInfo selects.
	 */
	public static class Token2PMViterbi extends PMViterbiObservationBuilder<Token> implements ObservationBuilder<Token> {
		final LPL.IndexedCategories<String> catIndexer;
		final LPL.IndexedReducedCategories tagIndexer;
		
		public static enum TokenInfo { POS, Morphosyntax, MorphosyntaxWeights, POS_Morphosyntax, POS_MorphosyntaxWeights, POSAsCat_MorphosyntaxAsTag, POSAsCat_MorphosyntaxWeightsAsTag };
		
		public TokenInfo tokenInfo = TokenInfo.MorphosyntaxWeights;
		/**
		 * When true, strings are looked up directly as category names through catIndexer.
		 * Otherwise they are treated as tags and resolved through tagIndexer, which may yield
		 * several categories.
		 */
		public boolean isCategory = false;
		/**
		 * In tag mode this keeps only the single index from tag2catIndex, instead of all indexes
		 * from tag2catIndexes.
		 */
		public boolean useFirstMatch = false;

		public Token2PMViterbi(OldPMViterbi oldPMViterbi, TokenInfo tokenInfo, boolean isCategory, IndexedCategories<String> catIndexer, ReducedCategories<String> tag2categories, boolean useFirstMatch) {
			super(oldPMViterbi);
			this.catIndexer = catIndexer;
			// Combines the tag-to-category reduction with catIndexer, so tags resolve to category
			// indexes.
			this.tagIndexer = new Reduced2IndexedCategories<>(tag2categories, catIndexer);
			this.tokenInfo = tokenInfo;
			this.isCategory = isCategory;
			this.useFirstMatch = useFirstMatch;
		}

		public Token2PMViterbi(OldPMViterbi oldPMViterbi, TokenInfo tokenInfo, boolean isCategory, IndexedCategories<String> catIndexer, IndexedReducedCategories tagIndexer, boolean useFirstMatch) {
			super(oldPMViterbi);
			this.catIndexer = catIndexer;
			this.tagIndexer = tagIndexer;
			this.tokenInfo = tokenInfo;
			this.isCategory = isCategory;
			this.useFirstMatch = useFirstMatch;
		}

		public Token2PMViterbi(OldPMViterbi oldPMViterbi, TokenInfo tokenInfo, IndexedCategories<String> catIndexer) {
			// Category mode: no tag indexer, and first-match is off.
			this(oldPMViterbi, tokenInfo, true, catIndexer, (IndexedReducedCategories) null, false);
		}
		
		public Token2PMViterbi(OldPMViterbi oldPMViterbi, TokenInfo tokenInfo, IndexedReducedCategories tagIndexer, boolean useFirstMatch) {
			// Tag mode: no category indexer is needed.
			this(oldPMViterbi, tokenInfo, false, (IndexedCategories) null, tagIndexer, useFirstMatch);
		}

		@Override
		public float[] buildObservation(Token something) {
			// The vector starts at zero. A token without morphosyntax is returned as this all-zero
			// vector.
			float[] res = new float[getNbCat()];
			if (something instanceof Morphosyntaxed && ((Morphosyntaxed) something).hasMorphosyntax()) {
				switch (tokenInfo) {
				// This case casts the token to POSTagged, so it requires a token that is both
				// Morphosyntaxed and POSTagged.
				case POS:
					convertPOStag(res, pMViterbi, (POSTagged) something, true, isCategory, catIndexer, tagIndexer, useFirstMatch);
					break;
				case Morphosyntax:
					convertBestMorphosyntax(res, pMViterbi, (Morphosyntaxed) something, true, isCategory, catIndexer, tagIndexer, useFirstMatch);
					break;
				case MorphosyntaxWeights:
					convertMorphosyntaxWeights(res, pMViterbi, ((Morphosyntaxed) something).getMorphosyntaxWeights(), true, isCategory, catIndexer, tagIndexer, useFirstMatch);
					break;
				case POS_Morphosyntax:
				case POS_MorphosyntaxWeights:
					// A present POS tag takes priority; otherwise the token falls back to its
					// morphosyntax in the chosen form.
					if (something instanceof POSTagged && ((POSTagged) something).hasPOSTag()) {
						convertPOStag(res, pMViterbi, (POSTagged) something, true, isCategory, catIndexer, tagIndexer, useFirstMatch);
					} else {
						if (tokenInfo == TokenInfo.POS_Morphosyntax) {
							convertBestMorphosyntax(res, pMViterbi, (Morphosyntaxed) something, true, isCategory, catIndexer, tagIndexer, useFirstMatch);
						} else {
							convertMorphosyntaxWeights(res, pMViterbi, ((Morphosyntaxed) something).getMorphosyntaxWeights(), true, isCategory, catIndexer, tagIndexer, useFirstMatch);
						}
					}
					break;
				case POSAsCat_MorphosyntaxAsTag:
				case POSAsCat_MorphosyntaxWeightsAsTag:
					// POS-based or Morphosyntax-based propositions (Normalize) 
					if (something instanceof POSTagged && ((POSTagged) something).hasPOSTag()) {
						convertPOStag(res, pMViterbi, (POSTagged) something, true, true, catIndexer, (IndexedReducedCategories) null, useFirstMatch);
					} else {
						if (tokenInfo == TokenInfo.POSAsCat_MorphosyntaxAsTag) {
							convertBestMorphosyntax(res, pMViterbi, (Morphosyntaxed) something, true, false, (IndexedCategories<String>) null, tagIndexer, useFirstMatch);
						} else {
							convertMorphosyntaxWeights(res, pMViterbi, ((Morphosyntaxed) something).getMorphosyntaxWeights(), true, false, (IndexedCategories<String>) null, tagIndexer, useFirstMatch);
						}
					}
					break;
				}
			}
			return res;
		}
		
		protected static int[] catIndexesFromCategory (IndexedCategories<String> catIndexer, String cat) {
			int catIndex = catIndexer.category2index(cat);
			// A negative index from category2index means the category is unknown, which gives an
			// empty array.
			return catIndex < 0 ? new int[0] : new int[] {catIndex};
		}
		
		public static int[] catIndexesFromTag (IndexedReducedCategories tagIndexer, String tag, boolean useFirstMatch) {
			if (useFirstMatch) {
				int catIndex = tagIndexer.tag2catIndex(tag);
				return catIndex < 0 ? new int[0] : new int[] {catIndex};
			}
			return tagIndexer.tag2catIndexes(tag);
		}
		
		/**
		 * When normalize is true, sum begins with the total already in res and grows by each added
		 * weight, so the final division makes res sum to 1. For example, weight 0.8 on a category
		 * with probability 0.5 adds 3.6, and 0.2 on probability 0.25 adds 4.8, giving 0.43 and
		 * 0.57 after dividing by 8.4.
		 */
		public static float[] convertMorphosyntaxWeights (float[] res, PMViterbi pmViterbi, Iterable<WeightedObject<String>> propositions, boolean normalize, boolean isCategory, IndexedCategories<String> catIndexer, IndexedReducedCategories tagIndexer, boolean useFirstMatch) {
			float sum = 0f;
			if (res == null) {
				res = new float[pmViterbi.getNbrCategories()]; 
			} else {
				if (normalize) for(float init: res) sum += init;
			}
			for (WeightedObject<String> proposition : propositions) {
				String msc = proposition.object();
				int[] catIndexes = isCategory ? catIndexesFromCategory(catIndexer,msc) : catIndexesFromTag(tagIndexer,msc, useFirstMatch);
				// A proposition that matches no category is skipped, so it adds nothing to res or
				// to sum.
				if (catIndexes.length == 0) {
					logger.warn("Best MSC '{}' hasn't any matching category", msc);
					continue;
				} else if (catIndexes.length > 1) {
					logger.trace("MSC '{}' has {} matching categories", msc, catIndexes.length);
				} else {
					logger.trace("MSC '{}' has one matching category", msc);			
				}
				float frequency = (float) proposition.doubleWeight();
				float added = addForCatIndexes(res, catIndexes, frequency, pmViterbi);
				if (normalize) sum += added;
			}
			// If sum is 0 (normalize off, or nothing added), res is returned unscaled.
			if (sum != 0f) for(int i=0; i<res.length; i++) res[i] /= sum;
			return res; 
		}
		
		public static float[] convertBestMorphosyntax (float[] res, PMViterbi pmViterbi, Morphosyntaxed token, boolean normalize,  boolean isCategory, IndexedCategories<String> catIndexer, IndexedReducedCategories tagIndexer, boolean useFirstMatch) {
			float sum = 0f;
			if (res == null) {
				res = new float[pmViterbi.getNbrCategories()]; 
			} else {
				if (normalize) for(float init: res) sum += init;
			}
			String msc = token.getMorphosyntax();
			int[] catIndexes = isCategory ? catIndexesFromCategory(catIndexer,msc) : catIndexesFromTag(tagIndexer,msc, useFirstMatch);
			if (catIndexes.length == 0) {
				logger.warn("Best MSC '{}' hasn't any matching category", msc);
			} else {
				if (catIndexes.length > 1) {
					logger.trace("Best MSC '{}' has {} matching categories", msc, catIndexes.length);
				} else {
					logger.trace("Best MSC '{}' has one matching category", msc);			
				}
				// The frequency is the weight of the best morphosyntax within the token's weighted
				// list, or 0 if that string is absent from the list.
				Object weightObj = WeightedObjects.searchObject(token.getMorphosyntaxWeights(), msc);
				float frequency = weightObj == null ? 0f : (float) ((WeightedObject) weightObj).doubleWeight();
				if (normalize) sum += addForCatIndexes(res, catIndexes, frequency, pmViterbi);
				else  addForCatIndexes(res, catIndexes, frequency, pmViterbi);
			}
			if (sum != 0f) for(int i=0; i<res.length; i++) res[i] /= sum;
			return res; 
		}
		
		public static float[] convertPOStag (float[] res, PMViterbi pmViterbi, POSTagged token, boolean normalize, boolean isCategory, IndexedCategories<String> catIndexer, IndexedReducedCategories tagIndexer, boolean useFirstMatch) {
			float sum = 0f;
			if (res == null) {
				res = new float[pmViterbi.getNbrCategories()]; 
			} else {
				if (normalize) for(float init: res) sum += init;
			}
			String pos = token.getPOSTag();
			int[] catIndexes = isCategory ? catIndexesFromCategory(catIndexer,pos) : catIndexesFromTag(tagIndexer,pos, useFirstMatch);
			if (catIndexes.length == 0) {
				logger.warn("POS '{}' hasn't any category", pos);
			} else {
				if (catIndexes.length > 1) {
					logger.trace("POS '{}' has {} categories", pos, catIndexes.length);
				} else {
					logger.trace("POS '{}' has one category", pos);			
				}
				// With frequency 0, each matched category receives 1/probability.
				float frequency = 0f;
				if (normalize) sum += addForCatIndexes(res, catIndexes, frequency, pmViterbi);
				else  addForCatIndexes(res, catIndexes, frequency, pmViterbi);
			}
			if (sum != 0f) for(int i=0; i<res.length; i++) res[i] /= sum;
			return res; 
		}
	}
	
	/**
	 * Switches addForCatIndexes between its two weighting modes. It is static, so the choice
	 * applies to every caller.
	 */
	public static boolean OLD_FORMEROBS = false;
	
	// Adds (frequency+1)/proba to res for each category index and returns the total weight added
	protected static float addForCatIndexes(float[] res, int[] catIndexes, float frequency, PMViterbi pmViterbi) {
		float sum = 0f;
		// This reads catIndexes[0], so the array must be non-empty; every caller checks for length
		// 0 first.
		float proba0 = pmViterbi.getProbasPatronNonConditionnee(catIndexes[0]);
		if (OLD_FORMEROBS && proba0 == 0f) return sum; // OLDPMVITERBI
		for (Integer catIndex : catIndexes) {
			float proba = pmViterbi.getProbasPatronNonConditionnee(catIndex);
			// By default, categories with zero probability are skipped so nothing is divided by
			// zero. In the OLD_FORMEROBS mode, every index is divided by the first index's
			// probability. For indexes {3,4} with probabilities 0.2 and 0.1 and frequency 0, the
			// default adds 5 and 10 (sum 15), while that mode adds 5 and 5.
			if (OLD_FORMEROBS || proba != 0f) { // OLDPMVITERBI
				float weight = ((OLD_FORMEROBS) ? ((frequency+1) / proba0)  // OLDPMVITERBI
						: ((frequency+1) / proba));
				res[catIndex] += weight ;
				sum += weight;
			}
		}
		return sum;
	}

	@Override
	public double probability(int index) {
		// Returns 0 for every index until a model is loaded.
		return pmViterbi == null ? 0 : pmViterbi.getProbasPatronNonConditionnee(index);
	}
	
	public static IndexedProbabilities getProbasNonConditionnees(final PMViterbi pmViterbi) {
		// The view is bound to the given model rather than to any OldPMViterbi. A null model
		// yields 0 for every index.
		return new IndexedProbabilities() {
			@Override
			public double probability(int index) {
				return pmViterbi == null ? 0 : pmViterbi.getProbasPatronNonConditionnee(index);
			}
		};
	}

}
