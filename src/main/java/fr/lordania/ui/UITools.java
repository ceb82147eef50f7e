/*
 * Turns a short name or a fully qualified class name into a new reader, tokenizer, tokens writer,
 * morphosyntaxer, POS tagger, chunker or parser. It does this through public static registries
 * that the static initializers fill. Each create method looks the name up in its registry, falls
 * back to loading the name as a class, and can swap in the oralClasses variant (not for readers or
 * writers). It then calls the no-argument constructor and reports lookup and construction failures
 * as IllegalArgumentException. The registries are public and mutable, so entries added elsewhere
 * are seen by every later call. Apart from the factories, it opens files with the desktop's
 * associated application, reads version and build-date values from manifests, and applies
 * map-driven regex substitutions to strings.
 */
package fr.lordania.ui;

import fr.lordania.io.ColumnsTokenReader;
import fr.lordania.io.ELANliteStAXReader;
import fr.lordania.io.ELANliteTokensWriter;
import fr.lordania.io.OnePerLineTokensReader;
import fr.lordania.io.RawTextReader;
import fr.lordania.io.Reader;
import fr.lordania.io.StAXTextReader;
import fr.lordania.io.TikaReader;
import fr.lordania.io.TokensWriter;
import fr.lordania.lpl.LPLMorphosyntaxer;
import fr.lordania.lpl.LPLPOSTagger;
import fr.lordania.lpl.LPLParser;
import fr.lordania.lpl.LPLTokenizer;
import fr.lordania.lpl.MARSStAXReader;
import fr.lordania.lpl.MARSStAXTokensWriter;
import fr.lordania.lpl.MultiColumnsTokenWriter;
import fr.lordania.lpl.NeoMorphosyntaxer;
import fr.lordania.lpl.OldPMViterbiEASYChunker;
import fr.lordania.lpl.OldPMViterbiPOSTagger;
import fr.lordania.lpl.PraatTextgridReader;
import fr.lordania.lpl.PraatTextgridWriter;
import fr.lordania.lpl.SYNTStAXReader;
import fr.lordania.lpl.SYNTStAXTokensWriter;
import fr.lordania.token.SpaceTokenizer;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter.Chunker;
import fr.lordania.token.TokensFilter.Morphosyntaxer;
import fr.lordania.token.TokensFilter.POSTagger;
import fr.lordania.token.TokensFilter.Parser;
import fr.lordania.weblicht.TCFWlfxbTokensReader;
import fr.lordania.weblicht.TCFWlfxbTokensWriter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members: every registry and factory is class-level state shared by all callers.
 */
public class UITools {

	public static Class<? extends Reader> READER_CLASS = Reader.class;
	/**
	 * Registry read by createReader. LinkedHashMap keeps the insertion order of the static block
	 * below, not the order in which the constants are declared. Keys match exactly and
	 * case-sensitively, so "mars" does not find the "MARS" entry.
	 */
	public static Map<String,Class<? extends Reader>> readerShortNames = new LinkedHashMap<String,Class<? extends Reader>>();
	/**
	 * Each _SN and _CLASS pair below becomes one registry entry in a static block, so changing a
	 * constant's string changes the name the factory accepts.
	 */
	public final static String READER_RAW_SN = "raw";
	public final static Class<? extends Reader> READER_RAW_CLASS = RawTextReader.class;
	public final static String READER_TOKENS_SN = "tokens";
	public final static Class<? extends Reader> READER_TOKENS_CLASS = OnePerLineTokensReader.class;
	public final static String READER_COLUMNS_SN = "columns";
	public final static Class<? extends Reader> READER_COLUMNS_CLASS = ColumnsTokenReader.class;
	public final static String READER_2COLS_SN = "2cols";
	public final static Class<? extends Reader> READER_2COLS_CLASS = ColumnsTokenReader.TwoColumnsTokenReader.class;
	public final static String READER_STAX_SN = "StAX";
	public final static Class<? extends Reader> READER_STAX_CLASS = StAXTextReader.class;
	public final static String READER_TIKA_RAW_SN = "tika-raw";
	public final static Class<? extends Reader> READER_TIKA_RAW_CLASS = TikaReader.TikaRawTextReader.class;
	public final static String READER_TIKA_XHTML_SN = "tika-xhtml";
	public final static Class<? extends Reader> READER_TIKA_XHTML_CLASS = TikaReader.TikaStAXXHtmlReader.class;
	/**
	 * "praat-textgrid" gives the nested tokens reader, while "praat-textgrid-text" gives the outer
	 * PraatTextgridReader; "elan-lite" and "elan-lite-text" split the same way.
	 */
	public final static String READER_PRAAT_TEXTGRID_SN = "praat-textgrid";
	public final static Class<? extends Reader> READER_PRAAT_TEXTGRID_CLASS = PraatTextgridReader.PraatTextgridTokensReader.class;
	public final static String READER_PRAAT_TEXTGRID_TEXT_SN = "praat-textgrid-text";
	public final static Class<? extends Reader> READER_PRAAT_TEXTGRID_TEXT_CLASS = PraatTextgridReader.class;
	public final static String READER_ELAN_LITE_SN = "elan-lite";
	public final static Class<? extends Reader> READER_ELAN_LITE_CLASS = ELANliteStAXReader.ELANliteTokensReader.class;
	public final static String READER_ELAN_LITE_TEXT_SN = "elan-lite-text";
	public final static Class<? extends Reader> READER_ELAN_LITE_TEXT_CLASS = ELANliteStAXReader.class;
	public final static String READER_TCF_SN = "TCF";
	public final static Class<? extends Reader> READER_TCF_CLASS = TCFWlfxbTokensReader.class;
	public final static String READER_MARS_SN = "MARS";
	public final static Class<? extends Reader> READER_MARS_CLASS = MARSStAXReader.class;
	public final static String READER_MARS_TOKEN_SN = "MARS-token";
	public final static Class<? extends Reader> READER_MARS_TOKEN_CLASS = MARSStAXReader.MARSReaderToken.class;
	public final static String READER_MARS_MSI_SN = "MARS-msi";
	public final static Class<? extends Reader> READER_MARS_MSI_CLASS = MARSStAXReader.MARSReaderMSI.class;
	public final static String READER_MARS_POS_SN = "MARS-pos";
	public final static Class<? extends Reader> READER_MARS_POS_CLASS = MARSStAXReader.MARSReaderPOS.class;
	public final static String READER_MARS_MSIPOS_SN = "MARS-msipos";
	public final static Class<? extends Reader> READER_MARS_MSIPOS_CLASS = MARSStAXReader.MARSReaderMSIPOS.class;
	public final static String READER_MARS_WMSISPOS_SN = "MARS-wmsispos";
	public final static Class<? extends Reader> READER_MARS_WMSISPOS_CLASS = MARSStAXReader.MARSReaderWeightedMSIsPOS.class;
	public final static String READER_MARS_TOKENIZER_SN = "MARS-tokenizer";
	public final static Class<? extends Reader> READER_MARS_TOKENIZER_CLASS = MARSStAXReader.MARSReaderTokenizer.class;
	public final static String READER_MARS_MORPHOSYNTAXER_SN = "MARS-morphosyntaxer";
	public final static Class<? extends Reader> READER_MARS_MORPHOSYNTAXER_CLASS = MARSStAXReader.MARSReaderMorphoSyntaxer.class;
	public final static String READER_MARS_POSTAGGER_SN = "MARS-postagger";
	public final static Class<? extends Reader> READER_MARS_POSTAGGER_CLASS = MARSStAXReader.MARSReaderPOSTagger.class;
	public final static String READER_SYNT_SN = "SYNT";
	public final static Class<? extends Reader> READER_SYNT_CLASS = SYNTStAXReader.class;
	public final static String READER_SYNT_TOKEN_SN = "SYNT-token";
	public final static Class<? extends Reader> READER_SYNT_TOKEN_CLASS = SYNTStAXReader.SYNTReaderToken.class;
	public final static String READER_SYNT_MSI_SN = "SYNT-msi";
	public final static Class<? extends Reader> READER_SYNT_MSI_CLASS = SYNTStAXReader.SYNTReaderMSI.class;
	public final static String READER_SYNT_POS_SN = "SYNT-pos";
	public final static Class<? extends Reader> READER_SYNT_POS_CLASS = SYNTStAXReader.SYNTReaderPOS.class;
	public final static String READER_SYNT_MSIPOS_SN = "SYNT-msipos";
	public final static Class<? extends Reader> READER_SYNT_MSIPOS_CLASS = SYNTStAXReader.SYNTReaderMSIPOS.class;
	public final static String READER_SYNT_MSIPOSLEMMA_SN = "SYNT-msiposlemma";
	public final static Class<? extends Reader> READER_SYNT_MSIPOSLEMMA_CLASS = SYNTStAXReader.SYNTReaderMSIPOSLemma.class;
	
	/**
	 * These are keys of fieldsFormatShortNames, not of readerShortNames. Each one selects a field
	 * collection from TokenFormatters.
	 */
	public final static String READ_FIELDS_TOKENIZER_SN = "Tokenizer"; 
	public final static String READ_FIELDS_MORPHOSYNTAXER_SN = "Morphosyntaxer";
	public final static String READ_FIELDS_POSTAGGER_SN = "POSTagger";
	static {
		// Runs once, when the class is initialized. A second put with an existing key would
		// replace its class, so keys must stay distinct within this map.
		UITools.readerShortNames.put(READER_RAW_SN, READER_RAW_CLASS);
		UITools.readerShortNames.put(READER_TOKENS_SN, READER_TOKENS_CLASS);
		UITools.readerShortNames.put(READER_COLUMNS_SN, READER_COLUMNS_CLASS);
		UITools.readerShortNames.put(READER_STAX_SN, READER_STAX_CLASS);
		UITools.readerShortNames.put(READER_TIKA_RAW_SN, READER_TIKA_RAW_CLASS);
		UITools.readerShortNames.put(READER_TIKA_XHTML_SN, READER_TIKA_XHTML_CLASS);
		UITools.readerShortNames.put(READER_PRAAT_TEXTGRID_SN, READER_PRAAT_TEXTGRID_CLASS);
		UITools.readerShortNames.put(READER_PRAAT_TEXTGRID_TEXT_SN, READER_PRAAT_TEXTGRID_TEXT_CLASS);
		UITools.readerShortNames.put(READER_ELAN_LITE_SN, READER_ELAN_LITE_CLASS);
		UITools.readerShortNames.put(READER_ELAN_LITE_TEXT_SN, READER_ELAN_LITE_TEXT_CLASS);
		UITools.readerShortNames.put(READER_MARS_SN, READER_MARS_CLASS);
		UITools.readerShortNames.put(READER_MARS_TOKENIZER_SN, READER_MARS_TOKENIZER_CLASS);
		UITools.readerShortNames.put(READER_MARS_MORPHOSYNTAXER_SN, READER_MARS_MORPHOSYNTAXER_CLASS);
		UITools.readerShortNames.put(READER_MARS_POSTAGGER_SN, READER_MARS_POSTAGGER_CLASS);
		UITools.readerShortNames.put(READER_MARS_TOKEN_SN, READER_MARS_TOKEN_CLASS);
		UITools.readerShortNames.put(READER_MARS_MSI_SN, READER_MARS_MSI_CLASS);
		// This entry has no named constant, so it can be reached only by this literal key or by
		// the full class name.
		UITools.readerShortNames.put("MARS-msis", MARSStAXReader.MARSReaderMSIS.class);
		UITools.readerShortNames.put(READER_MARS_POS_SN, READER_MARS_POS_CLASS);
		UITools.readerShortNames.put(READER_MARS_MSIPOS_SN, READER_MARS_MSIPOS_CLASS);
		UITools.readerShortNames.put(READER_MARS_WMSISPOS_SN, READER_MARS_WMSISPOS_CLASS);
		UITools.readerShortNames.put(READER_SYNT_SN, READER_SYNT_CLASS);
		UITools.readerShortNames.put(READER_SYNT_TOKEN_SN, READER_SYNT_TOKEN_CLASS);
		UITools.readerShortNames.put(READER_SYNT_MSI_SN, READER_SYNT_MSI_CLASS);
		UITools.readerShortNames.put(READER_SYNT_POS_SN, READER_SYNT_POS_CLASS);
		UITools.readerShortNames.put(READER_SYNT_MSIPOS_SN, READER_SYNT_MSIPOS_CLASS);
		UITools.readerShortNames.put(READER_SYNT_MSIPOSLEMMA_SN, READER_SYNT_MSIPOSLEMMA_CLASS);
		UITools.readerShortNames.put(READER_TCF_SN, READER_TCF_CLASS);
		// "2cols" is put last, so it comes last in iteration order although its constants are
		// declared near the top.
		UITools.readerShortNames.put(READER_2COLS_SN, READER_2COLS_CLASS);
	}
	/**
	 * Maps the three READ_FIELDS names to the field collections defined in TokenFormatters. No
	 * create method in this class reads it.
	 */
	public static Map<String,Collection<String>> fieldsFormatShortNames = new LinkedHashMap<String,Collection<String>>(); 
	static {
		UITools.fieldsFormatShortNames.put(READ_FIELDS_TOKENIZER_SN, TokenFormatters.FMT_TOKENIZER);
		UITools.fieldsFormatShortNames.put(READ_FIELDS_MORPHOSYNTAXER_SN, TokenFormatters.FMT_MORPHOSYNTAXER);
		UITools.fieldsFormatShortNames.put(READ_FIELDS_POSTAGGER_SN, TokenFormatters.FMT_POSTAGGER);
	}
	
	public static Class<? extends Tokenizer> TOKENIZER_CLASS = Tokenizer.class;
	public final static String TOKENIZER_LPL_SN = "lpl";
	public final static String TOKENIZER_LPLORAL_SN = "lpl-oral";
	/**
	 * "lpl-oral" can be reached two ways: directly by this short name, or as "lpl" with oral set,
	 * through oralClasses.
	 */
	public static Map<String,Class<? extends Tokenizer>> tokenizerShortNames = new LinkedHashMap<String,Class<? extends Tokenizer>>();
	static {
		tokenizerShortNames.put("space", SpaceTokenizer.class);
		UITools.tokenizerShortNames.put(TOKENIZER_LPL_SN, LPLTokenizer.class);
		UITools.tokenizerShortNames.put(TOKENIZER_LPLORAL_SN, LPLTokenizer.LPLOralTokenizer.class);
	}
	
	public static Class<? extends TokensWriter> WRITER_CLASS = TokensWriter.class;
	/**
	 * Registry read by createTokensWriter. It reuses several reader names ("columns", "MARS",
	 * "SYNT", "TCF", "elan-lite", "praat-textgrid", "2cols"), but the maps are separate. For
	 * example, "columns" builds a ColumnsTokenReader as a reader and a
	 * TokenFormatters.ColumnsTokenWriter as a writer.
	 */
	public static Map<String,Class<? extends TokensWriter>> writerShortNames = new LinkedHashMap<String,Class<? extends TokensWriter>>();
	public final static String WRITER_MULTICOLUMNS_SN = "multicolumns";
	public final static Class<? extends TokensWriter> WRITER_MULTICOLUMNS_CLASS = MultiColumnsTokenWriter.class;
	public final static String WRITER_COLUMNS_SN = "columns";
	public final static Class<? extends TokensWriter> WRITER_COLUMNS_CLASS = TokenFormatters.ColumnsTokenWriter.class;
	/**
	 * "MARS" and "SYNT" map to the nested Unconnected writer classes, while "StAX-MARS" and
	 * "StAX-SYNT" map to the outer classes.
	 */
	public final static String WRITER_MARS_SN = "MARS";
	public final static Class<? extends TokensWriter> WRITER_MARS_CLASS = MARSStAXTokensWriter.UnconnectedMARSStAXTokensWriter.class;
	public final static String WRITER_SYNT_SN = "SYNT";
	public final static Class<? extends TokensWriter> WRITER_SYNT_CLASS = SYNTStAXTokensWriter.UnconnectedSYNTStAXTokensWriter.class;
	public final static String WRITER_POSTAG_SN = "pos";
	public final static Class<? extends TokensWriter> WRITER_POSTAG_CLASS = TokenFormatters.POSTagWriter.class;
	public final static String WRITER_STAXMARS_SN = "StAX-MARS";
	public final static Class<? extends TokensWriter> WRITER_STAXMARS_CLASS = MARSStAXTokensWriter.class;
	public final static String WRITER_STAXSYNT_SN = "StAX-SYNT";
	public final static Class<? extends TokensWriter> WRITER_STAXSYNT_CLASS = SYNTStAXTokensWriter.class;
	public final static String WRITER_STAXCOLUMNS_SN = "StAX-columns";
	public final static Class<? extends TokensWriter> WRITER_STAXCOLUMNS_CLASS = TokenFormatters.StAXColumnsTokenWriter.class;
	public final static String WRITER_STAXPOSTAG_SN = "StAX-pos";
	public final static Class<? extends TokensWriter> WRITER_STAXPOSTAG_CLASS = TokenFormatters.StAXPOSTagWriter.class;
	public final static String WRITER_CHUNKS_SN = "chunks";
	public final static Class<? extends TokensWriter> WRITER_CHUNKS_CLASS = TokenFormatters.ChunksColumnsTokensWriter.class;
	public final static String WRITER_PRAAT_SN = "praat-textgrid";
	public final static Class<? extends TokensWriter> WRITER_PRAAT_CLASS = PraatTextgridWriter.class;
	public final static String WRITER_TCF_SN = "TCF";
	public final static Class<? extends TokensWriter> WRITER_TCF_CLASS = TCFWlfxbTokensWriter.class;
	public final static String WRITER_ELAN_LITE_SN = "elan-lite";
	public final static Class<? extends TokensWriter> WRITER_ELAN_LITE_CLASS = ELANliteTokensWriter.class;
	public final static String WRITER_PENN_SN = "penn";
	public final static Class<? extends TokensWriter> WRITER_PENN_CLASS = TokenFormatters.PennTreebankTokensWriter.class;
	public final static String WRITER_2COLS_SN = "2cols";
	public final static Class<? extends TokensWriter> WRITER_2COLS_CLASS = TokenFormatters.TwoColumnsTokenWriter.class;
	static {	
		UITools.writerShortNames.put(WRITER_MARS_SN, WRITER_MARS_CLASS);
		UITools.writerShortNames.put(WRITER_SYNT_SN, WRITER_SYNT_CLASS);
		UITools.writerShortNames.put(WRITER_COLUMNS_SN, WRITER_COLUMNS_CLASS);
		UITools.writerShortNames.put(WRITER_POSTAG_SN, WRITER_POSTAG_CLASS);
		UITools.writerShortNames.put(WRITER_PRAAT_SN, WRITER_PRAAT_CLASS);
		UITools.writerShortNames.put(WRITER_STAXMARS_SN, WRITER_STAXMARS_CLASS);
		UITools.writerShortNames.put(WRITER_STAXSYNT_SN, WRITER_STAXSYNT_CLASS);
		UITools.writerShortNames.put(WRITER_STAXCOLUMNS_SN, WRITER_STAXCOLUMNS_CLASS);
		UITools.writerShortNames.put(WRITER_STAXPOSTAG_SN, WRITER_STAXPOSTAG_CLASS);
		UITools.writerShortNames.put(WRITER_MULTICOLUMNS_SN, WRITER_MULTICOLUMNS_CLASS);
		UITools.writerShortNames.put(WRITER_CHUNKS_SN, WRITER_CHUNKS_CLASS);
		// The debug-* names have no constants, so they can be reached only by these literal keys.
		UITools.writerShortNames.put("debug-easy", TokenFormatters.ChunkEASYColumnsTokenWriter.class);
		UITools.writerShortNames.put("debug-time", TokenFormatters.DebugTimeWriter.class);
		UITools.writerShortNames.put("debug-maptoken", TokenFormatters.DebugMapTokenWriter.class);
		UITools.writerShortNames.put(WRITER_ELAN_LITE_SN, WRITER_ELAN_LITE_CLASS);
		UITools.writerShortNames.put(WRITER_TCF_SN, WRITER_TCF_CLASS);
		UITools.writerShortNames.put(WRITER_PENN_SN, WRITER_PENN_CLASS);
		UITools.writerShortNames.put(WRITER_2COLS_SN, WRITER_2COLS_CLASS);
	}
	
	/**
	 * Here "lpl" means NeoMorphosyntaxer.Propositions, and the "oldlpl" keys map to
	 * LPLMorphosyntaxer classes. "lpl" is also a tokenizer, POS tagger and parser name, and each
	 * registry resolves it independently.
	 */
	public static Map<String,Class<? extends Morphosyntaxer>> morphosyntaxerShortNames = new LinkedHashMap<String,Class<? extends Morphosyntaxer>>();
	static {	
		UITools.morphosyntaxerShortNames.put("oldlpl", LPLMorphosyntaxer.class);
		UITools.morphosyntaxerShortNames.put("oldlpl-oral", LPLMorphosyntaxer.LPLOralMorphosyntaxer.class);
		UITools.morphosyntaxerShortNames.put("oldlpl-propositions", LPLMorphosyntaxer.Propositions.class);
		UITools.morphosyntaxerShortNames.put("oldlpl-counttable", LPLMorphosyntaxer.MorphoCountTable.class);
		UITools.morphosyntaxerShortNames.put("oldlpl-msobs", LPLMorphosyntaxer.MorphoMSObservation.class);
		UITools.morphosyntaxerShortNames.put("oldlpl-oral-propositions", LPLMorphosyntaxer.LPLOralPropositions.class);
		UITools.morphosyntaxerShortNames.put("lpl", NeoMorphosyntaxer.Propositions.class);
		UITools.morphosyntaxerShortNames.put("lpl-oral", NeoMorphosyntaxer.LPLOralPropositions.class);
	}
	/**
	 * "lpl-oral" gives OldPMViterbiPOSTagger, which is also the oral target of LPLPOSTagger. So
	 * "lpl" with oral true and "lpl-oral" give the same class.
	 */
	public static Map<String,Class<? extends POSTagger>> postaggerShortNames = new LinkedHashMap<String,Class<? extends POSTagger>>();
	static {	
		UITools.postaggerShortNames.put("lpl", LPLPOSTagger.class);
		UITools.postaggerShortNames.put("lpl-oral", OldPMViterbiPOSTagger.class);
	}
	/**
	 * Holds a single short name; any other chunker must be named by its full class name.
	 */
	public static Map<String,Class<? extends Chunker>> chunkerShortNames = new LinkedHashMap<String,Class<? extends Chunker>>();
	static {	
		UITools.chunkerShortNames.put("lpl-easy", OldPMViterbiEASYChunker.class);
	}
	/**
	 * Holds a single short name; any other parser must be named by its full class name.
	 */
	public static Map<String,Class<? extends Parser>> parserShortNames = new LinkedHashMap<String,Class<? extends Parser>>();
	static {	
		UITools.parserShortNames.put("lpl", LPLParser.class);
	}
	
	// Maps a class to its variant for oral language
	public final static Map<Class<?>,Class<?>> oralClasses = new HashMap<Class<?>,Class<?>>();
	static {	
		// The lookup is by exact Class and runs one step only. A subclass of a key is not swapped,
		// and a requested class that is already an oral variant stays as it is. The create methods
		// cast each value without a runtime check, so a value that is not of the factory's type
		// would fail as ClassCastException at instantiation, not as IllegalArgumentException.
		UITools.oralClasses.put(LPLTokenizer.class, LPLTokenizer.LPLOralTokenizer.class);
		UITools.oralClasses.put(LPLMorphosyntaxer.class, LPLMorphosyntaxer.LPLOralMorphosyntaxer.class);
		UITools.oralClasses.put(NeoMorphosyntaxer.Propositions.class, NeoMorphosyntaxer.LPLOralPropositions.class);
		UITools.oralClasses.put(LPLPOSTagger.class, OldPMViterbiPOSTagger.class);
	}

	
	/**
	 * Resolves override as a readerShortNames key first, then as a fully qualified class name, and
	 * returns a fresh instance on every call; readers have no oral swap. Example: "raw" gives a
	 * new RawTextReader, and "mars" misses the map and fails in Class.forName, giving
	 * IllegalArgumentException with the ClassNotFoundException as its cause.
	 */
	public static Reader createReader(String override) throws IllegalArgumentException {
		Reader tr = null;
		Class<? extends Reader> readerClass = UITools.readerShortNames.get(override);
		// A null override misses the map and reaches Class.forName, which throws
		// NullPointerException; that exception is not turned into IllegalArgumentException.
		if (readerClass == null) {
			try {
				// Class.forName loads and initializes any class on the classpath; asSubclass then
				// rejects one that is not a Reader. That ClassCastException is not kept as the
				// cause of the thrown exception.
				readerClass = Class.forName(override).asSubclass(Reader.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow reader class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The reader class " + override + " is not a valid " + Reader.class.getName());
			}
		}
		try {
			// Class.newInstance needs an accessible no-argument constructor. An abstract class, an
			// interface or a class without one ends in InstantiationException. An exception thrown
			// by the constructor itself passes through unwrapped, even a checked one.
			tr = readerClass.newInstance();
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the reader class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the reader class " + override, e);
		}
		return tr;
	}
	
	/**
	 * Never applies the oral swap, even for a class that oralClasses maps.
	 */
	public static Tokenizer createTokenizer(String override) throws IllegalArgumentException {
		return createTokenizer(override, false);
	}

	/**
	 * The oral swap is applied after resolution, so it also covers classes loaded by their full
	 * name. For example, fr.lordania.lpl.LPLTokenizer with oral set yields an LPLOralTokenizer.
	 */
	public static Tokenizer createTokenizer(String override, boolean oral) throws IllegalArgumentException {
		// Example: "lpl" resolves to LPLTokenizer, and with oral true the swap below turns it into
		// LPLOralTokenizer. "space" has no oral entry, so it stays SpaceTokenizer either way.
		Class<? extends Tokenizer> tokenizerClass = UITools.tokenizerShortNames.get(override);
		if (tokenizerClass == null) {
			try {
				tokenizerClass = Class.forName(override).asSubclass(Tokenizer.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow tokenizer class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The tokenizer class " + override + " is not a valid " + Tokenizer.class.getName());
			}
		}
		if ( oral && UITools.oralClasses.containsKey(tokenizerClass)) {
			tokenizerClass = (Class<? extends Tokenizer>) UITools.oralClasses.get(tokenizerClass);
		}
		try {
			// Each call builds a new tokenizer; no instance is cached or shared between calls.
			Tokenizer tz = tokenizerClass.newInstance();
			return tz;
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the tokenizer class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the tokenizer class " + override, e);
		}
	}
	
	/**
	 * Takes no oral flag, so writers are never swapped. Example: "pos" gives a
	 * TokenFormatters.POSTagWriter. A full name such as fr.lordania.lpl.PraatTextgridWriter gives
	 * the same class as the short name "praat-textgrid".
	 */
	public static TokensWriter createTokensWriter(String override) throws IllegalArgumentException {
		TokensWriter tw = null;
		Class<? extends TokensWriter> writerClass = UITools.writerShortNames.get(override);
		if (writerClass == null) {
			try {
				writerClass = Class.forName(override).asSubclass(TokensWriter.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow writer class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The writer class " + override + " is not a valid " + TokensWriter.class.getName());
			}
		}
		try {
			tw = writerClass.newInstance();
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the writer class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the writer class " + override, e);
		}
		return tw;
	}
	
	public static Morphosyntaxer createMorphosyntaxer(String override) {
		return createMorphosyntaxer(override, false, UITools.morphosyntaxerShortNames);
	}
	
	public static Morphosyntaxer createMorphosyntaxer(String override, boolean oral) {
		return createMorphosyntaxer(override, oral, UITools.morphosyntaxerShortNames);
	}
	
	/**
	 * Lets the caller supply its own short-name map. Full class names still resolve whatever map
	 * is passed, and oralClasses is always the fixed shared map.
	 */
	public static Morphosyntaxer createMorphosyntaxer(String override, Map<String,Class<? extends Morphosyntaxer>> shortNames) {
		return createMorphosyntaxer(override, false, shortNames);
	}
	
	
	public static Morphosyntaxer createMorphosyntaxer(String override, boolean oral, Map<String,Class<? extends Morphosyntaxer>> shortNames) {
		Morphosyntaxer msxer = null;
		// Of the four component kinds, only the morphosyntaxer falls back to the shared registry
		// when shortNames is null. The POS tagger, chunker and parser versions call get on the map
		// directly.
		Class<? extends Morphosyntaxer> morphosyntaxerClass = (shortNames != null) ? shortNames.get(override) : UITools.morphosyntaxerShortNames.get(override);
		if (morphosyntaxerClass == null) {
			try {
				morphosyntaxerClass = Class.forName(override).asSubclass(Morphosyntaxer.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow morphosyntaxer class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The morphosyntaxer class " + override + " is not a valid " + Morphosyntaxer.class.getName());
			}
		}
		// Example: "oldlpl" gives LPLMorphosyntaxer, which oral swaps to LPLOralMorphosyntaxer;
		// "lpl" gives NeoMorphosyntaxer.Propositions, which swaps to
		// NeoMorphosyntaxer.LPLOralPropositions. "oldlpl-propositions"
		// (LPLMorphosyntaxer.Propositions) is not a key of oralClasses, so it stays unchanged.
		if ( oral && UITools.oralClasses.containsKey(morphosyntaxerClass)) {
			morphosyntaxerClass = (Class<? extends Morphosyntaxer>) UITools.oralClasses.get(morphosyntaxerClass);
		}
		try {
			msxer = morphosyntaxerClass.newInstance();
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the morphosyntaxer class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the morphosyntaxer class " + override, e);
		}
		return msxer;
	}

	public static POSTagger createPOSTagger(String override) {
		return createPOSTagger(override, false, UITools.postaggerShortNames);
	}
	
	public static POSTagger createPOSTagger(String override, boolean oral) {
		return createPOSTagger(override, oral, UITools.postaggerShortNames);
	}
	
	public static POSTagger createPOSTagger(String override, Map<String,Class<? extends POSTagger>> shortNames) {
		return createPOSTagger(override, false, shortNames);
	}


	/**
	 * Follows the same steps as createMorphosyntaxer: short name, then full class name, then the
	 * optional oral swap, then construction. The error messages say POS-parser.
	 */
	public static POSTagger createPOSTagger(String override, boolean oral, Map<String,Class<? extends POSTagger>> shortNames) {
		POSTagger ptagger = null;
		// shortNames is dereferenced without a null check, so callers of this overload must pass a
		// map.
		Class<? extends POSTagger> posparserClass = shortNames.get(override);
		if (posparserClass == null) {
			try {
				posparserClass = Class.forName(override).asSubclass(POSTagger.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow POS-parser class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The POS-parser class " + override + " is not a valid " + POSTagger.class.getName());
			}
		}
		// Example: "lpl" gives LPLPOSTagger, and with oral true it becomes OldPMViterbiPOSTagger.
		if ( oral && UITools.oralClasses.containsKey(posparserClass)) {
			posparserClass = (Class<? extends POSTagger>) UITools.oralClasses.get(posparserClass);
		}
		try {
			ptagger = posparserClass.newInstance();
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the POS-parser class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the POS-parser class " + override, e);
		}
		return ptagger;
	}

	public static Chunker createChunker(String override) {
		return createChunker(override, false, UITools.chunkerShortNames);
	}

	public static Chunker createChunker(String override, boolean oral) {
		return createChunker(override, oral, UITools.chunkerShortNames);
	}

	public static Chunker createChunker(String override, Map<String,Class<? extends Chunker>> shortNames) {
		return createChunker(override, false, shortNames);
	}
	
	/**
	 * Follows the same steps as createPOSTagger. oral changes the class only when the resolved
	 * chunker class is itself a key of oralClasses.
	 */
	public static Chunker createChunker(String override, boolean oral, Map<String,Class<? extends Chunker>> shortNames) {
		Chunker chunkerInst = null;
		// shortNames must be non-null here, because get is called on it directly.
		Class<? extends Chunker> chunkerClass = shortNames.get(override);
		if (chunkerClass == null) {
			try {
				chunkerClass = Class.forName(override).asSubclass(Chunker.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow Chunker class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The Chunker class " + override + " is not a valid " + Chunker.class.getName());
			}
		}
		if ( oral && UITools.oralClasses.containsKey(chunkerClass)) {
			chunkerClass = (Class<? extends Chunker>) UITools.oralClasses.get(chunkerClass);
		}
		try {
			chunkerInst = chunkerClass.newInstance();
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the Chunker class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the Chunker class " + override, e);
		}
		return chunkerInst;
	}

	public static Parser createParser(String override) {
		return createParser(override, false, UITools.parserShortNames);
	}

	public static Parser createParser(String override, boolean oral) {
		return createParser(override, oral, UITools.parserShortNames);
	}

	public static Parser createParser(String override, Map<String,Class<? extends Parser>> shortNames) {
		return createParser(override, false, shortNames);
	}
	
	/**
	 * Follows the same steps as createPOSTagger. oral changes the class only when the resolved
	 * parser class is itself a key of oralClasses.
	 */
	public static Parser createParser(String override, boolean oral, Map<String,Class<? extends Parser>> shortNames) {
		Parser parserInst = null;
		// shortNames must be non-null here, because get is called on it directly.
		Class<? extends Parser> parserClass = shortNames.get(override);
		if (parserClass == null) {
			try {
				parserClass = Class.forName(override).asSubclass(Parser.class);
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknow Parser class " + override, e);
			} catch(ClassCastException e) {
				throw new IllegalArgumentException("The Parser class " + override + " is not a valid " + Parser.class.getName());
			}
		}
		if ( oral && UITools.oralClasses.containsKey(parserClass)) {
			parserClass = (Class<? extends Parser>) UITools.oralClasses.get(parserClass);
		}
		try {
			parserInst = parserClass.newInstance();
		} catch(InstantiationException e) {
			throw new IllegalArgumentException("Can't create an instance of the Parser class " + override, e);
		} catch(IllegalAccessException e) {
			throw new IllegalArgumentException("Can't create an instance of the Parser class " + override, e);
		}
		return parserInst;
	}
	
	/**
	 * edit selects the desktop's edit action and otherwise its open action. A null file, a missing
	 * file or an environment without Desktop support returns normally and only logs, so the caller
	 * gets no signal in those cases. An IOException raised by the Desktop call is passed on to the
	 * caller.
	 */
	public static void openFile(File file, boolean edit) throws IOException {
		Logger logger = LoggerFactory.getLogger(UITools.class);
		if ( file == null ) {
			logger.debug("Can't open null file");
			return;
		}
		if ( !file.exists() ) {
			logger.debug("Can't open unexisting file");
			return;
		}
		// isDesktopSupported is false in headless environments, so this path then only logs.
		if ( Desktop.isDesktopSupported() ) { 
			if ( edit ) {
				logger.debug("Desktop edit file {} ...", file);
				// Desktop.edit and Desktop.open can throw UnsupportedOperationException when that
				// particular action is unsupported even though Desktop is. That exception is not
				// caught here.
				Desktop.getDesktop().edit(file);
			} else {
				logger.debug("Desktop open file {} ...", file);
				Desktop.getDesktop().open(file);
			}
		} else {
			logger.info("Unsupported Desktop");
		}
	}

	/**
	 * Returns the Implementation-Version that the class's package reports from its manifest, or
	 * null when no such attribute is available.
	 */
	public static String getVersion(Class<?> c) {
		String version = c.getPackage().getImplementationVersion();
		return version;
	}
	
	/**
	 * Scans every META-INF/MANIFEST.MF visible to c's class loader, not only the one beside c. It
	 * returns the first Built-Date value in the loader's resource order, so another jar's manifest
	 * can supply the answer. It returns null when no manifest carries the attribute or when the
	 * enumeration itself fails.
	 */
	public static String getBuildDate(Class<?> c) {
		Logger logger = LoggerFactory.getLogger(UITools.class);
		Enumeration<URL> resources;
		try {
			resources = c.getClassLoader().getResources("META-INF/MANIFEST.MF");
		} catch (IOException e) {
			logger.warn("Can't get MANIFEST.MF URL(s) for class {} : {}", c, e);
			return null;
		}
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			try {
				// The finally block closes the stream even when Manifest parsing fails. That
				// IOException is then logged by the catch below, and the loop moves on to the next
				// URL.
				InputStream is = url.openStream();
				Manifest manifest;
				try {
					manifest = new Manifest(is);
				} finally {
					is.close();
				}
				String bd = manifest.getMainAttributes().getValue("Built-Date");
				// A manifest without Built-Date is skipped rather than ending the search.
				if (bd == null)
					continue;
				return bd;
			} catch (IOException e) {
				logger.warn("Can't read MANIFEST.MF for class {}, URL {} : {}", c, url, e);
			}
		}
		logger.info("Can't get Built-Date from MANIFEST.MF for class {}", c);
		return null;
	}
	
	/**
	 * Applies each entry in turn to the output of the previous one, in the map's iteration order,
	 * and returns input as given when it or the map is null or empty. Keys are regular
	 * expressions. Example with a LinkedHashMap {"a":"b", "b":"c"} on "ab": the first entry gives
	 * "bb", the second gives "cc". With a HashMap, the order and therefore the result are not
	 * fixed.
	 */
	public static String replaceAll(String input, Map<String,String> values) {
		if ( input == null || input.isEmpty() || values == null || values.isEmpty() )
			return input;
		String res = input;
		for ( Entry<String,String> value : values.entrySet() ) {
			String k = value.getKey();
			// Skipping empty keys matters: an empty regex matches at every position and would
			// insert v between all characters.
			if ( k == null || k.isEmpty() )
				continue;
			String v = value.getValue();
			// A null value removes the matches. Example: {"\\s+": null} turns "a b c" into "abc".
			if ( v == null )
				v = "";
			// String.replaceAll reads v as a replacement pattern. "$1" refers to a group captured
			// by k, and a lone "$" or "\" is special, so a caller wanting literal text has to
			// quote it, for example with Matcher.quoteReplacement.
			res = res.replaceAll(k,v);
		}
		return res;
	}
	
}
