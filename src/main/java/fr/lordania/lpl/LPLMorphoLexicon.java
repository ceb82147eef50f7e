package fr.lordania.lpl;

import fr.lordania.lexicon.ColumnsLexiconReader;
import fr.lordania.lexicon.MorphoLexicon;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.Tokens;
import fr.lordania.tools.UniqDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import lpl.tal.morphosyntax.FormToMorphosyntaxProjection;
import lpl.tal.morphosyntax.MorphosyntacticLexicon;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.TokensDefinition;
import lpl.util.character.FrenchCharacter;

public class LPLMorphoLexicon extends MorphoLexicon<Character, LPLLexiconInfos> {

    /**
     * The casts to LPLLexiconInfos elsewhere in this class depend on this field holding an
     * LPLLexiconInfos.
     */
    public final MorphoLexicon.InfoManager<LPLLexiconInfos, LPLLexiconInfos> infoManager = new LPLLexiconInfos();

    final boolean withLemma = true;

    public static final boolean LOAD_CLASSWITHMSC_REGEX = true;

    public LPLMorphoLexicon() {
        super(new MorphoLexicon.Node<Character, LPLLexiconInfos>());
        // Root children are kept in a TreeMap, so they are ordered by character.
        lexiconRoot.children = new TreeMap<Character, Node<Character, LPLLexiconInfos>>();
    } // constructor LPLMorphoLexicon

    public void setStringUniqDictionary(UniqDictionary<String> uniqDictionary) {
        ((LPLLexiconInfos) infoManager).stringUniqDictionary = uniqDictionary;
    } // method setStringUniqDictionary

    /**
     * Regular expressions that associate tokens with no syntactic class to a syntactic class.
     * If a token is not in the lexicon but has a syntactic class in the array, the class is used
     * to infer its syntactic properties.
     */
    protected Map<Pattern, String> regex2ClassId = null;

    /**
     * Definition of the different tokens classes used during the morphosyntactic analysis
     */
    protected TokensDefinition toksdef;

    /**
     * Class id:s of tokens that are ignored during the morphosyntactic analysis
     */
    protected Set<String> ignoredTokensClass;

    /**
     * Information associated with part of the tokens that can be described as classes
     */
    protected Map<String, LPLLexiconInfos> tokensClassInfos;


    /**
     * Negative values mark tokens with no description index. -1 is treated as unknown, and the
     * others are set by the context search to record how the form was resolved.
     */
    public static final int INTERCLASS_TOKEN_INDEX = -1;
    public static final int IN_THE_LEXICON_TOKEN_INDEX = -4;
    public static final int PROPER_NOUN_TOKEN_INDEX = -3;
    public static final int NOT_IN_THE_LEXICON_TOKEN_INDEX = -2;

    /**
     * Values returned by getStatus.
     */
    public static final int SEARCH_A_FORM = 1;
    public static final int SEARCH_A_TOKEN_CLASS = 2;
    public static final int IGNORE = 0;

    public static final String PROPER_NOUN = "proper_noun";
    public static final String NOT_IN_THE_LEXICON = "not_in_the_lexicon";
    public static final String IN_THE_LEXICON = "lexicon";

    /**
     * Reads a morphosyntactic lexicon from a file and adds its entries.
     *
     * @param directory        Directory containing the lexicon
     * @param filename         Name of the lexicon file
     * @param frequency_factor Frequency factor of the lexicon
     * @param encoding         Charset used
     */
    public void addLexicon(File directory, String filename, int frequency_factor, boolean verbose, String encoding) {
        try {
            // A missing file is printed and the lexicon is left unchanged.
            InputStream input = new FileInputStream(new File(directory, filename));
            addLexicon(input, frequency_factor, verbose, encoding);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    } // method addLexicon

    /**
     * The reader is configured before init and closed after its entries are added. A failure to
     * close is printed, not thrown.
     */
    public void addLexicon(InputStream input, int frequency_factor, boolean verbose, String encoding) {
        LPLColumnsLexicon lexReader = new LPLColumnsLexicon();
        lexReader.frequency_factor = frequency_factor;
        lexReader.withLemma = withLemma;
        lexReader.setInCharset(encoding);
        lexReader.init(input);
        addLexicon(lexReader, infoManager);
        try {
            lexReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // method addLexicon


    /**
     * Defines the tokens classes for this morphosyntactic lexicon
     *
     * @param toksdef Definition of the different tokens classes used during the morphosyntactic analysis
     */
    public void setTokensDefinition(TokensDefinition toksdef) {
        this.toksdef = toksdef;
    } // method setTokensDefinition

    /**
     * Associates token syntactic classes with information in the case
     * where they are stored as information in the morphosyntactic lexicon
     *
     * @param tokensDefinitionFile File describing there is for each token which information are
     *                             associated to it, in terms of syntactic or semantic characteristics
     */
    public void loadTokenClassInformation(File tokensDefinitionFile) {
        // Replaces any definition set earlier with setTokensDefinition.
        toksdef = new TokensDefinition();
        toksdef.loadXmlDefinition(tokensDefinitionFile.getParentFile(), tokensDefinitionFile.getName());
        loadTokenClassInformation();
    } // method loadTokenClassInformation

    /**
     * Associates token syntactic classes with information in the case
     * where they are stored as information in the morphosyntactic lexicon
     */
    public void loadTokenClassInformation() {
        // A fresh set is passed to buildTokenClassInformation, so classes ignored under an earlier
        // definition do not carry over.
        ignoredTokensClass = new HashSet<>();
        Map<String, MorphosyntacticPropositionList> classPropositions = FormToMorphosyntaxProjection.buildTokenClassInformation(toksdef, ignoredTokensClass);

        if (regex2ClassId != null && tokensClassInfos != null)
            regex2ClassId.values().removeAll(tokensClassInfos.keySet());
        tokensClassInfos = new HashMap<>(classPropositions.size());
        for (Map.Entry<String, MorphosyntacticPropositionList> classProp : classPropositions.entrySet())
            tokensClassInfos.put(classProp.getKey(), ((LPLLexiconInfos) infoManager).newInfo(classProp.getValue()));

        // Class regexes are added only when some class has information. A regex that is null or
        // empty is skipped, and one with an empty class id removes its entry.
        if (!classPropositions.isEmpty()) {
            Map<String, String> classIdRegex = toksdef.buildTokenClassRegex(classPropositions.keySet());
            for (Map.Entry<String, String> c2r : classIdRegex.entrySet())
                addRegex2ClassId(c2r.getValue(), c2r.getKey());
        }
    } // method loadTokenClassInformation

    /**
     * Returns the morphosyntactic information associated with the specified token syntactic type
     *
     * @param classId Token syntactic with which information are asked
     * @return The Morphosyntactic data associated with this token, or null if there is no information
     */
    public LPLLexiconInfos searchTokenClassInLexicon(String classId) {
        // Requires loadTokenClassInformation to have run. tokensClassInfos is null before that.
        return tokensClassInfos.get(classId);
    }

    /**
     * Requires toksdef. The description list is built on first use.
     */
    public int getStatus(int tokdescidx) {
        if (toksdef.getTokenDescriptionList() == null)
            toksdef.buildTokenDescriptionList();
        return getStatus(toksdef.getTokenDescription(tokdescidx).getId());
    }

    /**
     * @param tokenClassId Token class
     * @return SEARCH_A_FORM if the token should be searched in the morphosyntactic lexicon
     * SEARCH_A_TOKEN_CLASS if the token is associated with a class
     * IGNORE if the token should be ignored (for example, spaces)
     */
    public int getStatus(String tokenClassId) {
        // An ignored class takes precedence over a class with information. Anything unknown,
        // including when loadTokenClassInformation never ran, falls back to SEARCH_A_FORM.
        if (ignoredTokensClass != null && ignoredTokensClass.contains(tokenClassId))
            return IGNORE;
        if (tokensClassInfos != null && tokensClassInfos.containsKey(tokenClassId))
            return SEARCH_A_TOKEN_CLASS;
        return SEARCH_A_FORM;
    }

    public int getStatus(Token token) {
        String classId = getClassId(token);
        return classId == null ? SEARCH_A_FORM : getStatus(classId);
    }

    /**
     * A class id already on the token wins over the regexes. When the map is the HashMap created
     * in this class, iteration order does not follow insertion, so with overlapping patterns the
     * chosen class is not fixed by the order they were added.
     */
    public String getClassId(Token token) {
        Token.ClassIdentified cid_token = token instanceof Token.ClassIdentified ? (Token.ClassIdentified) token : null;

        if (cid_token != null && cid_token.hasClassId())
            return cid_token.getClassId();

        String classId = null;
        if (regex2ClassId != null) {
            String form = token.string();
            for (Map.Entry<Pattern, String> r2c : regex2ClassId.entrySet()) {
                if (r2c.getKey().matcher(form).matches()) {
                    classId = r2c.getValue();
                    break; // only the first regex matching is kept
                } // if token match the regular expression
            } // for each regular expression
        } // if there is regular expression to associate to tokens

        // Storing the found id on the token lets later calls return it without scanning the
        // regexes again.
        if (classId != null && cid_token != null)
            cid_token.setClassId(classId);

        return classId;
    }

    public Map<Pattern, String> getRegex2ClassId() {
        return regex2ClassId;
    } // method getRegex2ClassId

    public void setRegex2ClassId(Map<Pattern, String> regex2ClassId) {
        this.regex2ClassId = regex2ClassId;
    } // method setRegex2ClassId

    /**
     * Pattern keys compare by identity. Removal and replacement only affect an entry whose key is
     * the same Pattern object. A null or empty classId removes instead of adding.
     */
    public void addRegex2ClassId(Pattern regex, String classId) {
        if (regex == null) return;
        if (regex2ClassId == null)
            regex2ClassId = new HashMap<>();
        if (classId == null || classId.isEmpty()) {
            regex2ClassId.remove(regex);
        } else {
            regex2ClassId.put(regex, classId);
        }
    } // method addRegex2ClassId

    public void addRegex2ClassId(String regex, String classId) {
        if (regex == null || regex.isEmpty()) return;
        // Each call compiles a new Pattern, so calling this twice with the same regex text adds
        // two entries.
        addRegex2ClassId(Pattern.compile(regex), classId);
    } // method addRegex2ClassId

    /**
     * Entries from the given map overwrite entries with the same Pattern key. A null argument only
     * makes sure the map exists.
     */
    public void addRegex2ClassId(Map<Pattern, String> regex2ClassId) {
        if (this.regex2ClassId == null) this.regex2ClassId = new HashMap<>();
        if (regex2ClassId != null) this.regex2ClassId.putAll(regex2ClassId);
    } // method addRegex2ClassId


// query

    /**
     * @param token Token and morphosyntactic data to set
     * @return Token information
     */
    public TokenRealization associateMSObservation(TokenRealization token) {
        int token_status;
        int tokdescidx = token.getTokenDescriptionIndex();
        // Every negative index ends in a form search, whatever data the token has. This includes
        // the codes set by the context search.
        if (tokdescidx == -1)
            token_status = SEARCH_A_FORM; // unknown
        else if (tokdescidx < 0) {
            // specific status according to tokdescidx
            if (token.getData() == null)
                token_status = SEARCH_A_FORM; // search a form
            else
                token_status = SEARCH_A_FORM; // interclass or lexicon
        } else
            token_status = getStatus(tokdescidx);

        if (token_status == IGNORE)
            token.setData(null);
        else if (token_status == SEARCH_A_FORM) {
            // No case or diacritic fallback here. When the form is absent, the token data is left
            // as it was.
            LPLLexiconInfos lplInfos = searchFormWithNoTransform(token.getValue());
            if (lplInfos != null)
                token.setData(lplInfos.propositions);
        } else if (token_status == SEARCH_A_TOKEN_CLASS) {
            LPLLexiconInfos lplInfos = searchTokenClassInLexicon(token.getId(toksdef));
            if (lplInfos != null) token.setData(lplInfos.propositions);
        }

        return token;
    } // method associateMSObservation

    /**
     * The token is always converted and returned, even when nothing was found or the token is
     * ignored.
     */
    public Token.Morphosyntaxed associateMorphosyntax(Token token) {
        int token_status = getStatus(token);

        LPLLexiconInfos lplInfos;
        switch (token_status) {
            case IGNORE:
                lplInfos = null;
                break;
            case SEARCH_A_TOKEN_CLASS:
                lplInfos = searchTokenClassInLexicon(getClassId(token));
                break;
            default:
                lplInfos = searchFormWithNoTransform(token.string());
                break;
        } // switch token_status

        Token.Morphosyntaxed mtoken = Tokens.toMorphosyntaxed(token);
        if (lplInfos != null) {
            LPLMorphosyntaxer.addMorphosyntacticPropositionList(mtoken, lplInfos.propositions);
            mtoken = addLemmaInfos(mtoken, lplInfos);
        } // if a morphosyntactic has been found

        return mtoken;
    } // method associateMorphosyntax

    /**
     * Without a lemma the token is returned unchanged. Morphosyntax lemmas are added only when a
     * lemma exists. The result may be a new token object.
     */
    protected final static Token.Morphosyntaxed addLemmaInfos(Token.Morphosyntaxed mtoken, LPLLexiconInfos lplInfos) {
        if (lplInfos.lemma == null)
            return mtoken;

        Token token = TokenFormatters.addLemma((Token) mtoken, lplInfos.lemma);
        if (lplInfos.mscLemma != null)
            TokenFormatters.addMorphosyntaxLemmas(token, lplInfos.mscLemma);

        return (Token.Morphosyntaxed) token;
    } // method addLemmaInfos

    /**
     * Lookup cascade for one token of the list. First comes an exact or sentence-start lookup.
     * Next, an all-uppercase form is looked up lowercased, and a capitalised form with its first
     * letter lowered. Any other form is looked up with other diacritics. Each fallback hit is
     * merged with the proper-noun or not-in-lexicon class info. A miss falls back to that class
     * info alone. The negative token index records which case applied.
     */
    public Vector<TokenRealization> associateMSInformationUsingContextInformation(Vector<TokenRealization> list_of_tokens, int token_index) {

        TokenRealization current_token = list_of_tokens.get(token_index);
        int token_status = -1;

        int tokdescidx = current_token.getTokenDescriptionIndex();
        if (tokdescidx == -1)
            token_status = SEARCH_A_FORM; // unknown
        else if (tokdescidx < 0) {
            // specific status according to tokdescidx
            if (current_token.getData() == null)
                token_status = SEARCH_A_FORM; // search a form
            else
                token_status = SEARCH_A_FORM; // interclass or lexicon
        } else
            token_status = getStatus(tokdescidx);


        if (token_status == IGNORE) {
            list_of_tokens.get(token_index).setData(null);
        } else if (token_status == SEARCH_A_FORM) {

            LPLLexiconInfos current_observation = null;

            if (probabilityToStartTheSentence(list_of_tokens, token_index) == 1.0f) {
                current_observation = searchFormWithLowerCaseFirstLetterTransform(current_token.getValue());
            } else {
                current_observation = searchFormWithNoTransform(current_token.getValue());
            }

            if (current_observation == null) { // not in the lexicon
                if (FrenchCharacter.isUpperCase(current_token.getValue())) { // uppercase
                    current_observation = searchFormWithLowerCaseTransform(current_token.getValue());
                    if (current_observation != null) { // token found in lowercase
                        // The merge is applied to a copy, not to the info held by the lexicon
                        // node, so later lookups of that form see the unmerged entry.
                        current_observation = infoManager.mergeInfo(current_observation.copy(), searchTokenClassInLexicon(PROPER_NOUN));
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);
                    } else { // not in the lexicon even in lowercase
                        current_observation = searchTokenClassInLexicon(PROPER_NOUN);
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(PROPER_NOUN_TOKEN_INDEX);
                    }
                } else { // not entirely uppercase
                    if (FrenchCharacter.isFirstCharacterUpperCase(current_token.getValue())) {
                        // transform to lower case and find is this form is in the lexicon
                        current_observation = searchFormWithLowerCaseFirstLetterTransform(current_token.getValue());
                        if (current_observation != null) { // token found in lowercase
                            current_observation = infoManager.mergeInfo(current_observation.copy(), searchTokenClassInLexicon(PROPER_NOUN));
                            list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);
                        } else { // not in the lexicon even in lowercase
                            current_observation = searchTokenClassInLexicon(PROPER_NOUN);
                            list_of_tokens.get(token_index).setTokenDescriptionIndex(PROPER_NOUN_TOKEN_INDEX);
                        }
                    } else {
                        // transform removing the diacritics and find if the new form is in the lexicon
                        current_observation = searchFormWithDiacriticsTransform(current_token.getValue());
                        if (current_observation != null) { // token found with other diacritics
                            current_observation = infoManager.mergeInfo(current_observation.copy(), searchTokenClassInLexicon(NOT_IN_THE_LEXICON));
                            list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);
                        } else { // not in the lexicon
                            current_observation = searchTokenClassInLexicon(NOT_IN_THE_LEXICON);
                            list_of_tokens.get(token_index).setTokenDescriptionIndex(NOT_IN_THE_LEXICON_TOKEN_INDEX);
                        }
                    }
                }
            } else { // if current_observation != null
                list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);
            }

            // When nothing is found, the token keeps whatever data it already had.
            if (current_observation == null || current_observation.propositions == null)
                ;// nothing to set
            else
                list_of_tokens.get(token_index).setData(current_observation.propositions);

        } else if (token_status == SEARCH_A_TOKEN_CLASS) {
            LPLLexiconInfos current_observation = searchTokenClassInLexicon(current_token.getId(toksdef));

            if (current_observation == null || current_observation.propositions == null)
                ;// nothing to set
            else
                list_of_tokens.get(token_index).setData(current_observation.propositions);
        } // if current_token has morphosyntactic data associated

        return list_of_tokens;

    } // method associateMSInformationUsingContextInformation

    /**
     * The class ids written below use the same strings as IN_THE_LEXICON, PROPER_NOUN and
     * NOT_IN_THE_LEXICON. They are stored on the token, so later calls to getStatus, getClassId
     * and the sentence-start check on following tokens read them. A token marked "lexicon" stops
     * the backward scan with 0.
     */
    public List<Token> associateMorphosyntaxUsingContextInformation(List<Token> list_of_tokens, int token_index) {

        Token token = list_of_tokens.get(token_index);
        int token_status = getStatus(token);

        LPLLexiconInfos lplInfos;
        switch (token_status) {
            case IGNORE:
                lplInfos = null;
                break;
            case SEARCH_A_TOKEN_CLASS:
                lplInfos = searchTokenClassInLexicon(getClassId(token));
                break;
            default: {
                if (probabilityToStartTheSentence(list_of_tokens, token_index) == 1.0f)
                    lplInfos = searchFormWithLowerCaseFirstLetterTransform(token.string());
                else
                    lplInfos = searchFormWithNoTransform(token.string());

                Token.ClassIdentified cid_token = token instanceof Token.ClassIdentified ? (Token.ClassIdentified) token : null;

                if (lplInfos == null) {
                    if (FrenchCharacter.isUpperCase(token.string())) {
                        lplInfos = searchFormWithLowerCaseTransform(token.string());
                        if (lplInfos != null) {
                            lplInfos = infoManager.mergeInfo(lplInfos.copy(), searchTokenClassInLexicon(PROPER_NOUN));
                            if (cid_token != null) cid_token.setClassId("lexicon");
                        } else {
                            lplInfos = searchTokenClassInLexicon(PROPER_NOUN);
                            if (cid_token != null) cid_token.setClassId("proper_noun");
                        }
                    } else {
                        if (FrenchCharacter.isFirstCharacterUpperCase(token.string())) {
                            lplInfos = searchFormWithLowerCaseFirstLetterTransform(token.string());
                            if (lplInfos != null) {
                                lplInfos = infoManager.mergeInfo(lplInfos.copy(), searchTokenClassInLexicon(PROPER_NOUN));
                                if (cid_token != null) cid_token.setClassId("lexicon");
                            } else {
                                lplInfos = searchTokenClassInLexicon(PROPER_NOUN);
                                if (cid_token != null) cid_token.setClassId("proper_noun");
                            }
                        } else {
                            lplInfos = searchFormWithDiacriticsTransform(token.string());
                            if (lplInfos != null) {
                                lplInfos = infoManager.mergeInfo(lplInfos.copy(), searchTokenClassInLexicon(NOT_IN_THE_LEXICON));
                                if (cid_token != null) cid_token.setClassId("lexicon");
                            } else {
                                lplInfos = searchTokenClassInLexicon(NOT_IN_THE_LEXICON);
                                if (cid_token != null) cid_token.setClassId("not_in_the_lexicon");
                            }
                        }
                    }
                } else { // found in the lexicon
                    if (cid_token != null) cid_token.setClassId("lexicon");
                }
                break;
            } // case SEARCH_A_FORM
        } // switch token_status

        // Unlike associateMorphosyntax, the token is converted only when information was found.
        // The list slot is replaced only when conversion or lemma addition produced a new object.
        if (lplInfos != null) {
            Token.Morphosyntaxed mtoken = Tokens.toMorphosyntaxed(token);
            LPLMorphosyntaxer.addMorphosyntacticPropositionList(mtoken, lplInfos.propositions);
            mtoken = addLemmaInfos(mtoken, lplInfos);

            if (mtoken != token)
                list_of_tokens.set(token_index, (Token) mtoken);
        } // if a morphosyntactic has been found

        return list_of_tokens;
    } // method associateMorphosyntaxUsingContextInformation

    /**
     * Returns only 0 or 1, and callers test for exactly 1.0f. It scans back from the token before
     * token_index. Strong or dots punctuation gives 1. Any other class whose id starts with
     * "punctuation" is skipped, as are ignored tokens. Any other token, including one given a
     * negative index by a lookup, gives 0. For example, with tokens "fin", ".", " ", "Le" and
     * index 3, the space is skipped, and if "." has class punctuation_strong the result is 1.
     */
    protected float probabilityToStartTheSentence(Vector<TokenRealization> list_of_tokens, int token_index) {
        if (token_index == 0)
            return 1f;

        for (int i = token_index - 1; i >= 0; i--) {
            TokenRealization previous_token = list_of_tokens.get(i);

            if (previous_token.getId(toksdef).startsWith("punctuation")) {
                if (previous_token.getId(toksdef).equals("punctuation_strong") || previous_token.getId(toksdef).equals("punctuation_dots"))
                    return 1f;
            } else if (previous_token.getTokenDescriptionIndex() < 0 || getStatus(previous_token.getTokenDescriptionIndex()) != IGNORE)
                return 0f;
        }

        // Reaching the list start without a decision gives 0, although index 0 itself gives 1.
        return 0f;
    } // method probabilityToStartTheSentence

    //  * Class id:s of tokens used to separate the end of a sentence and the begining of another
    //  * (e.g. "." is a separator but a space is not)
    protected final static Collection<String> endOfSentencePuntClassId = new HashSet<>();
    //  * Regular expressions of end-of-sentence punctuation and of tokens that are ignored (e.g. spaces)
    // Remark: such regular expressions must recognize exactly the set of tokens
    //         (e.g. "\\s") without any other token (e.g. "\\s+")
    protected final static Pattern endOfSentencePunctRegex, ignoreRegex;

    static {
        endOfSentencePuntClassId.add("punctuation_strong");
        endOfSentencePuntClassId.add("punctuation_dots");

        // The whole token must match. For example, " ?! " matches as end of sentence. ignoreRegex
        // matches whitespace-only text, including the empty string.
        endOfSentencePunctRegex = Pattern.compile("\\s*[.?!]+\\s*");
        ignoreRegex = Pattern.compile("\\s*");
    }

    /**
     * Tokens that carry a class are judged only by class id. Others are judged by their text.
     * Unlike the Vector version, punctuation that is neither strong nor dots returns 0 here
     * instead of being skipped.
     */
    public float probabilityToStartTheSentence(List<Token> list_of_tokens, int token_index) {
        if (token_index == 0)
            return 1f;

        for (int i = token_index - 1; i >= 0; i--) {
            Token previous_token = list_of_tokens.get(i);

            if (previous_token instanceof Token.ClassIdentified) {
                // A ClassIdentified token without a class id yields null here. getStatus(null) is
                // SEARCH_A_FORM, so such a token returns 0 even when its text is ".".
                String previous_classId = ((Token.ClassIdentified) previous_token).getClassId();
                if (endOfSentencePuntClassId != null && endOfSentencePuntClassId.contains(previous_classId))
                    return 1f;
                if (getStatus(previous_classId) != IGNORE)
                    return 0f;
            } // if previous token is described as a class
            else if (endOfSentencePunctRegex.matcher(previous_token.string()).matches())
                return 1f;
            else if (!ignoreRegex.matcher(previous_token.string()).matches())
                return 0f;
        }

        return 0f;
    } // method probabilityToStartTheSentence

    public final static boolean USE_TRANSFORMER = true;

    /**
     * A lowercase character gives no alternatives. Any other character gives its lowercase
     * followed by the allowed diacritic variants of that lowercase, so the array has 1 + n
     * entries. Digits and punctuation are not lowercase, so they get themselves as first
     * alternative.
     */
    public static Transformer<Character> LPL_FrenchCharacter_lowerCase = new Transformer<Character>() {
        protected Character[] EMPTY = new Character[0];

        @Override
        public Character[] transform(Character c) {
            if (Character.isLowerCase(c))
                return EMPTY;

            Character lc = Character.toLowerCase(c);

            char[] diacritics = FrenchCharacter.getAllowedDiacritics(lc);
            int nDiacritics = diacritics == null ? 0 : diacritics.length;
            Character[] transform = new Character[1 + nDiacritics];

            transform[0] = lc;
            for (int i = 0; i < nDiacritics; ++i)
                transform[i + 1] = diacritics[i];

            return transform;
        } // method transform
    };
    /**
     * Variants are looked up on the lowercase of the character, whatever its case. The character
     * itself is not among the results. Characters with no variants give an empty array.
     */
    public static Transformer<Character> LPL_FrenchCharacter_diacritics
            = new Transformer<Character>() {
        protected Character[] EMPTY = new Character[0];

        @Override
        public Character[] transform(Character c) {
            Character lc = Character.toLowerCase(c);

            char[] diacritics = FrenchCharacter.getAllowedDiacritics(lc);
            if (diacritics == null || diacritics.length == 0)
                return EMPTY;

            Character[] transform = new Character[diacritics.length];
            for (int i = 0; i < diacritics.length; ++i)
                transform[i] = diacritics[i];

            return transform;
        } // method transform
    };

    public LPLLexiconInfos searchFormWithNoTransform(String form) {
        // All four search methods apply replaceSpecialCharacters first, so they look up the same
        // normalised form.
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);
        Node<Character, LPLLexiconInfos> formNode = search(ColumnsLexiconReader.toCharArray(current_form), lexiconRoot);
        return formNode == null ? null : formNode.info;
    } // method searchFormWithNoTransform

    public LPLLexiconInfos searchFormWithLowerCaseFirstLetterTransform(String form) {
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);
        Vector<LPLLexiconInfos> list_of_current_data_node = new Vector<>();
        // Nodes without info are skipped, as is a null result.
        Set<Node<Character, LPLLexiconInfos>> nodes = searchWithTransform(ColumnsLexiconReader.toCharArray(current_form), lexiconRoot, LPL_FrenchCharacter_lowerCase, null, false);
        if (nodes != null) {
            for (Node<Character, LPLLexiconInfos> formNode : nodes) {
                if (formNode != null && formNode.info != null)
                    list_of_current_data_node.add(formNode.info);
            }
        }
        // A single hit is returned as the info held by the lexicon node, not a copy. Several hits
        // are merged into a copy of the first.
        if (list_of_current_data_node.size() == 0)
            return null;
        else if (list_of_current_data_node.size() == 1)
            return list_of_current_data_node.get(0);

        // several data_node. Merge them
        LPLLexiconInfos current_data_node = list_of_current_data_node.get(0).copy();
        for (int i = 1; i < list_of_current_data_node.size(); i++)
            current_data_node = infoManager.mergeInfo(current_data_node, list_of_current_data_node.get(i));

        return current_data_node;
    } // method searchFormWithLowerCaseFirstLetterTransform

    public LPLLexiconInfos searchFormWithLowerCaseTransform(String form) {
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);

        Vector<LPLLexiconInfos> list_of_current_data_node = new Vector<LPLLexiconInfos>();

        // The lowercase transformer is passed in both transformer slots. The first-letter search
        // passes null for the second.
        Set<Node<Character, LPLLexiconInfos>> nodes = searchWithTransform(ColumnsLexiconReader.toCharArray(current_form), lexiconRoot, LPL_FrenchCharacter_lowerCase, LPL_FrenchCharacter_lowerCase, false);
        if (nodes != null) {
            for (Node<Character, LPLLexiconInfos> formNode : nodes)
                if (formNode != null && formNode.info != null)
                    list_of_current_data_node.add(formNode.info);
        } // if data found in the lexicon

        if (list_of_current_data_node.size() == 0) // not in the lexicon
            return null;

        if (list_of_current_data_node.size() == 1) // unique case
            return list_of_current_data_node.get(0);

        // several data_node. Merge them
        LPLLexiconInfos current_data_node = list_of_current_data_node.get(0).copy();
        for (int i = 1; i < list_of_current_data_node.size(); i++)
            current_data_node = infoManager.mergeInfo(current_data_node, list_of_current_data_node.get(i));
        return current_data_node;
    } // method searchFormWithLowerCaseTransform

    public LPLLexiconInfos searchFormWithDiacriticsTransform(String form) {
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);

        Vector<LPLLexiconInfos> list_of_current_data_node = new Vector<LPLLexiconInfos>();

        Set<Node<Character, LPLLexiconInfos>> nodes = searchWithTransform(ColumnsLexiconReader.toCharArray(current_form), lexiconRoot, LPL_FrenchCharacter_diacritics, LPL_FrenchCharacter_diacritics, false);
        if (nodes != null) {
            for (Node<Character, LPLLexiconInfos> formNode : nodes)
                if (formNode != null && formNode.info != null)
                    list_of_current_data_node.add(formNode.info);
        } // if data found in the lexicon

        if (list_of_current_data_node.size() == 0) // not in the lexicon
            return null;

        if (list_of_current_data_node.size() == 1) // unique case
            return list_of_current_data_node.get(0);

        // several data_node. Merge them
        LPLLexiconInfos current_data_node = list_of_current_data_node.get(0).copy();
        for (int i = 1; i < list_of_current_data_node.size(); i++)
            current_data_node = infoManager.mergeInfo(current_data_node, list_of_current_data_node.get(i));
        return current_data_node;
    } // method searchFormWithDiacriticsTransform

} // class LPLMorphoLexicon
