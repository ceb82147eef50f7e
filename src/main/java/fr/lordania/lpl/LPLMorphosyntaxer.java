/*
 * Sets up the legacy FormToMorphosyntaxProjection engine on first use, then attaches morphosyntax
 * data to tokens and copies the resulting weights back onto them. The engine field stays null
 * until init() completes, and associate() calls init() itself when needed. Each nested subclass
 * only fixes the oral flag, the data type and the fine option in its constructor; init() reads
 * these later to choose the engine type and the default files. The static helpers read or update
 * four data shapes, bare or wrapped in a TokenRealization: proposition list, count table,
 * MSObservation, and full information, which holds both a proposition list and a projection.
 */
package fr.lordania.lpl;

import fr.lordania.io.FilteredInputStream;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.tools.MarsaTagHome;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjectImpl;
import fr.lordania.tools.WeightedObjects;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSCategoryObs;
import lpl.tal.category.MSObservation;
import lpl.tal.morphosyntax.FormToMorphosyntaxProjection;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.patterns.CountTable;
import lpl.tal.tokenizer.TokenRealization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The old LPL morphosyntaxer: runs {@link FormToMorphosyntaxProjection} on the same data files as
 * {@link NeoMorphosyntaxer}, and holds the static helpers that read and fill the LPL morphosyntax
 * data of a {@link TokenRealization} (proposition list, count table, MSObservation or full
 * information). Indexes are those of the indexer passed in (GLOBAL_TREE level in practice).
 */
public class LPLMorphosyntaxer extends NeoMorphosyntaxer {

	static final Logger logger = LoggerFactory.getLogger(LPLMorphosyntaxer.class);

	/**
	 * The old engine; LPLPOSTagger reads its lexicon frequencies and non-conditional tables.
	 */
	protected FormToMorphosyntaxProjection morphosyntaxer;

	/**
	 * Returned whenever there is no readable data; it is a Collections.emptyList(), so callers
	 * must not add to it.
	 */
	public static final List<WeightedObject<String>> EMPTY_MORPHOSYNTAXES = Collections.emptyList();


	/**
	 * Oral variant producing FINE data read at fine level; these fields are set after super(true)
	 * and only take effect when init() runs, which happens later.
	 */
	public static final class LPLOralMorphosyntaxer extends LPLMorphosyntaxer {
		public LPLOralMorphosyntaxer () {
			super(true);
			this.dataType = LPLToken.DataType.FINE;
			this.morphosyntaxOptions.fine = true;
		}
	}

	/**
	 * Oral variant that keeps the engine's proposition lists as the token data.
	 */
	public static final class LPLOralPropositions extends LPLMorphosyntaxer {
		public LPLOralPropositions () {
			super(true);
			this.dataType = LPLToken.DataType.LIST_OF_PROPOSITIONS;
			this.morphosyntaxOptions.fine = true;
		}
	}

	/**
	 * Written-language variant that keeps proposition lists; fine makes a full information be read
	 * through its propositions.
	 */
	public static class Propositions extends LPLMorphosyntaxer {
		public Propositions () {
			super();
			this.dataType = LPLToken.DataType.LIST_OF_PROPOSITIONS;
			this.morphosyntaxOptions.fine = true;
		}
	}

	/**
	 * With this data type the engine still runs at type 1, and associate() converts each
	 * proposition list into a count table, which needs the categories indexer loaded by init().
	 */
	public static class MorphoCountTable extends LPLMorphosyntaxer {
		public MorphoCountTable () {
			super();
			this.dataType = LPLToken.DataType.COUNT_TABLE;
			this.morphosyntaxOptions.fine = false;
		}
	}

	/**
	 * Only this data type makes init() build the engine with lexicon type 2, so observations are
	 * created directly.
	 */
	public static class MorphoMSObservation extends LPLMorphosyntaxer {
		public MorphoMSObservation () {
			super();
			this.dataType = LPLToken.DataType.MS_OBSERVATION;
			this.morphosyntaxOptions.fine = false;
		}
	}


	/**
	 * Written (non-oral) resources are the defaults.
	 */
	public LPLMorphosyntaxer() {
		this(false);
	}

	public LPLMorphosyntaxer(boolean oral) {
		super(oral);
	}


	/**
	 * Same files and defaults as NeoMorphosyntaxer, in the order the old engine needs: categories,
	 * non-conditional pattern, lexicons, tokens definition, then the MSObservations. The engine
	 * keeps proposition lists (type 1) unless observations are asked for: MS_OBSERVATION uses its
	 * type 2, the FULL_* types its type 4; a COUNT_TABLE is converted from the propositions.
	 */
	@Override
	public void init() {
		logger.trace("[{}] START init() ...",this.getClass());
		LPL.traceMemory(logger);
		// Returns early once an engine exists, so init() runs fully only once. The field is
		// assigned only at the very end, so a failure partway leaves it null and the next call
		// starts over.
		if (morphosyntaxer != null) return;
		LPL.init();

		// Example: MS_OBSERVATION gives 2, a data type whose value is 4 gives 4, and COUNT_TABLE
		// or LIST_OF_PROPOSITIONS give 1.
		final int lexType = dataType == LPLToken.DataType.MS_OBSERVATION ? 2 : dataType.value == 4 ? 4 : 1;
		FormToMorphosyntaxProjection projection = new FormToMorphosyntaxProjection(lexType);

		// A default categories file is filled in only when the data type value is not 1. With
		// value 1 and no file set, no categories are loaded and the indexer options keep whatever
		// they already held.
		if (categoriesDefinitionFile == null && dataType.value != 1)
			setCategoriesDefinitionFile(MarsaTagHome.getMarsaTagHome(),oral?"resources/fr/postagger/lpl-oral.categoriesdefinitions.xml":"resources/fr/postagger/lpl.categoriesdefinitions.xml");
		if (categoriesDefinitionFile != null) {
			CategoriesDefinition categories_definition = new CategoriesDefinition();
			categories_definition.readCategoriesDefinition(categoriesDefinitionFile.getParentFile(),categoriesDefinitionFile.getName());
			projection.setCategoriesDefinition(categories_definition);
			// One GLOBAL_TREE indexer serves as both the tag-to-indexes map and the
			// index-to-category map, so the indexes written into count tables and observations are
			// read back the same way.
			LPLCategoriesDefinition.LevelIndexer levelIndexer = new LPLCategoriesDefinition.LevelIndexer(categories_definition,LPLCategoriesDefinition.IndexesLevel.GLOBAL_TREE);
			morphosyntaxOptions.tag2indexes = levelIndexer;
			morphosyntaxOptions.idx2cat = levelIndexer;
		}

		// The non-conditional pattern follows the same default rule as the categories file.
		if (viterbiModelFile == null && dataType.value != 1)
			setViterbiModelFile(MarsaTagHome.getMarsaTagHome(),oral?"resources/fr/postagger/lpl-oral.nonconditionals-viterbipatterns.txt":"resources/fr/postagger/lpl.viterbipatterns.txt");
		if (viterbiModelFile != null) {
			ViterbiPattern non_conditional_viterbi_pattern = ViterbiPatternsModel.loadNonConditionalViterbiPattern(viterbiModelFile.getParentFile(),viterbiModelFile.getName());
			projection.setNonConditionalViterbiPattern(non_conditional_viterbi_pattern);
			// These probabilities are the p_i that incrementIndexesInMSObservation divides counts
			// by.
			morphosyntaxOptions.index2proba = ViterbiPattern2IndexedProbabilities(non_conditional_viterbi_pattern);
		}

		// Default lexicons are added only when none were configured; the oral extra lexicon is
		// added after the main one.
		if (morphosyntaxLexicons == null || morphosyntaxLexicons.isEmpty()) {
			addMorphosyntaxLexicon(new File(MarsaTagHome.getMarsaTagHome(),"resources/fr/dictionaries/lpl.lexicon"),"UTF-8",LPL.MORPHOSYNTAXLEXICON_FILTERS_DEFAULT);
			if (oral) addMorphosyntaxLexicon(new File(MarsaTagHome.getMarsaTagHome(),"resources/fr/dictionaries/lpl-oral.lexicon-extra"),"UTF-8",LPL.ORAL_MORPHOSYNTAXLEXICON_FILTERS_EXTRA);
		}
		for (File morphosyntaxLexicon : morphosyntaxLexicons) {
			// A missing or unreadable lexicon is logged and skipped, as in NeoMorphosyntaxer.
			try {
				// Encoding and filters are looked up with the same File key used when the lexicon
				// was registered; a missing encoding falls back to UTF-8.
				String encoding = filesEncoding.get(morphosyntaxLexicon);
				projection.addLexicon(LPL.openFileReader(FilteredInputStream.filterInputStream(morphosyntaxLexicon,filesFilters.get(morphosyntaxLexicon)),
						Charset.forName(encoding == null ? "UTF-8" : encoding)),false);
			} catch (IOException e) {
				logger.error("Can't open morpholexical dictionnary {} : {}",morphosyntaxLexicon,e.getLocalizedMessage());
			}
		}

		// A tokens definition is always loaded, whatever the data type, because every token is
		// bound to a realization of it.
		if (tokensDefinitionFile == null)
			setTokensDefinitionFile(MarsaTagHome.getMarsaTagHome(),oral?"resources/fr/tokenizer/lpl-oral.tokensdefinitions.xml":"resources/fr/tokenizer/lpl.tokensdefinitions.xml");
		projection.loadXmlDefinition(tokensDefinitionFile.getParentFile(),tokensDefinitionFile.getName());
		// Runs after all lexicons have been added and the tokens definition has been loaded.
		projection.buildMainLexicon();

		// Observation objects are created only for lexicon types 2 and 4, the types that store
		// observations.
		if (lexType != 1) projection.createMSObservationObjects();
		morphosyntaxer = projection;
		logger.trace("[{}] END init()",this.getClass());
		LPL.traceMemory(logger);
	}


	@Override
	public List<Token> associateMorphosyntax(List<Token> tokens) {
		return associate(tokens,false);
	}

	@Override
	public List<Token> associateMorphosyntaxUsingContext(List<Token> tokens) {
		return associate(tokens,true);
	}

	/**
	 * Binds each token to a realization of the engine's tokens definition (an LPLToken is bound in
	 * place), lets the engine set the data of each realization (with the context of the whole list,
	 * or not), and gives any other token the resulting weights and class, so that it keeps what
	 * else it carries.
	 */
	protected List<Token> associate(List<Token> tokens, boolean useContext) {
		// A null or empty list is returned as it is, without loading the engine.
		if (tokens == null || tokens.isEmpty()) return tokens;
		// In lazy mode, a list whose tokens all already carry morphosyntax is returned untouched,
		// again without loading the engine.
		if (lazy && Tokens.allHadMorphosyntax(tokens)) return tokens;
		if (morphosyntaxer == null) init();

		// One copy of the options is made per call and shared by every token binding and every
		// data conversion in this call.
		final LPLToken.MorphosyntaxOptions tokensMorphosyntaxOptions = morphosyntaxOptions.copy();
		// kept[i] marks a token whose existing morphosyntax is kept in lazy mode; the engine is
		// not run for it and its weights are not cleared.
		final boolean[] kept = new boolean[tokens.size()];
		// Realizations are added in token order, one for each token, so index i refers to the same
		// token in both lists.
		final Vector<TokenRealization> realizations = new Vector<TokenRealization>(tokens.size());
		for (int i=0; i<tokens.size(); i++) {
			final Token token = tokens.get(i);
			kept[i] = lazy && Tokens.hasMorphosyntax(token);
			if (token instanceof LPLToken) {
				final LPLToken lpltoken = LPLToken.toLPLToken(token,morphosyntaxer,null,tokensMorphosyntaxOptions,null);
				if (!kept[i]) lpltoken.clearMorphosyntaxWeights();
				realizations.add(lpltoken.getTokenRealization());
			}
			else realizations.add(LPLToken.toTokenRealization(token,morphosyntaxer,null,tokensMorphosyntaxOptions,null));
		}
		for (int i=0; i<realizations.size(); i++) {
			if (kept[i]) continue;
			// The context variant receives the whole vector and a position, so neighbouring
			// realizations can take part in the result.
			if (useContext) morphosyntaxer.associateMSInformationUsingContextInformation(realizations,i);
			else morphosyntaxer.associateMSObservation(realizations.get(i));
			final TokenRealization realization = realizations.get(i);
			// Converts only data that exists and is not already of the requested type, for example
			// a proposition list turned into a count table.
			if (realization.getData() != null && !dataType.accept(realization))
				LPLToken.convertDataType(realization,dataType,tokensMorphosyntaxOptions);

			final Token token = tokens.get(i);
			// An LPLToken wraps its realization, so the engine has already updated it in place.
			if (token instanceof LPLToken) continue;
			if (token instanceof Token.ClassIdentified) ((Token.ClassIdentified)token).setClassId(realization.getId(morphosyntaxer));
			// Old weights are cleared before the new ones are added, so running the method again
			// does not add them twice.
			if (token instanceof Token.Morphosyntaxed) ((Token.Morphosyntaxed)token).clearMorphosyntaxWeights();
			final List<WeightedObject<String>> weights = getMorphosyntaxWeights(realization,tokensMorphosyntaxOptions.idx2cat,tokensMorphosyntaxOptions.fine);
			// With no weights, the token is left cleared and is not replaced in the list.
			if (weights.isEmpty()) continue;
			final Token.Morphosyntaxed mtoken = Tokens.toMorphosyntaxed(token);
			for (WeightedObject<String> wo : weights) {
				// Integer weights come from frequencies and counts; double weights come from
				// observations.
				if (wo.weight() instanceof Integer) mtoken.addMorphosyntax(wo.object(),wo.intWeight());
				else mtoken.addMorphosyntax(wo.object(),wo.doubleWeight());
			}
			// toMorphosyntaxed may return a different object, which then replaces the token; this
			// needs a list that supports set().
			if (mtoken != token) tokens.set(i,(Token)mtoken);
		}
		return tokens;
	}


	// ------------------------------------------------------------------------------------------
	// Static helpers on the LPL morphosyntax data (bare, or the data of a TokenRealization)
	// ------------------------------------------------------------------------------------------

	protected static Object dataOf(Object msinfos) {
		// Lets every helper accept either a TokenRealization or its bare data.
		return (msinfos instanceof TokenRealization) ? ((TokenRealization)msinfos).getData() : msinfos;
	}

	/**
	 * A full information is read through its propositions when fine (or without projection),
	 * else through its projection.
	 */
	public static boolean hasMorphosyntax(Object msinfos, boolean fine) {
		Object data = dataOf(msinfos);
		if (data instanceof FullMorphosyntacticInformation) {
			final FullMorphosyntacticInformation fmsi = (FullMorphosyntacticInformation)data;
			data = (fine || fmsi.projected_information == null) ? fmsi.propositions : fmsi.projected_information;
		}
		if (data instanceof MorphosyntacticPropositionList) return ((MorphosyntacticPropositionList)data).getListSize() > 0;
		if (data instanceof MSObservation) return ((MSObservation)data).getListSize() > 0;
		if (data instanceof CountTable) return !((CountTable)data).isEmpty();
		return false;
	}

	/**
	 * The entry at bestIdx when it is a position of the weights list, else the heaviest one.
	 */
	public static String getMorphosyntax(Object msinfos, LPL.IndexedCategories<String> idx2cat, boolean fine, int bestIdx) {
		final List<WeightedObject<String>> weights = getMorphosyntaxWeights(msinfos,idx2cat,fine);
		if (weights.isEmpty()) return null;
		// A bestIdx that is negative or past the end falls back to the heaviest entry. Example:
		// bestIdx 2 with two weights uses the maximum.
		final WeightedObject<? extends String> best = (bestIdx >= 0 && bestIdx < weights.size()) ? weights.get(bestIdx) : WeightedObjects.searchMax(weights,null);
		return best == null ? null : best.object();
	}

	public static List<WeightedObject<String>> getMorphosyntaxWeights(Object msinfos, LPL.IndexedCategories<String> idx2cat, boolean fine) {
		Object data = dataOf(msinfos);
		if (data instanceof FullMorphosyntacticInformation) {
			final FullMorphosyntacticInformation fmsi = (FullMorphosyntacticInformation)data;
			data = (fine || fmsi.projected_information == null) ? fmsi.propositions : fmsi.projected_information;
		}
		if (data instanceof MorphosyntacticPropositionList) return toMorphosyntaxes((MorphosyntacticPropositionList)data);
		if (data instanceof CountTable) return weightedCategoriesFromCountTable((CountTable)data,idx2cat);
		if (data instanceof MSObservation) return weightedCategoriesFromMSObservation((MSObservation)data,idx2cat);
		return EMPTY_MORPHOSYNTAXES;
	}

	public static void cleanLPLMorphosyntaxes(Object msinfos) {
		// Bare data is left alone; only a realization has its data reference dropped.
		if (msinfos instanceof TokenRealization) ((TokenRealization)msinfos).setData(null);
	}

	public static List<WeightedObject<String>> toMorphosyntaxes(MorphosyntacticPropositionList mpl) {
		if (mpl == null) return EMPTY_MORPHOSYNTAXES;
		final List<WeightedObject<String>> res = new ArrayList<WeightedObject<String>>(mpl.getListSize());
		// Each proposition becomes its category string, weighted by its integer frequency.
		for (int i=0; i<mpl.getListSize(); i++) res.add(new WeightedObjectImpl<String>(mpl.getMSC(i),mpl.getFrequency(i)));
		return res;
	}

	protected static void checkIndexer(Object indexer) {
		if (indexer == null) throw new IllegalArgumentException("Undefined categories indexer needed to convert LPL morphosyntactic informations");
	}

	public static List<WeightedObject<String>> weightedCategoriesFromCountTable(CountTable ct, LPL.IndexedCategories<String> idx2cat) {
		checkIndexer(idx2cat);
		final List<WeightedObject<String>> res = new ArrayList<WeightedObject<String>>(ct.size());
		// Each table entry is read as a pair, entry[0] being the category index and entry[1] its
		// count.
		for (int[] entry : ct) res.add(new WeightedObjectImpl<String>(idx2cat.index2category(entry[0]),entry[1]));
		return res;
	}

	/**
	 * Each probability is scaled by the number of occurrences, so the weights read as counts.
	 */
	public static List<WeightedObject<String>> weightedCategoriesFromMSObservation(MSObservation mso, LPL.IndexedCategories<String> idx2cat) {
		checkIndexer(idx2cat);
		// Example: a probability of 0.25 with 8 occurrences gives 2.0; with 0 occurrences, the
		// floor of 1 gives 0.25.
		final int occurrences = Math.max(1,mso.number_of_occurrences);
		final List<WeightedObject<String>> res = new ArrayList<WeightedObject<String>>(mso.getListSize());
		for (MSCategoryObs msco : mso.mscategories_obs) res.add(new WeightedObjectImpl<String>(idx2cat.index2category(msco.index),(double)msco.proba*occurrences));
		return res;
	}

	public static void addMorphosyntacticPropositionList(Token.Morphosyntaxed mtoken, MorphosyntacticPropositionList mpl) {
		for (int i=0; i<mpl.getListSize(); i++) mtoken.addMorphosyntax(mpl.getMSC(i),mpl.getFrequency(i));
	}

	public static void addCountTableCategories(Token.Morphosyntaxed mtoken, CountTable ct, LPL.IndexedCategories<String> idx2cat) {
		for (WeightedObject<String> wo : weightedCategoriesFromCountTable(ct,idx2cat)) mtoken.addMorphosyntax(wo.object(),wo.intWeight());
	}

	public static void addMSObservationCategories(Token.Morphosyntaxed mtoken, MSObservation mso, LPL.IndexedCategories<String> idx2cat) {
		for (WeightedObject<String> wo : weightedCategoriesFromMSObservation(mso,idx2cat)) mtoken.addMorphosyntax(wo.object(),wo.doubleWeight());
	}

	public static void incrementInMorphosyntacticPropositionList(MorphosyntacticPropositionList mpl, String msc, int frequency) {
		mpl.incrementEntry(msc,frequency);
	}

	protected static int[] categoryIndexes(String category, LPL.IndexedCategories<String> idx2cat) {
		checkIndexer(idx2cat);
		final int index = idx2cat.category2index(category);
		// An unknown category yields no index, so the increment callers leave the data unchanged.
		return index < 0 ? new int[0] : new int[] {index};
	}

	protected static int[] tagIndexes(String tag, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly) {
		checkIndexer(tag2idx);
		// Either every category that contains the tag, or only the first one.
		if (!useFirstOnly) return tag2idx.tag2catIndexes(tag);
		final int index = tag2idx.tag2catIndex(tag);
		return index < 0 ? new int[0] : new int[] {index};
	}

	protected static CountTable incrementIndexesInCountTable(CountTable ct, int[] indexes, int frequency, Object indexer) {
		// A new table is sized by indexMax() when the indexer is an IndexedCategories; any other
		// indexer gets a table built with the no-argument constructor.
		if (ct == null) ct = (indexer instanceof LPL.IndexedCategories) ? new CountTable(((LPL.IndexedCategories<?>)indexer).indexMax()) : new CountTable();
		for (int index : indexes) ct.incrementEntry(index,frequency);
		return ct;
	}

	public static CountTable incrementCategoryInCountTable(CountTable ct, String category, int frequency, LPL.IndexedCategories<String> idx2cat) {
		return incrementIndexesInCountTable(ct,categoryIndexes(category,idx2cat),frequency,idx2cat);
	}

	public static CountTable incrementTagInCountTable(CountTable ct, String tag, int frequency, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly) {
		return incrementIndexesInCountTable(ct,tagIndexes(tag,tag2idx,useFirstOnly),frequency,tag2idx);
	}

	public static CountTable incrementCategoriesInCountTable(CountTable ct, MorphosyntacticPropositionList mpl, LPL.IndexedCategories<String> idx2cat) {
		// Creates the table up front, so a null table with an empty list still returns an empty
		// table rather than null.
		if (ct == null) ct = incrementIndexesInCountTable(null,new int[0],0,idx2cat);
		for (int i=0; i<mpl.getListSize(); i++) incrementCategoryInCountTable(ct,mpl.getMSC(i),mpl.getFrequency(i),idx2cat);
		return ct;
	}

	public static CountTable incrementTagsInCountTable(CountTable ct, MorphosyntacticPropositionList mpl, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly) {
		// Same up-front creation as above, for tags.
		if (ct == null) ct = incrementIndexesInCountTable(null,new int[0],0,tag2idx);
		for (int i=0; i<mpl.getListSize(); i++) incrementTagInCountTable(ct,mpl.getMSC(i),mpl.getFrequency(i),tag2idx,useFirstOnly);
		return ct;
	}

	/**
	 * Adds frequency to each index, in place, so that the result equals
	 * {@link MSObservation#formsObservation(CountTable, ViterbiPattern, boolean)} on the summed
	 * counts: proba_i = ((c_i+a)/p_i) / sum_j((c_j+a)/p_j), a = 1 when plusOne, p_i the
	 * non-conditional probability of index i (1 when unknown or zero), number_of_occurrences = sum
	 * of the counts (1 when it is 0). The counts are recovered from the current probabilities.
	 */
	protected static MSObservation incrementIndexesInMSObservation(MSObservation mso, int[] indexes, int frequency, String msc,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		if (mso == null) mso = new MSObservation();
		final Vector<MSCategoryObs> obs = mso.mscategories_obs;
		final double a = plusOne ? 1d : 0d;
		final int n = obs.size();
		double[] counts = new double[n];
		if (n > 0) {
			double norm = 0d;
			for (MSCategoryObs msco : obs) norm += msco.proba*probability(index2proba,msco.index);
			// Because proba_i is proportional to (c_i+a)/p_i, each proba_i*p_i is proportional to
			// c_i+a, and those sum to number_of_occurrences+a*n. Example with all p=1, a=1, probas
			// 0.6 and 0.4, 3 occurrences: scale=5, so the counts are 2 and 1.
			final double scale = norm > 0d ? (mso.number_of_occurrences+a*n)/norm : 0d;
			for (int i=0; i<n; i++) {
				double c = obs.get(i).proba*probability(index2proba,obs.get(i).index)*scale-a;
				// Float probabilities only approximate whole counts; a value within a relative
				// 1e-4 of an integer is snapped to it, so counts do not drift over repeated
				// increments.
				counts[i] = Math.abs(c-Math.rint(c)) <= 1e-4*Math.max(1d,Math.abs(c)) ? Math.rint(c) : c; // float rounding of integer counts
			}
		}
		final List<Double> countList = new ArrayList<Double>(n+indexes.length);
		for (double c : counts) countList.add(c);
		for (int index : indexes) {
			int pos = 0;
			while (pos < obs.size() && obs.get(pos).index < index) pos++;
			if (pos < obs.size() && obs.get(pos).index == index)
				countList.set(pos,countList.get(pos)+frequency);
			else {
				// The new entry starts with probability 0 because every probability is recomputed
				// below; countList gets an entry at the same position so both lists stay aligned.
				obs.insertElementAt(new MSCategoryObs(index,0f,features == null ? null : features.buildFeaturesObs(msc)),pos);
				countList.add(pos,(double)frequency);
			}
		}
		double total = 0d, occurrences = 0d;
		for (int i=0; i<obs.size(); i++) {
			total += (countList.get(i)+a)/probability(index2proba,obs.get(i).index);
			occurrences += countList.get(i);
		}
		// Continuing the example: adding 2 to the second index gives counts 2 and 3, total=3+4=7,
		// probas 3/7 and 4/7, and 5 occurrences. A total of 0 makes the probabilities uniform.
		for (int i=0; i<obs.size(); i++)
			obs.get(i).proba = total > 0d ? (float)(((countList.get(i)+a)/probability(index2proba,obs.get(i).index))/total) : 1f/obs.size();
		mso.number_of_occurrences = (int)Math.round(occurrences);
		if (mso.number_of_occurrences == 0) mso.number_of_occurrences = 1;
		return mso;
	}

	protected static double probability(LPL.IndexedProbabilities index2proba, int index) {
		final double p = index2proba == null ? 0d : index2proba.probability(index);
		// A missing table or a non-positive probability counts as 1, which keeps the divisions
		// above away from zero.
		return p > 0d ? p : 1d;
	}

	public static MSObservation incrementCategoryInMSObservation(MSObservation mso, String category, int frequency, LPL.IndexedCategories<String> idx2cat,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		return incrementIndexesInMSObservation(mso,categoryIndexes(category,idx2cat),frequency,category,index2proba,plusOne,features);
	}

	public static MSObservation incrementTagInMSObservation(MSObservation mso, String tag, int frequency, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		return incrementIndexesInMSObservation(mso,tagIndexes(tag,tag2idx,useFirstOnly),frequency,tag,index2proba,plusOne,features);
	}

	public static MSObservation incrementCategoriesInMSObservation(MSObservation mso, List<WeightedObject<String>> categories, LPL.IndexedCategories<String> idx2cat,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		if (mso == null) mso = new MSObservation();
		// Each weighted category is applied in turn to the same observation, which is created when
		// null.
		for (WeightedObject<String> wo : categories) incrementCategoryInMSObservation(mso,wo.object(),wo.intWeight(),idx2cat,index2proba,plusOne,features);
		return mso;
	}

	public static MSObservation incrementTagsInMSObservation(MSObservation mso, List<WeightedObject<String>> tags, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		if (mso == null) mso = new MSObservation();
		for (WeightedObject<String> wo : tags) incrementTagInMSObservation(mso,wo.object(),wo.intWeight(),tag2idx,useFirstOnly,index2proba,plusOne,features);
		return mso;
	}

	/**
	 * A one-category observation of weight w, merged into mso (a new object) when there is one.
	 */
	protected static MSObservation mergeIndexesInMSObservation(MSObservation mso, int[] indexes, double weight) {
		final MSObservation single = new MSObservation();
		// The weight is split equally among the indexes, so two indexes get 0.5 each; the cast to
		// int truncates a fractional weight.
		for (int index : indexes) single.mscategories_obs.add(new MSCategoryObs(index,1f/indexes.length,null));
		single.number_of_occurrences = (int)weight;
		// With no index, mso comes back unchanged, or an empty observation is returned when mso is
		// null.
		if (indexes.length == 0) return mso == null ? single : mso;
		return mso == null ? single : mso.mergeObservation(single,(int)weight);
	}

	public static MSObservation mergeCategoryInMSObservation(MSObservation mso, String category, double weight, LPL.IndexedCategories<String> idx2cat) {
		return mergeIndexesInMSObservation(mso,categoryIndexes(category,idx2cat),weight);
	}

	public static MSObservation mergeTagInMSObservation(MSObservation mso, String tag, double weight, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly) {
		return mergeIndexesInMSObservation(mso,tagIndexes(tag,tag2idx,useFirstOnly),weight);
	}

	/**
	 * Increments a category in the data, in place: a proposition list stores it as is, a count
	 * table or an observation by its index, a full information in both parts.
	 */
	public static Object incrementCategory(Object msinfos, String category, int frequency, LPL.IndexedCategories<String> idx2cat,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		Object data = dataOf(msinfos);
		if (data instanceof FullMorphosyntacticInformation) {
			final FullMorphosyntacticInformation fmsi = (FullMorphosyntacticInformation)data;
			// For a full information, the proposition part takes the category string and the
			// projected part is updated by its own type; with no projection, only the propositions
			// change.
			if (fmsi.propositions != null) fmsi.propositions.incrementEntry(category,frequency);
			data = fmsi.projected_information;
		}
		if (data instanceof MorphosyntacticPropositionList) ((MorphosyntacticPropositionList)data).incrementEntry(category,frequency);
		else if (data instanceof CountTable) incrementCategoryInCountTable((CountTable)data,category,frequency,idx2cat);
		else if (data instanceof MSObservation) incrementCategoryInMSObservation((MSObservation)data,category,frequency,idx2cat,index2proba,plusOne,features);
		// Returns the argument that was passed in (wrapper or bare data), which has been updated
		// in place.
		return msinfos;
	}

	public static Object incrementTag(Object msinfos, String tag, int frequency, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		Object data = dataOf(msinfos);
		if (data instanceof FullMorphosyntacticInformation) {
			final FullMorphosyntacticInformation fmsi = (FullMorphosyntacticInformation)data;
			// Same split as incrementCategory, using the tag string for the propositions.
			if (fmsi.propositions != null) fmsi.propositions.incrementEntry(tag,frequency);
			data = fmsi.projected_information;
		}
		if (data instanceof MorphosyntacticPropositionList) ((MorphosyntacticPropositionList)data).incrementEntry(tag,frequency);
		else if (data instanceof CountTable) incrementTagInCountTable((CountTable)data,tag,frequency,tag2idx,useFirstOnly);
		else if (data instanceof MSObservation) incrementTagInMSObservation((MSObservation)data,tag,frequency,tag2idx,useFirstOnly,index2proba,plusOne,features);
		// Returns the argument that was passed in, updated in place like incrementCategory.
		return msinfos;
	}

	public static void incrementCategories(TokenRealization token, List<WeightedObject<String>> categories, LPL.IndexedCategories<String> idx2cat,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		// Applies each weight to the realization's data as an integer frequency, one category at a
		// time.
		for (WeightedObject<String> wo : categories) incrementCategory(token,wo.object(),wo.intWeight(),idx2cat,index2proba,plusOne,features);
	}

	public static void incrementTags(TokenRealization token, List<WeightedObject<String>> tags, LPL.IndexedReducedCategories tag2idx, boolean useFirstOnly,
			LPL.IndexedProbabilities index2proba, boolean plusOne, NeoMorphosyntaxer.FeaturesObsBuilder<String> features) {
		// Applies each tag weight to the realization's data in turn, as incrementTag does for a
		// single tag.
		for (WeightedObject<String> wo : tags) incrementTag(token,wo.object(),wo.intWeight(),tag2idx,useFirstOnly,index2proba,plusOne,features);
	}
}
