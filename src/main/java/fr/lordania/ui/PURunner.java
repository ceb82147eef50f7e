/*
 * Runs one process unit end to end: builds a tokens reader and a tokens writer by name, opens them
 * on the unit's files or on the standard streams, passes each packet of tokens through an optional
 * filter into the writer, then closes both and records the outcome. Tokenizers are created by name
 * and cached in one map. The runner passes itself as the tokenizer factory when it configures
 * readers, so readers use the same cache. Each status change is stored on the unit and, when a
 * listener is given, reported to it in the same order.
 */
package fr.lordania.ui;

import fr.lordania.io.Reader;
import fr.lordania.io.TextReader;
import fr.lordania.io.TokenizeTextReader;
import fr.lordania.io.TokensReader;
import fr.lordania.io.TokensWriter;
import fr.lordania.io.Writer;
import fr.lordania.token.AbstractTokensReader;
import fr.lordania.token.AbstractTokensWriter;
import fr.lordania.token.Token;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PURunner implements PUMapOptions.TokenizerFactory {
    static final Logger logger = LoggerFactory.getLogger(PURunner.class);

    /**
     * Cache of tokenizers keyed by the exact name requested; if a subclass sets it to null,
     * getTokenizer creates a new tokenizer on every call instead.
     */
    protected Map<String, Tokenizer> tokenizers = new HashMap<>();

    /**
     * Get or create tokenizer name
     * @param name
     * @return
     */
    @Override
    public Tokenizer getTokenizer(String name) {
        // A name is created only on its first request and then reused, so "lpl" asked for twice
        // yields the same instance.
        Tokenizer tok = null;
        if (tokenizers != null) {
            tok = tokenizers.get(name);
            if (tok == null) {
                tok = UITools.createTokenizer(name);
                tokenizers.put(name, tok);
            }
        } else {
            tok = UITools.createTokenizer(name);
        }
        return tok;
    }


    /**
     * Create/configure tokenizer reader.<BR/>
     * A text reader (TextReader) will be wrapped by a TokenizeTextReader
     * @param readerName
     * @param options
     * @return
     */
    protected TokensReader getTokensReader(String readerName, PUMapOptions options, Tokenizer tokenizer) {
        Reader r = getReader(readerName, options);
        // A reader that already produces tokens is used as is, even if it is also a text reader;
        // only a plain text reader gets wrapped.
        if (r instanceof TokensReader) {
            return (TokensReader)r;
        } else if (r instanceof TextReader) {
            TextReader textReader = (TextReader)r;
            // With no tokenizer passed in, the cached "lpl" tokenizer is shared by every text
            // reader built this way.
            TokenizeTextReader tokensReader = new TokenizeTextReader(textReader, tokenizer == null ? getTokenizer("lpl") : tokenizer);
            return tokensReader;
        }
        // Reached when the created reader is neither a tokens reader nor a text reader.
        return null;
    }

    protected Reader getReader(String readerName, PUMapOptions options) {
        Reader r = UITools.createReader(readerName);
        // Passing this runner lets reader options that name a tokenizer resolve through the
        // runner's cache.
        PUMapOptions.configReader(r, options, this);
        return r;
    }

    /**
     * Create/configure token's writer
     * @param writerName
     * @param options
     * @return
     */
    protected TokensWriter getTokensWriter(String writerName, PUMapOptions options) {
        TokensWriter tw = getWriter(writerName, options);
        return tw;
    }

    protected TokensWriter getWriter(String writerName, PUMapOptions options) {
        TokensWriter w = UITools.createTokensWriter(writerName);
        PUMapOptions.configWriter(w, options);
        return w;
    }

    /**
     * Run ProcessUnit
     * @param pu
     * @param filter
     * @param sf
     */
    public void run(ProcessUnit pu, TokensFilter filter, Tokenizer tokenizer, ProcessUnit.StatusListener sf) {
        // A unit already processed is skipped, and no status is reported for it.
        if (!pu.toProcess) return;

        pu.status = ProcessUnit.State.RUNNING;
        if (sf != null)
            sf.fireStatus(pu.status);


        //////// READER

        TokensReader tr = getTokensReader(pu.readerName, pu.readerOptions, tokenizer);

        try {

            // With no input file the reader consumes the process's standard input.
            if (pu.inputFile == null)
                tr.init(System.in);
            else
                tr.init(new FileInputStream(pu.inputFile));
        } catch (FileNotFoundException e1) {
            logger.error("Can't read '{}' :{}", (pu.inputFile == null ? "STDIN" : pu.inputFile), e1.getLocalizedMessage());
            logger.debug("...", e1);
            pu.status = ProcessUnit.State.ERROR;
            if (sf != null)
                sf.fireStatus(pu.status);
            // The unit stays flagged toProcess, because that flag is only cleared at the end of
            // this method, so a later run tries it again; no writer has been created yet.
            return;
        }


        ///////// WRITER

        TokensWriter tw = getTokensWriter(pu.writerName, pu.writerOptions);

        try {
            // The writer closes its stream: System.out is wrapped so that it stays open for the
            // next units.
            if (pu.outputFile == null)
                tw.init(new java.io.PrintStream(System.out) { @Override public void close() { flush(); } });
            else
                tw.init(new FileOutputStream(pu.outputFile));
        } catch (FileNotFoundException e1) {
            logger.error("Can't write '{}' :{}", (pu.outputFile == null ? "STDOUT" : pu.outputFile), e1.getLocalizedMessage());
            logger.debug("...", e1);
            pu.status = ProcessUnit.State.ERROR;
            if (sf != null)
                sf.fireStatus(pu.status);
            // The reader is already open at this point, so it is closed before returning;
            // toProcess stays set, as for a read failure.
            closeReader(tr);
            return;
        } catch (IOException e) {
            logger.error("Can't write '{}' :{}", (pu.outputFile == null ? "STDOUT" : pu.outputFile), e.getLocalizedMessage());
            logger.debug("...", e);
            pu.status = ProcessUnit.State.ERROR;
            if (sf != null)
                sf.fireStatus(pu.status);
            closeReader(tr);
            return;
        }

        if (tw instanceof Writer.Interconnected) {
            Writer.Interconnected itw = (Writer.Interconnected)tw;
            // A failed interconnection is only logged; the run goes on with the reader and writer
            // unconnected.
            boolean interconnected = itw.interconnect(tr);
            if (!interconnected)
                logger.error("Fail on interconnect token's reader '{}' with writer '{}'", tr.getClass(), tw.getClass());
            else
                logger.debug("Interconnect token's reader '{}' with writer '{}'", tr.getClass(), tw.getClass());
        }

        logger.info(" start reading '{}'{}", (pu.inputFile == null ? "STDIN" : pu.inputFile),
                (tr instanceof AbstractTokensReader ? (" (encoding:"+((AbstractTokensReader)tr).getInCharset().toString()+")") : ""));
        logger.info(" start writing '{}'{}", (pu.outputFile == null ? "STDOUT" : pu.outputFile),
                (tw instanceof AbstractTokensWriter ? (" (encoding:"+((AbstractTokensWriter)tw).getOutCharset().toString()+")") : ""));

        List<Token> tokens;
        int npacks = 0;
        int ntokens = 0;
        while ((tokens = tr.nextTokens()) != null) {
            npacks++;
            // Counts are taken before filtering, so the totals describe what the reader produced:
            // packets of 3 and 5 tokens give npacks 2 and ntokens 8, whatever the filter returns.
            ntokens += tokens.size();
            logger.info("# Packet :{}, number of tokens :{}", npacks, tokens.size());
            if (filter != null)
                tokens = filter.filterTokens(tokens);
            try {
                tw.writeTokens(tokens);
            } catch (IOException e) {
                logger.error("# Error writing '{}' :{}", (pu.outputFile == null ? "STDOUT" : pu.outputFile), e.getLocalizedMessage());
                logger.debug("...", e);
                pu.status = ProcessUnit.State.ERROR;
                if (sf != null)
                    sf.fireStatus(pu.status);
                // After a write error the remaining packets are not read, but the code below still
                // closes the reader and the writer.
                break;
            }
        }
        logger.info(" end reading '{}'(packets:{}, tokens:{}) ", (pu.inputFile == null ? "STDIN" : pu.inputFile),
                npacks, ntokens);
        try {
            // A close failure marks the unit as ERROR without stopping, so the writer is still
            // closed after it.
            tr.close();
        } catch (IOException e) {
            logger.error("# Error closing reader '{}' :{}", (pu.inputFile == null ? "STDIN" : pu.inputFile), e.getLocalizedMessage());
            logger.debug("...", e);
            pu.status = ProcessUnit.State.ERROR;
            if (sf != null)
                sf.fireStatus(pu.status);
        }
        logger.info(" end writing '{}'(packets:{}, tokens:{}) ", (pu.outputFile == null ? "STDOUT" : pu.outputFile),
                npacks, ntokens);
        try {
            tw.close();
        } catch (IOException e) {
            logger.error("# Error closing writer '{}' :{}", (pu.outputFile == null ? "STDOUT" : pu.outputFile), e.getLocalizedMessage());
            logger.debug("...", e);
            pu.status = ProcessUnit.State.ERROR;
            if (sf != null)
                sf.fireStatus(pu.status);
        }
        // DONE is set only when no step above recorded ERROR, so the listener sees exactly one
        // final state after RUNNING, though it may see ERROR more than once.
        if (pu.status != ProcessUnit.State.ERROR) {
            pu.status = ProcessUnit.State.DONE;
            if (sf != null)
                sf.fireStatus(pu.status);
        }

        // Reached on every path that did not return early, including runs that ended in ERROR.
        pu.toProcess = Boolean.FALSE;
    }

    /**
     * Used only on early-exit paths; a close failure here is logged at debug level because an
     * error has already been reported.
     */
    private void closeReader(TokensReader tr) {
        try {
            tr.close();
        } catch (IOException e) {
            logger.debug("...", e);
        }
    }
}
