package fr.lordania.parse;

import fr.lordania.lpl.PraatTextgridReader;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The Class Chunked2ParseTree provides a static method
 * to convert a list of {@link Token Tokens} that may contain
 * hierarchised {@link Token.Chunk}s into a list of {@link ParseNode}s.
 */
public class Chunked2ParseTree
{
    /** The category given by the chunked2ParseTrees methods to un-chunked tokens. */
    public static final String UNCHUNKED = "UnChunked",

           /** The constant of the category of POS tag-less tokens to give to the chunked2ParseTrees methods. */
           NOPOSTAG = "NoPOSTag";

    /** A collection of preferred {@link Token.Chunk} classes to use only in the {@link #chunked2ParseTrees(List, String, String) generation of ParseNode trees}. ATTENTION: may be null (=use all) or empty (=use all)! */
    public static Collection<Class<? extends Token.Chunk>>
        INCLUDE_CHUNKCLASSES = null,
        EXCLUDE_CHUNKCLASSES = new HashSet<Class<? extends Token.Chunk>>();

    /**
     * EXCLUDE_CHUNKCLASSES starts with PraatTextgridReader.TimeChunk, so the overloads without
     * collection arguments drop time chunks unless this set is changed. Both static fields are
     * read at every such call, so editing or reassigning them changes all later conversions.
     */
    static
    {
        EXCLUDE_CHUNKCLASSES.add(PraatTextgridReader.TimeChunk.class);
    }

    /**
     * Generates a list of {@link ParseNode} trees from a flat list of Tokens. Some
     * Tokens may have POS tags (i.e. categories of trees leaves) and may be wrapped in a arbitrary
     * hierarchised structure of Chunks which will be the non-terminal nodes in trees, and the
     * Chunk whose tag equals the given parameter "rootTag" gives the root of a tree.
     *
     * The collection parameters (by default {@link #INCLUDE_CHUNKCLASSES} and {@link #EXCLUDE_CHUNKCLASSES})
     * are used to restrict the number of Chunk classes to use in this conversion.
     *
     * Tokens with no POS get the default category NOPOSTAG ("NoPOSTag"). Un-chunked Tokens
     * are tagged with the UNCHUNKED category ("UnChunked") and appended to the current tree.
     * When no tree has been started yet, a new root node with the given root category is created;
     * a chunk met while there is no current tree starts a new tree of its own.
     *
     * @param tokens the list of flat token
     * @param rootTag the tag of the chunks considered as "root", i.e. chunks tagging an utterance (may be null)
     * @param rootCategory the category to give to the root nodes of the trees
     * @param includeChunkClass may be restrict the set of used classes of chunks (if any)
     * @param excludeChunkClass may be restrict further the set of used classes of chunks (if any)
     * @param stats (OPTIONAL) map to put stats about tokens, POS tags and chunks (see {@link #CHUNKED2PARSETREES_NTOKENS}, {@link #CHUNKED2PARSETREES_NPOSTAGGED} and {@link #CHUNKED2PARSETREES_NCHUNKED})
     * @return the list of trees made out from of the input list of "chunked" tokens
     */
    public static List<ParseNode> chunked2ParseTrees(List<Token> tokens, String rootTag, String rootCategory, Collection<Class<? extends Token.Chunk>> includeChunkClass, Collection<Class<? extends Token.Chunk>> excludeChunkClass, Map<String, Object> stats)
    {
        List<ParseNode> res = new ArrayList<ParseNode>();
        ParseNode currentTree = null;

        // There is one node per chunk across the whole token list, keyed by the chunk's
        // equals/hashCode. Every token of the same chunk lands under the same node, and a root
        // chunk met again brings back its earlier tree as the current one.
        Map<Token.Chunk, ParseNode> chunkNodes = new HashMap<Token.Chunk, ParseNode>();
        int
            nTokens = 0, nPOSTagged = 0, nChunked = 0, nRootTagged = 0,
            // below this count is the number of tokens bound to a chunk, the correpsonding ParseNode of which is at a level lower than the upmost chunk
            // (generally the current tree), instead of the current tree, i.e. tokens that bring deep sub-chunk trees into the final ParseNodes trees.
            nDeepTokens = 0;

        for (Token token : tokens)
        {
            String tokenCategory;
            Token.Chunk tokenUtterance;

            ++nTokens;
            if (Tokens.hasPOSTag(token))
            {
                ++nPOSTagged;
                tokenCategory = Tokens.getPOSTag(token);
            }
            else tokenCategory = NOPOSTAG;

            if (Tokens.hasChunks(token))
            {
                ++nChunked;
                // This is reset for every token. It stays null when rootTag is null or the token
                // has no chunk with that tag, and then no chunk is skipped in the loop below.
                tokenUtterance = null;
                if (rootTag != null)
                {
                    tokenUtterance = Tokens.containsTag(token, rootTag);
                    // set or get the current tree using the root chunk whose tag
                    // equals the given value of the "rootTag" parameter
                    if (tokenUtterance != null)
                    {
                        ++nRootTagged;

                        ParseNode tuNode = chunkNodes.get(tokenUtterance);
                        if (tuNode == null)
                        {
                            // The root node takes rootCategory, not the tag of the root chunk.
                            currentTree = new ParseNode(rootCategory);
                            res.add(currentTree);
                            chunkNodes.put(tokenUtterance, currentTree);
                        }
                        else currentTree = tuNode;
                    }
                }

                // add chunks of the token that are not already among previous tokens, whose deepest one will hold the new token node
                Iterable<Token.Chunk> tokenChunks = Tokens.getChunks(token);

                // This starts at the current tree, which is still null when no root chunk matched
                // and no tree exists yet.
                ParseNode deeperNode = currentTree, tcNode = null;
                Class<? extends Token.Chunk> chunkClass;
                // The iteration order of the chunks fixes the nesting. Each new kept chunk goes
                // under the previous kept one, so the first kept chunk is the outermost. A chunk
                // already met keeps its node and its earlier father.
                for (Token.Chunk tokenChunk : tokenChunks)
                {
                    // This is an identity comparison: only the root chunk object found above is
                    // skipped.
                    if (tokenUtterance != tokenChunk) // do not consider the root chunk, it has already been considered (see above)
                    {
                        // The filter compares exact runtime classes, so a subclass of an excluded
                        // class is kept unless it is listed itself. Exclusion wins over inclusion,
                        // and a null or empty collection filters nothing.
                        chunkClass = (Class<? extends Token.Chunk>) tokenChunk.getClass();

                        // FILTERING ON chunk classes
                        // categories are already set to the token parse nodes, just build the "middle" structure in the final trees
                        // get or create the parse node corresponding to the token chunk
                        // (i.e. use a white list AND NOT a black list)
                        if ((excludeChunkClass == null || excludeChunkClass.isEmpty() || !excludeChunkClass.contains(chunkClass)) &&
                            // no black list or empty or not containing the class of the current chunk
                            (includeChunkClass == null || includeChunkClass.isEmpty() || includeChunkClass.contains(chunkClass)))
                            // no white list or empty or containing the class of the current chunk

                        {
                            tcNode = chunkNodes.get(tokenChunk);
                            if (tcNode == null)
                            {   // chunk not seen yet, init it
                                tcNode = new ParseNode(tokenChunk.getTag());
                                chunkNodes.put(tokenChunk, tcNode);

                                if(deeperNode != null)
                                {   // attach the new node to the current father (updated by the enclosing for loop)
                                    deeperNode.addChild(tcNode);
                                }
                                else
                                {   // no current tree yet: this chunk becomes the root of a new tree
                                    // This tree's root category is the chunk's tag, not
                                    // rootCategory, and following un-chunked tokens are appended
                                    // to it.
                                    currentTree = tcNode;
                                    res.add(currentTree);
                                }
                            }

                            // Filtered-out chunks leave deeperNode unchanged, so the chunks below
                            // them attach to the nearest kept ancestor.
                            deeperNode = tcNode;
                            // tokenNode will be added as a child of the last chunk (that comes from tokenChunks collection)
                        }
                    }
                }

                // This is counted before the floor below. A token is deep only when it hangs under
                // a chunk node other than its tree root, e.g. root R, chunk A under R, token under
                // A.
                if (deeperNode != currentTree) ++nDeepTokens;
                // add the new parse node
                ParseNode tokenNode = new ParseNode(tokenCategory, token);

                // This is reached only when no tree exists yet and every chunk of the token was
                // filtered out.
                if (currentTree == null)
                {   // in case no root utterance tag found, add a data in the new root
                    currentTree = new ParseNode(rootCategory);
                    res.add(currentTree);
                }

                // deeperNode is null here only in that same case, so the token goes straight under
                // the new root.
                if (deeperNode == null) deeperNode = currentTree; // floor the new token parse node at the current utterance parse node

                deeperNode.addChild(tokenNode);
            }
            else // token is not in a chunk, append it to the current utterance parse node, if exists, or to a new root node otherwise
            {
                // Un-chunked tokens go to the last current tree, however it was started, so one
                // tree may mix chunked and un-chunked tokens.
                if (currentTree == null)
                {   // in case no root utterance tag found, add a data in the new root
                    currentTree = new ParseNode(rootCategory);
                    res.add(currentTree);
                }

                // The POS tag is not used for the category here, although nPOSTagged already
                // counted it.
                ParseNode tokenNode = new ParseNode(UNCHUNKED, token);
                currentTree.addChild(tokenNode);
            }
        }

        // append the stats relative to the information about the tokens, their POS tags and their chunks
        if (stats != null)
        {
            // The values are boxed Integers; areFlatStructures reads
            // CHUNKED2PARSETREES_NDEEPTOKENS back as a Number.
            stats.put(CHUNKED2PARSETREES_NTOKENS, nTokens);
            stats.put(CHUNKED2PARSETREES_NPOSTAGGED, nPOSTagged);
            stats.put(CHUNKED2PARSETREES_NCHUNKED, nChunked);
            stats.put(CHUNKED2PARSETREES_NROOTTAGGED, nRootTagged);
            stats.put(CHUNKED2PARSETREES_NDEEPTOKENS, nDeepTokens);
        }

        return res;
    }

    // OVERLOADINGS

    public static List<ParseNode>
        chunked2ParseTrees(List<Token> tokens, String utterance, String rootCategory, Collection<Class<? extends Token.Chunk>> includeChunkClass, Collection<Class<? extends Token.Chunk>> excludeChunkClass)
    {
        return chunked2ParseTrees(tokens, utterance, rootCategory, includeChunkClass, excludeChunkClass, null);
    }

    public static List<ParseNode>
        chunked2ParseTrees(List<Token> tokens, String utterance, String rootCategory, Map<String, Object> stats)
    {
        // This uses the current values of the static filter collections.
        return chunked2ParseTrees(tokens, utterance, rootCategory, INCLUDE_CHUNKCLASSES, EXCLUDE_CHUNKCLASSES, stats);
    }

    public static List<ParseNode> chunked2ParseTrees(List<Token> tokens, String utterance, String rootCategory)
    {
        return chunked2ParseTrees(tokens, utterance, rootCategory, INCLUDE_CHUNKCLASSES, EXCLUDE_CHUNKCLASSES);
    }

    public static final String
        CHUNKED2PARSETREES_NTOKENS = "nTokens",
        // below is the number of Tokens that have a POS tag
        CHUNKED2PARSETREES_NPOSTAGGED = "nPOSTagged",
        // below is the number of Tokens that has at least one chunk (generally 1)
        CHUNKED2PARSETREES_NCHUNKED = "nChunked",
        // below is the number of Tokens that belong to a chunk which tag equals the provided root tag,
        // i.e. the tag that identifies chunks that should be associated to root parse nodes in structure trees
        CHUNKED2PARSETREES_NROOTTAGGED = "nRootTagged",
        CHUNKED2PARSETREES_NDEEPTOKENS = "nDeepTokens";

    /**
     * Utility to make a string composed of the concatenation of the string description of the chunks of the chunked token.
     * @param t the chunked token
     * @return the chunk list string
     */
    static String chunksList(Token.Chunked t)
    {
        StringBuffer sb = new StringBuffer();

        boolean first = true;
        for (Token.Chunk c : t.getChunks())
        {
            if (first) first = false;
            else sb.append(", ");
            // Each entry reads "[fully.qualified.ClassName]:tag", and entries are joined by ", ".
            // A token with no chunks gives "".
            sb.append("[").append(c.getClass().getName()).append("]:").append(c.getTag());
        }

        return sb.toString();
    }

    /**
     * Tests whether the trees are all two-levels structures, i.e. each one has only Leaves as children.
     * @param trees the trees to test (leaves are not tested)
     * @param stats (OPTIONAL) where to look for properties on trees construction
     * @return true, if all trees are flat
     */
    public static boolean areFlatStructures(List<? extends TreeNode<?>> trees, Map<String, Object> stats)//trees may be null or empty
    {
        if (stats != null)
        {
            Object nDeepTokensObject = stats.get(CHUNKED2PARSETREES_NDEEPTOKENS);
            // A numeric nDeepTokens is trusted without walking the trees, so the stats must come
            // from the conversion that built these trees. Any other value, or none, falls back to
            // inspecting the trees.
            if (nDeepTokensObject instanceof Number) return ((Number) nDeepTokensObject).intValue()  <= 0;
        }

        return TreeNodesUtils.areFlatStructures(trees);
    }

}
