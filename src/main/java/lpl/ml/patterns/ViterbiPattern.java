package lpl.ml.patterns;

import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.patterns.CountTable;
import lpl.tal.patterns.PatternsDefinition;
import lpl.util.array.ArrayOfInt;

/**
 * This class describes the transitions between root of patterns sequencies
 */
 
public class ViterbiPattern {

    // return value
    public static final int IS_NOT_A_BIGRAM = -1;
    /**
     * both sentinels are -1, so a caller receiving -1 cannot tell which of the two failures
     * happened
     */
    public static final int TRANSITION_NOT_FOUND = -1;
    
    // probability
    public static final float LOG_NULL_PROBABILITY = -20;
    public static final float NULL_INSERTION_PROBABILITY = 0;
    /**
     * this positive value is a sentinel matched with == in the print methods, so it is never a
     * real log probability; since it is greater than any threshold below 200, entries carrying it
     * always pass the threshold filters and are printed as "No proba"
     */
    public static final float NO_PROBABILITY_TRANSITION = 200;

    // pattern_id is the words sequence associated with this pattern 
    public int [] pattern_id;
    
    // pattern_index is the pattern id in the trie
    public int pattern_index; 

    // matrix of transitions (data structure = final state buffer)
    public ViterbiDataStructure [][] array_of_transitions = null;

    /********************  public methods ********************/

    // constructor
    public ViterbiPattern () {}

    // constructor from a pattern index and a pattern id
    public ViterbiPattern (int pattern_index, int [] pattern_id) {
        this.pattern_index = pattern_index;
        this.pattern_id = pattern_id;
    }

    // set the array of transitions of the pattern
    public void setArrayOfTransitions (ViterbiDataStructure [][] array_of_transitions) {
        // the array is kept by reference, so later changes by the caller are seen here
        this.array_of_transitions = array_of_transitions;
    }

    // returns the number of categories with at least one outgoing transition
    public int computeNumberOfEffectiveCategoryTransitions() {
        // this requires array_of_transitions to be non-null, and the count must agree with the
        // rows write() emits
        int cp=0;
        for (int i=0; i<array_of_transitions.length; i++)
            if (array_of_transitions[i] != null) cp++;
        return (cp);
    }

    // returns the number of transitions for a category index i
    // returns 0 if no array associated
    public int getNumberOfCategoryTargetPatternTransitions (int i) {
        // only null is guarded; an index outside the array still throws
        if (array_of_transitions != null)
            if(array_of_transitions[i] != null)
                return (array_of_transitions[i].length);
        return (0);
    }

    // return the probability associated to the transition (category_index, k)
    // k is the index in the descending tree
    public float getLogProbability (int category_index, int k) {
        // only too-large indexes fall back to LOG_NULL_PROBABILITY; a negative category_index or k
        // still throws, and entries inside the range must be non-null
        if (category_index >= array_of_transitions.length) return (LOG_NULL_PROBABILITY);
        if (array_of_transitions[category_index] == null) return (LOG_NULL_PROBABILITY);
        if (k >= array_of_transitions[category_index].length) return (LOG_NULL_PROBABILITY);
        return (array_of_transitions[category_index][k].log_probability);
    }

    // set the end state of the transition (category_index, k)
    public void setTargetPatternIndex (int category_index, int k, int target_pattern_index) {
        array_of_transitions[category_index][k].target_pattern_index = target_pattern_index;
    }

    // get the end state of the transition (category_index, k)
    public int getTargetPatternIndex (int category_index, int k) {
        return (array_of_transitions[category_index][k].target_pattern_index);
    }

    // get the inserted path in the transition (category_index, k)
    public int [] getInsertedCategoryPath (int category_index, int k) {
        return (array_of_transitions[category_index][k].path);
    }

    // get the number of categories
    public int getCategoryIndexesRange() {
        if (array_of_transitions == null) return (0);
        else return (array_of_transitions.length);
    }

    // get the length of the pattern id
    public int getLength() {
        if (pattern_id == null) return (0);
        else return (pattern_id.length);
    }
    
    // get the category associated to the bigram if pattern bigram, IS_NOT_A_BIGRAM otherwise
    public int getBigramAssociatedCategoryIndex () {
        // a pattern id of exactly one category counts as a bigram; a null id has length 0 and
        // gives IS_NOT_A_BIGRAM
        if (getLength() != 1) return (IS_NOT_A_BIGRAM); // not a bigram
        else return (pattern_id[0]);
    }

    // get the pattern id (not a copy)
    public int [] getPatternId() {
        return (pattern_id);
    }

    // return the last category index
    public int getPatternIdLastCategoryIndex () {
        // a null id gives IS_NOT_A_BIGRAM, but a non-null empty id throws
        if (pattern_id == null) return (IS_NOT_A_BIGRAM);
        return (pattern_id[pattern_id.length-1]);
    }

    // return the first category index
    public int getPatternIdFirstCategoryIndex () {
        // same rule as the last index: null gives IS_NOT_A_BIGRAM, an empty array throws
        if (pattern_id == null) return (IS_NOT_A_BIGRAM);
        return (pattern_id[0]);
    }

    // given the category_index of the data-structure and a deterministic path description, search for the targetPatternIndex
    // returns TRANSITION_NOT_FOUND if not found
    public int searchForTargetPatternIndex (int category_index, int [] deterministic_path) {
        // scanning transitions
        for (int k=0; k<getNumberOfCategoryTargetPatternTransitions(category_index); k++) {
            // compare the two paths
            if (ArrayOfInt.isEquals(deterministic_path, getInsertedCategoryPath(category_index, k)))
            {
                // return the target pattern index
                return (getTargetPatternIndex(category_index, k));
            }
        }
        // transition not found
        return (TRANSITION_NOT_FOUND);
    }

    // given the category_index of the data-structure and a deterministic path description, search for the targetPatternIndex
    // matching the longest suffix of the path; returns TRANSITION_NOT_FOUND if not found
    public int searchForClosestTargetPatternIndex (int category_index, int [] deterministic_path) {
        // scanning transitions

        String closest_path = null;
        // suffixes are tried from longest to shortest, so the first match is the closest one; for
        // path [4,7,9] the order is [4,7,9], then [7,9], then [9]; the empty suffix is never
        // tried, and an empty path returns TRANSITION_NOT_FOUND
        for (int i=0; i<deterministic_path.length; i++) {

            // targets are compared in row order, so when several transitions share a path the
            // first one wins
            for (int k=0; k<getNumberOfCategoryTargetPatternTransitions(category_index); k++) {
                
                // extract sub-path
                int [] sub_path = new int [deterministic_path.length - i];
                for (int l=i; l<deterministic_path.length; l++)
                    sub_path [l-i] = deterministic_path [l];
                
                // check equals
                if (ArrayOfInt.isEquals(sub_path, this.getInsertedCategoryPath(category_index, k)))

                    // return the target pattern index
                    return (this.getTargetPatternIndex(category_index, k));

            }
        }
        // transition not found
        return (TRANSITION_NOT_FOUND);
    }

    // get the first targetPatternIndex id transition for the category_index
    public int getTargetPatternIndex (int category_index) { // chaque element a plusieurs targets;
        // only the first of the possibly several targets in the row is returned, so the row must
        // not be empty
        if (array_of_transitions[category_index] != null)
            return (array_of_transitions[category_index][0].target_pattern_index);
        else return (TRANSITION_NOT_FOUND);
    }

    // get the associated count table with bigram probabilities
    // probabilities are scaled by 1e6 and converted from float to integer
    public CountTable getAssociatedCountTable() {
        CountTable b_nm = new CountTable ();
        for (int i=0; i<array_of_transitions.length; i++)
            if (array_of_transitions[i] != null)
                b_nm.incrementEntry(i, (int) (1000000 * array_of_transitions[i][0].log_probability));
        return (b_nm);
    }


    /******************* static methods **********************/
    
    // write the pattern to file
    public static void write (FileWriter fw, ViterbiPattern viterbi_pattern) {

        // write the pattern index
        fw.WriteInteger(viterbi_pattern.pattern_index);

        // write the pattern id
        ArrayOfInt.write(fw, viterbi_pattern.pattern_id);

        // write the array of transitions size
        fw.WriteInteger(viterbi_pattern.array_of_transitions.length);
        // read() loops exactly this many times, so this count must equal the number of non-null
        // rows the loop below emits; the order of every value written here must match the order
        // read() consumes them
        fw.WriteInteger(viterbi_pattern.computeNumberOfEffectiveCategoryTransitions());
        fw.WriteEOL();

        // for each entry of the array of transitions
        for (int i=0; i<viterbi_pattern.array_of_transitions.length; i++)
            if (viterbi_pattern.array_of_transitions[i] != null) {
                fw.WriteInteger(i);
                // read() allocates each row with this length, so every entry of the row must be
                // non-null here
                fw.WriteInteger(viterbi_pattern.array_of_transitions[i].length); // length = size of descending classes
                fw.WriteEOL();
                // for each descending classes
                for (int j=0; j<viterbi_pattern.array_of_transitions[i].length; j++) {
                    fw.WriteInteger(viterbi_pattern.array_of_transitions[i][j].target_pattern_index);
                    fw.WriteFloat(viterbi_pattern.array_of_transitions[i][j].log_probability);
                    ArrayOfInt.write(fw, viterbi_pattern.array_of_transitions[i][j].path);
                    fw.WriteEOL();
                }
            }
    }
    
    // read and return ViterbiPattern from file
    public static ViterbiPattern read (FileReader fr) {
        ViterbiPattern viterbi_pattern = new ViterbiPattern();

        viterbi_pattern.pattern_index = fr.ReadInteger();
        viterbi_pattern.pattern_id = ArrayOfInt.read(fr);

        // the transitions array is sized from the file, not from the number of rows read, so
        // category indexes keep their positions
        int array_of_transitions_size = fr.ReadInteger();
        int effective_size = fr.ReadInteger();
        ViterbiDataStructure [][] tmp_array_of_transitions = 
            new ViterbiDataStructure [array_of_transitions_size][];
        int tmp_index=-1;
        int descending_classes_size = -1;

        // rows absent from the file stay null, which keeps the sparse layout that
        // computeNumberOfEffectiveCategoryTransitions and the null checks elsewhere depend on
        for (int i=0; i<effective_size; i++) {
            tmp_index = fr.ReadInteger();
            // the stored row index must lie in 0..array_of_transitions_size-1, otherwise the
            // allocation throws
            tmp_array_of_transitions [tmp_index] = 
                    new ViterbiDataStructure[fr.ReadInteger()];

            for (int j=0; j<tmp_array_of_transitions[tmp_index].length; j++) {
                // entries are rebuilt in the same order write() produced them: target, log
                // probability, then path
                tmp_array_of_transitions[tmp_index][j] = new ViterbiDataStructure();
                tmp_array_of_transitions[tmp_index][j].target_pattern_index = fr.ReadInteger();
                tmp_array_of_transitions[tmp_index][j].log_probability = fr.ReadFloat();
                tmp_array_of_transitions[tmp_index][j].path = ArrayOfInt.read(fr);
            }
        }
        viterbi_pattern.setArrayOfTransitions(tmp_array_of_transitions);
        return (viterbi_pattern);
    }

    // print the model (debug)
    public void print (PatternsModel patterns_model) {
        String tmp_debug = new String();

        tmp_debug += "Viterbi pattern " + pattern_index + " : Id = " + ArrayOfInt.toString(pattern_id);
        System.out.println(tmp_debug);

        for (int i=0; i<array_of_transitions.length; i++)
            if (array_of_transitions[i] != null) {

                tmp_debug = new String();
                tmp_debug += "\t Transitions to category  " + i + " : Number of transitions = " + array_of_transitions[i].length ;
                System.out.println(tmp_debug);

                for (int j=0; j<array_of_transitions[i].length; j++) {
                    tmp_debug = new String();
                    tmp_debug += j + "\t\t Target pattern id = " + ArrayOfInt.toString(patterns_model.getPatternId(array_of_transitions[i][j].target_pattern_index));
                    if (array_of_transitions[i][j].log_probability == NO_PROBABILITY_TRANSITION)
                        tmp_debug += " : No proba";
                    else
                        tmp_debug += " : proba = " + array_of_transitions[i][j].log_probability;
                    tmp_debug += " : path = " + ArrayOfInt.toString(array_of_transitions[i][j].path);
                    System.out.println(tmp_debug);
                }
            }
    }




    // print the model (debug)
    public void print (PatternsModel patterns_model, PatternsDefinition fmpt, float foward_backward_probability_threshold) {

        String tmp_debug = new String();

        tmp_debug += "Viterbi pattern " + pattern_index + " : Id = " + fmpt.getPatternFullStringIdFromGlobalTreeIndex(pattern_id);
        System.out.println(tmp_debug);

        for (int i=0; i<array_of_transitions.length; i++)
            if (array_of_transitions[i] != null) {

                // compute values over the threshold
                float value_over_threshold = -1000;
                // the running maximum starts at -1000, so a row whose best log probability is at
                // or below -1000 never reaches a threshold of -1000 or more
                for (int j=0; j<array_of_transitions[i].length; j++)
                    if (array_of_transitions[i][j].log_probability > value_over_threshold)
                        value_over_threshold = array_of_transitions[i][j].log_probability;

                // the row header is printed only when at least one entry beats the threshold, and
                // each entry is filtered again below
                if (value_over_threshold > foward_backward_probability_threshold) {
                    tmp_debug = new String();
                    tmp_debug += "\t Transitions to category  " + fmpt.categories_definition.toString(i) + " : Number of transitions = " + array_of_transitions[i].length ;
                    System.out.println(tmp_debug);

                    for (int j=0; j<array_of_transitions[i].length; j++) {
                        tmp_debug = new String();
                        tmp_debug += j + "\t\t Target pattern id = " + fmpt.getPatternFullStringIdFromGlobalTreeIndex(patterns_model.getPatternId(array_of_transitions[i][j].target_pattern_index));
                        if (array_of_transitions[i][j].log_probability == NO_PROBABILITY_TRANSITION)
                            tmp_debug += " : No proba";
                        else
                            tmp_debug += " : proba = " + array_of_transitions[i][j].log_probability;
                        tmp_debug += " : path = " + fmpt.getPatternFullStringIdFromGlobalTreeIndex(array_of_transitions[i][j].path);
                        if (array_of_transitions[i][j].log_probability > foward_backward_probability_threshold)
                            System.out.println(tmp_debug);
                    }
                }
            }
    }

    
    // print the model (debug)
    public void print (PatternsModel patterns_model, PatternsDefinition fmpt, float foward_backward_probability_threshold, FileWriter fw) {

        String tmp_debug = new String();

        tmp_debug += "Viterbi pattern " + pattern_index + " : Id = " + fmpt.getPatternFullStringIdFromGlobalTreeIndex(pattern_id);
        fw.WritelnString(tmp_debug);

        for (int i=0; i<array_of_transitions.length; i++)
            if (array_of_transitions[i] != null) {

                // compute values over the threshold

                float value_over_threshold = -1000;
                for (int j=0; j<array_of_transitions[i].length; j++)
                    if (array_of_transitions[i][j] != null)
                        if (array_of_transitions[i][j].log_probability > value_over_threshold)
                            value_over_threshold = array_of_transitions[i][j].log_probability;

                if (value_over_threshold > foward_backward_probability_threshold) {
                    tmp_debug = new String();
                    tmp_debug += "\t Transitions to category  " + fmpt.categories_definition.toString(i) + " : Number of transitions = " + array_of_transitions[i].length ;
                    fw.WritelnString(tmp_debug);

                    for (int j=0; j<array_of_transitions[i].length; j++) {
                        if (array_of_transitions[i][j] != null) {

                            tmp_debug = new String();

                            // a target of -1 means no target, and it is checked first so no
                            // pattern lookup is made with -1
                            if (array_of_transitions[i][j].target_pattern_index == -1)
                                tmp_debug += j + "\t\t No Target pattern id";
                            else
                                tmp_debug += j + "\t\t Target pattern id = " + fmpt.getPatternFullStringIdFromGlobalTreeIndex(patterns_model.getPatternId(array_of_transitions[i][j].target_pattern_index));
                            if (array_of_transitions[i][j].log_probability == NO_PROBABILITY_TRANSITION)
                                tmp_debug += " : No proba";
                            else
                                tmp_debug += " : proba = " + array_of_transitions[i][j].log_probability;
                            tmp_debug += " : path = " + fmpt.getPatternFullStringIdFromGlobalTreeIndex(array_of_transitions[i][j].path);
                            if (array_of_transitions[i][j].log_probability > foward_backward_probability_threshold)                                
                                fw.WritelnString(tmp_debug);
                        }
                    }
                }
            }
    }

    
    // print the model (debug)
    public void print (CategoriesDefinition categoriesDefinition, Vector viterbi_patterns_trie, float threshold, FileWriter fw) {

        String tmp_debug = new String();

        tmp_debug += "Viterbi pattern " + pattern_index + " : Id = " + categoriesDefinition.getPatternStringIdFromGlobalTreeIndex(pattern_id);
        fw.WritelnString(tmp_debug);

        for (int i=0; i<array_of_transitions.length; i++)
            if (array_of_transitions[i] != null) {

                // compute values over the threshold

                float value_over_threshold = -1000;
                for (int j=0; j<array_of_transitions[i].length; j++)
                    if (array_of_transitions[i][j] != null)
                        if (array_of_transitions[i][j].log_probability > value_over_threshold)
                            value_over_threshold = array_of_transitions[i][j].log_probability;

                if (value_over_threshold > threshold) {
                    tmp_debug = new String();
                    tmp_debug += "\t Transitions to category  " + categoriesDefinition.toString(i) + " : Number of transitions = " + array_of_transitions[i].length ;
                    fw.WritelnString(tmp_debug);

                    for (int j=0; j<array_of_transitions[i].length; j++) {
                        if (array_of_transitions[i][j] != null) {

                            tmp_debug = new String();

                            // target_pattern_index is used as a position in viterbi_patterns_trie,
                            // so the vector must be ordered by pattern index
                            if (array_of_transitions[i][j].target_pattern_index == -1)
                                tmp_debug += j + "\t\t No Target pattern id";
                            else
                                tmp_debug += j + "\t\t Target pattern id = " + categoriesDefinition.getPatternStringIdFromGlobalTreeIndex(((ViterbiPattern) viterbi_patterns_trie.get(array_of_transitions[i][j].target_pattern_index)).pattern_id);
                            if (array_of_transitions[i][j].log_probability == NO_PROBABILITY_TRANSITION)
                                tmp_debug += " : No proba";
                            else
                                tmp_debug += " : proba = " + array_of_transitions[i][j].log_probability;
                            tmp_debug += " : path = " + categoriesDefinition.getPatternStringIdFromGlobalTreeIndex(array_of_transitions[i][j].path);
                            if (array_of_transitions[i][j].log_probability > threshold)                                
                                fw.WritelnString(tmp_debug);
                        }
                    }
                }
            }
    }

}
