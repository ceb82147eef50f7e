/*
 * Splits text into tokens by delegating to lpl.tal.tokenizer.Tokenizer. Results come back either
 * as plain strings or as LPLToken objects, and unless asked otherwise, tokens whose class id is in
 * the separator set are dropped. The wrapped tokenizer is built lazily by init() on the first
 * split or tokenize call. It loads an XML tokens definition that defaults to a file under the
 * MarsaTag home. The oral flag is fixed at construction and set by LPLOralTokenizer; it selects
 * both the default separator ids and the default definition file.
 */
package fr.lordania.lpl;

import fr.lordania.token.AbstractTokensReader;
import fr.lordania.token.Token;
import fr.lordania.token.Tokenizer;
import fr.lordania.tools.MarsaTagHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.TokensDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This wrapper tokenizer creates tokens of class {@link LPLToken}.
 */
public class LPLTokenizer implements Tokenizer {

    /**
     * The logger
     */
    static final Logger logger = LoggerFactory.getLogger(LPLTokenizer.class);

    /**
     * The default text buffer size
     */
    static final int TEXT_BUFFER_SIZE = 0;

    /**
     * The tokens definition file (XML)
     */
    protected File tokensDefinitionFile = null;



    /**
     * The wrapped {@link lpl.tal.tokenizer.Tokenizer}, created by
     * {@link #init()}
     */
    protected lpl.tal.tokenizer.Tokenizer tokenizer = null;



    /**
     * The separators tokens
     */
    protected Set<String> separatorsIds = null;

    /**
     * if we're in oral mode
     */
    protected boolean oral = false;



    /**
     * The oral specialization
     */
    public static final class LPLOralTokenizer extends LPLTokenizer {

        public LPLOralTokenizer() {
            // Oral mode picks the oral separator ids in the constructor and the oral definition
            // file later in init().
            super(true);
        }

    }

    /**
     * Default constructor, not oral
     */
    public LPLTokenizer() {
        this(false);
    }

    /**
     * Constructor to specify the {@link #oral}
     */
    public LPLTokenizer(boolean oral) {
        this.oral = oral;
        // These defaults apply from construction; setSeparatorsIds can replace them at any time,
        // and a null set turns separator filtering off.
        this.separatorsIds = oral ? LPL.oralTokensDefaultSeparatorsClassIds() : LPL.tokensDefaultSeparatorsClassIds();
    }


    /**
     * [GETTER/SETTER]
     */
    public Set<String> getSeparatorsIds() {
        return separatorsIds;
    }

    /**
     * [GETTER/SETTER]
     */
    public void setSeparatorsIds(Set<String> separatorsIds) {
        this.separatorsIds = separatorsIds;
    }

    /**
     * if the given {@link lpl.tal.tokenizer.TokenRealization} is removable, ie
     * if its class id matches any of the {@link #separatorsIds}
     * 
     * @param token
     * @return if this token is a separator
     */
    protected boolean isSeparator(lpl.tal.tokenizer.TokenRealization token) {
        // Resolving the class id needs the wrapped tokenizer's definition, so this is only reached
        // after init() has run; a null separator set makes no token a separator, so every token is
        // kept.
        return (separatorsIds != null && separatorsIds.contains(token.getId(tokenizer.getTokensDefinition())));
    }

    /**
     * [GETTER/SETTER]
     */
    protected File getTokensDefinitionFile() {
        return tokensDefinitionFile;
    }

    /**
     * [GETTER/SETTER]
     */
    public void setTokensDefinitionFile(File tokensDefinitionFile) {
        // Takes effect only if set before the first init(), because split and tokenize call init()
        // only while the wrapped tokenizer is still null.
        this.tokensDefinitionFile = tokensDefinitionFile;
    }

    /**
     * [GETTER/SETTER]
     */
    public void setTokensDefinitionFile(File refDir, String tokensDefinitionFilename) {
        // The filename is resolved against refDir.
        setTokensDefinitionFile(new File(refDir, tokensDefinitionFilename));
    }

    /**
     * Initialize this tokenizer
     */
    public void init() {

        logger.trace("[{}] START init() ...", getClass());
        LPL.traceMemory(logger);

        logger.trace("LPL.init() ...");
        // LPL.init() runs before any definition is loaded or the wrapped tokenizer is created.
        LPL.init();

        TokensDefinition toksdef = new TokensDefinition();

        // Only a missing file triggers the default path; an explicit file is used as given,
        // whether or not it exists.
        if (tokensDefinitionFile == null) {
            String tokdefFilename = oral ? "resources/fr/tokenizer/lpl-oral.tokensdefinitions.xml" : "resources/fr/tokenizer/lpl.tokensdefinitions.xml";
            logger.trace("Set TokensDefinition file to default (dir: {}, file: {})", MarsaTagHome.getMarsaTagHome(), tokdefFilename);
            setTokensDefinitionFile(MarsaTagHome.getMarsaTagHome(), tokdefFilename);
        }

        if (tokensDefinitionFile != null) {
            logger.trace("Load TokensDefinition file '{}' ...", tokensDefinitionFile);
            // The loader takes a directory and a file name, so the stored path is split back into
            // parent and name.
            toksdef.loadXmlDefinition(tokensDefinitionFile.getParentFile(), tokensDefinitionFile.getName());
            LPL.traceMemory(logger);
        }

        logger.trace("Create new (LPL)Tokenizer ...");
        tokenizer = new lpl.tal.tokenizer.Tokenizer();

        // The definition is attached before initialize() is called on the wrapped tokenizer.
        tokenizer.setTokensDefinition(toksdef);

        logger.trace("Initialize the (LPL)Tokenizer ...");
        tokenizer.initialize();

        logger.trace("[{}] END init()", getClass());
        LPL.traceMemory(logger);
    }

    @Override
    public String[] split(String text) {
        return split(text, false);
    }

    @Override
    public String[] split(String text, boolean keepSeparators) {

        // Lazy initialisation on first use; later calls reuse the same wrapped tokenizer and
        // definition.
        if (tokenizer == null) {
            init();
        }
        // run() leaves its output in the tokenization_result field read just below, so each call
        // replaces the previous call's result.
        tokenizer.run(text);

        ArrayList<String> res = new ArrayList<String>();
        for (lpl.tal.tokenizer.TokenRealization token : tokenizer.tokenization_result) {

            if (!keepSeparators) {
                if (isSeparator(token)) {
                    continue;
                }
            }

            res.add(token.getValue());
        }

        // EMPTY_PACKET is the typed template array that gives the String[] result type.
        return res.toArray(AbstractTokensReader.EMPTY_PACKET);

    }

    @Override
    public List<Token> tokenize(String text) {
        return tokenize(text, false);
    }

    @Override
    public List<Token> tokenize(String text, boolean keepSeparators) {

        if (tokenizer == null) {
            init();
        }
        tokenizer.run(text);

        ArrayList<Token> res = new ArrayList<Token>();
        for (lpl.tal.tokenizer.TokenRealization token : tokenizer.tokenization_result) {

            if (!keepSeparators) {
                if (isSeparator(token)) {
                    continue;
                }
            }

            // Each LPLToken receives the definition along with the realization, the same
            // definition isSeparator uses for ids.
            res.add(new LPLToken(token, tokenizer.getTokensDefinition()));
        }

        return res;
    }


}
