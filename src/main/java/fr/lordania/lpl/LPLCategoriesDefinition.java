/*
 * Wraps a CategoriesDefinition to convert between category ids, tags and integer indexes at three
 * levels (flat, tree, global tree), and to test tags against each category's id_regex. The static
 * methods take the definition as an argument; the instance methods and LevelIndexer bind one
 * definition, and LevelIndexer also binds one level, then delegate to those statics. The
 * conversions and increments on LPL morphosyntax containers (CountTable, MSObservation,
 * MorphosyntacticPropositionList, FullMorphosyntacticInformation, each possibly wrapped in a
 * TokenRealization) pick a branch by runtime type and hand the work to LPLMorphosyntaxer, together
 * with a LevelIndexer. As a MorphosyntaxFilter it narrows a token's weighted tags to those
 * matching its POS category.
 */
package fr.lordania.lpl;

import fr.lordania.lpl.LPL.IndexedCategories;
import fr.lordania.lpl.LPL.IndexedProbabilities;
import fr.lordania.lpl.LPL.IndexedReducedCategories;
import fr.lordania.lpl.LPL.ReducedCategories;
import fr.lordania.lpl.NeoMorphosyntaxer.FeaturesObsBuilder;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.token.Tokens.MorphosyntaxFilter;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjects;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Pattern;

import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.CategoriesDefinition.CategoryDescription;
import lpl.tal.category.MSObservation;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList.Proposition;
import lpl.tal.patterns.CountTable;
import lpl.tal.tokenizer.TokenRealization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LPLCategoriesDefinition
	implements ReducedCategories<String>, MorphosyntaxFilter
{
	final static Logger logger = LoggerFactory.getLogger(LPLCategoriesDefinition.class);
	
	/**
	 * Definition that every instance method and every LevelIndexer built by getLevelIndexer reads
	 * from; it is set once by a constructor.
	 */
	protected final CategoriesDefinition catsDef;
	
	/**
	 * Chooses which index space an int refers to: FLAT is the plain category position, while TREE
	 * and GLOBAL_TREE are translated through the definition's tree index methods, and each level
	 * has its own bound given by indexMax.
	 */
	public static enum IndexesLevel
	{
		FLAT,
		TREE,
		GLOBAL_TREE;
	}
	
	
	/**
	 * Starts with an empty definition, which loadCategoriesDefinitionFile is expected to fill
	 * before any lookup.
	 */
	public LPLCategoriesDefinition()
	{
		catsDef = new CategoriesDefinition();
	}
	
	public LPLCategoriesDefinition(final CategoriesDefinition catsDef)
	{
		this.catsDef = catsDef;
	}
	
	
	/**
	 * The definition reader takes a directory and a file name separately, so the file is split
	 * into its parent directory and its name.
	 */
	public void loadCategoriesDefinitionFile (final File file)
	{
		catsDef.readCategoriesDefinition( file.getParentFile(), file.getName() );
	}
	
	/**
	 * Builds an instance and loads the given file into it in one step.
	 */
	public static LPLCategoriesDefinition fromCategoriesDefinitionFile (final File file)
	{
		final LPLCategoriesDefinition lplCatsDef = new LPLCategoriesDefinition();
		lplCatsDef.loadCategoriesDefinitionFile( file );
		return lplCatsDef;
	}
	
	
	public static boolean isTreeStructure (final CategoriesDefinition catsDef)
	{
		return catsDef.hasTreeStructure();
	}
	
	/**
	 * Unlike the static variant, a null definition yields false here instead of failing.
	 */
	public boolean isTreeStructure ()
	{
		return (catsDef == null) ? false : catsDef.hasTreeStructure();
	}
	
	
	/**
	 * Maps a category id to its index at the requested level. TREE goes through the global tree
	 * index and converts it, and any negative global tree index is returned as -2 without
	 * conversion; FLAT and GLOBAL_TREE return the definition's result as is, including negative
	 * values.
	 */
	public static int category2index (final CategoriesDefinition catsDef, final String category, final IndexesLevel indexesLevel)
	{
		switch (indexesLevel)
		{
			case GLOBAL_TREE:
				return catsDef.computeGlobalTreeIndexFromId(category);
				
			case TREE:
			{
				final int globalTreeIndex = catsDef.computeGlobalTreeIndexFromId(category);
				return (globalTreeIndex < 0) ? -2 : catsDef.getTreeIndexFromGlobalTreeIndex(globalTreeIndex);
			}
			
			default:
				return catsDef.computeIndexFromId(category);
		}
	}
	
	
	/**
	 * Validates an index for the level and returns the matching flat category index. Negative
	 * values and values at or above the level's count (the same bound indexMax returns) throw
	 * IllegalArgumentException. For FLAT the index comes back unchanged, so with 10 categories
	 * index 9 returns 9 and index 10 throws.
	 */
	public static int checkCategoryIndex (final CategoriesDefinition catsDef, final int index, final IndexesLevel indexesLevel)
	{
		if (index < 0)
			throw new IllegalArgumentException("CategoriesDefinition don't allow negative categorie "+((indexesLevel == IndexesLevel.TREE) ? "tree " : (indexesLevel == IndexesLevel.GLOBAL_TREE) ? "global tree " : "")+"index : "+index);
		
		switch (indexesLevel)
		{
			case GLOBAL_TREE:
				if (index >= catsDef.number_of_global_tree_categories)
					throw new IllegalArgumentException("This CategoriesDefinition has only "+catsDef.number_of_categories+" categories and "+catsDef.number_of_groups+" groups, => "+catsDef.number_of_global_tree_categories+" global tree index, bad global tree index : "+index);
				return catsDef.getIndexFromGlobalTreeIndex(index);
				
			case TREE:
				if (index >= catsDef.number_of_tree_categories)
					throw new IllegalArgumentException("This CategoriesDefinition has only "+catsDef.number_of_categories+" categories => "+catsDef.number_of_tree_categories+" tree index, bad tree index : "+index);
				return catsDef.getIndexFromTreeIndex(index);	
			
			default:
				if (index >= catsDef.number_of_categories)
					throw new IllegalArgumentException("This CategoriesDefinition has only "+catsDef.number_of_categories+" categories, bad index : "+index);
				return index;
		}
	}
	
	
	/**
	 * The result of checkCategoryIndex is discarded here; the call only rejects out-of-range
	 * indexes before the id is read at the requested level.
	 */
	public static String index2category (final CategoriesDefinition catsDef, final int index, final IndexesLevel indexesLevel)
	{
		checkCategoryIndex(catsDef, index, indexesLevel);
		
		switch (indexesLevel)
		{
			case GLOBAL_TREE:
				return catsDef.getIdFromGlobalTreeIndex(index);				
			case TREE:
				return catsDef.getIdFromTreeIndex(index);				
			default:
				return catsDef.getId(index);
		}
	}
	
	
	/**
	 * Exclusive upper bound of the indexes accepted by checkCategoryIndex at the given level.
	 */
	public static int indexMax (final CategoriesDefinition catsDef, final IndexesLevel indexesLevel)
	{
		switch (indexesLevel)
		{
			case GLOBAL_TREE:
				return catsDef.number_of_global_tree_categories;				
			case TREE:
				return catsDef.number_of_tree_categories;				
			default:
				return catsDef.number_of_categories;
		}
	}
	
	
	/**
	 * Binds a definition and a level so the level-taking static methods can be used through the
	 * IndexedCategories and IndexedReducedCategories interfaces; each method forwards to the
	 * static of the same name.
	 */
	public static class LevelIndexer implements IndexedCategories<String>, IndexedReducedCategories
	{
		final CategoriesDefinition catsDef;
		final IndexesLevel indexesLevel;
		
		public LevelIndexer (final CategoriesDefinition catsDef, final IndexesLevel indexesLevel)
		{
			this.catsDef = catsDef;
			this.indexesLevel = indexesLevel;
		}

		@Override
		public int category2index(String category)
		{
			return LPLCategoriesDefinition.category2index(catsDef, category, indexesLevel);
		}

		@Override
		public String index2category(int index)
		{
			return LPLCategoriesDefinition.index2category(catsDef, index, indexesLevel);
		}

		@Override
		public int tag2catIndex(String tag)
		{
			return LPLCategoriesDefinition.tag2catIndex(catsDef, tag, indexesLevel);
		}

		@Override
		public int[] tag2catIndexes(String tag)
		{
			return LPLCategoriesDefinition.tag2catIndexes(catsDef, tag, indexesLevel);
		}

		@Override
		public int indexMax()
		{
			return LPLCategoriesDefinition.indexMax(catsDef, indexesLevel);
		}
	}
	
	
	/**
	 * Map from level to indexer, created on the first call to getLevelIndexer.
	 */
	protected EnumMap<IndexesLevel,LevelIndexer> levelIndexers;
	
	/**
	 * A null level is treated as FLAT. The indexer found in levelIndexers for that level is
	 * returned, otherwise a new one bound to catsDef.
	 */
	public LevelIndexer getLevelIndexer (final IndexesLevel indexesLevel)
	{
		if (levelIndexers == null) levelIndexers = new EnumMap<IndexesLevel,LevelIndexer>(IndexesLevel.class);
		final IndexesLevel iLevel = (indexesLevel == null) ? IndexesLevel.FLAT : indexesLevel; 
		LevelIndexer levelIndexer = levelIndexers.get(iLevel);
		if (levelIndexer == null) levelIndexer = new LevelIndexer(catsDef, iLevel);
		return levelIndexer;
	}
	
	/**
	 * Same object as getLevelIndexer, viewed through the IndexedCategories interface.
	 */
	public IndexedCategories<String> getIndexedCategories (final IndexesLevel indexesLevel)
	{
		return getLevelIndexer(indexesLevel);
	}
	
	/**
	 * Same object as getLevelIndexer, viewed through the IndexedReducedCategories interface.
	 */
	public IndexedReducedCategories getIndexedReducedCategories (final IndexesLevel indexesLevel)
	{
		return getLevelIndexer(indexesLevel);
	}
	
	
	/**
	 * Same shape as category2index, but the lookup goes by tag representation instead of by
	 * category id; at TREE level a negative global tree index again becomes -2.
	 */
	public static int tag2catIndex (final CategoriesDefinition catsDef, final String tag, final IndexesLevel indexesLevel)
	{
		switch (indexesLevel)
		{
			case GLOBAL_TREE:
				return catsDef.computeGlobalTreeIndexFromRepresentation(tag);
				
			case TREE:
			{
				final int globalTreeIndex = catsDef.computeGlobalTreeIndexFromRepresentation(tag);
				return (globalTreeIndex < 0) ? -2 : catsDef.getTreeIndexFromGlobalTreeIndex(globalTreeIndex);
			}
			
			default:
				return catsDef.computeIndex(tag);
		}
	}
	
	/**
	 * Flat lookup only; a negative index gives null instead of an id.
	 */
	public static String tag2category (final CategoriesDefinition catsDef, final String tag)
	{
		final int catIndex = tag2catIndex(catsDef, tag, IndexesLevel.FLAT);
		return (catIndex < 0) ? null : catsDef.getId(catIndex);
	}
	
	@Override
	public String tag2category (final String tag)
	{
		return tag2category(catsDef, tag);
	}
	
	
	/**
	 * Collects every category whose id_regex fully matches the tag, in category order, so a tag
	 * may yield several indexes or an empty array. The flat positions are then rewritten for the
	 * level: GLOBAL_TREE asks the definition with node 2 and group 0, TREE computes 3*index +
	 * (node-1), so flat category 4 becomes 13, and FLAT keeps them unchanged.
	 */
	public static int[] tag2catIndexes(final CategoriesDefinition catsDef, final String tag, final IndexesLevel indexesLevel)
	{
		final List<Integer> indexes = new ArrayList<Integer>();
		for (int i=0;i<catsDef.number_of_categories;i++)
		{
			final CategoryDescription catDesc = catsDef.get(i);
			if (tag.matches(catDesc.id_regex)) indexes.add(i);
		}
		int i;
		int[] res = new int[indexes.size()];
		final byte node;
		final int group;
		switch (indexesLevel)
		{
			case GLOBAL_TREE:
				node = 2;
				group = 0;
				i = 0;
				for (final Integer index:indexes) res[i++] = catsDef.getGlobalTreeIndex(index, node, group);
				break;
				
			case TREE:
				node = 2;
				i = 0;
				for (final Integer index:indexes) res[i++] = 3*index + (node-1);
				break;
				
			default:
				i = 0;
				for (final Integer index:indexes) res[i++] = index;
				break;
		}
		return res;
	}
	
	/**
	 * Same full-match scan as tag2catIndexes, returning the matching descriptions in category
	 * order.
	 */
	public static List<CategoryDescription> tag2CategoryDescription(final CategoriesDefinition catsDef, final String tag)
	{
		final List<CategoryDescription> desc = new ArrayList<CategoryDescription>();
		for (int i=0;i<catsDef.number_of_categories;i++)
		{
			final CategoryDescription catDesc = catsDef.get(i);
			if (tag.matches(catDesc.id_regex)) desc.add( catDesc );
		}
		return desc;
	}

	/**
	 * Ids of all categories whose regex matches the tag, in the same order as
	 * tag2CategoryDescription.
	 */
	public static String[] tag2categories(final CategoriesDefinition catsDef, final String tag)
	{
		final List<CategoryDescription> catDescs = tag2CategoryDescription(catsDef, tag);
		String[] res = new String[catDescs.size()];
		int i=0;
		for (final CategoryDescription catDesc: catDescs) res[i++] = catDesc.id;
		return res;
	}
	
	@Override
	public String[] tag2categories(final String tag)
	{
		return tag2categories(catsDef,tag);
	}

	
	/**
	 * A negative index is a non-match and returns false, while an index too large for the level
	 * throws from checkCategoryIndex. The tag must match the category's id_regex in full, because
	 * String.matches anchors both ends.
	 */
	public static boolean categoryMatch (final CategoriesDefinition catsDef, final int index, final String tag, final IndexesLevel indexesLevel)
	{
		if (index < 0)
			return false;
		
		final int catIndex = checkCategoryIndex(catsDef, index, indexesLevel);		
		return tag.matches(catsDef.get(catIndex).id_regex);
	}
	
	
	/**
	 * Looks up the category id at FLAT level first; if that lookup gives a negative index the
	 * result is false.
	 */
	public static boolean categoryMatch (final CategoriesDefinition catsDef, final String category, final String tag)
	{
		return categoryMatch(catsDef, category2index(catsDef, category, IndexesLevel.FLAT), tag, IndexesLevel.FLAT);
	}
	
	public boolean categoryMatch (final String category, final String tag)
	{
		return categoryMatch(catsDef, category2index(catsDef, category, IndexesLevel.FLAT), tag, IndexesLevel.FLAT);
	}

	
	/**
	 * Leaves the list untouched when it is null or empty, or when the token has no POS tag.
	 * Otherwise it keeps, in order, the weighted tags that match the category named by the POS
	 * tag. If that POS tag has a negative flat index, every entry fails categoryMatch and an empty
	 * list comes back.
	 */
	@Override
	public List<WeightedObject<String>> getFilteredMorphosyntaxWeights(Token token)
	{
		List<WeightedObject<String>> msis = Tokens.getMorphosyntaxWeights(token);
		if (msis != null && !msis.isEmpty())
		{
			final String pos = Tokens.getPOSTag(token);
			if (pos != null)
			{
				final List<WeightedObject<String>> filteredMSIs = new ArrayList<WeightedObject<String>>();
				
				for (final WeightedObject<String> msi:msis)
				{
					if (categoryMatch(pos, msi.object()))
						filteredMSIs.add(msi);
				}
				
				msis = filteredMSIs;
			}
		}
		return msis;
	}
	
	
	/**
	 * Returns an empty list for a negative index but throws for an index too large for the level.
	 * The category regex is compiled once and applied to every tag with a full match, keeping the
	 * input order.
	 */
	public static List<String> categoryMatches (final CategoriesDefinition catsDef, final int index, final Iterable<String> tags, final IndexesLevel indexesLevel)
	{
		final List<String> matches = new ArrayList<String>();
		if (index < 0) return matches;
		
		final int catIndex = checkCategoryIndex(catsDef, index, indexesLevel);
		final Pattern p = Pattern.compile(catsDef.get(catIndex).id_regex);
		
		for (final String tag:tags)
			if (p.matcher(tag).matches())
				matches.add(tag);
		
		return matches;
	}
	
	
	public List<String> categoryMatches (final int index, final Iterable<String> tags, final IndexesLevel indexesLevel)
	{
		return categoryMatches(catsDef, index, tags, indexesLevel);
	}
	
	
	/**
	 * Tests the proposition's msc string with the same rules as categoryMatch.
	 */
	public static boolean categoryMatchProposition (final CategoriesDefinition catsDef, final int index, final Proposition proposition, final IndexesLevel indexesLevel)
	{
		return categoryMatch(catsDef, index, proposition.msc, indexesLevel);
	}
	

	/**
	 * Same filtering as categoryMatches, applied to each proposition's msc and returning the
	 * propositions themselves.
	 */
	public static List<Proposition> categoryMatchPropositions (final CategoriesDefinition catsDef, final int index, final Iterable<Proposition> propositions, final IndexesLevel indexesLevel)
	{
		final List<Proposition> matches = new ArrayList<Proposition>();
		if (index < 0) return matches;
		
		final int catIndex = checkCategoryIndex(catsDef, index, indexesLevel);
		final Pattern p = Pattern.compile(catsDef.get(catIndex).id_regex);
		
		for (final Proposition proposition:propositions)
			if (p.matcher(proposition.msc).matches())
				matches.add(proposition);
		
		return matches;
	}
	
	/**
	 * Filters the proposition list's list_of_propositions.
	 */
	public static List<Proposition> categoryMatchPropositions (final CategoriesDefinition catsDef, final int index, final MorphosyntacticPropositionList propositions, final IndexesLevel indexesLevel)
	{
		return categoryMatchPropositions(catsDef, index, propositions.list_of_propositions, indexesLevel);
	}

	
	/**
	 * Keeps the weighted entries whose object fully matches the category regex, preserving order
	 * and the caller's element type T; a negative index gives an empty list.
	 */
	public static <T extends WeightedObject<String>> List<T> categoryMatchWeightedTags (final CategoriesDefinition catsDef, final int index, final List<T> propositions, final IndexesLevel indexesLevel)
	{
		final List<T> matches = new ArrayList<T>();
		if (index < 0) return matches;
		
		final int catIndex = checkCategoryIndex(catsDef, index, indexesLevel);
		final Pattern p = Pattern.compile(catsDef.get(catIndex).id_regex);
		
		for (final T proposition:propositions)
			if (p.matcher(proposition.object()).matches())
				matches.add(proposition);
		
		return matches;

	}

	
	/**
	 * Filters the token's weighted tags to the category, then returns the object of the entry
	 * chosen by WeightedObjects.searchMax, or null when that returns null.
	 */
	public static String categoryBestMorphosyntax (final CategoriesDefinition catsDef, final int index, final Token.Morphosyntaxed token, final IndexesLevel indexesLevel)
	{
		final WeightedObject<? extends String> best = WeightedObjects.searchMax(categoryMatchWeightedTags(catsDef, index, token.getMorphosyntaxWeights(), indexesLevel), null);
		return (best == null) ? null : best.object();
	}

	
	/**
	 * Level of the indexers used for every CountTable conversion and increment in this class.
	 */
	public static final IndexesLevel COUNTTABLE_INDEXLEVEL = IndexesLevel.GLOBAL_TREE;
	
	/**
	 * Builds a new indexer on each call; nothing is kept between calls.
	 */
	public static IndexedCategories<String> countTableIndexedCategories (final CategoriesDefinition catdefs)
	{
		return new LevelIndexer(catdefs, COUNTTABLE_INDEXLEVEL);
	}
	
	public static IndexedReducedCategories countTableIndexedReducedCategories (final CategoriesDefinition catdefs)
	{
		return new LevelIndexer(catdefs, COUNTTABLE_INDEXLEVEL);
	}
	
	
	/**
	 * Requires a definition and reads the table through global tree indexes.
	 */
	public static List<WeightedObject<String>> weightedCategoriesFromCountTable (final CountTable ct, final CategoriesDefinition catdefs)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert CountTable into categories informations");
		return LPLMorphosyntaxer.weightedCategoriesFromCountTable(ct, countTableIndexedCategories(catdefs));
	}
	
	/**
	 * Same conversion, but the caller chooses the level of the indexes stored in the table.
	 */
	public static List<WeightedObject<String>> weightedCategoriesFromCountTable (final CountTable ct, final CategoriesDefinition catdefs, final IndexesLevel indexesLevel)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert CountTable into categories informations");
		return LPLMorphosyntaxer.weightedCategoriesFromCountTable(ct, new LevelIndexer(catdefs, indexesLevel));
	}
	
	
	/**
	 * Adds the categories read from the table to the token's weights, using global tree indexes.
	 */
	public static void addCountTableCategories (final Token.Morphosyntaxed mstoken, final CountTable ct, final CategoriesDefinition catdefs)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert CountTable into categories informations");
		LPLMorphosyntaxer.addCountTableCategories(mstoken, ct, countTableIndexedCategories(catdefs));
	}
	
	
	/**
	 * Records the frequency for a category id, resolved through the global tree indexer.
	 */
	public static void incrementCategoryInCountTable (final CountTable ct, final String category, final int frequency, final CategoriesDefinition catdefs)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert CountTable into categories informations");
		LPLMorphosyntaxer.incrementCategoryInCountTable(ct, category, frequency, countTableIndexedCategories(catdefs));
	}
	
	
	/**
	 * Records the frequency for a tag; useFirstOnly is passed through to LPLMorphosyntaxer along
	 * with the reduced-category indexer, which resolves tags.
	 */
	public static void incrementTagInCountTable (final CountTable ct, final String morphosyntax, final int frequency, final CategoriesDefinition catdefs, final boolean useFirstOnly)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert CountTable into categories informations");
		LPLMorphosyntaxer.incrementTagInCountTable(ct, morphosyntax, frequency, countTableIndexedReducedCategories(catdefs), useFirstOnly);
	}
	
	
	/**
	 * Level of the indexers used for every MSObservation conversion and increment in this class;
	 * it is the same as the CountTable level.
	 */
	public static final IndexesLevel MSOBSERVATION_INDEXLEVEL = IndexesLevel.GLOBAL_TREE;
	
	public static IndexedCategories<String> msObservationIndexedCategories (final CategoriesDefinition catdefs)
	{
		return new LevelIndexer(catdefs, MSOBSERVATION_INDEXLEVEL);
	}
	
	public static IndexedReducedCategories msObservationIndexedReducedCategories (final CategoriesDefinition catdefs)
	{
		return new LevelIndexer(catdefs, MSOBSERVATION_INDEXLEVEL);
	}	
	
	
	/**
	 * Requires a definition and reads the observation through global tree indexes.
	 */
	public static List<WeightedObject<String>> weightedCategoriesFromMSObservation (final MSObservation mso, final CategoriesDefinition catdefs)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert MSObservation into morphosyntactic informations");
		return LPLMorphosyntaxer.weightedCategoriesFromMSObservation(mso, msObservationIndexedCategories(catdefs));
	}
	
	
	public static void addMSObservationCategories (final Token.Morphosyntaxed mstoken, final MSObservation mso, final CategoriesDefinition catdefs)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert MSObservation into morphosyntactic informations");
		LPLMorphosyntaxer.addMSObservationCategories(mstoken, mso, msObservationIndexedCategories(catdefs));
	}
	
	
	/**
	 * Returns whatever LPLMorphosyntaxer returns for the merged observation, so callers should use
	 * that result.
	 */
	public static MSObservation mergeCategoryInMSObservation (final MSObservation mso, final String category, final double weight, final CategoriesDefinition catdefs)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert MSObservation into morphosyntactic informations");
		return LPLMorphosyntaxer.mergeCategoryInMSObservation(mso, category, weight, msObservationIndexedCategories(catdefs));
	}
	
	
	public static MSObservation mergeTagInMSObservation (final MSObservation mso, final String morphosyntax, final double weight, final CategoriesDefinition catdefs, final boolean useFirstOnly)
	{
		if (catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert MSObservation into morphosyntactic informations");
		return LPLMorphosyntaxer.mergeTagInMSObservation(mso, morphosyntax, weight, msObservationIndexedReducedCategories(catdefs), useFirstOnly);
	}	
	
	
	/**
	 * This variant and the tag variant below do not check the definition for null before building
	 * the indexer.
	 */
	public static <T> MSObservation incrementCategoryInMSObservation (final MSObservation mso, final String category, final int frequency, final CategoriesDefinition catdefs, final IndexedProbabilities index2proba, final boolean frequencyPlusOne, final FeaturesObsBuilder<String> cat2FeaturesObs)
	{
		return LPLMorphosyntaxer.incrementCategoryInMSObservation(mso, category, frequency, msObservationIndexedCategories(catdefs), index2proba, frequencyPlusOne, cat2FeaturesObs);
	}
	
	
	/**
	 * Tag form of the increment above; the indexer resolves tags and useFirstOnly is passed
	 * through.
	 */
	public static <T> MSObservation incrementTagInMSObservation (final MSObservation mso, final String morphosyntax, final int frequency, final CategoriesDefinition catdefs, final boolean useFirstOnly, final IndexedProbabilities index2proba, final boolean frequencyPlusOne, final FeaturesObsBuilder<String> tag2FeaturesObs)
	{
		return LPLMorphosyntaxer.incrementTagInMSObservation(mso, morphosyntax, frequency, msObservationIndexedReducedCategories(catdefs), useFirstOnly, index2proba, frequencyPlusOne, tag2FeaturesObs);
	}
	
	
	/**
	 * Conversion vers une liste de morphosyntaxes pondérées
	 * @param fmsi une donnée à convertir
	 * @param catdefs la définition des catégories, nécessaire si fine est faux
	 * @param fine utilise les propositions détaillées plutôt que l'information projetée
	 * @return la liste pondérée résultante
	 */
	public static List<WeightedObject<String>> toMorphosyntaxes (final FullMorphosyntacticInformation fmsi, final CategoriesDefinition catdefs, final boolean fine)
	{
		// The fine path uses only the detailed propositions and needs no definition; the projected
		// path needs one and reads MSObservation or CountTable data, giving the empty list for any
		// other type or for null.
		if (fine)
			return LPLMorphosyntaxer.toMorphosyntaxes(fmsi.propositions);
			
		else
		{
			if (catdefs == null)
				throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert FullMorphosyntacticInformation into categories informations");
			
			final Object synthMSI = fmsi.projected_information;
			if (synthMSI instanceof MSObservation)
				return LPLMorphosyntaxer.weightedCategoriesFromMSObservation((MSObservation)synthMSI, msObservationIndexedCategories(catdefs));
			
			else if (synthMSI instanceof CountTable)
				return LPLMorphosyntaxer.weightedCategoriesFromCountTable((CountTable)synthMSI, countTableIndexedCategories(catdefs));
				
			else
				return LPLMorphosyntaxer.EMPTY_MORPHOSYNTAXES;
		}

	}	
	
	
	/**
	 * Mirrors toMorphosyntaxes but adds to the token; projected information of another type, or
	 * null, adds nothing.
	 */
	public static void addFullMorphosyntacticInformation (final Token.Morphosyntaxed mstoken, final FullMorphosyntacticInformation fmsi, final CategoriesDefinition catdefs, final boolean fine)
	{
		if (fine)
			LPLMorphosyntaxer.addMorphosyntacticPropositionList(mstoken, fmsi.propositions);
			
		else
		{
			if (catdefs == null)
				throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert FullMorphosyntacticInformation into categories informations");
			
			final Object synthMSI = fmsi.projected_information;
			if (synthMSI instanceof MSObservation)
				LPLMorphosyntaxer.addMSObservationCategories(mstoken, (MSObservation)synthMSI, msObservationIndexedCategories(catdefs));
			
			else if (synthMSI instanceof CountTable)
				LPLMorphosyntaxer.addCountTableCategories(mstoken, (CountTable)synthMSI, countTableIndexedCategories(catdefs));
		}
	}	
	
	
	/**
	 * The proposition list is always incremented first. A null definition throws only when
	 * projected information exists, and by then the propositions have already been changed; a null
	 * projection skips the second step.
	 */
	public static void incrementCategoryInFullMorphosyntacticInformation (final FullMorphosyntacticInformation fmsi, final String category, final int frequency, final CategoriesDefinition catdefs, final IndexedProbabilities index2proba, final boolean frequencyPlusOne, final FeaturesObsBuilder<String> cat2FeaturesObs)
	{
		LPLMorphosyntaxer.incrementInMorphosyntacticPropositionList(fmsi.propositions, category, frequency);
			
		// Increments global synthetic information if possible
		final Object synthMSI = fmsi.projected_information;
		if (synthMSI != null && catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert FullMorphosyntacticInformation into categories informations");
				
		if (synthMSI instanceof MSObservation)
			LPLMorphosyntaxer.incrementCategoryInMSObservation((MSObservation)synthMSI, category, frequency, msObservationIndexedCategories(catdefs), index2proba, frequencyPlusOne, cat2FeaturesObs);
					
		else if (synthMSI instanceof CountTable)
			LPLMorphosyntaxer.incrementCategoryInCountTable((CountTable)synthMSI, category, frequency, countTableIndexedCategories(catdefs));
	}
	
	
	/**
	 * Tag form of the method above, with the same order: propositions first, then the check, then
	 * the projected MSObservation or CountTable.
	 */
	public static void incrementTagInFullMorphosyntacticInformation (final FullMorphosyntacticInformation fmsi, final String morphosyntax, final int frequency, final CategoriesDefinition catdefs, final boolean useFirstOnly, final IndexedProbabilities index2proba, final boolean frequencyPlusOne, final FeaturesObsBuilder<String> tag2FeaturesObs)
	{
		LPLMorphosyntaxer.incrementInMorphosyntacticPropositionList(fmsi.propositions, morphosyntax, frequency);
			
		// Increments global synthetic information if possible
		final Object synthMSI = fmsi.projected_information;
		if (synthMSI != null && catdefs == null)
			throw new IllegalArgumentException("Undefined CategoriesDefinition needed to convert FullMorphosyntacticInformation into categories informations");
				
		if (synthMSI instanceof MSObservation)
			LPLMorphosyntaxer.incrementTagInMSObservation((MSObservation)synthMSI, morphosyntax, frequency, msObservationIndexedReducedCategories(catdefs), useFirstOnly, index2proba, frequencyPlusOne, tag2FeaturesObs);
					
		else if (synthMSI instanceof CountTable)
			LPLMorphosyntaxer.incrementTagInCountTable((CountTable)synthMSI, morphosyntax, frequency, countTableIndexedReducedCategories(catdefs), useFirstOnly);
	}
	
	
	/**
	 * Null input gives the empty list. A TokenRealization is unwrapped to its data, which is then
	 * converted by runtime type, with FullMorphosyntacticInformation following the fine flag;
	 * unknown types give the empty list.
	 */
	public static List<WeightedObject<String>> fromLPLMorphosyntaxes (final Object msinfos, final CategoriesDefinition catdefs, final boolean fine)
	{
		if (msinfos == null)
			return LPLMorphosyntaxer.EMPTY_MORPHOSYNTAXES;

		final Object data = (msinfos instanceof TokenRealization) ? ((TokenRealization)msinfos).getData() : msinfos;
		
		if (data instanceof MorphosyntacticPropositionList)
			return LPLMorphosyntaxer.toMorphosyntaxes((MorphosyntacticPropositionList)data);
		
		else if (data instanceof CountTable)
			return LPLMorphosyntaxer.weightedCategoriesFromCountTable((CountTable)data, countTableIndexedCategories(catdefs));
		
		else if (data instanceof MSObservation)
			return LPLMorphosyntaxer.weightedCategoriesFromMSObservation((MSObservation)data, msObservationIndexedCategories(catdefs));
			
		else if (data instanceof FullMorphosyntacticInformation)
			return LPLCategoriesDefinition.toMorphosyntaxes((FullMorphosyntacticInformation)data, catdefs, fine);
		
		else
			return LPLMorphosyntaxer.EMPTY_MORPHOSYNTAXES;
	}
	
	
	/**
	 * The clear happens before the null check, so clear=true with null input still empties the
	 * token's weights. Data is unwrapped and dispatched like fromLPLMorphosyntaxes, and unknown
	 * types add nothing.
	 */
	public static void addLPLMorphosyntaxes (final Token.Morphosyntaxed mstoken, final Object msinfos, final CategoriesDefinition catdefs, final boolean fine, final boolean clear)
	{
		if (clear)
			mstoken.clearMorphosyntaxWeights();
		
		if (msinfos == null)
			return;
		
		final Object data = (msinfos instanceof TokenRealization) ? ((TokenRealization)msinfos).getData() : msinfos;
		
		if (data instanceof MorphosyntacticPropositionList)
			LPLMorphosyntaxer.addMorphosyntacticPropositionList(mstoken, (MorphosyntacticPropositionList)data);
		
		else if (data instanceof CountTable)
			LPLMorphosyntaxer.addCountTableCategories(mstoken, (CountTable)data, countTableIndexedCategories(catdefs));
		
		else if (data instanceof MSObservation)
			LPLMorphosyntaxer.addMSObservationCategories(mstoken, (MSObservation)data, msObservationIndexedCategories(catdefs));
			
		else if (data instanceof FullMorphosyntacticInformation)
			LPLCategoriesDefinition.addFullMorphosyntacticInformation(mstoken, (FullMorphosyntacticInformation)data, catdefs, fine);
	}
	
	
	/**
	 * Indexer at GLOBAL_TREE, used by the generic incrementCategory.
	 */
	public static IndexedCategories<String> globalIndexedCategories (final CategoriesDefinition catdefs)
	{
		return new LevelIndexer(catdefs, IndexesLevel.GLOBAL_TREE);
	}
	
	/**
	 * Indexer at GLOBAL_TREE, used by the generic incrementTag.
	 */
	public static IndexedReducedCategories globalIndexedReducedCategories (final CategoriesDefinition catdefs)
	{
		return new LevelIndexer(catdefs, IndexesLevel.GLOBAL_TREE);
	}	
	
	
	/**
	 * Générique :
	 * 
	 * fait l'incrémentation d'un tag (morphosyntax pour certains objets LPL) pour divers format, dont notamment les FullMorphosyntacticInformation, MorphosyntacticPropositionList et CountTable si l'index est compatible, MSObservation, n'importe quel
	 * type de TokenRealization ayant un de ces types LPL en interne.
	 * 
	 */
	public static Object incrementTag (final Object msinfos, final String morphosyntax, final int frequency, final CategoriesDefinition catdefs, final boolean useFirstOnly, final IndexedProbabilities index2proba, final boolean frequencyPlusOne, final FeaturesObsBuilder<String> tag2FeaturesObs)
	{
		// Null input returns null.
		if (msinfos == null)
			return null;
		
		// Unwraps a TokenRealization; the changes apply to its data, but the original argument is
		// what gets returned.
		final Object data = (msinfos instanceof TokenRealization) ? ((TokenRealization)msinfos).getData() : msinfos;
		
		if (data instanceof MorphosyntacticPropositionList)
			LPLMorphosyntaxer.incrementInMorphosyntacticPropositionList((MorphosyntacticPropositionList)data, morphosyntax, frequency);
			
		else
		{
			// Increments global synthetic information if possible
			if (catdefs == null)
				throw new IllegalArgumentException("Undefined CategoriesDefinition needed to increment morphosyntax into "+data.getClass().getName());			
			// All non-proposition types go to LPLMorphosyntaxer.incrementTag with global tree
			// indexes; the definition is required only on this branch.
			LPLMorphosyntaxer.incrementTag(data, morphosyntax, frequency, globalIndexedReducedCategories(catdefs), useFirstOnly, index2proba, frequencyPlusOne, tag2FeaturesObs);		
		}
		
		return msinfos;
	}


	/**
	 * Générique :
	 * 
	 * fait l'incrémentation d'une catégorie morphosyntax pour divers format, dont notamment les FullMorphosyntacticInformation, MorphosyntacticPropositionList et CountTable si l'index est compatible, MSObservation, n'importe quel
	 * type de TokenRealization ayant un de ces types LPL en interne.
	 * 
	 */
	public static Object incrementCategory (final Object msinfos, final String category, final int frequency, final CategoriesDefinition catdefs, final IndexedProbabilities index2proba, final boolean frequencyPlusOne, final FeaturesObsBuilder<String> tag2FeaturesObs)
	{
		// Null input returns null.
		if (msinfos == null)
			return null;
		
		// Same unwrapping as incrementTag; the method returns the argument it was given, not the
		// unwrapped data.
		final Object data = (msinfos instanceof TokenRealization) ? ((TokenRealization)msinfos).getData() : msinfos;
		
		if (data instanceof MorphosyntacticPropositionList)
			LPLMorphosyntaxer.incrementInMorphosyntacticPropositionList((MorphosyntacticPropositionList)data, category, frequency);
			
		else
		{
			// Increments global synthetic information if possible
			if (catdefs == null)
				throw new IllegalArgumentException("Undefined CategoriesDefinition needed to increment morphosyntax into "+data.getClass().getName());
			// Non-proposition data goes to LPLMorphosyntaxer.incrementCategory with global tree
			// indexes, after the definition null check.
			LPLMorphosyntaxer.incrementCategory(data, category, frequency, globalIndexedCategories(catdefs), index2proba, frequencyPlusOne, tag2FeaturesObs);		
		}
		
		return msinfos;
	}
	

	/**
	 * Create a Token2PMViterbi
	 */
	public OldPMViterbi.Token2PMViterbi createOldToken2PMViterbi(OldPMViterbi oldPMViterbi, final OldPMViterbi.Token2PMViterbi.TokenInfo tokenInfo, final boolean isCategory, final boolean useFirstMacth, final IndexesLevel indexesLevel)
	{
		// The single indexer is passed twice, once for each of the two indexer parameters of the
		// Token2PMViterbi constructor.
		final LevelIndexer levelIndexer = getLevelIndexer(indexesLevel);
		return new OldPMViterbi.Token2PMViterbi(oldPMViterbi, tokenInfo, isCategory, levelIndexer, levelIndexer, useFirstMacth);
	}

	/**
	 * Shortcut that passes useFirstMacth as true and the FLAT level.
	 */
	public OldPMViterbi.Token2PMViterbi createOldToken2PMViterbi(OldPMViterbi oldPMViterbi, final OldPMViterbi.Token2PMViterbi.TokenInfo tokenInfo, final boolean isCategory)
	{
		return createOldToken2PMViterbi(oldPMViterbi, tokenInfo, isCategory, true, IndexesLevel.FLAT);
	}	
	
}
