package lpl.ml.patterns;

import java.util.Vector;

import lpl.ml.category.ImportCategoriesDefinition;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSObservation;

/**
 * This serves to describe an abstract tree parser.
 *
 */
public abstract class AbstractTreeParser  extends ImportCategoriesDefinition {

    /** The viterbi patterns used by the parser. */
    public ViterbiPattern[] viterbi_patterns;

    /**
     * Distinct strategy codes; no method of this class reads them.
     */
    public static final int BASIC_STRATEGY = 1;

    public static final int PRECOMPILED_CONTEXT_REDUCTION_STRATEGY = 2;

    public static final int PRECOMPILED_CHART_STRATEGY = 3;

    public static final int EARLEY_CHART_STRATEGY = 4;

    protected int category_indexes_range = -1;

    //-----------------------------------------------------------------------------------------------
    /** Set from outside. */
    //-----------------------------------------------------------------------------------------------

    /** Total number of patterns, including the "null" pattern. */
    protected int number_of_patterns;

    /**
     * Group 0 global tree indexes of the root node category, -1 until initializeRootNodeVariables
     * runs.
     */
    protected int root_node_closing_category_index = -1;

    protected int root_node_opening_category_index = -1;

    protected int root_node_leaf_category_index = -1;

    /**
     * Index of the length-1 pattern for the root opening or leaf. It stays -1 when no such pattern
     * exists.
     */
    public int root_node_opening_pattern_index = -1;

    protected int root_node_leaf_pattern_index = -1;

    protected MSObservation msobservation_root_closing = null;

    protected MSObservation msobservation_root_opening = null;

    //-----------------------------------------------------------------------------------------------
    /** Computed from the parameters provided from the outside. */
    //-----------------------------------------------------------------------------------------------

    protected int root_node_closing_pattern_index = -1;

    /** Specific pattern containing the first category of the patterns. */
    public ViterbiPattern non_conditional_viterbi_pattern = null;

    /**
     * Filled by the factorization. When it is null or empty, startsWithRootTree and
     * endsWithRootTree return false.
     */
    public Vector list_of_trees = null;

    /**
     * Null until initializeScore runs.
     */
    public Vector list_of_token_scores = null;

    public int factorization_step_index = 0;

    /**
     * Created once by initializeFactorization and reused for every sequence.
     */
    protected TreeSequenceFactorizer tree_sequence_factorizer = null;

    /** A flag indicating if the parser should compute a score for the prediction. */
    public boolean compute_score_flag = false;

    /** Forces the parse tree to start with a breaking category. */
    public boolean start_sequence_with_breaking_category_pattern = false;

    /**
     * These three are set only when startsSequenceWithBreakingCategoryPattern(true) is called, and
     * are derived from the first breaking index.
     */
    public int leaf_breaking_category_pattern_index = -1;

    public int close_breaking_category_index = -1;

    public int leaf_breaking_category_index = -1;

    /** Array of indexes used for breaking categories. */
    public int[] breaking_category_indexes;

    //-----------------------------------------------------------------------------------------------
    /** Dynamic variables used at run time. */
    //-----------------------------------------------------------------------------------------------

    /** Dynamic vector of observations used by the parser. */
    public Vector dynamic_ms_observations = null;

    /** Data array of the problem. For each observation, it contains a column of an optimal path
     * ending by this observation. For each row, it keep track of the respective solution indexed
     * by a key represented by a category (when dealing with categories) or a tuple of category indices. */
    public int[][] dynamic_viterbi_solution = (int[][])null;

    /** Maximal size of the temporary arrays used during the transition of the pattern. */
    public int maximal_precompiled_transition_array_size = -1;

    //-----------------------------------------------------------------------------------------------
    /** Parameters used to produces some variable parse tree: */
    //-----------------------------------------------------------------------------------------------

    /** Used to initiate the parsing algorithm with a given pattern (a pattern containing a single
     * category can therefore be used to force the system to start with this category). */
    public int starting_pattern_index = -1;

    /** Adds a closure sequence at the end of each predicted sequence. */
    public boolean add_closure_at_the_end = false;

    /** Flag that determine if the factorization scheme based on the dynamic programming has to be
     * applied or not. */
    public boolean applies_factorization_scheme = true;

    /** Pointer to the tal categories definition object. */
    public CategoriesDefinition cd = null;

    /**
     * Leaves viterbi_patterns null; it must be set before any pattern search.
     */
    public AbstractTreeParser() {
    }

    /** Constructor, initialize the table of viterbi_patterns by providing a vector of viterbi patterns. */
    public AbstractTreeParser( Vector viterbi_pattern_vector ) {
        // Elements must be ViterbiPattern, otherwise the cast throws. Pattern 0 becomes the
        // non-conditional pattern, so an empty vector throws ArrayIndexOutOfBoundsException.
        this.viterbi_patterns = new ViterbiPattern[viterbi_pattern_vector.size()];
        for ( int i = 0; i < viterbi_pattern_vector.size(); i++ )
            this.viterbi_patterns[i] = (ViterbiPattern) viterbi_pattern_vector.get(i);
        this.non_conditional_viterbi_pattern = viterbi_patterns[0];
    }

    /** Constructor */
    public AbstractTreeParser( ViterbiPattern[] viterbi_patterns ) {
        // The array is kept by reference, not copied, and must hold at least one pattern for index
        // 0.
        this.viterbi_patterns = viterbi_patterns;
        this.non_conditional_viterbi_pattern = viterbi_patterns[0];
    }

    public abstract void initializeGlobalParameters();

    //-----------------------------------------------------------------------;
    /** ABSTRACT METHODS AREA FOR THE MAIN METHODS OF THE VITERBI PARSING     ;
     *  ALGORITHM
     //-----------------------------------------------------------------------;

     /** ABSTRACT METHODS */
    public abstract int[][] computeOptimalPath( int viterbi_solution_array_size, Vector ms_observations );

    public abstract void initialize( int size );

    /** Sets whether the factorization scheme based on the dynamic programming is applied. */
    public void appliesFactorizationScheme( boolean b ) {
        applies_factorization_scheme = b;
    }

    public void initializeScore() {
        list_of_token_scores = new Vector();
    }

    /** Set the score flag. */
    public void setComputeScoreFlag( boolean b ) {
        compute_score_flag = b;
    }

    /** Sets the size of the maximal precompiled transition array size. */
    public void setMaximalPrecompiledTransitionArraySize( int size ) {
        this.maximal_precompiled_transition_array_size = size;
    }

    /**  Sets the array of breaking category indexes. */
    public void setBreakingCategoryIndexes( int[] array_of_breaking_indexes ) {
        breaking_category_indexes = array_of_breaking_indexes;
    }

    /** Returns the score flag. */
    public boolean getComputeScoreFlag() {
        return this.compute_score_flag;
    }

    //-------------------------------;
    /** ROOT NODE INDEXES;
     //-------------------------------;

     /**  Search for a pattern corresponding to the root node with the given node state. The pattern has to be of length 1 */
    public int searchForRootNodePatternIndex( byte root_node_state_type ) {
        // Returns the first length-1 pattern whose first category is the group 0 root index with
        // the given state, or -1 if there is none. Needs categories_definition and
        // viterbi_patterns to be set.
        int root_node_pattern_index = -1;
        int root_node_global_tree_index = categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index, root_node_state_type, 0);
        for ( int i = 0; i < viterbi_patterns.length; i++ )
            if ( viterbi_patterns[i].getLength() == 1 &&
                    viterbi_patterns[i].getPatternIdFirstCategoryIndex() == root_node_global_tree_index )
                return i;
        return -1;
    }

    /**  Search for the pattern of the first breaking category. The pattern has to be of length 1 */
    public int searchForBreakingCategoryPatternIndex( byte node_state_type ) {
        int breaking_pattern_index = -1;
        // Requires setBreakingCategoryIndexes to have been called with at least one entry. Only
        // the first index is used, taken in the given node state.
        int breaking_category_index = categories_definition.getAssociatedGlobalTreeIndex(breaking_category_indexes[0], node_state_type);
        for ( int i = 0; i < viterbi_patterns.length; i++ )
            if ( viterbi_patterns[i].getLength() == 1 &&
                    viterbi_patterns[i].getPatternIdFirstCategoryIndex() == breaking_category_index )
                return i;
        return -1;
    }

    /** Initializes the root node category indexes, observations and pattern indexes. */
    public void initializeRootNodeVariables() {
        // The category indexes must be set before the observations, which are built from them.
        // With root_node_category_index still -1, the closing, opening and leaf indexes become -1,
        // -3 and -2.
        this.root_node_closing_category_index =
                categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index, (byte) 3, 0);
        this.root_node_opening_category_index =
                categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index, (byte) 1, 0);
        this.root_node_leaf_category_index =
                categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index, (byte) 2, 0);
        msobservation_root_closing = MSObservation.formsObservation(root_node_closing_category_index,false);
        msobservation_root_opening = MSObservation.formsObservation(root_node_opening_category_index,false);
        // Search for root node pattern indexes:
        root_node_opening_pattern_index = searchForRootNodePatternIndex((byte) 1);
        root_node_leaf_pattern_index = searchForRootNodePatternIndex((byte) 2);
    }

    /** Forces the parse tree to start with a breaking category. */
    public void startsSequenceWithBreakingCategoryPattern( boolean b ) {
        start_sequence_with_breaking_category_pattern = b;
        // Needs setBreakingCategoryIndexes and categories_definition beforehand. Passing false
        // leaves the indexes derived by an earlier true call in place.
        if ( start_sequence_with_breaking_category_pattern ) {
            leaf_breaking_category_pattern_index = searchForBreakingCategoryPatternIndex((byte) 2);
            // Same category, other state. E.g. with 4 categories, breaking index 3 (opening of
            // category 1) gives close 5 and leaf 4.
            close_breaking_category_index = categories_definition.getAssociatedGlobalTreeIndex(breaking_category_indexes[0], (byte) 3);
            leaf_breaking_category_index = categories_definition.getAssociatedGlobalTreeIndex(breaking_category_indexes[0], (byte) 2);
        }
    }

    /** Forces the algorithm to start with a given pattern. */
    public void startsSequenceWithPattern( int pattern_index ) {
        starting_pattern_index = pattern_index;
    }

    public void setClosureAtTheEnd( boolean b ) {
        add_closure_at_the_end = b;
    }

    //-----------------------------------------------------------------------;
    /** METHODS FOR THE DYNAMIC FACTORIZATION                                 ;
     //-----------------------------------------------------------------------;

     /** Initialize the factorization tool at the beginning of the treatment of the sequence. */
    public void initializeFactorization( Vector ms_observations, boolean factorize_only_leaves ) {
        // Resets the step counter for each new sequence. The factorizer receives
        // categories_definition only when first created, so a later setCategoriesDefinition does
        // not reach it.
        factorization_step_index = 0;
        this.dynamic_ms_observations = ms_observations;
        if ( tree_sequence_factorizer == null  ) {
            tree_sequence_factorizer = new TreeSequenceFactorizer();
            tree_sequence_factorizer.setCategoriesDefinition(categories_definition);
        }
        // For the factorization:
        tree_sequence_factorizer.initialize();
    }

    //---------------------------------;
    /** Treatment of ISOLATED CATEGORIES;
     //---------------------------------;

     /** The treatment of isolated categories for valid parse trees. */
    public Vector treatmentOfIsolatedCategories( Vector list_of_remaining_categories ) {
        // Only the first candidate category of each remaining observation is used.
        int[] array_of_remaining_category_indexes =
            new int[list_of_remaining_categories.size()];
        for ( int k = 0; k < list_of_remaining_categories.size(); k++ )
            array_of_remaining_category_indexes[k] =
                ((MSObservation) list_of_remaining_categories.get(k)).getIndexMSCategoryObs(0);
        this.list_of_trees = tree_sequence_factorizer.createIsolatedCategoriesListOfTrees(
                                    array_of_remaining_category_indexes );
        return this.list_of_trees;
    }

    public abstract boolean computeNextFactorization( boolean end_of_sequence_flag );

    //----------------------------------------------;
    /** USEFUL FUNCTIONS ONCE FACTORIZATION IS DONE


     //----------------------------------------------;

     /** Returns true if the vector of factorized token streams ends with a root tree. */
    public boolean endsWithRootTree() {
        if ( list_of_trees == null || list_of_trees.size() == 0 ) return false;
        // Only the root leaf index counts as a root tree here, not the opening or closing root
        // index.
        if ( ((TreeSequenceFactorizer.TreeSequenceElement)list_of_trees.lastElement()).getRootNode().getId() != root_node_leaf_category_index )
            return false;
        return true;
    }

    /** Returns true if the vector of factorized token streams starts with a root tree. */
    public boolean startsWithRootTree() {
        if ( list_of_trees == null || list_of_trees.size() == 0 ) return false;
        if ( ((TreeSequenceFactorizer.TreeSequenceElement)list_of_trees.firstElement()).getRootNode().getId() != root_node_leaf_category_index )
            return false;
        return true;
    }

    /** Returns the vector of listed score. */
    public Vector getListOfTokenScores() {
        return list_of_token_scores;
    }

    /** Sets the pointer to the tal categories definition object. */
    public void setTalCategoriesDefinition( CategoriesDefinition cd ) {
        // cd has the lpl.tal CategoriesDefinition type. It is separate from the inherited lpl.ml
        // categories_definition used by the pattern and root methods.
        this.cd = cd;
    }
}
