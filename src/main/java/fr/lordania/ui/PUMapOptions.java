/*
 * Holds named options in insertion order and turns them into setter calls on input readers and
 * output writers. Each option has a name and a value. It can also have a list of suggested values,
 * kept in a separate map built only when first needed, so suggestions never appear among the
 * entries or in toString. configReader and configWriter walk the entries in insertion order and
 * match each name case-insensitively against the OPT_ constants. They call a setter only when the
 * reader or writer implements the matching interface, and skip values that are null, empty or fail
 * to parse. Separators, newlines and indents are stored in backslashed form and turned back into
 * real control characters just before use.
 */
package fr.lordania.ui;

import fr.lordania.io.ColumnsTokenReader;
import fr.lordania.io.Reader;
import fr.lordania.io.StAXTextReader;
import fr.lordania.io.StAXTokensFormatter;
import fr.lordania.io.StAXTokensWriter;
import fr.lordania.io.StAXWriter;
import fr.lordania.io.TextReader;
import fr.lordania.io.TokensReader;
import fr.lordania.io.Writer;
import fr.lordania.io.opts.FieldsReader;
import fr.lordania.io.opts.LayersIO;
import fr.lordania.io.opts.PackElmReader;
import fr.lordania.io.opts.TiersReader;
import fr.lordania.lpl.MARSStAXReader;
import fr.lordania.lpl.PraatTextgridReader;
import fr.lordania.lpl.PraatTextgridWriter;
import fr.lordania.token.AbstractTokensWriter;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.TokenInContextFormatter;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFormatter;

import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered {@link Map} of options, with optional default values for each option,
 * and helpers to configure {@link Reader}s and {@link Writer}s from these options.
 * <p>Extends {@link LinkedHashMap} and hence keeps the insertion order.
 */
public class PUMapOptions extends LinkedHashMap<String, Object> implements Map<String, Object> {
    // Fields
    final static Logger logger = LoggerFactory.getLogger(PUMapOptions.class);

    /** serial ID */
    private static final long serialVersionUID = -6438147503363422089L;
    /** Default values of each option, by option name; the first one being the default value. */
    private Map<String,Object[]> keyDefaultValues;
    // Options' Name
    /** Character encoding of the input or output. */
    public static final String OPT_ENCODING = "encoding";
    /**
     * Charset names used as values of the encoding option. configReader and configWriter pass them
     * to setInCharset or setOutCharset, and catch any IllegalCharsetNameException,
     * UnsupportedCharsetException or IllegalArgumentException thrown there.
     */
    public static final String UTF8 = "UTF-8", UTF16 = "UTF-16", LATIN1 = "latin1", MSDOS_LATIN = "cp850", WINDOWS_LATIN = "cp1252";

    /**
     * Stores the specified value associated to the specified option <code>key</code> in this mapping,
     * like <code>{@link HashMap#put(Object key, Object value)}</code>, with additionally optional default values, for example to display in the GUI.
     * Example: <code>.put("atack", "top.mp3", {"top.mp3", "top.way"});</code>
     * @param key name of the option
     * @param value value of the option
     * @param defaultValues values to display, the first one being the default value
     */
    public void put(String key, Object value, Object[] defaultValues) {
    	// Stores the value first, then the defaults. Passing null defaults removes any defaults
    	// already registered for this key; it does not keep them.
    	put(key, value);
    	setDefaultValues(key, defaultValues);
    }


	/**
	 * Builds the defaults map only on the first non-null array, so an instance never given
	 * defaults keeps keyDefaultValues null. A null array removes the key's entry, and does nothing
	 * when the map was never built.
	 */
	public void setDefaultValues(String key, Object[] defaultValues) {
		if(defaultValues != null) {
			if(keyDefaultValues == null)
				keyDefaultValues = new HashMap<>();
			keyDefaultValues.put(key, defaultValues);
		} else if(keyDefaultValues != null)
			keyDefaultValues.remove(key);
	}

    /** @see #keyDefaultValues */
    public Object[] getDefaultValues(String key) {
    	// Returns null both when no defaults were ever set for any key and when only this key has
    	// none.
    	return keyDefaultValues == null ? null : keyDefaultValues.get(key);
    }

    @Override
    public String toString() {
    	// Delegates to the static formatter so String[] values print as [a,b] rather than as the
    	// array's identity string.
    	return map2String(this);
    }


    /**
     * Generates a printable String of the options.
     * @param options options to print
     */
    public static String map2String(Map<String,Object> options) {
        // Builds "{k1=v1, k2=v2}" in the map's iteration order. For encoding=UTF-8 followed by
        // columns={"word","pos"} the result is "{encoding=UTF-8, columns=[word,pos]}". The first
        // flag puts ", " only between entries, so an empty map gives "{}".
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        boolean first = true;
        for(Map.Entry<String,Object> option : options.entrySet()) {
            if (first) first = false;
            else sb.append(", ");
            sb.append(option.getKey()).append("=").append(option2String(option.getValue()));
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Only String[] gets the bracketed, comma-joined form with no spaces. Other arrays, such as
     * the Double[] or Boolean[] suggestion lists, fall through to their plain toString.
     */
    public static String option2String(Object option) {
    	if (option instanceof String[]) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("[");
    		sb.append(join(",", (String[]) option));
    		sb.append("]");
    		return sb.toString();
    	}
    	return option.toString();
	}

    /**
     * Joins the elements of the list with the separator.
     */
    public static String join(String sep, String[] list) {
        // An empty array yields the empty string. The first flag keeps the separator off the
        // front, so join("|", {"a","b","c"}) gives "a|b|c".
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for(String elem : list) {
            if (first) first = false;
            else sb.append(sep);
            sb.append(elem);
        }
        return sb.toString();
    }

    /**
     * Same joining rule as the array form, applied to any Iterable of strings.
     */
    public static String join(String sep, Iterable<? extends String> list) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for(String elem : list) {
            if (first) first = false;
            else sb.append(sep);
            sb.append(elem);
        }
        return sb.toString();
    }


	/**
	 * Adapts a value typed by the user to the type of the value it replaces. When the old value is
	 * a String[] and the new one a plain String, the string is split on commas with no trimming:
	 * "word,pos" becomes {"word","pos"}, while "word, pos" keeps a leading space in " pos". In
	 * every other case, including a null old value, newValue is returned unchanged. This matters
	 * because configReader and configWriter accept the columns option only as a String[].
	 */
	public static Object convertNewValue(Object newValue, Object oldValue) {
    	if(oldValue == null)
    		return newValue;
    	if(oldValue instanceof String[]) {
    		if(newValue instanceof String[])
    			return newValue;
    		if(newValue instanceof String) 
	    		return ((String) newValue).split(",");
    	}
    	return newValue;
	}

	/**
	 * Currently ignores the given string.
	 * @param options String of options on a single string
	 * @return an empty {@link PUMapOptions}
	 */
	public static PUMapOptions string2Map(String options) {
		return new PUMapOptions();
	}

    /**
     * Each *_DEFVALS array lists suggested values for the option declared next to it; following
     * setDefaultValues, the first element is the default.
     */
    public static final String[] OPT_ENCODING_DEFVALS = { UTF8, LATIN1, UTF16, MSDOS_LATIN, WINDOWS_LATIN };
    public static final String OPT_TOKENIZER = "tokenizer";
    public static final String[] OPT_TOKENIZER_DEFVALS = { "lpl", "lpl-oral" };
    public static final String OPT_ONESENTPERLINE = "one-sentence-per-line";
    public static final String OPT_ONESENTPERPACKET = "one-sentence-per-packet";
    public static final String OPT_TIERSNAMES = "tier";
    public static final String IPU = "IPU";
    public static final String[] OPT_PRAAT_TIER_DEFVALS = { IPU, "TokensAlign", "token", "ORTHO", "TOE", "TRS", "TRANS" };
    public static final String OPT_ENDUTTERANCETHRESHOLD = "end-utterance-threshold";
    /**
     * Stored as Double objects, but configReader reads the option through toString and
     * Double.parseDouble, so a Double 1.5 and the string "1.5" give the same threshold.
     */
    public static final Double[] OPT_ENDUTTERANCETHRESHOLD_DEFVALS = { 0.5, 0.8, 1.0, 1.2, 1.5, 1.75, 2.0 };
    public static final String OPT_READ_FIELDS = "read-fields";
    public static final String[] OPT_READ_FIELDS_DEFVALS = { "Tokenizer", "Morphosyntaxer", "POSTagger" };
    public static final String OPT_PACKET_ELEMENT = "packet-element";
    public static final String[] OPT_PACKET_ELEMENT_DEFVALS = { "utterance", "sample" };
    public static final String OPT_PACKET_KEEP_ELEMENT = "packet-keep-element";
    public static final String OPT_READ_SENTENCES = "read-sentences";
    public static final String OPT_ONLY_BESTMSI = "only-bestmsi";
    public static final String OPT_TRIM = "trim";
    public static final String OPT_COLUMNS = "columns";
    public static final String OPT_COLUMNS_SEPARATOR = "separator";
    /** Backslashed forms, as displayed and typed by the user. */
    public static final String TAB = backslashValues("\t");
    /**
     * Static fields initialise in textual order, so TAB and NEWLINE must stay declared above the
     * arrays that use them; moved below, those arrays would hold null. Both are two-character
     * escape forms, e.g. TAB is a backslash followed by t, not a tab character.
     */
    public static final String NEWLINE = backslashValues("\n");
    /**
     * Separator suggestions in their displayed form. Both config methods call unbackslashValues
     * before use, so the TAB entry reaches the reader or writer as a real tab.
     */
    public static final String[] OPT_COLUMNS_SEPARATOR_DEFVALS = { TAB, " ", "|" };
    public static final String OPT_POS_SEPARATOR = "pos-separator";
    public static final String SLASH = "/";
    public static final String[] OPT_POS_SEPARATOR_DEFVALS = { SLASH, "_", "|" };
    public static final String OPT_PRAAT_OUTPUTORIGINALTIERS = "keep-input-tiers";
    /**
     * Shared suggestion list for on/off options. configReader parses these with Boolean.valueOf on
     * the text, so only "true" in any letter case turns an option on.
     */
    public static final Boolean[] OPT_BOOLEAN_DEFVALS = { Boolean.TRUE, Boolean.FALSE };
    public static final String OPT_XML_NSPREFIX = "namespace-prefix";
    public static final String OPT_XML_NSURI = "namespace-URI";
    public static final String OPT_XML_NEWLINE = "newline";
    public static final String OPT_XML_INDENT = "indent";
    public static final String[] OPT_XML_INDENT_DEFVALS = { TAB, " ", "  ", "   ", "    " };

    //---------------------------------------- Static methods accessors ------------------------------------------
	
    public static String unbackslashValues(String text) {
        // Turns typed escapes back into control characters, one two-character sequence per
        // replace. Backslash-t, bar, backslash-n becomes tab, bar, newline; any other backslash
        // sequence is left as it is.
        return text.replace("\\n", "\n").replace("\\r", "\r").replace("\\t","\t");
	}

	public static String backslashValues(String text) {
		// Inverse of unbackslashValues for \n, \r and \t, giving visible text for separators and
		// indents. A string with none of these characters comes back unchanged.
		return text.replace("\n", "\\n").replace("\r", "\\r").replace("\t","\\t");
	}
	
    /**
     * Configures an input {@link Reader} with {@link PUMapOptions}.
     * Options not applicable to the reader, or with invalid values, are ignored.
     * @param r <code>{@link Reader}</code> instance
     * @param options {@link PUMapOptions} containing options
     * @param tokfact a factory to create custom {@link Tokenizer}s for {@link TokensReader}s, or <code>null</code>
     */
    public static Reader configReader(Reader r, PUMapOptions options, TokenizerFactory tokfact) {
        // A null options map leaves the reader untouched and returns it.
        if(options==null) return r;
        // Entries are applied in insertion order. Names are compared ignoring case, so "Encoding"
        // matches too, and since all option names differ, each entry reaches at most one branch.
        for(Map.Entry<String, Object> option : options.entrySet()) {
            String name = option.getKey();
            // A null value is skipped for every option. Other values are read as text through
            // toString, while the columns branch below still takes the original String[] object.
            if(option.getValue() == null) continue;
            String valueString = option.getValue().toString();

            // An empty name moves on to the next entry. Setter exceptions for bad charset names
            // are swallowed, so the loop continues with the remaining options.
            if(OPT_ENCODING.equalsIgnoreCase( name )) {
    		            if(valueString.isEmpty()) continue;
    		            // invalid charsets are ignored
    		            if(r instanceof Reader.InCharset) try {
    		            ((Reader.InCharset) r).setInCharset( valueString );
    			        } catch (IllegalCharsetNameException ex) {
    			        } catch (UnsupportedCharsetException ex) {
                        } catch (IllegalArgumentException ex) {
    		            }
            }
    		        if(OPT_ONESENTPERLINE.equalsIgnoreCase(name)) {
    		            // Boolean.valueOf yields true only for "true" ignoring case. "yes", "1" or
    		            // a misspelling give false rather than an error.
    		            boolean value = Boolean.valueOf(valueString); 
    		            if(r instanceof TextReader.SetOneSentencePerLine)
    		            ((TextReader.SetOneSentencePerLine) r).setOneSentencePerLine( value );
    		        }
    		        if(OPT_ONESENTPERPACKET.equalsIgnoreCase(name)) {
    		            boolean value = Boolean.valueOf(valueString);
    		            if(r instanceof TextReader.SetOneSentencePerPacket)
    		            ((TextReader.SetOneSentencePerPacket) r).setOneSentencePerPacket( value );
    		        }
    		        // The tokenizer is built from its name even when the reader cannot take one. A
    		        // supplied TokenizerFactory replaces the UITools lookup entirely.
    		        if(OPT_TOKENIZER.equalsIgnoreCase(name)) {
    		            if(valueString.isEmpty()) continue;
    		            Tokenizer t = tokfact == null ? UITools.createTokenizer(valueString) : tokfact.getTokenizer(valueString);
    			        if((r instanceof TokensReader.TokenizableReader))
    				        ((TokensReader.TokenizableReader) r).setTokenizer( t );
    		        } else if(OPT_COLUMNS.equalsIgnoreCase(name)) {
    		            Object value = option.getValue();
    					// Only a String[] value is accepted. A plain comma-separated string is
    					// skipped here, so it must be converted first, e.g. with convertNewValue.
    					if(!(value instanceof String[])) continue;
    		            if(r instanceof ColumnsTokenReader) ((ColumnsTokenReader) r).setColumns( (String[]) value );
    		        }
    		        if(OPT_COLUMNS_SEPARATOR.equalsIgnoreCase(name)) {
    		            if(valueString.isEmpty()) continue;
    		        	// Values are stored escaped, so "\\t" becomes a real tab before reaching
    		        	// the reader.
    		        	String sep = unbackslashValues(valueString);
    		            if(r instanceof ColumnsTokenReader) ((ColumnsTokenReader) r).setColumnsSeparator( sep );
    		        } else if(OPT_READ_FIELDS.equalsIgnoreCase(name)) {
    		            if(valueString.isEmpty()) continue;
    		            if(r instanceof FieldsReader) {
    		                // either a short name of a predefined fields list, or an explicit list
    		                if(UITools.fieldsFormatShortNames.containsKey(valueString)) {
    		                    // A value found among UITools.fieldsFormatShortNames selects that
    		                    // predefined collection. Any other text goes unparsed to
    		                    // setReadFieldsList.
    		                    Collection<String> fields = UITools.fieldsFormatShortNames.get(valueString);
    		                    ((FieldsReader) r).setReadFields( fields );
    		                } else
    		                    ((FieldsReader) r).setReadFieldsList( valueString );
    		            }
    		        } else if(OPT_ONLY_BESTMSI.equalsIgnoreCase(name)) {
    		            boolean value = Boolean.valueOf(valueString);
    		            if(r instanceof MARSStAXReader) ((MARSStAXReader) r).setOnlyBestMSI( value );
    		    	} else if(OPT_TRIM.equalsIgnoreCase(name)) {
    		            boolean value = Boolean.valueOf(valueString);
    		            if(r instanceof StAXTextReader) ((StAXTextReader) r).setTrim( value );
    		        } else if(OPT_PACKET_ELEMENT.equalsIgnoreCase(name)) {
    		            if(r instanceof PackElmReader) ((PackElmReader) r).setPacketElement( valueString );
    		        } else if(OPT_PACKET_KEEP_ELEMENT.equalsIgnoreCase(name)) {
    		            boolean value = Boolean.valueOf(valueString);
    		            if(r instanceof PackElmReader) ((PackElmReader) r).setPacketKeepElement( value );
    		        } else if(OPT_READ_SENTENCES.equalsIgnoreCase(name)) {
    		        	boolean value = Boolean.valueOf(valueString);
    		            if(r instanceof LayersIO.SentencesReader) ((LayersIO.SentencesReader) r).setReadSentences( value );
    		        } else if(OPT_TIERSNAMES.equalsIgnoreCase(name)) {
    		        	if(valueString.isEmpty()) continue;
    		            // A Praat TextGrid reader gets a single tier name. It is checked before
    		            // the general TiersReader case, which receives the whole text as a list.
    		            if(r instanceof PraatTextgridReader) {// PRAAT
    		            	((PraatTextgridReader) r).setTierName( valueString );
    		            } else if(r instanceof TiersReader) {
    		          		((TiersReader) r).setTiersNamesList( valueString );
    		            }
		          	} else if(OPT_ENDUTTERANCETHRESHOLD.equalsIgnoreCase(name)) {
		        		if(valueString.isEmpty()) continue;
		        		try {
		        			// A value such as "1.5" gives 1.5. Unparsable text throws
		        			// NumberFormatException, and the option is then dropped.
		        			double value = Double.parseDouble(valueString);
		        			if(r instanceof PraatTextgridReader) {
		        				((PraatTextgridReader) r).setEndUtteranceThreshold( value );
		        			}
		    			} catch (NumberFormatException ex) {
		    				// invalid thresholds are ignored
		    			}
		        	}
        }
		// Returns the same instance that was passed in, configured in place, so calls can be
		// chained.
		return r;
	}


    /**
     * Configures an output {@link Writer} with {@link PUMapOptions}.
     * Options not applicable to the writer, or with invalid values, are ignored.
     * @see #configReader(Reader r, PUMapOptions options, TokenizerFactory tokfact)
     */
    protected static Writer configWriter(Writer w, PUMapOptions options) {
        
        // Same contract as configReader, except that null values are not skipped up front; each
        // option checks for null itself.
        if(options==null) return w;
        for(Map.Entry<String, Object> option : options.entrySet()) {
            String name = option.getKey();
            Object value = option.getValue();

            // A null or empty encoding is skipped. A name that makes the writer throw one of the
            // three charset exceptions is skipped too, and the loop continues with the next entry.
            if(OPT_ENCODING.equalsIgnoreCase(name)) {
    		      if(value == null || value.toString().isEmpty())
            	  continue;
    				// invalid charsets are ignored
    				if(w instanceof Writer.OutCharset)
    		        try {
    		            ((Writer.OutCharset) w).setOutCharset( value.toString() );
                } catch (IllegalCharsetNameException ex) {
                	continue;
                } catch (UnsupportedCharsetException ex) {
                	continue;
   	        	} catch (IllegalArgumentException ex) {
            	   continue;
            	}   
            }

    		        // Columns must be a String[]. A columns writer is set directly; two kinds of
    		        // writers that wrap a tokens formatter have the columns set on the per-token
    		        // formatter found inside it.
    		        if(OPT_COLUMNS.equalsIgnoreCase(name)) {
    		        	if(!(value instanceof String[])) continue;
    		        	//TOKEN WRITER
    		            if(w instanceof TokenFormatters.ColumnsTokenWriter) {
    		            	((TokenFormatters.ColumnsTokenWriter) w).setColumns( (String[]) value );
    		            } //TOKENS IN XML WRITER
    		            else if(w instanceof StAXTokensFormatter.StAXTokensFormatterWriter) {
        		        	// Walks from the writer to its tokens formatter and then to its
        		        	// per-token formatter. If any level has another type, the option is
        		        	// ignored without error.
        		        	TokensFormatter toksfmter = ((StAXTokensFormatter.StAXTokensFormatterWriter) w).getTokensFormatter();
        		        	if(toksfmter instanceof TokenFormatters.TokenInContext2TokensFormatter) {
        		        		TokenInContextFormatter tokfmter = ((TokenFormatters.TokenInContext2TokensFormatter) toksfmter).getTokenFormatter();
        		        		if(tokfmter instanceof TokenFormatters.ColumnsTokenFormatter) {
		            				((TokenFormatters.ColumnsTokenFormatter) tokfmter).setColumns( (String[]) value );
        		        		}
        		        	}
    		            }//TOKENSIO WRITER
    		            else if(w instanceof AbstractTokensWriter.TokensFormatWriter) {
        		        	TokensFormatter toksfmter = ((AbstractTokensWriter.TokensFormatWriter) w).getFormatter();
        		        	if(toksfmter instanceof TokenFormatters.Token2TokensFormatter) {
        		        		TokenInContextFormatter tokfmter = ((TokenFormatters.TokenInContext2TokensFormatter) toksfmter).getTokenFormatter();
        		        		if(tokfmter instanceof TokenFormatters.ColumnsTokenFormatter) {
		            				((TokenFormatters.ColumnsTokenFormatter) tokfmter).setColumns( (String[]) value );
        		        		}
        		        	}
    		            }
    		        }
    		        if(OPT_COLUMNS_SEPARATOR.equalsIgnoreCase(name)) {
    		            if(value == null || value.toString().isEmpty()) continue;
    		        	// Unescaped as in configReader, so "\\t" becomes a tab before the
    		        	// separator reaches any writer or formatter.
    		        	String sep = unbackslashValues(value.toString());
    		            if(w instanceof TokenFormatters.ColumnsTokenWriter) {
    		            	((TokenFormatters.ColumnsTokenWriter) w).setColumnsSeparator( sep );
    		            }
    		            else if(w instanceof StAXTokensFormatter.StAXTokensFormatterWriter) {
        		        	TokensFormatter toksfmter = ((StAXTokensFormatter.StAXTokensFormatterWriter) w).getTokensFormatter();
        		        	if(toksfmter instanceof TokenFormatters.Token2TokensFormatter) {
        		        		TokenInContextFormatter tokfmter = ((TokenFormatters.TokenInContext2TokensFormatter) toksfmter).getTokenFormatter();
        		        		if(tokfmter instanceof TokenFormatters.ColumnsTokenFormatter) {
        		        			((TokenFormatters.ColumnsTokenFormatter) tokfmter).setSeparator(sep);
        		        	}}
    		            }
    		            else if(w instanceof AbstractTokensWriter.TokensFormatWriter) {
        		        	TokensFormatter toksfmter = ((AbstractTokensWriter.TokensFormatWriter) w).getFormatter();
        		        	if(toksfmter instanceof TokenFormatters.Token2TokensFormatter) {
        		        		TokenInContextFormatter tokfmter = ((TokenFormatters.TokenInContext2TokensFormatter) toksfmter).getTokenFormatter();
        		        		if(tokfmter instanceof TokenFormatters.ColumnsTokenFormatter) {
        		        			((TokenFormatters.ColumnsTokenFormatter) tokfmter).setSeparator(sep);
        		        	}}
    		            }
    		        }
             	
    		        // The POS separator goes directly to a plain or StAX POS-tag writer. Otherwise
    		        // it goes to a POSTagFormatter nested in a tokens-format writer, again after
    		        // unescaping.
    		        if(OPT_POS_SEPARATOR.equalsIgnoreCase(name)) {
    		            if(value == null || value.toString().isEmpty()) continue;
    		        	String sep = unbackslashValues(value.toString());
    		            if(w instanceof TokenFormatters.POSTagWriter) {
    		            	((TokenFormatters.POSTagWriter) w).setPOSSeparator( sep );
    		            } else if(w instanceof TokenFormatters.StAXPOSTagWriter) {
    		            	((TokenFormatters.StAXPOSTagWriter) w).setPOSSeparator( sep );
    		            }
    		            else if(w instanceof AbstractTokensWriter.TokensFormatWriter) {
        		        	TokensFormatter toksfmter = ((AbstractTokensWriter.TokensFormatWriter) w).getFormatter();
        		        	if(toksfmter instanceof TokenFormatters.TokenInContext2TokensFormatter){
        		        		TokenInContextFormatter tokfmter = ((TokenFormatters.TokenInContext2TokensFormatter) toksfmter).getTokenFormatter();
        		        		if(tokfmter instanceof TokenFormatters.POSTagFormatter) {
	            				((TokenFormatters.POSTagFormatter) tokfmter).setPOSSeparator( sep );
        		        	}}
    		            }
    		        }
    		        // The value may be a Boolean or text. Text is parsed after trimming and null
    		        // counts as false; the entry is then overwritten with the resulting Boolean,
    		        // so later reads find a Boolean. Replacing a value through Map.Entry.setValue
    		        // while iterating does not disturb the loop.
    		        if(OPT_PRAAT_OUTPUTORIGINALTIERS.equalsIgnoreCase(name)) {
    		        	boolean outputOriginalTiers;
    		        	if( value instanceof Boolean ) {
    		        		outputOriginalTiers = (boolean) value;
    		        	} else {
    		        		outputOriginalTiers = value == null ? false : Boolean.parseBoolean(value.toString().trim());
			        	// store the parsed value back in the options
			        	option.setValue(outputOriginalTiers);
		        	}
		        	// Applied only to Praat writers, though the value is normalised in the map for
		        	// every writer type.
		        	if(w instanceof PraatTextgridWriter) ((PraatTextgridWriter) w).setOutputOriginalTiers( outputOriginalTiers );
    		        }
    		        
    		        if(OPT_XML_NSPREFIX.equalsIgnoreCase(name)) {
    		            // The four XML options apply only to StAXTokensWriter instances; a null
    		            // value or any other writer skips the entry. Namespace prefix and URI are
    		            // passed verbatim, while newline and indent are unescaped first.
    		            if(value == null || !(w instanceof StAXTokensWriter)) continue;
    		            ((StAXWriter) w).setNamespacePrefix( value.toString() );
    		        }
    		        if(OPT_XML_NSURI.equalsIgnoreCase(name)) {
    		            if(value == null || !(w instanceof StAXTokensWriter)) continue;
    		            ((StAXWriter) w).setNamespaceUri( value.toString() );
    		        }
    		        if(OPT_XML_NEWLINE.equalsIgnoreCase(name)) {
    		            if(value == null || !(w instanceof StAXTokensWriter)) continue;
    		            ((StAXWriter) w).setNewline( unbackslashValues(value.toString()) );
    		        }
    		        // An indent suggestion such as TAB arrives as a real tab, while "    " stays
    		        // four spaces.
    		        if(OPT_XML_INDENT.equalsIgnoreCase(name)) {
    		            if(value == null || !(w instanceof StAXTokensWriter)) continue;
    		            ((StAXWriter) w).setIndent( unbackslashValues(value.toString()) );
    		        }
    	}
		// Returns the passed writer itself, configured in place.
		return w;
	}


    /**
     * Lets a caller of configReader supply tokenizers by name. It replaces the
     * UITools.createTokenizer lookup used when no factory is given.
     */
    public interface TokenizerFactory {

        Tokenizer getTokenizer(String tokenizerName);
    
    }

}
