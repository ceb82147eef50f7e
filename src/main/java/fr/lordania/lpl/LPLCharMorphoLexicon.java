package fr.lordania.lpl;

import fr.lordania.lexicon.CharMorphoLexicon;
import fr.lordania.lexicon.MorphoLexicon;
import fr.lordania.tools.UniqDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lpl.tal.morphosyntax.FormToMorphosyntaxProjection;
import lpl.tal.morphosyntax.MorphosyntacticLexicon;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.TokensDefinition;
import lpl.util.character.FrenchCharacter;
import lpl.util.vector.IntVector;

public class LPLCharMorphoLexicon extends CharMorphoLexicon<LPLLexiconInfos>
{
    public final MorphoLexicon.InfoManager<LPLLexiconInfos, LPLLexiconInfos> infoManager = new LPLLexiconInfos();

    protected TokensDefinition toksdef;
    protected IntVector list_of_token_status;

    /** Lexical information associated with each token class */
    protected Map<String, LPLLexiconInfos> tokensClassInfos;

    @SuppressWarnings("unchecked")
    public LPLCharMorphoLexicon()
    {
        super(new CharMorphoLexicon.Node());
        // The root must have a child map before any entry is inserted.
        lexiconRoot.children = new CharMorphoLexicon.CharMap<>();
    }
    
    
    // ==========================================
    /* STRING UNIQDICTIONARY-FOR PROCESSING */
    // ==========================================
    
    public void setStringUniqDictionary(UniqDictionary<String> uniqDictionary){
        ((LPLLexiconInfos) this.infoManager).stringUniqDictionary = uniqDictionary;
    }
            
    // ==========================================
    // READER ==================================
    
    public void addLexicon(File directory, String filename, int frequency_factor, boolean verbose, String encoding)    
    {
        LPLColumnsLexicon lexReader = new LPLColumnsLexicon();
        // The factor and charset must be set before init, since reading starts from the stream
        // given there.
        lexReader.frequency_factor = frequency_factor;
        lexReader.setInCharset(encoding);
        
        try {
            lexReader.init(new FileInputStream(new File(directory, filename)));
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }

        // The reader is closed only after every entry has been added.
        addLexicon((StringLexiconReader)lexReader, infoManager);      

        try {
            lexReader.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }


    // ==========================================
    // TOKENS DEFINITION =========================
    // ==========================================
    public void setTokensDefinition(TokensDefinition toksdef)
    {
        this.toksdef = toksdef;
    }


    // ==========================================
    // TOKEN CLASS ===============================
    // ==========================================
    
    public void loadTokenClassInformation(final File tokensDefinitionFile)
    {
        // The XML must be loaded and the description list built before class information is
        // derived from toksdef.
        toksdef = new TokensDefinition();
        toksdef.loadXmlDefinition(tokensDefinitionFile.getParentFile(), tokensDefinitionFile.getName());
        toksdef.buildTokenDescriptionList();
        loadTokenClassInformation();
    }

    public void loadTokenClassInformation()
    {
        list_of_token_status = new IntVector();
        // The call fills the fresh list_of_token_status, which getStatus then indexes by token
        // description index. Each class's proposition list is wrapped as an LPLLexiconInfos keyed
        // by class id.
        Map<String, MorphosyntacticPropositionList> classPropositions = FormToMorphosyntaxProjection.buildTokenClassInformation(toksdef, list_of_token_status);
        tokensClassInfos = new HashMap<String, LPLLexiconInfos>(classPropositions.size());
        for (Map.Entry<String, MorphosyntacticPropositionList> classProp : classPropositions.entrySet())
        {
            // infoManager is final and created as an LPLLexiconInfos, so this cast always holds.
            tokensClassInfos.put(classProp.getKey(), ((LPLLexiconInfos) infoManager).newInfo(classProp.getValue()));
        }
    }

    public LPLLexiconInfos searchTokenClassInLexicon(final String classId)
    {
        // Returns null for an unknown class id. It requires loadTokenClassInformation to have run
        // first.
        return tokensClassInfos.get(classId);
    }


    // ==========================================
    // TOKEN SEARCHING LIST ======================
    // ==========================================
    public static final int INTERCLASS_TOKEN_INDEX = -1;
    /**
     * Negative values are codes written into a token's description index after a contextual
     * lookup. The positive values and IGNORE are statuses returned by getStatus.
     */
    public static final int IN_THE_LEXICON_TOKEN_INDEX = -4;
    public static final int PROPER_NOUN_TOKEN_INDEX = -3;
    public static final int NOT_IN_THE_LEXICON_TOKEN_INDEX = -2;
    public static final int SEARCH_A_FORM = 1;
    public static final int SEARCH_A_TOKEN_CLASS = 2;
    public static final int IGNORE = 0;
    public static final String PROPER_NOUN = "proper_noun";
    public static final String NOT_IN_THE_LEXICON = "not_in_the_lexicon";
    public static final boolean USE_TRANSFORMER = true;

    /**
     * Status lookup order: the status list is used for indexes it covers. Beyond that, class
     * membership in tokensClassInfos decides, which needs toksdef. With nothing loaded, every
     * token is searched as a form.
     */
    public int getStatus(final int tokdescidx)    
    {
        if (list_of_token_status != null && tokdescidx < list_of_token_status.size()) {
            return list_of_token_status.get(tokdescidx);
        }

        if (tokensClassInfos != null)
        {
            return tokensClassInfos.containsKey(toksdef.getTokenDescription(tokdescidx).getId())
                    ? SEARCH_A_TOKEN_CLASS : SEARCH_A_FORM;
        }
        return SEARCH_A_FORM;
    }

        
    /**
     * Associate morphosyntactic observations using a dictionary with a unique morphosyntactic observation for a token form
     * @param token token to be analysed
     * @return the same token realization adding morphosyntactic data
     */
    
    public TokenRealization associateMSObservation(TokenRealization token)
    {
        int token_status = INTERCLASS_TOKEN_INDEX;
        int tokdescidx = token.getTokenDescriptionIndex();
        
        // Any negative index, including the codes written back by the contextual search, leads to
        // a form search. Only a real description index consults getStatus.
        if (tokdescidx == -1)
        {
            token_status = SEARCH_A_FORM;
        }
        else if (tokdescidx < 0)
        {
            if (token.getData() == null)
            {
                token_status = SEARCH_A_FORM;
            }
            else
            {
                token_status = SEARCH_A_FORM;
            }
        }
        else // a known token description: its status decides the search
        {
            token_status = getStatus(tokdescidx);
        }

        if (token_status == IGNORE)
        {
            // IGNORE clears the data. A failed search below leaves the existing data untouched.
            token.setData(null);
        }
        else if (token_status == SEARCH_A_FORM)
        {
            LPLLexiconInfos lplInfos = searchFormWithNoTransform(token.getValue());
            if (lplInfos != null)
            {
                token.setData(lplInfos.propositions);
            } 
        }
        else if (token_status == SEARCH_A_TOKEN_CLASS)
        {
            LPLLexiconInfos lplInfos = searchTokenClassInLexicon(token.getId(toksdef));
            if (lplInfos != null)
            {
                token.setData(lplInfos.propositions);
            }
        }
        
        return token;
    }

    // ----------------------------------------------------
    
    /**
     * Search for the transformer Form for an Information on a lexicon with capitol letter - accentuated - transformed
     * @param list_of_tokens
     * @param token_index
     * @return 
     */
    public Vector<TokenRealization> associateMSInformationUsingContextInformation(Vector<TokenRealization> list_of_tokens, int token_index)
    {
        TokenRealization current_token = list_of_tokens.get(token_index);
        int token_status = INTERCLASS_TOKEN_INDEX;
        int tokdescidx = current_token.getTokenDescriptionIndex();
        if (tokdescidx == -1)
        {
            token_status = SEARCH_A_FORM;
        }
        else if (tokdescidx < 0)
        {
            if (current_token.getData() == null)
            {
                token_status = SEARCH_A_FORM;
            }
            else
            {
                token_status = SEARCH_A_FORM;
            }
        }
        else // a known token description: its status decides the search
        {
            token_status = getStatus(tokdescidx);
        }

        if (token_status == IGNORE)
        {
            list_of_tokens.get(token_index).setData(null);
        }
        else if (token_status == SEARCH_A_FORM)
        {
            LPLLexiconInfos current_observation; 
            /**
             * we calculate the probability for the current token to start the sentence.
             *  if it is the case, we search for a lower case transformer Form in the lexicon 
             */
            if (probabilityToStartTheSentence(list_of_tokens, token_index) == 1.0f)
            {
                // At a sentence start, a capital first letter is expected. The
                // lowercase-first-letter search is tried first, instead of the exact form.
                current_observation = searchFormWithLowerCaseFirstLetterTransform(current_token.getValue());
            }            
            // Otherwise we search for the current token
            else
            {
                current_observation = searchFormWithNoTransform(current_token.getValue());
            }
            
            if (current_observation == null) 
            {
                // if no corresponding tag is found, we search for a upper case transformer Form in the lexicon 
                if (FrenchCharacter.isUpperCase(current_token.getValue()))
                {
                    // Search for word lowercase on lexicon ?
                    current_observation = searchFormWithLowerCaseTransform(current_token.getValue());
                    if (current_observation != null)
                    {
                        // let the token get merged Observation with the Tag Information from the Prop Noun known class 
                        current_observation = infoManager.mergeInfo(current_observation.copy(),
                                searchTokenClassInLexicon(PROPER_NOUN));
                        // all capitals token known in lowercase in the lexicon
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);

                    }
                    else
                    {
                        current_observation = searchTokenClassInLexicon(PROPER_NOUN);                    
                        // all capitals token unknown in the lexicon: proper noun
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(PROPER_NOUN_TOKEN_INDEX);
                    }
                }
                else if (FrenchCharacter.isFirstCharacterUpperCase(current_token.getValue()))
                {
                    // Search for word lowercase on lexicon ?
                    current_observation = searchFormWithLowerCaseFirstLetterTransform(current_token.getValue());    
                    if (current_observation != null) 
                    {
                        // let the token get merged Observation with the Tag Information from the Prop Noun known class 
                        current_observation = infoManager.mergeInfo(current_observation.copy(),
                                searchTokenClassInLexicon(PROPER_NOUN));
                        // Capital Tag token ; known word in lexicon
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);

                    }
                    else
                    {
                        current_observation = searchTokenClassInLexicon(PROPER_NOUN);                    
                        // Capital Tag token unknown in the lexicon: proper noun
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(PROPER_NOUN_TOKEN_INDEX);
                    }
                }
                else
                {
                    // A lowercase-initial word that is not in the lexicon is retried with its
                    // letters swapped for allowed diacritic variants. The result is merged with
                    // the not_in_the_lexicon class reading.
                    current_observation = searchFormWithDiacriticsTransform(current_token.getValue());    
                    if (current_observation != null) 
                    {
                        // let the token get merged Observation with the Tag Information from the Not In The Lexicon known class 
                        current_observation = infoManager.mergeInfo(current_observation.copy(),
                                searchTokenClassInLexicon(NOT_IN_THE_LEXICON));                    
                        // word found in the lexicon with other diacritics
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);
                    }
                    else
                    {
                        current_observation = searchTokenClassInLexicon(NOT_IN_THE_LEXICON);    
                        //token Not In The Lexicon
                        list_of_tokens.get(token_index).setTokenDescriptionIndex(NOT_IN_THE_LEXICON_TOKEN_INDEX);
                    }
                }
            }
            else{
                // token found in the lexicon
                list_of_tokens.get(token_index).setTokenDescriptionIndex(IN_THE_LEXICON_TOKEN_INDEX);
            }
                            
            // Data is replaced only when a reading with propositions was found. Otherwise whatever
            // data the token already had is kept. This includes the case where the proper_noun or
            // not_in_the_lexicon class was never loaded and the lookup returned null.
            if (current_observation != null)
            {
                if (current_observation.propositions != null)
                    list_of_tokens.get(token_index).setData(current_observation.propositions);
            }
        }
        else if (token_status == SEARCH_A_TOKEN_CLASS)
        {
            LPLLexiconInfos current_observation  = searchTokenClassInLexicon(current_token.getId(toksdef));
            if (current_observation != null)
            {
                if (current_observation.propositions != null)
                    list_of_tokens.get(token_index).setData(current_observation.propositions);
            }
        }
        
        return list_of_tokens;
    }


    /**
     * A probability for the current token to start the sentence
     * @param list_of_tokens
     * @param token_index
     * @return 
     */    
    public float probabilityToStartTheSentence(Vector<TokenRealization> list_of_tokens, int token_index)
    {
        // if the current word it at the beginning of the sequence
        if (token_index == 0)
        {
            return 1.0f;
        }
        
        // analyser les cases correspondant aux tokens de l'index courant - 1 jusqu'à l'index 0
        for (int i = token_index - 1; i >= 0; i--)
        {
            TokenRealization previous_token = list_of_tokens.get(i);
            // if previous token is a punctuation
            if (previous_token.getId(this.toksdef).startsWith("punctuation"))
            {
                if (previous_token.getId(this.toksdef).equals("punctuation_strong") || previous_token.getId(this.toksdef).equals("punctuation_dots"))
                {
                    return 1.0f;
                }
            }
            else if ((previous_token.getTokenDescriptionIndex() < 0) || (getStatus(previous_token.getTokenDescriptionIndex()) != IGNORE))
            {
                return 0.0f; // we add a negative information for this case
            }
        }
        // Reaching index 0 with only skipped tokens before it gives 0.0, not 1.0.
        return 0.0f;
    }


    // ==========================================
    // SEARCH ====================================

    /** 
     * Search for the exact Form for an Information on a lexicon without any special Character transform
     * @param form to search in the lexicon with any special change
     * @return the word lexical information (lemma)
     */
    public LPLLexiconInfos searchFormWithNoTransform(String form){
        // The same special-character replacement is applied when entries are built in
        // LPLColumnsLexicon._buildEntry. The search key must go through it too, or stored forms
        // would not match.
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);
        
        CharMorphoLexicon.Node<LPLLexiconInfos> formNode = CharMorphoLexicon.search(current_form, lexiconRoot);
        return formNode == null ? null : formNode.info;
    }


    // ==========================================
    // TRANSFORMERS ==============================
    // ==========================================

    protected static final char[] EMPTY = new char[0];

    public static Transformer LPL_FrenchCharacter_lowerCase = new Transformer() {
        @Override
        public char[] transform(char c) {
            // A character that is already lowercase yields EMPTY. For other characters, the
            // lowercase form comes first, followed by its allowed diacritic variants; a null
            // variant table counts as zero variants.
            if (Character.isLowerCase(c))
                return EMPTY;
            char   lc   = Character.toLowerCase(c); // no lower diacritics
            char[] diacritics = FrenchCharacter.getAllowedDiacritics(lc);
            int nDiacritics   = diacritics == null ? 0 : diacritics.length;
            char[] transform  = new char[1 + nDiacritics];
            transform[0] = lc; 
            for (int i = 0; i < nDiacritics; i++)
                transform[i + 1] = diacritics[i]; 
            return transform;                                
        }
    };
    
    public static Transformer LPL_FrenchCharacter_diacritics = new Transformer() {
        @Override
        public char[] transform(char c) {
            // The character is lowercased before the variant lookup, so uppercase and lowercase
            // input get the same variants. A null or empty table gives EMPTY.
            char   lc  = Character.toLowerCase(c); // no lower diacritics             
            char[] diacritics = FrenchCharacter.getAllowedDiacritics(lc);
            return diacritics == null || diacritics.length == 0 ? EMPTY : diacritics;                                
        }
    };
    
    /**
     * Search for the transformer Form  for an Information on a lexicon with capitol letter transformed
     * @param form to search in the lexicon with special Character transform
     * @return the word lexical information (lemma)
     */
    public LPLLexiconInfos searchFormWithLowerCaseFirstLetterTransform(String form)
    {
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);
        Vector<LPLLexiconInfos> list_of_current_data_node = new Vector<>();
        Set<CharMorphoLexicon.Node<LPLLexiconInfos>> nodes = CharMorphoLexicon.searchWithTransform(current_form,
                lexiconRoot, LPL_FrenchCharacter_lowerCase, null, false);
        if (nodes != null) for (CharMorphoLexicon.Node<LPLLexiconInfos> formNode : nodes)
        {
            if (formNode != null && formNode.info != null)
                list_of_current_data_node.add(formNode.info);
        }

        if (list_of_current_data_node.size() == 0)
            return null;
        else if (list_of_current_data_node.size() == 1)
            return list_of_current_data_node.get(0);
        
        // Several matches are merged into a copy of the first, so the infos stored in the lexicon
        // are never the accumulator. A single match is returned as the stored object itself, and
        // callers copy it before merging.
        LPLLexiconInfos current_data_node = list_of_current_data_node.get(0).copy();
        for (int i = 1; i < list_of_current_data_node.size(); i++)
        {
            current_data_node = infoManager.mergeInfo(current_data_node, list_of_current_data_node.get(i));
        }
        return current_data_node;
    }
    
    /** 
     * Search for the All Capitals Transformer Form for an Information on a lexicon with capitol letter transformed
     * @param form to search in the lexicon with special Character transform
     * @return the word lexical information (lemma)
     */
    public LPLLexiconInfos searchFormWithLowerCaseTransform(String form)
    {
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);
        Vector<LPLLexiconInfos> list_of_current_data_node = new Vector<>();
        Set<CharMorphoLexicon.Node<LPLLexiconInfos>> nodes = CharMorphoLexicon.searchWithTransform(current_form,
                lexiconRoot, LPL_FrenchCharacter_lowerCase, LPL_FrenchCharacter_lowerCase, false);
        if (nodes != null) for (CharMorphoLexicon.Node<LPLLexiconInfos> formNode : nodes)
        {
            if (formNode != null && formNode.info != null)
                list_of_current_data_node.add(formNode.info);
        }

        if (list_of_current_data_node.size() == 0)
            return null;
        else if (list_of_current_data_node.size() == 1)
            return list_of_current_data_node.get(0);
        
        LPLLexiconInfos current_data_node = list_of_current_data_node.get(0).copy();
        for (int i = 1; i < list_of_current_data_node.size(); i++)
        {
            current_data_node = infoManager.mergeInfo(current_data_node, list_of_current_data_node.get(i));
        }
        return current_data_node;
    }
    
    
    
    /**
     * Search for the transformer Form for an Information on a lexicon 
     * changing special letters to its version without diacritic
     * @param form to search in the lexicon with special Character transform
     * @return the word lexical information (lemma)
     */
    public LPLLexiconInfos searchFormWithDiacriticsTransform(String form)
    {
        String current_form = MorphosyntacticLexicon.replaceSpecialCharacters(form);
        Vector<LPLLexiconInfos> list_of_current_data_node = new Vector<>();
        Set<CharMorphoLexicon.Node<LPLLexiconInfos>> nodes = CharMorphoLexicon.searchWithTransform(current_form,
                lexiconRoot, LPL_FrenchCharacter_diacritics, LPL_FrenchCharacter_diacritics, false);
        if (nodes != null) for (CharMorphoLexicon.Node<LPLLexiconInfos> formNode : nodes)
        {
            if (formNode != null && formNode.info != null)
                list_of_current_data_node.add(formNode.info);
        }

        if (list_of_current_data_node.size() == 0)
            return null;
        else if (list_of_current_data_node.size() == 1)
            return list_of_current_data_node.get(0);
        
        LPLLexiconInfos current_data_node = list_of_current_data_node.get(0).copy();
        for (int i = 1; i < list_of_current_data_node.size(); i++)
        {
            current_data_node = infoManager.mergeInfo(current_data_node, list_of_current_data_node.get(i));
        }
        return current_data_node;
    }
}
