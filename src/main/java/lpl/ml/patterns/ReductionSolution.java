package lpl.ml.patterns;

import lpl.tal.category.CategoriesDefinition;
import lpl.util.array.ArrayOfInt;
import lpl.util.vector.IntVector;

/**
 *  Reduction solution represent the sequential representation of the information about solutions
 *  computed during the tree parsing procedures : <br>
 *  <ul>
 *    <li> previous_solution is a pointer to the previous solution,
 *    <li> array_of_inserted_category_index is null or a list of categories that have been
 *         added at the solution when a reduction has been performed, sorted in order of supression.
 *    <li> pattern_index keeps the active pattern index before the reduction has been performed.
 *  </ul>
 */
public class ReductionSolution {
	/**
	 *  This cell contains a pointer to the previous element in the tree reduction solution
	 *  sequence. If this element is a starting element, this pointer is null.
	 */
	public ReductionSolution previous_solution;
	/**
	 *  This cell contains the last reached pattern when the reduction is performed
	 */
	public int pattern_index;
	/**
	 *  This cell contains a table of index of categories, when the tree reduction solution
	 *  is defined by insertion of categories : in this case, previous_solution is not null.
	 */
	public int[] array_of_inserted_category_index;

	/**
	 *  Create an empty instance
	 */
	public ReductionSolution() {
	}
	/**
	 *  This function create the new instance by setting attributes
	 *
	 * @param  previous_solution0				Previous solution in parsing search
	 * @param  pattern_index0					Pattern index
	 * @param  array_of_inserted_category_index0	Array of index of categories
	 */
	public ReductionSolution(ReductionSolution previous_solution0, int pattern_index0, int[] array_of_inserted_category_index0) {
		// The array is stored as given, not copied, so later changes by the caller show through
		// this node.
		previous_solution = previous_solution0;
		pattern_index = pattern_index0;
		array_of_inserted_category_index = array_of_inserted_category_index0;
	}	
	/**
	 *  Create one solution from the previous one and a new category index
	 *
	 * @param  previous_solution0				Previous solution
	 * @param  pattern_index0					Pattern index
	 * @param  category_index0					Category index
	 */
	public ReductionSolution(ReductionSolution previous_solution0, int pattern_index0, int category_index0) {
		previous_solution = previous_solution0;
		pattern_index = pattern_index0;
		// A one-element insertion, so getObservedCategoryIndex() returns category_index0 for this
		// node.
		array_of_inserted_category_index = new int[1];
		array_of_inserted_category_index[0] = category_index0;
	}
	/**
	 * Get info of last pattern index
	 *
	 * @return pattern_index : last pattern index
	 */
	public int getLastPatternIndex() {
		return pattern_index;
	}
	/**
	 * To a string 
	 *
	 * @param  cd1			Categories definition
	 * @return    		String line
	 */
	public String toString(CategoriesDefinition cd1) {
		// Walks from this node back to the chain start and prepends each segment, so the text
		// reads oldest first: for the chain A <- B <- this, the result is A, then B, then this.
		String s = new String();
		ReductionSolution solution_this = this;
		while (solution_this != null) {
			s = cd1.toCategoriesString(solution_this.array_of_inserted_category_index) + s;
			solution_this = solution_this.previous_solution;
		}
		return s;
	}
	/**
	 * Get string of the current solution
	 */
	@Override
	public String toString() {
		// Same oldest-first order as toString(CategoriesDefinition), but shows raw indexes.
		String s = new String();
		ReductionSolution solution_this = this;
		while (solution_this != null) {
			s = ArrayOfInt.toString(solution_this.array_of_inserted_category_index) + s;
			solution_this = solution_this.previous_solution;
		}
		return s;
	}
	/**
	 * Get observed category index
	 *
	 * @return    The observedCategoryIndex value
	 */
	public int getObservedCategoryIndex() {
		// Returns the last inserted category of this node only. The array must be non-null and
		// non-empty, or an exception is thrown.
		return this.array_of_inserted_category_index[array_of_inserted_category_index.length - 1];
	}
	
	/**
	 *  This function backtracks the solution path to find if a valid category can be extracted.
	 *  If it is the case, the index of the pattern from which the category should be tried is
	 *  returned, else, the function returns -1.
	 *
	 * @param  cd1						Categories definition
	 * @param  supplementary_opening_number		Number of supplementary opening
	 * @return                 Pattern index, or -1 if none was found
	 */
	public int backtrackToOpeningCategoryToClose(CategoriesDefinition cd1, int supplementary_opening_number) {
		// Scans newest to oldest and counts unmatched closings (state 3) against openings (state
		// 1). Example for [open A, open B, close B] with a count of 0: close B raises it to 1,
		// open B lowers it to 0, and open A is then returned as the opening to close.
		for (int i = (array_of_inserted_category_index == null ? 0 : array_of_inserted_category_index.length) - 1; i >= 0; i--) {
			// node state 1 : opening category, node state 3 : closing category
			if (cd1.getNodeStateFromGlobalTreeIndex(array_of_inserted_category_index[i]) == 1) {
				if (supplementary_opening_number == 0) {
					// The answer is the pattern stored on the predecessor, i.e. the pattern active
					// before this node's insertion, so a match here needs previous_solution to be
					// non-null.
					return previous_solution.pattern_index;
				}
				else {
					supplementary_opening_number--;
				}
			}
			else
				if (cd1.getNodeStateFromGlobalTreeIndex(array_of_inserted_category_index[i]) == 3) {
					supplementary_opening_number++;
				}
		}

		// The chain start was reached and every opening was matched.
		if (previous_solution == null) {
			return -1;
		}

		// The unmatched count carries into older nodes, and the recursion depth equals the chain
		// length.
		return previous_solution.backtrackToOpeningCategoryToClose(cd1, supplementary_opening_number);
	}
	/**
	 *  This function compare two solutions (that must contain the same leaf node) and returns
	 *  a score array relative to the count of modified categories between the first pattern
	 *  state and the second one. It returns NULL when both solutions are equal.
	 *
	 * @param  previous_solution0  Pointer on the result of the previous parse step.
	 * @return                 Pointer on the Score array or null if equal
	 */
	public int[] computeRevisionScoreArray(ReductionSolution previous_solution0) {
		IntVector intv_reference_solution_category_index = new IntVector();
		IntVector intv_current_solution_category_index = new IntVector();
		int i, j;
		// counting the number of categories inside each solution
		ReductionSolution sol_aux = this;
		// Node identities are collected newest first for both chains. Nodes are compared by
		// hashCode(), which this class does not override.
		while (sol_aux != null) {
			intv_reference_solution_category_index.add(sol_aux.hashCode());
			sol_aux = sol_aux.previous_solution;
		}

		sol_aux = previous_solution0;
		while (sol_aux != null) {
			intv_current_solution_category_index.add(sol_aux.hashCode());
			sol_aux = sol_aux.previous_solution;
		}
		// rechercher le niveau de division
		j = Math.min(intv_reference_solution_category_index.size(), intv_current_solution_category_index.size());
		for (i = 0; i < j; i++) {
			if (intv_reference_solution_category_index.get(intv_reference_solution_category_index.size() - 1 - i) != intv_current_solution_category_index.get(intv_current_solution_category_index.size() - 1 - i)) {
				j = i;
				break;
			}
		}

		// Returns null whenever every node of previous_solution0 is shared, including when it is a
		// shorter prefix of this chain or is null.
		if (intv_current_solution_category_index.size() == j) {
			return null;
		}

		// One slot per unshared node of previous_solution0 (4 - 3 = 1 in the example above).
		int[] score_array = new int[intv_current_solution_category_index.size() - j];

		i = 0;
		sol_aux = this;
		ReductionSolution sol_current_aux = previous_solution0;
		// Both chains are walked in step from the newest node and filled from the end of the
		// array. Slots stay 0 when the last inserted categories match, and the walk stops at the
		// first node with no insertion array.
		while (i < score_array.length && sol_aux.array_of_inserted_category_index != null && sol_current_aux.array_of_inserted_category_index != null) {
			// a category cell is different from the correspondent one
			if (sol_current_aux.array_of_inserted_category_index[sol_current_aux.array_of_inserted_category_index.length - 1] != sol_aux.array_of_inserted_category_index[sol_aux.array_of_inserted_category_index.length - 1]) {
				score_array[score_array.length - 1 - i] = 1;
			}
			sol_aux = sol_aux.previous_solution;
			sol_current_aux = sol_current_aux.previous_solution;
			i++;
		}
		return score_array;
	}



	
}
