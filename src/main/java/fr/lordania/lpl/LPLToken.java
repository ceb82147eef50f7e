/*
 * Wraps an LPL library TokenRealization so that it can be used through the toolkit's Token
 * interfaces for text, offsets, class id, morphosyntax, POS tag and chunks. Class ids are turned
 * into the realization's token description index, and back, through a TokensDefinition.
 * Morphosyntax reads and writes go through LPLMorphosyntaxer, driven by a MorphosyntaxOptions
 * bundle that is created lazily and may be shared between tokens. The instance keeps a cached
 * weight list and a pinned best index, and drops both when the options or the data change. Static
 * helpers build TokenRealizations from any Token and convert a realization's data among the
 * DataType representations.
 */
package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.tools.Offset;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSCategoryObs;
import lpl.tal.category.MSObservation;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.patterns.CountTable;
import lpl.tal.tokenizer.TokenDescription;
import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.TokensDefinition;

/** LPL Token is a token from LPL library implementing LPL Toolkit API.
 *
 */
public class LPLToken implements Token, Offset, Token.ClassIdentified, Token.Morphosyntaxed, Token.POSTagged, Token.Chunked {

    /**
     * The wrapped realization never changes for this instance, but its data and description index
     * are changed in place by the class id setters, addMorphosyntax, clearMorphosyntaxWeights and
     * the conversion helpers.
     */
    protected final TokenRealization object;
    /**
     * May be null; then hasClassId is true only for the reserved negative indexes, and setClassId
     * ignores any id other than the five reserved names.
     */
    protected TokensDefinition tokensdef;

    /**
     * Returned by getClassId in place of an exception when the realization cannot produce its id.
     */
    public static final String NO_CLASS_ID = "NO_CLASS_ID";

    /** LPL data class type enumeration corresponding to classes of the field <code>data</code> of
     * <code>TokenRealization</code> class.
     *
     */

    public static enum DataType {
        /** Morphosyntactic information stored in a list of proposition
         *
         */
        LIST_OF_PROPOSITIONS(1, MorphosyntacticPropositionList.class),
        /** Morphosyntactic information stored in a count table
         *
         */
        COUNT_TABLE(2, CountTable.class),
        /** Morphosyntactic information stored in a morphosyntactic category observation
         *
         */
        MS_OBSERVATION(3, MSObservation.class),
        /**
         * Morphosyntactic information stored in a complete morphosyntactic structure
         */
        FULL_MORPHOSYNTACTIC_INFORMATION(4, FullMorphosyntacticInformation.class),
        /** Morphosyntactic information stored in a full morphosyntactic structure with a count table
         * projection
         *
         */
        FULL_WITH_COUNT_TABLE(4, FullMorphosyntacticInformation.class),
        /** Morphosyntactic information stored in a full morphosyntactic structure with a vectorial
         * projection
         */
        FULL_WITH_MS_OBSERVATION(4, FullMorphosyntacticInformation.class),
        /** The same as <code>LIST_OF_PROPOSITIONS</code> but accepts also a
         * <code>FullMorphosyntacticInformation</code>.
         *
         */
        FINE(1, MorphosyntacticPropositionList.class);

        /** Integer value associated to the type
         *
         */
        public final int value;
        /** Java class corresponding to the type
         *
         */
        public final Class<? extends Object> className;

        /**
         * Codes are shared: the three FULL_* constants all carry 4 and
         * FullMorphosyntacticInformation, and FINE carries the same pair as LIST_OF_PROPOSITIONS,
         * so neither field identifies a constant and newInstance and accept test the constant
         * itself.
         */
        private DataType(int value, Class<? extends Object> className) {
            this.value = value;
            this.className = className;
        }

        /** Creates a new data object of the corresponding type
         *
         * @return the data object, or null if it cannot be instantiated
         */

        public Object newInstance() {
            Object res;
            try {
                // Uses the reflective no-argument constructor; only the two checked reflection
                // exceptions become null, and anything else thrown propagates to the caller.
                res = className.newInstance();
            } catch (java.lang.InstantiationException ex) {
                return null;
            } catch (java.lang.IllegalAccessException ex) {
                return null;
            }
            // A fresh full structure gets an empty projection of the matching kind, so accept for
            // the same constant holds on the new object; FULL_MORPHOSYNTACTIC_INFORMATION and FINE
            // leave the object as the constructor made it.
            if (this == FULL_WITH_COUNT_TABLE)
                ((FullMorphosyntacticInformation)res).projected_information = new CountTable();
            else if (this == FULL_WITH_MS_OBSERVATION)
                ((FullMorphosyntacticInformation)res).projected_information = new MSObservation();
            return res;
        }

        /**
         * Tells whether msinfos already has this representation, so callers such as
         * toTokenRealization can skip a conversion; null input or null data never matches.
         */
        public boolean accept(Object msinfos) {
            if (msinfos == null) {
                return false;
            }
            // A TokenRealization is judged by its data payload; any other object is judged as the
            // payload itself.
            Object data = msinfos instanceof TokenRealization ? ((TokenRealization)msinfos).getData() : msinfos;
            if (data == null) {
                return false;
            }
            switch (this) {
                case FULL_WITH_COUNT_TABLE:
                    return data instanceof FullMorphosyntacticInformation &&
                           ((FullMorphosyntacticInformation)data).projected_information instanceof CountTable;
                case FULL_WITH_MS_OBSERVATION:
                    return data instanceof FullMorphosyntacticInformation &&
                           ((FullMorphosyntacticInformation)data).projected_information instanceof MSObservation;
                // FINE ignores the projection entirely: a bare proposition list matches, and so
                // does a full structure whenever its propositions are present.
                case FINE:
                    return data instanceof MorphosyntacticPropositionList ||
                           data instanceof FullMorphosyntacticInformation && ((FullMorphosyntacticInformation)data).propositions != null;
                case LIST_OF_PROPOSITIONS:
                case COUNT_TABLE:
                case MS_OBSERVATION:
                case FULL_MORPHOSYNTACTIC_INFORMATION:
                    // isInstance also accepts subclasses, so for these four constants the match is
                    // by class only, with no check on the content.
                    return this.className.isInstance(data);
            }
            // Every constant is handled above; this return is only there because Java does not
            // treat an enum switch as exhaustive.
            return false;
        }
    }

    /**
     * Bundles the lookups and flags passed on to LPLMorphosyntaxer. tagAreCategories chooses
     * whether incoming strings are treated as categories, through idx2cat, or as tags, through
     * tag2indexes. minimalNumberOfOccurence is the floor used when observation probabilities are
     * scaled back into counts.
     */
    public static final class MorphosyntaxOptions {
        public LPL.IndexedReducedCategories tag2indexes;
        public boolean tagUseFirstIndexOnly = false;
        public boolean tagAreCategories = false;
        public boolean fine = true;
        public LPL.IndexedCategories<String> idx2cat;
        public LPL.IndexedProbabilities index2proba;
        public boolean frequencyPlusOne = true;
        public LPLMorphosyntaxer.FeaturesObsBuilder<String> tag2FeaturesObs;
        /**
         * With the default, an observation seen 10 times with probability 0.25 becomes the count
         * (int)(1000 * 0.25) = 250.
         */
        public int minimalNumberOfOccurence = 1000;
        /**
         * The copy is shallow: indexers, probabilities and the features builder stay shared, and
         * only the primitive flags and the count become independent.
         */
        public MorphosyntaxOptions copy () {
            MorphosyntaxOptions copy = new MorphosyntaxOptions();
            copy.tag2indexes = tag2indexes;
            copy.tagUseFirstIndexOnly = tagUseFirstIndexOnly;
            copy.tagAreCategories = tagAreCategories;
            copy.fine = fine;
            copy.idx2cat = idx2cat;
            copy.index2proba = index2proba;
            copy.frequencyPlusOne = frequencyPlusOne;
            copy.tag2FeaturesObs = tag2FeaturesObs;
            copy.minimalNumberOfOccurence = minimalNumberOfOccurence;
            return copy;
        }
    }
    /**
     * Null until getMorphosyntaxOptions creates a default. The same instance can be held by
     * several tokens through the copying constructor or toLPLToken, so a setter that writes a
     * field here changes it for all of them.
     */
    protected MorphosyntaxOptions morphosyntaxOptions;

    /**
     * Kept apart from the morphosyntax weights; null means no tag has been set.
     */
    protected String POSTag = null;

    public LPLToken(TokenRealization token, TokensDefinition tokens_definition) {
        object = token;
        tokensdef = tokens_definition;
    }

    public LPLToken(TokenRealization token, TokensDefinition tokens_definition, MorphosyntaxOptions morphosyntaxOptions) {
        object = token;
        tokensdef = tokens_definition;
        this.morphosyntaxOptions = morphosyntaxOptions;
    }

    /**
     * Shares, rather than copies, the other token's definition and options; a null source leaves
     * both null, and the options are then created lazily on first use.
     */
    public LPLToken(TokenRealization token, LPLToken options) {
        object = token;
        if (options != null) {
            tokensdef = options.tokensdef;
            morphosyntaxOptions = options.morphosyntaxOptions;
        }
    }

    public TokenRealization getTokenRealization() {
        return object;
    }

    public String string() {
        return string(object);
    }

    /**
     * The static forms work on a bare realization, so callers can use them without wrapping it.
     */
    public static String string(TokenRealization token) {
        return token.getValue();
    }

    public int getStartOffset() {
        return getStartOffset(object);
    }

    public static int getStartOffset(TokenRealization token) {
        return token.getStartingPosition();
    }

    public int getEndOffset() {
        return getEndOffset(object);
    }

    /**
     * The end is start plus text length, so it points just past the last character: a token "chat"
     * starting at 10 ends at 14.
     */
    public static int getEndOffset(TokenRealization token) {
        return token.getStartingPosition() + token.getValue().length();
    }

    public TokensDefinition getTokensDefinition() {
        return tokensdef;
    }

    public void setTokensDefinition(TokensDefinition tokensdef) {
        this.tokensdef = tokensdef;
    }

    public boolean hasClassId() {
        return hasClassId(object, tokensdef);
    }

    public String getClassId() {
        return getClassId(object, tokensdef);
    }

    public void setClassId(String classId) {
        setClassId(classId, object, tokensdef);
    }

    /**
     * The reserved negative indexes have an id even without a definition; every other index counts
     * as identified only when a definition is at hand, and the index range is not checked here.
     */
    public static boolean hasClassId(TokenRealization token, TokensDefinition tokens_definition) {
        switch (token.token_description_index) {
        // special indexes: null_text, lexicon, proper_noun, not_in_the_lexicon, Unknown
        case -6:
        case -4:
        case -3:
        case -2:
        case -1:
            return true;
        default:
            return tokens_definition != null;
        }
    }

    public static String getClassId(TokenRealization token, TokensDefinition tokens_definition) {
        try {
            // Any exception from getId, whatever the cause, is turned into NO_CLASS_ID rather than
            // propagated.
            return token.getId(tokens_definition);
        }
        catch (Exception ex) {
            return LPLToken.NO_CLASS_ID;
        }
    }

    public static void setClassId(String classId, TokenRealization token, TokensDefinition tokens_definition) {
        // The five reserved names map to fixed negative indexes without consulting the definition;
        // these are the same indexes that hasClassId accepts on its own.
        if ("Unknown".equals(classId)) {
            token.setTokenDescriptionIndex(-1);
        }
        else if ("null_text".equals(classId)) {
            token.setTokenDescriptionIndex(-6);
        }
        else if ("not_in_the_lexicon".equals(classId)) {
            token.setTokenDescriptionIndex(-2);
        }
        else if ("lexicon".equals(classId)) {
            token.setTokenDescriptionIndex(-4);
        }
        else if ("proper_noun".equals(classId)) {
            token.setTokenDescriptionIndex(-3);
        }
        else if (tokens_definition != null) {
            // Otherwise the descriptions are scanned in order and the first one with an equal id
            // wins. When nothing matches, or there is no definition, the index is left as it was,
            // with no error.
            Vector<TokenDescription> tokDesc = tokens_definition.getTokenDescriptionList();
            for (int i=0; i<tokDesc.size(); ++i) {
                if (tokDesc.get(i).id.equals(classId)) {
                    token.setTokenDescriptionIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Lazily creates default options; instance readers go through here, so they do not meet a null
     * options field.
     */
    protected MorphosyntaxOptions getMorphosyntaxOptions() {
        if (morphosyntaxOptions == null) {
            morphosyntaxOptions = new MorphosyntaxOptions();
        }
        return morphosyntaxOptions;
    }

    protected void setMorphosyntaxOptions(MorphosyntaxOptions morphosyntaxOptions) {
        this.morphosyntaxOptions = morphosyntaxOptions;
    }

    public LPL.IndexedCategories<String> getIdx2Cat() {
        return getMorphosyntaxOptions().idx2cat;
    }

    public void setCategoriesDefinition(CategoriesDefinition catdefs) {
        // Called only so that the field is non-null before the two direct writes below.
        getMorphosyntaxOptions();
        morphosyntaxOptions.tag2indexes = new LPLCategoriesDefinition.LevelIndexer(catdefs, LPLCategoriesDefinition.IndexesLevel.GLOBAL_TREE);
        // A single LevelIndexer serves both as tag to index mapper and as index to category
        // lookup, so the two directions stay consistent; the cast relies on that object being a
        // LevelIndexer.
        morphosyntaxOptions.idx2cat = (LPLCategoriesDefinition.LevelIndexer)morphosyntaxOptions.tag2indexes;
        // Each setter that changes how weights are read drops the cached weight list, so the next
        // read rebuilds it, and drops the pinned best entry, whose index refers to the old list.
        msw = null;
        bestMorphosyntaxedIdx = -1;
    }

    public void setTag2Indexes(LPL.IndexedReducedCategories tag2indexes) {
        getMorphosyntaxOptions().tag2indexes = tag2indexes;
        msw = null;
        bestMorphosyntaxedIdx = -1;
    }

    public void setIdx2Cat(LPL.IndexedCategories<String> idx2cat) {
        getMorphosyntaxOptions().idx2cat = idx2cat;
        msw = null;
        bestMorphosyntaxedIdx = -1;
    }

    public boolean isFine() {
        return getMorphosyntaxOptions().fine;
    }

    public void setFine(boolean fine) {
        getMorphosyntaxOptions().fine = fine;
        msw = null;
        bestMorphosyntaxedIdx = -1;
    }

    /**
     * A non-empty cached weight list answers without calling the library; an empty or missing
     * cache falls through to LPLMorphosyntaxer with the current fine flag.
     */
    public boolean hasMorphosyntax() {
        if (object == null) {
            return false;
        }
        if (msw != null && !msw.isEmpty()) {
            return true;
        }
        return LPLMorphosyntaxer.hasMorphosyntax(object, isFine());
    }

    public static boolean hasMorphosyntax(TokenRealization token, MorphosyntaxOptions morphosyntaxOptions) {
        return LPLMorphosyntaxer.hasMorphosyntax(token, morphosyntaxOptions.fine);
    }

    /**
     * Makes sure the cache is loaded, then returns the entry pinned by setBestMorphosyntax if
     * there is one, otherwise the highest-weight entry; it returns null when there is none.
     */
    public String getMorphosyntax() {
        if (object == null) {
            return null;
        }
        getMorphosyntaxWeights();
        WeightedObject<? extends String> max = bestMorphosyntaxedIdx >= 0 ? msw.get(bestMorphosyntaxedIdx) : WeightedObjects.searchMax(msw, null);
        return max == null ? null : max.object();
    }

    /**
     * Works on the library data only, with the caller supplying the pinned index; the instance
     * cache plays no part.
     */
    public static String getMorphosyntax(TokenRealization token, MorphosyntaxOptions morphosyntaxOptions, int bestMorphosyntaxedIdx) {
        return LPLMorphosyntaxer.getMorphosyntax(token, morphosyntaxOptions.idx2cat, morphosyntaxOptions.fine, bestMorphosyntaxedIdx);
    }

    /**
     * Memoized: the first call builds the list from the realization and keeps it until an
     * invalidating call. An IllegalArgumentException leaves the cache null, so this call returns
     * null and the next call tries again.
     */
    public List<WeightedObject<String>> getMorphosyntaxWeights() {
        if (msw != null) {
            return msw;
        }
        getMorphosyntaxOptions();
        try {
            msw = getMorphosyntaxWeights(object, getMorphosyntaxOptions());
        }
        catch (java.lang.IllegalArgumentException ex) {
        }
        return msw;
    }

    public static List<WeightedObject<String>> getMorphosyntaxWeights(TokenRealization token, MorphosyntaxOptions morphosyntaxOptions) {
        return LPLMorphosyntaxer.getMorphosyntaxWeights(token, morphosyntaxOptions.idx2cat, morphosyntaxOptions.fine);
    }

    /**
     * Cached weights read from the realization's data; set to null whenever the data or the
     * options that shape the reading change.
     */
    private List<WeightedObject<String>> msw;

    /**
     * Position of the pinned entry inside msw; -1 means nothing is pinned, and readers then fall
     * back to the maximum weight.
     */
    protected int bestMorphosyntaxedIdx = -1;

    /**
     * Dropping the cache makes the next read include the new weight.
     */
    public void addMorphosyntax(String morphosyntax, int weight) {
        addMorphosyntax(object, morphosyntax, weight, getMorphosyntaxOptions());
        msw = null;
    }

    public void addMorphosyntax(String morphosyntax, double weight) {
        // The weight is cast to int, which truncates toward zero: 2.9 adds 2 and 0.7 adds nothing.
        addMorphosyntax(object, morphosyntax, (int)weight, getMorphosyntaxOptions());
        msw = null;
    }

    /**
     * When the realization has no data yet, an empty proposition list is created first. The string
     * is then counted as a category through idx2cat, or mapped as a tag through tag2indexes,
     * depending on tagAreCategories.
     */
    public static void addMorphosyntax(TokenRealization token, String morphosyntax, int weight, MorphosyntaxOptions morphosyntaxOptions) {
        if (token.data == null) {
            token.data = new MorphosyntacticPropositionList();
        }
        if (morphosyntaxOptions.tagAreCategories) {
            LPLMorphosyntaxer.incrementCategory(token, morphosyntax, weight, morphosyntaxOptions.idx2cat, morphosyntaxOptions.index2proba, morphosyntaxOptions.frequencyPlusOne,
                                                morphosyntaxOptions.tag2FeaturesObs);
        }
        else {
            LPLMorphosyntaxer.incrementTag(token, morphosyntax, weight, morphosyntaxOptions.tag2indexes, morphosyntaxOptions.tagUseFirstIndexOnly, morphosyntaxOptions.index2proba,
                                           morphosyntaxOptions.frequencyPlusOne, morphosyntaxOptions.tag2FeaturesObs);
        }
    }

    /**
     * Clears the library data and also both caches, so no stale weight or pinned index survives.
     */
    public void clearMorphosyntaxWeights() {
        LPLMorphosyntaxer.cleanLPLMorphosyntaxes(object);
        bestMorphosyntaxedIdx = -1;
        msw = null;
    }

    /**
     * Only touches the realization; a wrapper around it keeps its own cache until that cache is
     * dropped.
     */
    public static void clearMorphosyntaxWeights(TokenRealization token) {
        LPLMorphosyntaxer.cleanLPLMorphosyntaxes(token);
    }

    /**
     * Pins an existing entry by its position. An absent string is first added with weight 0, so it
     * gains no weight, and then looked up again in the rebuilt list. If it still cannot be found,
     * the index stays negative and reads fall back to the maximum weight.
     */
    public void setBestMorphosyntax(String morphosyntax) {
        getMorphosyntaxWeights();
        bestMorphosyntaxedIdx = WeightedObjects.searchObjectIndex(msw, morphosyntax);
        if (bestMorphosyntaxedIdx < 0) {
            addMorphosyntax(morphosyntax, 0);
            bestMorphosyntaxedIdx = WeightedObjects.searchObjectIndex(getMorphosyntaxWeights(), morphosyntax);
        }
    }

    public void setPOSTag(String postag) {
        POSTag = postag;
    }

    public String getPOSTag() {
        return POSTag;
    }

    public boolean hasPOSTag() {
        return POSTag != null;
    }

    /**
     * getChunks returns this very list, so callers can change it. Duplicates are allowed, and
     * removeChunk removes only the first equal entry.
     */
    ArrayList<Chunk> chunks = new ArrayList<Chunk>();

    @Override
    public void addChunk(Chunk chunk) {
        this.chunks.add(chunk);
    }

    @Override
    public boolean containsChunk(Chunk chunk) {
        return chunks.contains(chunk);
    }

    @Override
    public Chunk containsTag(String tag) {
        // Returns the first chunk whose tag equals the given one, in insertion order, or null.
        for (Chunk chunk : chunks) {
            if (chunk.getTag().equals(tag))
                return chunk;
        }
        return null;
    }

    @Override
    public void removeChunk(Chunk chunk) {
        chunks.remove(chunk);
    }

    @Override
    public List<Chunk> getChunks() {
        return chunks;
    }

    /**
     * An LPLToken without a filter is reused: its own realization is returned and updated in
     * place. Any other token, or any filtered call, gets a fresh realization built only from the
     * interfaces the token implements.
     */
    protected static TokenRealization toTokenRealization(Token token, TokensDefinition tokens_definition, DataType dataType, MorphosyntaxOptions morphosyntaxOptions, Tokens.MorphosyntaxFilter morphosyntaxFilter) {
        TokenRealization tokreal;
        if (token instanceof LPLToken && morphosyntaxFilter == null) {
            LPLToken lpltoken = (LPLToken)token;
            tokreal = lpltoken.getTokenRealization();
            // The id is read under the old definition and then resolved by name in the new one, so
            // the index keeps naming the same class. A null definition argument leaves the old one
            // in place.
            if (tokens_definition != null && tokens_definition != lpltoken.getTokensDefinition()) {
                String classId = lpltoken.getClassId();
                lpltoken.setTokensDefinition(tokens_definition);
                lpltoken.setClassId(classId);
            }
            // Converts only when the current data does not already have the requested form, then
            // installs the options used for the conversion so that later reads on the wrapper use
            // the same indexers.
            if (dataType != null && !dataType.accept(tokreal)) {
                LPLToken.convertDataType(tokreal, dataType, morphosyntaxOptions);
                lpltoken.setMorphosyntaxOptions(morphosyntaxOptions);
            }
        }
        else {
            // Stays -1 when the token has no class id, when there is no definition, or when no
            // description matches.
            int classIdx = -1;
            if (token instanceof Token.ClassIdentified && ((Token.ClassIdentified)token).hasClassId() && tokens_definition != null) {
                String classId = ((Token.ClassIdentified)token).getClassId();
                int nTds = tokens_definition.getTokenDescriptionList().size();
                for (int idx=0; idx < nTds; ++ idx) {
                    TokenDescription td = tokens_definition.getTokenDescriptionList().get(idx);
                    if (classId.equals(td.getId())) {
                        classIdx = idx;
                        break;
                    }
                }
            }
            // Tokens without offsets are placed at position 0.
            int start = token instanceof Offset ? ((Offset)token).getStartOffset() : 0;
            tokreal = new TokenRealization(classIdx, token.string(), start);
            // The requested empty container is attached first; without a dataType, a proposition
            // list is attached only when weights are about to be copied in.
            if (dataType != null) {
                tokreal.setData(dataType.newInstance());
            }
            // Weights are copied only when options are given and the token reports morphosyntax. A
            // filter, when present, supplies the weights instead of the token's own list, on both
            // the category path and the tag path.
            if (morphosyntaxOptions != null && token instanceof Token.Morphosyntaxed && ((Token.Morphosyntaxed)token).hasMorphosyntax()) {
                if (dataType == null) tokreal.setData(new MorphosyntacticPropositionList());
                if (morphosyntaxOptions.tagAreCategories)
                    LPLMorphosyntaxer.incrementCategories(tokreal, morphosyntaxFilter != null ? morphosyntaxFilter.getFilteredMorphosyntaxWeights(token) :
                                                          ((Token.Morphosyntaxed)token).getMorphosyntaxWeights(), morphosyntaxOptions.idx2cat, morphosyntaxOptions.index2proba, morphosyntaxOptions.frequencyPlusOne,
                                                          morphosyntaxOptions.tag2FeaturesObs);
                else
                    LPLMorphosyntaxer.incrementTags(tokreal, morphosyntaxFilter != null ? morphosyntaxFilter.getFilteredMorphosyntaxWeights(token) :
                                                    ((Token.Morphosyntaxed)token).getMorphosyntaxWeights(), morphosyntaxOptions.tag2indexes,
                                                    morphosyntaxOptions.tagUseFirstIndexOnly, morphosyntaxOptions.index2proba, morphosyntaxOptions.frequencyPlusOne,
                                                    morphosyntaxOptions.tag2FeaturesObs);
            }
        }
        return tokreal;
    }

    /**
     * On the reuse path the wrapper's definition and options are overwritten with the arguments,
     * null ones included, whereas toTokenRealization left a null definition alone.
     */
    protected static LPLToken toLPLToken(Token token, TokensDefinition tokens_definition, DataType dataType, MorphosyntaxOptions morphosyntaxOptions, Tokens.MorphosyntaxFilter morphosyntaxFilter) {
        TokenRealization tokreal = LPLToken.toTokenRealization(token, tokens_definition, dataType, morphosyntaxOptions, morphosyntaxFilter);
        if (token instanceof LPLToken && morphosyntaxFilter == null) {
            LPLToken lpltoken = (LPLToken)token;
            lpltoken.setTokensDefinition(tokens_definition);
            lpltoken.setMorphosyntaxOptions(morphosyntaxOptions);
            return lpltoken;
        }
        else {
            return new LPLToken(tokreal, tokens_definition, morphosyntaxOptions);
        }
    }

    /**
     * Returns a TokenRealization with its data replaced in place, or the converted object when raw
     * data was passed. Null input gives a fresh empty instance that is attached to nothing, and
     * data of an unlisted class is passed through unchanged.
     */
    public static Object convertDataType(Object msinfos, DataType dataType, MorphosyntaxOptions morphosyntaxOptions) {
        if (msinfos == null) {
            return dataType.newInstance();
        }
        Object data = msinfos instanceof TokenRealization ? ((TokenRealization)msinfos).getData() : msinfos;
        if (data == null) {
            data = dataType.newInstance();
        }
        else if (data instanceof MorphosyntacticPropositionList) {
            MorphosyntacticPropositionList mpl = (MorphosyntacticPropositionList)data;
            CountTable ct;
            MSObservation mso;
            switch (dataType) {
                case FULL_WITH_COUNT_TABLE:
                    ct = LPLToken.MorphosyntacticPropositionList2CountTable(mpl, morphosyntaxOptions);
                    data = new FullMorphosyntacticInformation(mpl, ct);
                    break;
                case COUNT_TABLE:
                    ct = LPLToken.MorphosyntacticPropositionList2CountTable(mpl, morphosyntaxOptions);
                    data = ct;
                    break;
                case MS_OBSERVATION:
                    mso = LPLToken.MorphosyntacticPropositionList2MSObservation(mpl, morphosyntaxOptions);
                    data = mso;
                    break;
                case FULL_WITH_MS_OBSERVATION:
                    mso = LPLToken.MorphosyntacticPropositionList2MSObservation(mpl, morphosyntaxOptions);
                    data = new FullMorphosyntacticInformation(mpl, mso);
                    break;
                case FINE:
                case LIST_OF_PROPOSITIONS:
                    data = mpl;
                    break;
                case FULL_MORPHOSYNTACTIC_INFORMATION:
                    data = new FullMorphosyntacticInformation(mpl, null);
                    break;
            }
        }
        else if (data instanceof FullMorphosyntacticInformation) {
            FullMorphosyntacticInformation fmsi = (FullMorphosyntacticInformation)data;
            switch (dataType) {
                case FULL_WITH_COUNT_TABLE:
                case COUNT_TABLE:
                    if (fmsi.projected_information instanceof CountTable) {
                        data = dataType == DataType.FULL_WITH_COUNT_TABLE ? fmsi : fmsi.projected_information;
                    }
                    else {
                        CountTable ct = LPLToken.MorphosyntacticPropositionList2CountTable(fmsi.propositions, morphosyntaxOptions);
                        data = dataType == DataType.FULL_WITH_COUNT_TABLE ? new FullMorphosyntacticInformation(fmsi.propositions, ct) : ct;
                    }
                    break;
                case FULL_WITH_MS_OBSERVATION:
                case MS_OBSERVATION:
                    if (fmsi.projected_information instanceof MSObservation) {
                        data = dataType == DataType.FULL_WITH_MS_OBSERVATION ? fmsi : fmsi.projected_information;
                    }
                    else {
                        MSObservation mso = LPLToken.MorphosyntacticPropositionList2MSObservation(fmsi.propositions, morphosyntaxOptions);
                        data = dataType == DataType.FULL_WITH_MS_OBSERVATION ? new FullMorphosyntacticInformation(fmsi.propositions, mso) : mso;
                    }
                    break;
                case FINE:
                case FULL_MORPHOSYNTACTIC_INFORMATION:
                    data = fmsi;
                    break;
                case LIST_OF_PROPOSITIONS:
                    data = fmsi.propositions;
                    break;
            }
        }
        else if (data instanceof CountTable) {
            CountTable ct = (CountTable)data;
            switch (dataType) {
                case FULL_WITH_COUNT_TABLE:
                case FINE:
                case FULL_MORPHOSYNTACTIC_INFORMATION:
                    MorphosyntacticPropositionList mpl = LPLToken.CountTable2MorphosyntacticPropositionList(ct, morphosyntaxOptions);
                    data = new FullMorphosyntacticInformation(mpl, ct);
                    break;
                case FULL_WITH_MS_OBSERVATION:
                    mpl = LPLToken.CountTable2MorphosyntacticPropositionList(ct, morphosyntaxOptions);
                    MSObservation mso = LPLToken.CountTable2MSObservation(ct, morphosyntaxOptions);
                    data = new FullMorphosyntacticInformation(mpl, mso);
                    break;
                case LIST_OF_PROPOSITIONS:
                    mpl = LPLToken.CountTable2MorphosyntacticPropositionList(ct, morphosyntaxOptions);
                    data = mpl;
                    break;
                case COUNT_TABLE:
                    data = ct;
                    break;
                case MS_OBSERVATION:
                    mso = LPLToken.CountTable2MSObservation(ct, morphosyntaxOptions);
                    data = mso;
                    break;
            }
        }
        else if (data instanceof MSObservation) {
            MSObservation mso = (MSObservation)data;
            switch (dataType) {
                case FULL_WITH_COUNT_TABLE:
                    MorphosyntacticPropositionList mpl = LPLToken.MSObservation2PMorphosyntacticPropositionList(mso, morphosyntaxOptions);
                    CountTable ct = LPLToken.MSObservation2CountTable(mso, morphosyntaxOptions);
                    data = new FullMorphosyntacticInformation(mpl, ct);
                    break;
                case FULL_WITH_MS_OBSERVATION:
                case FINE:
                case FULL_MORPHOSYNTACTIC_INFORMATION:
                    mpl = LPLToken.MSObservation2PMorphosyntacticPropositionList(mso, morphosyntaxOptions);
                    data = new FullMorphosyntacticInformation(mpl, mso);
                    break;
                case LIST_OF_PROPOSITIONS:
                    mpl = LPLToken.MSObservation2PMorphosyntacticPropositionList(mso, morphosyntaxOptions);
                    data = mpl;
                    break;
                case COUNT_TABLE:
                    ct = LPLToken.MSObservation2CountTable(mso, morphosyntaxOptions);
                    data = ct;
                    break;
                case MS_OBSERVATION:
                    data = mso;
            }
        }
        // A realization given as input is updated and returned itself, which lets callers ignore
        // the return value in that case.
        if (msinfos instanceof TokenRealization) {
            ((TokenRealization)msinfos).setData(data);
            return msinfos;
        }
        return data;
    }

    /**
     * tagAreCategories decides whether the proposition keys are indexed as categories through
     * idx2cat or as tags through tag2indexes.
     */
    public final static CountTable MorphosyntacticPropositionList2CountTable(MorphosyntacticPropositionList mpl, MorphosyntaxOptions morphosyntaxOptions) {
        return morphosyntaxOptions.tagAreCategories ?
        LPLMorphosyntaxer.incrementCategoriesInCountTable(null, mpl, morphosyntaxOptions.idx2cat) :
        LPLMorphosyntaxer.incrementTagsInCountTable(null, mpl, morphosyntaxOptions.tag2indexes, morphosyntaxOptions.tagUseFirstIndexOnly)
        ;
    }

    /**
     * Each count table row is read as a pair: element 0 is a category index turned into its name
     * through idx2cat, and element 1 is the count added to it.
     */
    public final static MorphosyntacticPropositionList CountTable2MorphosyntacticPropositionList(CountTable ct, MorphosyntaxOptions morphosyntaxOptions) {
        MorphosyntacticPropositionList mpl = new MorphosyntacticPropositionList();
        for (int[] count : ct) {
            String msc = morphosyntaxOptions.idx2cat.index2category(count[0]);
            mpl.incrementEntry(msc, count[1]);
        }
        return mpl;
    }


    public final static MSObservation MorphosyntacticPropositionList2MSObservation(MorphosyntacticPropositionList mpl, MorphosyntaxOptions morphosyntaxOptions) {
        if (morphosyntaxOptions.tagAreCategories) {
            return LPLMorphosyntaxer.incrementCategoriesInMSObservation(null, LPLMorphosyntaxer.toMorphosyntaxes(mpl),
                                                                        morphosyntaxOptions.idx2cat, morphosyntaxOptions.index2proba, morphosyntaxOptions.frequencyPlusOne,
                                                                        morphosyntaxOptions.tag2FeaturesObs);
        }
        else {
            return LPLMorphosyntaxer.incrementTagsInMSObservation(null, LPLMorphosyntaxer.toMorphosyntaxes(mpl),
                                                                  morphosyntaxOptions.tag2indexes, morphosyntaxOptions.tagUseFirstIndexOnly, morphosyntaxOptions.index2proba,
                                                                  morphosyntaxOptions.frequencyPlusOne, morphosyntaxOptions.tag2FeaturesObs);
        }
    }

    /**
     * Occurrences below the floor are raised to it before the probabilities are scaled. With the
     * default floor, 40 occurrences and probability 0.25 give 250, and 5000 occurrences give 1250.
     * Truncation makes any scaled value below 1 a zero count.
     */
    public final static MorphosyntacticPropositionList MSObservation2PMorphosyntacticPropositionList(MSObservation mso, MorphosyntaxOptions morphosyntaxOptions) {
        MorphosyntacticPropositionList mpl = new MorphosyntacticPropositionList();
        int number_of_occurrences = mso.number_of_occurrences;
        if (number_of_occurrences <= morphosyntaxOptions.minimalNumberOfOccurence) {
            number_of_occurrences = morphosyntaxOptions.minimalNumberOfOccurence;
        }
        for (MSCategoryObs msco : mso.mscategories_obs) {
            String msc = morphosyntaxOptions.idx2cat.index2category(msco.index);
            int frequency = (int)(number_of_occurrences * msco.proba);
            mpl.incrementEntry(msc, frequency);
        }
        return mpl;
    }

    /**
     * Always goes through weighted categories and idx2cat, whatever tagAreCategories says, because
     * count table indexes are category indexes.
     */
    public final static MSObservation CountTable2MSObservation(CountTable ct, MorphosyntaxOptions morphosyntaxOptions) {
        return LPLMorphosyntaxer.incrementCategoriesInMSObservation(null,
                                                                    LPLMorphosyntaxer.weightedCategoriesFromCountTable(ct, morphosyntaxOptions.idx2cat),
                                                                    morphosyntaxOptions.idx2cat, morphosyntaxOptions.index2proba, morphosyntaxOptions.frequencyPlusOne,
                                                                    morphosyntaxOptions.tag2FeaturesObs);
    }

    /**
     * Same scaling and floor as the proposition list version, but the integer category indexes are
     * kept and no names are looked up.
     */
    public final static CountTable MSObservation2CountTable(MSObservation mso, MorphosyntaxOptions morphosyntaxOptions) {
        CountTable ct = new CountTable();
        int number_of_occurrences = mso.number_of_occurrences;
        if (number_of_occurrences <= morphosyntaxOptions.minimalNumberOfOccurence) {
            number_of_occurrences = morphosyntaxOptions.minimalNumberOfOccurence;
        }
        for (MSCategoryObs msco : mso.mscategories_obs) {
            int frequency = (int)(number_of_occurrences * msco.proba);
            ct.incrementEntry(msco.index, frequency);
        }
        return ct;
    }

    /**
     * Same as the filtered overload with no filter, so LPLToken inputs are reused rather than
     * copied.
     */
    public final static Vector<TokenRealization> toTokenRealizationVector(Iterable<Token> tokens, TokensDefinition tokens_definition, DataType dataType, MorphosyntaxOptions morphosyntaxOptions) {
        return toTokenRealizationVector(tokens, tokens_definition, dataType, morphosyntaxOptions, null);
    }

    /**
     * Yields one realization per token, in iteration order; realizations taken from LPLToken
     * inputs are the very objects those tokens wrap.
     */
    public final static Vector<TokenRealization> toTokenRealizationVector(Iterable<Token> tokens, TokensDefinition tokens_definition, DataType dataType, MorphosyntaxOptions morphosyntaxOptions, Tokens.MorphosyntaxFilter morphosyntaxFilter) {
        Vector<TokenRealization> lplTokenRealizations = new Vector<TokenRealization>();
        for (Iterator<Token> tokenIt = tokens.iterator(); tokenIt.hasNext();) {
            lplTokenRealizations.add(LPLToken.toTokenRealization(tokenIt.next(), tokens_definition, dataType, morphosyntaxOptions, morphosyntaxFilter));
        }
        return lplTokenRealizations;
    }
}
