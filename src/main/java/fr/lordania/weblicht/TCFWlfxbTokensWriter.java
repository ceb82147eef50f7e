/*
 * Collects tokens into one in-memory WLFxb TextCorpus between init and close, then writes it out
 * as TCF on close. writeTokens turns each token into a TCF token annotated for the configured
 * layers, groups the batch into sentences or one labelled text-structure span according to
 * packetType, and adds constituent parses unless every utterance tree is flat. init must run
 * before writeTokens because it creates the corpus, and close drops the corpus, so a new init is
 * needed before writing again. The static addTokenInfo helpers build and annotate single tokens
 * without needing a writer instance.
 */
package fr.lordania.weblicht;

import eu.clarin.weblicht.wlfxb.io.WLDObjector;
import eu.clarin.weblicht.wlfxb.io.WLFormatException;
import eu.clarin.weblicht.wlfxb.tc.api.Constituent;
import eu.clarin.weblicht.wlfxb.tc.api.ConstituentParsingLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Feature;
import eu.clarin.weblicht.wlfxb.tc.api.LemmasLayer;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyAnalysis;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyLayer;
import eu.clarin.weblicht.wlfxb.tc.api.PosTagsLayer;
import eu.clarin.weblicht.wlfxb.tc.api.SentencesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.TextCorpus;
import eu.clarin.weblicht.wlfxb.tc.api.TextStructureLayer;
import eu.clarin.weblicht.wlfxb.tc.api.TokensLayer;
import eu.clarin.weblicht.wlfxb.tc.xb.MorphologyLayerStored;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusLayerTag;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusStored;
import eu.clarin.weblicht.wlfxb.xb.WLData;

import fr.lordania.io.TokensWriter;
import fr.lordania.lpl.UtteranceChunks;
import fr.lordania.parse.Chunked2ParseTree;
import fr.lordania.parse.ParseNode;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.tools.Offset;
import fr.lordania.tools.Offsets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a List&lt;Token&gt; into a TCF stream [using WLFxb package].
 */
public class TCFWlfxbTokensWriter implements TokensWriter {

	static final Logger logger = LoggerFactory.getLogger(TCFWlfxbTokensWriter.class);
    
    /**
     * Turns a morphosyntax string into a MorphologyAnalysis; when it is null, no morphology
     * annotation is added. The default constructor fills it, while the two-argument constructor
     * takes whatever it is given, including null.
     */
    MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping;

    String language = "fr";
    /**
     * "SENTENCE" makes the leftover tokens of each batch into sentences; any other non-null value
     * labels one text-structure span over each batch; null does neither.
     */
    String packetType = "pack";
    String posTagSet = "LPL";
    String constituentTagSet = "LPL";
    /**
     * TOKENS is not listed because addTokenInfo always creates the token itself. EnumSet iterates
     * in the enum's declaration order, so that order, not the order written here, decides the
     * per-token annotation order.
     */
    EnumSet<TextCorpusLayerTag> layers = EnumSet.of(
    		TextCorpusLayerTag.LEMMAS,
    		TextCorpusLayerTag.MORPHOLOGY,
    		TextCorpusLayerTag.POSTAGS,
    		TextCorpusLayerTag.SENTENCES,
    		TextCorpusLayerTag.PARSING_CONSTITUENT
    		);

    /**
     * Created by init and set to null by close; every writeTokens call in between appends to this
     * same corpus.
     */
    TextCorpusStored textCorpus;
    OutputStream outstream;

    @Override
    public void init(final OutputStream outstream) {
    	this.outstream = outstream;
    	// A fresh corpus per init, so nothing from an earlier session is carried over.
    	textCorpus = new TextCorpusStored(language);
    }

    /**
     * Writes everything gathered since init. A WLFormatException is logged and rethrown as an
     * IOException.
     */
    @Override
    public void close() throws IOException {
    	WLData wlData = new WLData(textCorpus);
    	// After this, writeTokens needs a new init before it can add anything.
    	textCorpus = null;
    	try {
    		WLDObjector.write(wlData, outstream);
    	} catch (WLFormatException wlfe) {
    		logger.warn("WLFormatException writting TextCorpus in TCF output stream : {}", wlfe.getLocalizedMessage());
    		throw new IOException("WLFormatException writting TextCorpus in TCF output stream", wlfe);
    	}
    }
    
    
    @Override
    public void writeTokens(List<Token> tokens) throws IOException {
    	// Kept parallel to tokens: index i holds the TCF token built for tokens.get(i), which the
    	// sentence offsets and the constituent lookup both rely on.
    	List<eu.clarin.weblicht.wlfxb.tc.api.Token> tcTokens = new ArrayList<eu.clarin.weblicht.wlfxb.tc.api.Token>();
    	for (Token token : tokens) {
    		// Passing null as the TCF token makes addTokenInfo create a new one for each input
    		// token.
    		tcTokens.add(addTokenInfo(textCorpus, token, null, layers, morphologyAnalysisMSIMapping, posTagSet));
    	}

    	List<? extends Offset> sentenceChunks = null;
    	// affect sentences
    	if (layers.contains(TextCorpusLayerTag.SENTENCES)) {
    		// Offsets are token indices used as subList bounds, end exclusive: chunks [0,3) and
    		// [3,5) over five tokens give sentences of three and two tokens.
    		sentenceChunks = UtteranceChunks.getUtteranceChunks(tokens, false);
    		if (! sentenceChunks.isEmpty()) {
    			SentencesLayer sentencesLayer = textCorpus.getSentencesLayer();
    			if (sentencesLayer == null) {
    				sentencesLayer = textCorpus.createSentencesLayer();
    			}

    			for (Offset offset : sentenceChunks) {
    				sentencesLayer.addSentence(tcTokens.subList(offset.getStartOffset(),  offset.getEndOffset()));
    			}
    		}
    	}
    	
    	// packetType is "SENTENCE" : add the rest of the tokens as sentences
    	if (packetType != null && ! tcTokens.isEmpty()) {
    		if (packetType.equals("SENTENCE")) {
    			SentencesLayer sentencesLayer = textCorpus.getSentencesLayer();
    			if (sentencesLayer == null) {
    				sentencesLayer = textCorpus.createSentencesLayer();
    			}
    			List<Offset> packetOffsets = new ArrayList<Offset>();
    			// Without the SENTENCES layer no chunks were added above, so they are computed
    			// here and added as sentences along with the remainder; with it, only the
    			// remainder is added here. Chunks come first in the list and the remainder after,
    			// not sorted by position.
    			if (sentenceChunks == null) {
    				packetOffsets.addAll(UtteranceChunks.getUtteranceChunks(tokens, false));
    			}
    			// When sentenceChunks is null, packetOffsets holds only the chunks at this point,
    			// so it serves as the covered set.
    			packetOffsets.addAll(Offsets.uncoveredParts(sentenceChunks == null ? packetOffsets : sentenceChunks, 0, tcTokens.size(), false));
    			for (Offset offset : packetOffsets) {
    				sentencesLayer.addSentence(tcTokens.subList(offset.getStartOffset(),  offset.getEndOffset()));
    			}
    		} 
    		
    		// packetType is not "SENTENCE" : span token group 
    		else {
    			TextStructureLayer tsLayer = textCorpus.getTextStructureLayer();
    			if (tsLayer == null) {
    				tsLayer = textCorpus.createTextStructureLayer();
    			}
    			// One span from the first to the last token of this batch, labelled with
    			// packetType.
    			eu.clarin.weblicht.wlfxb.tc.api.Token start = tcTokens.get(0);
    			eu.clarin.weblicht.wlfxb.tc.api.Token end = tcTokens.get(tcTokens.size() - 1);
    			tsLayer.addSpan(start, end, packetType);
    		}
    	}
    	
    	// create parsing layer if required
    	if (layers.contains(TextCorpusLayerTag.PARSING_CONSTITUENT)) {
    		// The same stats map is passed to both the tree building and the flatness test below.
    		HashMap<String, Object> chunked2ParseTreesStats = new HashMap<String, Object>();
    		// create parses layer  
    		List<ParseNode> trees = Chunked2ParseTree.chunked2ParseTrees(tokens, "utterance", "S", chunked2ParseTreesStats);  
    		// if all utterance trees are flat : skip create parsing layer
    		if (! Chunked2ParseTree.areFlatStructures(trees, chunked2ParseTreesStats)) {
    			// Held as Object and cast at each use; the layer is created once and reused across
    			// batches.
    			Object constituentParsingLayer = textCorpus.getConstituentParsingLayer();
    			if (constituentParsingLayer == null) {
    				constituentParsingLayer = textCorpus.createConstituentParsingLayer(constituentTagSet);
    			}
    			for (ParseNode tree : trees) {
    				// The tcTokens list maps each leaf's token to the TCF token created for it in
    				// this batch.
    				Constituent root = createConstituent((ConstituentParsingLayer)constituentParsingLayer, tree, tokens, tcTokens);
    				((ConstituentParsingLayer)constituentParsingLayer).addParse(root);
    			}
    		}
    	}
    }

    
    /**
     * Recursively mirrors a ParseNode tree: a leaf becomes a terminal constituent over the TCF
     * token found for its token, and an inner node becomes a constituent whose children are added
     * in node order. A leaf whose token is not found in tokens yields null.
     */
    protected static Constituent createConstituent(ConstituentParsingLayer constituentlayer, ParseNode node, List<Token> tokens, List<eu.clarin.weblicht.wlfxb.tc.api.Token> tcTokens) {
    	Constituent res = null;
    	if (node.isLeaf()) {
    		eu.clarin.weblicht.wlfxb.tc.api.Token tcToken = toTextCorpusToken(node.getObject(), tokens, tcTokens);
    		if (tcToken != null) {
    			res = constituentlayer.createTerminalConstituent(node.getCategory(), tcToken);
    		}
    	} else {
    		res = constituentlayer.createConstituent(node.getCategory());
    		for (ParseNode child : node.getChildrens()) {
    			Constituent tcChild = createConstituent(constituentlayer, child, tokens, tcTokens);
    			constituentlayer.addChild(res, tcChild);
    		}
    	}
    	return res;
    }
    
    protected static eu.clarin.weblicht.wlfxb.tc.api.Token toTextCorpusToken(Token token, List<Token> tokens, List<eu.clarin.weblicht.wlfxb.tc.api.Token> tcTokens)  {
    	// indexOf matches with equals, so the first equal token wins; each leaf costs a linear
    	// search.
    	int iToken = tokens.indexOf(token);
        return (iToken >= 0 ? tcTokens.get(iToken) : null);
    }
    
    
    /**
     * Creates a new TCF token when tcToken is null, then adds the annotation for one layer and
     * returns the token, so calls can be chained across layers.
     */
    public static eu.clarin.weblicht.wlfxb.tc.api.Token addTokenInfo(TextCorpus tc, Token token, eu.clarin.weblicht.wlfxb.tc.api.Token tcToken, TextCorpusLayerTag layer, MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping, String posTagSet) {
		if (tcToken == null) {
			TokensLayer tokenLayer = tc.getTokensLayer();
			// Character offsets are used only for an Offset token with start >= 0 and end >=
			// start: start 4, end 9 gives a token spanning characters 4 to 9, while start -1 gives
			// a plain token.
			boolean hasCharOffsets = (token instanceof Offset) && ((Offset)token).getStartOffset() >= 0 && ((Offset)token).getEndOffset() >= ((Offset)token).getStartOffset();
			if (tokenLayer == null) {
				// The tokens layer is created once, so the first token alone decides whether the
				// layer records character offsets.
				tokenLayer = tc.createTokensLayer(hasCharOffsets);
			}
			tcToken = hasCharOffsets ? tokenLayer.addToken(token.string(), ((Offset)token).getStartOffset(), ((Offset)token).getEndOffset()) : tokenLayer.addToken(token.string());
		}
		switch (layer) {
		case LEMMAS:
			String lemma = Tokens.getLemma(token);
			if (lemma != null) {
				LemmasLayer lemmasLayer = tc.getLemmasLayer();
				if (lemmasLayer == null) {
					lemmasLayer = tc.createLemmasLayer();
				}
				lemmasLayer.addLemma(lemma, tcToken);
			}
			break;
		case MORPHOLOGY:
			// Skipped when there is no mapping or the token has no morphosyntax.
			if (morphologyAnalysisMSIMapping != null && Tokens.hasMorphosyntax(token)) {
				String msi = Tokens.getMorphosyntax(token);
				MorphologyLayer morphologyLayer = tc.getMorphologyLayer();
				if (morphologyLayer == null) {
					morphologyLayer = tc.createMorphologyLayer();
				}
				MorphologyAnalysis ma = morphologyAnalysisMSIMapping.msi2MorphologyAnalysis(msi);
				// A stored layer is given features built through the layer itself, so plain
				// features are converted first.
				if (morphologyLayer instanceof MorphologyLayerStored) {
					Feature[] storedFeatures = WebLichtTools.toFeatureStored((MorphologyLayerStored)morphologyLayer, ma.getFeatures());
					morphologyLayer.addAnalysis(tcToken, Arrays.asList(storedFeatures));
				} else {
					morphologyLayer.addAnalysis(tcToken, Arrays.asList(ma.getFeatures()));
				}
			}
			break;
		case POSTAGS:
			if (Tokens.hasPOSTag(token)) {
				String posTag = Tokens.getPOSTag(token);
				PosTagsLayer postagsLayer = tc.getPosTagsLayer();
				if (postagsLayer == null) {
					// The tag set is fixed when the layer is created by the first tagged token.
					postagsLayer = tc.createPosTagsLayer(posTagSet);
				}
				postagsLayer.addTag(posTag, tcToken);
			}
			break;
		// SENTENCES, PARSING_CONSTITUENT and any other tag add nothing per token; writeTokens
		// handles sentences and parses over the whole batch.
		default:
			break;
		}
        return tcToken;
    }
    
    /**
     * Threads tcToken through every layer so the first call creates it and later calls reuse it.
     * With null or empty layers and a null tcToken, no token is created and null is returned.
     */
    public static eu.clarin.weblicht.wlfxb.tc.api.Token addTokenInfo(TextCorpus tc, Token token, eu.clarin.weblicht.wlfxb.tc.api.Token tcToken, Iterable<TextCorpusLayerTag> layers, MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping, String posTagSet) {
		if (layers != null) {
			for (TextCorpusLayerTag layer : layers) {
				tcToken = addTokenInfo(tc, token, tcToken, layer, morphologyAnalysisMSIMapping, posTagSet);
			}
		}
    	return tcToken;
    }
    
    

    public TCFWlfxbTokensWriter() {
    	// packetType keeps its "pack" default, so each batch becomes a text-structure span.
    	this.morphologyAnalysisMSIMapping = LPLMorphologyAnalysisMSIMapping.lplDefault();
    }

    public TCFWlfxbTokensWriter(MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping, String packetType) {
    	this.morphologyAnalysisMSIMapping = morphologyAnalysisMSIMapping;
    	// A null packetType turns off both sentence filling and span creation.
    	this.packetType = packetType;
    }

    public MorphologyAnalysisMSIMapping getMorphologyAnalysisMSIMapping() {
        return morphologyAnalysisMSIMapping;
    }

    public void setMorphologyAnalysisMSIMapping(MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping) {
        this.morphologyAnalysisMSIMapping = morphologyAnalysisMSIMapping;
    }

	public String getPacketType() {
		return packetType;
	}

	public void setPacketType(String packetType) {
		this.packetType = packetType;
	}
    
}
