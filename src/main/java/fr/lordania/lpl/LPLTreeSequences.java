/*
 * Pairs the tree sequence elements produced by a TreeSequenceFactorizer with the sentence chunks
 * of a token list by comparing token offsets. getTreeSequenceTokensOffsets walks a tree to find
 * the span of token positions it covers. getTreeSequenceChunks wraps those spans into sorted
 * FixedOffsetObject chunks. mapTreeSequence2Sentence matches these chunks against the sentence
 * chunks through Offsets.matchOffsets, returns a tree-to-sentence map and may prune surplus trees
 * from the caller's vector. searchUtteranceChunk uses the same span to test whether a tree lines
 * up exactly with one chunk carrying a given tag.
 */
package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.tools.FixedOffset;
import fr.lordania.tools.FixedOffsetObject;
import fr.lordania.tools.ObjectBearer;
import fr.lordania.tools.Offset;
import fr.lordania.tools.Offsets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lpl.ml.patterns.TreeSequenceFactorizer;
import lpl.util.tree.IntNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LPLTreeSequences {

    /**
     * The logger
     */
    static final Logger logger = LoggerFactory.getLogger(LPLTreeSequences.class);


    /**
     * The map of trees sequences (keys) to sentences (values) from a list of
     * tokens and sentences chunks
     * 
     * Uses a new set of match offsets values. Use
     * {@link #mapTreeSequence2Sentence(List, Vector, List, boolean, Offsets.MatchOffsetsValues, Logger)}
     * to give one
     * 
     * @param sentenceChunks
     *            The list of chunks sentences (see
     *            {@link fr.lordania.token.Token.Chunk}
     * @param list_of_trees
     *            The list of tree sequence elements from the factorizer
     * @param tokens
     *            The list of tokens
     * @param endInclusive
     *            if the end of the tokens list is inclusive or not
     * @param aLogger
     *            A logger (optional)
     */
    public static HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk> mapTreeSequence2Sentence(List<FixedOffsetObject<Token.Chunk>> sentenceChunks,
            Vector<TreeSequenceFactorizer.TreeSequenceElement> list_of_trees, List<Token> tokens, boolean endInclusive,
            Logger aLogger) {
        // Passing a null match-values object makes the full overload build a fresh one, so the
        // included, overlap and multi-match details of this run are not returned to the caller.
        return mapTreeSequence2Sentence(sentenceChunks, list_of_trees, tokens, endInclusive, (Offsets.MatchOffsetsValues) null, aLogger);
    }

    /**
     * The map of trees sequences (keys) to sentences (values) from a list of
     * tokens and sentences chunks
     * 
     * Eventually remove the trees (from the list {@code list_of_trees}) without
     * a matching sentence. Two version is possible whether the end of both
     * tokens list must be taken into account or not
     * 
     * @param sentenceChunks
     *            The list of chunks sentences (see
     *            {@link fr.lordania.token.Token.Chunk}
     * @param list_of_trees
     *            The list of tree sequence elements from the factorizer
     * @param tokens
     *            The list of tokens
     * @param endInclusive
     *            if the end of the tokens list is inclusive or not
     * @param aLogger
     *            A logger (optional)
     */
    public static HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk> mapTreeSequence2Sentence(List<FixedOffsetObject<Token.Chunk>> sentenceChunks,
            Vector<TreeSequenceFactorizer.TreeSequenceElement> list_of_trees, List<Token> tokens, boolean endInclusive,
            Offsets.MatchOffsetsValues<FixedOffsetObject<Token.Chunk>, FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> mov, Logger aLogger) {

        // Messages go to the caller's logger when one is given, otherwise to this class's logger.
        Logger myLogger = (aLogger != null) ? aLogger : logger;

        // Computed before the null check below, so tokens must be non-null even when no sentences
        // are given; the flag later decides whether surplus trees are simply replaced by the
        // matched ones.
        boolean sentenceCoverAll = Offsets.coverAll(sentenceChunks, tokens.size(), endInclusive);

        HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk> treeSequenceSentence = null;
        // With null or empty sentence chunks the map stays null and is returned as such, and
        // list_of_trees is left untouched.
        if (sentenceChunks != null && !sentenceChunks.isEmpty()) {

            if (!sentenceCoverAll && myLogger != null) {
                myLogger.info("Some sentences are defined ({}), but they don't cover all the tokens ({})", sentenceChunks.size(), tokens.size());
            }

            // Tree spans use the same endInclusive convention as the sentences, so both sides are
            // compared in the same units; trees without any positioned node are absent from this
            // list.
            List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> treeSequenceChunks = getTreeSequenceChunks(list_of_trees, endInclusive);

            // A caller-supplied object gets complete() called on it and is then passed to
            // matchOffsets, so the caller can read its included, overlap and multimatch maps
            // afterwards; otherwise a new one is built here.
            if (mov == null) {
                mov = new Offsets.MatchOffsetsValues<FixedOffsetObject<Token.Chunk>, FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>>(true);
            } else {
                mov.complete();
            }
            // matchChunks gives, per sentence chunk, the tree chunk matched to it; sentences with
            // no match have no key, which the containsKey tests below rely on.
            Map<FixedOffsetObject<Token.Chunk>, FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> matchChunks = Offsets.matchOffsets(sentenceChunks,
                    treeSequenceChunks, endInclusive, mov);

            // Every sentence found a match; the map built below holds one entry per matched tree,
            // filled only after any pruning of surplus trees.
            if (matchChunks.size() == sentenceChunks.size()) {

                if (myLogger != null) {
                    myLogger.debug("Exact matching between the {} sentence chunks and the {} tree sequence chunks (inside:{},overlap:{},multimatch:{},cover-all:{})",
                            sentenceChunks.size(), treeSequenceChunks.size(), mov.included.size(), mov.overlap.size(), mov.multimatch.size(), sentenceCoverAll);
                }

                // Pruning only happens when there are more trees than sentences; otherwise the
                // caller's vector is kept as is.
                if (list_of_trees.size() > sentenceChunks.size()) {
                    if (sentenceCoverAll) {
                        if (myLogger != null) {
                            myLogger.warn("More tree sequences ({}) than sentences ({}) : remove non-matching", list_of_trees.size(), sentenceChunks.size());
                        }
                        // When the sentences cover every token, the caller's vector is rebuilt to
                        // hold exactly the matched trees in sentence order. Example: sentences
                        // [0,4[ and [4,9[ with trees [0,4[, [2,3[ and [4,9[ leave only the trees
                        // [0,4[ and [4,9[.
                        list_of_trees.clear();
                        for (FixedOffsetObject<Token.Chunk> sc : sentenceChunks) {
                            list_of_trees.add(matchChunks.get(sc).getObject());
                        }
                    } else {

                        // Without full coverage, only trees recorded as multi-matching or as
                        // inside a sentence are removed; trees covered by no sentence stay in the
                        // vector.
                        if (!mov.multimatch.isEmpty() || !mov.included.isEmpty()) {

                            /**
                             * The multi-matching tree_sequence_element are
                             * removed
                             */
                            if (myLogger != null) {
                                myLogger.warn("More tree sequences ({}) than sentences ({}) : remove multi-match or inside", list_of_trees.size(), sentenceChunks.size());
                            }

                            // For each sentence with several candidates, the tree kept in
                            // matchChunks survives (compared by identity), and every other tree in
                            // its candidate list is removed from the caller's vector through the
                            // iterator, so the vector is not modified behind the loop.
                            for (FixedOffsetObject<Token.Chunk> sc : mov.multimatch.keySet()) {
                                FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement> tsc = matchChunks.get(sc);
                                List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> scMM = mov.multimatch.get(sc);

                                if (myLogger != null) {
                                    myLogger.warn("Various matching for sentence [{},{}[, use the 1st and ignore {} matches", sc.getStartOffset(), sc.getEndOffset(),
                                            scMM.size() - 1);
                                }

                                TreeSequenceFactorizer.TreeSequenceElement tsOK = tsc.getObject();
                                for (Iterator<TreeSequenceFactorizer.TreeSequenceElement> itts = list_of_trees.iterator(); itts.hasNext();) {
                                    TreeSequenceFactorizer.TreeSequenceElement ts = itts.next();
                                    if (ts == tsOK) {
                                        continue;
                                    }
                                    if (ObjectBearer.ObjectBearerTools.containsObject(scMM, ts) != null) {
                                        itts.remove();
                                    }

                                }
                            }

                            // Sentences without an exact match are skipped; for the others, every
                            // tree in the sentence's included list is dropped from the caller's
                            // vector.
                            for (FixedOffsetObject<Token.Chunk> sc : mov.included.keySet()) {
                                if (!matchChunks.containsKey(sc)) {
                                    continue;
                                }
                                List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> scIn = mov.included.get(sc);

                                if (myLogger != null) {
                                    myLogger.warn("Exact match & inside offsets for sentence [{},{}[, use the exact match and ignore {} inside", sc.getStartOffset(),
                                            sc.getEndOffset(), scIn.size() - 1);
                                }

                                for (Iterator<TreeSequenceFactorizer.TreeSequenceElement> itts = list_of_trees.iterator(); itts.hasNext();) {
                                    TreeSequenceFactorizer.TreeSequenceElement ts = itts.next();
                                    if (ObjectBearer.ObjectBearerTools.containsObject(scIn, ts) != null) {
                                        itts.remove();
                                    }
                                }
                            }
                        }

                        // Overlapping trees are only reported here; they are neither removed from
                        // the vector nor added to the map.
                        if (!mov.overlap.isEmpty()) {
                            if (myLogger != null) {
                                myLogger.warn("TODO: Some tree sequences are overlapping {} of the {} sentences", mov.overlap.size(), sentenceChunks.size());
                            }
                        }

                    }

                }

                /**
                 * Fill the map treeSequenceSentence
                 */
                treeSequenceSentence = new HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk>();
                // Keys are trees, so if two sentences were matched to the same tree, only the
                // later sentence would remain in the map.
                for (FixedOffsetObject<Token.Chunk> sc : sentenceChunks) {
                    FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement> tsc = matchChunks.get(sc);
                    treeSequenceSentence.put(tsc.getObject(), sc.getObject());
                }

            } else {

                // Not every sentence has an exact match. Both branches below apply the same
                // per-sentence rule and differ only in logging. An exact match maps that tree and
                // prunes its rival candidates. Without one, each tree inside the sentence maps to
                // it. A sentence with neither gets no entry.
                if (mov.overlap.isEmpty()) {

                    if (myLogger != null) {
                        myLogger.debug("No exact matching, but any overlap between the {} sentence chunks and the {} tree sequence chunks (inside:{},match:{},multimatch:{})",
                                sentenceChunks.size(), treeSequenceChunks.size(), mov.included.size(), matchChunks.size(), mov.multimatch.size());
                    }

                    treeSequenceSentence = new HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk>();
                    // Example: sentences [0,5[ and [5,9[ with trees [0,5[, [5,7[ and [7,9[, where
                    // the last two are reported as inside [5,9[, give one entry for the first
                    // sentence and two for the second.
                    for (FixedOffsetObject<Token.Chunk> sc : sentenceChunks) {
                        if (matchChunks.containsKey(sc)) {
                            FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement> tsc = matchChunks.get(sc);
                            treeSequenceSentence.put(tsc.getObject(), sc.getObject());

                            logger.debug("Sentence with offset [{},{}[ match a tree sequence", sc.getStartOffset(), sc.getEndOffset());

                            /*
                             * Manage multi-matching tree sequences
                             */
                            if (mov.multimatch.containsKey(sc)) {
                                List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> scMM = mov.multimatch.get(sc);

                                if (myLogger != null) {
                                    myLogger.warn("Various matching for sentence [{},{}[, use the 1st and ignore {} matches", sc.getStartOffset(), sc.getEndOffset(),
                                            scMM.size() - 1);
                                }

                                TreeSequenceFactorizer.TreeSequenceElement tsOK = tsc.getObject();
                                // The same pruning as in the exact-match branch: the kept match
                                // survives, and the other candidates of this sentence leave the
                                // caller's vector.
                                for (Iterator<TreeSequenceFactorizer.TreeSequenceElement> itts = list_of_trees.iterator(); itts.hasNext();) {
                                    TreeSequenceFactorizer.TreeSequenceElement ts = itts.next();
                                    if (ts == tsOK) {
                                        continue;
                                    }
                                    if (ObjectBearer.ObjectBearerTools.containsObject(scMM, ts) != null) {
                                        itts.remove();
                                    }

                                }

                            }

                        } else if (mov.included.containsKey(sc)) {
                            /*
                             * just to trace
                             */
                            logger.debug("Sentence with offset [{},{}[ have {} tree sequences inside", sc.getStartOffset(), sc.getEndOffset(), mov.included.get(sc).size());

                            // Several trees may map to the same sentence here, and these trees all
                            // stay in the vector.
                            for (FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement> tsc : mov.included.get(sc)) {
                                treeSequenceSentence.put(tsc.getObject(), sc.getObject());
                            }
                        }
                    }

                } else {

                    if (myLogger != null) {
                        myLogger.debug("Overlaps between the {} sentence chunks and the {} tree sequence chunks (inside:{},overlap:{},multimatch:{},match:{})",
                                sentenceChunks.size(), treeSequenceChunks.size(), mov.included.size(), mov.overlap.size(), mov.multimatch.size(), matchChunks.size());
                    }

                    treeSequenceSentence = new HashMap<TreeSequenceFactorizer.TreeSequenceElement, Token.Chunk>();
                    // Trees that only overlap a sentence are never put in the map, so the result
                    // can hold fewer trees than the vector.
                    for (FixedOffsetObject<Token.Chunk> sc : sentenceChunks) {

                        if (matchChunks.containsKey(sc)) {

                            FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement> tsc = matchChunks.get(sc);
                            treeSequenceSentence.put(tsc.getObject(), sc.getObject());

                            if (mov.multimatch.containsKey(sc)) {

                                List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> scMM = mov.multimatch.get(sc);

                                if (myLogger != null) {
                                    myLogger.warn("Various matching for sentence [{},{}[, use the 1st and ignore {} matches", sc.getStartOffset(), sc.getEndOffset(),
                                            scMM.size() - 1);
                                }

                                TreeSequenceFactorizer.TreeSequenceElement tsOK = tsc.getObject();
                                for (Iterator<TreeSequenceFactorizer.TreeSequenceElement> itts = list_of_trees.iterator(); itts.hasNext();) {
                                    TreeSequenceFactorizer.TreeSequenceElement ts = itts.next();
                                    if (ts == tsOK) {
                                        continue;
                                    }
                                    if (ObjectBearer.ObjectBearerTools.containsObject(scMM, ts) != null) {
                                        itts.remove();
                                    }

                                }

                            }

                        } else if (mov.included.containsKey(sc)) {
                            for (FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement> tsc : mov.included.get(sc)) {
                                treeSequenceSentence.put(tsc.getObject(), sc.getObject());
                            }

                        }

                    }

                }

            }

        }

        // Null when there were no sentence chunks; otherwise a map that may cover only part of the
        // trees and sentences.
        return treeSequenceSentence;
    }

    /**
     * Try to detect an Utterance Chunk in the list of ordered tokens
     * 
     * @param tree_sequence_element
     */
    protected static Token.Chunk searchUtteranceChunk(TreeSequenceFactorizer.TreeSequenceElement tree_sequence_element, List<Token> tokens, String utteranceChunkTag) {

        // The span is taken with an exclusive end, so iLastToken below is the index just past the
        // tree's last token; the span must lie within tokens, or get throws.
        Offset tokensOffset = getTreeSequenceTokensOffsets(tree_sequence_element, false);
        if (tokensOffset == null) {
            return null;
        }

        int iFirstToken = tokensOffset.getStartOffset();
        Token firstToken = tokens.get(iFirstToken);
        // A first token without chunk information cannot carry the utterance chunk.
        if (!(firstToken instanceof Token.Chunked)) {
            return null;
        }

        // The candidate is the chunk tagged utteranceChunkTag on the first token; the checks below
        // accept it only if it spans exactly the tree's tokens.
        Token.Chunk uttChunk = ((Token.Chunked) firstToken).containsTag(utteranceChunkTag);
        if (uttChunk == null) {
            return null;
        }

        /**
         * Can't be in the middle!
         */
        if (iFirstToken > 0) {
            // If the previous token shares the chunk, the tree starts inside the chunk rather than
            // at its beginning.
            Token beforeToken = tokens.get(iFirstToken - 1);
            if (beforeToken instanceof Token.Chunked) {
                if (((Token.Chunked) beforeToken).getChunks().contains(uttChunk)) {
                    return null;
                }
            }
        }

        int iLastToken = tokensOffset.getEndOffset();

        /**
         * Ensure that all tokens are contained in this chunk, and the chunk
         * doesn't continue after them
         */
        int iToken = iFirstToken;
        // Pre-increment skips the first token, which was already checked. Example: span [2,5[
        // requires tokens 3 and 4 to be in the chunk, and neither token 1 nor token 5 to be in it.
        while (++iToken < iLastToken) {
            Token token = tokens.get(iToken);
            if (!(token instanceof Token.Chunked)) {
                return null;
            }
            if (!((Token.Chunked) token).getChunks().contains(uttChunk)) {
                return null;
            }
        }
        // At the end of the list there is no following token to test; a following token without
        // chunk information counts as outside the chunk.
        if (iLastToken < tokens.size()) {
            Token afterToken = tokens.get(iLastToken);
            if (afterToken instanceof Token.Chunked) {
                if (((Token.Chunked) afterToken).getChunks().contains(uttChunk)) {
                    return null;
                }
            }
        }

        return uttChunk;
    }


    /**
     * The categories positions of the parse trees and their offsets
     * 
     * @param list_of_trees
     * @return The Sorted list of fixed offset objects (by start)
     */
    protected static List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> getTreeSequenceChunks(Collection<? extends TreeSequenceFactorizer.TreeSequenceElement> list_of_trees,
            boolean endInclusive) {

        List<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>> res = new ArrayList<FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>>();

        for (TreeSequenceFactorizer.TreeSequenceElement tree_sequence_element : list_of_trees) {

            Offset tokensOffset = getTreeSequenceTokensOffsets(tree_sequence_element, endInclusive);
            // Trees with no positioned node yield no offset and are left out, so the result can be
            // shorter than the input.
            if (tokensOffset != null) {
                res.add(new FixedOffsetObject<TreeSequenceFactorizer.TreeSequenceElement>(tree_sequence_element, tokensOffset));
            }

        } // end (for loop) TreeSequenceElement

        // Sorted with the Offsets.STARTLONGEST comparator before being handed to the offset
        // matching.
        Collections.sort(res, Offsets.STARTLONGEST);

        return res;
    }

    /**
     * Get the tokens offsets of the given parse tree
     * 
     * @param tree_sequence_element
     * @param endInclusive
     * @return The offset (absolute position)
     */
    protected static Offset getTreeSequenceTokensOffsets(TreeSequenceFactorizer.TreeSequenceElement tree_sequence_element, boolean endInclusive) {

        int iFirstToken = -1;
        int iLastToken = -1;

        // The traversal state lives in the element itself, so it is reset before walking; each
        // traverse call moves the current node, and the loop ends when it returns null.
        tree_sequence_element.initializeTreeTraversal();

        do {
            IntNode current_node = tree_sequence_element.getCurrentNode();
            int category_position = ((TreeSequenceFactorizer.DataTreeSequenceElement) current_node.getData()).getCategoryPosition();
            // Nodes with a negative category position carry no token and are ignored.
            if (category_position >= 0) {
                // The start is the first positioned node met in traversal order, not necessarily
                // the smallest position; the end is the largest position seen.
                if (iFirstToken < 0) {
                    iFirstToken = category_position;
                }
                if (iLastToken < category_position) {
                    iLastToken = category_position;
                }
            }

        } while (tree_sequence_element.traverse(1, 2, 0) != null);

        // Example: positions 3, 4 and 5 give [3,6[, or [3,5] with endInclusive; a tree with no
        // positioned node gives null.
        return iFirstToken < 0 ? null : new FixedOffset(iFirstToken, endInclusive ? iLastToken : iLastToken + 1);
    }

}
