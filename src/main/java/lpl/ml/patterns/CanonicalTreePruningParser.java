package lpl.ml.patterns;

import java.util.Vector;

import lpl.tal.category.MSObservation;
import lpl.util.array.ArrayOfFloat;
import lpl.util.array.ArrayOfInt;
import lpl.util.vector.IntVector;

/**
 * This discriminative parser extends the discriminative ContextReductionTreeParser but manages a list of
 *   solutions to search for global optima.
 *
 *   The canonical contextual parser allows the propagation of previously recognized and inserted categories in order
 *   to create relational contexts.
 */
public class  CanonicalTreePruningParser extends ContextReductionTreeParser {

    /**
     * Used negated in the purge test of computeOptimalPath, so the probability spread there is
     * compared with +10.
     */
    public final static float LOG_PROBA_NO_SOLUTION = -10; // Do not forget that these values are below zero (log representation)
    /**
     * Sentinel returned by testPotentialAlternativeSolution. It is positive, so it cannot be
     * confused with a summed log probability, which stays at or below zero while every added term
     * does.
     */
    public final static float IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION = 2;

    /// \brief Fixed number of potential solutions to keep for each observation
    protected int maximal_number_of_solutions = 1000;

    /// \brief Main engine that computes a new list of best solutions
    protected ListOfBestCanonicalSolutionsEngine best_solution_engine;

    /// \brief Internal data computed when closing a category
    /// @{
    protected int gd_closing_category_index, gd_source_pattern_index, gd_leaf_category_index;
    /// @}

    /// \brief Flag to indicate that the root node can be closed, used mostly to parse an unordered sequence
    protected boolean try_to_insert_close_root_node = false;
    /// \brief Global tree index of the closing node of the root category
    public int root_node_close_category_index = -1;

    /// \brief Temporary variables
    /// @{
    protected float gd_previous_cumulative_logproba;
    protected int g_current_pattern_vector_index;
    protected CanonicalNodeReductionSolution gd_current_solution;
    /// @}


    public  CanonicalTreePruningParser () {
        super();
    }

    public  CanonicalTreePruningParser (Vector tpcts) {
        super(tpcts);
    }

    public  CanonicalTreePruningParser (ViterbiPattern[] pats) {
        super(pats);
    }

    /**
     * This should be called for every value to parse so that the engine can be reset.
     *   The method can be overidden (it is public) so that other initialization task are performed, or the 'this'
     *   method should be called before performing the other tasks.
     *
     *  \param size Useless here, but should correspond to the number of observations (number of lines or items).
     */
    @Override
    public void initialize (int size) {
        // A fresh engine is built for every parse. maximal_number_of_solutions is read at this
        // point, so changing it later has no effect on the current parse.
        best_solution_engine = new ListOfBestCanonicalSolutionsEngine(
                maximal_number_of_solutions,  viterbi_patterns.length);
        best_solution_engine.setCategoriesDefinition(categories_definition);
        // Index of the root category as a closing node (node state 3).
        root_node_close_category_index = categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index, (byte) 3, 0);
    }

    /**
     * Performs a Viterbi analysis of the observation list by searching for the optimal solution over all patterns.
     *   The method relies on 'addObservation' so at the end no further call to addObservation should be performed.
     *
     * \param initial_index The index used to initialize the solution engine.
     *
     * \return For each observation, the array of category indexes of the optimal solution, the last one being
     *             the observed category.
     */
    @Override
    public int[][] computeOptimalPath(int initial_index, Vector tpcts) {
        return computeOptimalPath(initial_index, tpcts, root_node_closing_category_index);
    }

    @Override
    public int[][] computeOptimalPath(int initial_index, Vector tpcts, int reference_category_index) {
        int[][] rec;

        // This rebuilds the solution engine, so it must come before the engine is initialized
        // below.
        initialize(tpcts.size());
        g_viterbi_time = 0;

        best_solution_engine.initialize(initial_index, 0);

        // All observations but the last are handled here. The last one is handled after the loop
        // without nextStep, so its solutions stay in the list that computeMaximalSolution reads.
        // After the loop g_viterbi_time equals tpcts.size()-1 and indexes the last observation.
        for (int obs_i = 0; obs_i < tpcts.size() - 1; obs_i++) {
            // Compute the new scores and the new vector of caterogies for the current time
            addObservation((MSObservation) tpcts.get(obs_i));

            // Compute the new list of the best solutions for each pattern and store the results
            computeNewListOfBestSolutions((MSObservation) tpcts.get(obs_i), false);
            int maximal_solution_index = best_solution_engine.computeMaximalSolutionIndex();

            if( g_viterbi_time==319 )
                System.out.println("SOL MAX "+g_viterbi_time+"\t"+cd.toCategoriesString(viterbi_patterns[best_solution_engine.getNewSolution(false, maximal_solution_index).pattern_index].pattern_id)+"    "+best_solution_engine.getNewSolution(false,maximal_solution_index).toString(cd));

            if( ( g_viterbi_time==787 || g_viterbi_time==788) ) {
                for (int pat=0; pat<best_solution_engine.number_of_patterns; pat++) {
                    if( best_solution_engine.getNewSolution(true, pat)!=null )
                        System.out.println(pat+"   "+cd.toString((MSObservation) tpcts.get(obs_i))+"   SOL PAT "+g_viterbi_time+"   "+best_solution_engine.getNewCumulativeLogProba(true, pat)+"\t"+best_solution_engine.getNewSolution(true, pat).toString(cd, 50));
                }
            }

            // A negative index means there is no new solution at this step, so nothing is dropped.
            if( maximal_solution_index < 0 ) {
                ;
            } else if( best_solution_engine.lastClosingCategoryIsABreakingCategory(best_solution_engine.getNewSolution(false, maximal_solution_index)) && best_solution_engine.computeProbabilitySpread()  < -LOG_PROBA_NO_SOLUTION ) {
                System.out.println("CLOSE "+g_viterbi_time+"\t" + best_solution_engine.first_empty_solution_index + "   "+"\t"+ best_solution_engine.computeProbabilitySpread()+"\t"+best_solution_engine.getNewSolution(false, maximal_solution_index).toString(cd, 15));
                best_solution_engine.purgeNewListOfSolutionsExcept(maximal_solution_index);
            }

            // This instruction should always be true because the process is started by the top prior
            if( best_solution_engine.computeMaximalSolution() == null ) {
                // With no solution left the parse cannot continue, and null is returned to the
                // caller.
                System.out.println("THAT IS ARRRG "+obs_i+"   "+cd.toString((MSObservation) tpcts.get(obs_i)));
                return null;
            }

            if( compute_score_flag )
                list_of_token_scores = best_solution_engine.addItemScore(non_conditional_viterbi_pattern, computeNonConditionalLogprobability(current_observation), list_of_token_scores );

            // Go to the next step
            best_solution_engine.nextStep();
            g_viterbi_time++;
        }
        // Last step - does the same thing without going to the next step
        addObservation((MSObservation) tpcts.get(g_viterbi_time));

        computeNewListOfBestSolutions((MSObservation) tpcts.get(g_viterbi_time), false);

        System.out.println("THAT IS ARRRG "+g_viterbi_time+"   "+cd.toString((MSObservation) tpcts.get(g_viterbi_time)));

        // After this increment g_viterbi_time equals the number of observations.
        g_viterbi_time++;

        if( compute_score_flag )
            list_of_token_scores = best_solution_engine.addItemScore(non_conditional_viterbi_pattern, computeNonConditionalLogprobability((MSObservation) tpcts.lastElement()), list_of_token_scores );

        // Compute & store the solution

        CanonicalNodeReductionSolution sol = null;
        sol = best_solution_engine.computeMaximalSolution();
        if( sol == null )
            return null;

        System.out.println(g_viterbi_time +"\t"+sol.toString());

        rec = recoverTheSolution(sol);

        // Each recovered row must end with the first category index of its observation. A mismatch
        // prints the path and ends the process.
        for (int kk=0; kk<rec.length; kk++) {
            if( ((MSObservation) tpcts.get(kk)).mscategories_obs.get(0).index != rec[kk][rec[kk].length-1] ) {
                System.out.println("VT "+kk+"   rec = "+cd.toCategoriesString(rec[kk])+"  "+rec[kk].length+"  "+rec[kk]);
                System.out.println(cd.toString((MSObservation) tpcts.get(kk)));
                System.exit(0);
            }
        }

        printSolution(rec);
        return rec;
    }


    /**
     * Returns the transition indexes, for the last category of path, whose inserted path has
     * exactly two entries, starts with an open node (state 1) and differs from path. The result is
     * empty when there is none.
     */
    public IntVector searchForAlternativeTargetPatternIndex (ViterbiPattern pat, int[] path) {
        int[] icip;
        IntVector v = new IntVector();

        // Search for the insertion category path in the path for the given pattern and the given closing node.
        //   An array of insertion category paths is associated to each closing node category, hence this search.
        for (int tpi=0; tpi<pat.getNumberOfCategoryTargetPatternTransitions(path[path.length-1]); tpi++) {
            icip = pat.getInsertedCategoryPath(path[path.length-1], tpi);
            if( icip.length == 2 && categories_definition.getNodeStateFromGlobalTreeIndex(icip[icip.length-2]) == 1   &&  !ArrayOfInt.isEquals(icip, path) ) {
                v.add(tpi);
            }
        }

        return v;
    }

    /**
     * Compute the non-conditional logprobability of the observation as a logprobability. This probability
     *   is the summation of all probabilities of the categories observed in the given observation weighted
     *   by their probabilities.
     *   The method uses an external pattern that is not time dependant.
     *
     *   The summation of elements is performed in the proba domain and *not* the log proba domain.
     *
     * \param msc_obs The observation list from which the probability is computed.
     */
    public float computeNonConditionalLogprobability (MSObservation msc_obs) {
        double total_prob, cat_prob;
        int cat_index;

        total_prob = 0;
        for (int obsi=0; obsi<msc_obs.getListSize(); obsi++) {
            cat_index = msc_obs.getIndexMSCategoryObs(obsi);
            cat_prob = msc_obs.getMSCategoryObs(obsi).getProba();

            // An entry whose log probability is 200 has no transition and is skipped.
            if( non_conditional_viterbi_pattern.getLogProbability(cat_index, 0)!=200.0F ) {
                total_prob += cat_prob * Math.exp( non_conditional_viterbi_pattern.getLogProbability(cat_index, 0));
            }
        }
        // Example: observation probabilities 0.5 and 0.5 with pattern log probabilities log(0.2)
        // and log(0.4) give 0.1 + 0.2 = 0.3, so about -1.204 is returned. An empty list, or one
        // where every entry was skipped, gives log(0), negative infinity.
        return (float) Math.log(total_prob);
    }

    /**
     * Nothing is reduced at time 0, since no observation precedes it. A pattern index of -1 marks
     * an empty solution slot.
     */
    public void generateReductionSolutions(boolean nw_list, int solution_index, MSObservation gd_current_observation_list, boolean try_to_insert_close_root_node) {
        // Main method to add an inserted category to the current solution
        if (g_viterbi_time == 0)
            return;

        g_current_pattern_index = best_solution_engine.getPatternIndex(nw_list, solution_index);
        if( g_current_pattern_index == -1 ) {
            return;
        }

        // Compute the other solutions thanks to the backtracking process
        backtrackingReduction(nw_list, solution_index, gd_current_observation_list, try_to_insert_close_root_node);
    }

    /**
     * Walks back through the categories to close, one per iteration. Each step spawns solutions
     * from the backtracked pattern and from alternative paths under the same source pattern.
     * Returns BACKTRACKING_FAILED only when a needed transition is missing; every other exit
     * returns END_OF_BACKTRACKING.
     */
    public int backtrackingReduction(boolean nw_list, int solution_index, MSObservation gd_current_observation_list, boolean try_to_insert_close_root_node) {
        int[] icip, tic, tmp1;
        float[] tmp2;

        best_solution_engine.initializeBacktrackingOperation(nw_list, solution_index);

        // Backtrack until the best_solution_engine has no more alternative for the path

        gd_cumulative_logproba = best_solution_engine.getCumulativeLogProba(nw_list, solution_index);
        g_current_pattern_index = best_solution_engine.getPatternIndex(nw_list, solution_index);

        int depth = 0, init_test_category_index = 0;
        int pati = g_current_pattern_index;
        float logproba = gd_cumulative_logproba;
        icip = null; tic = null; tmp1 = null; tmp2 = null;

        while( best_solution_engine.backtrackToOpeningCategoryToClose() == 0 ) {
            int closing_category_index = best_solution_engine.g_closing_category_index;

            // Try if the new pattern (backtracked pattern) has the transition for the closed category,
            //   at this point the test should be true. This instruction is kept for secure code use.
            if( viterbi_patterns[pati].array_of_transitions==null
                    || viterbi_patterns[pati].array_of_transitions[closing_category_index] == null
                    || viterbi_patterns[pati].getLogProbability(closing_category_index,0)== -20.0F )
                return BACKTRACKING_FAILED;

            // Add the logprobability corresponding to the transition between the solution element and the category being closed
            logproba += viterbi_patterns[pati].getLogProbability(closing_category_index,0);

            // Add the inserted category path corresponding to the closed category
            icip = viterbi_patterns[pati].getInsertedCategoryPath(closing_category_index,0);

            // tmp2 grows by one entry per closed category, holding the cumulative log probability
            // after it. tmp1 grows by the length of that category's inserted path.
            tmp1 = ArrayOfInt.concatenate(tmp1, icip); tmp2 = ArrayOfFloat.concatenate(tmp2, logproba);

            // If the logprobability backtracked is smaller than the worst solution in the array of solutions,
            //   then exit the backtracking and stop looking for other solutions as the sub-tree below will be worst.
            //   This threshold is not used on the new list of solutions.
            if( !nw_list  &&  best_solution_engine.new_logproba_inf != 1.0F &&  logproba + 0 < best_solution_engine.new_logproba_inf ) {
                return END_OF_BACKTRACKING;
            }

            // Compute the new pattern from which the backtracking should be executed from
            best_solution_engine.computeReductionVariables();

            // Try if the new pattern (backtracked pattern) has a transition *this time in the target pattern*
            //   to a category located under the merged node, otherwise return and cancel
            int backtr_cat = best_solution_engine.g_leaf_category_index;
            int source_pati = best_solution_engine.g_source_pattern_index;
            int[] array_of_predecessor = best_solution_engine.g_array_of_predecessors;

            pati = viterbi_patterns[source_pati].searchForClosestTargetPatternIndex(backtr_cat, array_of_predecessor);

            // The pattern found here becomes pati for the next iteration. Its entry at the end of
            // tic is read as the last backtracked pattern by computeIndirectBestSolutions.
            tic = ArrayOfInt.concatenate(tic, pati);

            if( pati == -1 )
                return END_OF_BACKTRACKING;

            // Find the solution associated to the backtracked conditional transition
            computeIndirectBestSolutions(nw_list, solution_index, gd_current_observation_list, logproba, tmp1, tic, tmp2);

            // Search for alternative paths under the same source pattern
            IntVector stpi = searchForAlternativeTargetPatternIndex(viterbi_patterns[source_pati], array_of_predecessor);

            if( stpi.size() != 0 ) {
                // nd lists the nodes from the current solution up to, but not including, the
                // source backtracking solution, child first.
                Vector nd = computeReverseBacktrackingNodes( best_solution_engine.g_source_backtracking_solution, best_solution_engine.getSolution(nw_list,solution_index) );

                for (int j=0; j<stpi.size(); j++) {
                    int[] pth = viterbi_patterns[source_pati].getInsertedCategoryPath(backtr_cat, stpi.get(j) );
                    // The argument order differs from the parameter names. The predecessor array
                    // goes in as tic, the alternative path pth as icip, and the closed category's
                    // inserted path icip as the last argument. formAlternativeSolution below gets
                    // the same order.
                    float tmp = testPotentialAlternativeSolution( best_solution_engine.g_source_backtracking_solution, array_of_predecessor, pth, nd, icip );

                    // Test here if the logproba is good enough to provide a solution thanks to the 'icip' path
                    int other_tpi = viterbi_patterns[source_pati].getTargetPatternIndex(backtr_cat, stpi.get(j) );

                    // Any other value is the candidate's log probability and seeds the new branch.
                    if( tmp != IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION ) {
                        computeIndirectBestSolutions( nw_list, solution_index, gd_current_observation_list, tmp, other_tpi, formAlternativeSolution(best_solution_engine.g_source_backtracking_solution, array_of_predecessor, pth, nd, other_tpi, icip));
                    }
                }
            }
        }

        return END_OF_BACKTRACKING;
    }

    /**
     * Test if the paths leads to a potential solution or not. If the path leads to a solution that is not worse than
     *   the worst kept solution, then the logproba of the potential solution is returned. If the path leads to *no*
     *   solution, then 'IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION' is returned.
     */
    public float testPotentialAlternativeSolution(CanonicalNodeReductionSolution source_denodation_solution,
                                                  int tic[], int[] icip, Vector nd, int[] array_of_inserted_category_index) {
        int tpi;
        float logproba;

        tpi = source_denodation_solution.pattern_index;
        logproba = source_denodation_solution.logproba;

        CanonicalNodeReductionSolution sol_node;

        // Suppress the last category_index (which corresponds to the one closed by icip)
        sol_node = source_denodation_solution;

        // [1] go down below the denodated nodes
        for (int j=0; j<tic.length-1-1; j++) {
            // The loop stops two short of the end of tic, so its last two entries are not walked
            // here. With tic of length 4, only tic[0] and tic[1] are followed.
            int tci = tic[j];

            if( viterbi_patterns[tpi].array_of_transitions[tci] == null || viterbi_patterns[tpi].getLogProbability(tci, 0) == 200.0F )
                return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;

            logproba += viterbi_patterns[tpi].getLogProbability(tci, 0);

            // A bound of 1.0 means the engine holds no worst kept solution yet; a non-positive log
            // probability can never equal it. Once the running sum falls below the bound, the
            // candidate is rejected without walking further.
            if( best_solution_engine.new_logproba_inf != 1.0F && logproba < best_solution_engine.new_logproba_inf) {
                return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;
            }

            // sol_node follows the branch already present under the source solution. It becomes
            // null as soon as the candidate leaves that branch, and down() is not called after
            // that.
            if( sol_node != null )
                sol_node = sol_node.down(tci);

            tpi = viterbi_patterns[tpi].getTargetPatternIndex(tci, 0);
        }

        // [2] add the alternative path *icip* below
        int mcat2 = icip[icip.length-2];

        // Only the second-to-last entry of the alternative path is scored, so icip needs at least
        // two entries. searchForAlternativeTargetPatternIndex keeps only paths of length 2.
        if( viterbi_patterns[tpi].array_of_transitions[mcat2] == null || viterbi_patterns[tpi].getLogProbability(mcat2, 0) == 200.0F )
            return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;

        logproba += viterbi_patterns[tpi].getLogProbability(mcat2, 0);

        if( best_solution_engine.new_logproba_inf != 1.0F && logproba < best_solution_engine.new_logproba_inf) {
            return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;
        }

        if( sol_node != null )
            sol_node = sol_node.down(mcat2);

        tpi = viterbi_patterns[tpi].getTargetPatternIndex(mcat2, 0);

        // [3] add the path to the other merged nodes, there are some 'x_o' and 'x_c' nodes
        IntVector opened_categories_node_indexes = new IntVector();
        int tcat;

        // nd is ordered from the new solution up towards the source, so walking it backwards goes
        // down from the source. Starting at nd.size()-tic.length skips the tic.length-1 nodes
        // nearest the source. With 6 nodes and tic of length 3, j runs 3, 2, 1, 0.
        for (int j=nd.size()-1 - tic.length + 1; j>=0; j--) {
            CanonicalNodeReductionSolution sleaf = (CanonicalNodeReductionSolution) nd.get(j);
            tcat = sleaf.category_index;

            if( viterbi_patterns[tpi].array_of_transitions[tcat] == null || viterbi_patterns[tpi].getLogProbability(tcat, 0) == 200.0F )
                return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;

            logproba += viterbi_patterns[tpi].getLogProbability(tcat, 0);

            if( best_solution_engine.new_logproba_inf != 1.0F && logproba < best_solution_engine.new_logproba_inf) {
                return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;
            }

            if( sol_node != null )
                sol_node = sol_node.down(tcat);

            // An open node pushes the current pattern. A closing node pops the pattern saved at
            // its matching open node and continues from that pattern's transition on the
            // associated category, so opens and closes in this walk must pair up.
            if( categories_definition.getNodeStateFromGlobalTreeIndex(tcat) == 1 ) {
                opened_categories_node_indexes.add(tpi);
                tpi = viterbi_patterns[tpi].getTargetPatternIndex(tcat, 0);
            } else if( categories_definition.getNodeStateFromGlobalTreeIndex(tcat) == 3 ) {
                int tpi_kk = opened_categories_node_indexes.lastElement();
                tpi = viterbi_patterns[tpi_kk].getTargetPatternIndex(categories_definition.getAssociatedGlobalTreeIndex(tcat, (byte) 2) );

                opened_categories_node_indexes.remove(opened_categories_node_indexes.size()-1);
            } else {
                tpi = viterbi_patterns[tpi].getTargetPatternIndex(tcat, 0);
            }
        }

        // [4] add the inserted category path of the closed category
        for (int j=0; j<array_of_inserted_category_index.length; j++) {
            int tmpc = array_of_inserted_category_index[j];
            if( viterbi_patterns[tpi].array_of_transitions[tmpc] == null || viterbi_patterns[tpi].getLogProbability(tmpc, 0) == 200.0F )
                return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;

            logproba += viterbi_patterns[tpi].getLogProbability(tmpc, 0);

            if( best_solution_engine.new_logproba_inf != 1.0F && logproba < best_solution_engine.new_logproba_inf) {
                return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;
            }

            // Advance in the tree if still existing
            if( sol_node != null ) {
                sol_node = sol_node.down(tmpc);
            }
        }

        // If the sol_node still exists, the path already exists in the source tree
        if( sol_node != null )
            return IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION;

        // In the other case where the solution_node does not exist, a new solution can be created

        return logproba;
    }

    /**
     * Builds the candidate scored by testPotentialAlternativeSolution, following the same four
     * steps but creating or reusing nodes through addOrDownToChildNode. It checks no transition,
     * so call it only after the test returned something other than
     * IS_NOT_A_POTENTIAL_ALTERNATIVE_SOLUTION. Returns the deepest node of the new branch.
     */
    public CanonicalNodeReductionSolution formAlternativeSolution(CanonicalNodeReductionSolution source_denodation_solution,
                                                                  int[] tic, int[] icip, Vector nd, int alternative_pattern_index, int[] array_of_inserted_category_index) {

        int tpi;
        float logproba;

        tpi = source_denodation_solution.pattern_index;
        logproba = source_denodation_solution.logproba;

        CanonicalNodeReductionSolution sol_node1, sol_node2;

        // Suppress the last category_index (which corresponds to the one closed by icip)
        sol_node1 = source_denodation_solution;

        // [1] go down below the denodated nodes
        for (int j=0; j<tic.length-1-1; j++) {
            int tci = tic[j];
            logproba += viterbi_patterns[tpi].getLogProbability(tci, 0);
            // Nodes with pattern index -1 are inserted nodes, and
            // backtrackToPreviousObservedCategory skips them when the solution is recovered.
            sol_node1 = sol_node1.addOrDownToChildNode(-1, tci, logproba);
            tpi = viterbi_patterns[tpi].getTargetPatternIndex(tci, 0);
        }

        // [2] add the alternative path *icip* below
        int mcat2 = icip[icip.length-2];

        logproba += viterbi_patterns[tpi].getLogProbability(mcat2, 0);
        sol_node2 = sol_node1.addOrDownToChildNode(-1, mcat2, logproba);

        tpi = viterbi_patterns[tpi].getTargetPatternIndex(mcat2, 0);

        int tpi2, tcat;

        // [3] add the path to the other merged nodes, there are some 'x_o' and 'x_c' nodes
        IntVector opened_categories_node_indexes = new IntVector();

        for (int j=nd.size()-1 - tic.length + 1; j>=0; j--) {
            CanonicalNodeReductionSolution sleaf = (CanonicalNodeReductionSolution) nd.get(j);
            tcat = sleaf.category_index;
            tpi2 = sleaf.pattern_index;
            logproba += viterbi_patterns[tpi].getLogProbability(tcat, 0);

            // If it is an open node x_o
            if( categories_definition.getNodeStateFromGlobalTreeIndex(tcat) == 1 ) {
                opened_categories_node_indexes.add(tpi);
                sol_node2 = sol_node2.addOrDownToChildNode(-1, tcat, logproba);
                tpi = viterbi_patterns[tpi].getTargetPatternIndex(tcat, 0);
            }   else if( categories_definition.getNodeStateFromGlobalTreeIndex(tcat) == 3 ) {
                int tpi_kk = opened_categories_node_indexes.lastElement();
                tpi = viterbi_patterns[tpi_kk].getTargetPatternIndex(categories_definition.getAssociatedGlobalTreeIndex(tcat, (byte) 2) );

                opened_categories_node_indexes.remove(opened_categories_node_indexes.size()-1);
                // The closing node carries the pattern restored from its open node; other nodes
                // keep the pattern of the leaf they copy.
                sol_node2 = sol_node2.addOrDownToChildNode(tpi, tcat, logproba);
            } else {
                sol_node2 = sol_node2.addOrDownToChildNode(tpi2, tcat, logproba);
                tpi = viterbi_patterns[tpi].getTargetPatternIndex(tcat, 0);
            }
        }

        // [4] add the inserted category path of the closed category

        for (int j=0; j<array_of_inserted_category_index.length; j++) {
            int tmpc = array_of_inserted_category_index[j];
            logproba += viterbi_patterns[tpi].getLogProbability(tmpc, 0);

            // A closing node x_c leads to the alternative target pattern
            if( categories_definition.getNodeStateFromGlobalTreeIndex(tmpc) == 3 ) {
                // Only a closing node in the closed category's path gets the alternative target
                // pattern, so parsing goes on from that pattern.
                sol_node2 = sol_node2.addOrDownToChildNode(alternative_pattern_index, tmpc, logproba);
            } else {
                sol_node2 = sol_node2.addOrDownToChildNode(-1, tmpc, logproba);
            }
        }

        return sol_node2;
    }

    /**
     * Compute the path from the source backtracked node to the closed leaf node. The child-to-parent path is reversed. The reversed parsed
     *   path goes backward from the leaf category up to the source backtracked node (which merged node should be decomposed).
     */
    public IntVector computeReverseBacktrackingBranch(CanonicalNodeReductionSolution source_backtracked_solution, CanonicalNodeReductionSolution new_solution_made, int last_closing_category_index) {
        CanonicalNodeReductionSolution n;
        IntVector res = new IntVector();

        // The list starts with the closing category, then holds the categories from
        // new_solution_made up to, but not including, the source. source_backtracked_solution must
        // be an ancestor of new_solution_made, or the walk runs past the root.
        res.add(last_closing_category_index);

        for (n=new_solution_made; n != source_backtracked_solution; n = n.parent_node) {
            res.add(n.category_index);
        }

        return res;
    }

    /**
     * Same as computeReverseBacktrackingBranch but returns the nodes and without the last_closing_category_index.
     */
    public Vector computeReverseBacktrackingNodes(CanonicalNodeReductionSolution source_backtracked_solution, CanonicalNodeReductionSolution new_solution_made) {
        CanonicalNodeReductionSolution n;
        Vector v = new Vector();

        for (n=new_solution_made; n != source_backtracked_solution; n = n.parent_node) {
            v.add(n);
        }

        return v;
    }

    /**
     * Counts the nodes that computeReverseBacktrackingNodes would return; the count is 0 when both
     * arguments are the same node.
     */
    public int computeBacktrackingBranchLength(CanonicalNodeReductionSolution source_backtracked_solution, CanonicalNodeReductionSolution new_solution_made) {
        CanonicalNodeReductionSolution n;
        int br_length;

        br_length = 0;
        for (n=new_solution_made; n != source_backtracked_solution; n = n.parent_node) {
            br_length++;
        }
        return br_length;
    }

    public void computeNewListOfBestSolutions(boolean nw_list, int obs_index, MSObservation gd_current_observation_list, boolean try_to_insert_close_root_node) {
        // Direct solutions come first, then reductions. The direct step uses the parameter, while
        // the reduction step reads the field set by setTryToInsertCloseRootNode.
        computeDirectBestSolutions(nw_list, obs_index, gd_current_observation_list, try_to_insert_close_root_node);
        generateReductionSolutions(nw_list, obs_index, gd_current_observation_list, this.try_to_insert_close_root_node);
    }

    public void closeSolutions (boolean nw_list) {
        for (int i=0; i<best_solution_engine.maximal_number_of_solutions; i++) {
            // A null observation makes each reduction close its solution by inserting the closure
            // category instead of parsing.
            generateReductionSolutions(nw_list, i, null, this.try_to_insert_close_root_node);
        }
    }

    public void computeNewListOfBestSolutions(MSObservation gd_current_observation_list, boolean try_to_insert_close_root_node) {
        // first list
        for (int pi = 0; pi< best_solution_engine.number_of_patterns; pi++) {
            // The first list is indexed by pattern and the second by solution slot, hence the
            // different bounds.
            if( best_solution_engine.getSolution(true, pi) != null ) {
                computeNewListOfBestSolutions(true, pi, gd_current_observation_list, try_to_insert_close_root_node);
            }
        }

        // second list
        for (int i=0; i<best_solution_engine.maximal_number_of_solutions; i++) {
            if( best_solution_engine.getSolution(false, i) != null ) {
                computeNewListOfBestSolutions(false, i, gd_current_observation_list, try_to_insert_close_root_node);
            }
        }
    }

    /**
     * Parses the observation from the given pattern and tries to add the resulting solutions below the given
     *   solution node. Used for the alternative solutions found while backtracking.
     *
     * \params nw_list Flag to indicate that the solution to update belongs to the new list of solutions
     * \params solution_index
     * \params gd_current_observation_list The lists of words observed.
     * \params gd_cumulative_logproba The cumulative probability of the solution to improve.
     * \params init_pattern_index The pattern index to deal with during the method.
     * \params new_solution_node The solution node below which the solutions are added.
     */
    public void computeIndirectBestSolutions(boolean nw_list, int solution_index, MSObservation gd_current_observation_list,
                                             float gd_cumulative_logproba, int init_pattern_index, CanonicalNodeReductionSolution new_solution_node) {
        if (g_viterbi_time == 0)
            return;

        // The parameter shadows the field, so this. is needed. Each transition below restarts from
        // the passed score, not from the previous transition's sum.
        this.gd_cumulative_logproba = gd_cumulative_logproba;
        this.g_current_pattern_index = init_pattern_index;

        // With no observation this variant adds nothing.
        if( gd_current_observation_list != null ) {
            for (int obsi_i = 0; obsi_i < gd_current_observation_list.mscategories_obs.size(); obsi_i++) {
                g_current_category_index = gd_current_observation_list.mscategories_obs.get(obsi_i).index;
                g_current_probability_of_observation = gd_current_observation_list.mscategories_obs.get(obsi_i).proba;

                // [2.2] Continue to parser the transitions between the categories
                for (int tpi_i = 0; tpi_i < viterbi_patterns[g_current_pattern_index].getNumberOfCategoryTargetPatternTransitions(g_current_category_index); tpi_i++) {
                    if (viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, tpi_i) != 200.0F) {
                        // Log properties: p(A,B) = log(p(A))+log(p(B)) or log(p(A)/p(B)) = log(p(A))-log(p(B))
                        //                 p(A*B) = p(A)*p(B)
                        // -> log(p(A*B)) = log(p(A))+log(p(B))
                        // -> this corresponds to the Markov Model property where the new state only depends on the last state
                        this.gd_cumulative_logproba = gd_cumulative_logproba;
                        this.gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, tpi_i)
                                + (float) Math.log(g_current_probability_of_observation);

                        gd_target_pattern_index = viterbi_patterns[g_current_pattern_index].getTargetPatternIndex(g_current_category_index, tpi_i);
                        gd_array_of_inserted_category_index = viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index, tpi_i);


                        best_solution_engine.tryToAddSolutionElement(new_solution_node, solution_index,
                                        this.gd_cumulative_logproba, gd_target_pattern_index, gd_array_of_inserted_category_index);


                    } // if the probability has a solution
                }
            }
        } // gd_current_observation_list != null
    }

    /**
     * Parses the observation from the last backtracked pattern and tries to add the resulting solutions to the
     *   current solution, or closes the solution when there is no observation.
     */
    public void computeIndirectBestSolutions(boolean nw_list, int solution_index, MSObservation gd_current_observation_list, float gd_cumulative_logproba,
                                             int[] icip, int[] tic, float[] tmp) {

        if (g_viterbi_time == 0)
            return;

        g_current_pattern_index = best_solution_engine.getPatternIndex(nw_list, solution_index);
        if (g_current_pattern_index == -1) {
            return;
        }
        // New elements are added under the solution being reduced, and the backtracking arrays are
        // passed along.
        this.gd_current_solution = best_solution_engine.getSolution(nw_list, solution_index);

        this.gd_cumulative_logproba = gd_cumulative_logproba;

        // The last backtracked pattern
        g_current_pattern_index = tic[tic.length-1];

        gd_leaf_category_index = viterbi_patterns[g_current_pattern_index].getPatternIdLastCategoryIndex(); // Do not consider the tree level of the closing_category_index
        // This is the closing node (state 3) of the last category of the backtracked pattern's id;
        // it is used only when there is no observation.
        gd_closing_category_index = categories_definition.getAssociatedGlobalTreeIndex(gd_leaf_category_index, (byte) 3);

        if( gd_current_observation_list != null ) {
            for (int obsi = 0; obsi < gd_current_observation_list.mscategories_obs.size(); obsi++) {
                g_current_category_index = gd_current_observation_list.mscategories_obs.get(obsi).index;
                g_current_probability_of_observation = gd_current_observation_list.mscategories_obs.get(obsi).proba;

                // [2.2] Continue to parser the transitions between the categories
                for (int tpi = 0; tpi < viterbi_patterns[g_current_pattern_index].getNumberOfCategoryTargetPatternTransitions(g_current_category_index); tpi++) {
                    if (viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, tpi) != 200.0F) {
                        // Log properties: p(A,B) = log(p(A))+log(p(B)) or log(p(A)/p(B)) = log(p(A))-log(p(B))
                        //                 p(A*B) = p(A)*p(B)
                        // -> log(p(A*B)) = log(p(A))+log(p(B))
                        // -> this corresponds to the Markov Model property where the new state only depends on the last state

                        this.gd_cumulative_logproba = gd_cumulative_logproba;
                        this.gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, tpi)
                                + (float) Math.log(g_current_probability_of_observation);

                        gd_target_pattern_index = viterbi_patterns[g_current_pattern_index].getTargetPatternIndex(g_current_category_index, tpi);
                        gd_array_of_inserted_category_index = viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index, tpi);

                        best_solution_engine.tryToAddSolutionElement(gd_current_solution, solution_index, this.gd_cumulative_logproba,
                                icip, tic, tmp, gd_target_pattern_index, gd_array_of_inserted_category_index);

                    } // if the probability has a solution
                }
            }
        } // gd_current_observation_list != null
        else {
            // No observation: close the solution by inserting the closure category
            gd_target_pattern_index = -1;
            best_solution_engine.tryToAddSolutionElement(gd_current_solution, solution_index, this.gd_cumulative_logproba,
                    gd_target_pattern_index, categories_definition.getInsertedClosureCategory(gd_closing_category_index));
        }

    }



    /**
     * There is no null test on the observation here, so an observation is required.
     */
    public void computeDirectBestSolutions(boolean nw_list, int obs_index, MSObservation gd_current_observation_list, boolean try_to_insert_close_root_node) {
        // [1] Check if it a propagation of an old solution
        g_current_pattern_index = best_solution_engine.getPatternIndex(nw_list, obs_index);
        // The empty-slot test runs before pattern 0 is forced, so the close-root flag never
        // revives an empty slot.
        if( g_current_pattern_index == -1 ) {
            return;
        }
        // force pattern 0 to allow the closure of the root node when inserting a close root node category
        if( try_to_insert_close_root_node )
            g_current_pattern_index = 0;
        // [2.2] Continue to parser the transitions between the categories

        for (int obsi = 0; obsi < gd_current_observation_list.mscategories_obs.size(); obsi++) {
            g_current_category_index = gd_current_observation_list.mscategories_obs.get(obsi).index;
            g_current_probability_of_observation = gd_current_observation_list.mscategories_obs.get(obsi).proba;

            for (int tpi = 0; tpi < viterbi_patterns[g_current_pattern_index].getNumberOfCategoryTargetPatternTransitions(g_current_category_index); tpi++) {
                if (viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, tpi) != 200.0F) {
                    // Log properties: p(A,B) = log(p(A))+log(p(B)) or log(p(A)/p(B)) = log(p(A))-log(p(B))
                    //                 p(A*B) = p(A)*p(B)
                    // -> log(p(A*B)) = log(p(A))+log(p(B))
                    // -> this corresponds to the Markov Model property where the new state only depends on the last state
                    gd_cumulative_logproba = best_solution_engine.getCumulativeLogProba(nw_list, obs_index);
                    // An observation probability of zero adds log(0), which makes the sum negative
                    // infinity.
                    gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, tpi)
                            + (float) Math.log(g_current_probability_of_observation);

                    gd_target_pattern_index = viterbi_patterns[g_current_pattern_index].getTargetPatternIndex(g_current_category_index, tpi);
                    gd_array_of_inserted_category_index = viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index, tpi);

                    best_solution_engine.tryToAddSolutionElement(best_solution_engine.getSolution(nw_list, obs_index), obs_index, gd_cumulative_logproba, gd_target_pattern_index, gd_array_of_inserted_category_index);

                } // if the probability has a solution
            }
        }
    }

    /**
     * Rows come out in observation order, because the walk goes from the final node back to the
     * start and the list is then reversed. Each row holds the categories from just below the
     * previous observed node down to the observed one, which is last. The segment above the first
     * observed node, computed when the predecessor is null, is not added.
     */
    public int[][] recoverTheSolution(CanonicalNodeReductionSolution sol) {
        Vector dvit = new Vector();

        CanonicalNodeReductionSolution current_solution_node = null, previous_observed_solution_node = null;
        int[] icv = null;

        current_solution_node = sol;
        previous_observed_solution_node = backtrackToPreviousObservedCategory(current_solution_node);
        icv = computeArrayOfInsertedCategoryIndex(previous_observed_solution_node, current_solution_node);
        current_solution_node = previous_observed_solution_node;

        while( previous_observed_solution_node != null ) {
            dvit.add ( icv );

            previous_observed_solution_node = backtrackToPreviousObservedCategory(current_solution_node);
            icv = computeArrayOfInsertedCategoryIndex(previous_observed_solution_node, current_solution_node);

            current_solution_node = previous_observed_solution_node;
        }

        int nb = dvit.size();
        int[][] rec = new int[nb][];

        for (int i=0; i<dvit.size(); i++) {
            rec[i] = (int[]) dvit.get(dvit.size()-1-i);
        }

        return rec;
    }


    /**
     * Compute the categories that are inserted in the path to upper levels.
     *
     * \param previous_sol The previous observed node
     * \param next_sol The current solution that is accessed
     * \return The array gathering all the predecessor categories.
     */
    public int[] computeArrayOfInsertedCategoryIndex(CanonicalNodeReductionSolution previous_sol, CanonicalNodeReductionSolution next_sol) {
        int[] icv;
        CanonicalNodeReductionSolution j;

        // Extract the array of predecessor
        j = next_sol;
        icv = ArrayOfInt.concatenate( null, j.category_index );
        // previous_sol must be an ancestor of next_sol, or null to walk to the root, and it is
        // itself excluded. The result is parent first. Example: the path P, A, B, N with
        // previous_sol P gives {A, B, N}.
        while( j.parent_node != previous_sol ) {
            icv = ArrayOfInt.concatenate( j.parent_node.category_index, icv );
            j = j.parent_node;
        }

        return icv;
    }

    public CanonicalNodeReductionSolution backtrackToPreviousObservedCategory(CanonicalNodeReductionSolution sol_node) {
        CanonicalNodeReductionSolution n;

        // Skip the inserted nodes (no pattern) and the closing nodes
        n = sol_node;
        // Stops at the first ancestor that has a pattern and is not a closing node, and returns
        // null when none remains above.
        while( n.parent_node != null &&
                (n.parent_node.pattern_index == -1
                        || categories_definition.getNodeStateFromGlobalTreeIndex(n.parent_node.category_index) == 3) ) {
            n = n.parent_node;
        }

        return n.parent_node;
    }

    public void setTryToInsertCloseRootNode(boolean try_to_insert_close_root_node) {
        this.try_to_insert_close_root_node = try_to_insert_close_root_node;
    }

    @Override
    public void printSolution(int[][] rec) {
        for (int kk=0; kk<rec.length; kk++) {
            System.out.println("VT "+kk+"   rec = "+cd.toCategoriesString(rec[kk])+"  "+rec[kk].length);
        }
    }

}
