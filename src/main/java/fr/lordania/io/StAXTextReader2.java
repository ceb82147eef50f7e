/*
 * Splits an XML event stream into packets of text, one string array per nextPacket call. init
 * opens a StAX event reader, and each nextPacket call pulls events until a packet boundary. It
 * joins pending character events into strings and tracks element depth to see when an element
 * whose local name matches the packetElement regex opens and closes. With no packet pattern,
 * non-white text is cut at element boundaries and at events such as comments. Events outside
 * packets go to an optional caller-supplied queue, as do the packet's own start and end elements
 * when packetKeepElement is set; the event that ends a packet is held in lastEvent until the next
 * call or close. Calls go init, then nextPacket until it returns null, then close.
 */
package fr.lordania.io;

import fr.lordania.io.opts.PackElmReader;
import fr.lordania.io.opts.StAXEventReader;
import fr.lordania.token.Tokens;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StAX text reader.<br/>
 * Read text could be filtered to packet and/or sentence boundaries.
 * These boundaries are identified by (packetElement and sentenceElement) regex pattern.
 * <br/>
 * <br/> TODO : test sentence elements filter 
 *
 */
public class StAXTextReader2 implements TextReader, StAXEventReader, PackElmReader , TextReader. SetOneSentencePerPacket {
	/**
	 * Logger.
	 */
	final static Logger logger = LoggerFactory.getLogger(StAXTextReader2.class);
    /**
     * Matches one non-whitespace character, so a single find is enough to call a string non-white.
     */
    public static final Pattern NOWHITESPACE = Pattern.compile("\\S");


	/**
	 * StAX reader.
	 */
	XMLEventReader xmlReader;


    /**
     * The event that ended the last returned packet, held back so it reaches the memory queue
     * after that packet's text, at the next nextPacket or close.
     */
    protected XMLEvent lastEvent = null;

	/**
	 * -1 before init and after close, 0 after init; raised on each start element and lowered on
	 * each end element read by nextPacket.
	 */
	protected int xmlDepth = -1;
    /**
     * Depth of the open packet element, or -1 when no packet is open; sentenceStartDepth works the
     * same way for sentence elements.
     */
    int packetStartDepth=-1;
    int sentenceStartDepth=-1;

	/**
	 * Caller-supplied queue of events kept outside packets; null turns recording off.
	 */
	protected Queue<XMLEvent> eventMemory;

    /**
     * Character events read since the last split, joined into one string when a boundary is
     * reached.
     */
    protected LinkedList<Characters> charactersEvents = new LinkedList<Characters>();

    /**
     * Created on the first init and reused for later inputs.
     */
    XMLInputFactory xMLInputFactory;
    
    /**
     * see : setOneSentencePerPacket
     */
    protected boolean oneSentencePerPacket = false;

    // ==========================================
    /**
     * Default packet element name, not initialized (not segmented).
     */
    public static final String DEFAULT_PACKET_ELEMENT = "";
    /**
     * Default packet return optionen, element returned, by default.
     */
    public static final boolean DEFAULT_PACKET_KEEP_ELEMENT = true;
    
    /**
     * Regex that must match a whole local name; null or empty disables packet bounds.
     */
    protected String packetElement = DEFAULT_PACKET_ELEMENT;

    /**
     * Whether the packet's own start and end elements are recorded in the memory queue.
     */
    protected boolean packetKeepElement = DEFAULT_PACKET_KEEP_ELEMENT;

	// ------------------------------------------

    /**
     * Default content element name, not initialized (not segmented).
     * TODO
     */
    public static final String DEFAULT_SENTENCE_ELEMENT = "";
    
    
    /**
     * sentence element name.
     * TODO
     */
    static final String sentenceElement = DEFAULT_SENTENCE_ELEMENT;
    
    // ------------------------------------------


    @Override
    public void init(InputStream instream) {
        
		// DTD support is switched off where the factory accepts the property; a factory that
		// rejects it is used as is.
		if(xMLInputFactory==null){
			//use CustomStAX to create StAX instance
			xMLInputFactory=CustomStAX.newXMLInputFactory();

			try {
				xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			} catch(IllegalArgumentException ex) {
				//set property not implemented in this factory
			}
		}
        // If creation fails, xmlReader stays null and the error is only logged, so nextPacket
        // returns null at once instead of throwing.
        xmlReader = null;
        try {
        	xmlReader = xMLInputFactory.createXMLEventReader(instream);
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        } catch (FactoryConfigurationError e) {
            logger.error("StAX FactoryConfigurationError when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
        // Depth 0 means outside any element.
        xmlDepth = 0;
    }
    
    /**
     * Clears lastEvent whether or not it could be appended, so a held event is never appended
     * twice.
     */
    private void flushLastEvent(){
    	if(lastEvent!=null&&eventMemory!=null){
            eventMemory.add(lastEvent);
    	}
        lastEvent=null;
    }

    @Override
    public void close() throws IOException {
    	// Flushing first keeps the memory queue complete even if nextPacket is not called again.
    	flushLastEvent();
        try {
        	if (xmlReader != null) {
        		xmlReader.close();
        	}
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when closing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
        // Back to -1, the state before init.
        xmlDepth = -1;
        packetStartDepth=-1;
        sentenceStartDepth=-1;
    }

    /**
     * Read next XML packet.
     *
     * @return the text pieces of the packet, or null at end of input or on error
     */
    @Override
    public String[] nextPacket() {
    	// The event held from the previous packet goes to memory before any event read now,
    	// keeping memory in document order.
    	flushLastEvent();    	
		if(xmlReader == null || !xmlReader.hasNext()){
			return null;
		}
		ArrayList<String> packet = new ArrayList<String>();
        // Patterns are compiled on each call, so a change to packetElement takes effect on the
        // next packet. sentenceElement is the empty constant, so its pattern is null here and
        // sentenceStartDepth stays -1.
        Pattern packetElementPattern = (packetElement != null && ! packetElement.isEmpty() ? Pattern.compile(packetElement) : null);
        Pattern sentenceElementPattern = (sentenceElement != null && ! sentenceElement.isEmpty() ? Pattern.compile(sentenceElement) : null);
        charactersEvents.clear();
        // Stays true while every pending character event is ignorable or has no non-whitespace
        // character; it decides whether pending text is dropped or stored as packet text.
        boolean onlyWhite = true;
        try{
        	do{
        		XMLEvent event=xmlReader.nextEvent();
        		switch (event.getEventType()) {
				// Outside a packet, CDATA has no break and falls through to the splitting case
				// below.
				case XMLEvent.CDATA:
					// Inside a packet, a CDATA section is packet text like other characters.
					if (packetStartDepth >= 0) {
						charactersEvents.add(event.asCharacters());
						onlyWhite = onlyWhite && isOnlyWhiteSpace(event.asCharacters().getData());
						break;
					}
				case XMLEvent.START_DOCUMENT:
				case XMLEvent.END_DOCUMENT:
				case XMLEvent.COMMENT:
				case XMLEvent.SPACE:
				case XMLEvent.NOTATION_DECLARATION:
				case XMLEvent.NAMESPACE:
				case XMLEvent.ATTRIBUTE:
				case XMLEvent.PROCESSING_INSTRUCTION:
				case XMLEvent.ENTITY_DECLARATION: 
				case XMLEvent.ENTITY_REFERENCE:
				case XMLEvent.DTD:
					// These event types split text, and so does CDATA outside a packet. Pending
					// non-white text ends the packet here, and this event is held in lastEvent.
					if (!charactersEvents.isEmpty()) {
						// White-only text is never returned; it is kept in memory only outside a
						// packet and dropped otherwise.
						if (onlyWhite) {
							// if packet (re)start, ignore outside/before packet only white characters events
							// otherwise push in memory
							if (eventMemory != null && packetStartDepth < 0) {
								eventMemory.addAll(charactersEvents);
							}
							charactersEvents.clear();
						} else {
                            //TODO : sentence ?
							// premature packet event (before or without start element)
							StringBuffer sb = new StringBuffer();
							for (Characters chEvent : charactersEvents) {
								sb.append(chEvent.getData());
							}
							String text = sb.toString();
							// If the trimmed text is empty, nothing is returned here; the pending
							// events stay queued and the loop goes on.
							if (!text.trim().isEmpty()) {
								packet.add(text);
								lastEvent = event;
								charactersEvents.clear();
								return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
							}
						}
					}
					// only keep events outside packet in memory
					if (eventMemory != null && packetStartDepth < 0) {
						eventMemory.add(event);
					}
					// END_DOCUMENT is recorded when outside a packet, then makes the call return
					// null.
					if (event.getEventType() == XMLEvent.END_DOCUMENT) {
						return null;
					}
					break;
				case XMLEvent.START_ELEMENT:
					xmlDepth++;
					StartElement startElement = event.asStartElement();
					String localName = startElement.getName().getLocalPart();

					
					boolean packetKeep = false;
					// A packet starts only when none is open, so an element that matches the
					// pattern inside an open packet is plain content.
					if ( packetStartDepth<0
						&& sentenceStartDepth<0
						&& packetElementPattern != null
						&& packetElementPattern.matcher(localName).matches()                            
						) {
						packetStartDepth = xmlDepth;
						logger.debug("Packet start depth={}, element:{}", packetStartDepth, localName);
						// True only for the start element that just opened the packet, and only
						// when packetKeepElement is set.
						packetKeep=packetKeepElement;
					}
					
					if ( sentenceStartDepth<0
						&& sentenceElementPattern != null
						&& sentenceElementPattern.matcher(localName).matches()                            
						) {
						sentenceStartDepth = xmlDepth;
						logger.debug("TODO:Sentence start depth={}, element:{}", sentenceStartDepth, localName);
					}
					logger.debug("Start element depth={}, element:{}, onlyWhite={}, #charactersEvents={}, packetStartDepth={}, sentenceStartDepth={}, packetKeep={}"
						, xmlDepth, localName, onlyWhite, charactersEvents.size(), packetStartDepth, sentenceStartDepth, packetKeep);
					if (!charactersEvents.isEmpty()) {
						if (onlyWhite) {
                            //ignore outside packet before packet-start
                            //ignore sentence-start white spaces
							logger.debug("Start element depth={}, element:{} push the {} white charactersEvents to memory (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packetStartDepth, sentenceStartDepth);
							// packetStartDepth equals xmlDepth only when this element just opened
							// the packet, so whitespace before it is kept; white-only runs between
							// child elements inside a packet are dropped.
							if (eventMemory != null && (packetStartDepth < 0 || packetStartDepth == xmlDepth)) {
								eventMemory.addAll(charactersEvents);
							}
							charactersEvents.clear();
						} else if (packetStartDepth == xmlDepth) {
                            //Content before start element (non-white)
							logger.debug("Content before packet start element depth={}, element:{} push the {} non-white charactersEvents to packet(size:{}) (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packet.size(), packetStartDepth, sentenceStartDepth);

                            // Non-white text just before the packet element is returned as its own
                            // packet while the packet stays open for the next call; a kept start
                            // element is held in lastEvent and reaches memory at the start of that
                            // call.
                            StringBuffer sb = new StringBuffer();
                            for (Characters chEvent : charactersEvents) {
                                sb.append(chEvent.getData());
                            }
                            String text = sb.toString();
                            if (!text.trim().isEmpty()) {
                                packet.add(text);
                                if(packetKeep){
                                    lastEvent=event;
                                }
                                charactersEvents.clear();
                                onlyWhite = true;
                                logger.debug("BREAK packet before start element depth={}, element:{} push the {} non-white charactersEvents to packet(size:{}) (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packet.size(), packetStartDepth, sentenceStartDepth);
                                return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
                            }
						} else if (sentenceStartDepth == xmlDepth) {
                            //TODO : regex
                            //do not break
                            logger.debug("TODO: Content before sentence start element depth={}, element:{} push the {} non-white charactersEvents to packet(size:{}) (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packet.size(), packetStartDepth, sentenceStartDepth);
						} else if (packetStartDepth < 0 && sentenceStartDepth < 0){
                            //Content outside sentence/packet before start element (non-white)
							logger.debug("Content outside packet/sentence and before start element depth={}, element:{} push the {} non-white charactersEvents to packet(size:{}) (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packet.size(), packetStartDepth, sentenceStartDepth);
						    // Without a packet pattern, text is cut at each start element.
						    // Example: for <a>x<b/>y</a>, this branch returns [x] at <b>, and the
						    // later end of a returns [y].
						    StringBuffer sb = new StringBuffer();
						    for (Characters chEvent : charactersEvents) {
							    sb.append(chEvent.getData());
						    }
						    String text = sb.toString();
						    if (!text.trim().isEmpty()) {
								packet.add(text);
								lastEvent = event;
								//TODO: clear ! for this case or extension problem, 
								//or add_outside ?
								charactersEvents.clear();
								onlyWhite = true;
								logger.debug("BREAK packet before start element depth={}, element:{} push the {} non-white charactersEvents to packet(size:{}) (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packet.size(), packetStartDepth, sentenceStartDepth);
								return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
						    }
						} else {
							//TODO : sentence case
							logger.debug("TODO: Content before start element depth={}, element:{} push the {} non-white charactersEvents to packet(size:{}) (packetStartDepth={}, sentenceStartDepth={})", xmlDepth, localName, charactersEvents.size(), packet.size(), packetStartDepth, sentenceStartDepth);
						}
					}
					//add event before packet start event or other elements
					if (eventMemory != null && (packetStartDepth < 0 || packetKeep)) {
						// Inside a packet, only the kept start element that opened it is recorded;
						// child elements are not.
						eventMemory.add(event);
					}
					break;
				case XMLEvent.END_ELEMENT:
					// Outside a packet, with nothing collected and only white text pending, the
					// whitespace and this end element go to memory; when text was collected, the
					// end element may be held in lastEvent below instead.
					if (eventMemory != null && packetStartDepth < 0 && onlyWhite && packet.isEmpty()) {
						if(!charactersEvents.isEmpty()){
							eventMemory.addAll(charactersEvents);
							// becare if filter changed ...
							charactersEvents.clear();
						}
						eventMemory.add(event);
					}
					EndElement endElement = event.asEndElement();
					localName = endElement.getName().getLocalPart();
					logger.debug("End element depth={}, element:{}, onlyWhite={}, #charactersEvents={}, packetStartDepth={}, sentenceStartDepth={}", xmlDepth, localName, onlyWhite, charactersEvents.size(), packetStartDepth, sentenceStartDepth);

					// Inside a packet, text is flushed only when the packet element itself closes,
					// because packetStartDepth >= xmlDepth fails for child elements. Text across
					// children therefore joins into one string. Example: with pattern p, <p>Hello
					// <b>big</b> world</p> returns [Hello big world].
					if(!onlyWhite
						&&	(sentenceStartDepth<0||sentenceStartDepth>=xmlDepth)
                        &&	(packetStartDepth<0||packetStartDepth>=xmlDepth)
                        ) {
						// Content before end element (non-white)
						StringBuffer sb = new StringBuffer();
						for (Characters chEvent : charactersEvents) {
							sb.append(chEvent.getData());
						}
						String text = sb.toString();
						if (!text.trim().isEmpty()) {
							packet.add(text);
							charactersEvents.clear();
							onlyWhite = true;
						}
					}
					if (sentenceStartDepth >= xmlDepth) {
						//TODO : regex
						logger.debug("TODO:Sentence end depth={} ({}), element:{}", xmlDepth, sentenceStartDepth, localName);
						// do not add event here, event may be before packet
                        sentenceStartDepth = -1;
                        //TOOD : add last char event?
					}
					// Closing the packet element ends the call, and its end event is held when
					// memory exists and packetKeepElement is set. xmlDepth is lowered here because
					// the return skips the shared decrement below.
					if (packetStartDepth >= xmlDepth) {
						logger.debug("Packet end depth={} ({}), element:{}", xmlDepth, packetStartDepth, localName);
						if(eventMemory!=null&&packetKeepElement){
							lastEvent=event;
						}
						packetStartDepth = -1;
		        		xmlDepth--;
						return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
					}
					
					// Outside any packet, collected text ends the call at this end element, which
					// is held for memory.
					if (packetStartDepth < 0
                        &&  sentenceStartDepth<0  
						&&	!packet.isEmpty()) {
						lastEvent = event;
						logger.debug("BREAK packet(size:{}) before end element depth={}, element:{} (packetStartDepth<0, sentenceStartDepth<0)", packet.size(), xmlDepth, localName);
						xmlDepth--;
						return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
					}
					
	        		xmlDepth--;
					break;
		        case XMLEvent.CHARACTERS:
	        		Characters chEvent = (Characters) event;
	        		charactersEvents.add(chEvent);
		        	// One event with a non-whitespace character makes the whole pending run
		        	// non-white.
		        	if (onlyWhite && ! chEvent.isIgnorableWhiteSpace() && ! isOnlyWhiteSpace(chEvent.getData())) {
		        		onlyWhite = false;
		        	}
		        	// Logged for each such event while a packet pattern is set but no packet is
		        	// open.
		        	if(!onlyWhite && packetElementPattern!=null && packetStartDepth<0){
		        		logger.warn("Any packet before non-white character (packetElementName:{})", packetElement);
		        	}
		        	break;
		        default: 
		        	break;
        		}
        	}while((xmlReader.hasNext()));
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when reading XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        	return null;
        }
        // When events run out without END_DOCUMENT, the collected pieces are returned, possibly as
        // an empty array.
        return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
    }

    /**
     * Null and empty count as white; otherwise a string is white only if no character matches \S.
     * Tabs and line breaks are white, but a no-break space is not.
     */
    public static final boolean isOnlyWhiteSpace(String str){
        if (str == null || str.isEmpty()) {
            return true;
        }
        Matcher nows = NOWHITESPACE.matcher(str);
        if (nows.find()) {
            logger.debug("[isOnlyWhiteSpace({})] find NOWHITESPACE at {} : {}", str,  nows.start(), nows.group());
            return false;
        }
        return true;        
    }
    /**
     * For testing.
     * @param args
     */
    public static void main(String[] args) {
		// Prints each event of each named file with its class and type code, giving a raw view of
		// what nextPacket consumes; files that can't be opened or parsed are logged and skipped.
		final Logger logger = LoggerFactory.getLogger(StAXTextReader2.class);

		// The factory is set up as in init, but fresh for this run.
		XMLInputFactory xMLInputFactory=null;
		if(xMLInputFactory==null){
			//use CustomStAX to create StAX instance
			xMLInputFactory=CustomStAX.newXMLInputFactory();

			try {
				xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			} catch(IllegalArgumentException ex) {
				//set property not implemented in this factory
			}
		}

		for(String filename:args){
            InputStream instream;
			try {
				instream = new FileInputStream(filename);
			} catch (FileNotFoundException e) {
	            logger.error("Ignore file (not found) '{}': {}", filename , e.getLocalizedMessage());
				continue;
			}
 
	        XMLEventReader xmlReader;
	        try {
	        	xmlReader = xMLInputFactory.createXMLEventReader(instream);
	        } catch (XMLStreamException e) {
	            logger.error("Ignore file (can't create reader) '{}': {}", filename, e.getLocalizedMessage());
	            logger.debug("...", e);
	            closeQuietly(instream);
	            continue;
	        } catch (FactoryConfigurationError e) {
	            logger.error("Ignore file (can't create reader) '{}': {}", filename, e.getLocalizedMessage());
	            logger.debug("...", e);
	            closeQuietly(instream);
	            continue;
	        }
	        try {
	        	while (xmlReader.hasNext()){
	        		XMLEvent e=xmlReader.nextEvent();
	        		System.out.println("["+e.getClass()+"(type="+e.getEventType()+")]"+e.toString());
	        	}
			} catch (XMLStreamException e) {
	            logger.error("Stop reading file (stream exception) '{}': {}", filename, e.getLocalizedMessage());
	            logger.debug("...", e);
			} finally {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					logger.debug("...", e);
				}
				closeQuietly(instream);
			}
		}
	}

	/**
	 * Close errors are logged at debug level and otherwise ignored.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			logger.debug("...", e);
		}
	}

    /**
	 * @return the eventMemory
	 */
    @Override
	public Queue<XMLEvent> getEventMemory() {
		return eventMemory;
	}

	/**
	 * @param eventMemory the eventMemory to set
	 */
    @Override
	public void setEventMemory(Queue<XMLEvent> eventMemory) {
		// In this class the queue is only appended to, never read; null stops recording.
		this.eventMemory = eventMemory;
	}

    /**
     * XML element for packet bounds.
     *
     * Example : TEI.2 (with the (non-namespace-aware) string pattern
     * "TEI\\.2"}
     *
     * @return the packet element pattern
     */
    @Override
    public String getPacketElement() {
        return this.packetElement;
    }

    /**
     * Set initial XML element of packets with XML reader.
     *
     * Example : TEI.2 (with the (non-namespace-aware) string pattern
     * "TEI\\.2"}
     *
     * @param packetElement non-namespace-aware pattern
     */
    @Override
    public void setPacketElement(String packetElement) {
        // Compiled at the next nextPacket call, where an invalid regex throws
        // PatternSyntaxException, which is not caught there.
        this.packetElement = packetElement;
    }

    /**
     *
     * @return set (true) or not (false) the opening and closing
     * packet elements in the output.
     *
     */
    @Override
    public boolean isPacketKeepElement() {
        return packetKeepElement;
    }

    /**
     * Set (true) or not (false) the packetElement elements in the output.
     */
    @Override
    public void setPacketKeepElement(boolean packetKeepElement) {
        // Takes effect on the next packet start or end element read.
        this.packetKeepElement = packetKeepElement;
    }

    @Override
    public boolean isOneSentencePerPacket() {
        return oneSentencePerPacket;
    }

    @Override
    public void setOneSentencePerPacket(boolean oneSentencePerPacket) {
        this.oneSentencePerPacket = oneSentencePerPacket;
    }

    @Override
    public boolean isOneSentencePerLine() {
        // True only when a sentence element is set; with the empty constant, this returns false.
        return sentenceElement != null && ! sentenceElement.isEmpty();
    }
}
