package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;

import java.util.ArrayList;
import java.util.List;

import lpl.ml.patterns.TreeSequenceFactorizer;
import lpl.util.tree.IntNode;

/**
 * The LPL parser: the POS tagger's model and trees (same categories definition and pattern
 * model), whose inner nodes become phrase chunks on the tokens. Each token carries its utterance
 * chunk (set by the tagger), then its phrase chunks from the outermost to the innermost, one
 * shared chunk object per phrase, as {@link fr.lordania.parse.Chunked2ParseTree} reads them.
 */
public class LPLParser extends LPLPOSTagger implements TokensFilter.Parser {

	public LPLParser() {
		super();
	}

	@Override
	public List<Token> filterTokens(List<Token> tokens) {
		if (tokens == null || tokens.isEmpty()) return tokens;
		tokens = parseSampleStepByStep(tokens);
		// The root of each tree is the utterance, already a chunk of its tokens.
		final boolean[] seen = new boolean[tokens.size()];
		for (TreeSequenceFactorizer.TreeSequenceElement tree : list_of_trees) {
			final IntNode root = tree.getRootNode();
			for (int i=0; i<root.getChildNumber(); i++)
				addPhraseChunks(tokens, root.getChild(i), new ArrayList<Token.Chunk>(), seen);
		}
		return tokens;
	}

	/**
	 * A node with a token position is that token (the first tree that reaches a position keeps
	 * it); another node with children is a phrase; an inserted empty terminal is skipped.
	 */
	protected void addPhraseChunks(List<Token> tokens, IntNode node, List<Token.Chunk> phrases, boolean[] seen) {
		final int position = ((TreeSequenceFactorizer.DataTreeSequenceElement)node.getData()).getCategoryPosition();
		if (position >= 0) {
			if (position >= tokens.size() || seen[position]) return;
			seen[position] = true;
			if (phrases.isEmpty()) return;
			final Token token = tokens.get(position);
			final Token.Chunked ctoken = Tokens.toChunked(token);
			for (Token.Chunk phrase : phrases) ctoken.addChunk(phrase);
			if (ctoken != token) tokens.set(position, (Token)ctoken);
		}
		else if (node.getChildNumber() > 0) {
			final List<Token.Chunk> innerPhrases = new ArrayList<Token.Chunk>(phrases);
			innerPhrases.add(new Tokens.ChunkImpl(parser.categories_definition.getIdFromGlobalTreeIndex(node.getId())));
			for (int i=0; i<node.getChildNumber(); i++)
				addPhraseChunks(tokens, node.getChild(i), innerPhrases, seen);
		}
	}
}
