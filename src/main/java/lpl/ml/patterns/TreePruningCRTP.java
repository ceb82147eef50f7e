package lpl.ml.patterns;

import java.util.Vector;

import lpl.tal.category.MSObservation;
import lpl.util.array.ArrayOfInt;

/**
 * The TreePruningCRTP class is a generalization of ContextReductionTreeParser, except
 * that it allows insertion of tree nodes.
 */
public class TreePruningCRTP extends ContextReductionTreeParser {
	public final static float LOG_PROBA_NO_SOLUTION = -10;

	/**
	 *  Maximal number of solutions kept by the best solution engine.
	 */
	protected int maximal_number_of_solutions = 1000;

	protected ListOfBestSolutionsEngine best_solution_engine;
	protected int gd_closing_category_index;

	protected int gd_source_pattern_index;
	protected int gd_leaf_category_index;
	/**
	 *  When this flag is set, an attempt to insert the closing category
	 *  of the root node is performed for each pattern that is not a root pattern. Setting this
	 *  flag induces a potential loss of time but allows the algorithm to find solutions
	 *  with closed access to the root pattern (but containing open access to leaf patterns).
	 */
	protected boolean try_to_insert_close_root_node = false;
	/**
	 *  Attribute set by initialize() to store the correspondent closing category of the root node.
	 */
	public int root_node_close_category_index = -1;
	/**
	 *  Previous cumulative logarithm probability of the path.
	 */
	protected float gd_previous_cumulative_logproba;
	protected int g_current_pattern_vector_index;
	protected ReductionSolution gd_current_solution;

	/**
	 * Create an instance of parser
	 */
	public TreePruningCRTP() {
		super();
	}
	/**
	 * Create an instance with a vector of string patterns
	 *
	 * @param v_p  Vector of string of patterns
	 */
	public TreePruningCRTP(Vector v_p) {
		super(v_p);
	}
	/**
	 * Create instance with patterns
	 *
	 * @param patterns0  Vector of patterns
	 */
	public TreePruningCRTP(ViterbiPattern[] patterns0) {
		super(patterns0);
	}
	/**
	 *  This function initializes the internal variable of the parse engine.
	 *
	 */
	@Override
	public void initialize(int size) {
		// A fresh engine is built on every parse, so solutions from an earlier parse are
		// discarded. The size argument is not used.
		best_solution_engine = new ListOfBestSolutionsEngine(maximal_number_of_solutions);
		best_solution_engine.setCategoriesDefinition(categories_definition);
		// initialisation du numero de categorie lie a la fermeture de racine (etat 3 : fermeture)
		root_node_close_category_index = categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index, (byte) 3, 0);
	}
	/**
	 *  Compute the optimal path using the root node closing category index of the parser
	 *
	 */
	@Override
	public int[][] computeOptimalPath(int initial_pattern_index, Vector v_array_of_categories_by_index) {
		// Always passes the parser's own root closing index, whatever the caller would choose.
		return computeOptimalPath(initial_pattern_index, v_array_of_categories_by_index, root_node_closing_category_index);
	}

	/**
	 *  Recherche la meilleure union de segments atomiques pour quitter l etat du 
	 *  motif en cours.
	 *
	 * @param  initial_pattern_index  Pattern initial index
	 * @param  v_array_of_categories_by_index  Vector of array of index of categories
	 * @param  closing_category_index  Index of the closing category (not used, the root node closing category index of the parser is used)
	 * @return                        Array of the recovered category index paths
	 */
	@Override
	public int[][] computeOptimalPath(int initial_pattern_index, Vector v_array_of_categories_by_index, int closing_category_index) {
		// Resets the engine for each call, so one parser instance runs one parse at a time.
		this.initialize(v_array_of_categories_by_index.size());
		int i;
		g_viterbi_time = 0;
		best_solution_engine.initialize(initial_pattern_index, 0);
		// All observations except the last are handled here; the last is handled after the loop.
		// The vector must hold at least one observation, or get(0) below throws.
		for (i = 0; i < v_array_of_categories_by_index.size() - 1; i++) {
			addObservation((MSObservation)v_array_of_categories_by_index.get(i));
			computeNewListOfBestSolutions((MSObservation)v_array_of_categories_by_index.get(i), false);

			int max_index = best_solution_engine.computeMaximalSolutionIndex();
			// When the best new solution contains a leaf or open-root category, every other new
			// solution is dropped and the search commits to it.
			if (max_index >=0 && categories_definition.containsLeafOrOpenRootCategory( best_solution_engine.getNewSolution(max_index).array_of_inserted_category_index) ) {
				best_solution_engine.purgeNewListOfSolutionsExcept(max_index);
			}
			// No new solution was produced, so retry with the flag set. That flag reaches
			// computeDirectBestSolutions as use_first_pattern and restarts from pattern 0.
			if (best_solution_engine.first_empty_solution_index == 0) { 
				computeNewListOfBestSolutions( (MSObservation)v_array_of_categories_by_index.get(i), true);
			}
			if( compute_score_flag ) {
				// rajouter les scores au fur et a mesure
				list_of_token_scores = best_solution_engine.addItemScore( non_conditional_viterbi_pattern, computeNonConditionalLogprobability( current_observation ), list_of_token_scores );
			}
			// The engine step is advanced only after scoring, because scoring reads the current
			// new list.
			best_solution_engine.nextStep(); // -> fait l'addition cumulee
			g_viterbi_time++;
		}
		// ajouter l'observation
		addObservation( (MSObservation)v_array_of_categories_by_index.get( g_viterbi_time ) );
		computeNewListOfBestSolutions( (MSObservation)v_array_of_categories_by_index.get( g_viterbi_time ), false );
		if (best_solution_engine.first_empty_solution_index == 0) { 
			computeNewListOfBestSolutions( (MSObservation)v_array_of_categories_by_index.get( g_viterbi_time ), true);
		}
		g_viterbi_time++;
		// Prefer a valid solution and fall back to the best one of any kind.
		int max_index = best_solution_engine.computeMaximalValidSolutionIndex(0);
		if (max_index == -1) max_index = best_solution_engine.computeMaximalSolutionIndex();

		if( compute_score_flag ) {
			// rajouter les scores au fur et a mesure
			list_of_token_scores = best_solution_engine.addItemScore( non_conditional_viterbi_pattern, computeNonConditionalLogprobability( (MSObservation)v_array_of_categories_by_index.lastElement() ), list_of_token_scores );
		}
		ReductionSolution solution;
		if (start_sequence_with_breaking_category_pattern) {
			// faire une recherche d'une solution valide
			if (best_solution_engine.getNewSolution(max_index).getObservedCategoryIndex() != leaf_breaking_category_index && best_solution_engine.getNewSolution(max_index).getObservedCategoryIndex() != close_breaking_category_index) {
				// refermer les structures arborescentes et tenter de trouver un chemin valide dans
				// l'arbre
				best_solution_engine.nextStep();
				closeSolutions();
				max_index = best_solution_engine.computeMaximalValidSolutionIndex(0);
				if (max_index == -1) max_index = best_solution_engine.computeMaximalSolutionIndex();
			}
			solution = best_solution_engine.getNewSolution(max_index);  
		}
		else solution = new ReductionSolution( best_solution_engine.getNewSolution(max_index), -1, categories_definition.array_of_closure_for_insertion[ root_node_closing_category_index ] );

		// remonter la solution et recuperer les chemins 
		return recoverTheSolution( solution );
	}

	/**
	 *  This function returns the probability of the observation using a concatenation of all the pattern
	 *
	 * @param  current_observation	Observation to evaluate
	 * @return                    	Logarithm of the non conditional probability of the observation
	 */
	public float computeNonConditionalLogprobability(MSObservation current_observation) {
		int l;
		// Sums, over the observation alternatives, the alternative's probability times the pattern
		// probability, then takes the log. Example: 0.5*0.2 + 0.5*0.4 = 0.3, giving about -1.204.
		// A zero sum gives -Infinity.
		double proba = 0;
		for (l = 0; l < current_observation.getListSize(); l++) {
			proba += current_observation.getMSCategoryObs(l).getProba() * Math.exp(non_conditional_viterbi_pattern.getLogProbability(current_observation.getIndexMSCategoryObs(l), 0));
		}
		return (float)Math.log(proba);
	}



	/**
	 *  This function generates the reduction solutions contained in the array of pattern sequences
	 *  and turns them into iterative reductions that are put in the array of iterative reduction solutions.
	 *
	 * @param  value_of_try_to_insert_close_root_note  Insert the value to tried
	 */
	public void generateReductionSolutions(boolean value_of_try_to_insert_close_root_note) {
		int i;
		// Visits every slot up to the engine capacity; empty slots (pattern -1) are skipped by the
		// per-index version.
		for (i = 0; i < best_solution_engine.maximal_number_of_solutions; i++) generateReductionSolutions(i, value_of_try_to_insert_close_root_note);
	}



	/**
	 *  This function generates the reduction solutions contained in the array of pattern sequences
	 *  and turns them into iterative reductions that are put in the array of iterative reduction solutions.
	 *
	 * @param  solution_index							Index of the solution
	 * @param  value_of_try_to_insert_close_root_note	Value of the close root note
	 */
	public void generateReductionSolutions(int solution_index, boolean value_of_try_to_insert_close_root_note) {
		// Nothing has been parsed yet at time 0, so there is nothing to reduce.
		if (g_viterbi_time == 0) return;
		g_current_pattern_index = best_solution_engine.getPatternIndex(solution_index);
		if (g_current_pattern_index == -1) return;
		backtrackingReduction(solution_index, value_of_try_to_insert_close_root_note);
	}
	/**
	 * Backtrack the reduction procedure to get the category index
	 *
	 * @param  solution_index   Index of the solution
	 * @param  value_of_try_to_insert_close_root_note   Value of the node
	 * @return The state of the reduction
	 */
	public int backtrackingReduction(int solution_index, boolean value_of_try_to_insert_close_root_note) {
		best_solution_engine.initializeBacktrackingOperation(solution_index);
		gd_cumulative_logproba = best_solution_engine.getCumulativeLogProba(solution_index);
		g_current_pattern_index = best_solution_engine.getPatternIndex(solution_index);
		// Each pass closes one pending opening category, adds its closing log probability and
		// records a reduction toward the next pattern.
		while (best_solution_engine.backtrackToOpeningCategoryToClose() == 0) {
			gd_closing_category_index = best_solution_engine.g_closing_category_index;
			// This check must run before indexing array_of_transitions. A missing closing
			// transition fails the whole backtrack, unlike the root-close case below.
			if (viterbi_patterns[g_current_pattern_index].array_of_transitions == null || viterbi_patterns[g_current_pattern_index].array_of_transitions[gd_closing_category_index] == null) return BACKTRACKING_FAILED;
			gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(gd_closing_category_index, 0);
			// A value of 1 disables this cut; otherwise branches already below the engine's lower
			// bound are abandoned.
			if (best_solution_engine.new_logproba_inf != 1 && gd_cumulative_logproba < best_solution_engine.new_logproba_inf) {
				return END_OF_BACKTRACKING;
			}
			// entrainer la fermeture de cette categorie
			best_solution_engine.computeReductionVariables();
			gd_leaf_category_index = best_solution_engine.g_leaf_category_index;
			gd_source_pattern_index = best_solution_engine.g_source_pattern_index;
			gd_array_of_inserted_category_index = best_solution_engine.g_array_of_predecessors;
			// -1 means no target pattern fits, which ends the backtrack.
			g_current_pattern_index = viterbi_patterns[gd_source_pattern_index].searchForClosestTargetPatternIndex(gd_leaf_category_index, gd_array_of_inserted_category_index);
			if (g_current_pattern_index == -1) return END_OF_BACKTRACKING;
			best_solution_engine.addIterativeReductionSolution(gd_cumulative_logproba, g_current_pattern_index);
		}
		if (value_of_try_to_insert_close_root_note) {
			gd_closing_category_index = root_node_close_category_index;
			// The optional root closing is tried last, from whatever pattern the loop reached.
			if (viterbi_patterns[g_current_pattern_index].array_of_transitions == null || viterbi_patterns[g_current_pattern_index].array_of_transitions[gd_closing_category_index] == null) return END_OF_BACKTRACKING;
			gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(gd_closing_category_index, 0);
			if (best_solution_engine.new_logproba_inf != 1 && gd_cumulative_logproba < best_solution_engine.new_logproba_inf) {
				return END_OF_BACKTRACKING;
			}
			// A root closing always leads to the root leaf pattern.
			best_solution_engine.addIterativeReductionSolution(gd_cumulative_logproba, this.root_node_leaf_pattern_index);
		}
		return END_OF_BACKTRACKING;
	}
	/**
	 * Compute a new list of solutions in the best solution engine for one solution index:
	 * direct solutions, then reductions, then solutions reached through the reductions.
	 *
	 * @param  solution_index		An integer containing the index of a solution in the
	 * 								Solutions lists. The lists are 2D.
	 * @param  current_observation	The observation used.
	 * @param  final_observation	If the final observation is reached, it must be set to
	 *                     			true.
	 */
	public void computeNewListOfBestSolutions(int solution_index, MSObservation current_observation, boolean final_observation) {
		// rappeler la fonction en ajoutant la solution de reduction ce coup-ci
		computeDirectBestSolutions(solution_index, current_observation, final_observation);
		// Order matters: direct solutions come first, then the reductions for this slot are
		// generated, and computeIndirectBestSolutions consumes the reduction list they fill.
		generateReductionSolutions(solution_index, try_to_insert_close_root_node);
		// utiliser la liste courante des solutions de reduction iteratives
		computeIndirectBestSolutions(solution_index, current_observation);
	}


	/**
	 * Perform on step of the procedure and close solutions for the next step
	 */
	public void closeSolutions() {
		// essayer d'effectuer une reduction supplementaire
		int solution_index;	
		// Runs without observation: with a null obs, indirect solutions only insert closure
		// categories.
		for (solution_index = 0; solution_index < best_solution_engine.maximal_number_of_solutions; solution_index++) {
			generateReductionSolutions(solution_index, try_to_insert_close_root_node);
			computeIndirectBestSolutions(solution_index, null );
		}
	}

	/**
	 * Compute a new list of solutions in the best solution engine for every
	 * solution index.
	 *
	 * @param  current_observation	Current observation
	 * @param  final_observation	Final observation
	 */
	public void computeNewListOfBestSolutions(MSObservation current_observation, boolean final_observation) {
		int solution_index;
		for (solution_index = 0; solution_index < best_solution_engine.maximal_number_of_solutions; solution_index++) {
			computeNewListOfBestSolutions(solution_index, current_observation, final_observation);
		}
	}
	/**
	 * Compute indirect solution to the parser
	 *
	 * @param  solution_index	Solution index
	 * @param  obs				MSObservation of the vector
	 */
	public void computeIndirectBestSolutions(int solution_index, MSObservation obs) {
		// consigne de temps
		if (g_viterbi_time == 0) return;
		// recuperer l'index de motif
		g_current_pattern_index = best_solution_engine.getPatternIndex(solution_index);
		// Skip empty slots, and skip when no reduction was recorded.
		if (g_current_pattern_index == -1 || best_solution_engine.current_list_of_iterative_reduction_solutions.size() == 0) return;
		// essayer les elements de reduction qui ont repondu
		gd_current_solution = best_solution_engine.getSolution(solution_index);
		for (int reduction_index = 0; reduction_index < best_solution_engine.current_list_of_iterative_reduction_solutions.size(); reduction_index++) {
			// recuperer la probabilite d'etre dans la reduction
			gd_cumulative_logproba = best_solution_engine.current_list_of_iterative_reduction_solutions.getCumulativeLogproba(reduction_index);
			// recuperer l'index du motif correspondant
			g_current_pattern_index = best_solution_engine.current_list_of_iterative_reduction_solutions.getPatternIndex(reduction_index);
			// rechercher la derniere categorie inseree et calculer l'insertion de la categorie
			gd_leaf_category_index = viterbi_patterns[g_current_pattern_index].getPatternIdLastCategoryIndex();
			// fermer cette categorie (etat 3 : fermeture)
			gd_closing_category_index = categories_definition.getAssociatedGlobalTreeIndex(gd_leaf_category_index, (byte) 3);
			if (obs != null) {

				// The new node wraps gd_current_solution, which this loop reassigns, so each
				// reduction chains onto the node built for the one before.
				gd_current_solution = new ReductionSolution( gd_current_solution, g_current_pattern_index, categories_definition.getInsertedClosureCategory( gd_closing_category_index));
				// rechercher la bonne branche
				int j;
				for (j = 0; j < obs.mscategories_obs.size(); j++) {
					g_current_category_index = obs.mscategories_obs.get(j).index;
					g_current_probability_of_observation = obs.mscategories_obs.get(j).proba;
					int transition_index;
					// toutes les transitions, et non pas que la premiere
					for (transition_index = 0; transition_index < viterbi_patterns[g_current_pattern_index].getNumberOfCategoryTargetPatternTransitions( g_current_category_index ); transition_index++) {
						// recharger le cumulant
						gd_cumulative_logproba = best_solution_engine.current_list_of_iterative_reduction_solutions.getCumulativeLogproba(reduction_index);
						// incrementer la transition
						gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, transition_index) + (float)Math.log(g_current_probability_of_observation);
						// charger en meme temps les indexes de motifs et les noeuds inseres pour la branche selectionnee
						gd_target_pattern_index = viterbi_patterns[g_current_pattern_index].getTargetPatternIndex(g_current_category_index,transition_index);
						gd_array_of_inserted_category_index = viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index,transition_index);						
						// essayer d'inserer si probabilite besoin
						best_solution_engine.tryToAddSolutionElement(gd_current_solution, solution_index,
						gd_cumulative_logproba, gd_target_pattern_index, gd_array_of_inserted_category_index);
					}
				}
			}
			else
			{
				// pas d'observation, simplement inserer la categorie !
				gd_target_pattern_index = -1;
				// Without observation there is no target pattern (-1), and the cost is only the
				// reduction's cumulative log probability.
				best_solution_engine.tryToAddSolutionElement(gd_current_solution, solution_index,
				gd_cumulative_logproba, gd_target_pattern_index,
				categories_definition.getInsertedClosureCategory( gd_closing_category_index));
			}
		}
	}
	/**
	 * Compute direct best solutions
	 *
	 * @param  solution_index	Index of the solution
	 * @param  obs		 		MSObservation of the vector
	 * @param  use_first_pattern	If TRUE, use the first pattern
	 */
	public void computeDirectBestSolutions(int solution_index, MSObservation obs, boolean use_first_pattern) {
		g_current_pattern_index = best_solution_engine.getPatternIndex(solution_index);
		// The slot must hold a solution even when use_first_pattern then forces pattern 0.
		if (g_current_pattern_index == -1) return;
		if (use_first_pattern) g_current_pattern_index = 0;
		int j;
		// obs must be non-null here; closeSolutions passes null only to the indirect step.
		for (j = 0; j < obs.mscategories_obs.size(); j++) {
			g_current_category_index = obs.mscategories_obs.get(j).index;
			g_current_probability_of_observation = obs.mscategories_obs.get(j).proba;
			int transition_index;
			for (transition_index = 0; transition_index < viterbi_patterns[g_current_pattern_index].getNumberOfCategoryTargetPatternTransitions( g_current_category_index ); transition_index++) {
				// recharger le cumulant
				gd_cumulative_logproba = best_solution_engine.getCumulativeLogProba(solution_index);
				// incrementer la transition
				gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, transition_index) + (float)Math.log(g_current_probability_of_observation);
				// charger en meme temps les indexes de motifs et les noeuds inseres pour la branche selectionnee
				gd_target_pattern_index = viterbi_patterns[g_current_pattern_index].getTargetPatternIndex(g_current_category_index,transition_index);
				gd_array_of_inserted_category_index = viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index,transition_index);
				// essayer d'inserer si probabilite besoin
				best_solution_engine.tryToAddSolutionElement(best_solution_engine.getSolution( solution_index ), solution_index,
				gd_cumulative_logproba, gd_target_pattern_index, gd_array_of_inserted_category_index);

			}
		}
	}

	/**
	 * This function takes the list of segments and glue them to a list of index
	 *
	 * @param  final_solution	Final solution
	 * @return   					Array of the category index paths, in order
	 */
	public int[][] recoverTheSolution(ReductionSolution final_solution) {
		int i;
		Vector vector_of_solutions = new Vector();
		int array_of_inserted_category_index[], array_paths_1[];
		ReductionSolution solution_aux = final_solution;
		// Needs final_solution and its predecessor to be non-null. The chain start node (no
		// predecessor) is never read.
		array_of_inserted_category_index = solution_aux.array_of_inserted_category_index;
		ReductionSolution previous_reduction_solution = solution_aux.previous_solution;
		while (previous_reduction_solution.previous_solution != null) {
			array_paths_1 = previous_reduction_solution.array_of_inserted_category_index;
			// node state 3 : closing category
			if (array_paths_1 != null && categories_definition.getNodeStateFromGlobalTreeIndex(array_paths_1[0]) != 3 ) {
				// rajouter les solutions copiees a la liste de solutions
				vector_of_solutions.add(array_of_inserted_category_index);
				array_of_inserted_category_index = null;
			}
			// Prepends, so each segment stays in oldest-to-newest order.
			array_of_inserted_category_index = ArrayOfInt.concatenate(array_paths_1, array_of_inserted_category_index);
			previous_reduction_solution = previous_reduction_solution.previous_solution;
		} // d'autres elements ?
		// ajouter le dernier parcouru
		if (!start_sequence_with_breaking_category_pattern) {
			// ajouter l'ouverture de la racine
			array_of_inserted_category_index = ArrayOfInt.concatenate(root_node_opening_category_index, array_of_inserted_category_index);
		}
		vector_of_solutions.add(array_of_inserted_category_index);
		int[][] array_of_solutions = new int[vector_of_solutions.size()][];
		for (i = 0; i < vector_of_solutions.size(); i++) {
			// Segments were collected newest first, so they are reversed into parse order.
			array_of_solutions[i] = (int[])vector_of_solutions.get(vector_of_solutions.size() - 1 - i);
		}
		return array_of_solutions;
	}
	/**
	 * Set value of try to insert close root node
	 *
	 * @param  f  Value of this flag
	 */
	public void setTryToInsertCloseRootNode(boolean f) {
		try_to_insert_close_root_node = f;
	}
	/**
	 * Print to screen the solution
	 *
	 * @param  solutions	tab of solutions
	 */
	@Override
	public void printSolution(int[][] solutions) {
		int i;
		for (i = 0; i < solutions.length; i++) {
			System.out.println("VT " + i + "   rec = " + cd.toCategoriesString(solutions[i]) + "  " + solutions[i].length);
		}
	}

}
