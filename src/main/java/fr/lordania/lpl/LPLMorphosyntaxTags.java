/*
 * Parses an XML description of morphosyntax features into a graph of FeatureNode objects, and
 * defines the node types that make up that graph. Each node maps single characters to value
 * descriptions and links to the features that follow it, either for every value or only after a
 * given character, as next features or as sub features. The stream-based reader prepares a StAX
 * event reader and hands it to the event-based reader. That reader walks start and end events
 * while keeping three stacks in step: open nodes, value element names, and open value characters.
 * A LoopBackFeatureNode reuses the data of an earlier node on the open path and records how many
 * positions lie between the two.
 */
package fr.lordania.lpl;

import fr.lordania.io.CustomStAX;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LPLMorphosyntaxTags {

    final static Logger logger = LoggerFactory.getLogger(LPLMorphosyntaxTags.class);

    /**
     * One feature in the graph: a name, a position number, the characters it accepts with their
     * descriptions, and the features reachable after it. Per-character link lists take precedence
     * over the shared lists when a character is given.
     */
    public static class FeatureNode {

        /**
         * The reader falls back to these when a value element lacks a value attribute (character)
         * or a description attribute (text).
         */
        public static final Character UNSPECIFIED_CHAR = '-';
        public static final String UNSPECIFIED_VALUE = "unspecified";

        String name;
        int position;
        boolean optional;
        /**
         * Character to description; a node built from a fixed-value attribute holds one entry
         * whose description is null.
         */
        Map<Character, String> values;
        /**
         * Per-character next features, consulted by getNextFeatures(Character) before the shared
         * nextFeatures list.
         */
        Map<Character, List<FeatureNode>> nextFeaturesByValue;
        List<FeatureNode> nextFeatures;
        Map<Character, List<FeatureNode>> subFeaturesByValue;
        List<FeatureNode> subFeatures;

        /**
         * Copies references rather than contents, so the new node and the original share the same
         * value map and link lists; a change made through either node shows in both.
         */
        protected FeatureNode(FeatureNode featureNode) {
            this(featureNode.name, featureNode.position, featureNode.values, featureNode.nextFeatures);
            optional = featureNode.optional;
            nextFeaturesByValue = featureNode.nextFeaturesByValue;
            subFeaturesByValue = featureNode.subFeaturesByValue;
            subFeatures = featureNode.subFeatures;
        }

        public FeatureNode(String name, int position) {
            this.optional = false;
            this.name = name;
            this.position = position;
            this.values = new HashMap<>();
        }

        /**
         * The given map is stored as is and may be null; the getters guard against null, but
         * addValue would then throw NullPointerException.
         */
        public FeatureNode(String name, int position, Map<Character, String> values) {
            this.optional = false;
            this.name = name;
            this.position = position;
            this.values = values;
        }

        public FeatureNode(String name, int position, Map<Character, String> values, List<FeatureNode> nextFeatures) {
            this.optional = false;
            this.name = name;
            this.position = position;
            this.values = values;
            this.nextFeatures = nextFeatures;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public Map<Character, String> getValues() {
            return values;
        }

        public void addValue(char c, String v) {
            this.values.put(c, v);
        }

        public String getValue(Character c) {
            return values == null ? null : values.get(c);
        }

        /**
         * Reverse lookup by linear scan of the value map. A null argument matches an entry whose
         * description is null, such as a fixed value. If several characters share a description,
         * the one the map yields first wins, and HashMap iteration order is unspecified.
         */
        public Character getChar(String v) {
            if (values != null) {
                for (Map.Entry<Character, String> e : values.entrySet()) {
                    String value = e.getValue();
                    if (value == null) {
                        if (v == null) {
                            return e.getKey();
                        }
                    } else if (value.equals(v)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        /**
         * Returns the map's live key view, so later additions to the node appear in it.
         */
        public Set<Character> getChars() {
            return (values != null) ? values.keySet() : null;
        }

        public Collection<String> getValuesSet() {
            return (values != null) ? values.values() : null;
        }

        public List<FeatureNode> getNextFeatures() {
            return nextFeatures;
        }

        public void setNextFeatures(List<FeatureNode> nextFeatures) {
            this.nextFeatures = nextFeatures;
        }

        /**
         * A character's own list replaces the shared list rather than extending it. For example,
         * with 'n' mapped to [X] and nextFeatures [Y], 'n' gives [X] while 'a' gives [Y].
         */
        public List<FeatureNode> getNextFeatures(Character c) {
            return ((nextFeaturesByValue != null) && nextFeaturesByValue.containsKey(c)) ? nextFeaturesByValue.get(c) : nextFeatures;
        }

        /**
         * Creates the shared list on first use and appends in argument order; duplicates are kept.
         */
        public void addNextFeatures(FeatureNode... fns) {
            if (nextFeatures == null) {
                nextFeatures = new ArrayList<>();
            }
            for (FeatureNode fn : fns) {
                nextFeatures.add(fn);
            }
        }

        /**
         * Creates the map and the bucket for this character on first use, then appends in argument
         * order.
         */
        public void addNextFeatures(Character value, FeatureNode... fns) {
            if (nextFeaturesByValue == null) {
                nextFeaturesByValue = new HashMap<>();
            }
            List<FeatureNode> valueNextFeatures = nextFeaturesByValue.get(value);
            if (valueNextFeatures == null) {
                valueNextFeatures = new ArrayList<>();
                nextFeaturesByValue.put(value, valueNextFeatures);
            }
            for (FeatureNode fn : fns) {
                valueNextFeatures.add(fn);
            }
        }

        public List<FeatureNode> getSubFeatures() {
            return subFeatures;
        }

        public void setSubFeatures(List<FeatureNode> subFeatures) {
            this.subFeatures = subFeatures;
        }

        /**
         * Same lookup rule as getNextFeatures(Character): a character's own list first, otherwise
         * the shared list, which may be null.
         */
        public List<FeatureNode> getSubFeatures(Character c) {
            return ((subFeaturesByValue != null) && subFeaturesByValue.containsKey(c)) ? subFeaturesByValue.get(c) : subFeatures;
        }

        public void addSubFeatures(FeatureNode... fns) {
            if (subFeatures == null) {
                subFeatures = new ArrayList<>();
            }
            for (FeatureNode fn : fns) {
                subFeatures.add(fn);
            }
        }

        /**
         * Creates the map and the character's bucket on first use, as for next features.
         */
        public void addSubFeatures(Character value, FeatureNode... fns) {
            if (subFeaturesByValue == null) {
                subFeaturesByValue = new HashMap<>();
            }
            List<FeatureNode> valueSubFeatures = subFeaturesByValue.get(value);
            if (valueSubFeatures == null) {
                valueSubFeatures = new ArrayList<>();
                subFeaturesByValue.put(value, valueSubFeatures);
            }
            for (FeatureNode fn : fns) {
                valueSubFeatures.add(fn);
            }
        }

        public boolean isOptional() {
            return optional;
        }

        public void setOptional(boolean optional) {
            this.optional = optional;
        }

    }

    /**
     * A node that takes over the name, position, values and links of an earlier node on the open
     * path and also records the distance back to it. Because the copy shares that node's maps and
     * lists, edits to either are visible through both.
     */
    public static final class LoopBackFeatureNode
            extends FeatureNode {

        int loopbackPositionShift; // How many positions back is the loop referent node ?

        public LoopBackFeatureNode(int loopbackPositionShift, FeatureNode featureNode) {
            super(featureNode);
            this.loopbackPositionShift = -1;
            this.loopbackPositionShift = loopbackPositionShift;
        }

        public int getLoopbackPositionShift() {
            return loopbackPositionShift;
        }

        public void setLoopbackPositionShift(int loopbackPositionShift) {
            this.loopbackPositionShift = loopbackPositionShift;
        }
    }

    /**
     * XML element and attribute names. NAME_ATT and VALUE_ATT are both "description": the first is
     * read on feature and subfeature elements, the second on value elements.
     */
    public static final String FEATURE_ELMT = "feature";
    public static final String POSITION_ATT = "position";
    public static final String NAME_ATT = "description";
    public static final String FIXEDVALUE_ATT = "fixed-value";
    public static final String OPTIONAL_ATT = "optional";

    public static final String SUBFEATURE_ELMT = "subfeature";
    public static final String LOOPBACKPOSITION_ATT = "loopback-position";

    public static final String CHARACTER_ATT = "value";
    public static final String VALUE_ATT = "description";

    /**
     * Wraps the stream in a StAX event reader and delegates to readFromXml(XMLEventReader).
     * Returns null if the reader cannot be created.
     */
    public static final List<FeatureNode> readFromXml(InputStream instream, XMLInputFactory xMLInputFactory) {
// Instantiate a new StAX XMLEventReader for parsing the stream as XML tree
        if (xMLInputFactory == null) {
            // DTD support is turned off only on a factory created here; a factory passed in by the
            // caller is used unchanged.
            xMLInputFactory = CustomStAX.newXMLInputFactory();
            try {
                xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            } catch (IllegalArgumentException ex) {
                // Property not supported by this StAX implementation
            }
        }
        XMLEventReader xmlReader = null;
        try {
            xmlReader = xMLInputFactory.createXMLEventReader(instream);
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        } catch (FactoryConfigurationError e) {
            logger.error("StAX FactoryConfigurationError when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
        // A null reader means creation failed and was logged, so no parsing is attempted.
        return xmlReader == null
                ? null
                : readFromXml(xmlReader);
    }

    /**
     * Read a list of morphosyntax features (XML format).
     */
    public static final List<FeatureNode> readFromXml(XMLEventReader xmlReader) {
        // Returned list of top-level features; each later feature or subfeature hangs beneath one
        // of these.
        List<FeatureNode> rootFeatureNodes = new ArrayList<>();
        // Open feature and subfeature nodes, outermost first; the last entry is the innermost node
        // still open.
        ArrayDeque<FeatureNode> nodesPath = new ArrayDeque<>();
        FeatureNode currentNode = null;
        // For each open node, the element name that lists its values, or "" when it has none. An
        // XML local name is never empty, so "" never matches an element.
        ArrayDeque<String> currentFeatureElmts = new ArrayDeque<>();
        String currentFeatureElmt = null;
        // Characters of the value elements currently open; the last one decides which
        // per-character list a nested feature joins.
        ArrayDeque<Character> currentFeatureValues = new ArrayDeque<>();

        try {
            do {
                XMLEvent event = xmlReader.nextEvent();
                int eventType = event.getEventType();
                switch (eventType) {

                    // Case START ELEMENT
                    case XMLEvent.START_ELEMENT: {
                        StartElement startElement = event.asStartElement();
                        QName elmtQName = startElement.getName();
                        String elmtName = elmtQName.getLocalPart();
                        if (FEATURE_ELMT.equals(elmtName)) { // Base feature
                            QName attName = new QName(elmtQName.getNamespaceURI(), POSITION_ATT, elmtQName.getPrefix());
                            Attribute attValue = startElement.getAttributeByName(attName);
                            // Without a position attribute, the depth decides. A top-level feature
                            // gets 1, and a feature nested inside it gets 2. A non-numeric value
                            // throws NumberFormatException, which is not caught here.
                            int position = attValue != null && !attValue.getValue().isEmpty() ? Integer.parseInt(attValue.getValue()) : nodesPath.size() + 1;
                            attName = new QName(elmtQName.getNamespaceURI(), NAME_ATT, elmtQName.getPrefix());
                            attValue = startElement.getAttributeByName(attName);
                            // The description names the child elements that list this feature's
                            // values; for example, description="case" makes <case value="n" .../>
                            // a value element.
                            currentFeatureElmt = attValue != null && !attValue.getValue().isEmpty() ? attValue.getValue() : null;
                            FeatureNode newNode = new FeatureNode(currentFeatureElmt, position);
                            attName = new QName(elmtQName.getNamespaceURI(), OPTIONAL_ATT, elmtQName.getPrefix());
                            attValue = startElement.getAttributeByName(attName);
                            newNode.setOptional(attValue == null ? false : Boolean.parseBoolean(attValue.getValue()));
                            if (currentFeatureElmt != null) {
                                currentFeatureElmts.add(currentFeatureElmt);
                            } else {
                                // With no description there are no value elements to recognise. A
                                // fixed-value attribute instead adds its first character with a
                                // null description.
                                currentFeatureElmts.add("");
                                attName = new QName(elmtQName.getNamespaceURI(), FIXEDVALUE_ATT, elmtQName.getPrefix());
                                attValue = startElement.getAttributeByName(attName);
                                Character fixedValue = attValue != null && !attValue.getValue().isEmpty() ? attValue.getValue().charAt(0) : null;
                                if (fixedValue != null) {
                                    newNode.addValue(fixedValue, null);
                                }
                            }
                            // A feature met with no open node starts a new root. Otherwise it
                            // follows the current node, under the innermost open value character
                            // if one exists, else in the shared list.
                            if (currentNode == null) {
                                currentNode = newNode;
                                rootFeatureNodes.add(currentNode);
                            } else {
                                if (currentFeatureValues == null || currentFeatureValues.isEmpty()) {
                                    currentNode.addNextFeatures(newNode);
                                } else {
                                    currentNode.addNextFeatures(currentFeatureValues.peekLast(), newNode);
                                }
                                currentNode = newNode;
                            }
                            nodesPath.add(newNode);

                        } else if (elmtName.equals(currentFeatureElmt)) { // List of values
                            QName attName = new QName(elmtQName.getNamespaceURI(), CHARACTER_ATT, elmtQName.getPrefix());
                            Attribute attValue = startElement.getAttributeByName(attName);
                            // Only the first character of the value attribute is kept; a missing
                            // or empty attribute gives '-'.
                            char c = attValue != null && !attValue.getValue().isEmpty() ? attValue.getValue().charAt(0) : FeatureNode.UNSPECIFIED_CHAR;
                            currentFeatureValues.add(c);
                            attName = new QName(elmtQName.getNamespaceURI(), VALUE_ATT, elmtQName.getPrefix());
                            attValue = startElement.getAttributeByName(attName);
                            // A missing description becomes "unspecified", but an empty one is
                            // stored as the empty string.
                            String v = attValue == null ? FeatureNode.UNSPECIFIED_VALUE : attValue.getValue();
                            if (currentNode != null) {
                                // A repeated character overwrites the earlier description.
                                currentNode.values.put(c, v);
                            }

                        } else if (SUBFEATURE_ELMT.equals(elmtName)) { // Sub feature
                            QName attName = new QName(elmtQName.getNamespaceURI(), POSITION_ATT, elmtQName.getPrefix());
                            Attribute attValue = startElement.getAttributeByName(attName);
                            int position = attValue != null && !attValue.getValue().isEmpty() ? Integer.parseInt(attValue.getValue()) : nodesPath.size() + 1;
                            attName = new QName(elmtQName.getNamespaceURI(), LOOPBACKPOSITION_ATT, elmtQName.getPrefix());
                            attValue = startElement.getAttributeByName(attName);
                            Integer loopbackposition = attValue != null && !attValue.getValue().isEmpty() ? Integer.parseInt(attValue.getValue()) : null;
                            FeatureNode newNode = null;
                            // The path is searched outermost first, and the first node with the
                            // requested position is used. A loopback-position of zero or less is
                            // handled as an ordinary subfeature.
                            if (loopbackposition != null && loopbackposition > 0) {
                                FeatureNode loopFeatureNode = null;
                                for (FeatureNode pathNode : nodesPath) {
                                    if (loopbackposition.equals(pathNode.getPosition())) {
                                        loopFeatureNode = pathNode;
                                        break;
                                    }
                                }
                                if (loopFeatureNode != null) {
                                    // The shift is the gap between the two positions; for example,
                                    // a subfeature at position 5 looping back to position 2 stores
                                    // 3.
                                    newNode = new LoopBackFeatureNode(position - loopbackposition, loopFeatureNode);
                                } else {
                                    // Without a matching node on the path, an unnamed plain node
                                    // takes the subfeature's place.
                                    logger.error("Any feature node with position {} in the path to sub-feature at {}", loopbackposition, position);
                                    newNode = new FeatureNode(null, position);
                                }
                                // This branch pushes the empty marker but leaves
                                // currentFeatureElmt as it was. Elements with the enclosing node's
                                // value name are therefore still read as values until the
                                // subfeature closes.
                                currentFeatureElmts.add("");
                            } else {
                                attName = new QName(elmtQName.getNamespaceURI(), NAME_ATT, elmtQName.getPrefix());
                                attValue = startElement.getAttributeByName(attName);
                                currentFeatureElmt = attValue != null && !attValue.getValue().isEmpty() ? attValue.getValue() : null;
                                newNode = new FeatureNode(currentFeatureElmt, position);
                                if (currentFeatureElmt != null) {
                                    currentFeatureElmts.add(currentFeatureElmt);
                                } else {
                                    currentFeatureElmts.add("");
                                    attName = new QName(elmtQName.getNamespaceURI(), FIXEDVALUE_ATT, elmtQName.getPrefix());
                                    attValue = startElement.getAttributeByName(attName);
                                    Character fixedValue = attValue != null && !attValue.getValue().isEmpty() ? attValue.getValue().charAt(0) : null;
                                    if (fixedValue != null) {
                                        newNode.addValue(fixedValue, null);
                                    }
                                }
                            }
                            // A subfeature with no open node is attached nowhere and leaves
                            // currentNode null. It is still pushed onto the path so that its end
                            // tag pops a matching entry.
                            if (currentNode != null) {
                                if (currentFeatureValues == null || currentFeatureValues.isEmpty()) {
                                    currentNode.addSubFeatures(newNode);
                                } else {
                                    currentNode.addSubFeatures(currentFeatureValues.peekLast(), newNode);
                                }
                                currentNode = newNode;
                            }
                            nodesPath.add(newNode);
                        }
                    }
                    break;

                    // Case END ELEMENT
                    case XMLEvent.END_ELEMENT: {
                        EndElement endElement = event.asEndElement();
                        QName elmtQName = endElement.getName();
                        String elmtName = elmtQName.getLocalPart();
                        // Closing a feature pops the node and its value name together, restoring
                        // the parent as current node and its value element name as the one to
                        // recognise.
                        if (FEATURE_ELMT.equals(elmtName)) {
                            nodesPath.removeLast();
                            currentNode = nodesPath.isEmpty() ? null : nodesPath.peekLast();
                            currentFeatureElmts.removeLast();
                            currentFeatureElmt = currentFeatureElmts.isEmpty() ? null : currentFeatureElmts.peekLast();
                        } else if (elmtName.equals(currentFeatureElmt)) {
                            currentFeatureValues.removeLast();
                        } else if (SUBFEATURE_ELMT.equals(elmtName)) {
                            nodesPath.removeLast();
                            currentNode = nodesPath.isEmpty() ? null : nodesPath.peekLast();
                            currentFeatureElmts.removeLast();
                            currentFeatureElmt = currentFeatureElmts.isEmpty() ? null : currentFeatureElmts.peekLast();
                        }
                    }
                    break;

                    default:
                        break;

                }

            } while (xmlReader.hasNext());
        } catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when reading XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
            // Any stream error discards the nodes built so far, and the method returns null.
            return null;
        }
        return rootFeatureNodes;
    }

}
