/*
 * Writes token packets as ELAN-style annotation tiers, splicing them into an XML event stream that
 * a connected ELAN reader feeds into this writer's queue. interconnect hands the reader the
 * writer's event queue and keeps it as tiersReader. writeTokens then turns each packet into Tier
 * objects of RefAnnotation entries, one tier per output key and input-tier prefix, and records the
 * linguistic types they need. emptyQueue scans queued events before flushing them: it inserts
 * pending tiers before the first non-TIER element that follows a TIER, and pending LINGUISTIC_TYPE
 * declarations after the existing ones, or else before ANNOTATION_DOCUMENT closes. Pending tiers
 * and types are removed once emitted and reset by init and close.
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
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELANliteTokensWriter extends StAXQueueWriter implements TokensWriter, Writer.Interconnected, StAXWriter.XMLEventer {


	static final Logger logger = LoggerFactory.getLogger(ELANliteTokensWriter.class);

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
	 * Describes one LINGUISTIC_TYPE declaration. Null fields are left out of the emitted
	 * attributes. equals is not overridden, so sets of these compare by identity; tiersTypes holds
	 * the shared constants, so each constant is recorded only once.
	 */
	public static class LinguisticType {
		final String defaultTypeId;
		final Boolean timeAlignable;
		final String constraints;
		final Boolean graphicReferences;
		final String controlledVocabularyRef;
		final String extRef;
		final String lexiconRef;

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
		 * TIME_ALIGNABLE is derived from the constraint: it is true for null, "Time_Subdivision"
		 * or "Included_In", and false otherwise. For example, "Symbolic_Subdivision" gives false.
		 */
		public LinguisticType(String defaultTypeId, String constraints) {
			this(defaultTypeId, (constraints == null || constraints.equals("Time_Subdivision") || constraints.equals("Included_In")) ? Boolean.TRUE : Boolean.FALSE, constraints, null, null, null, null);
		}

		/**
		 * Keeps every attribute and replaces only the type id, falling back to the current id when
		 * copyDefaultTypeId is null.
		 */
		public LinguisticType copy(String copyDefaultTypeId) {
			return new LinguisticType(copyDefaultTypeId != null ? copyDefaultTypeId : defaultTypeId, timeAlignable, constraints, graphicReferences, controlledVocabularyRef, extRef, lexiconRef);
		}

		/**
		 * Attributes go into a LinkedHashMap so they are emitted in a fixed order, with
		 * LINGUISTIC_TYPE_ID first. A null typeId falls back to defaultTypeId.
		 */
		public List<XMLEvent> addLinguisticType(List<XMLEvent> events, String typeId, StAXWriter staxWriter) {
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put(LINGUISTIC_TYPE_ID_ATT, typeId != null ? typeId : defaultTypeId);
			if (timeAlignable != null)
				attrs.put(TIME_ALIGNABLE_ATT, timeAlignable.toString());
			if (constraints != null)
				attrs.put(CONSTRAINTS_ATT, constraints);
			if (graphicReferences != null)
				attrs.put(GRAPHIC_REFERENCES_ATT, graphicReferences.toString());
			if (controlledVocabularyRef != null)
				attrs.put(CONTROLLED_VOCABULARY_REF_ATT, controlledVocabularyRef);
			if (extRef != null)
				attrs.put(EXT_REF_ATT, extRef);
			if (lexiconRef != null)
				attrs.put(LEXICON_REF_ATT, lexiconRef);
			events = staxWriter.addEmptyElement(events, LINGUISTIC_TYPE_ELMT, attrs);
			return events;
		}
	}

	/**
	 * Token tiers subdivide their parent annotation; tag tiers hold one value per token
	 * annotation, and DEFAULT_LT covers tier keys with no mapped type.
	 */
	public static final LinguisticType TOKENS_LT = new LinguisticType("S-Tokens", "Symbolic_Subdivision");
	public static final LinguisticType TAG_LT = new LinguisticType("S-Tag", "Symbolic_Association");
	public static final LinguisticType TAGS_LT = new LinguisticType("S-Tags", "Symbolic_Subdivision");
	public static final LinguisticType DEFAULT_LT = TAG_LT;

	/**
	 * Holds the annotation id and text value shared by every concrete annotation; subclasses
	 * supply only the XML shape through addToEvents.
	 */
	public static abstract class TierAnnotationImpl implements TierAnnotation {
		public String id;
		public String value;
		@Override
		public String id() {return id;}
		@Override
		public String value() {return value;}
		public TierAnnotationImpl(String id, String value) {
			this.id = id;
			this.value = value;
		}
	}
	/**
	 * annotationRef is the parent annotation id. previousAnnotation links to the preceding sibling
	 * under the same parent, or is null for the first one.
	 */
	public static class RefAnnotation extends TierAnnotationImpl implements TierAnnotation {
		public String annotationRef;
		public String previousAnnotation;
		public RefAnnotation(String id, String value, String annotationRef, String previousAnnotation) {
			super(id, value);
			this.annotationRef = annotationRef;
			this.previousAnnotation = previousAnnotation;
		}
		@Override
		public List<XMLEvent> addToEvents(List<XMLEvent> queue, StAXWriter staxWriter) {
			return addAnnotationRef(queue, staxWriter, id(), annotationRef, previousAnnotation, value());
		}
	}

	/**
	 * An output tier being built: its name (already prefixed), its linguistic type and its
	 * annotations in insertion order. Successive writeTokens calls append to the same Tier object.
	 */
	public static class Tier {
		public String name;
		public LinguisticType linguisticType;
		public List<TierAnnotation> tierAnnotations = new ArrayList<>();
		public Tier(String name, LinguisticType linguisticType) {
			this.name = name;
			this.linguisticType = linguisticType;
		}
		public List<XMLEvent> addStartToEvents(List<XMLEvent> queue, StAXWriter staxWriter) {
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put("TIER_ID", name);
			// A null type falls back to DEFAULT_LT's id, "S-Tag".
			attrs.put(LINGUISTIC_TYPE_REF_ATT, linguisticType == null ? DEFAULT_LT.defaultTypeId : linguisticType.defaultTypeId);
			queue = staxWriter.addStartElement(queue, "TIER", attrs);
			return queue;
		}
		public List<XMLEvent> addEndToEvents(List<XMLEvent> queue, StAXWriter staxWriter) {
			return staxWriter.addEndElement(queue, "TIER");
		}
	}

	/**
	 * Tier keys produced for each packet; their order also fixes the order in which
	 * insertTokensTier emits a packet's tiers.
	 */
	protected String[] outputTiersNames = {"form", "sub-cat", "lemma", "msi"};
	/**
	 * Maps a tier key to the tier name suffix. For example, "msi" with prefix "A_" gives the tier
	 * "A_morpho".
	 */
	public static final Map<String, String> OUTPUTTIERS_NAME = new HashMap<>();
	static {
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
	 * Keys that are missing here fall back to DEFAULT_LT in tokensToTierAnnotations.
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
	 * Per-key suffix inserted into annotation ids. The map is mutable: keys that are missing get a
	 * generated prefix stored here on first use, shared by all instances.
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
	 * A key that is present with a null formatter yields no annotations for that tier. Keys that
	 * are absent use TokenFormatters.appendColumn.
	 */
	public static final Map<String, TokenFormatter> outputTiersFormatter = new HashMap<>();

	/**
	 * Returns null, so the writer adds no prolog of its own; the document structure comes from the
	 * queued reader events.
	 */
	@Override
	public List<XMLEvent> startDocument(String encoding) {
		// no header
		return null;
	}

	/**
	 * Returns null for the same reason: the closing events are taken from the queue.
	 */
	@Override
	public List<XMLEvent> endDocument() {
		// no end document element
		return null;
	}

	/**
	 * Pending tiers keyed by prefixed tier name. Entries stay here until insertTokensTier emits or
	 * drops them.
	 */
	protected Map<String, Tier> tiersAnnotations = new HashMap<>();
	/**
	 * Linguistic types still to be declared, in first-use order. Entries are removed when found
	 * already in the document or once inserted.
	 */
	protected Set<LinguisticType> tiersTypes = new LinkedHashSet<>();
	protected Map<String, Integer> tiersTokenCount = new HashMap<>();

	/**
	 * Converts tier keys into a key-to-name map using OUTPUTTIERS_NAME; unknown keys keep their
	 * own key as name.
	 */
	public static Map<String, Tier> tokensToTierAnnotations(List<Token> tokens, Iterable<String> outputTiers, String prefix, Map<String, Tier> tiers, Set<LinguisticType> tiersTypes) {
		Map<String, String> outputTiersMap = new HashMap<>();
		for ( String ot : outputTiers) {
			String name = OUTPUTTIERS_NAME.get(ot);
			outputTiersMap.put(ot, name != null ? name : ot);
		}
		return tokensToTierAnnotations(tokens, outputTiersMap, prefix, tiers, tiersTypes);
	}

	/**
	 * Builds or extends tiers from a packet. "form" is handled first, so the other tiers can point
	 * to each token's form annotation. Ids are the parent id plus the tier's id prefix plus a
	 * running count of consecutive tokens sharing that parent. tiers and tiersTypes are updated in
	 * place when given.
	 */
	public static Map<String, Tier> tokensToTierAnnotations(List<Token> tokens, Map<String, String> outputTiers, String prefix, Map<String, Tier> tiers, Set<LinguisticType> tiersTypes) {
		Map<String, Tier> result = tiers != null ? tiers : new HashMap<String, Tier>();
		Map<Token,String> tokensAnnotRefId = null;
		// tokensAnnotRefId stays null without a form tier; other tiers then attach straight to the
		// token's own parent annotation.
		if (outputTiers.containsKey("form")) {
			tokensAnnotRefId = new HashMap<>();
			String tierName = tierName("form", prefix, outputTiers);
			Tier tier = result.get(tierName);
			if (tier == null) {
				LinguisticType lt = OUTPUTTIERS_LINGUISTICTYPE.get("form");
				if (lt == null) lt = DEFAULT_LT;
				if (tiersTypes != null) tiersTypes.add(lt);
				tier = new Tier(tierName, lt);
				result.put(tierName, tier);
			}
			// These counters restart with each call, so ids count from 0 again in every packet.
			String lastParentAnnotId = null; int lastParentAnnotIdCount = 0;
			String lastTokenAnnotId = null;
			for (Token token: tokens) {
				// A token with no parent id inherits the previous token's parent. For the first
				// token the parent becomes "" and a warning is logged.
				String parentAnnotId = firstParentId(token);
				if (parentAnnotId == null) {
					if (lastParentAnnotId != null) parentAnnotId = lastParentAnnotId;
					else {
						logger.warn("First token '{}' hasn't parent id, we use ''", token.toString());
						parentAnnotId = "";
					}
				}
				// Example: three tokens under parent "a12" give count 0, 1, 2 and ids "a12t0",
				// "a12t1", "a12t2". A new parent resets the count to 0.
				if (lastParentAnnotId != null && lastParentAnnotId.equals(parentAnnotId))
					lastParentAnnotIdCount ++;
				else
					lastParentAnnotIdCount = 0;
				// If "form" has no id prefix, the first "x", "xx", ... not already used as a
				// prefix is chosen and stored, so later calls reuse it.
				String idPrefix = outputTiersIdprefix.get("form");
				if (idPrefix == null) {
					idPrefix = "x";
					while (outputTiersIdprefix.containsValue(idPrefix)) {
						idPrefix = idPrefix + "x";
					}
					outputTiersIdprefix.put("form", idPrefix);
				}
				String tokenAnnotId = new StringBuilder(parentAnnotId).append(idPrefix).append(lastParentAnnotIdCount).toString();
				tokensAnnotRefId.put(token, tokenAnnotId);
				// PREVIOUS_ANNOTATION is set only after the first token under a parent. In the
				// example, "a12t1" points to "a12t0", and "a12t0" has none.
				tier.tierAnnotations.add(new RefAnnotation(tokenAnnotId, token.string(), parentAnnotId, lastParentAnnotIdCount > 0 ? lastTokenAnnotId : null));
				lastParentAnnotId = parentAnnotId;
				lastTokenAnnotId = tokenAnnotId;
			}
		}
		// Every other key makes one tier. Values come from the formatter map or from appendColumn.
		for ( Map.Entry<String,String> tierEntry : outputTiers.entrySet() ) {
			String tierKey = tierEntry.getKey();
			if ("form".equals(tierKey))
				continue;
			String tierName = tierName(tierKey, prefix, outputTiers);
			Tier tier = result.get(tierName);
			if (tier == null) {
				LinguisticType lt = OUTPUTTIERS_LINGUISTICTYPE.get(tierKey);
				if (lt == null) lt = DEFAULT_LT;
				if (tiersTypes != null) tiersTypes.add(lt);
				tier = new Tier(tierName, lt);
				result.put(tierName, tier);
			}
			String lastParentAnnotId = null; int lastParentAnnotIdCount = 0;
			String lastTokenAnnotId = null;
			for (Token token: tokens) {
				// With a form tier, the parent is the token's form annotation. The lemma of form
				// "a12t0" thus gets id "a12t0l0" and refers to "a12t0".
				String parentAnnotId = (tokensAnnotRefId != null && tokensAnnotRefId.containsKey(token)) ? tokensAnnotRefId.get(token) :  firstParentId(token);
				if (parentAnnotId == null) {
					if (lastParentAnnotId != null) parentAnnotId = lastParentAnnotId;
					else {
						logger.warn("First token '{}' hasn't parent id, we use ''", token.toString());
						parentAnnotId = "";
					}
				}
				if (lastParentAnnotId != null && lastParentAnnotId.equals(parentAnnotId))
					lastParentAnnotIdCount ++;
				else
					lastParentAnnotIdCount = 0;
				// Same prefix generation as for "form". For example, an unknown key gets "x", and
				// the next unknown key gets "xx".
				String idPrefix = outputTiersIdprefix.get(tierKey);
				if (idPrefix == null) {
					idPrefix = "x";
					while (outputTiersIdprefix.containsValue(idPrefix)) {
						idPrefix = idPrefix + "x";
					}
					outputTiersIdprefix.put(tierKey, idPrefix);
				}
				String tokenAnnotId = new StringBuilder(parentAnnotId).append(idPrefix).append(lastParentAnnotIdCount).toString();
				String annotValue = null;
				if (outputTiersFormatter.containsKey(tierKey)) {// specific Token format
					TokenFormatter tf = outputTiersFormatter.get(tierKey);
					if (tf != null)
						annotValue = tf.format(token);
				}
				else// use TokenFormatters.appendColumn
					annotValue = TokenFormatters.appendColumn(tierKey, null, token).toString();
				// Null or empty values add no annotation, but the running ids still advance. The
				// previous annotation is the last one written under the same parent.
				if (annotValue != null && !annotValue.isEmpty()) { // append annotation only if annotValue is significant
					tier.tierAnnotations.add(new RefAnnotation(tokenAnnotId, annotValue, parentAnnotId, lastParentAnnotIdCount > 0 ? lastTokenAnnotId : null));
					lastTokenAnnotId = tokenAnnotId;
				} else if (lastParentAnnotIdCount == 0)
					lastTokenAnnotId = null;
				lastParentAnnotId = parentAnnotId;
			}
		}
		return result;
	}

	/**
	 * Reads the "_parentAnnotationID" info of a MapToken. For a String, array or List it returns
	 * the first id; for other objects it returns their toString. It returns null for
	 * non-MapTokens, a missing value or an empty collection, and callers then fall back to the
	 * previous parent.
	 */
	@SuppressWarnings("unchecked")
	protected static String firstParentId(Token token) {
		if (! (token instanceof Tokens.MapToken)) {
			logger.debug("[firstParentId] token isn't a MapToken ({})", token == null ? null : token.getClass());
			return null;
		}
		Object oParentAnnotId = ((Tokens.MapToken)token).getInfo("_parentAnnotationID");
		if (oParentAnnotId instanceof String)
			return (String)oParentAnnotId;
		if (oParentAnnotId == null)
			return null;
		if ( oParentAnnotId instanceof String[] ) {
			String[] aParentAnnotId = (String[])oParentAnnotId;
			if (aParentAnnotId.length > 0) {
				logger.debug( "[firstParentId] token '{}' is the fusion of {} parent annotations (we use only the first id) : {}"
						, token.string()
						, aParentAnnotId.length
						, Misc.joinStrings(", ", aParentAnnotId));
				return aParentAnnotId[0];
			}
			logger.warn("[firstParentId] token '{}' is associate to any parent annotation (empty String[])", token.string());
			return null;
		}
		// Arrays other than String[] are read through an Object[] cast, and the first element's
		// toString is used.
		if ( oParentAnnotId.getClass().isArray() ) {
			Object[] aParentAnnotId = (Object[])oParentAnnotId;
			if (aParentAnnotId.length > 0) {
				logger.debug( "[firstParentId] token '{}' is the fusion of {} parent annotations (we use only the first id) : {}"
						, token.string()
						, aParentAnnotId.length
						, Misc.joinToString(", ", aParentAnnotId));
				return aParentAnnotId[0].toString();
			}
			logger.warn("[firstParentId] token '{}' is associate to any parent annotation (empty Object[])", token.string());
			return null;
		}
		if ( oParentAnnotId instanceof List) {
			List<?> lParentAnnotId = (List<?>)oParentAnnotId;
			if (lParentAnnotId.size() > 0) {
				logger.debug( "[firstParentId] token '{}' is the fusion of {} parent annotations (we use only the first id) : {}"
						, token.string()
						, lParentAnnotId.size()
						, Misc.joinToString(", ", lParentAnnotId));
				return lParentAnnotId.get(0).toString();
			}
			logger.warn("[firstParentId] token '{}' is associate to any parent annotation (empty List)", token.string());
			return null;
		}
		logger.warn( "[firstParentId] unexpected class {} for parent annotation id ({}) => {}"
				, oParentAnnotId.getClass()
				, "_parentAnnotationID"
				, oParentAnnotId.toString());
		return oParentAnnotId.toString();
	}

	/**
	 * The name is taken from tierKeyName, falling back to the key when the map is null or the
	 * entry is null or empty. A non-empty prefix is then prepended: ("form", "A_",
	 * OUTPUTTIERS_NAME) gives "A_tokens".
	 */
	public static String tierName(String tierKey, String prefix, Map<String, String> tierKeyName) {
		String tierName = tierKeyName != null ? tierKeyName.get(tierKey) : tierKey;
		if (tierName == null || tierName.isEmpty())
			tierName = tierKey;
		return prefix != null && !prefix.isEmpty() ? prefix.concat(tierName) : tierName;
	}

	/**
	 * Emits ANNOTATION wrapping REF_ANNOTATION wrapping ANNOTATION_VALUE with content as text. The
	 * list is created first when null, so every staxWriter call appends to this same list.
	 */
	public static List<XMLEvent> addAnnotationRef(List<XMLEvent> tierEvents, StAXWriter staxWriter, String annotId, String annotRefId, String previousAnnotId, String... content) {
		if (tierEvents == null)
			tierEvents = new ArrayList<XMLEvent>();
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.clear();
		staxWriter.addStartElement(tierEvents, ANNOTATION_ELMT, attrs);
		attrs.clear();
		attrs.put("ANNOTATION_ID", annotId);
		attrs.put(ANNOTATION_REF_ATT, annotRefId);
		// PREVIOUS_ANNOTATION is omitted for null or empty ids, which marks the first annotation
		// under a parent.
		if (previousAnnotId != null && !previousAnnotId.isEmpty())
			attrs.put(PREVIOUS_ANNOTATION_ATT, previousAnnotId);
		staxWriter.addStartElement(tierEvents, REF_ANNOTATION_ELMT, attrs);
		attrs.clear();
		staxWriter.addElementWithText(tierEvents, ANNOTATION_VALUE_ELMT, attrs, content);
		staxWriter.addEndElement(tierEvents, REF_ANNOTATION_ELMT);
		staxWriter.addEndElement(tierEvents, ANNOTATION_ELMT);
		return tierEvents;
	}

	/**
	 * Needs tiersReader, which interconnect sets. Events queued before this packet are scanned and
	 * flushed first, against the tiers recorded so far. The packet's tiers are then merged into
	 * the pending ones under the prefix of its input tier.
	 */
	@Override
	public void writeTokens(List<Token> tokens) throws IOException {
		emptyQueue(false);
		String tierName = tiersReader.packetTier(tokens);
		String tierPrefix = tiersReader.tierPrefix(tierName);
		tiersAnnotations = tokensToTierAnnotations(tokens, Arrays.asList(outputTiersNames), tierPrefix, tiersAnnotations, tiersTypes);
		// inputTiersPrefix is a LinkedHashMap, so insertTokensTier emits input tiers in the order
		// they were first seen; putting a name again keeps its place.
		inputTiersPrefix.put(tierName, tierPrefix);
	}

	/**
	 * Clears all pending tiers, types and scan flags before the parent opens the stream, so a
	 * reused writer starts empty.
	 */
	@Override
	public void init(OutputStream outstream) throws IOException {
		tiersAnnotations.clear();
		tiersTypes.clear();
		inputTiersPrefix.clear();
		queueTier = null; inTiers = false;
		queueLT = null; inLTs = false;
		super.init(outstream);
	}

	/**
	 * State is cleared only after the parent close, so it stays in place for anything the parent
	 * does while closing.
	 */
	@Override
	public void close() throws IOException {
		super.close();
		tiersAnnotations.clear();
		tiersTypes.clear();
		inputTiersPrefix.clear();
		queueTier = null; inTiers = false;
		queueLT = null; inLTs = false;
	}

	/**
	 * Id of the TIER open at the current scan point, or null between tiers. inTiers records that
	 * at least one TIER has been seen. queueLT and inLTs track LINGUISTIC_TYPE the same way.
	 */
	protected String queueTier = null;
	protected boolean inTiers = false;
	protected String queueLT = null;
	protected boolean inLTs = false;

	/**
	 * dynamicEmptyQueue flushes the queue up to an insertion point. dynamicSkipQueue writes tiers
	 * directly instead of inserting them into the queue.
	 */
	boolean dynamicEmptyQueue = true;
	boolean dynamicSkipQueue = true;

	/**
	 * When true, tiers with no annotations are dropped rather than written as empty TIER elements.
	 */
	protected boolean removeEmptyTier = true;

	/**
	 * Walks the queue and inserts pending content at three points: before the first element that
	 * follows a TIER, after the existing LINGUISTIC_TYPE declarations, and before
	 * ANNOTATION_DOCUMENT closes. The parent then flushes what remains. The index i may be reset
	 * or advanced by the helpers, so after each insertion it still points at the current event.
	 */
	@Override
	protected void emptyQueue(boolean close) {
		if (eventQueue != null && !eventQueue.isEmpty()) {
			// Starts at -1 because the loop pre-increments, which also lets helpers return the
			// current event's index and have the scan move past it.
			int i = -1;
			while(++i < eventQueue.size()) {
				XMLEvent event = eventQueue.get(i);
				int eventType = event.getEventType();
				switch(eventType) {
				case XMLStreamConstants.START_ELEMENT:
					StartElement se = event.asStartElement();
					QName seQName = se.getName();
					String seName = seQName.getLocalPart();
					// Tier ids are read from TIER_ID in the element's own namespace and prefix.
					if ("TIER".equals(seName)) {
						QName attTierName = new QName(seQName.getNamespaceURI(), "TIER_ID", seQName.getPrefix());
						Attribute seTierNameAtt = se.getAttributeByName(attTierName);
						queueTier = seTierNameAtt.getValue();
						inTiers = true;
					}
					else
						if (inTiers && queueTier == null) {
							if (dynamicEmptyQueue) {
								super.emptyQueue(false, i);
								i = 0;
							}
							i = insertTokensTier(i);
						}
					if (LINGUISTIC_TYPE_ELMT.equals(seName)) {
						QName attName = new QName(seQName.getNamespaceURI(), LINGUISTIC_TYPE_ID_ATT, seQName.getPrefix());
						Attribute seAtt = se.getAttributeByName(attName);
						queueLT = seAtt.getValue();
						inLTs = true;
						// A type the document already declares is removed from the pending set so
						// it is not declared twice.
						Iterator<LinguisticType> itLT = tiersTypes.iterator();
						while (itLT.hasNext()) {
							LinguisticType lt = itLT.next();
							if (lt.defaultTypeId.equals(queueLT)) {
								logger.debug("LinguisticType {} yet defined in the EAF file", queueLT);
								itLT.remove();
							}
						}
					}
					else
						if (inLTs && queueLT == null)
							i = insertLinguisticTypes(i);
					break;
				case XMLStreamConstants.END_ELEMENT:
					EndElement ee = event.asEndElement();
					QName eeQName = ee.getName();
					String eeName = eeQName.getLocalPart();
					if ("TIER".equals(eeName))
						queueTier = null;
					if (LINGUISTIC_TYPE_ELMT.equals(eeName))
						queueLT = null;
					// Tiers still pending here, for example when no element followed the tiers,
					// are placed just before the document closes.
					if (ANNOTATION_DOCUMENT_ELMT.equals(eeName)) {
						if (!tiersAnnotations.isEmpty()) {
							if (dynamicEmptyQueue) {
								super.emptyQueue(false, i);
								i = 0;
							}
							i = insertTokensTier(i);
						}
						// Types not declared yet, when the linguistic types end the document
						i = insertLinguisticTypes(i);
					}
					break;
				}
			}
		}
		super.emptyQueue(close);
	}

	/**
	 * Inserts the pending linguistic types at index i, removes them from tiersTypes and returns the
	 * index past them, so the scan does not read them again.
	 */
	protected int insertLinguisticTypes(int i) {
		Iterator<LinguisticType> itLT = tiersTypes.iterator();
		while (itLT.hasNext()) {
			// A null list and a null type id make each type build a fresh event list under its
			// default id.
			List<XMLEvent> ltEvents = itLT.next().addLinguisticType(null, null, this);
			eventQueue.addAll(i, ltEvents);
			i += ltEvents.size();
			itLT.remove();
		}
		return i;
	}

	/**
	 * Emits pending tiers at queue index i and returns the index of the event that was at i. Tiers
	 * are taken first per input tier, in outputTiersNames order, then in the map's order for any
	 * left over. Every visited tier is removed, even when it is dropped as empty.
	 */
	protected int insertTokensTier(int i) {
		// add common tiers
		Iterator<Map.Entry<String, String>> it = inputTiersPrefix.entrySet().iterator();
		while( it.hasNext()) {
			Map.Entry<String, String> inputTier = it.next();
			String tierPrefix = inputTier.getValue();
			for ( String outputTierKey : outputTiersNames) {
				String outputTierName = tierName(outputTierKey, tierPrefix, OUTPUTTIERS_NAME);
				if (tiersAnnotations.containsKey(outputTierName)) {
					// Removing the tier here ensures a later call cannot emit it again.
					Tier tier = tiersAnnotations.remove(outputTierName);
					if (removeEmptyTier && tier.tierAnnotations.isEmpty())
						logger.debug("Empty tier {}, don't insert it", outputTierName);
					else {
						// Direct writing first flushes the i events before the insertion point so
						// the tier follows them. The current event is then at index 0.
						if (dynamicSkipQueue) {
							if (i > 0) {
								super.emptyQueue(false, i);
								i = 0;
							}
							try {
								List<XMLEvent> someEvents = tier.addStartToEvents(null, this);
								writeXmlEvents(someEvents);
								for (TierAnnotation annot : tier.tierAnnotations) {
									someEvents = annot.addToEvents(null, this);
									writeXmlEvents(someEvents);
								}
								someEvents = tier.addEndToEvents(null, this);
								writeXmlEvents(someEvents);
							} catch(IOException e) {
								logger.error("IOException when writing writing tier '{}' : {}", outputTierName, e.getLocalizedMessage());
								logger.debug("...", e);
								// The failure is stored in writeFailure instead of thrown, so
								// scanning goes on and the remaining tiers are still attempted.
								writeFailure = e;
							}
						}
						else {
							// The queued path inserts the tier's events at i and moves i past
							// them, then optionally flushes through them.
							List<XMLEvent> tierEvents = tier.addStartToEvents(null, this);
							for (TierAnnotation annot : tier.tierAnnotations) {
								annot.addToEvents(tierEvents, this);
							}
							tier.addEndToEvents(tierEvents, this);
							eventQueue.addAll(i, tierEvents);
							i += tierEvents.size();
							if (dynamicEmptyQueue) {
								super.emptyQueue(false, i);
								i = 0;
							}
						}
					}
				}
			}
		}
		// for others tiers
		if (!tiersAnnotations.isEmpty()) {
			// Leftover tiers have keys not matched by any recorded prefix and output key; HashMap
			// order decides their sequence.
			Iterator<Map.Entry<String, Tier>> it1 = tiersAnnotations.entrySet().iterator();
			while (it1.hasNext()) {
				Map.Entry<String, Tier> next = it1.next();
				String outputTierName = next.getKey();
				Tier tier = next.getValue();
				if (removeEmptyTier && tier.tierAnnotations.isEmpty())
					logger.debug("Empty tier {}, don't insert it", outputTierName);
				else {
					if (dynamicSkipQueue) {
						if (i > 0) {
							super.emptyQueue(false, i);
							i = 0;
						}
						try {
							List<XMLEvent> someEvents = tier.addStartToEvents(null, this);
							writeXmlEvents(someEvents);
							for (TierAnnotation annot : tier.tierAnnotations) {
								someEvents = annot.addToEvents(null, this);
								writeXmlEvents(someEvents);
							}
							someEvents = tier.addEndToEvents(null, this);
							writeXmlEvents(someEvents);
						} catch(IOException e) {
							logger.error("IOException when writing tier '{}' : {}", outputTierName, e.getLocalizedMessage());
							logger.debug("...", e);
							writeFailure = e;
						}
					}
					else {
						List<XMLEvent> tierEvents = tier.addStartToEvents(null, this);
						for (TierAnnotation annot : tier.tierAnnotations) {
							annot.addToEvents(tierEvents, this);
						}
						tier.addEndToEvents(tierEvents, this);
						eventQueue.addAll(i, tierEvents);
						i += tierEvents.size();
						if (dynamicEmptyQueue) {
							super.emptyQueue(false, i);
							i = 0;
						}
					}
				}
				// Removed through the iterator so the map can shrink during iteration without
				// errors.
				it1.remove();
			}
		}
		// The returned index always points at the event that was current on entry, so the caller's
		// loop steps past it.
		return i;
	}

	/**
	 * An annotation that appends its XML events to queue, or to a new list when queue is null, and
	 * returns that list.
	 */
	public static interface TierAnnotation {
		String id();
		String value();
		List<XMLEvent> addToEvents(List<XMLEvent> queue, StAXWriter staxWriter);
	}

	/**
	 * Supplies packetTier and tierPrefix for writeTokens; set by interconnect.
	 */
	TiersReader.TiersTokensReader tiersReader;
	/**
	 * Maps each input tier name to the prefix used for its output tiers, in first-seen order.
	 */
	LinkedHashMap<String, String> inputTiersPrefix = new LinkedHashMap<>();

	/**
	 * Only an ELANliteTokensReader is accepted. It receives this writer's event queue as its event
	 * memory, so the events it parses land in the queue that emptyQueue scans, and it is kept as
	 * tiersReader.
	 */
	@Override
	public boolean interconnect(Reader r) {
		if (r instanceof ELANliteStAXReader.ELANliteTokensReader) {
			logger.debug("connect ELAN Reader/Writer");
			((ELANliteStAXReader.ELANliteTokensReader) r).setEventMemory(getEventQueue());
			this.tiersReader = (TiersReader.TiersTokensReader) r;
			return true;
		}
		return false;
	}

	/**
	 * Accepts ELANliteTokensReader and its subclasses, the same readers interconnect accepts.
	 */
	@Override
	public boolean isConnectableReader(Class<? extends Reader> readerClass) {
		return ELANliteStAXReader.ELANliteTokensReader.class.isAssignableFrom(readerClass);
	}

}
