/*
 * Shared base for parsers that decode a sequence of observations into category paths over a set of
 * Viterbi patterns. Subclasses supply initialize and computeOptimalPath. computeNextFactorization
 * drives one step: it sizes the subclass state, chooses a start pattern, decodes, and hands the
 * path to the inherited tree_sequence_factorizer, which either forms trees or produces shorter
 * observations for the next call. The remaining helpers classify category indexes through
 * categories_definition by terminal status and node state.
 */
package lpl.ml.patterns;

import java.util.Vector;

import lpl.tal.category.MSObservation;
import lpl.util.array.ArrayOfInt;

public abstract class ContextReductionTreeParser extends AbstractTreeParser
{

	public static final int VITERBI_LIKE = 0;
	public static final int TREE_PRUNING = 1;
	public static final int CANONICAL_TREE_PRUNING = 2;
	
	/**
	 * Log of probability one.
	 */
	public static final float PROBABILITY_IS_ONE = (float) 0.;
	
	public static int END_OF_BACKTRACKING = 0;
	public static int BACKTRACKING_FAILED = 1;
	
	public static int ROOT_SOLUTION_IS_NOT_THE_BEST_SOLUTION = -1;
	
	public static int PATTERN_NOT_FOUND = -1;
	
	public static final float LOG_PROBA_NO_SOLUTION = (float) -100.;
	
	protected int g_viterbi_time;
	protected int g_current_pattern_index;
	protected int g_current_category_index;
	protected float g_current_probability_of_observation;
	
	protected float gd_cumulative_logproba;
	protected int[] gd_array_of_inserted_category_index;
	protected int gd_target_pattern_index;
	
	protected MSObservation current_observation;
	
	public boolean verbose = false;
	
	public ContextReductionTreeParser() {}

	public ContextReductionTreeParser(Vector _patterns)
	{
		super(_patterns);
	}
	
	public ContextReductionTreeParser(ViterbiPattern[] _viterbi_patterns)
	{
		super(_viterbi_patterns);
	}
	
	/**
	 * Only the array is replaced; call initializeGlobalParameters afterwards so the derived fields
	 * match it.
	 */
	public void setViterbiPatterns(ViterbiPattern[] _viterbi_patterns)
	{
		viterbi_patterns = _viterbi_patterns;
	}

	public void initializeGlobalParameters()
	{
		// Pattern 0 serves as the non-conditional pattern, so the array must not be empty.
		non_conditional_viterbi_pattern = viterbi_patterns[0];
		category_indexes_range = viterbi_patterns[0].getCategoryIndexesRange();
		number_of_patterns = viterbi_patterns.length;
	}
	
	public abstract void initialize(int n);
	
	/**
	 * Keeps only the latest observation, replacing the previous one.
	 */
	public void addObservation(MSObservation _current_observation)
	{		
		this.current_observation = _current_observation;		
	}
	
	public int[][] computeOptimalPath(int _start_pattern_index,Vector _ms_observations)
	{
		// Uses the inherited root_node_closing_category_index as the closing category.
		return computeOptimalPath(_start_pattern_index,_ms_observations,root_node_closing_category_index);
	}
	
	public abstract int[][] computeOptimalPath(int pattern_index,Vector _ms_observations,int _root_node_closing_category_index);
	
	public int numberOfOpeningCategories(int[] category_indexes)
	{
		// A null array counts as no openings.
		if (category_indexes == null)
			return 0;
		
		int nb=0;
		
		for (int i=0;i<category_indexes.length;i++)
		{
			// node state 1 is an opening category
			if (categories_definition.getNodeStateFromGlobalTreeIndex(category_indexes[i]) == 1)
				nb++;
		}
				
		return nb;
	}
	
	
	public float getNonContextualLogProba(int category_index)
	{
		// Reads the first transition of the given category in pattern 0.
		return viterbi_patterns[0].array_of_transitions[category_index][0].log_probability;
	}
	
	public void printSolution(int[][] solutions)
	{
		for (int i=0;i<solutions.length;i++)
		{
			System.out.println("VT "+i+"   rec = "+cd.toCategoriesString(solutions[i]));
		}
	}

	/**
	 * A true result means another factorization step should follow.
	 */
	public boolean computeNextFactorization(boolean display_sequence_flag)
	{
		// The subclass state is sized to the current observation count before decoding.
		initialize(dynamic_ms_observations.size());
		
		// The start pattern is the explicit starting_pattern_index unless it is -1; otherwise it
		// is the breaking-category pattern when that flag is set, or else the root opening
		// pattern.
		if (starting_pattern_index != -1)
		{
			dynamic_viterbi_solution = computeOptimalPath(starting_pattern_index,dynamic_ms_observations);
		}
		else
		{
			if (start_sequence_with_breaking_category_pattern)
			{
				dynamic_viterbi_solution = computeOptimalPath(leaf_breaking_category_pattern_index,dynamic_ms_observations);
			}
			else
				dynamic_viterbi_solution = computeOptimalPath(root_node_opening_pattern_index,dynamic_ms_observations);
		}
		
		if (display_sequence_flag)
		{
			printSolution(dynamic_viterbi_solution);
		}
		
		// Without a factorization scheme the trees are formed once and the run ends.
		if (!applies_factorization_scheme)
		{		
			tree_sequence_factorizer.formTree(dynamic_viterbi_solution);	
			list_of_trees = tree_sequence_factorizer.getListOfTrees();
			
			return false;
		}
		else
		{
			boolean keep_going = tree_sequence_factorizer.computeNextObservations(dynamic_viterbi_solution,dynamic_ms_observations);	
			if (keep_going	)
			{
				// These shorter observations become the input of the next call.
				dynamic_ms_observations = tree_sequence_factorizer.getCurrentMSObservations();
			
				// Once the observations are a single root node, a series of root nodes, or roots
				// mixed with the leaf breaking category, the run stops early, without advancing
				// the step counter.
				if (tree_sequence_factorizer.currentObservationsIsRootNode() || tree_sequence_factorizer.currentObservationsIsSeriesOfRootNodes() || tree_sequence_factorizer.currentObservationsIsSeriesOfRootNodesOrLeafCategories(leaf_breaking_category_index))
				{
					list_of_trees = tree_sequence_factorizer.getListOfTrees();
					return false;
				}
			}
		
			// Reached both when factorization goes on and when the factorizer reports it is
			// finished.
			factorization_step_index++;

			list_of_trees = tree_sequence_factorizer.getListOfTrees();
			return keep_going;
		}
	}
	
	/**
	 * Decodes once, with no factorization, and prints the resulting path.
	 */
	public Vector computeSolution(Vector _ms_observations,boolean display_sequence_flag)
	{
		int[][] viterbi_solution = (int[][]) null;
		
		if (start_sequence_with_breaking_category_pattern)
			viterbi_solution = computeOptimalPath(leaf_breaking_category_pattern_index,_ms_observations);
		else
			viterbi_solution = computeOptimalPath(root_node_opening_pattern_index,_ms_observations);

		printSolution(viterbi_solution);
		
		return null;
	}
	
	public boolean endsWithATerminalCategory(ViterbiPattern _vp)
	{
		// A pattern without an id never counts as terminal.
		if (_vp.pattern_id == null)
			return false;
				
		return categories_definition.isTerminalFromGlobalTreeIndex(_vp.getPatternIdLastCategoryIndex());
	}
	
	public boolean endsWithATerminalCategory(int[] category_indexes)
	{
		// The array must not be empty, as its last element is read directly.
		if (category_indexes == null)
			return false;
				
		return categories_definition.isTerminalFromGlobalTreeIndex(category_indexes[category_indexes.length-1]);
	}
	
	/**
	 * True only when the last category is non-terminal and its node state equals node_type; null
	 * or empty input gives false.
	 */
	public boolean endsWithANonTerminalCategory(int[] category_indexes,byte node_type)
	{
		if ((category_indexes == null) || (category_indexes.length == 0))
			return false;
				
		if (categories_definition.isTerminalFromGlobalTreeIndex(category_indexes[category_indexes.length-1]))
			return false;
		
		if (categories_definition.getNodeStateFromGlobalTreeIndex(category_indexes[category_indexes.length-1]) != node_type)
			return false;
		
		return true;
	}
	
	public boolean isANonTerminalCategory(int category_index,byte node_type)
	{
				
		if (categories_definition.isTerminalFromGlobalTreeIndex(category_index))
			return false;
		
		if (categories_definition.getNodeStateFromGlobalTreeIndex(category_index) != node_type)
			return false;
		
		return true;
	}
	
	public boolean startsWithOpeningRootCategory(ViterbiPattern vp)
	{
		if (vp.pattern_id == null)
			return false;
		
		// True when the first category is a root-node category in the opening state.
		int fcid = vp.getPatternIdFirstCategoryIndex();
		
		// node state 1 is an opening category
		return categories_definition.isRootNodeCategoryFromGlobalTreeIndex(fcid,(byte) 1);
	}
	
	/**
	 * Linear scan that returns the first pattern whose id ArrayOfInt.isEquals accepts, else -1.
	 */
	public int searchForPattern(int[] _pattern_id)
	{
		for (int p=0;p<viterbi_patterns.length;p++)
		{
			if (ArrayOfInt.isEquals(_pattern_id,viterbi_patterns[p].pattern_id))
				return p;
		}
		
		return PATTERN_NOT_FOUND;
	}
	
}
