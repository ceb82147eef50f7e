package fr.lordania.io;

import fr.lordania.io.opts.StAXEventReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *    A {@link Writer} based on StAX which writes the events stored in an event queue.
 *
 * The event queue can be shared with a connected StAX reader, which stores into it
 * the source events it has read, so that the source is written back as XML.
 * </p>
 */
public class StAXQueueWriter extends StAXWriter implements Writer, Writer.OutCharset, Writer.Interconnected {
    
    final Logger logger = LoggerFactory.getLogger(StAXQueueWriter.class);

    /**
     * The last output error met by emptyQueue, passed on by the callers that declare IOException.
     */
    protected IOException writeFailure;
 
    /**
     * The writer drains this queue. A connected reader may fill it. It may be replaced or set to
     * null through setEventQueue.
     */
    protected LinkedList<XMLEvent> eventQueue = new LinkedList<>(); 

    protected StAXQueueWriter() {
        super();
    }

    public StAXQueueWriter(String root, Map<String,String> attributes) {
        super(root,attributes);
    }
    
    public StAXQueueWriter(XMLEventer xmlEventer) {
        super(xmlEventer);
    }

    /**
     * Start the document only if it has never been done.
     *
     * @throws IOException
     */
    @Override
    protected void checkStartedDocument() throws IOException {

        // Writes the start of the document on the first call, then every event queued so far.
        emptyQueue(false);
        throwWriteFailure();
    }
    
    /**
     * End the document, writing the remaining queued events.
     *
     * @throws IOException
     */
    @Override
    protected void closeDocument() throws IOException {
        emptyQueue(true);
        throwWriteFailure();

    }

    protected void emptyQueue(boolean close) {
        emptyQueue(close, 0);
    }

    private void throwWriteFailure() throws IOException {
        IOException e = writeFailure;
        if (e != null) {
            writeFailure = null;
            throw e;
        }
    }

    /**
     * nWrite caps the events written in this call; 0 or less means no cap. Events beyond the cap
     * stay queued.
     */
    protected void emptyQueue(boolean close, int nWrite) {
        
        // This is the same list as eventQueue, so events added here are appended after what the
        // reader stored. A private list is used only when eventQueue is null.
        Queue<XMLEvent> queue = eventQueue;

        // startedDocument makes the start events be added only once per writer.
        if  (!startedDocument) {
            if (eventQueue == null) {
                queue = new LinkedList<>();
                queue.addAll(getXmlEventer().startDocument(encoding));
                indentLevel = 0;
            } else if (!eventQueue.isEmpty() ) {
                // controle
                boolean hasStartDocument = false;
                for (XMLEvent event : eventQueue) {
                    hasStartDocument = event.isStartDocument();
                    if (hasStartDocument) {
                        break;
                    } 
                }
                if (! hasStartDocument) {
                    logger.warn("StAX event Queue has yet elements but any StartDocument");
                }
            } else {
                queue.addAll(getXmlEventer().startDocument(encoding));
                indentLevel = 0;
            }
            startedDocument = true;
        } 
        
        if (close) {
            if (eventQueue == null) {
                // This is reached when the document was already started with a null eventQueue,
                // because queue is then still null.
                if(queue == null) {
                    queue = new LinkedList<>();
                }
                queue.addAll(getXmlEventer().endDocument());
                
            } else if (!eventQueue.isEmpty() ) {
                // controle
                boolean hasEndDocument = false;
                for (XMLEvent event : eventQueue) {
                    hasEndDocument = event.isEndDocument();
                    if (hasEndDocument) {
                        break;
                    } 
                }
                if (! hasEndDocument) {
                    logger.warn("Clossing StAX event Queue but any EndDocument : we insert {}.endDocument()", getXmlEventer());
                    queue.addAll(getXmlEventer().endDocument());
                }
            } else {
                queue.addAll(getXmlEventer().endDocument());
            }
        }
        
        if (queue != null) {
            int nEvents = 0;
            // nEvents counts the event about to be written. With nWrite = 2, two events are
            // written and the call returns while a third is still pending.
            while (!queue.isEmpty()) {
                nEvents++;
                if (nWrite > 0 && nEvents > nWrite) {
                    return;
                }
                try {
                    XMLEvent event = queue.remove();
                    indentWriteXmlEvent(event);
                } catch (XMLStreamException e) {
                    logger.error("StAX XMLStreamException "
                            + "when writing XML output : {}", e.getLocalizedMessage()
                    );
                    logger.debug("...", e);
                    writeFailure = new IOException(e);
                    // After a failed write the rest of the queue is dropped, including events the
                    // reader shared. This also ends the loop.
                    queue.clear();
                } catch (IOException e) {
                    logger.error("IOException "
                            + "when writing XML output : {}", e.getLocalizedMessage()
                    );
                    logger.debug("...", e);
                    writeFailure = e;
                    queue.clear();
                }
            }
        } 
    }


    /**
     *  Write the XML event, tracking the indent level and declaring
     *  the namespace on the root element when needed
     *
     * @throws IOException
     * @throws XMLStreamException 
     */
    protected void indentWriteXmlEvent(XMLEvent event) throws IOException, XMLStreamException {
        
        int eventType = event.getEventType();
        switch (eventType) {
            case XMLStreamConstants.START_ELEMENT: {
                // indentLevel is the element depth, so the root start element is at level 1.
                indentLevel++;
                // Only the root element can receive the writer's namespace declaration, and only
                // when a namespace URI is set.
                if (indentLevel == 1 && this.namespaceUri != null && !this.namespaceUri.isEmpty()) {
                    // TO DO this time this works with only one namespace declaration
                    boolean isDefault = this.prefix == null || this.prefix.isEmpty();
                    StartElement start = event.asStartElement();
                    Namespace prefix_namespace = null;
                    Iterator<?> originalNamespaces = start.getNamespaces();
                    while(originalNamespaces.hasNext()) {
                        Namespace ons = (Namespace)originalNamespaces.next();
                        if ((isDefault && ons.isDefaultNamespaceDeclaration()) 
                                || (!isDefault && this.prefix.equals(ons.getPrefix()))) {
                            prefix_namespace = ons;
                            break;
                        }
                    }
                    // No declaration for this prefix exists yet. A new start element is built with
                    // the original declarations plus the new one, because StAX events cannot be
                    // changed in place.
                    if (prefix_namespace == null) {
                        logger.debug("Add the namespace prefix {} declaration for URI '{}' to the root element" , 
                                isDefault ? "(default)" : this.prefix,
                                this.namespaceUri);
                        prefix_namespace = isDefault ? 
                                eventFactory.createNamespace(this.namespaceUri):
                                eventFactory.createNamespace(this.prefix, this.namespaceUri);
                        
                        List<Namespace> namespaces = new ArrayList<>();
                        originalNamespaces = start.getNamespaces();
                        while(originalNamespaces.hasNext()) {
                            namespaces.add((Namespace)originalNamespaces.next());
                        }
                        namespaces.add(prefix_namespace);
                        event = eventFactory.createStartElement(start.getName(), start.getAttributes(), namespaces.iterator());
                    } else if (!this.namespaceUri.equals(prefix_namespace.getNamespaceURI())) {
                        logger.warn("Namespace prefix {} is yet declared for another URI '{}', we doesn't declare {}" ,
                                isDefault ? "(default)" : this.prefix,
                                prefix_namespace.getNamespaceURI(), 
                                this.namespaceUri);
                    } 
                }
                break;
            }
            case XMLStreamConstants.END_ELEMENT: {
                indentLevel--;
                break;
            }
            default:
                break;
        }
        // Writes the event, which may be the rebuilt root start element.
        xmlWriter.add(event); 
    }
    
    protected void indentWriteXmlEvents(Iterable<XMLEvent> xmlEvents) throws IOException, XMLStreamException {
  
        for (XMLEvent event : xmlEvents) {

            indentWriteXmlEvent(event);

        }

    }

    /**
     * The event queue contains the current source stored as events from reading 
     *
     * @return the event queue of this writer
     */
    public Queue<XMLEvent> getEventQueue() {
        // Returns the queue object itself, so whoever holds it shares this writer's pending
        // events.
        return eventQueue;
    }

    /**
     * For interconnection,  set the event queue 
     *
     * @param eventQueue the event queue which might be stored
     */
    public void setEventQueue(LinkedList<XMLEvent> eventQueue) {
        // The reference is stored as given. A null value makes the next emptyQueue work on a
        // private list.
        this.eventQueue = eventQueue;
    }
    
    /**
     * Allow to connect this writer to a compatible reader, when the process is 
     * set by an external object.
     * 
     * It depends of the Writer.
     *
     * @param r the reader
     * @return true if connection of specified {@link Reader} has been completed
     */
    @Override
    public boolean interconnect(Reader r) {
        // The reader gets this writer's current queue. A later setEventQueue does not reach a
        // reader that is already connected.
        if (r instanceof StAXEventReader) {
            logger.debug("connect StAX TokenReader/Writer");
            ((StAXEventReader)r).setEventMemory(this.getEventQueue());
            return true;
        } else if (r instanceof TokenizeTextReader) {
            // A TokenizeTextReader is connected through the text reader it wraps, and only when
            // that reader is a StAXEventReader.
            TextReader tr = ((TokenizeTextReader)r).getTextReader();
            if (tr instanceof StAXEventReader) {
                logger.debug("connect embeded StAX Reader/Writer");
                ((StAXEventReader)tr).setEventMemory(this.getEventQueue());
                return true;
            }
        }
        return false;
    }

    /**
     * Allow to connect this writer to a compatible reader, when the process is 
     * set by an external object, depending there is a support for.
     *
     * @param readerClass class tested
     * @return true when this writer is connectable with this Reader class
     */
    @Override
    public boolean isConnectableReader(Class<? extends Reader> readerClass) {
        // True for any TokenizeTextReader, even though interconnect returns false when its wrapped
        // reader is not StAX-based.
        return StAXEventReader.class.isAssignableFrom(readerClass) 
                || TokenizeTextReader.class.isAssignableFrom(readerClass);
    }
    
}
