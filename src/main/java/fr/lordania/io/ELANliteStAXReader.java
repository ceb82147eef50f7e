package fr.lordania.io;

import fr.lordania.io.opts.StAXEventReader;
import fr.lordania.io.opts.TiersReader;
import fr.lordania.lpl.LPLTokenizer;
import fr.lordania.text.TOEFilter;
import fr.lordania.token.Token;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.FixedOffsetObject;
import fr.lordania.tools.ObjectBearer;
import fr.lordania.tools.Offset;
import fr.lordania.tools.UtteranceBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Lecture d'un fichier ELAN eaf : un paquet par TIER choisi (par défaut "IPU"),
 * formé des textes des ANNOTATION_VALUE de ce TIER
 *
 * @see <a href='http://www.mpi.nl/tools/elan/EAFv2.8.xsd'>EAFv2.8.xsd</a>
 * @see <a href='http://www.mpi.nl/tools/elan/EAF_Annotation_Format_20100830.pdf'>EAF_Annotation_Format</a>
 *
 * choix des tiers lus : {@linkplain #setTiersNamesList(String) }
 */
public class ELANliteStAXReader
	extends StAXTextReader
	implements StAXEventReader, TextReader, TiersReader.TiersTokensReader
{
	/**
	 * By default only the tier whose TIER_ID is "IPU" is read, with an empty prefix. With
	 * separedTierEvents false, events of read tiers go into eventMemory together with all other
	 * events.
	 */
	public ELANliteStAXReader() {
		tiersPrefix.put("IPU","");
		annotationIDs = new HashSet<>();
		currentTier = null;
		separedTierEvents = false; // tiersEvents = eventMemory
		packetTier = new HashMap<>();
	}

	static final Logger logger = LoggerFactory.getLogger(ELANliteStAXReader.class);

	/*
	<TIER DEFAULT_LOCALE="fr" LINGUISTIC_TYPE_REF="ortho" TIER_ID="IPU">
		<ANNOTATION>
			&lt;ALIGNABLE_ANNOTATION ANNOTATION_ID="a3010" TIME_SLOT_REF1="ts110" TIME_SLOT_REF2="ts111">
				&lt;ANNOTATION_VALUE>un peu plus un peu plus ça alors le mardi 01 et le mercredi 02&lt;/ANNOTATION_VALUE>
			&lt;/ALIGNABLE_ANNOTATION>
		</ANNOTATION>
	</TIER>
	*/
	public static final String TIER_ELMT = "TIER";
	public static final String TIER_NAME_ATT = "TIER_ID";
	public static final List<String> ANNOTATION_ELEMTS = Arrays.asList("ALIGNABLE_ANNOTATION", "REF_ANNOTATION");
	public static final String ANNOTATION_ID_ATT = "ANNOTATION_ID";
	public static final String ANNOTATION_TEXT_ELEMENT = "ANNOTATION_VALUE";
	/** clé de l'info des tokens donnant le ou les ANNOTATION_ID parents */
	public static final String PARENT_ANNOTATION_INFO = "_parentAnnotationID";
	protected UtteranceBuilder utteranceBuilder = new UtteranceBuilder(new TOEFilter());
	/** XML element ELAN TIER "TIER_ID" lus -> préfixe */
	protected Map<String,String> tiersPrefix = new LinkedHashMap<>();


	/**
	 * 
	 * vide annotationIDs et packetTier, currentTier à null
	 * @see StAXTextReader#init(java.io.InputStream) 
	 */
	@Override
	public void init(InputStream instream)
	{
		// Per-document state is cleared after the stream is set, so a reused reader does not keep
		// annotation ids or token-to-tier entries from the previous document.
		super.init(instream);
		if (annotationIDs != null)
			annotationIDs.clear();
		currentTier = null;
		if (packetTier != null)
			packetTier.clear();
	}

	@Override
	public String[] nextPacket()
	{ return nextTierPacket(null); }

	/**

	 * @param annotationIDsList List donnée en lecture ou écriture résultant de la suite des ANNOTATION_ID des ANNOTATION_VALUE du packet String[] retourné
	 * @return les textes des ANNOTATION_VALUE du prochain TIER lu, null en fin de document ou en erreur
	 */
	protected String[] nextTierPacket(List<String> annotationIDsList)
	{
		// The caller's list is cleared first. After the call it holds one ANNOTATION_ID per string
		// of the returned packet, in the same order, and nextTokens relies on this pairing.
		if (annotationIDsList != null)
			annotationIDsList.clear();

		if (! xmlReader.hasNext())
			return null;

		// When separedTierEvents is true, events of read tiers go to a fresh list that is dropped
		// at return. Only events outside read tiers still reach eventMemory.
		Collection<XMLEvent> tiersEvents = separedTierEvents
				? new LinkedList<XMLEvent>()
				: eventMemory;

		ArrayList<String> packet = new ArrayList<>();
		QName lastElemtName = null;
		String currentAnnotId = null, lastAnnotId = null;
		String tierName = null;
		try {
			// Events are consumed until the END_ELEMENT of a read TIER, the end of the document or
			// the end of the stream. Tiers that are not selected are passed over and their events
			// only recorded, so one call may go past several tiers before a packet is filled.
			readLoop:
			do {
				XMLEvent event = xmlReader.nextEvent();
				int eventType = event.getEventType();
				switch(eventType) {
					case XMLEvent.START_ELEMENT:
						StartElement se = event.asStartElement();
							QName seQName = se.getName();
						String seName = seQName.getLocalPart();
						if (TIER_ELMT.equals(seName)) {
							QName attTierName = new QName(seQName.getNamespaceURI(), TIER_NAME_ATT, seQName.getPrefix());
							Attribute seTierNameAtt = se.getAttributeByName(attTierName);
							String seTierName = seTierNameAtt.getValue();
							// Only TIER_IDs that are keys of tiersPrefix are read. tierName stays
							// non-null until that TIER ends, and currentTier keeps the last read
							// tier after the packet is returned.
							if (readThisTier(seTierName))
								tierName = currentTier = seTierName;
						}
						if (ANNOTATION_ELEMTS.contains(seName)) {
							QName attAnnotId = new QName(seQName.getNamespaceURI(), ANNOTATION_ID_ATT, seQName.getPrefix());
							Attribute seAnnotIdAtt = se.getAttributeByName(attAnnotId);
							String seAnnotId = seAnnotIdAtt.getValue();
							// The ids of all annotations are collected, including those in tiers
							// that are not read.
							if (annotationIDs != null)
								annotationIDs.add(seAnnotId);
							currentAnnotId = seAnnotId;
						}

						// The last opened element is remembered so that text is taken only right
						// after an ANNOTATION_VALUE start. Any END_ELEMENT clears it.
						lastElemtName = seQName;
						if (tierName != null) {
							if (tiersEvents != null)
								tiersEvents.add(event);
						} else if (eventMemory != null) {
							eventMemory.add(event);
						}
						break;

					case XMLEvent.END_ELEMENT:
						if (tierName != null) {
							if (tiersEvents != null)
								tiersEvents.add(event);

							EndElement ee = event.asEndElement();
								QName eeQName = ee.getName();
							String eeName = eeQName.getLocalPart();

							if (TIER_ELMT.equals(eeName)) {
								tierName = null;
								break readLoop; // fin du TIER lu : paquet complet
							}
						} else if (eventMemory != null) {
							eventMemory.add(event);
						}

						lastElemtName = null;
						break;

					case XMLEvent.PROCESSING_INSTRUCTION:
					case XMLEvent.COMMENT:
					case XMLEvent.SPACE:
					case XMLEvent.START_DOCUMENT:
					case XMLEvent.END_DOCUMENT:
					case XMLEvent.ENTITY_REFERENCE:
					case XMLEvent.ATTRIBUTE:
					case XMLEvent.DTD:
					// CDATA events are only recorded; their text is not added to the packet.
					case XMLEvent.CDATA:
					case XMLEvent.NAMESPACE:
					case XMLEvent.NOTATION_DECLARATION:
					case XMLEvent.ENTITY_DECLARATION:
						if (tierName != null) {
							if (tiersEvents != null)
								tiersEvents.add(event);
						} else if (eventMemory != null) {
							eventMemory.add(event);
						}

						// END_DOCUMENT ends reading with null, and any partial packet is dropped.
						if (eventType == XMLEvent.END_DOCUMENT)
							return null;
						break;

					case XMLEvent.CHARACTERS:
						if (tierName != null) {
							if (tiersEvents != null)
								tiersEvents.add(event);
							// Text is kept only inside a read tier, and only when it directly
							// follows an ANNOTATION_VALUE start tag.
							if (lastElemtName != null && ANNOTATION_TEXT_ELEMENT.equals(lastElemtName.getLocalPart())) {
								Characters chEvent = (Characters) event;
								// texte d'une même annotation reçu en plusieurs morceaux
								if (currentAnnotId.equals(lastAnnotId)) {
									// The chunk is appended to the last entry so the packet keeps
									// one string per annotation. For example, the chunks "un peu"
									// and " plus" of a3010 give "un peu plus".
									int lastIndex = packet.size() - 1;
									packet.set(lastIndex, packet.get(lastIndex) + chEvent.getData());
								} else {
									// A new annotation adds a new entry, and its id goes into
									// annotationIDsList at the same index.
									packet.add(chEvent.getData());
									if (annotationIDsList != null)
										annotationIDsList.add(currentAnnotId);
								}
								lastAnnotId = currentAnnotId;
							}
							break;
						}
						if (eventMemory != null)
							eventMemory.add(event);
						break;

					default:
						break;
				}// switch event type
				// If the stream runs out inside a tier, the packet read so far is returned.
				if (! xmlReader.hasNext())
					break;
			} while(true);
		}
		catch (XMLStreamException e) {
			// A parse error returns null, the same as the end of the document.
			logger.error("StAX XMLStreamException when reading XML input : {}", e.getLocalizedMessage());
			logger.debug("...", e);
			return null;
	    }

		// The array is empty when a read tier had no annotation text, or when the stream ended
		// without a selected tier.
		return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
	}

	/**
	 * annotationIDs.clear();
	 * currentTier = null;
	 * packetTier.clear();
	 *
	 * @see StAXTextReader#close()
	 */
	@Override
	public void close()
		throws IOException
	{
		if (annotationIDs != null)
			annotationIDs.clear();
		currentTier = null;
		if (packetTier != null)
			packetTier.clear();
		super.close();
	}

	/**
	 * Tokenise les paquets de {@linkplain ELANliteStAXReader}
	 * 
	 * TokensReader.TokenizableReader : par défaut {@linkplain LPLTokenizer.LPLOralTokenizer }
	 * 
	 * @see LPLTokenizer
	 * @see fr.lordania.token.TokensFilter
	 */
	public static class ELANliteTokensReader
		extends ELANliteStAXReader
		implements TokensReader,TokensReader.TokenizableReader
	{

		protected Tokenizer tokenizer = null;
		protected boolean keepSeparators = false;
		protected TokensFilter utteranceFilter = null;
		public static Class<? extends Tokenizer> DEFAULT_TOKENIZER = LPLTokenizer.LPLOralTokenizer.class;

		/**
		 * ELANliteStAXReader ...
		 * utteranceFilter.init()
		 * @param instream
		 */
		@Override
		public void init(InputStream instream)
		{
			super.init(instream);
			if (utteranceFilter != null)
				utteranceFilter.init();
		}

		/**
		 * super.close();
		 * utteranceFilter.close()
		 *
		 * @throws IOException
		 */
		@Override
		public void close()
			throws java.io.IOException
		{
			super.close();
			if (utteranceFilter != null)
				utteranceFilter.close();
		}


		@Override
		public String[] nextTokensStrings()
		{
			String[] packet = nextTierPacket(null);
			List<Token> nextTokens = TokenizeTextReader.nextTokens(packet, getTokenizer(), keepSeparators, utteranceFilter, null, 0,0);
			// Only the first token of the packet is mapped to its tier; packetTier(List) scans the
			// packet for any mapped token.
			if (packetTier != null && nextTokens != null && ! nextTokens.isEmpty())
				packetTier.put(nextTokens.get(0),currentTier);
			return Tokens.toStrings(nextTokens);
		}

		/**
		 *  tokenize chaque utterance
		 *  ajoute l'info PARENT_ANNOTATION_INFO à chaque token avec la valeur ANNOTATION_ID
		 *
		 * @return les tokens du prochain TIER lu, null en fin de lecture
		 */
		@Override
		public List<Token> nextTokens()
		{ 
			List<String> annotationIDsList = new ArrayList<>();
			final String[] packet = nextTierPacket(annotationIDsList);
			if (packet == null) 
				return null;

			final StringBuffer sb = new StringBuffer();
			List<ObjectBearer.OffsetObject<String>> annotationIDsOffset = new ArrayList<>();
			// The annotation texts are joined into one utterance. For each annotation, its offset
			// range and id are recorded so tokens can be traced back after the whole text is
			// tokenized.
			for (int i = 0; i < packet.length; i++)
				utteranceBuilder.appendToUtterance(sb, packet[i], annotationIDsOffset, annotationIDsList.get(i));

			String[] oneString = {sb.toString()};
			List<Token> nextTokens = TokenizeTextReader.nextTokens(oneString, getTokenizer(), keepSeparators, utteranceFilter, null, 0,0);
			if (packetTier != null && nextTokens!=null && ! nextTokens.isEmpty())
				packetTier.put(nextTokens.get(0), currentTier);

			logger.trace("tokensGroupsOffsets({} tokens, {} annotations) '{}'", nextTokens.size(), annotationIDsOffset.size(), sb.toString());
			
			// Each group pairs an inclusive range of token indices with an inclusive range of
			// indices into annotationIDsOffset.
			List<FixedOffsetObject<Offset>> tokensGroupsOffset = UtteranceBuilder.tokensGroupsOffsets(nextTokens, annotationIDsOffset, logger);
			if (tokensGroupsOffset != null) // null for a tier without text
			for (FixedOffsetObject<Offset> group : tokensGroupsOffset)
			{
				final int sToken = group.getStartOffset(), eToken = group.getEndOffset(),
						  sAnnot = group.object.getStartOffset(), eAnnot = group.object.getEndOffset();
				// Counts are inclusive: tokens 3..5 with annotation 7..7 give m = 3 and n = 1.
				final int m = eToken - sToken + 1, n = eAnnot - sAnnot + 1;
				// With a single annotation, each token gets its id as a String.
				if (n == 1)
				{
					String annotId = annotationIDsOffset.get(sAnnot).getObject();
					//m tokens for ANNOTATION_ID sAnnot
					for (int i = sToken; i <= eToken; i++)
					{
						Token token = nextTokens.get(i);
						// Tokens that are not MapToken are converted and replaced in the list, so
						// the info stays on the returned tokens.
						if (token instanceof Tokens.MapToken)
							((Tokens.MapToken) token).putInfo(PARENT_ANNOTATION_INFO, annotId);
						else {
							token = Tokens.toMapToken(token);
							((Tokens.MapToken) token).putInfo(PARENT_ANNOTATION_INFO, annotId);
							nextTokens.set(i, token);
						}
					}
				} else 	{
					//fusion m tokens for n annotations
					logger.warn("FUSION : {} token(s) associated to various({}) annotations",m,n);
					// With several annotations, every token of the group gets the same String[] of
					// ids, in annotation order. PARENT_ANNOTATION_INFO may therefore hold either a
					// String or a String[].
					String[] annotIds = new String[n];
					for (int j = sAnnot; j <= eAnnot; j++) {
						annotIds[j-sAnnot] = annotationIDsOffset.get(j).getObject();
					}
					for (int i = sToken; i <= eToken; i++)
					{
						Token token = nextTokens.get(i);
						if (token instanceof Tokens.MapToken)
							((Tokens.MapToken) token).putInfo(PARENT_ANNOTATION_INFO, annotIds);
						else {
							token = Tokens.toMapToken(token);
							((Tokens.MapToken) token).putInfo(PARENT_ANNOTATION_INFO, annotIds);
							nextTokens.set(i, token);
						}
					}
				}
			}
			return nextTokens;
		}

		@Override
		public void setTokenizer(Tokenizer tokenizer)
		{ this.tokenizer = tokenizer; }

		 /**
		 * @return {@linkplain #tokenizer tokenizer} ou le {@linkplain #DEFAULT_TOKENIZER DEFAULT_TOKENIZER}
		 */
		protected Tokenizer getTokenizer() {
			// DEFAULT_TOKENIZER is created lazily. If creation fails, tokenizer stays null and
			// creation is tried again on the next call.
			if (tokenizer == null) {
				try {
					logger.trace("Create default tokenizer '{}'",DEFAULT_TOKENIZER);
					tokenizer = DEFAULT_TOKENIZER.newInstance();
				} catch (InstantiationException e) {
					logger.error("Cant't create tokenizer '{}' : {}",DEFAULT_TOKENIZER, e.getLocalizedMessage());
					logger.debug("...", e);
				} catch (IllegalAccessException e) {
					logger.error("Cant't create tokenizer '{}' : {}",DEFAULT_TOKENIZER, e.getLocalizedMessage());
					logger.debug("...", e);
				}
		    }
			return tokenizer;
		}

	}


	/** ANNOTATION_ID lus */
	protected Set<String> annotationIDs;
	protected String currentTier;
	/**
	 * Si true même événements StAX dans deux Collection, l'une pour les tiers choisis l'autre pour les autres
	 */
	protected boolean separedTierEvents;
	/**
	 * Maps the first token of each packet to the tier it came from.
	 */
	protected Map<Token,String> packetTier;

	@Override
	public boolean readThisTier(String tierName)
	{ return tiersPrefix.containsKey(tierName); }


	@Override
	public String tierPrefix(String tierName)
	{ return tiersPrefix != null && tiersPrefix.containsKey(tierName) ? tiersPrefix.get(tierName) : null; }


	/** XML element ELAN TIER "TIER_ID" Value, postfix list
	 *
	 * @param tiersNames if null the tiers list is left unchanged
	 * @see TiersReader.TiersReaderTools#splitTiersNamesList(java.lang.String) 
	 */
	@Override
	public void setTiersNamesList(String tiersNames)
	{
		if (tiersNames == null) {
			logger.warn("Illegal argument NULL for setTiersNamesList(String)");
			return;
		}
		// The whole tier map is replaced, so "IPU" is read only if it appears in the list.
		tiersPrefix = TiersReader.TiersReaderTools.splitTiersNamesList(tiersNames);
	}

	@Override
	public String packetTier(List<? extends Token> packet)
	{
		if (packetTier != null && packet != null)
			for (Token t : packet) 
			{ String tier = packetTier.get(t);
			  if (tier != null)
				return tier;
			}
		// When no token of the packet is mapped, this falls back to the tier of the last packet
		// read.
		return currentTier;
	}


} //ELANliteStAXReader
