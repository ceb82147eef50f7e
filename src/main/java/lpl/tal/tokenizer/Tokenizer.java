/*
 * Splits a text into a sequence of typed tokens using regular expressions from a TokensDefinition,
 * and can write the result as XML. initialize must run after setTokensDefinition: it compiles up
 * to four patterns per token description (the core regex alone, and with its prefix and/or suffix
 * context) into one array indexed 4*description+case. run walks the input in buffers of
 * text_buffer_size characters. For each buffer it collects every candidate match, trims the
 * context off each with extractTokenCore, removes overlaps in computeMaximalLengthTokens, and
 * fills the gaps with untyped tokens (index -1) in insertRemainingTokens, which also sets where
 * the next buffer starts. Kept tokens accumulate in tokenization_result, which
 * printTokenizationResult and the two save methods read.
 */
package lpl.tal.tokenizer;

import divers.Tri;

import format.Constantes;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.util.sort.Sort;
import lpl.xml.XmlData;

/**
 * Holds per-run state (buffer, matchers, result), so one instance should not tokenize two texts at
 * the same time.
 */
public class Tokenizer
{
    // ************************************************************************
    // STATIC CALL
    // ************************************************************************


    // Main test
    public static void main(String [] args)
    {
        // Demo: loads a token definition, tokenizes a few inline French sentences, prints each
        // result and saves the last one as XML.
        File tokens_definition_directory;
        String tokens_definition_filename;

        new DefaultPath();

        tokens_definition_directory = new File(DefaultPath.RESSOURCE,"GRACE//08-12-2009//Models");
        tokens_definition_filename = new String("lpl_mstokens_definition_v_1_2_SR.xml");
        
        System.out.println("Loading tokens definition file " + tokens_definition_filename + "  in "
                           + tokens_definition_directory.getAbsolutePath());

        // The definition must be loaded before initialize, because initialize reads its token
        // description list and dereferences tokens_definition.
        TokensDefinition TD = new TokensDefinition();
        TD.loadXmlDefinition(tokens_definition_directory, tokens_definition_filename );

        Tokenizer tokenizer = new Tokenizer();

        tokenizer.setTokensDefinition(TD);
        

        // Compiles the pattern table; skipping this leaves matchers_pis null and run fails on its
        // first buffer.
        tokenizer.initialize();
        Vector A;

        A = new Vector();

        // sample 0:
        A.add("Six cent mille godasses.");

        // sample 1:
        A.add("trois cent quatre-vingt-trois mille godasses.");

        // sample 2:
        A.add("La 15 e armée, les 10 ennemis.");

        // sample 3:
        A.add("Le bduget du Ministère de la Défense sera augmenté le 23 août prochain de 2,7%, a indiqué aujourd'hui M. Vasseur à  14H45. Faut-il y voir un signe d'apaisement en dépit de la volonté affichée du gouvernement de réduire les dépenses de l'Etat?");

        // sample 4:
        A.add("Tél. : 16 (1) 45-55-01-23.");


        for (int i = 0; i < A.size(); i++)
        {
            // Each run replaces tokenization_result, so the save call below writes only the last
            // sample's tokens.
            tokenizer.run((String)(A.get(i)));
            System.out.println(tokenizer.printTokenizationResult());
        }


        // save result to MARS:
        tokenizer.sauverTokensMARS(new File(DefaultPath.RESSOURCE,"sorties"), "tokens.xml", "mars.xsl", true);

    }

    // ************************************************************************
    // DATA :
    // ************************************************************************


    public final static String ID_REGEX = "id_regex";


    // chaque description de token occupe 4 cases dans la table des patterns,
    // selon la présence du préfixe et du suffixe :
    private static final int NO_PREFIX_NO_SUFFIX = 0;
    /**
     * Case offsets are added to 4*description index to address a pattern slot; getTokenIndex and
     * getMatcherCaseIndex invert this mapping.
     */
    private static final int NO_PREFIX_SUFFIX = 1;
    private static final int PREFIX_NO_SUFFIX = 2;
    private static final int PREFIX_SUFFIX = 3;


    private File input_directory;


    private String input_file_name;


    private FileReader file_reader;

    
    private TokensDefinition tokens_definition;


    private Vector list_of_token_description;


    /**
     * Four slots per token description, at 4*i + case; slots that no case fills stay null and are
     * skipped wherever the array is scanned.
     */
    private Pattern[] patterns_pis_regex;


    /**
     * Tokens starting within this many characters of a buffer's start are accepted in that buffer;
     * later ones wait for the next buffer.
     */
    private int maximal_token_length;


    /**
     * Kept at least 2*maximal_token_length + 1 by the constructor and both setters, so a token
     * starting in the first half of a buffer can extend its full maximal length without running
     * past the buffer end.
     */
    private int text_buffer_size;


    private String text_buffer;


    /**
     * Parallel to patterns_pis_regex; rebuilt over each new buffer in run and overwritten for slot
     * 4k by matchesTokenDescription.
     */
    private Matcher[] matchers_pis = null;

    
    /**
     * Set only by setInputFile; the save methods write it as the source file name, so it is null
     * after running on a plain string.
     */
    public String current_filename;

    
    /**
     * Null until the first run; each run replaces it with a fresh vector.
     */
    public Vector<TokenRealization> tokenization_result = null;

    
    // ************************************************************************
    // INITIALISATION :
    // ************************************************************************

    public Tokenizer()
    {
        maximal_token_length = 300;
        // With the default 300 this gives 601.
        text_buffer_size = 2*maximal_token_length + 1;
        text_buffer = null; 
        matchers_pis = null;
    }

    public void setTokensDefinition(TokensDefinition tokens_definition)
    {
        this.tokens_definition = tokens_definition;
    }
    
    /**
     * Must be called before run() without text, which opens input_directory/input_file_name.
     */
    public void setInputFile(File inputDirectory, String inputFileName)
    {
        input_directory = inputDirectory;
        input_file_name = inputFileName;
        File f = new File(input_directory, input_file_name);
        current_filename = f.getAbsolutePath();
    }

    public void initialize()
    {
        int i;
        String prefix, suffix;

        // on construit la liste des descriptions de tokens si elle n'existe pas
        if (tokens_definition.getTokenDescriptionList() == null)
            tokens_definition.buildTokenDescriptionList();
        // From here the local list and tokens_definition.getTokenDescription(k) are assumed to
        // share indexes; extractTokenCore relies on this when it maps a slot back to its
        // description.
        list_of_token_description = tokens_definition.getTokenDescriptionList();

        // on construit la liste des patterns :
        patterns_pis_regex = new Pattern [ 4*list_of_token_description.size() ];

        // Construction de la liste des patterns :
        for (i = 0; i < list_of_token_description.size(); i++)
        {
            prefix = ((TokenDescription)(list_of_token_description.get(i)))
                    .getPrefixRegexDescription();
            suffix = ((TokenDescription)(list_of_token_description.get(i)))
                    .getSuffixRegexDescription();

            // normal case: no prefix, no suffix:
            if (prefix == null && suffix == null && 
                  ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() != null )
            {
                // Plain description: only slot 0 is filled. A description with no prefix, no
                // suffix and no regex gets no pattern at all.
                StringBuilder sb;

                sb = new StringBuilder();
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                patterns_pis_regex[4*i + NO_PREFIX_NO_SUFFIX] = Pattern.compile(sb.toString());
            }

            // there is a suffix, but no prefix:
            if (prefix == null  && suffix != null)
            {
                // Full pattern in slot 1. The bare regex anchored at the buffer end goes in slot
                // 0, so a token whose suffix would fall past the buffer end is still a candidate.
                StringBuilder sb;
                
                sb= new StringBuilder();
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                sb.append("(?:");
                sb.append(suffix);
                sb.append(")");
                patterns_pis_regex[4*i + NO_PREFIX_SUFFIX] = Pattern.compile(sb.toString());

                // Anchored to the end with $, e.g. a number as the last characters of a buffer is
                // kept even though the following suffix character is not in it.
                sb= new StringBuilder();
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                sb.append("$");
                patterns_pis_regex[4*i + NO_PREFIX_NO_SUFFIX] = Pattern.compile(sb.toString());
            }

            // there is a prefix, but no suffix
            if (prefix != null  &&  suffix == null)
            {
                // Full pattern in slot 2. Slot 0 holds the regex anchored at the buffer start, for
                // a token whose prefix lies before the buffer.
                StringBuilder sb;

                sb= new StringBuilder();
                sb.append("(?:");
                sb.append(prefix);
                sb.append(")");
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                patterns_pis_regex[4*i + PREFIX_NO_SUFFIX] = Pattern.compile(sb.toString());

                sb= new StringBuilder("^");
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                patterns_pis_regex[4*i + NO_PREFIX_NO_SUFFIX] = Pattern.compile(sb.toString());
            }

            // All four slots filled: full context, suffix only anchored at start, prefix only
            // anchored at end, and the bare regex spanning the whole buffer.
            if (prefix != null  &&  suffix != null)
            {
                StringBuilder sb;

                sb= new StringBuilder();
                sb.append("(?:");
                sb.append(prefix);
                sb.append(")");
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                sb.append("(?:");
                sb.append(suffix);
                sb.append(")");
                patterns_pis_regex[4*i + PREFIX_SUFFIX] = Pattern.compile(sb.toString());

                sb= new StringBuilder("^");
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                sb.append("(?:");
                sb.append(suffix);
                sb.append(")");
                patterns_pis_regex[4*i + NO_PREFIX_SUFFIX] = Pattern.compile(sb.toString());

                sb= new StringBuilder();
                sb.append("(?:");
                sb.append(prefix);
                sb.append(")");
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                sb.append("$");
                patterns_pis_regex[4*i + PREFIX_NO_SUFFIX] = Pattern.compile(sb.toString());

                sb= new StringBuilder("^");
                sb.append("(?:");
                sb.append( ((TokenDescription)(list_of_token_description.get(i))).getRegexDescription() );
                sb.append(")");
                sb.append("$");
                patterns_pis_regex[4*i + NO_PREFIX_NO_SUFFIX] = Pattern.compile(sb.toString());
            }

        }

        // One matcher per slot; matchers are created over each buffer in run, not here.
        matchers_pis = new Matcher[ patterns_pis_regex.length ];
    }


    // ************************************************************************
    // EXÉCUTION :
    // ************************************************************************

    public void run()
    {
        // Reads from the file set by setInputFile.
        run(null);
    }


    /** run tokenizer on file input_directory/input_file_name, or on the text if it is not null*/
    public void run(String text)
    {
        // The whole input is held in memory as one String before tokenizing; a file is read line
        // by line with "\n" appended after every line, including the last.
        int i;
        int position;
        String input_file_text;
        boolean end_of_file;

        // ouverture du fichier :
        input_file_text = new String("");
        if (text == null)
        {
            file_reader = new FileReader(0, input_directory, input_file_name);

            // lecture du fichier (bonjour la mémoire ...) :
            while (file_reader.isEndOfFile() == false)
            {
                input_file_text += file_reader.ReadlnString() + "\n";
            }
            file_reader.close();
       }
       else
           input_file_text += text;


        // traitement du fichier
        end_of_file = false;
        // Absolute character offset of the current buffer in input_file_text; all token positions
        // are absolute.
        position = 0;

        tokenization_result = new Vector<TokenRealization>();

        // Each pass tokenizes one buffer. The next buffer starts where the last kept token ends,
        // so tokens cut off at a buffer end are redone from their start in the next pass.
        while (end_of_file == false)
        {
            // lecture d'un morceau du texte :
            end_of_file = fillTextBuffer(input_file_text, position);

            // appel des matchers :
            for (i = 0; i < matchers_pis.length; i++)
            {
                // Matchers are rebuilt because text_buffer is a new String for each pass.
                if (patterns_pis_regex[i] != null)
                    matchers_pis[i] = patterns_pis_regex[i].matcher(text_buffer);
            }

            // construction des tokens :
            Vector<TokenRealization> tokens =
                    insertRemainingTokens(computeMaximalLengthTokens(
                            extractPotentialTokens(position)), text_buffer, position, end_of_file);


            // le morceau suivant commence à la fin du dernier token retenu
            position = (tokens.get(tokens.size() - 1)).getStartingPosition() +
            (tokens.get(tokens.size() - 1)).getValue().length();

            // position was advanced just above from the end of the last returned token; the whole
            // vector is then kept as final output for this stretch of text.
            for (i = 0; i < tokens.size(); i++)
                tokenization_result.add(tokens.get(i));
        }

    }

    
    /**
     * Tests whether description k's slot-0 pattern matches at the very start of string. For a
     * description with both prefix and suffix that slot is ^(?:regex)$, so the whole string must
     * match; for suffix-only it is (?:regex)$. Returns false when the slot was never compiled.
     */
    public boolean matchesTokenDescription(int k, String string)
    {
            if (patterns_pis_regex[4*k] == null)
                return false;

            // Overwrites the shared matcher in slot 4k, which run otherwise builds over the
            // current buffer.
            matchers_pis[4*k] = patterns_pis_regex[4*k].matcher(string);

        // find(0) returns the leftmost match, so start() == 0 means a match begins at position 0,
        // not merely somewhere in the string.
        if (matchers_pis[4*k].find(0))
        {
            if (matchers_pis[4*k].start() == 0)
                return true;
            else
                return false;
        }
        else
            return false;
    }


    /**
     * Linear search by identifier; returns the first matching description index, or -1 when none
     * matches. A null id throws NullPointerException from id.equals.
     */
    public int getDefinitionTokenIndex(String id)
    {
        for (int i = 0; i < list_of_token_description.size(); i++)
        {
            if (id.equals(((TokenDescription)(list_of_token_description.get(i)))
                    .getId()) == true)
                return i;
        }
        return -1;
    }

    public TokensDefinition getTokensDefinition()
    {
        return tokens_definition;
    }


    // ************************************************************************
    // MÉTHODES :
    // ************************************************************************


    private int getTokenIndex(int i)
    {
         // Slot to description, e.g. slot 13 gives description 3.
         return i / 4;
    }


    private int getMatcherCaseIndex(int i)
    {
         // Equivalent to i % 4 for non-negative i, e.g. slot 13 gives case 1 (NO_PREFIX_SUFFIX).
         return i - 4 * (i / 4);
    }


    /**
     * Collects every match of every compiled pattern in the current buffer, including overlapping
     * ones, as raw candidates; offset converts buffer positions to text positions.
     */
    private Vector<TokenRealization> extractPotentialTokens(int offset)
    {
        Vector<TokenRealization> tokens_vector = new Vector<TokenRealization>();
        TokenRealization tmp_token;
        int start;

        for (int i = 0; i < matchers_pis.length; i++)
        {
            // find(start) restarts the search, so stepping start one past the previous match start
            // yields at most one match per starting index, and overlapping matches are kept.
            // Example: a pattern for two letters on "abc" yields "ab" at 0 and "bc" at 1.
            start = 0;

            if (patterns_pis_regex[ i ] == null)
                continue;

            while (matchers_pis[ i ].find(start) == true)
            {

                // The group still contains prefix and suffix text; extractTokenCore strips it and
                // shifts the position accordingly.
                tmp_token = extractTokenCore(i, matchers_pis[ i ].group(),
                        matchers_pis[ i ].start() + offset);
                tokens_vector.add( tmp_token );

                start = matchers_pis[ i ].start() + 1;
            }
        }

        return tokens_vector;
    }



    /**
     * Recovers the core token from a matched string by re-splitting it into prefix, core and
     * suffix with whole-string String.matches tests. It returns the core and offset + the prefix
     * length. If no split is found, the core is the empty string at offset.
     */
    private TokenRealization extractTokenCore(int i, String string, int offset)
    {
        String token = null;
        String tmp_fixed_token;
        int token_shift;
        int token_index = getTokenIndex(i);
        int case_index  = getMatcherCaseIndex(i);
        String prefix = tokens_definition.getTokenDescription( token_index ).getPrefixRegexDescription();
        String suffix = tokens_definition.getTokenDescription( token_index ).getSuffixRegexDescription();
        String regex = tokens_definition.getTokenDescription( token_index ).getRegexDescription();

        // The case index says which context parts this slot's pattern contained; parts that were
        // not in the pattern, because they lay outside the buffer, are ignored.
        if (case_index == NO_PREFIX_NO_SUFFIX)
        {
            prefix = null;
            suffix = null;
        }
        else if (case_index == NO_PREFIX_SUFFIX)
            prefix = null;
        else if (case_index == PREFIX_NO_SUFFIX)
            suffix = null;

        // Cas des tokens sans préfixe ni suffixe
        token = string;
        tmp_fixed_token = null;
        token_shift = 0;

        // Only trimmed cases change token and token_shift; the bare case keeps the whole match at
        // its own position.
        if (prefix != null || suffix != null)
        {
            token = new String("");
            token_shift = 0;
            tmp_fixed_token = null;

            if (prefix == null)
            {
                // Tries the longest head first, down to the empty head; the first split where the
                // head matches the regex and the tail matches the suffix wins.
                int k=string.length();
                boolean trouve;

                // on cherche le token le plus long suivi du suffixe
                trouve = false;
                while (trouve == false && k >= 0)
                {
                    tmp_fixed_token = string.substring(0, k);
                    if (tmp_fixed_token.matches(regex) && string.substring(k, string.length()).matches(suffix))
                    {
                        trouve = true;
                        token = tmp_fixed_token;
                        token_shift = 0;
                    }
                    k--;
                }
            }
            else if (suffix == null)
            {
                // Tries the shortest prefix first, e.g. on "l'eau" with a prefix regex matching
                // "l'", k = 2 gives token "eau" and shift 2.
                int k = 0;
                boolean trouve;

                // on cherche le préfixe le plus court suivi du token
                trouve = false;
                while (k < string.length() + 1 && trouve == false)
                {
                    tmp_fixed_token = string.substring(0, k);
                    if (tmp_fixed_token.matches(prefix))
                    {
                        tmp_fixed_token = string.substring(k, string.length());
                        if (tmp_fixed_token.matches(regex))
                        {
                            trouve = true;
                            token_shift = k;
                            token = tmp_fixed_token;
                        }
                    }
                    k++;
                }
            }
            else
            {
                // on garde le token le plus long entouré du préfixe et du suffixe
                for (int start = 0; start < string.length() + 1; start++)
                {
                    // Tries every prefix/core/suffix split and keeps the longest core; the strict
                    // comparison keeps the earliest start among equally long cores.
                    if (string.substring(0, start).matches(prefix))
                        for (int end = start; end < string.length() + 1; end++)
                        {
                            tmp_fixed_token = string.substring(start, end);
                            if (tmp_fixed_token.matches(regex) &&
                                string.substring(end, string.length()).matches(suffix))
                            {
                                    if (token.length() < tmp_fixed_token.length())
                                    {
                                        token = tmp_fixed_token;
                                        token_shift = start;
                                    }
                            }
                        }
                }
            }
        }

        // The stored index comes from the description's getIndex(), and the position includes the
        // prefix length.
        return new TokenRealization(tokens_definition.getTokenDescription( token_index ).getIndex(), token, offset + token_shift);
    }

        // *********************************************************************
        // LECTURE DU FICHIER :
        // *********************************************************************

    /** remplit le tampon à partir de position ; renvoie true si la fin du texte est atteinte */
    private boolean fillTextBuffer(String input_file_text, int position)
    {
        // Copies at most text_buffer_size characters from position into text_buffer. It returns
        // true as soon as the text runs out, e.g. size 601, text length 100, position 0 gives a
        // 100-character buffer and true. If exactly 601 characters remain it returns false, and
        // the buffer is full.
        int i;
        
        text_buffer = new String("");
        
        for (i = 0; i < text_buffer_size; i++)
        {
            if (i + position >= input_file_text.length())
                return true;
            text_buffer += input_file_text.charAt(i+position);
        }

        return false;
    }

    /**
     * Accepts size only if it is at least 2*maximal_token_length + 1, and returns the size in
     * effect. Example: with length 300, 500 gives 601 and 1000 gives 1000.
     */
    public int setTextBufferSize(int size)
    {
        text_buffer_size = 2*maximal_token_length + 1;
        if (size >= text_buffer_size)
            text_buffer_size = size;

        return text_buffer_size;
    }

    /**
     * Grows the buffer when needed to keep the 2*length + 1 rule, but never shrinks it. Example:
     * length 400 with a 601 buffer raises it to 801.
     */
    public void setMaxTokenLength(int length )
    {
        maximal_token_length = length;
        if (text_buffer_size < 2* maximal_token_length + 1)
            text_buffer_size = 2*maximal_token_length + 1;
    }



        // *********************************************************************
        // CALCUL DES TOKENS :
        // *********************************************************************

    public Vector<TokenRealization> computeMaximalLengthTokens(Vector<TokenRealization> lists_of_tokens_pis)
    {
        // Resolves overlaps among candidates. Candidates are visited in the order
        // Sort.computeSortedIndexes gives for their lengths, and each still-allowed candidate
        // disables every later overlapping one. The survivors are returned in their original
        // order.
        int i, j;

        // on construit le vecteur contenant les longueurs à trier :
        int[] pile_des_longueurs_pis = new int[lists_of_tokens_pis.size()];
        int[] tableau_index_tri_pis;
        boolean[] autorisations_tri_pis;

        TokenRealization token1_tri_pis;
        TokenRealization token2_tri_pis;

        // on construit un vecteurs numerotes pour les longueurs de token
        for (i = 0; i < lists_of_tokens_pis.size(); i++)
            pile_des_longueurs_pis[i] = (lists_of_tokens_pis.get(i)).getValue().length();

        // on trie les longueurs :
        tableau_index_tri_pis = Sort.computeSortedIndexes( 0, pile_des_longueurs_pis.length - 1, pile_des_longueurs_pis, false );

        // constuction du tableau d'autorisations:
        autorisations_tri_pis = new boolean[lists_of_tokens_pis.size()];
        // All candidates start allowed; disabled ones are skipped both as winners and as victims.
        Arrays.fill(autorisations_tri_pis, true);

        token1_tri_pis = null;
        token2_tri_pis = null;

        // on supprime toutes les collisions possibles constatees : 
        for (i = 0; i < lists_of_tokens_pis.size(); i++)
        {
            if (autorisations_tri_pis[tableau_index_tri_pis[i]] == false)
                continue;
            token1_tri_pis = lists_of_tokens_pis.get(tableau_index_tri_pis[i]);
            for (j = i + 1; j < lists_of_tokens_pis.size(); j++)
            {
                if (autorisations_tri_pis[tableau_index_tri_pis[j]] == false)
                    continue;
                token2_tri_pis = lists_of_tokens_pis.get(tableau_index_tri_pis[j]);

                // The earlier candidate in sorted order normally wins the overlap.
                if (token2_tri_pis.overlaps(token1_tri_pis))
                {
                    // Tie on identical span: the candidate with the lower description index wins,
                    // so earlier definitions take priority over later ones for the same text.
                    if (token2_tri_pis.starting_position == token1_tri_pis.starting_position &&
                        token2_tri_pis.value.length() == token1_tri_pis.value.length())
                    {
                        // token1 loses, so it can disable nothing further, hence the break.
                        if (token2_tri_pis.token_description_index < token1_tri_pis.token_description_index)
                        {
                            autorisations_tri_pis[tableau_index_tri_pis[i]] = false;
                            break;
                        }
                    }

                    autorisations_tri_pis[tableau_index_tri_pis[j]] = false;
                }
            }
        }

        // construction du vecteur résultat :
        Vector<TokenRealization> tokens_extraits_pis = new Vector<TokenRealization>();
        for (i = 0; i < autorisations_tri_pis.length; i++)
        {
            if (autorisations_tri_pis[i] == true)
                tokens_extraits_pis.add(lists_of_tokens_pis.get(i));
        }

        return tokens_extraits_pis;
    }
    
    
    /**
     * Turns the kept candidates for one buffer into a gap-free run of tokens. Text between tokens
     * becomes tokens with index -1. Candidates starting at or past start_position +
     * maximal_token_length are deferred unless this is the last buffer. At end of file the
     * trailing text is added too.
     */
    public Vector<TokenRealization> insertRemainingTokens
                (   Vector<TokenRealization> tokens_extraits_pis,
                    String text,
                    int start_position,
                    boolean end_of_file)
    {
        int i;

        // cas dégénéré :
        // si on n'a extrait AUCUN token, on considère tout le tampon
        // comme un seul token
        if (tokens_extraits_pis.size() == 0 )
        {
            // The token has description index -1 and starts at the buffer's position in the text.
            Vector<TokenRealization> finalisation_des_tokens = new Vector<TokenRealization>();
            // The degenerate case: the whole buffer becomes one untyped token.
            finalisation_des_tokens.add(new TokenRealization(-1, text_buffer, start_position));
            return finalisation_des_tokens;
        }

        // on trie les tokens extraits selon leur position de début :
        int[] tableau_des_positions = new int[tokens_extraits_pis.size()];
        int[] tableau_index_tri_suivant_position = null;

        for (i = 0; i < tableau_des_positions.length; i++)
            tableau_des_positions[i] = (tokens_extraits_pis.get(i)).getStartingPosition();
        // The loop below walks these indexes from last to first, and the gap arithmetic expects
        // that to visit tokens by increasing start position.
        tableau_index_tri_suivant_position =
        Tri.triDecroissant( 0, tableau_des_positions.length - 1, tableau_des_positions );

        // on définit un nouveau vecteur résultat :
        Vector<TokenRealization> finalisation_des_tokens_pis = new Vector<TokenRealization>();

        // on va allouer des copies de chaîne de caractères pour compléter
        // l'ensemble des tokens ...
        String tmp_string_extracted_content = null;
        i = 0;
        // position de fin du dernier token ajouté
        int le_dernier_token_a_considerer = start_position;

        // le_dernier_token_a_considerer tracks the end of the last emitted token, so any gap
        // before the next one is emitted first.
        for (i = tokens_extraits_pis.size() - 1; i >= 0; i--)
        {
            // Tokens starting in the buffer's first maximal_token_length characters always fit in
            // it, given the 2*max + 1 buffer size; later ones are left to the next buffer, which
            // will start at the last kept token's end.
            if ((tokens_extraits_pis.get(tableau_index_tri_suivant_position[i])).getStartingPosition()
            < start_position + maximal_token_length || end_of_file)
            {
                if (le_dernier_token_a_considerer < (tokens_extraits_pis.get(tableau_index_tri_suivant_position[i])).getStartingPosition())
                {
                    // Buffer indexes are text positions minus start_position. Example: start 600,
                    // previous end 610, next token at 612 gives substring(10, 12) at position 610.
                    tmp_string_extracted_content =
                    text_buffer.substring(le_dernier_token_a_considerer - start_position,
                                            (tokens_extraits_pis.get(tableau_index_tri_suivant_position[i])).getStartingPosition() - start_position);
                        finalisation_des_tokens_pis.add(new TokenRealization(-1, tmp_string_extracted_content, le_dernier_token_a_considerer));
                }
                finalisation_des_tokens_pis.add(tokens_extraits_pis.get(tableau_index_tri_suivant_position[i]));

                // Next gap starts at this token's end.
                le_dernier_token_a_considerer =
                (tokens_extraits_pis.get(tableau_index_tri_suivant_position[i])).getStartingPosition()
                    + (tokens_extraits_pis.get(tableau_index_tri_suivant_position[i])).getValue().length();
            }
        }

        // si aucun token n'est retenu, le texte jusqu'au premier candidat forme un token
        if (finalisation_des_tokens_pis.size() == 0)
        {
            // No candidate started early enough, so the text before the earliest candidate becomes
            // one untyped token and run advances to that candidate.
            int premier_debut = (tokens_extraits_pis.get(
                tableau_index_tri_suivant_position[tokens_extraits_pis.size() - 1])).getStartingPosition();
            finalisation_des_tokens_pis.add(new TokenRealization(-1,
                text_buffer.substring(0, premier_debut - start_position), start_position));
        }

        // Only the last buffer emits the trailing text; otherwise that text is re-read by the next
        // buffer.
        if (end_of_file)
        {
            // le texte restant est indexé relativement au début du tampon
            if (le_dernier_token_a_considerer - start_position < text.length())
            {
                // Copies from the last token's end to the end of text, which run passes as the
                // current buffer; the token keeps that absolute position.
                tmp_string_extracted_content = new String();
                for (i = 0; i < text.length() - (le_dernier_token_a_considerer - start_position); i++)
                    tmp_string_extracted_content += 
                        text.charAt(le_dernier_token_a_considerer + i - start_position);

                finalisation_des_tokens_pis.add(
                    new TokenRealization( -1, tmp_string_extracted_content, le_dernier_token_a_considerer));
            }
        }
        return finalisation_des_tokens_pis;
    }


    // *********************************************************************
    // RÉCUPÉRATION DES RÉSULTATS :
    // *********************************************************************

    public String getCurrentAbsoluteFilename()
    {
        return current_filename;
    }

    /**
     * Returns the live vector, not a copy; it is null before the first run.
     */
    public Vector<TokenRealization> getTokenizationResult()
    {
        return tokenization_result;
    }

    public String printTokenizationResult()
    {
        // Null rather than empty when run has not been called.
        if (tokenization_result == null)
            return null;

        // One line per token, formatted by TokenRealization.printToken using this definition.
        String tmp_string = new String();
        for (int k = 0 ; k < tokenization_result.size(); k++)
        {
            tmp_string += (tokenization_result.get(k)
            .printToken(tokens_definition) + "\n");
        }
        return tmp_string;
    }

    //************************************************************************
    //  Sauvegarde des tokens :
    //************************************************************************

    /*//======================================================================
    BUT : Sauvegarde des résultats du tokenizer dans un fichier XML
    //======================================================================*/

    public void sauverTokens(File output_dir, String filename, boolean overwrite)
    {
        // An existing file is left unchanged unless overwrite is set.
        if (!overwrite && new File(output_dir, filename).exists())
            return;
        // Root element with header attributes, then one child per token named by its definition
        // id, with value and position attributes.
        XmlData tokens_tree = new XmlData();

        // on construit la structure du fichier XML selon le langage de ressource
        // LPL-Tokenizer v1.0 :
        tokens_tree.downToChild( tokens_tree.addChildElement("LPL-Tokenizer")  );
        tokens_tree.addAttribute("version", "1.0");
        tokens_tree.addAttribute("author", "Alex Martin");
        tokens_tree.addAttribute("date", "october 16, 2006");
        tokens_tree.addAttribute("definition_tokens", tokens_definition.getXmlTokensDefinitionFilename());
        tokens_tree.addAttribute("source", getCurrentAbsoluteFilename());

        // construction de l'arbre des tokens :
        int tabuee_index;

        for (tabuee_index = 0; tabuee_index < getTokenizationResult().size(); tabuee_index++)
        {
            tokens_tree.addChildElementAndDown(
                (getTokenizationResult().get(tabuee_index)).getId(tokens_definition));
            tokens_tree.addAttribute("value",
                (getTokenizationResult().get(tabuee_index)).getValue());
            // Positions are absolute character offsets in the full input text.
            tokens_tree.addAttribute("position", new String("")+(getTokenizationResult().get(tabuee_index)).getStartingPosition());
            tokens_tree.up();
        }

        System.out.println("XML tree formed...");
        tokens_tree.up();

        // on écrit l'arbre XML dans le fichier spécifié :
        tokens_tree.writeXmlFile(output_dir, filename);
    }


    //************************************************************************
    //  Sauvegarde des tokens au format MARS :
    //************************************************************************

    /*//======================================================================
    BUT : Sauvegarde des résultats du tokenizer dans un fichier XML
    //======================================================================*/

    public void sauverTokensMARS(File output_dir, String filename, boolean overwrite)
    {
        // Uses a default stylesheet name.
        sauverTokensMARS(output_dir, filename, "etiqueteur.xsl", overwrite);
    }

    /**
     * Writes tokens grouped into utterance elements under a sample element, with a stylesheet
     * instruction and the lexicon names from Constantes. Whitespace, line-end and empty tokens are
     * left out.
     */
    public void sauverTokensMARS(File output_dir, String filename, String xsl_filename, boolean overwrite)
    {
        if (!overwrite && new File(output_dir, filename).exists())
            return;
        XmlData tokens_tree = new XmlData();
        // True after a Ponct_Wd token has ended an utterance; the next written token opens a new
        // one, so no empty utterance is left after final punctuation.
        boolean is_utterance_closed = false;

        // on construit la structure du fichier XML :
        tokens_tree.setStylesheetInformation("text/xsl", xsl_filename);
        // Cursor path: document, then general_information/lexicon, back up to document, then
        // sample, then the first utterance.
        tokens_tree.downToChild( tokens_tree.addChildElement("document")  );

        tokens_tree.addChildElementAndDown("general_information"  );
        tokens_tree.addChildElementAndDown("lexicon");

        tokens_tree.addAttribute("main_lexicon", Constantes.NAME_LEXICON_MAIN);
        tokens_tree.addAttribute("ad-hoc_lexicon", Constantes.NAME_LEXICON_AD_HOC);
        tokens_tree.addAttribute("elision_lexicon", Constantes.NAME_LEXICON_ELISION);
        tokens_tree.addAttribute("locution_lexicon", Constantes.NAME_LEXICON_LOCUTION);

        tokens_tree.up();
        tokens_tree.up();

        tokens_tree.addChildElementAndDown("sample"  );
        tokens_tree.addAttribute("filename",getCurrentAbsoluteFilename());

        tokens_tree.addChildElementAndDown("utterance"  );


        // construction de l'arbre des tokens, un énoncé par ponctuation forte :
        int token_index;
        TokenRealization token;

        for (token_index = 0; token_index < getTokenizationResult().size(); token_index++)
        {
            token = getTokenizationResult().get(token_index);

            // Space, EOL and empty-valued tokens are skipped before the utterance logic, so they
            // never open or close an utterance.
            if (token.getId(tokens_definition).equals("Space")
                || token.getId(tokens_definition).equals("EOL")
                || token.getValue().length() == 0)
                continue;

            if (is_utterance_closed == true)
            {
                is_utterance_closed = false;
                tokens_tree.addChildElementAndDown("utterance"  );
            }

            // Each token element is closed right away, leaving the cursor on the utterance.
            tokens_tree.addChildElementAndDown("token");
            tokens_tree.addAttribute("form", token.getValue());
            tokens_tree.addAttribute("position", (Integer.valueOf(token.getStartingPosition())).toString());
            tokens_tree.up();

            // Tokens whose id is Ponct_Wd are written inside the utterance they close; the cursor
            // then moves back up to sample.
            if (token.getId(tokens_definition).equals("Ponct_Wd"))
                is_utterance_closed = true;

            if (is_utterance_closed == true)
                tokens_tree.up();
        }

        // One level up from wherever the last token left the cursor, utterance or sample, before
        // the tree is written.
        System.out.println("XML tree formed...");
        tokens_tree.up();

        // on écrit l'arbre XML dans le fichier spécifié :
        tokens_tree.writeXmlFile(output_dir, filename);
    }

}
