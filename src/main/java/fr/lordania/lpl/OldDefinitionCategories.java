/*
 * Wraps a talvaLio DefinitionCategories so its categories can be looked up by index, by identifier
 * and by the tags they contain, through the LPL category interfaces. Each instance method
 * delegates to a static twin that takes the DefinitionCategories explicitly. The file_encoding
 * value decides between flat and tree layouts, and only the tree layout has group indexes and
 * precomputed "observees" category sets. The nested builder turns a Token into an observation
 * vector for PMViterbi: it maps the token's POS tag or morphosyntax to category indexes, weights
 * each index by its unconditioned pattern probability and normalises the vector to sum to 1. A
 * definition file has to be loaded, or a filled DefinitionCategories passed in, before any lookup.
 */
package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lpl.tal.morphosyntax.MorphosyntacticPropositionList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import talvaLio.Categorie;
import talvaLio.DefinitionCategories;
import talvaLio.PMViterbi;

public class OldDefinitionCategories implements
		LPL.IndexedCategories<String>, LPL.ReducedCategories<String>,
		LPL.IndexedReducedCategories {
	static final Logger logger = LoggerFactory
			.getLogger(OldDefinitionCategories.class);

	/**
	 * Read by none of the methods below.
	 */
	public static final boolean OLD_USEFIRSTMATCH = false;
	/**
	 * Mutable global switch read by addForCatIndexes: when true, every matched index gets the
	 * weight computed from the first index's probability, and nothing is added if that probability
	 * is zero.
	 */
	public static boolean OLD_FORMEROBS = false;

	/**
	 * Values written to defCats.file_encoding and passed to the loader; isTreeStructure compares
	 * file_encoding against MODE_TREE.
	 */
	public static final String MODE_TREE = "xml_tree";
	public static final String MODE_FLAT = "flat";

	/**
	 * Shared category definition that all instance methods read; a wrapper built by the
	 * no-argument constructor holds an empty DefinitionCategories until
	 * loadDefinitionCategorieFile fills it.
	 */
	protected final DefinitionCategories defCats;

	public OldDefinitionCategories() {
		this.defCats = new DefinitionCategories();
	}
	
	public OldDefinitionCategories(DefinitionCategories defCats) {
		this.defCats = defCats;
	}
	
	public void loadDefinitionCategorieFile(File file, boolean isTree) {
		// The loader receives the parent directory and the file name separately, plus the mode
		// string chosen by isTree.
		defCats.chargerDefinitionCategories(file.getParentFile(), file.getName(), (isTree ? MODE_TREE : MODE_FLAT));
	}
	
	public static OldDefinitionCategories fromDefinitionCategorieFile(File file, boolean isTree) {
		OldDefinitionCategories odlDefCats = new OldDefinitionCategories();
		odlDefCats.loadDefinitionCategorieFile(file, isTree);
		return odlDefCats;
	}
	
	public static boolean isTreeStructure(DefinitionCategories defCats) {
		// A null definition counts as flat, so callers get false rather than a
		// NullPointerException.
		return (defCats== null) ? false : MODE_TREE.equals(defCats.file_encoding);
	}

	public boolean isTreeStructure() {
		return (defCats == null) ? false : MODE_TREE.equals(defCats.file_encoding);
	}

	public void setTreeStructure(boolean isTree) {
		// Only changes the flag that later lookups read; it does not reload or restructure the
		// categories already loaded.
		if (defCats != null) defCats.file_encoding = (isTree ? MODE_TREE : MODE_FLAT);
	}

	//
	// Categories indexes methods
	//

	public static int category2index(DefinitionCategories defCats, String category) {
		return defCats.calculIndiceCategorie(category);
	}

	@Override
	public int category2index(String category) {
		return category2index(defCats, category);
	}

	public static int[] categories2indexes(DefinitionCategories defCats, String[] categories) {
		// Null input gives null output; otherwise the result is one index per name, in the same
		// order.
		if (categories == null) return null;
		int[] indexes = new int[categories.length];
		int i = 0;
		for (String category : categories) {
			indexes[i++] = category2index(defCats, category);
		}
		return indexes;
	}

	public static String index2category(DefinitionCategories defCats, int index) {
		// Both bounds are checked here so that a bad index fails with a message giving the
		// category count, instead of an array index exception.
		if (index < 0) throw new IllegalArgumentException("DefinitionCategories don't allow negative categorie index : " + index);
		if (index >= defCats.getNbrCategories()) {
			throw new IllegalArgumentException("This DefinitionCategories has only " + defCats.getNbrCategories() + "categories, bad index : " + index);
		}
		return defCats.getCategories()[index].getIdentifiant();
	}

	@Override
	public String index2category(int index) {
		return index2category(defCats, index);
	}

	public static String[] indexes2categories(DefinitionCategories defCats, int[] indexes) {
		// Every index is range-checked by index2category, so one bad index throws and no partial
		// array is returned.
		if (indexes == null) return null;
		String[] categories = new String[indexes.length];
		int i = 0;
		for (int catIndex : indexes) {
			categories[i++] = index2category(defCats, catIndex);
		}
		return categories;
	}

	public static int indexMax(DefinitionCategories defCats) {
		// The count of categories, so valid indexes run from 0 to this value minus one.
		return defCats.getNbrCategories();
	}

	@Override
	public int indexMax() {
		return indexMax(defCats);
	}

	/**
	 * Linear scan that stops at the first category whose contient accepts the tag, so when several
	 * categories contain the tag the one with the lowest index wins; -1 means no category contains
	 * it.
	 */
	public static int tag2catIndex(DefinitionCategories defCats, String tag){
		Categorie[] cats = defCats.getCategories();
		for (int i=0; i<cats.length; i++){
			if (cats[i].contient(tag))
				return i;
		}
		return -1;
	}

	@Override
	public int tag2catIndex(String tag) {
		return tag2catIndex(defCats, tag);
	}

	public static String tag2category(DefinitionCategories defCats, String tag){
		int catIndex = tag2catIndex(defCats, tag);
		// Null when no category contains the tag, otherwise the identifier of the first match.
		return catIndex < 0 ? null : defCats.getCategories()[catIndex].getIdentifiant();
	}

	@Override
	public String tag2category(String tag) {
		int catIndex = tag2catIndex(tag);
		return catIndex < 0 ? null : defCats.getCategories()[catIndex].getIdentifiant();
	}

	public static int[] tag2catIndexes(DefinitionCategories defCats, String tag){
		// Unlike tag2catIndex, this collects every matching category in ascending index order; the
		// result is an empty array, never null, when nothing matches.
		List<Integer> indexes = new ArrayList<>();
		Categorie[] cats = defCats.getCategories();
		for (int i=0; i<cats.length; i++){
			if (cats[i].contient(tag)) {
				indexes.add(i);
			}
		}
		int[] res = new int[indexes.size()];
		int i = 0;
		for (Integer index : indexes) res[i++] = index;
		return res;
	}

	@Override
	public int[] tag2catIndexes(String tag) {
		return tag2catIndexes(defCats, tag);
	}

	public static String[] tag2categories(DefinitionCategories defCats, String tag) {
		// Identifiers of every category containing the tag, in index order.
		return indexes2categories(defCats, tag2catIndexes(defCats, tag));
	}

	@Override
	public String[] tag2categories(String tag) {
		return tag2categories(defCats, tag);
	}

	public static boolean categoryMatch(DefinitionCategories defCats, int index, String tag) {
		// A negative index returns false instead of throwing, unlike index2category, so a failed
		// lookup passed straight in simply does not match; only indexes past the end throw.
		if (index < 0) return false;
		if (index >= defCats.getNbrCategories()) {
			throw new IllegalArgumentException("This DefinitionCategories has only " + defCats.getNbrCategories() + "categories, bad index : " + index);
		}
		return defCats.getCategories()[index].contient(tag);
	}
	
	public boolean categoryMatch(int index, String tag) {
		return categoryMatch(defCats, index, tag);
	}

	public static boolean categoryMatch(DefinitionCategories defCats, String category, String tag) {
		// The name is resolved with category2index first, so a name that resolves to a negative
		// index yields false.
		return categoryMatch(defCats, category2index(defCats, category), tag);
	}

	public boolean categoryMatch(String category, String tag) {
		return categoryMatch(defCats, category2index(category), tag);
	}

	public static List<String> categoryMatches(DefinitionCategories defCats, int index, Iterable<String> tags) {
		// Keeps the tags in iteration order; duplicates are kept as many times as they appear.
		List<String> matches = new ArrayList<>();
		for (String tag : tags) {
			if (categoryMatch(defCats, index, tag)) matches.add(tag);
		}
		return matches;
	}

	public List<String> categoryMatches(int index, Iterable<String> tags) {
		return categoryMatches(defCats, index, tags);
	}

	public static boolean categoryMatchProposition(DefinitionCategories defCats, int index, MorphosyntacticPropositionList.Proposition proposition) {
		// Only the proposition's msc string is tested against the category.
		return categoryMatch(defCats, index, proposition.msc);
	}

	public static List<MorphosyntacticPropositionList.Proposition> categoryMatchPropositions(DefinitionCategories defCats, int index, Iterable<MorphosyntacticPropositionList.Proposition> propositions) {
		List<MorphosyntacticPropositionList.Proposition> matches = new ArrayList<>();
		for (MorphosyntacticPropositionList.Proposition proposition : propositions) {
			if (categoryMatch(defCats, index, proposition.msc)) {
				matches.add(proposition);
			}
		}
		return matches;
	}

	public static List<MorphosyntacticPropositionList.Proposition> categoryMatchPropositions(DefinitionCategories defCats, int index, MorphosyntacticPropositionList propositions) {
		// Same filter applied to the list_of_propositions held by the
		// MorphosyntacticPropositionList.
		return categoryMatchPropositions(defCats, index, propositions.list_of_propositions);
	}

	public static<T extends WeightedObject<String>> List<T> categoryMatchWeightedTags(DefinitionCategories defCats, int index, List<T> propositions) {
		// Filters on the weighted object's string only; weights play no part here and are returned
		// unchanged with each kept element.
		List<T> matches = new ArrayList<>();
		for (T proposition : propositions) {
			if (categoryMatch(defCats, index, proposition.object())) {
				matches.add(proposition);
			}
		}
		return matches;
	}

	public static String categoryBestMorphosyntax(DefinitionCategories defCats, int index, Token.Morphosyntaxed token) {
		// Only the token's morphosyntax weights that fall in category "index" are searched, and
		// null is passed as the second argument of searchMax.
		WeightedObject<? extends String> best = WeightedObjects.searchMax(
				categoryMatchWeightedTags(defCats, index, token.getMorphosyntaxWeights()),
				null);
		// Null when the search yields nothing, otherwise the winning morphosyntax string.
		return (best == null ? null : best.object());
	}

	//
	// Categories groups (hierarchy) methods
	//

	// Returns the group index of category "index"
	public static int categoryGroupIndex(DefinitionCategories defCats, int index) {
		// Group indexes exist only in tree mode; flat definitions always answer -1.
		if (isTreeStructure(defCats)) {
			if (index < 0) throw new IllegalArgumentException("DefinitionCategories don't allow negative categorie index : " + index);
			if (index >= defCats.getNbrCategories()) {
				throw new IllegalArgumentException("This DefinitionCategories has only " + defCats.getNbrCategories() + "categories, bad index : " + index);
			}
			return defCats.groupeCategories[index];
		} else {
			return -1;
		}
	}

	public static String categoryGroupNamePart(String category) {
		int iLastSlash = category.lastIndexOf('/');
		// Everything before the last slash, e.g. "A/B/C" gives "A/B"; a name without a slash gives
		// null.
		return (iLastSlash < 0 ? null : category.substring(0, iLastSlash));
	}

	public static String categoryCategoryNamePart(String category) {
		int iLastSlash = category.lastIndexOf('/');
		// Everything after the last slash, e.g. "A/B/C" gives "C"; a name without a slash is
		// returned whole.
		return (iLastSlash < 0 ? category : category.substring(iLastSlash + 1));
	}

	//
	// Categories observees (flattened by hierarchy) methods
	//

	public static int[] categoriesObservees(DefinitionCategories defCats, int index) {
		// In tree mode the set of observed categories for an index is read from a precomputed
		// table; in flat mode a category only observes itself.
		if (isTreeStructure(defCats)) {
			if (index < 0) throw new IllegalArgumentException("DefinitionCategories don't allow negative categorie index : " + index);
			if (index >= defCats.getNbrCategories()) {
				throw new IllegalArgumentException("This DefinitionCategories has only " + defCats.getNbrCategories() + "categories, bad index : " + index);
			}
			// The table's own array is returned, so a caller that writes into it changes the
			// shared definition.
			return defCats.getCategoriesObservees()[index];
		} else {
			return new int[] { index };
		}
	}

	public static int[] tag2catObsIndexes(DefinitionCategories defCats, String tag) {
		int tagFirstCat = tag2catIndex(defCats, tag);
		// Only the first category containing the tag is expanded; an unmatched tag gives an empty
		// array.
		return (tagFirstCat < 0 ? new int[0] : categoriesObservees(defCats, tagFirstCat));
	}

	public static int[] catIndexesFromTag(DefinitionCategories defCats, String tag) {
		// Tree mode expands the first matching category to its observed set, while flat mode
		// returns every category that contains the tag.
		return (isTreeStructure(defCats) ? tag2catObsIndexes(defCats, tag) : tag2catIndexes(defCats, tag));
	}

	protected static int[] catIndexesFromCategory(DefinitionCategories defCats, String cat) {
		int catIndex = category2index(defCats, cat);
		// Here the string is taken as a category identifier rather than a tag; an identifier that
		// resolves to a negative index gives an empty array, so nothing is added to the
		// observation.
		if (catIndex < 0) return new int[0];
		return (isTreeStructure(defCats) ? categoriesObservees(defCats, catIndex) : new int[] { catIndex });
	}

	//
	// Token observation builder based on the categories definition
	//

	public static class OldDefCatToken2PMViterbi extends OldPMViterbi.PMViterbiObservationBuilder<Token> implements PMViterbi.ObservationBuilder<Token> {
		/**
		 * Gives access to the wrapped DefinitionCategories used by every conversion.
		 */
		final OldDefinitionCategories oldDefCats;
		/**
		 * Chooses which token data feeds the observation; defaults to the weighted morphosyntax
		 * list.
		 */
		public OldPMViterbi.Token2PMViterbi.TokenInfo tokenInfo = OldPMViterbi.Token2PMViterbi.TokenInfo.MorphosyntaxWeights;
		/**
		 * When true, the token's strings are resolved as category identifiers instead of being
		 * searched for as tags.
		 */
		public boolean isCategory = false;

		public OldDefCatToken2PMViterbi(OldDefinitionCategories oldDefCats, OldPMViterbi oldPMViterbi, OldPMViterbi.Token2PMViterbi.TokenInfo tokenInfo, boolean isCategory) {
			super(oldPMViterbi);
			this.oldDefCats = oldDefCats;
			this.tokenInfo = tokenInfo;
			this.isCategory = isCategory;
		}
		
		public OldDefCatToken2PMViterbi(OldDefinitionCategories oldDefCats, OldPMViterbi oldPMViterbi) {
			super(oldPMViterbi);
			this.oldDefCats = oldDefCats;
		}
		
		public OldDefCatToken2PMViterbi(DefinitionCategories defCats, PMViterbi pmViterbi) {
			super(pmViterbi);
			// Wraps the given definition without loading anything, so it must already be filled.
			oldDefCats = new OldDefinitionCategories(defCats);
		}
		
		@Override
		public float[] buildObservation(Token something) {
			// The vector length comes from the builder's getNbCat; tokens without morphosyntax get
			// an all-zero vector, and every branch asks for normalisation.
			float[] res = new float[getNbCat()];
			if ((something instanceof Token.Morphosyntaxed) && ((Token.Morphosyntaxed)something).hasMorphosyntax()) {
				switch (tokenInfo) {
				case POS:
					convertPOStag(res, oldDefCats.defCats, pMViterbi, (Token.POSTagged)something, true, isCategory);
					break;
				case Morphosyntax:
					convertBestMorphosyntax(res, oldDefCats.defCats, pMViterbi, (Token.Morphosyntaxed)something, true, isCategory);
					break;
				case MorphosyntaxWeights:
					convertMorphosyntaxWeights(res, oldDefCats.defCats, pMViterbi, ((Token.Morphosyntaxed)something).getMorphosyntaxWeights(), true, isCategory);
					break;
				case POS_Morphosyntax:
				case POS_MorphosyntaxWeights:
					// POS is preferred when the token carries one; otherwise the morphosyntax data
					// is used, as the best tag or all weighted tags depending on the mode.
					if ((something instanceof Token.POSTagged) && ((Token.POSTagged)something).hasPOSTag()) {
						convertPOStag(res, oldDefCats.defCats, pMViterbi, (Token.POSTagged)something, true, isCategory);
					} else {
						if (tokenInfo == OldPMViterbi.Token2PMViterbi.TokenInfo.POS_Morphosyntax) {
							convertBestMorphosyntax(res, oldDefCats.defCats, pMViterbi, (Token.Morphosyntaxed)something, true, isCategory);
						} else {
							convertMorphosyntaxWeights(res, oldDefCats.defCats, pMViterbi, ((Token.Morphosyntaxed)something).getMorphosyntaxWeights(), true, isCategory);
						}
					}
					break;
				case POSAsCat_MorphosyntaxAsTag:
				case POSAsCat_MorphosyntaxWeightsAsTag:
					if ((something instanceof Token.POSTagged) && ((Token.POSTagged)something).hasPOSTag()) {
						// In these modes the POS tag is always resolved as a category identifier
						// and the morphosyntax strings always as tags, whatever isCategory holds.
						convertPOStag(res, oldDefCats.defCats, pMViterbi, (Token.POSTagged)something, true, true);
					} else {
						if (tokenInfo == OldPMViterbi.Token2PMViterbi.TokenInfo.POSAsCat_MorphosyntaxAsTag) {
							convertBestMorphosyntax(res, oldDefCats.defCats, pMViterbi, (Token.Morphosyntaxed)something, true, false);
						} else {
							convertMorphosyntaxWeights(res, oldDefCats.defCats, pMViterbi, ((Token.Morphosyntaxed)something).getMorphosyntaxWeights(), true, false);
						}
					}
					break;
				}
			}
			return res;
		}
	};

	//
	// Observation build methods
	//

	// Use all morphosyntactic "tags" (MSC) and their weightings
	public static float[] convertMorphosyntaxWeights(float[] res, DefinitionCategories defCats, PMViterbi pmViterbi, Iterable<WeightedObject<String>> propositions, boolean normalize, boolean isCategory) {
		// When a vector is passed in and normalize is set, its current contents count toward the
		// total, so the result stays a distribution over the old and new mass together.
		float sum = 0.0f;
		if (res == null) {
			res = new float[defCats.getNbrCategories()];
		} else {
			if (normalize) for (float init : res) sum += init;
		}
		for (WeightedObject<String> proposition : propositions){
			String msc = proposition.object();
			// Each proposition is mapped independently, so one string matching several indexes
			// adds weight to each of them.
			int[] catIndexes = (isCategory ? catIndexesFromCategory(defCats, msc) : catIndexesFromTag(defCats, msc));
			if (catIndexes.length == 0) {
				logger.warn("Best MSC '{}' hasn't any matching category{}", msc, (isTreeStructure(defCats) ? " (observees)" : ""));
			} else {
				if (catIndexes.length > 1) {
					logger.trace("MSC '{}' has {} matching categories{}", msc, catIndexes.length, (isTreeStructure(defCats) ? " (observees)" : ""));
				} else {
					logger.trace("MSC '{}' has one matching category{}", msc, (isTreeStructure(defCats) ? " (observees)" : ""));
				}
				// The proposition's weight becomes the frequency in the (frequency + 1) / proba
				// formula used by addForCatIndexes.
				float frequency = (float)proposition.doubleWeight();
				float added = addForCatIndexes(res, catIndexes, frequency, pmViterbi);
				if (normalize) sum += added;
			}
		}
		// The sum stays zero when normalize is false or nothing was added, which leaves the values
		// unscaled. Example: a fresh vector given weights 6 and 3 has sum 9 and ends as 0.667 and
		// 0.333.
		if (sum != 0.0f) {
			// Normalisation (on totalise a 1)
			for (int i = 0; i < res.length; i++){
				res[i] /= sum;
			}
		}
		return res;
	}

	// Use only best morphosyntactic "tag" (MSC) of the token
	public static float[] convertBestMorphosyntax(float[] res, DefinitionCategories defCats, PMViterbi pmViterbi, Token.Morphosyntaxed token, boolean normalize, boolean isCategory) {
		float sum = 0.0f;
		if (res == null) {
			res = new float[defCats.getNbrCategories()];
		} else {
			if (normalize) for (float init : res) sum += init;
		}
		// Only the token's single best morphosyntax is mapped to categories.
		String msc = token.getMorphosyntax();
		int[] catIndexes = (isCategory ? catIndexesFromCategory(defCats, msc) : catIndexesFromTag(defCats, msc));
		if (catIndexes.length == 0) {
			logger.warn("Best MSC '{}' hasn't any matching category{}", msc, (isTreeStructure(defCats) ? " (observees)" : ""));
		} else {
			if (catIndexes.length > 1) {
				logger.trace("Best MSC '{}' has {} matching categories{}", msc, catIndexes.length, (isTreeStructure(defCats) ? " (observees)" : ""));
			} else {
				logger.trace("Best MSC '{}' has one matching category{}", msc, (isTreeStructure(defCats) ? " (observees)" : ""));
			}
			// Its frequency is looked up in the token's weighted list; if it is absent there the
			// frequency is 0, giving a weight of 1 / proba.
			WeightedObject<?> weightObj = WeightedObjects.searchObject(token.getMorphosyntaxWeights(), msc);
			float frequency = (weightObj == null ? 0.0f : (float)weightObj.doubleWeight());
			float added = addForCatIndexes(res, catIndexes, frequency, pmViterbi);
			if (normalize) sum += added;
		}
		if (sum != 0.0f) {
			// Normalisation (on totalise a 1)
			for (int i = 0; i < res.length; i++){
				res[i] /= sum;
			}
		}
		return res;
	}

	public static float[] convertPOStag(float[] res, DefinitionCategories defCats, PMViterbi pmViterbi, Token.POSTagged token, boolean normalize, boolean isCategory) {
		float sum = 0.0f;
		if (res == null) {
			res = new float[defCats.getNbrCategories()];
		} else {
			if (normalize) for (float init : res) sum += init;
		}
		String pos = token.getPOSTag();
		// The POS string is mapped like a morphosyntax string, as a category identifier or as a
		// tag.
		int[] catIndexes = (isCategory ? catIndexesFromCategory(defCats, pos) : catIndexesFromTag(defCats, pos));
		if (catIndexes.length == 0) {
			logger.warn("POS '{}' hasn't any category{}", pos, (isTreeStructure(defCats) ? " (observees)" : ""));
		} else {
			if (catIndexes.length > 1) {
				logger.trace("POS '{}' has {} categories{}", pos, catIndexes.length, (isTreeStructure(defCats) ? " (observees)" : ""));
			} else {
				logger.trace("POS '{}' has one category{}", pos, (isTreeStructure(defCats) ? " (observees)" : ""));
			}
			// A POS tag carries no weight, so each matched index receives 1 / proba.
			float frequency = 0.0f;
			float added = addForCatIndexes(res, catIndexes, frequency, pmViterbi);
			if (normalize) sum += added;
		}
		if (sum != 0.0f) {
			// Normalisation (on totalise a 1)
			for (int i = 0; i < res.length; i++){
				res[i] /= sum;
			}
		}
		return res;
	}

	// Adds (frequency + 1) / proba to each given category, returns the total added
	protected static float addForCatIndexes(float[] res, int[] catIndexes, float frequency, PMViterbi pmViterbi) {
		float sum = 0.0f;
		// Only read under OLD_FORMEROBS, where the first index's probability stands for all of
		// them; callers must pass a non-empty array, which the convert methods ensure.
		float proba0 = pmViterbi.getProbasPatronNonConditionnee(catIndexes[0]);
		if (OLD_FORMEROBS && proba0 == 0.0f) return sum;
		for (Integer catIndex : catIndexes) {
			float proba = pmViterbi.getProbasPatronNonConditionnee(catIndex);
			// Indexes whose unconditioned probability is zero are skipped, so no division by zero
			// reaches the vector. Example: frequency 0.5 with probabilities 0.25 and 0.5 adds 6
			// and 3 and returns 9.
			if ((!OLD_FORMEROBS) && proba == 0.0f) continue;
			float weight = (OLD_FORMEROBS ? (frequency + 1.0f) / proba0 : (frequency + 1.0f) / proba);
			res[catIndex] += weight;
			sum += weight;
		}
		return sum;
	}
}
