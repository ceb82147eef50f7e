package fr.lordania.parse;

import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ParseNode. It aims at any tree structures formed with hierarchised tagged elements,
 * i.e. typically syntax trees with leaves being Tokens (i.e. words or morphemes with associated
 * features), and other nodes being constituent (non-terminal) nodes. It is not aimed at combinatorial
 * trees where leaves may have multiple links to leaves at the same level or upper, in which case each
 * leaf of each subtree should be given a ParseNode instance even if this results in duplication data.
 */
public class ParseNode extends TreeNodeImpl<Token> implements TreeNode<Token>
{
    /** the constant to specify that the category of a category-less node is the empty string "". */
    public static final String NULL_CATEGORY = "";

    /** The label of the node. */
    protected String category;

    /** The properties (e.g. offset, length, value, identifier, meta data, image, icon, file associated, etc.). */
    protected Map<String, Object> properties;

    // important properties that defined the homogeneous/similar collection of trees
    // to which the current tree belongs to
    /** Constant of the ascendance-inherited property map holding the value of the root ParseNode file. If not of type {@link File}, the objects fileProp.toString is used. */
    public static final String FILE_PROP = "file";
    /** Constant of the ascendance-inherited property map holding the index of the parse node in its tree (or forest). */
    public static final String NODE_INDEX_PROP = "node_index";
    /** Constant of the ascendance-inherited property map holding the index of the parse tree building the current node in its pack (or forest). */
    public static final String TREE_INDEX_PROP = "sentence_index";
    /** Constant of the ascendance-inherited property map holding the index of the pack of the current node (or tree). */
    public static final String PACK_INDEX_PROP = "sample_index";

    /**
     * Instantiates a new ParseNode with the given category.
     * @param category the category to set
     */
    public ParseNode(String category)
    {
        // Children start null, so the node is a leaf until a child is added. The properties map is
        // created only on first write.
        this.category = category;
    }


    /**
     * Instantiates a new ParseNode with the given category and leaf node data.
     * @param category the category to set
     * @param token the leaf Token
     */
    public ParseNode(String category, Token token)
    {
        // A token node can still receive children; after that isLeaf is false and getTokens skips
        // its token.
        setToken(token);
        this.category = category;
    }

    /**
     * Gets the category.
     * @return the category
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * Sets the category.
     * @param category the category to set
     */
    public void setCategory(String category)
    {
        this.category = category;
    }

    // PROPERTIES
    // various additional information (file paths, features for different ML algo, soft clustering values, visualisation properties...)

    /** Checks whether the properties map is not null and not empty. */
    public boolean hasProperties()
    {
        return properties != null && !properties.isEmpty();
    }

    /**
     * Gets the properties and create one if none before.
     * @return the properties
     */
    public Map<String, Object> getProperties()
    {
        // This never returns null, but it allocates the map on the first call. Use getProperty for
        // reads that should not create it.
        if (properties == null) properties = new HashMap<String, Object>();
        return properties;
    }

    /**
     * Sets the properties.
     * @param properties the properties to set
     */
    public void setProperties(Map<String, Object> properties)
    {
        // The given map is kept by reference, so later setProperty calls write into it. Passing
        // null returns the node to the lazily created state.
        this.properties = properties;
    }

    /**
     * Gets the property for the given key.
     * @param key the key
     * @return the property, or null if there is none with this key in the map, or if the map is null
     */
    public Object getProperty(String key)
    {
        return properties == null ? null : properties.get(key);
    }

    /**
     * Sets the property corresponding to the given key and value, and creating the properties map if none before.
     * @param key the key
     * @param value the value
     */
    public void setProperty(String key, Object value)
    {
        getProperties().put(key, value);
    }

    /**
     * Tests whether the properties contains the given key exactly on the current node.
     * @param key the tested key
     * @return true, if the property has this key
     */
    public boolean hasProperty(String key)
    {
        // This is true even when the key maps to null.
        return properties != null && properties.containsKey(key);
    }

    /**
     * Tests whether the properties contains the given key, and may use the ascendant properties in addition.
     * @param key the tested key
     * @param ascendant true to use the ascendant properties
     * @return true, if the property hierarchy has this key
     */
    public boolean hasProperty(String key, boolean ascendant)
    {
        // With ascendant set, a key mapped to null counts as absent, unlike the containsKey test
        // of hasProperty(key).
        return ascendant ? getProperty(key, ascendant) != null : hasProperty(key);
    }


    /**
     * Gets the property having the given key.
     * If the ascendant boolean is true, it gets the first property that have this key in the path
     * formed my following the parents of the current node.
     * @param key the key
     * @param ascendant true to search for the first property having the given key the ascendants of the current node
     * @return the property, or null if none has this key
     */
    public Object getProperty(String key, boolean ascendant)
    {
        Object value = null;
        // Every father on the path must be a ParseNode, or the cast in the loop condition fails.
        ParseNode node = this;

        do
        {
            // The nearest node holding the key wins, even if its value is null; that null hides
            // any value held by the ancestors.
            if (node.properties != null && node.properties.containsKey(key))
            {
                value = node.properties.get(key);
                return value;
            }
        }
        while (ascendant && value == null && (node = (ParseNode) node.getFather()) != null);

        return value;
    }

    /**
     * Gets the children nodes.
     * @return the children list (cast to the re-implemented type)
     * @see fr.lordania.parse.TreeNodeImpl#getChildrens()
     */
    @Override
    public List<ParseNode> getChildrens()
    {
        // This returns the same live list with an unchecked cast, so all children must be
        // ParseNodes. It is null while no child has been added.
        return (List<ParseNode>) super.getChildrens();
    }

    /**
     * Gets the categorie of the children.
     * @return the length of the list corresponds to the number of children
     * If there is no children, it returns an empty list.
     */
    public List<String> getChildrensCategorie()
    {
        // The guard is needed because getChildrens returns null before the first addChild.
        return isLeaf()
              ? new ArrayList<String>()
              : getCategories(getChildrens());
    }

    /**
     * The list must not be null; null categories are copied as null.
     */
    public static List<String> getCategories(List<? extends ParseNode> list)
    {
        List<String> categories = new ArrayList<String>();
        for (ParseNode node : list) categories.add(node.category);
        return categories;
    }

    /**
     * Checks whether this node has an associated token.
     * @return true, if there is a Token object associated to the node
     */
    public boolean hasToken()
    {
        return super.hasObject();
    }

    /**
     * Gets the leaf Tokens of the current tree.
     * @return the Tokens of the leaves of the current tree, from left to right
     */
    public List<Token> getTokens()
    {
        // Only leaves contribute, in left-to-right order, and leaves without a token are skipped.
        return super.getLeavesObjects();
    }

    public static List<Token> getTokens(Iterable<ParseNode> nodes)
    {
        return TreeNodesUtils.getLeavesObjects(nodes);
    }

    /**
     * Checks whether this node is a leaf node.
     * @return true, if the node has no children
     */
    public boolean isToken()
    {
        // This tests for no children, not for a token. A childless chunk node counts, and a token
        // node with children does not.
        return isLeaf();
    }

    /**
     * Sets the leaf Token.
     * @param token the leaf Token to set
     */
    public void setToken(Token token)
    {
        super.setObject(token);
    }


    /**
     * Tests whether the given node or one of its ascendants has a file property.
     * @param node the node
     * @return true, if this value is defined
     */
    public static boolean hasFileProperty(ParseNode node)
    {
        // This searches the ancestors, like hasPackIndex, whereas the node index is read from the
        // node itself only.
        return node.getProperty(FILE_PROP, true) != null;
    }

    /** Instance call to {@link #hasFileProperty(ParseNode)}. */
    public boolean hasFileProperty()
    {
        return getProperty(FILE_PROP, true) != null;
    }

    /**
     * Utility to get the file property of the given node (or of its ascendants).
     * @return the file, for the given node, else null
     */
    public static final File getFileProperty(ParseNode node, boolean ascendant)
    {
        Object fileProp = node.getProperty(FILE_PROP, ascendant);
        if (fileProp == null) return null;
        // A non-File value, e.g. a String path, is turned into a File through toString.
        return fileProp instanceof File ? (File) fileProp : new File(fileProp.toString());
    }

    /** Instance call to {@link #getFileProperty(ParseNode, boolean)}. */
    public final File getFileProperty(boolean ascendant)
    {
        return getFileProperty(this, ascendant);
    }

    /**
     * Tests whether the index of the pack the given node belongs to is defined.
     * @param node the node
     * @return true, if this value is defined
     */
    public static boolean hasPackIndex(ParseNode node)
    {
        return node.getProperty(PACK_INDEX_PROP, true) != null;
    }

    /** Instance call to {@link #hasPackIndex(ParseNode)}. */
    public boolean hasPackIndex()
    {
        return getProperty(PACK_INDEX_PROP, true) != null;
    }

    /**
     * Utility to get the value of the pack the current node belongs to
     * @return the pack index, for the current leaf node, else null
     */
    public static Object getPackIndex(ParseNode node, boolean ascendant)
    {
        return node.getProperty(PACK_INDEX_PROP, ascendant);
    }

    /** Instance call to {@link #getPackIndex(ParseNode, boolean)}. */
    public Object getPackIndex(boolean ascendant)
    {
        return getProperty(PACK_INDEX_PROP, ascendant);
    }



    /**
     * Tests whether the index of the tree the given node belongs to is defined.
     * @param node the node
     * @return true, if this value is defined
     */
    public static boolean hasTreeIndex(ParseNode node, boolean ascendant)
    {
        return node.getProperty(TREE_INDEX_PROP, ascendant) != null;
    }

    /** Instance call to {@link #hasTreeIndex(ParseNode, boolean)}. */
    public boolean hasTreeIndex(boolean ascendant)
    {
        return getProperty(TREE_INDEX_PROP, ascendant) != null;
    }

    /**
     * Utility to get the value of the tree to which the current node belongs to
     * @return the tree index, for the current node, else null
     */
    public static Object getTreeIndex(ParseNode node, boolean ascendant)
    {
        return node.getProperty(TREE_INDEX_PROP, ascendant);
    }

    /** Instance call to {@link #getTreeIndex(ParseNode, boolean)}. */
    public Object getTreeIndex(boolean ascendant)
    {
        return getProperty(TREE_INDEX_PROP, ascendant);
    }

    /**
     * Tests whether the node index of the given node in its tree is defined.
     * @param node the node
     * @return true, if this value is defined
     */
    public static boolean hasNodeIndex(ParseNode node)
    {
        // There is no ascendant search, so a father's node index is never returned for this node.
        return node.getProperty(NODE_INDEX_PROP) != null;
    }

    /** Instance call to {@link #hasNodeIndex(ParseNode)}. */
    public boolean hasNodeIndex()
    {
        return getProperty(NODE_INDEX_PROP) != null;
    }

    /**
     * Utility to get the value of the node index of the current node in its tree.
     * @return the node index, for the current node, else null
     */
    public static Object getNodeIndex(ParseNode node)
    {
        return node.getProperty(NODE_INDEX_PROP);
    }

    /** Instance call to {@link #getNodeIndex(ParseNode)}. */
    public Object getNodeIndex()
    {
        return getProperty(NODE_INDEX_PROP);
    }


    /**
     * Builds one node from a row map. The category comes from the column that column2key maps
     * "pos" to, e.g. {"pos" -> "cat"} reads map.get("cat"). A null column2key, or a missing or
     * empty mapping, reads "pos" itself.
     */
    public static ParseNode mapToParseNode(ParseNode context, final Map<String, ? extends Object> map, Map<String, String> column2key, final Iterable<String> columns, boolean withToken, boolean bestMSIAtEnd)
    {
        if (map == null) return null;

        String categoryKey = column2key != null ? column2key.get("pos") : "pos";
        if (categoryKey == null || categoryKey.isEmpty()) categoryKey = "pos";

        Object string = map.get(categoryKey);

        // A missing value gives the empty category, equal to NULL_CATEGORY.
        ParseNode node = new ParseNode(string == null ? "" : string.toString());

        // Without withToken the node gets no token, and hasToken is false.
        if (withToken) node.setToken(TokenFormatters.mapToToken(map, column2key, columns, bestMSIAtEnd));

        return node;
    }


}
