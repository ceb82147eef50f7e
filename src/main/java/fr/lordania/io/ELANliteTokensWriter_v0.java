/*
 * Turns packets of tokens into ELAN-style annotation tiers and splices them into the XML event
 * stream that a connected ELAN reader puts into this writer's inherited event queue. writeTokens
 * asks the reader for the packet's tier and prefix. tokensToXmlEvents then builds one open TIER
 * event list per output tier, and records the linguistic types it needs and the number of
 * annotations in each tier. emptyQueue scans the queued source events and inserts the pending
 * tiers just after the source's last tier or before the closing ANNOTATION_DOCUMENT. It inserts
 * the pending LINGUISTIC_TYPE elements after the source's own linguistic types, skipping any type
 * id the source already defines. interconnect must run before writeTokens, because it sets the
 * tiers reader that writeTokens uses.
 */
package fr.lordania.io;

import fr.lordania.io.opts.TiersReader;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatter;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.Tokens;
import fr.lordania.tools.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELANliteTokensWriter_v0 extends StAXQueueWriter implements TokensWriter, Writer.Interconnected, StAXWriter.XMLEventer {

    static final Logger logger = LoggerFactory.getLogger(ELANliteTokensWriter_v0.class);

    /**
     * Returning null means the writer adds no prolog events of its own.
     */
    @Override
    public List<XMLEvent> startDocument(String encoding) {
        //ELAN document use the prolog of the XML document to the Reader
        return null;
    }

    @Override
    public List<XMLEvent> endDocument() {
        //ELAN document use the epilog of the XML document to the Reader
        return null;
    }

    /**
     * Key of the token tier in the output-tier maps; the code below uses the same literal "form"
     * directly.
     */
    public static final String TOKENS_TIER = "form";

    public static final String ANNOTATION_ELMT = "ANNOTATION";
    public static final String REF_ANNOTATION_ELMT = "REF_ANNOTATION";
    public static final String ANNOTATION_REF_ATT = "ANNOTATION_REF";
    public static final String PREVIOUS_ANNOTATION_ATT = "PREVIOUS_ANNOTATION";
    public static final String ANNOTATION_VALUE_ELMT = "ANNOTATION_VALUE";

    public static final String ANNOTATION_DOCUMENT_ELMT = "ANNOTATION_DOCUMENT";

    public static final String LINGUISTIC_TYPE_REF_ATT = "LINGUISTIC_TYPE_REF";

    public static final String LINGUISTIC_TYPE_ELMT = "LINGUISTIC_TYPE";
    public static final String LINGUISTIC_TYPE_ID_ATT = "LINGUISTIC_TYPE_ID";
    public static final String TIME_ALIGNABLE_ATT = "TIME_ALIGNABLE";
    public static final String CONSTRAINTS_ATT = "CONSTRAINTS";
    public static final String GRAPHIC_REFERENCES_ATT = "GRAPHIC_REFERENCES";
    public static final String CONTROLLED_VOCABULARY_REF_ATT = "CONTROLLED_VOCABULARY_REF";
    public static final String EXT_REF_ATT = "EXT_REF";
    public static final String LEXICON_REF_ATT = "LEXICON_REF";

    /**
     * Describes one LINGUISTIC_TYPE element. A null optional field produces no attribute. The
     * class does not override equals or hashCode, so a set of these removes duplicates by identity
     * only, and each shared constant below is counted once.
     */
    public static class LinguisticType {

        final String defaultTypeId;
        final Boolean timeAlignable; //optional attribute
        final String constraints; //optional attribute
        final Boolean graphicReferences; //optional attribute

        final String controlledVocabularyRef; //optional attribute
        final String extRef; //optional attribute
        final String lexiconRef; //optional attribute

        public LinguisticType(String defaultTypeId, Boolean timeAlignable, String constraints, Boolean graphicReferences, String controlledVocabularyRef, String extRef, String lexiconRef) {
            this.defaultTypeId = defaultTypeId;
            this.timeAlignable = timeAlignable;
            this.constraints = constraints;
            this.graphicReferences = graphicReferences;
            this.controlledVocabularyRef = controlledVocabularyRef;
            this.extRef = extRef;
            this.lexiconRef = lexiconRef;
        }

        public LinguisticType(String defaultTypeId, Boolean timeAlignable, String constraints) {
            this(defaultTypeId, timeAlignable, constraints, null, null, null, null);
        }

        /**
         * Time alignability is derived from the constraint. It is TRUE when the constraint is
         * null, "Time_Subdivision" or "Included_In", and FALSE otherwise. For example,
         * "Symbolic_Subdivision" gives FALSE and null gives TRUE.
         */
        public LinguisticType(String defaultTypeId, String constraints) {
            this(defaultTypeId, constraints != null
                    && !constraints.equals("Time_Subdivision")
                    && !constraints.equals("Included_In")
                    ? Boolean.FALSE : Boolean.TRUE, constraints, null, null, null, null);
        }

        /**
         * A null id keeps this type's defaultTypeId; all other fields are carried over unchanged.
         */
        public LinguisticType copy(String copyDefaultTypeId) {
            return new LinguisticType(copyDefaultTypeId != null
                    ? copyDefaultTypeId : defaultTypeId,
                    timeAlignable, constraints, graphicReferences, controlledVocabularyRef, extRef, lexiconRef);
        }

        /**
         * Attributes go into a LinkedHashMap, so they always come out in the order put here, with
         * the id first. A null typeId falls back to defaultTypeId. The result is whatever the
         * writer's addEmptyElement returns for the given list.
         */
        public List<XMLEvent> addLinguisticType(List<XMLEvent> events, String typeId, StAXWriter staxWriter) {
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put(LINGUISTIC_TYPE_ID_ATT, typeId != null ? typeId : defaultTypeId);
            if (timeAlignable != null) {
                attrs.put(TIME_ALIGNABLE_ATT, timeAlignable.toString());
            }
            if (constraints != null) {
                attrs.put(CONSTRAINTS_ATT, constraints);
            }
            if (graphicReferences != null) {
                attrs.put(GRAPHIC_REFERENCES_ATT, graphicReferences.toString());
            }
            if (controlledVocabularyRef != null) {
                attrs.put(CONTROLLED_VOCABULARY_REF_ATT, controlledVocabularyRef);
            }
            if (extRef != null) {
                attrs.put(EXT_REF_ATT, extRef);
            }
            if (lexiconRef != null) {
                attrs.put(LEXICON_REF_ATT, lexiconRef);
            }

            return staxWriter.addEmptyElement(events, LINGUISTIC_TYPE_ELMT, attrs);
        }

    }

    /**
     * All three types use the two-argument constructor with a Symbolic_* constraint, so each one
     * has TIME_ALIGNABLE set to false.
     */
    public static final LinguisticType TOKENS_LT = new LinguisticType("S-Tokens", "Symbolic_Subdivision");
    public static final LinguisticType TAG_LT = new LinguisticType("S-Tag", "Symbolic_Association");
    public static final LinguisticType TAGS_LT = new LinguisticType("S-Tags", "Symbolic_Subdivision");

    /**
     * Linguistic type used for any tier key that has no entry in OUTPUTTIERS_LINGUISTICTYPE.
     */
    public static final LinguisticType DEFAULT_LT = TAG_LT;

    /**
     * Tier keys written for each packet. insertTokensTier also follows this array's order when it
     * places the tiers of each input tier in the document.
     */
    protected String[] outputTiersNames = new String[]{"form", "sub-cat", "lemma", "msi"};

    /**
     * Maps a tier key to the tier name written after the input tier's prefix. A key with no entry
     * is used as the name itself.
     */
    public static final Map<String, String> OUTPUTTIERS_NAME;

    static {
        OUTPUTTIERS_NAME = new HashMap<>();
        OUTPUTTIERS_NAME.put("form", "tokens");
        OUTPUTTIERS_NAME.put("pos", "POS");
        OUTPUTTIERS_NAME.put("sub-cat", "category");
        OUTPUTTIERS_NAME.put("lemma", "lemma");
        OUTPUTTIERS_NAME.put("msi", "morpho");
        OUTPUTTIERS_NAME.put("best-msi", "morphosyntax");
        OUTPUTTIERS_NAME.put("msis", "morphosyntaxes");
        OUTPUTTIERS_NAME.put("weighted-msis", "weighted_morphosyntaxes");
        OUTPUTTIERS_NAME.put("msis-lemma", "morphosyntaxes_lemma");
        OUTPUTTIERS_NAME.put("class-id", "class_id");
        OUTPUTTIERS_NAME.put("chunks", "chunks");

    }

    /**
     * Only the token tier gets the subdivision type. Every other listed key is a symbolic
     * association, which hangs one annotation on each token annotation.
     */
    public static final Map<String, LinguisticType> OUTPUTTIERS_LINGUISTICTYPE;

    static {
        OUTPUTTIERS_LINGUISTICTYPE = new HashMap<>();
        OUTPUTTIERS_LINGUISTICTYPE.put("form", TOKENS_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("pos", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("sub-cat", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("lemma", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("msi", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("best-msi", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("msis", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("weighted-msis", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("msis-lemma", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("class-id", TAG_LT);
        OUTPUTTIERS_LINGUISTICTYPE.put("chunks", TAG_LT);

    }

    /**
     * Per-key letters used inside annotation ids. The map is static and changes at run time: a key
     * without a prefix gets "x", "xx" and so on added here, and all instances see it.
     */
    public static final Map<String, String> outputTiersIdprefix;

    static {
        outputTiersIdprefix = new HashMap<>();
        outputTiersIdprefix.put("form", "t");
        outputTiersIdprefix.put("pos", "p");
        outputTiersIdprefix.put("sub-cat", "c");
        outputTiersIdprefix.put("lemma", "l");
        outputTiersIdprefix.put("msi", "m");
        outputTiersIdprefix.put("best-msi", "bm");
        outputTiersIdprefix.put("msis", "msis");
        outputTiersIdprefix.put("weighted-msis", "wmsis");
        outputTiersIdprefix.put("msis-lemma", "mscl");
        outputTiersIdprefix.put("class-id", "class");
        outputTiersIdprefix.put("chunks", "chunks");

    }

    /**
     * Empty here. A key present in this map overrides the default column formatting, and a null
     * formatter for a key suppresses that tier's annotations.
     */
    public static final Map<String, TokenFormatter> outputTiersFormatter;

    static {
        outputTiersFormatter = new HashMap<>();
    }

    /**
     * Keyed by the full tier name (prefix plus name). Each list starts with an open TIER element
     * and has no end tag until insertTokensTier adds it.
     */
    protected Map<String, List<XMLEvent>> tiersEvents = new HashMap<>();
    /**
     * Linguistic types still to be written. An entry leaves the set when the source already
     * defines its id or once it has been inserted.
     */
    protected Set<LinguisticType> tiersTypes = new LinkedHashSet<>();
    /**
     * Annotations written per full tier name. A tier whose count is missing or zero is dropped
     * instead of inserted.
     */
    protected Map<String, Integer> tiersTokenCount = new HashMap<>();
    /**
     * Set only by interconnect; writeTokens calls it on every packet.
     */
    TiersReader.TiersTokensReader tiersReader;

    /**
     * Insertion order records the order in which input tiers first produced packets, and
     * insertTokensTier follows it.
     */
    LinkedHashMap<String, String> inputTiersPrefix = new LinkedHashMap<>(); //tier Name => tier Prefix

    /**
     * TIER_ID of the tier currently open in the scanned queue, or null when the scan is outside a
     * tier.
     */
    protected String queueTier = null;
    /**
     * Becomes true at the first TIER start. Any later start element seen outside a tier then
     * triggers tier insertion.
     */
    protected boolean inTiers = false;
    /**
     * Id of the LINGUISTIC_TYPE currently open in the scanned queue, or null outside one.
     */
    protected String queueLT = null;
    /**
     * Becomes true at the first LINGUISTIC_TYPE start, so the next other start element outside one
     * triggers type insertion.
     */
    protected boolean inLTs = false;

    /**
     * Resolves each key to its display name through OUTPUTTIERS_NAME, keeping the key when it has
     * no entry. The result is a HashMap, so tiers other than "form" are built in hash order; their
     * order in the document comes from insertTokensTier instead.
     */
    public static Map<String, List<XMLEvent>> tokensToXmlEvents(List<Token> tokens, Iterable<String> outputTiers, String prefix, Map<String, List<XMLEvent>> tiers, Set<LinguisticType> tiersTypes, Map<String, Integer> tiersTokenCount, StAXWriter staxWriter) {

        Map<String, String> outputTiersMap = new HashMap<>();
        String name;
        for (String ot : outputTiers) {
            name = OUTPUTTIERS_NAME.get(ot);
            outputTiersMap.put(ot, name != null ? name : ot);
        }

        return tokensToXmlEvents(tokens, outputTiersMap, prefix, tiers, tiersTypes, tiersTokenCount, staxWriter);
    }

    /**
     * Appends one annotation per token to each requested tier and creates a tier's open TIER list
     * the first time its name appears. The "form" tier is built first so that each token's form
     * annotation id becomes the parent of its annotations in the other tiers. An id is the parent
     * id plus the tier prefix plus the index among consecutive tokens with the same parent. For
     * example, parents "a1", "a1", "a2" give form ids "a1t0", "a1t1" and "a2t0", and "a1t1" has
     * PREVIOUS_ANNOTATION "a1t0".
     */
    public static Map<String, List<XMLEvent>> tokensToXmlEvents(List<Token> tokens, Map<String, String> outputTiers, String prefix, Map<String, List<XMLEvent>> tiers, Set<LinguisticType> tiersTypes, Map<String, Integer> tiersTokenCount, StAXWriter staxWriter) {
        Map<String, List<XMLEvent>> result = tiers != null ? tiers : new HashMap<>();

        List<XMLEvent> tierEvents;
        String tierName;

        String tokenAnnotId = null;
        String lastTokenAnnotId;
        String parentAnnotId;
        String lastParentAnnotId;
        int lastParentAnnotIdCount;

        String idPrefix;
        String annotValue;

        logger.debug("START tokensToXmlEvents({}) {} tokens ...", prefix, tokens.size());

        Map<Token, String> tokensAnnotRefId = null;

        // Without a "form" key, tokensAnnotRefId stays null and the other tiers hang directly on
        // the parent id read from each token.
        if (outputTiers.containsKey("form")) {
            //tokens annotation become the parent of annotation in others tiers
            tokensAnnotRefId = new HashMap<>();

            tierName = tierName("form", prefix, outputTiers);
            tierEvents = result.get(tierName);
            if (tierEvents == null) {
                logger.debug("[tokensToXmlEvents({})] create token's tier {}", prefix, tierName);
                tierEvents = new ArrayList<>();
                result.put(tierName, tierEvents);

                Map<String, String> attrs = new LinkedHashMap<>();
                attrs.put("TIER_ID", tierName);

                LinguisticType lt = OUTPUTTIERS_LINGUISTICTYPE.get("form");
                if (lt == null) {
                    lt = DEFAULT_LT;
                }

                if (tiersTypes != null) {
                    tiersTypes.add(lt);
                }
                attrs.put(LINGUISTIC_TYPE_REF_ATT, lt.defaultTypeId);

                staxWriter.addStartElement(tierEvents, "TIER", attrs);

                if (tiersTokenCount != null) {
                    tiersTokenCount.put(tierName, 0);
                }

            } else {
                logger.debug("[tokensToXmlEvents({})] append to token's tier {}", prefix, tierName);
            }

            lastParentAnnotId = null;
            lastParentAnnotIdCount = 0;

            lastTokenAnnotId = null;
            // In this tier every token is counted and written, including one whose string is
            // empty.
            int tokensCount = 0; //tokens whith value
            for (Token token : tokens) {
                parentAnnotId = firstParentId(token);
                // A token without a parent id reuses the previous token's parent. The first token
                // uses "", which makes its id just the prefix and index, such as "t0".
                if (parentAnnotId == null) {

                    if (lastParentAnnotId != null) {
                        //parentAnnotId MUST NOT be null
                        logger.debug("Token '{}' hasn't parent id, we use the last parent id {}", token.toString(), lastParentAnnotId);

                        parentAnnotId = lastParentAnnotId;

                    } else {
                        //first token hasn't parent annotation
                        logger.debug("First token '{}' hasn't parent id, we use ''", token.toString());

                        parentAnnotId = "";
                    }

                }
                // The index counts consecutive tokens under the same parent and restarts at 0 when
                // the parent changes. Since lastParentAnnotId starts as null for each call, every
                // packet starts at 0.
                if (lastParentAnnotId != null && lastParentAnnotId.equals(parentAnnotId)) {
                    lastParentAnnotIdCount++;
                } else {
                    lastParentAnnotIdCount = 0;
                }

                idPrefix = outputTiersIdprefix.get("form");
                // "form" has the prefix "t" in the static map, so this fallback only runs if that
                // entry is removed.
                if (idPrefix == null) {
                    //pick a prefix not used by another tier
                    idPrefix = "x";
                    // Tries "x", "xx", "xxx" and so on until it finds a prefix no other key uses.
                    // It then stores that prefix so later tokens and packets reuse it.
                    while (outputTiersIdprefix.containsValue(idPrefix)) {
                        idPrefix = idPrefix + "x";
                    }
                    outputTiersIdprefix.put("form", idPrefix);
                }
                tokenAnnotId = new StringBuilder(parentAnnotId)
                        .append(idPrefix).append(lastParentAnnotIdCount)
                        .toString();
                tokensAnnotRefId.put(token, tokenAnnotId);

                // PREVIOUS_ANNOTATION is set only for the second and later tokens under the same
                // parent.
                addAnnotationRef(tierEvents, staxWriter, tokenAnnotId, parentAnnotId, lastParentAnnotIdCount > 0 ? lastTokenAnnotId : null, token.string());

                tokensCount++;
                lastParentAnnotId = parentAnnotId;
                lastTokenAnnotId = tokenAnnotId;
            }
            // Adds this packet's count to the earlier total. A tier that was just created starts
            // at 0, so an empty packet leaves it at 0.
            if (tokensCount > 0 && tiersTokenCount != null) {
                Integer pastTokenCount = tiersTokenCount.get(tierName);
                if (pastTokenCount != null) {
                    tokensCount += pastTokenCount;
                }
                tiersTokenCount.put(tierName, tokensCount);
            }

        }

        // Builds every other tier. The "form" entry is skipped because it was handled above.
        for (Map.Entry<String, String> tierEntry : outputTiers.entrySet()) {

            String tierKey = tierEntry.getKey();
            if ("form".equals(tierKey)) {
                continue;
            }

            tierName = tierName(tierKey, prefix, outputTiers);

            tierEvents = result.get(tierName);

            if (tierEvents == null) {
                logger.debug("[tokensToXmlEvents({})] create {}'s tier {}", prefix, tierKey, tierName);
                tierEvents = new ArrayList<>();
                result.put(tierName, tierEvents);

                Map<String, String> attrs = new LinkedHashMap<>();
                attrs.put("TIER_ID", tierName);

                LinguisticType lt = OUTPUTTIERS_LINGUISTICTYPE.get(tierKey);
                if (lt == null) {
                    lt = DEFAULT_LT;
                }

                if (tiersTypes != null) {
                    tiersTypes.add(lt);
                }
                attrs.put(LINGUISTIC_TYPE_REF_ATT, lt.defaultTypeId);

                logger.debug("[tokensToXmlEvents({})] add start <TIER> element for tier {}", prefix, tierName);
                staxWriter.addStartElement(tierEvents, "TIER", attrs);
                logger.debug("[tokensToXmlEvents({})] start <TIER> element for tier {} added", prefix, tierName);

                if (tiersTokenCount != null) {
                    tiersTokenCount.put(tierName, 0);
                }
            } else {
                logger.debug("[tokensToXmlEvents({})] append to {}'s tier {}", prefix, tierKey, tierName);
            }

            lastParentAnnotId = null;
            lastParentAnnotIdCount = 0;

            lastTokenAnnotId = null;
            int tokensCount = 0; //tokens whith value
            for (Token token : tokens) {
                // The parent is the token's form annotation id when one was recorded. Otherwise it
                // is the parent id stored in the token, with the same fallbacks as in the form
                // tier.
                parentAnnotId = tokensAnnotRefId == null || !tokensAnnotRefId.containsKey(token)
                        ? firstParentId(token) : tokensAnnotRefId.get(token);

                if (parentAnnotId == null) {

                    if (lastParentAnnotId != null) {
                        //parentAnnotId MUST NOT be null
                        logger.debug("Token '{}' hasn't parent id, we use the last parent id {}", token.toString(), lastParentAnnotId);

                        parentAnnotId = lastParentAnnotId;

                    } else {
                        //first token hasn't parent annotation
                        logger.debug("First token '{}' hasn't parent id, we use ''", token.toString());

                        parentAnnotId = "";
                    }

                }
                if (lastParentAnnotId != null && lastParentAnnotId.equals(parentAnnotId)) {
                    lastParentAnnotIdCount++;
                } else {
                    lastParentAnnotIdCount = 0;
                }

                idPrefix = outputTiersIdprefix.get(tierKey);
                if (idPrefix == null) {
                    //pick a prefix not used by another tier
                    idPrefix = "x";
                    while (outputTiersIdprefix.containsValue(idPrefix)) {
                        idPrefix = idPrefix + "x";
                    }
                    outputTiersIdprefix.put(tierKey, idPrefix);
                }
                tokenAnnotId = new StringBuilder(parentAnnotId)
                        .append(idPrefix).append(lastParentAnnotIdCount)
                        .toString();

                // A key present in outputTiersFormatter always uses its formatter, even a null
                // one, which gives no value. Other keys take the token's column named by the key.
                if (outputTiersFormatter.containsKey(tierKey)) {
                    TokenFormatter tf = outputTiersFormatter.get(tierKey);
                    annotValue = tf != null ? tf.format(token) : null;
                } else {
                    annotValue = TokenFormatters.appendColumn(tierKey, null, token).toString();
                }

                // A null or empty value writes no annotation, yet it still advances the index, so
                // ids stay tied to token position. PREVIOUS_ANNOTATION then points to the last
                // annotation actually written under this parent.
                if (annotValue != null && !annotValue.isEmpty()) {
                    logger.debug("[tokensToXmlEvents({})] add annotation '{}' in tier {}", prefix, annotValue, tierName);
                    addAnnotationRef(tierEvents, staxWriter, tokenAnnotId, parentAnnotId, lastParentAnnotIdCount > 0 ? lastTokenAnnotId : null, annotValue);
                    logger.debug("[tokensToXmlEvents({})] annotation '{}' in tier {} added", prefix, annotValue, tierName);
                    tokensCount++;
                    lastTokenAnnotId = tokenAnnotId;
                } else if (lastParentAnnotIdCount == 0) {
                    lastTokenAnnotId = null;
                }

                lastParentAnnotId = parentAnnotId;
            }
            // Unlike the form tier, only annotations actually written are counted, so a tier whose
            // values were all empty stays at 0 and is never inserted.
            if (tokensCount > 0 && tiersTokenCount != null) {
                Integer pastTokenCount = tiersTokenCount.get(tierName);
                if (pastTokenCount != null) {
                    tokensCount += pastTokenCount;
                }
                tiersTokenCount.put(tierName, tokensCount);
            }

        }

        logger.debug("END tokensToXmlEvents({})", prefix);

        return result;
    }

    /**
     * Reads the token's "_parentAnnotationID" info. A String is returned as is. For a String[],
     * other array or List, only the first element's text is returned. A non-MapToken, a missing
     * value or an empty container gives null. Any other object gives its toString.
     */
    protected static String firstParentId(Token token) {

        if (!(token instanceof Tokens.MapToken)) {
            logger.error("[firstParentId] token isn't a MapToken ({})", token == null ? null : token.getClass());
            return null;
        }
        Object oParentAnnotId = ((Tokens.MapToken) token).getInfo("_parentAnnotationID");

        if (oParentAnnotId instanceof String) {
            return (String) oParentAnnotId;

        } else if (oParentAnnotId == null) {
            logger.error("[firstParentId] token {} is associate to any parent annotation (null)", token.string());
            return null;

        } else if (oParentAnnotId instanceof String[]) {
            String[] aParentAnnotId = (String[]) oParentAnnotId;
            if (aParentAnnotId.length > 0) {
                logger.info("[firstParentId] token '{}' is the fusion of {} parent annotations (we use only the first id) : {}", token.string(), aParentAnnotId.length, Misc.joinStrings(", ", aParentAnnotId));
                return aParentAnnotId[0];

            } else {
                logger.error("[firstParentId] token '{}' is associate to any parent annotation (empty String[])", token.string());
                return null;
            }

        } else if (oParentAnnotId.getClass().isArray()) {
            Object[] aParentAnnotId = (Object[]) oParentAnnotId;
            if (aParentAnnotId.length > 0) {
                logger.info("[firstParentId] token '{}' is the fusion of {} parent annotations (we use only the first id) : {}", token.string(), aParentAnnotId.length, Misc.joinToString(", ", aParentAnnotId));
                return aParentAnnotId[0].toString();

            } else {
                logger.error("[firstParentId] token '{}' is associate to any parent annotation (empty Object[])", token.string());
                return null;
            }

        } else if (oParentAnnotId instanceof List) {
            List<?> lParentAnnotId = (List<?>) oParentAnnotId;
            if (lParentAnnotId.size() > 0) {
                logger.info("[firstParentId] token '{}' is the fusion of {} parent annotations (we use only the first id) : {}", token.string(), lParentAnnotId.size(), Misc.joinToString(", ", lParentAnnotId));
                return lParentAnnotId.get(0).toString();

            } else {
                logger.error("[firstParentId] token '{}' is associate to any parent annotation (empty List)", token.string());
                return null;
            }
        } else {
            logger.error("[firstParentId] unexpected class {} for parent annotation id ({}) => {}", oParentAnnotId.getClass(), "_parentAnnotationID", oParentAnnotId.toString());

            return oParentAnnotId.toString();
        }

    }

    /**
     * With tierName("sub-cat", "A_", OUTPUTTIERS_NAME), the result is "A_category". A null map
     * keeps the key, and a missing or empty mapped name also falls back to the key. A null or
     * empty prefix adds nothing.
     */
    public static String tierName(String tierKey, String prefix, Map<String, String> tierKeyName) {

        String tierName = tierKeyName != null ? tierKeyName.get(tierKey) : tierKey;
        if (tierName == null || tierName.isEmpty()) {
            tierName = tierKey;
        }

        if (prefix == null || prefix.isEmpty()) {
            return tierName;
        } else {
            return prefix.concat(tierName);
        }

    }

    /**
     * Emits ANNOTATION, then REF_ANNOTATION with its id, ref and optional previous id, then an
     * ANNOTATION_VALUE element holding the content, and closes both outer elements in reverse
     * order. A null list is replaced by a new one, so callers should use the returned list.
     */
    public static List<XMLEvent> addAnnotationRef(List<XMLEvent> tierEvents, StAXWriter staxWriter, String annotId, String annotRefId, String previousAnnotId, String... content) {

        if (tierEvents == null) {
            tierEvents = new ArrayList<>();
        }

        // One map is reused for all elements and cleared before each one, so attributes from one
        // element are not passed to the next.
        Map<String, String> attrs = new LinkedHashMap<>();

        //<ANNOTATION>
        attrs.clear();
        staxWriter.addStartElement(tierEvents, ANNOTATION_ELMT, attrs);

        //<REF_ANNOTATION>
        attrs.clear();
        attrs.put("ANNOTATION_ID", annotId);
        attrs.put(ANNOTATION_REF_ATT, annotRefId);
        if (previousAnnotId != null && !previousAnnotId.isEmpty()) {
            attrs.put(PREVIOUS_ANNOTATION_ATT, previousAnnotId);
        }
        staxWriter.addStartElement(tierEvents, REF_ANNOTATION_ELMT, attrs);

        // <ANNOTATION_VALUE>
        attrs.clear();
        staxWriter.addElementWithText(tierEvents, ANNOTATION_VALUE_ELMT, attrs, content);

        // </REF_ANNOTATION>        
        staxWriter.addEndElement(tierEvents, REF_ANNOTATION_ELMT);

        // </ANNOTATION>
        staxWriter.addEndElement(tierEvents, ANNOTATION_ELMT);

        return tierEvents;
    }

    @Override
    public void writeTokens(List<Token> tokens) throws IOException {
        // Runs the scan while tiersEvents still holds only earlier packets' tiers, so the events
        // already queued are processed without this packet's tiers.
        emptyQueue(false); //before add tiers to tiersEvents
        String tierName = tiersReader.packetTier(tokens);
        String tierPrefix = tiersReader.tierPrefix(tierName);
        // The prefix comes from the reader for the packet's input tier, so packets from different
        // source tiers fill separately named output tiers.
        tiersEvents = tokensToXmlEvents(tokens, Arrays.asList(outputTiersNames), tierPrefix, tiersEvents, tiersTypes, tiersTokenCount, this);
        inputTiersPrefix.put(tierName, tierPrefix);
    }

    @Override
    public void init(OutputStream outstream) throws IOException {
        tiersEvents.clear();
        tiersTypes.clear();
        tiersTokenCount.clear();
        inputTiersPrefix.clear();
        queueTier = null;
        inTiers = false;
        queueLT = null;
        inLTs = false;

        super.init(outstream);
    }

    @Override
    public void close() throws IOException {

        // The parent close runs while the pending tiers and types are still held; they are cleared
        // only afterwards.
        super.close();

        tiersEvents.clear();
        tiersTypes.clear();
        tiersTokenCount.clear();
        inputTiersPrefix.clear();
        queueTier = null;
        inTiers = false;
        queueLT = null;
        inLTs = false;

    }

    /**
     * Walks the queue by index because insertions grow the list. Each insert returns the index of
     * the event that triggered it, and the loop goes on from the next event. A TIER or
     * LINGUISTIC_TYPE start must carry its id attribute, because the value is read without a null
     * check.
     */
    @Override
    protected void emptyQueue(boolean close) {
        if (eventQueue != null && !eventQueue.isEmpty()) {

            StartElement se;
            QName seQName;
            String seName;
            Attribute seAtt;
            Attribute seTierNameAtt;

            EndElement ee;
            QName eeQName;
            String eeName;

            LinguisticType lt;

            XMLEvent event;

            int i = -1;
            while (++i < eventQueue.size()) {

                event = eventQueue.get(i);
                switch (event.getEventType()) {
                    case XMLEvent.START_ELEMENT:
                        se = event.asStartElement();
                        seQName = se.getName();
                        seName = seQName.getLocalPart();
                        if ("TIER".equals(seName)) {
                            QName attTierName = new QName(seQName.getNamespaceURI(), "TIER_ID", seQName.getPrefix());
                            seTierNameAtt = se.getAttributeByName(attTierName);
                            queueTier = seTierNameAtt.getValue();
                            inTiers = true;

                        } else if (inTiers && queueTier == null) {
                            //insert tokens after </TIER> or before </ANNOTATION_DOCUMENT>
                            i = insertTokensTier(eventQueue, i);
                        }

                        if ("LINGUISTIC_TYPE".equals(seName)) {
                            QName attName = new QName(seQName.getNamespaceURI(), LINGUISTIC_TYPE_ID_ATT, seQName.getPrefix());
                            seAtt = se.getAttributeByName(attName);
                            queueLT = seAtt.getValue();
                            inLTs = true;
                            // A pending type whose default id matches one the source defines is
                            // dropped, so the id is not defined twice.
                            Iterator<LinguisticType> itLT_ = tiersTypes.iterator();
                            while (itLT_.hasNext()) {
                                lt = itLT_.next();
                                if (lt.defaultTypeId.equals(queueLT)) {
                                    //This LinguisticType is already defined => do not add another one
                                    logger.debug("LinguisticType {} yet defined in the EAF file", queueLT);
                                    itLT_.remove();
                                }
                            }
                        } else if (inLTs && queueLT == null) {
                            i = insertLinguisticTypes(eventQueue, i);
                        }

                        break;

                    case XMLEvent.END_ELEMENT:
                        ee = event.asEndElement();
                        eeQName = ee.getName();
                        eeName = eeQName.getLocalPart();
                        if ("TIER".equals(eeName)) {
                            queueTier = null;
                        }
                        if ("LINGUISTIC_TYPE".equals(eeName)) {
                            queueLT = null;
                        }
                        // Before the closing ANNOTATION_DOCUMENT, remaining tiers go in first and
                        // pending types after them at the advanced index. Types that the tiers
                        // needed are therefore still written if no earlier position took them.
                        if ("ANNOTATION_DOCUMENT".equals(eeName)) {
                            if (!tiersEvents.isEmpty()) {
                                //insert tokens tiers before </ANNOTATION_DOCUMENT>
                                i = insertTokensTier(eventQueue, i);
                            }
                            i = insertLinguisticTypes(eventQueue, i);
                        }

                        break;
                }

            }

        }

        super.emptyQueue(close);
    }

    /**
     * The pending linguistic types are inserted at i and removed from tiersTypes. The returned
     * index points at the event that was at i.
     */
    protected int insertLinguisticTypes(List<XMLEvent> eventQueue, int i) {
        Iterator<LinguisticType> itLT = tiersTypes.iterator();
        while (itLT.hasNext()) {
            // Passing null for the type id writes each type under its defaultTypeId. Types come
            // out in the order tiersTypes first received them.
            List<XMLEvent> ltEvents = itLT.next().addLinguisticType(null, null, this);
            eventQueue.addAll(i, ltEvents);
            i += ltEvents.size();
            itLT.remove();
        }
        return i;
    }

    /**
     * For each input tier, in the order of its first packet, this inserts the output tiers in
     * outputTiersNames order. For example, prefix "A_" gives A_tokens, A_category, A_lemma,
     * A_morpho. Any tier names left over are then inserted in hash order. Every handled tier
     * leaves tiersEvents, and one with no counted annotations is dropped.
     */
    protected int insertTokensTier(List<XMLEvent> eventQueue, int i) {
        Iterator<Map.Entry<String, String>> it = inputTiersPrefix.entrySet().iterator();
        Map.Entry<String, String> inputTier;
        String inputTierName;
        String tierPrefix;
        String outputTierName;
        List<XMLEvent> tierEvents;
        Integer tierTokenCount;

        Iterator<Map.Entry<String, List<XMLEvent>>> it2;
        Map.Entry<String, List<XMLEvent>> next;

        while (it.hasNext()) {
            inputTier = it.next();
            inputTierName = inputTier.getKey();
            tierPrefix = inputTier.getValue();
            for (String outputTierKey : outputTiersNames) {
                //NOT iterate on tiersEvents.keySet()) to insert tokens tiers in the wanted order
                outputTierName = tierName(outputTierKey, tierPrefix, OUTPUTTIERS_NAME);
                if (tiersEvents.containsKey(outputTierName)) {

                    tierEvents = tiersEvents.remove(outputTierName);
                    tierTokenCount = tiersTokenCount.get(outputTierName);
                    if (tierTokenCount != null && tierTokenCount > 0) {
                        // The TIER end tag is added only now, so a tier stays open and can be
                        // extended by later packets until it is placed.
                        addEndElement(tierEvents, "TIER");
                        eventQueue.addAll(i, tierEvents);
                        i += tierEvents.size();
                    } else {
                        logger.debug("Empty tier {}, don't insert it", outputTierName);
                    }
                }

            }

        }

        if (!tiersEvents.isEmpty()) {
            for (it2 = tiersEvents.entrySet().iterator(); it2.hasNext();) {
                next = it2.next();
                outputTierName = next.getKey();
                tierEvents = next.getValue();

                tierTokenCount = tiersTokenCount.get(outputTierName);
                if (tierTokenCount != null && tierTokenCount > 0) {
                    addEndElement(tierEvents, "TIER");
                    eventQueue.addAll(i, tierEvents);
                    i += tierEvents.size();
                } else {
                    logger.debug("Empty tier {}, don't insert it", outputTierName);
                }
                it2.remove();
            }
        }
        return i;
    }

    @Override
    public boolean interconnect(Reader r) {
        // Only an ELAN tokens reader qualifies. It gets this writer's event queue as its event
        // memory, so the source events it reads land where emptyQueue scans them.
        if (r instanceof ELANliteStAXReader.ELANliteTokensReader) {
            logger.debug("connect ELAN Reader/Writer");
            ELANliteStAXReader.ELANliteTokensReader elanReader = (ELANliteStAXReader.ELANliteTokensReader) r;

            elanReader.setEventMemory(getEventQueue());

            // The same reader later supplies each packet's tier name and prefix to writeTokens.
            tiersReader = (TiersReader.TiersTokensReader) r;

            return true;
        }
        return false;
    }

    @Override
    public boolean isConnectableReader(Class<? extends Reader> readerClass) {
        // Subclasses of the ELAN tokens reader are also accepted.
        return ELANliteStAXReader.ELANliteTokensReader.class.isAssignableFrom(readerClass);
    }

}
