/*
 * String constants for a document format: names grouped by prefix as elements, attributes and
 * attribute values, plus four lexicon file names; the class holds no logic and is read only
 * through its static fields.
 */
package format;

public class Constantes
{
    public static final String ELEMENT_DOCUMENT="document";
    public final static String ELEMENT_GENERAL_INFORMATION="general_information";
    public final static String ELEMENT_SAMPLE="sample";
    public final static String ELEMENT_TOKEN="token";
    public final static String ELEMENT_PROPOSITION="proposition";
    public final static String ELEMENT_SOLUTION="solution";
    public final static String ELEMENT_INFOS_TOKENIZER="tokenizer";
    public final static String ELEMENT_INFOS_LEXIQUE="lexicon";
    public final static String ELEMENT_INFOS_TAGGER="tagger";
    public final static String ELEMENT_INFOS_ANALYZER="parser";
    public final static String ELEMENT_ENONCE="utterance";
    public final static String ELEMENT_SYNTAGME="phrase";

    public final static String ATTRIBUT_DOCUMENT_FORMAT="format";
    /**
     * Paired with ATTRIBUT_DOCUMENT_FORMAT; it is the one value given here for the document's
     * format attribute.
     */
    public final static String VALUE_ATTRIBUT_DOCUMENT_FORMAT="MARS_1.0";
    public final static String ATTRIBUT_SAMPLE_FICHIER="filename";
    public final static String ATTRIBUT_TOKEN_POSITION="position";
    public final static String ATTRIBUT_TOKEN_FORM="form";
    public final static String ATTRIBUT_TOKEN_TYPE="regex_type";
    public final static String ATTRIBUT_TOKEN_SOURCE="source";
    public final static String VALUE_ATTRIBUT_TOKEN_SOURCE_MAIN="main_lexicon";
    public final static String VALUE_ATTRIBUT_TOKEN_SOURCE_AD_HOC="ad-hoc_lexicon";
    public final static String VALUE_ATTRIBUT_TOKEN_SOURCE_ELISION="elision_lexicon";
    public final static String VALUE_ATTRIBUT_TOKEN_SOURCE_LOCUTION="locution_lexicon";
    public final static String VALUE_ATTRIBUT_TOKEN_SOURCE_REGEX="regex_definition";
    public final static String VALUE_ATTRIBUT_TOKEN_SOURCE_UNKNOWN="unknown";
    public final static String ATTRIBUT_CMS="msc";
    public final static String ATTRIBUT_FREQUENCE="frequency";
    /**
     * ATTRIBUT_SOLUTION_TYPE and ATTRIBUT_SYNTAGME_TYPE both hold "type", so code reading
     * attributes cannot tell them apart by name alone, only by the element that carries them.
     */
    public final static String ATTRIBUT_SOLUTION_TYPE="type";
    public final static String ATTRIBUT_INFOS_TOKENIZER_DEFINITION_TOKENS="definition_tokens";
    public final static String ATTRIBUT_INFOS_TAGGER_DEFINITION_CATEGORIES="definition_categories";
    public final static String ATTRIBUT_INFOS_TAGGER_PATTERNS_MODEL="patterns_model";
    public final static String ATTRIBUT_INFOS_ANALYSER_NAME="name";
    /**
     * The four lexicon attribute names reuse the token source values, so for each lexicon the
     * attribute name and the token source value stay the same string; editing a
     * VALUE_ATTRIBUT_TOKEN_SOURCE_* constant renames the matching lexicon attribute too.
     */
    public final static String ATTRIBUT_INFOS_LEXICON_MAIN=VALUE_ATTRIBUT_TOKEN_SOURCE_MAIN;
    public final static String ATTRIBUT_INFOS_LEXICON_AD_HOC=VALUE_ATTRIBUT_TOKEN_SOURCE_AD_HOC;
    public final static String ATTRIBUT_INFOS_LEXICON_ELISION=VALUE_ATTRIBUT_TOKEN_SOURCE_ELISION;
    public final static String ATTRIBUT_INFOS_LEXICON_LOCUTION=VALUE_ATTRIBUT_TOKEN_SOURCE_LOCUTION;
    public final static String ATTRIBUT_SYNTAGME_TYPE="type";

    /**
     * Unlike the constants above, the NAME_LEXICON_* fields are not final, so any code may
     * reassign them at run time and every later reader of the static field sees the new file name.
     */
    public static String NAME_LEXICON_MAIN="DicoLPL_2008_01_27.txt";
    public static String NAME_LEXICON_AD_HOC="ad-hoc.txt";
    public static String NAME_LEXICON_ELISION="elisions.txt";
    public static String NAME_LEXICON_LOCUTION="lpl_compound_words_02122009.txt";
}//class Constantes
