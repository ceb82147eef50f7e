package fr.lordania.io;

import fr.lordania.io.opts.StAXEventReader;
import fr.lordania.token.Tokens;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TextReader using STAX API.
 *
 */
public class StAXTextReader implements TextReader
	,StAXEventReader, TextReader.SetOneSentencePerPacket {
    final Logger logger = LoggerFactory.getLogger(StAXTextReader.class);

    /**
     * Reader used to parse xml.
     */
    XMLEventReader xmlReader;
    
    /**
     * An XMLEvent which might need to be written
     * when the 'nextPacket' done
     */
    protected XMLEvent lastEvent = null;

    
    /**
     * When null, the events read are not kept anywhere. Otherwise it receives every event except
     * the non-blank text that becomes packets.
     */
    protected Queue<XMLEvent> eventMemory;
    
    /**
     * A set of CHARACTER events compounding the current packet
     */
    protected LinkedList<Characters> charactersEvents = new LinkedList<>();
    
    /**
     * Factory creating the XML event readers
     */
    XMLInputFactory xMLInputFactory;

    /**
     * Whether each packet holds one sentence
     */
    protected boolean oneSentencePerPacket = false;
    
    /**
     * If a trim is done when the XML text segment is got by characters
     */
    protected boolean trim = true;

    /**
     * initialize the TextReader. We create a standard XMLEventReader for input
     * file.
     *
     * @param instream source from which the text is read.
     */
    public void init(InputStream instream) {

    	// The factory is built once and reused by later init calls. A factory that rejects
    	// SUPPORT_DTD is used with its default setting.
    	if (xMLInputFactory == null) {
            xMLInputFactory = CustomStAX.newXMLInputFactory();
            try {
                xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            } catch (IllegalArgumentException ignored) {
            }
        }
        
        xmlReader = null;
     	try {
            xmlReader = xMLInputFactory.createXMLEventReader(instream);
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException "
                    + "when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        } catch (FactoryConfigurationError e) {
            logger.error("StAX FactoryConfigurationError "
                    + "when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }   	
    		
 
    }

    /**
     * Flush the last event into reading to the entry memory
     * 
     */
    private void flushLastEvent() {
        // lastEvent is the event that cut the previous packet. It is held back so the memory
        // receives it only after the caller has taken that packet.
        if (lastEvent!=null && eventMemory != null) {
            eventMemory.add(lastEvent);
        }
        /** reset the pointer */
        lastEvent = null;
    }
    
    /**
     * Close the reading of source
     *
     * @throws IOException
     */
    public void close() throws IOException {

        // Stores the held-back cut event before the source is closed.
        flushLastEvent();
        try {
            if (xmlReader != null)
                xmlReader.close();
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException "
                    + "when closing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }

    }

    /**
     * read next packet of tokens.
     *
     * @return a packet of tokens, or null if EOF. Tokens are stored as array of
     * Strings.
     */
    
    public String[] nextPacket() {
        
        // Must run before the hasNext check, so a held-back END_DOCUMENT still reaches the memory.
        flushLastEvent();
        if (xmlReader == null || !xmlReader.hasNext())
            return null;
       
        ArrayList<String> packet = new ArrayList<>();
        
        charactersEvents.clear();
              
        try {
            parseEvent:
            do {
                XMLEvent event = xmlReader.nextEvent();
                int eventType = event.getEventType() ;
                // Every non-CHARACTERS event listed here cuts the text. Text reported as CDATA or
                // SPACE events goes to the memory and never into a packet.
                switch (eventType) {

                    case XMLStreamConstants.START_ELEMENT:
                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.SPACE:
                    case XMLStreamConstants.START_DOCUMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.ENTITY_REFERENCE:
                    case XMLStreamConstants.ATTRIBUTE:
                    case XMLStreamConstants.DTD:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.NAMESPACE:
                    case XMLStreamConstants.NOTATION_DECLARATION:
                    case XMLStreamConstants.ENTITY_DECLARATION:
                        if (!charactersEvents.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            for (Characters chEvent : charactersEvents) {
                                sb.append(chEvent.getData());
                            }
                            String text = sb.toString();
                            // The blank check always uses the trimmed text. The trim flag only
                            // decides which form is stored: "  a b " gives "a b", or "  a b " when
                            // trim is false.
                            String trimmed = text.trim();
                            if (!trimmed.isEmpty()) {
                                // The packet holds exactly one string, and the method returns at
                                // once. The text events behind it are not put into the memory.
                                packet.add(trim ? trimmed : text);
                                /** The current event which cuts the characters set shall be treated the next time **/
                                lastEvent = event;
                                charactersEvents.clear();
                                break parseEvent;
                            } else if (eventMemory != null) {
                                // Blank text is not a packet; its events pass to the memory
                                // unchanged, ahead of the cutting event.
                                eventMemory.addAll(charactersEvents);
                            }
                            charactersEvents.clear();
                        } 
                        if (eventMemory != null) {
                            eventMemory.add(event);
                        } 
                        /** The end of document is spotted*/
                        if (eventType == XMLStreamConstants.END_DOCUMENT) {
                            // Reaching END_DOCUMENT with no pending text ends the reading with
                            // null.
                            return null;
                        } 
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        Characters chEvent = (Characters)event;
                        charactersEvents.add(chEvent);

                        break;
                }
            } while (xmlReader.hasNext());
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException "
                    + "when reading XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
            // A read error returns null, the same as the end of input.
            return null;
        }
        // The array has length 0 or 1.
        return packet.toArray(Tokens.EMPTY_STRING_ARRAY);
    }
    
    /**
     * The event memory contains the source events read and not yet written
     *
     * @return the event memory of this reader
     */
    public Queue<XMLEvent> getEventMemory() {
        return eventMemory;
    }

    /**
     * For interconnection,  set the event memory into which this StAX reading stores the events
     *
     * @param eventMemory the event queue which might be stored
     */
    public void setEventMemory(Queue<XMLEvent> eventMemory) {
        this.eventMemory  = eventMemory;
    }
    
    /**
     * Print the StAX events of each XML file given as argument.
     *
     * @param args
     */
    public static void main(String[] args) {
        final Logger logger = LoggerFactory.getLogger(StAXTextReader.class);
        XMLInputFactory xMLInputFactory = null;
        if (xMLInputFactory == null) {
            xMLInputFactory = CustomStAX.newXMLInputFactory();
            try {
                xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            } catch (IllegalArgumentException ignored) {
            }

        }
        for (String filename : args) {
            InputStream instream;
            try {
                instream = new FileInputStream(filename);
            } catch (FileNotFoundException e) {
                logger.error("Ignore file (not found) '{}': {}", filename, e.getLocalizedMessage());
                continue;
            }
            
            XMLEventReader xmlReader;
            try {
                xmlReader = xMLInputFactory.createXMLEventReader(instream);
            } catch (XMLStreamException e) {
                logger.error("Ignore file (can't create reader) '{}': {}", filename, e.getLocalizedMessage());
                logger.debug("...", e);
                closeStream(instream);
                continue;
            }  catch (FactoryConfigurationError e) {
                logger.error("Ignore file (can't create reader) '{}': {}", filename, e.getLocalizedMessage());
                logger.debug("...", e);
                closeStream(instream);
                continue;
            }

            try {
                
                while (xmlReader.hasNext()) {
                    XMLEvent e = xmlReader.nextEvent();

                    // Prints each event as "[class(type=N)]" followed by the event's text form.
                    System.out.println("[" + e.getClass() + "(type=" + e.getEventType() + ")]" + e.toString());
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
                closeStream(instream);
            }

            
        }
    }

    private static void closeStream(InputStream instream) {
        try {
            instream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOneSentencePerPacket() {
         // Only stored here; nextPacket in this class does not consult it.
         return this.oneSentencePerPacket;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOneSentencePerPacket(boolean oneSentencePerPacket) {
         this.oneSentencePerPacket = oneSentencePerPacket;
    }

    /**
     * Always false: this reader does not track lines.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isOneSentencePerLine() {
        return false;
    }

    /**
     * Get access to the trim flag 
     * 
     * true means that leading and trailing spaces are removed from the text
     * packets; false means that they are kept
     */
    public boolean isTrim() {
        // Trimming changes only the packet text. Blank text is skipped either way.
        return trim;
    }

    /**
     * Set whether leading and trailing spaces are removed from the text packets
     */
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

 }
