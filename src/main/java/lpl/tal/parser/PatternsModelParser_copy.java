/*
 * Parses morphosyntactic samples with a pattern-model tree parser. initialize reads a categories
 * definition, builds one AbstractTreeParser chosen by strategy and variant, and turns the
 * configured category identifiers into breaking indexes, so the file setters and
 * setBreakingCategoryIdentifiers must be called before it. The sample methods turn XML elements,
 * columns or token realizations into MSObservation lists, cut them into sequences at breaking
 * categories, run the parser's factorization steps on each sequence and shift the resulting tree
 * positions by the tokens that came before. A separate decoder scores each token's surprisal and
 * entropy change by moving probability mass over the parser's patterns, and addToFileColumnsOutput
 * flattens parsed trees into named columns.
 */
package lpl.tal.parser;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileColumns;
import lpl.ml.patterns.AbstractTreeParser;
import lpl.ml.patterns.CanonicalTreePruningParser;
import lpl.ml.patterns.ContextReductionTreeParser;
import lpl.ml.patterns.ItemScore;
import lpl.ml.patterns.ItemScoreFlat;
import lpl.ml.patterns.TreePruningCRTP;
import lpl.ml.patterns.TreeSequenceFactorizer;
import lpl.ml.patterns.ViterbiLikeCRTP;
import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.statistics.Descriptive;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.ImportCategoriesDefinition;
import lpl.tal.category.MSCategoryObs;
import lpl.tal.category.MSObservation;
import lpl.tal.format.FormatCOLS;
import lpl.tal.format.FormatMARS;
import lpl.tal.format.FormatSYNT;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.patterns.CountTable;
import lpl.tal.tokenizer.TokenRealization;
import lpl.util.tree.IntNode;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

/**
 * Inherits the categories_definition field used everywhere below; initialize replaces it with a
 * freshly read definition and hands the same object to the parser, so both sides turn category
 * identifiers into the same global tree indexes.
 */
public class PatternsModelParser_copy extends ImportCategoriesDefinition {


    /**
     * Directory and file name of the categories definition, stored by
     * setCategoriesDefinitionParserFile and read only when initialize runs, so changing them
     * afterwards has no effect until initialize is called again.
     */
    public String parser_categories_definition_file = null;
    public File parser_categories_definition_directory = null;
    /**
     * Location of the Viterbi patterns file; initialize loads it once for strategy 1 or 2 and not
     * at all for strategy 4.
     */
    public String parser_viterbi_patterns_model_file = null;
    public File parser_viterbi_patterns_model_directory = null;
    /**
     * The single parser that every parsing, cutting and decoding method delegates to; it stays
     * null until initialize builds one for strategy 1 or 2, so initialize must come first.
     */
    public AbstractTreeParser viterbi_parser = null;

    /**
     * Per-sentence buffers, one entry per token in token order: the frequency strings, the
     * proposition strings and the surface form. The step-by-step XML parsers fill them and replace
     * them with empty vectors after each sentence has been parsed; the realization-based paths
     * only reset current_sentence_forms.
     */
    public Vector current_sentence_frequencies = null;
    public Vector current_sentence_ms_representations = null;
    public Vector current_sentence_forms = null;
    /**
     * Scores of every token parsed so far by parseSampleStepByStep(Vector), copied from each
     * sentence's current_sentence_token_scores; it is created only when the parser's score flag is
     * on, and it is what getTokenScores returns.
     */
    public Vector token_scores = null;


    /**
     * Output of computeSurprisal: one ItemScoreFlat per input token, in input order, concatenated
     * across sentences.
     */
    public Vector flat_token_scores = null;
    /**
     * Scores of the sentence last handled by parseSequence, taken from the parser or replaced by
     * nulls; null while scoring is off or before the first scored sentence.
     */
    public Vector current_sentence_token_scores = null;


    /**
     * Passed unchanged to computeFormLogprobability when addToFileColumnsOutput fills the
     * form_logproba column.
     */
    public float logarithm_of_lexicon_cumulative_frequency = 0;

    /**
     * Count table handed to computeFormCatLogprobability, both in the surprisal decoder and in the
     * form_cat_logproba output column.
     */
    public CountTable non_conditional_count_table = null;

    /**
     * Pattern handed to computeFormLogprobability for the output columns. computeMSObservation
     * reads the parser's own non_conditional_viterbi_pattern field instead of this one.
     */
    public ViterbiPattern non_conditional_viterbi_pattern = null;

    /**
     * Global tree indexes of the breaking categories, in the same order as
     * breaking_category_identifiers; a token whose category index matches one of them closes the
     * current sequence.
     */
    private int[] breaking_category_indexes;
    private Vector breaking_category_identifiers;

    /**
     * Loads the categories definition, builds the parser chosen by parsing_strategy_choice and
     * derives the breaking indexes. Strategy 1 wraps the loaded patterns in a
     * ViterbiPatternsModel; strategy 2 picks a context-reduction parser by parsing_variant_choice
     * (0 ViterbiLikeCRTP, 1 TreePruningCRTP, 2 CanonicalTreePruningParser) and gives it the
     * patterns and the definition; strategy 3 is refused; strategy 4 builds nothing and keeps
     * whatever parser the field already holds.
     */
    public void initialize(int parsing_strategy_choice, int parsing_variant_choice, boolean verbose) {

        if (verbose) {
            System.out.print("Loading categories definition from file " + parser_categories_definition_file + " in directory " + parser_categories_definition_directory + " ...");
        }
        // The definition is read first, and its tree-category count and root node index are
        // computed before any parser receives it, so both are ready once the definition is shared.
        categories_definition = new CategoriesDefinition();
        categories_definition.readCategoriesDefinition(parser_categories_definition_directory, parser_categories_definition_file);
        categories_definition.computeNumberOfTreeCategories();
        categories_definition.computeRootNodeIndex();

        if (verbose) {
            System.out.println("\tDone");
        }

        // strategy 3 (precompiled chart) is not supported here
        if (parsing_strategy_choice == 3) {
            throw new IllegalArgumentException("Strategy 'AbstractTreeParser.PRECOMPILED_CHART_STRATEGY' isn't supported by PatternsModelParser_copy (usage of PrecompiledChartParser)");
        }
        // strategy 4 loads no parser
        if (parsing_strategy_choice != 4) {
            // Chargement du parser naturel
            if (verbose) {
                System.out.print("Loading Viterbi Patterns model from file " + parser_viterbi_patterns_model_file + " in directory " + parser_viterbi_patterns_model_directory + " ...");
            }


            // Strategy 1: the patterns are loaded and passed straight to the ViterbiPatternsModel
            // constructor.
            if (parsing_strategy_choice == 1) {
                viterbi_parser = new ViterbiPatternsModel(ViterbiPatternsModel.loadViterbiPatterns(parser_viterbi_patterns_model_directory, parser_viterbi_patterns_model_file));
            } else if (parsing_strategy_choice == 2) {

                // Variants 1 and 2 also need the definition's closure array for insertion, so it
                // is computed here, before the definition is given to the parser below.
                if (parsing_variant_choice == 0) {
                    viterbi_parser = new ViterbiLikeCRTP();
                } else if (parsing_variant_choice == 1) {
                    viterbi_parser = new TreePruningCRTP();
                    categories_definition.computeArrayOfClosureForInsertion();
                } else if (parsing_variant_choice == 2) {
                    viterbi_parser = new CanonicalTreePruningParser();
                    categories_definition.computeArrayOfClosureForInsertion();
                }

                ((ContextReductionTreeParser) viterbi_parser).setViterbiPatterns(ViterbiPatternsModel.loadViterbiPatterns(parser_viterbi_patterns_model_directory, parser_viterbi_patterns_model_file));
                ((ContextReductionTreeParser) viterbi_parser).setTalCategoriesDefinition(categories_definition);


            }
            // Both strategies share this tail: the parser gets the definition, then sets up its
            // global parameters, and its root node variables are initialized last, once the
            // definition is in place.
            viterbi_parser.setCategoriesDefinition(categories_definition);
            viterbi_parser.initializeGlobalParameters();
            if (verbose) {
                System.out.println("\tDone");
            }
            viterbi_parser.initializeRootNodeVariables();

        }
        viterbi_parser.cd = categories_definition;
        // breaking_category_identifiers must have been set with setBreakingCategoryIdentifiers
        // before initialize, because its size is read here; the resulting indexes go to both the
        // parser and the definition.
        computeBreakingCategoryIndexes(breaking_category_identifiers);
    }


    /**
     * This setter and the next two only store values; computeSurprisalSequence and
     * addToFileColumnsOutput read them later, so they must be set before those run.
     */
    public void setNonConditionalCountTable(CountTable non_conditional_count_table) {
        this.non_conditional_count_table = non_conditional_count_table;

    }

    public void setNonConditionalViterbiPattern(ViterbiPattern non_conditional_viterbi_pattern) {
        this.non_conditional_viterbi_pattern = non_conditional_viterbi_pattern;
    }


    public void setLogOfLexiconCumulativeFrequency(float logarithm_of_lexicon_cumulative_frequency) {
        this.logarithm_of_lexicon_cumulative_frequency = logarithm_of_lexicon_cumulative_frequency;
    }

    /**
     * Forwards the flag to the parser; parseSequence and parseSampleStepByStep(Vector) read it
     * back through getComputeScoreFlag to decide whether token scores are collected.
     */
    public void setComputeScoreFlag(boolean compute_score_flag) {
        viterbi_parser.setComputeScoreFlag(compute_score_flag);
    }

    /**
     * Only a TreePruningCRTP parser, or a subclass of it, receives the flag; for any other parser
     * the call does nothing.
     */
    public void setTryToInsertCloseRootNode(boolean try_to_insert_close_root_node_flag) {
        if (viterbi_parser instanceof TreePruningCRTP) {
            ((TreePruningCRTP) viterbi_parser).setTryToInsertCloseRootNode(try_to_insert_close_root_node_flag);
        }
    }


    /**
     * Stores the location of the patterns file; nothing is loaded until initialize.
     */
    public void setViterbiPatternsModelParserFile(File parser_viterbi_patterns_model_directory, String parser_viterbi_patterns_model_file) {
        this.parser_viterbi_patterns_model_directory = parser_viterbi_patterns_model_directory;
        this.parser_viterbi_patterns_model_file = parser_viterbi_patterns_model_file;
    }

    public void setCategoriesDefinitionParserFile(File parser_categories_definition_directory, String parser_categories_definition_file) {
        this.parser_categories_definition_directory = parser_categories_definition_directory;
        this.parser_categories_definition_file = parser_categories_definition_file;
    }


    /**
     * Converts each identifier to an index with computeIndexFromId, then to a global tree index
     * with getGlobalTreeIndex(index, (byte) 2, 0), the same conversion the cutting methods apply
     * to tokens, so the values compare directly. With identifiers {"Wd"} the array has one
     * element; with an empty vector it has none and no token ever counts as breaking.
     */
    public void computeBreakingCategoryIndexes(Vector breaking_identifiers) {
        breaking_category_indexes = new int[breaking_identifiers.size()];
        int category_index = -1;
        for (int i = 0; i < breaking_identifiers.size(); i++) {
            category_index = categories_definition.computeIndexFromId((String) breaking_identifiers.get(i));
            int breaking_category_index = categories_definition.
                    getGlobalTreeIndex(category_index,
                    (byte) 2, 0);

            breaking_category_indexes[i] = breaking_category_index;

        }
        viterbi_parser.setBreakingCategoryIndexes(breaking_category_indexes);
        categories_definition.setBreakingCategoryIndexes(breaking_category_indexes);
    }


    /**
     * This method and the next two only forward their argument to the parser method of the same
     * name.
     */
    public void startsSequenceWithBreakingCategoryPattern(boolean flag) {
        viterbi_parser.startsSequenceWithBreakingCategoryPattern(flag);
    }


    public void startsSequenceWithPattern(int root_node_opening_pattern_index) {
        viterbi_parser.startsSequenceWithPattern(root_node_opening_pattern_index);
    }

    public void setClosureAtTheEnd(boolean flag) {
        viterbi_parser.setClosureAtTheEnd(flag);
    }


    /**
     * Always throws UnsupportedOperationException; no factorization scheme can be switched here.
     */
    public void appliesFactorizationScheme(boolean flag) {
        throw new UnsupportedOperationException("Method appliesFactorizationScheme(boolean) isn't supported by PatternsModelParser_copy (usage of PrecompiledChartParser)");
    }


    // ########## METHODS FOR THE PREPARATION OF THE DECODING #############

    /**
     * @param representations : un tableau d'identifiants de catégorie MS
     */
    public Vector computeMSObservations(Vector representations) {
        Vector msobservations = new Vector();

        int category_index = -1;
        MSObservation msobservation = null;

        for (int i = 0; i < representations.size(); i++) {
            String representation = (String) representations.get(i);
            // Representation to category index, then to its global tree index with (byte) 2, 0;
            // every method that compares a token with breaking_category_indexes or indexes a
            // probability array uses this same two-step conversion.
            category_index = categories_definition.computeIndex(representation);

            int ms_category_index = categories_definition.
                    getGlobalTreeIndex(category_index,
                    (byte) 2, 0);


            msobservation = MSObservation.formsObservation(ms_category_index, false);
            msobservations.add(msobservation);
        }

        return msobservations;
    }


    /**
     * Builds one observation holding a probability for each distinct category among a token's
     * propositions. Without frequencies every category gets weight 1 and sum is 1, so each becomes
     * certain. With frequencies, each proposition weighs (f + 1) divided by its category's
     * non-conditional probability, or just f + 1 when that probability is 0, and weights are
     * normalized by their total. Example: frequencies 3 and 1 with probabilities 0.5 and 0.25 give
     * weights 8 and 8, so each category gets 0.5.
     */
    public MSObservation computeMSObservation(Vector<String> representations, Vector<String> frequencies, boolean verbose) {
        MSObservation msobservation = null;
        // Sized by category_index_range, so every global tree index produced below must be smaller
        // than it; an index repeated across propositions adds up in the same cell.
        float[] proba_vector = new float[categories_definition.category_index_range];
        float proba;
        int ms_category_index = -1;
        MSCategoryObs mscategory_obs = null;
        float sum = 0, prob = 0, m4obs = 0, f = 0, p = 0;



        if (verbose) {
            System.out.println("Number of representations = " + representations.size());
        }


        for (int i = 0; i < representations.size(); i++) {
            String representation = representations.get(i);
            int category_index = categories_definition.computeIndex(representation);

            ms_category_index = categories_definition.
                    getGlobalTreeIndex(category_index,
                    (byte) 2, 0);



            // An empty frequency list means the token has no counts: the category is marked with 1
            // and sum is set, not added, to 1. Otherwise frequencies must have at least as many
            // entries as representations, and each must parse as a float.
            if (frequencies.size() == 0) {
                proba_vector[ms_category_index] = 1;
                sum = 1;
            } else {
                f = (Float.parseFloat(frequencies.get(i)));
                m4obs = f + 1;
                // The probability comes from the parser's non-conditional pattern, exponentiated
                // from the log value getLogProbability returns for this category, so the parser
                // must have been built and that field set.
                prob = (float) Math.exp(viterbi_parser.non_conditional_viterbi_pattern.getLogProbability(ms_category_index, 0));


                if (prob != 0) {
                    p = m4obs / prob;
                } else {
                    p = m4obs;
                }

                proba_vector[ms_category_index] += p;

                sum += p;
            }
        }

        msobservation = new MSObservation();


        // Only categories with a nonzero weight are kept, in ascending index order, each with its
        // normalized share.
        for (int j = 0; j < proba_vector.length; j++) {

            if (proba_vector[j] != 0) {
                proba = proba_vector[j] / sum;

                mscategory_obs = new MSCategoryObs(j, proba, null);

                msobservation.mscategories_obs.add(mscategory_obs);
            }
        }

        return msobservation;
    }

    /**
     * Returns, among the representations that map to ms_category_index, the one with the largest
     * integer frequency; on ties the first wins, since the comparison is strict. max_frequency
     * starts at -1 so a frequency of 0 still qualifies; no match returns null. Frequencies must be
     * integer strings: a value like "2.5" throws NumberFormatException.
     */
    public String computeOptimalMSRepresentation(int ms_category_index, Vector representations, Vector frequencies, boolean verbose) {
        float[] proba_vector = new float[categories_definition.category_index_range];
        String optimal_representation = null;
        int max_frequency = -1;



        for (int i = 0; i < representations.size(); i++) {
            String representation = (String) representations.get(i);
            int ms_category_index_2 = categories_definition.computeIndex(representation);

            ms_category_index_2 = categories_definition.
                    getGlobalTreeIndex(ms_category_index_2,
                    (byte) 2, 0);

            if (ms_category_index_2 == ms_category_index) {
                if (Integer.valueOf((String) frequencies.get(i)).intValue() > max_frequency) {
                    optimal_representation = (String) representations.get(i);
                    max_frequency = Integer.valueOf((String) frequencies.get(i)).intValue();
                }
            }
        }
        return optimal_representation;
    }

    /**
     * Delegates to the definition using the propositions of the token's
     * FullMorphosyntacticInformation; any other data type throws ClassCastException.
     */
    public String computeOptimalMSRepresentation(int ms_category_index, TokenRealization tr, boolean verbose) {
        String optimal_representation = categories_definition.computeOptimalProposition(ms_category_index, ((FullMorphosyntacticInformation) tr.getData()).propositions);

        return optimal_representation;
    }


    // ########## METHODS FOR CUTTING SAMPLES INTO SEQUENCES #############

    public Vector breakTheSample(FormatCOLS formatCOLS, boolean verbose) {
        int ms_category_index = -1;

        Vector breaked_sample = new Vector();
        Vector observations = new Vector();
        MSObservation msobservation = null;


        if (verbose) {
            System.out.println("Sample size : " + formatCOLS.getSize());
        }


        for (int i = 0; i < formatCOLS.getSize(); i++) {
            if (observations.size() == 8) {
            }
            String representation = (String) formatCOLS.category_representations.get(i);
            int category_index = categories_definition.computeIndex(representation);

            ms_category_index = categories_definition.
                    getGlobalTreeIndex(category_index,
                    (byte) 2, 0);

            msobservation = MSObservation.formsObservation(ms_category_index, false);
            observations.add(msobservation);

            // The inner break stops at the first match, so the sequence is added once even if an
            // index appears twice in the array; a fresh vector is then started so the stored one
            // is not changed later.
            for (int j = 0; j < breaking_category_indexes.length; j++) {

                if (breaking_category_indexes[j] == ms_category_index) {
                    breaked_sample.add(observations);
                    observations = new Vector();
                    break;
                }

            }
        }


        return breaked_sample;
    }


    /**
     * Walks the MARS XML tree. In node state 1 or 2 a sample element starts new result lists, a
     * token element starts new proposition and frequency lists, and a proposition element records
     * its msc and optional frequency. When a token element is met in state 0, its propositions
     * become one observation through computeMSObservation and the breaking test runs.
     */
    public Vector breakTheSample(FormatMARS mars, boolean verbose) {
        int ms_category_index = -1;

        Vector sample_of_morphosyntactic_tags_indexes_frequencies = null;

        Vector breaked_sample = null;
        Vector observations = null;
        MSObservation msobservation = null;

        XmlData xml_data = mars.getXmlData();

        Vector propositions = null;
        int category_index = 0;


        xml_data.initializeTreeTraversal();

        while (xml_data.traverse()) {
            XmlElement current_element = xml_data.getCurrentElement();

            if (xml_data.getCurrentNodeState() == 1 || xml_data.getCurrentNodeState() == 2) {
                if (xml_data.getElementName(current_element) == "sample") {
                    breaked_sample = new Vector();
                    observations = new Vector();
                } else if (xml_data.getElementName(current_element) == "token") {
                    propositions = new Vector();
                    sample_of_morphosyntactic_tags_indexes_frequencies = new Vector();
                } else if (xml_data.getElementName(current_element) == "proposition") {
                    String representation = xml_data.getAttributeValue(current_element, "msc");
                    String frequency = xml_data.getAttributeValue(current_element, "frequency");

                    // Either all or none of a token's propositions should carry a frequency,
                    // because computeMSObservation pairs the two lists by position and treats an
                    // empty frequency list as uniform.
                    if (frequency != null) {
                        sample_of_morphosyntactic_tags_indexes_frequencies.add(frequency);
                    }

                    // ms_category_index is overwritten by each proposition, so the breaking test
                    // after the token uses the index of its last proposition.
                    category_index = categories_definition.computeIndex(representation);

                    ms_category_index = categories_definition.
                            getGlobalTreeIndex(category_index,
                            (byte) 2, 0);

                    propositions.add(representation);

                }
            } else if (xml_data.getCurrentNodeState() == 0 && xml_data.getElementName(current_element) == "token") {
                msobservation = computeMSObservation(propositions, sample_of_morphosyntactic_tags_indexes_frequencies, false);

                observations.add(msobservation);

                for (int j = 0; j < breaking_category_indexes.length; j++) {

                    if (breaking_category_indexes[j] == ms_category_index) {
                        breaked_sample.add(observations);
                        if (verbose) {
                            System.out.println("NEW SENTENCE " + observations.size());
                        }
                        observations = new Vector();
                        break;
                    }
                }
            }
        }


        return breaked_sample;
    }

    /**
     * General cutter for FormatSYNT or FormatMARS input; any other format leaves xml_data null and
     * the traversal call fails. Besides tokens with propositions, category elements carrying both
     * form and features yield observations directly from their features. A sequence closes after a
     * breaking token, at the end of an utterance when breaks_at_utterances is set, or at the end
     * of a category element whose label is a root node category.
     */
    public Vector breakTheSample(Object format, boolean unstable_attributes, boolean breaks_at_utterances, boolean verbose) {
        int ms_category_index = -1;

        Vector sample_of_morphosyntactic_tags_indexes_frequencies = null;

        Vector breaked_sample = null;
        Vector observations = null;
        MSObservation msobservation = null;

        XmlData xml_data = null;

        Vector propositions = null;
        String representation = null;
        String features = null;
        int category_index = 0;
        boolean break_sequence = false;


        if (format instanceof FormatSYNT) {
            xml_data = ((FormatSYNT) format).getXmlData();
        } else if (format instanceof FormatMARS) {
            xml_data = ((FormatMARS) format).getXmlData();
        }

        xml_data.initializeTreeTraversal();

        while (xml_data.traverse()) {
            XmlElement current_element = xml_data.getCurrentElement();

            if (xml_data.getCurrentNodeState() == 1 || xml_data.getCurrentNodeState() == 2) {
                if (xml_data.getElementName(current_element) == "sample" || xml_data.getElementName(current_element) == "sample") {
                    breaked_sample = new Vector();
                    observations = new Vector();
                    break_sequence = false;
                } else if (xml_data.getElementName(current_element) == "category") {
                    representation = xml_data.getAttributeValue(current_element, "form");
                    features = xml_data.getAttributeValue(current_element, "features");

                    // A category element lacking either attribute adds nothing to the sequence.
                    if (representation != null && features != null) {
                        msobservation = MSObservation.formsObservation(categories_definition, features, false);

                        observations.add(msobservation);
                    }

                } else if (xml_data.getElementName(current_element) == "token") {
                    propositions = new Vector();
                    sample_of_morphosyntactic_tags_indexes_frequencies = new Vector();
                } else if (xml_data.getElementName(current_element) == "proposition") {
                    representation = xml_data.getAttributeValue(current_element, "msc");
                    String frequency = xml_data.getAttributeValue(current_element, "frequency");

                    if (frequency != null) {
                        sample_of_morphosyntactic_tags_indexes_frequencies.add(frequency);
                    }

                    category_index = categories_definition.computeIndex(representation);

                    ms_category_index = categories_definition.
                            getGlobalTreeIndex(category_index,
                            (byte) 2, 0);

                    propositions.add(representation);

                }
            } else if (xml_data.getCurrentNodeState() == 0) {

                if (xml_data.getElementName(current_element) == "utterance") {
                    if (breaks_at_utterances) {
                        break_sequence = true;
                    }
                } else if (xml_data.getElementName(current_element) == "token") {
                    msobservation = computeMSObservation(propositions, sample_of_morphosyntactic_tags_indexes_frequencies, false);
                    observations.add(msobservation);

                    for (int j = 0; j < breaking_category_indexes.length; j++) {

                        if (breaking_category_indexes[j] == ms_category_index) {
                            break_sequence = true;
                            break;

                        }
                    }
                } else if (xml_data.getElementName(current_element) == "category") {
                    category_index = categories_definition.computeIndex(xml_data.getAttributeValue(current_element, "label"));

                    if (categories_definition.isRootNodeCategory(category_index)) {
                        break_sequence = true;
                    }
                }

                // The test runs after any element seen in state 0, and the flag is cleared after
                // use. Two triggers in a row, such as a breaking token followed by the end of its
                // utterance, add an empty sequence for the second one.
                if (break_sequence) {



                    breaked_sample.add(observations);
                    if (verbose) {
                        System.out.println("NEW SEQUENCE " + observations.size());

                    }
                    observations = new Vector();

                    break_sequence = false;
                }


            }
        }

        if (verbose) {
            System.out.println("Sequences = " + breaked_sample.size());
        }

        return breaked_sample;
    }


    /**
     * Same traversal and breaking rule as breakTheSample(FormatMARS), but each sentence is parsed
     * with parseSequence as soon as it closes, while per-token frequencies, propositions and forms
     * are kept in the current_sentence_* fields. The returned value is the list of cut observation
     * sequences; the trees parseSequence produces are not kept here.
     */
    public Vector parseSampleStepByStep(FormatMARS mars, boolean verbose) {

        int ms_category_index = -1;

        Vector sample_of_morphosyntactic_tags_indexes_frequencies = null;

        Vector breaked_sample = null;
        Vector observations = null;

        MSObservation msobservation = null;

        XmlData xml_data = mars.getXmlData();

        String realization = null;
        Vector propositions = null;
        int category_index = 0;



        xml_data.initializeTreeTraversal();
        int sample_position_offset = 0;

        while (xml_data.traverse()) {
            XmlElement current_element = xml_data.getCurrentElement();

            if (xml_data.getCurrentNodeState() == 1 || xml_data.getCurrentNodeState() == 2) {
                if (xml_data.getElementName(current_element) == "sample") {
                    breaked_sample = new Vector();
                    observations = new Vector();
                    current_sentence_frequencies = new Vector();
                    current_sentence_ms_representations = new Vector();
                    current_sentence_forms = new Vector();

                } else if (xml_data.getElementName(current_element) == "token") {
                    realization = xml_data.getAttributeValue(current_element, "form");
                    propositions = new Vector();
                    sample_of_morphosyntactic_tags_indexes_frequencies = new Vector();

                } else if (xml_data.getElementName(current_element) == "proposition") {
                    String representation = xml_data.getAttributeValue(current_element, "msc");
                    String frequency = xml_data.getAttributeValue(current_element, "frequency");

                    if (frequency != null) {
                        sample_of_morphosyntactic_tags_indexes_frequencies.add(frequency);
                    }

                    category_index = categories_definition.computeIndex(representation);

                    ms_category_index = categories_definition.
                            getGlobalTreeIndex(category_index,
                            (byte) 2, 0);

                    propositions.add(representation);


                }
            } else {
                if (xml_data.getCurrentNodeState() == 0 && xml_data.getElementName(current_element) == "token") {

                    msobservation = computeMSObservation(propositions, sample_of_morphosyntactic_tags_indexes_frequencies, false);
                    observations.add(msobservation);

                    // Entries are added in step with observations, so index i of each
                    // current_sentence_* vector belongs to token i of the current sentence.
                    current_sentence_frequencies.add(sample_of_morphosyntactic_tags_indexes_frequencies);
                    current_sentence_ms_representations.add(propositions);
                    current_sentence_forms.add(realization);


                    for (int j = 0; j < breaking_category_indexes.length; j++) {

                        if (breaking_category_indexes[j] == ms_category_index) {
                            breaked_sample.add(observations);
                            if (verbose) {
                                System.out.println("NEW SENTENCE " + observations.size());
                            }

                            // Parsing runs while the current_sentence_* fields still hold this
                            // sentence; they are replaced only afterwards. sample_position_offset
                            // is the number of tokens in earlier sentences: with sentences of 5
                            // and 3 tokens, the second is parsed with offset 5 and a third would
                            // get 8.
                            parseSequence(observations, sample_position_offset, verbose);

                            sample_position_offset += observations.size();
                            observations = new Vector();
                            current_sentence_frequencies = new Vector();
                            current_sentence_ms_representations = new Vector();
                            current_sentence_forms = new Vector();
                            break;
                        }

                    }
                }
            }
        }

        return breaked_sample;
    }

    /**
     * SYNT variant: each category element with form and features is one token whose only
     * proposition is its features string with frequency "1". The breaking test uses the token's
     * own index, and the break check runs after every traversal step, so the sentence is parsed
     * right after its breaking token.
     */
    public Vector parseSampleStepByStep(FormatSYNT synt, boolean verbose) {

        int ms_category_index = -1;

        Vector sample_of_morphosyntactic_tags_indexes_frequencies = null;

        Vector breaked_sample = null;
        Vector observations = null;
        MSObservation msobservation = null;

        XmlData xml_data = synt.getXmlData();

        String form = null;

        Vector propositions = null;

        boolean break_sequence = false;


        xml_data.initializeTreeTraversal();
        int sample_position_offset = 0;

        while (xml_data.traverse()) {
            XmlElement current_element = xml_data.getCurrentElement();

            if (xml_data.getCurrentNodeState() == 1 || xml_data.getCurrentNodeState() == 2) {
                if (xml_data.getElementName(current_element) == "sample") {
                    breaked_sample = new Vector();
                    observations = new Vector();
                    current_sentence_frequencies = new Vector();
                    current_sentence_ms_representations = new Vector();
                    current_sentence_forms = new Vector();
                    break_sequence = false;

                } else if (xml_data.getElementName(current_element) == "category") {



                    form = xml_data.getAttributeValue(current_element, "form");
                    String features = xml_data.getAttributeValue(current_element, "features");

                    if (form != null && features != null) {


                        // The features string is converted like any representation, so the result
                        // can be compared with breaking_category_indexes.
                        ms_category_index = categories_definition.getGlobalTreeIndex(categories_definition.computeIndex(features), (byte) 2, 0);

                        msobservation = MSObservation.formsObservation(categories_definition, features, false);

                        observations.add(msobservation);



                        // A one-entry frequency list and a one-entry proposition list give each
                        // token the same shape as a MARS token in the current_sentence_* buffers.
                        sample_of_morphosyntactic_tags_indexes_frequencies = new Vector();
                        sample_of_morphosyntactic_tags_indexes_frequencies.add("1");

                        propositions = new Vector();
                        propositions.add(features);



                        current_sentence_frequencies.add(sample_of_morphosyntactic_tags_indexes_frequencies);
                        current_sentence_ms_representations.add(propositions);
                        current_sentence_forms.add(form);


                        for (int j = 0; j < breaking_category_indexes.length; j++) {

                            if (breaking_category_indexes[j] == ms_category_index) {
                                break_sequence = true;
                                break;

                            }
                        }
                    }


                }
            } else if (xml_data.getCurrentNodeState() == 0) {
            }

            if (break_sequence) {



                breaked_sample.add(observations);
                if (verbose) {
                    System.out.println("NEW SENTENCE " + observations.size());

                }

                parseSequence(observations, sample_position_offset, verbose);

                sample_position_offset += observations.size();
                observations = new Vector();
                current_sentence_frequencies = new Vector();
                current_sentence_ms_representations = new Vector();
                current_sentence_forms = new Vector();

                break_sequence = false;
            }
        }

        return breaked_sample;
    }


    /**
     * Parses a list of token realizations, cutting at each token whose observation has exactly one
     * category that is a breaking one; an ambiguous token such as {Wd, X} never cuts. The last
     * token always closes the final sentence, so every token lands in one. Returns the
     * concatenated trees of all sentences, already shifted to sample positions; an empty list
     * returns an empty vector.
     */
    public Vector<TreeSequenceFactorizer.TreeSequenceElement> parseSampleStepByStep(Vector<TokenRealization> realizations, boolean verbose) {

        Vector breaked_sample = null;
        Vector observations = null;

        MSObservation msobservation = null;


        Vector<TreeSequenceFactorizer.TreeSequenceElement> answer = new Vector();


        boolean break_sequence = false;


        int sample_position_offset = 0;

        breaked_sample = new Vector();
        observations = new Vector();
        current_sentence_forms = new Vector();


        if (viterbi_parser.getComputeScoreFlag()) {
            token_scores = new Vector();
        }

        for (int i = 0; i < realizations.size(); i++) {
            TokenRealization realization = realizations.get(i);
            // Data is either an observation itself or full morphosyntactic information whose
            // projection is used as the observation.
            if (realization.getData() instanceof MSObservation) {
                msobservation = (MSObservation) realization.getData();
            } else if (realization.getData() instanceof FullMorphosyntacticInformation) {
                msobservation = (MSObservation) ((FullMorphosyntacticInformation) realization.getData()).getProjectedInformation();
            }




            observations.add(msobservation);
            String form = realization.getValue();
            current_sentence_forms.add(form);


            break_sequence = false;
            for (int j = 0; j < breaking_category_indexes.length; j++) {


                if (msobservation.mscategories_obs.size() == 1 && msobservation.containsCategoryObs(breaking_category_indexes[j])) {
                    break_sequence = true;
                    break;

                }
            }
            if (i == realizations.size() - 1) {
                break_sequence = true;
            }
            if (break_sequence) {


                breaked_sample.add(observations);

                if (verbose) {
                    System.out.println("NEW SENTENCE " + observations.size());
                }

                answer.addAll(parseSequence(observations, sample_position_offset, verbose));



                // After parseSequence, current_sentence_token_scores has one entry per sentence
                // token, so after each sentence token_scores holds one entry for every token so
                // far; that is the count compared below.
                if (viterbi_parser.getComputeScoreFlag()) {
                    for (int j = 0; j < current_sentence_token_scores.size(); j++) {
                        token_scores.add(current_sentence_token_scores.get(j));
                    }



                    if (verbose) {
                        System.out.println("token scores size : " + token_scores.size());
                    }

                    if (token_scores.size() != (observations.size() + sample_position_offset)) {
                        System.exit(0);
                    }

                }


                // The offset advances only after parsing and score copying, which both use the
                // offset of the sentence just finished.
                sample_position_offset += observations.size();
                observations = new Vector();
                current_sentence_forms = new Vector();

                break_sequence = false;


            }


        }

        return answer;
    }


    /**
     * Forwards the search to the parser, which holds the patterns.
     */
    public int searchForRootNodePatternIndex(byte TREE_TEXTUAL_SEQUENCE) {
        return viterbi_parser.searchForRootNodePatternIndex(TREE_TEXTUAL_SEQUENCE);
    }

    /**
     * Must be called before initialize, which reads this vector to compute
     * breaking_category_indexes.
     */
    public void setBreakingCategoryIdentifiers(Vector breaking_category_identifiers) {
        this.breaking_category_identifiers = breaking_category_identifiers;

    }

    // ========================================
    // ======= DECODER ========
    // ========================================

    public Vector computeSurprisal(Vector token_realizations, String decoding_mode, boolean verbose) {

        Vector breaked_sample = new Vector();
        Vector observations = null;
        Vector current_sentence_realizations_token = null;
        MSObservation msobservation = null;


        flat_token_scores = new Vector();
        Vector sentence_scores = null;

        observations = new Vector();
        current_sentence_realizations_token = new Vector();
        current_sentence_forms = new Vector();



        for (int i = 0; i < token_realizations.size(); i++) {
            TokenRealization realization = (TokenRealization) token_realizations.get(i);

            if (realization.getData() instanceof MSObservation) {
                msobservation = (MSObservation) realization.getData();
            } else if (realization.getData() instanceof FullMorphosyntacticInformation) {
                msobservation = (MSObservation) ((FullMorphosyntacticInformation) realization.getData()).getProjectedInformation();
            }

            observations.add(msobservation);
            current_sentence_realizations_token.add(realization);

            boolean break_sequence = false;
            for (int j = 0; j < breaking_category_indexes.length; j++) {


                if (msobservation.mscategories_obs.size() == 1 && msobservation.containsCategoryObs(breaking_category_indexes[j])) {
                    break_sequence = true;
                    break;

                }
            }
            if (i == token_realizations.size() - 1) {
                break_sequence = true;
            }
            if (break_sequence) {


                breaked_sample.add(observations);

                if (verbose) {
                    System.out.println("NEW SENTENCE " + observations.size());
                }

                sentence_scores = computeSurprisalSequence(observations, current_sentence_realizations_token, decoding_mode, verbose);

                for (int j = 0; j < sentence_scores.size(); j++) {
                    flat_token_scores.add(sentence_scores.get(j));
                }

                // The decoder restarts from the root pattern for every sentence, since
                // computeSurprisalSequence rebuilds its masses on each call.
                observations = new Vector();
                current_sentence_forms = new Vector();

                current_sentence_realizations_token = new Vector();

            }


        }

        return flat_token_scores;
    }

    /**
     * Null until parseSampleStepByStep(Vector) runs with the score flag on; each such call
     * replaces it.
     */
    public Vector getTokenScores() {
        return token_scores;

    }



    // =======  STEP BY STEP PARSING ==============================

    public Vector parseSample(FormatCOLS formatCOLS, boolean verbose) {
        int i;
        int sequence_size;

        Vector temp2;
        Vector breaked_sample2;
        Vector result_sample = new Vector();
        Vector result_sequence;
        int sample_position_offset = 0;


        // Cut the sample into a sequence of sequences
        breaked_sample2 = breakTheSample(formatCOLS, verbose);


        for (i = 0; i < breaked_sample2.size(); i++) {
            if (verbose) {
                System.out.println("===========================");
            }
            if (verbose) {
                System.out.println("Sequence : " + i);
            }

            temp2 = (Vector) breaked_sample2.get(i);
            sequence_size = temp2.size();

            if (verbose) {
                System.out.println("Sequence size : " + temp2.size());
            }
            if (verbose) {
                System.out.println("Sample position offset : " + sample_position_offset);
            }



            // The factorization must be initialized with the sequence before any step; the parser
            // then exposes its step count in factorization_step_index.
            viterbi_parser.initializeFactorization(temp2, false);

            while (viterbi_parser.computeNextFactorization(false)) {
                if (verbose) {
                    System.out.println("Factorization step : " + viterbi_parser.factorization_step_index);
                }

            }

            ///////////////////////////////////////////////////////////////////////////////
            // The upstream solution has been inserted inside 'list_of_trees' Variable
            //////////////////////////////////////////////////////////////////////////////
            result_sequence = viterbi_parser.list_of_trees;

            if (result_sequence == null) {
                result_sequence = viterbi_parser.treatmentOfIsolatedCategories(temp2);
            }


            ///////////////////////////////////////////////////////////////////////
            // Restore original sample indexes 
            //////////////////////////////////////////////////////////////////////
            result_sequence = (Vector) restoreSampleIndexes(result_sequence, sample_position_offset);

            // The offset grows after the shift, so sequences of 4 then 6 tokens are shifted by 0
            // and 4.
            sample_position_offset += sequence_size;

            for (int j = 0; j < result_sequence.size(); j++) {
                result_sample.add(result_sequence.get(j));
            }

        }

        return result_sample;
    }


    // === Le parsing d'une séquence : APPEL AUX METHODES DE FACTORISATION

    public Vector<TreeSequenceFactorizer.TreeSequenceElement> parseSequence(Vector sequence, int sample_position_offset, boolean verbose) {
        int sequence_size;

        Vector temp2;
        Vector result_sample = null;


        if (verbose) {
            System.out.println("===========================");
        }

        temp2 = sequence;
        sequence_size = temp2.size();

        if (verbose) {
            System.out.println("Sequence size : " + temp2.size());
        }
        if (verbose) {
            System.out.println("Sample position offset : " + sample_position_offset);
        }



        if (viterbi_parser.getComputeScoreFlag()) {
            //Compute Probabilities for each step
            viterbi_parser.initializeScore();
            current_sentence_token_scores = null;
        }


        ////////////////////////////////////////////////////
        // On appelle le factorisateur
        ///////////////////////////////////////////////////

        viterbi_parser.initializeFactorization(temp2, false);

        // The first step runs in this if and the rest in the while, so steps continue until one
        // returns false; each step is logged when verbose.
        if (viterbi_parser.computeNextFactorization(false)) {
            if (verbose) {
                System.out.println("Factorization step : " + viterbi_parser.factorization_step_index);
            }

            while (viterbi_parser.computeNextFactorization(false)) {
                if (verbose) {
                    System.out.println("Factorization step : " + viterbi_parser.factorization_step_index);
                }

            }
        }

        ////////////////////////////////////////////////
        // On récupère la solution et on la restaure
        ////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////
        // The upstream solution has been inserted inside 'list_of_trees' Variable
        //////////////////////////////////////////////////////////////////////////////
        result_sample = viterbi_parser.list_of_trees;

        if (viterbi_parser.getComputeScoreFlag()) {
            current_sentence_token_scores = viterbi_parser.getListOfTokenScores();


            // one score per token is expected; otherwise fill with nulls
            if (current_sentence_token_scores.size() - sequence_size != 0) {
                // A mismatch discards every parser score, even when only one is off: a 4-token
                // sequence with 3 scores ends with 4 nulls.
                current_sentence_token_scores = new Vector();

                for (int j = 0; j < sequence_size; j++) {
                    current_sentence_token_scores.add(null);
                }

            }
        }



        // When the factorization produced no tree list, the isolated-category treatment builds one
        // from the raw sequence.
        if (result_sample == null) {
            result_sample = viterbi_parser.treatmentOfIsolatedCategories(temp2);
        }


        ///////////////////////////////////////////////////////////////////////
        // Restore original sample indexes 
        //////////////////////////////////////////////////////////////////////

        return (Vector) restoreSampleIndexes(result_sample, sample_position_offset);
    }




    // =======  STEP BY STEP DECODING ==============================

    public Vector computeSurprisalSequence(Vector observations, Vector realizations, String decoding_mode, boolean verbose) {

        ViterbiPattern[] PATTERN_PARSING_MODEL = viterbi_parser.viterbi_patterns;

        MSObservation msobservation = null;
        TokenRealization realization = null;

        float prob;
        float proba;
        double[] masses;
        double[] next_masses;
        double[] current_log_scores;
        double[] next_log_scores;
        float entropy;
        int successors_number = 0;

        Vector score_vector = new Vector();

        // probability mass of each pattern, starting on the root node opening pattern
        masses = new double[PATTERN_PARSING_MODEL.length];
        // All mass starts on the root node opening pattern, so the first token is scored only from
        // that pattern's transitions.
        masses[viterbi_parser.root_node_opening_pattern_index] = 1.0;

        // best log scores of each pattern (decoding mode "v")
        current_log_scores = new double[PATTERN_PARSING_MODEL.length];


        // observations and realizations are read at the same index, so both must have the same
        // length.
        for (int i = 0; i < observations.size(); i++) {

            msobservation = (MSObservation) observations.get(i);
            realization = (TokenRealization) realizations.get(i);

            proba = 0;
            prob = 0;

            next_masses = new double[PATTERN_PARSING_MODEL.length];

            next_log_scores = new double[PATTERN_PARSING_MODEL.length];
            // initialisation de next_log_scores

            for (int h = 0; h < next_log_scores.length; h++) {
                // In mode "v", -1 marks a target pattern not yet reached in this step.
                next_log_scores[h] = -1;
            }

            successors_number = 0;

            // Patterns with zero mass are skipped, so only patterns reached by the previous token
            // are expanded.
            for (int j = 0; j < masses.length; j++) {
                if (masses[j] != 0) {
                    ViterbiPattern pattern = PATTERN_PARSING_MODEL[j];

                    for (int k = 0; k < msobservation.getListSize(); k++) {

                        MSCategoryObs mscategory_obs = msobservation.getMSCategoryObs(k);
                        int msc_index = mscategory_obs.index;
                        // Only categories with a transition out of the pattern contribute; that
                        // transition gives both the log probability and the target pattern.
                        if (pattern.array_of_transitions[msc_index] != null) {
                            float observation_proba = mscategory_obs.proba;
                            float log_probability = pattern.getLogProbability(msc_index, 0);
                            int target_pattern_index = pattern.getTargetPatternIndex(msc_index, 0);

                            // Worked example: mass 1 on the root, observation categories A 0.6 and
                            // B 0.4, each with transition probability 0.5 to patterns 3 and 5,
                            // give contributions 0.3 and 0.2, so proba is 0.5 and the surprisal
                            // -ln 0.5 is about 0.693.
                            proba = (float) (proba + masses[j] * observation_proba * Math.exp(log_probability));

                            prob = (float) (prob + masses[j] * observation_proba * Math.exp(log_probability)
                                    * Math.exp(-realization.computeFormCatLogprobability(categories_definition, msc_index, non_conditional_count_table)));


                            // Mode "q" adds every contribution into its target pattern; mode "v"
                            // keeps, per target, only the best log score over source pattern and
                            // category, and sets its mass to the exponential of that score. With
                            // any other mode no mass moves and each step ends in the reset branch
                            // below.
                            if (decoding_mode.equals("q")) {
                                next_masses[target_pattern_index] += masses[j] * observation_proba * Math.exp(log_probability);
                            } else if (decoding_mode.equals("v")) {
                                // keep the best path score for each target pattern
                                double log = current_log_scores[j] + Math.log(observation_proba) + log_probability;

                                if (next_log_scores[target_pattern_index] == -1 || next_log_scores[target_pattern_index] < log) {
                                    next_log_scores[target_pattern_index] = log;
                                    next_masses[target_pattern_index] = Math.exp(log);
                                }
                            }


                            successors_number += 1;
                        }
                    }
                }
            }

            // Next masses are normalized to sum 1; in the example above patterns 3 and 5 get 0.6
            // and 0.4. In mode "v" only the masses are normalized, not the log scores carried to
            // the next token.
            double s1 = 0d;

            for (int j = 0; j < next_masses.length; j++) {
                s1 += (next_masses[j]);
            }

            if (s1 != 0) {
                for (int j = 0; j < masses.length; j++) {
                    if (next_masses[j] != 0) {
                        next_masses[j] /= s1;
                    }
                }
            } else {
                // When no transition matched, the mass is put on pattern 0 and both probabilities
                // set to 1, so this token scores 0 surprisal and decoding goes on from pattern 0.
                next_masses[0] = 1;
                proba = 1;
                prob = 1;
            }

            // Entropy after the token minus entropy before it, both computed on normalized mass
            // vectors.
            entropy = Descriptive.entropy(next_masses) - Descriptive.entropy(masses);

            masses = next_masses;

            if (decoding_mode.equals("v")) {
                current_log_scores = next_log_scores;
            }

            score_vector.add(new ItemScoreFlat((float) -Math.log(proba), (float) -Math.log(prob), entropy));
        }



        return score_vector;
    }


    /* =================================
     * ===========  PARSER ===  =========
     * =================================
     */
    public Vector parseSample(FormatMARS mars, boolean verbose) {
        int i;
        int sequence_size;

        Vector temp2;
        Vector breaked_sample2;
        Vector result_sample = new Vector();
        Vector result_sequence;
        int sample_position_offset = 0;


        // Cut the sample into a sequence of sequences
        breaked_sample2 = breakTheSample(mars, verbose);


        for (i = 0; i < breaked_sample2.size(); i++) {
            if (verbose) {
                System.out.println("===========================");
            }
            if (verbose) {
                System.out.println("Sequence : " + i);
            }

            temp2 = (Vector) breaked_sample2.get(i);
            sequence_size = temp2.size();

            if (verbose) {
                System.out.println("Sequence size : " + temp2.size());
            }
            if (verbose) {
                System.out.println("Sample position offset : " + sample_position_offset);
            }



            viterbi_parser.initializeFactorization(temp2, false);

            while (viterbi_parser.computeNextFactorization(false)) {
                if (verbose) {
                    System.out.println("Factorization step : " + viterbi_parser.factorization_step_index);
                }

            }

            ///////////////////////////////////////////////////////////////////////////////
            // The upstream solution has been inserted inside 'list_of_trees' Variable
            //////////////////////////////////////////////////////////////////////////////
            result_sequence = viterbi_parser.list_of_trees;

            if (result_sequence == null) {
                result_sequence = viterbi_parser.treatmentOfIsolatedCategories(temp2);
            }


            ///////////////////////////////////////////////////////////////////////
            // Restore original sample indexes 
            //////////////////////////////////////////////////////////////////////
            result_sequence = (Vector) restoreSampleIndexes(result_sequence, sample_position_offset);

            sample_position_offset += sequence_size;

            for (int j = 0; j < result_sequence.size(); j++) {
                result_sample.add(result_sequence.get(j));
            }

        }

        return result_sample;
    }
    
  
    
    /**
     * Cuts with the general cutter and hands each sequence to parseSequence, which also handles
     * scoring, the isolated-category fallback and the position shift; results are concatenated in
     * sequence order.
     */
    public Vector parseSample(Object format, boolean breaks_at_utterances, boolean verbose) {
        int i;
        int sequence_size;

        Vector temp2;
        Vector breaked_sample2;
        Vector result_sample = new Vector();
        Vector result_sequence;
        int sample_position_offset = 0;


        // Cut the sample into a sequence of sequences
        breaked_sample2 = breakTheSample(format, false, breaks_at_utterances, verbose);


        for (i = 0; i < breaked_sample2.size(); i++) {

            temp2 = (Vector) breaked_sample2.get(i);
            sequence_size = temp2.size();


            result_sequence = parseSequence(temp2, sample_position_offset, verbose);


            sample_position_offset += sequence_size;

            for (int j = 0; j < result_sequence.size(); j++) {
                result_sample.add(result_sequence.get(j));

            }

        }

        return result_sample;
    }
    // ==========================================
    // ===== restoreSampleIndexes: UTILS =========
    // ==========================================

    // Shifts the leaf positions (other than -3, the empty position) by the sample offset
    public Iterable<TreeSequenceFactorizer.TreeSequenceElement> restoreSampleIndexes(Iterable<TreeSequenceFactorizer.TreeSequenceElement> result_sample, int sample_position_offset) {


        // Elements are changed in place and the same iterable is returned. The node that is
        // current right after initializeTreeTraversal is handled first, then traverse(1, 2) visits
        // the others until it returns null. Example: a leaf at position 2 in a sequence with
        // offset 5 ends at 7.
        for (TreeSequenceFactorizer.TreeSequenceElement element : result_sample) {

            element.initializeTreeTraversal();


            if (element.getCurrentNode().isLeaf() && element.getCurrentCategoryPosition() != -3) {
                element.setCurrentCategoryPosition(element.getCurrentCategoryPosition() + sample_position_offset);

            }


            while (element.traverse(1, 2) != null) {
                if (element.getCurrentNode().isLeaf() && element.getCurrentCategoryPosition() != -3) {

                    element.setCurrentCategoryPosition(element.getCurrentCategoryPosition() + sample_position_offset);

                }
            }

        }

        return result_sample;
    }

    /**
     * Prints each cell of the solution matrix with its row, its column and the identifier of its
     * global tree index.
     */
    public void printSolution(int[][] solution) {
        for (int i = 0; i < solution.length; i++) {
            for (int j = 0; j < solution[i].length; j++) {
                System.out.println("Solution : " + i + "\t" + j + "\t" + categories_definition.getIdFromGlobalTreeIndex(solution[i][j]));
            }
        }
    }

    public void printObservations(Vector observations) {
        for (int i = 0; i < observations.size(); i++) {


            System.out.println("Observation : " + i + "\t" + categories_definition.toString((MSObservation) observations.get(i)));
        }
    }

    /* ==============================
     * ========== TEST ==============
     * ==============================
     */
    public static void main(String[] args) {
        new DefaultPath();
        PatternsModelParser_copy pmparser = new PatternsModelParser_copy();
        Vector result_sample = null;
        FormatCOLS formatCOLS = null;
        Vector breaking_identifiers;

        pmparser.setCategoriesDefinitionParserFile(new File(DefaultPath.RESSOURCE, "GRACE"), "CDTS_v_synt_1_1.xml");
        pmparser.setViterbiPatternsModelParserFile(new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE"), "vp.txt");

        breaking_identifiers = new Vector();
        breaking_identifiers.add("Wd");

        pmparser.setBreakingCategoryIdentifiers(breaking_identifiers);

        // initialize runs after both file setters and the breaking identifiers, as it reads all
        // three.
        pmparser.initialize(2, 0, true);

        File directory = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE//2008-12-15");
        formatCOLS = new FormatSYNT(directory, "M652.etiq.grace_treeB_110CORR.lgram.xml").toCOLS();

        result_sample = pmparser.parseSample(formatCOLS, true);

        File output_directory = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE");
        String output_file = "test.result_final.xml";
        FormatSYNT synt = FormatSYNT.createOutput(pmparser.categories_definition, formatCOLS, output_file, result_sample);
        synt.xml_data.setStylesheetInformation("text/xsl", "synt_format.xsl");
        synt.saveXmlFile(output_directory, output_file);
    }

    /**
     * Without scores only the five base columns are created.
     */
    public FileColumns createFileColumnsOutput(Vector realizations, Vector elements) {
        return createFileColumnsOutput(realizations, elements, null);
    }

    public FileColumns createFileColumnsOutput(Vector realizations, Vector elements, Vector scores) {
        return addToFileColumnsOutput(null, realizations, elements, scores);
    }

    /**
     * Flattens parsed trees into one line per node, creating the columns when columns is null or
     * appending to an existing table. Column order is fixed: form, id, cat_index, position,
     * token_index, then, with scores, nine score columns; the getColumn indexes 5 to 13 used when
     * appending follow the addColumn order, so the two lists must change together. Realizations
     * and scores are read through a counter that moves only on nodes holding a token, so both must
     * list exactly those tokens in tree order, and scores entries must be ItemScore.
     */
    public FileColumns addToFileColumnsOutput(FileColumns columns, Vector realizations, Vector elements, Vector scores) {
        Vector logprobamaxs = null;
        Vector max_surprisals = null;
        Vector dambiguities = null;
        Vector surprisals = null;
        Vector ambiguities = null;
        Vector revisiteds = null;
        Vector revisions = null;
        Vector form_logprobas = null;
        Vector form_cat_logprobas = null;
        Vector forms;
        Vector ids;
        Vector positions;
        Vector cat_indexes;
        Vector token_indexes;

        if (columns == null) {
            columns = new FileColumns();
            forms = new Vector();
            ids = new Vector();
            positions = new Vector();
            cat_indexes = new Vector();
            token_indexes = new Vector();
            if (scores != null) {
                logprobamaxs = new Vector();
                max_surprisals = new Vector();
                dambiguities = new Vector();
                surprisals = new Vector();
                revisions = new Vector();
                revisiteds = new Vector();
                ambiguities = new Vector();
                form_logprobas = new Vector();
                form_cat_logprobas = new Vector();
            }
            columns.addColumn(forms, "string", "form");
            columns.addColumn(ids, "string", "id");
            columns.addColumn(cat_indexes, "integer", "cat_index");
            columns.addColumn(positions, "integer", "position");
            columns.addColumn(token_indexes, "integer", "token_index");
            if (scores != null) {
                columns.addColumn(logprobamaxs, "string", "logprobamax");
                columns.addColumn(max_surprisals, "string", "max_surprisal");
                columns.addColumn(surprisals, "string", "surprisal");
                columns.addColumn(ambiguities, "string", "ambiguity");
                columns.addColumn(dambiguities, "string", "dambiguity");
                columns.addColumn(revisions, "string", "revision");
                columns.addColumn(revisiteds, "string", "revisited");
                columns.addColumn(form_logprobas, "string", "form_logproba");
                columns.addColumn(form_cat_logprobas, "string", "form_cat_logproba");
            }
        } else {
            forms = columns.getColumn(0);
            ids = columns.getColumn(1);
            cat_indexes = columns.getColumn(2);
            positions = columns.getColumn(3);
            token_indexes = columns.getColumn(4);
            // Score columns are taken from an existing table only when it has at least 14 columns:
            // the five base ones plus nine.
            if (scores != null && columns.number_of_columns >= 14) {
                logprobamaxs = columns.getColumn(5);
                max_surprisals = columns.getColumn(6);
                surprisals = columns.getColumn(7);
                ambiguities = columns.getColumn(8);
                dambiguities = columns.getColumn(9);
                revisions = columns.getColumn(10);
                revisiteds = columns.getColumn(11);
                form_logprobas = columns.getColumn(12);
                form_cat_logprobas = columns.getColumn(13);
            }
        }

        String logprobamax = null;
        String max_surprisal = null;
        String ambiguity_variation = null;
        String surprisal = null;
        String ambiguity = null;
        String revision_distance = null;
        String revision_score = null;
        String form_logproba = null;
        String form_cat_logproba = null;
        // index of the next token realization
        int token_position = 0;

        // Each element gives a line for its root, a line for every descendant reached with
        // displacement 1 or 2, and one closing line.
        for (int i = 0; i < elements.size(); i++) {
            TreeSequenceFactorizer.TreeSequenceElement element = (TreeSequenceFactorizer.TreeSequenceElement) elements.get(i);
            element.initializeTreeTraversal();
            IntNode root_node = element.getCurrentNode();
            int node_id = root_node.getId();
            // The root's node id is mapped with getAssociatedGlobalTreeIndex(..., (byte) 1) before
            // its identifier is looked up.
            int global_tree_index = categories_definition.getAssociatedGlobalTreeIndex(node_id, (byte) 1);
            String category_id = categories_definition.getIdFromGlobalTreeIndex(global_tree_index);
            int category_position = ((TreeSequenceFactorizer.DataTreeSequenceElement) root_node.getData()).getCategoryPosition();
            String form;
            String position;
            String token_index;

            // Positions -1 and -3 mark nodes with no token: their line has null form, position,
            // token index and scores, and token_position does not move.
            if (category_position != -1 && category_position != -3) {
                form = ((TokenRealization) realizations.get(token_position)).getValue();
                position = "" + ((TokenRealization) realizations.get(token_position)).getStartingPosition();
                token_index = "" + ((TokenRealization) realizations.get(token_position)).getTokenDescriptionIndex();
                if (scores != null) {
                    // Numbers are stored as strings by concatenation with the empty string; values
                    // left null stay null in the column.
                    logprobamax = "" + ((ItemScore) scores.get(token_position)).logprobamax;
                    max_surprisal = "" + ((ItemScore) scores.get(token_position)).max_surprisal;
                    ambiguity_variation = "" + ((ItemScore) scores.get(token_position)).ambiguity_variation;
                    surprisal = "" + ((ItemScore) scores.get(token_position)).surprisal;
                    ambiguity = "" + ((ItemScore) scores.get(token_position)).ambiguity;
                    revision_distance = "" + ((ItemScore) scores.get(token_position)).revision_distance;
                    revision_score = "" + ((ItemScore) scores.get(token_position)).revision_score;
                    form_logproba = "" + ((TokenRealization) realizations.get(token_position)).computeFormLogprobability(global_tree_index, logarithm_of_lexicon_cumulative_frequency, non_conditional_viterbi_pattern);
                    form_cat_logproba = "" + ((TokenRealization) realizations.get(token_position)).computeFormCatLogprobability(categories_definition, global_tree_index, non_conditional_count_table);
                }
                token_position++;
            } else {
                form = null;
                position = null;
                token_index = null;
                logprobamax = null;
                max_surprisal = null;
                ambiguity_variation = null;
                revision_distance = null;
                surprisal = null;
                ambiguity = null;
                revision_score = null;
                form_logproba = null;
                form_cat_logproba = null;
            }

            forms.add(form);
            ids.add(category_id);
            positions.add(position);
            cat_indexes.add("" + global_tree_index);
            token_indexes.add(token_index);
            if (scores != null) {
                logprobamaxs.add(logprobamax);
                max_surprisals.add(max_surprisal);
                dambiguities.add(ambiguity_variation);
                surprisals.add(surprisal);
                ambiguities.add(ambiguity);
                revisions.add(revision_distance);
                revisiteds.add(revision_score);
                form_logprobas.add(form_logproba);
                form_cat_logprobas.add(form_cat_logproba);
            }

            // For a descendant holding a token, the node id is used directly as its global tree
            // index; a node without a token is mapped with getAssociatedGlobalTreeIndex(...,
            // (byte) 1), like the root.
            if (root_node.getChildNumber() != 0) {
                while (element.traverse(1, 2, 0) != null) {
                    IntNode current_node = element.getCurrentNode();
                    global_tree_index = current_node.getId();
                    String current_id = categories_definition.getIdFromGlobalTreeIndex(global_tree_index);
                    if (current_id == null || current_id.length() == 0) {
                        current_id = categories_definition.getIdFromGlobalTreeIndex(global_tree_index);
                    }
                    int current_position = ((TreeSequenceFactorizer.DataTreeSequenceElement) current_node.getData()).getCategoryPosition();

                    if (current_position != -1 && current_position != -3) {
                        form = ((TokenRealization) realizations.get(token_position)).getValue();
                        position = "" + ((TokenRealization) realizations.get(token_position)).getStartingPosition();
                        token_index = "" + ((TokenRealization) realizations.get(token_position)).getTokenDescriptionIndex();
                        if (scores != null) {
                            logprobamax = "" + ((ItemScore) scores.get(token_position)).logprobamax;
                            max_surprisal = "" + ((ItemScore) scores.get(token_position)).max_surprisal;
                            ambiguity_variation = "" + ((ItemScore) scores.get(token_position)).ambiguity_variation;
                            surprisal = "" + ((ItemScore) scores.get(token_position)).surprisal;
                            ambiguity = "" + ((ItemScore) scores.get(token_position)).ambiguity;
                            revision_distance = "" + ((ItemScore) scores.get(token_position)).revision_distance;
                            revision_score = "" + ((ItemScore) scores.get(token_position)).revision_score;
                            form_logproba = "" + ((TokenRealization) realizations.get(token_position)).computeFormLogprobability(global_tree_index, logarithm_of_lexicon_cumulative_frequency, non_conditional_viterbi_pattern);
                            form_cat_logproba = "" + ((TokenRealization) realizations.get(token_position)).computeFormCatLogprobability(categories_definition, global_tree_index, non_conditional_count_table);
                        }
                        token_position++;
                    } else {
                        form = null;
                        position = null;
                        token_index = null;
                        logprobamax = null;
                        max_surprisal = null;
                        ambiguity_variation = null;
                        surprisal = null;
                        revision_distance = null;
                        ambiguity = null;
                        revision_score = null;
                        form_logproba = null;
                        form_cat_logproba = null;
                        int current_node_id = current_node.getId();
                        global_tree_index = categories_definition.getAssociatedGlobalTreeIndex(current_node_id, (byte) 1);
                        current_id = categories_definition.getIdFromGlobalTreeIndex(global_tree_index);
                        categories_definition.getLabelFromGlobalTreeIndex(global_tree_index);
                    }

                    // only nodes reached with displacement 1 or 2 give an output line
                    if (element.getDisplacement() != 1 && element.getDisplacement() != 2) {
                        if (element.getDisplacement() == 0) {
                        }
                        // token_position was already advanced above, so a skipped node holding a
                        // token still consumes its realization and its score.
                        continue;
                    }

                    forms.add(form);
                    ids.add(current_id);
                    positions.add(position);
                    cat_indexes.add("" + global_tree_index);
                    token_indexes.add(token_index);
                    if (scores != null) {
                        logprobamaxs.add(logprobamax);
                        max_surprisals.add(max_surprisal);
                        dambiguities.add(ambiguity_variation);
                        surprisals.add(surprisal);
                        ambiguities.add(ambiguity);
                        revisions.add(revision_distance);
                        revisiteds.add(revision_score);
                        form_logprobas.add(form_logproba);
                        form_cat_logprobas.add(form_cat_logproba);
                    }
                }
            }

            // closing line of the element
            int closing_tree_index = categories_definition.getAssociatedGlobalTreeIndex(global_tree_index, (byte) 3);
            // closing_tree_index comes from global_tree_index as last set: the root's index when
            // the root has no children, otherwise the last visited node's. The closing line
            // repeats the form, position and scores left over from that node.
            String closing_id = categories_definition.getIdFromGlobalTreeIndex(closing_tree_index);
            forms.add(form);
            ids.add(closing_id);
            positions.add(position);
            cat_indexes.add("" + closing_tree_index);
            token_indexes.add(token_index);
            if (scores != null) {
                logprobamaxs.add(logprobamax);
                max_surprisals.add(max_surprisal);
                dambiguities.add(ambiguity_variation);
                surprisals.add(surprisal);
                ambiguities.add(ambiguity);
                revisions.add(revision_distance);
                revisiteds.add(revision_score);
                form_logprobas.add(form_logproba);
                form_cat_logprobas.add(form_cat_logproba);
            }
        }

        // number_of_lines counts every line in the table, including those added by earlier calls.
        columns.number_of_lines = forms.size();
        return columns;
    }
}
