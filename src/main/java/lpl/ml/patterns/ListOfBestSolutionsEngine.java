package lpl.ml.patterns;

import java.util.Vector;

import lpl.ml.category.ImportCategoriesDefinition;
import lpl.util.tree.IntNode;
import lpl.util.tree.IntTree;
import lpl.util.vector.IntVector;

/**
 * Keeps a bounded list of the best-scoring solutions per step. The "current" arrays hold the
 * previous step and the "new" arrays hold the step being built. The g_ and gd_ fields carry the
 * state of an iterative backtrack from one call to the next.
 */
public class ListOfBestSolutionsEngine extends ImportCategoriesDefinition {


    /**
     * Shares the value -1 with SOLUTION_NOT_ADDED and BACKTRACK, so the caller must know which
     * method returned it.
     */
    public final static int     EMPTY_SOLUTION                 = -1;

    public final static int     SOLUTION_NOT_ADDED             = -1;
    /**
     * Used as a "no value yet" marker. A log probability of a probability at most 1 is never above
     * 0, so 1.0 cannot equal a stored value.
     */
    public final static float   LOGPROBA_INF_STARTING_VALUE    = 1.0f;
    public final static int     STARTING_COUNTER_VALUE         = 0;

    // Modes du backtrack suivant le type de noeud atteint
    public final static int     OPENING_CATEGORY_FOUND         = 0;
    /**
     * Returned when the backtrack walks all the way to the solution whose previous_solution is
     * null without finding an opening category.
     */
    public final static int     STARTING_PATTERN_REACHED       = 1;
    public final static int     BACKTRACK                      = -1;

    public ReductionSolution[]     current_list_of_solutions                = null;
    public float[]                 current_list_of_logproba                 = null;
    public IterativeReductionSolution current_list_of_iterative_reduction_solutions = null;

    public ReductionSolution[]     new_list_of_solutions                    = null;
    public float[]                 new_list_of_logproba                     = null;
    /**
     * For each slot of the new list, the index in the current list of the solution it was extended
     * from.
     */
    public int[]              array_of_ancestor_index                  = null;

    //Arbre des solutions
    public IntTree solutions_tree                           = null;
    public int              number_of_breaking_categories_case            = 0;
    public IntNode[]  current_list_of_solutions_tree_nodes          = null;     // Liste des noeuds de l'étape -1
    public IntNode[]  new_list_of_solutions_tree_nodes              = null;     // Liste des noeuds de l'étape
    public boolean           create_solutions_tree                 = false;

    /**
     * Fixed size of every list, and the capacity at which new solutions start replacing the lowest
     * log probability.
     */
    protected int                  maximal_number_of_solutions;

    /**
     * Lowest log probability in the full new list, and its slot in new_log_proba_inf_index. Only
     * meaningful once the list has been filled.
     */
    protected float                new_logproba_inf;
    protected float                current_logproba_max                     = 0.0f;
    protected int              current_logproba_max_index               = 0;
    protected float                current_total_logproba                   = 0.0f;

    protected int              new_previous_logproba_inf_index;
    protected int              new_log_proba_inf_index;
    /**
     * Slots below this index are filled in order. During filling there is no null below it.
     */
    public int              first_empty_solution_index;

    // Variables globales utiles pour le backtrack iteratif
    protected ReductionSolution g_backtracking_solution;
    protected int              g_inserted_category_position;
    protected ReductionSolution g_current_solution;
    protected int              g_closure_count;

    // Variables de travail au cours du backtrack iteratif
    protected int[]     gd_array_of_inserted_category_index;
    protected int      gd_node_state;
    protected int              gd_opening_category_index;

    // Variables globales/de travail lors de la reduction dans le cas d'un backtrack iteratif
    protected int[]     g_array_of_predecessors;
    protected int       g_source_pattern_index;
    protected int       g_leaf_category_index;
    protected int       g_closing_category_index;






    /**
     * Both lists get the same capacity. The new list starts empty with no minimum known.
     */
    public ListOfBestSolutionsEngine(int maximal_number_of_solutions) {


        this.maximal_number_of_solutions = maximal_number_of_solutions;

        current_list_of_solutions  = new ReductionSolution[maximal_number_of_solutions];
        current_list_of_logproba   = new float[maximal_number_of_solutions];

        new_list_of_solutions      = new ReductionSolution[maximal_number_of_solutions];
        new_list_of_logproba       = new float[maximal_number_of_solutions];
        array_of_ancestor_index    = new int[maximal_number_of_solutions];
        first_empty_solution_index = STARTING_COUNTER_VALUE;

        new_logproba_inf           = LOGPROBA_INF_STARTING_VALUE;

        if (create_solutions_tree) {
            new_list_of_solutions_tree_nodes = new IntNode[maximal_number_of_solutions];
            current_list_of_solutions_tree_nodes = new IntNode[maximal_number_of_solutions];
        }

    }

    /**
     * Moves the new list into the current one and starts an empty new list. The ancestor indexes
     * are reset too, so any index into the old current list is no longer usable after this call.
     */
    public void nextStep() {
        // Bascule de solution courante <- solution nouvelle

        current_list_of_solutions  = new_list_of_solutions;
        current_list_of_logproba   = new_list_of_logproba;
        // Création d'une nouvelle liste
        new_list_of_solutions      = new ReductionSolution[maximal_number_of_solutions];
        	// Vide la liste de solutions, en commençant par l'indice 0;
        new_list_of_logproba       = new float[maximal_number_of_solutions];
        array_of_ancestor_index    = new int[maximal_number_of_solutions];

        first_empty_solution_index = STARTING_COUNTER_VALUE;

        number_of_breaking_categories_case = 0;
        new_logproba_inf           = LOGPROBA_INF_STARTING_VALUE;

        if (create_solutions_tree) {
            // Dup des noeuds de l'étape précédente
            current_list_of_solutions_tree_nodes = new_list_of_solutions_tree_nodes;
            // Création d'un nouveau jeu de noeuds
            new_list_of_solutions_tree_nodes = new IntNode[maximal_number_of_solutions];
        }


    }

    /**
     * Puts a single root solution with no predecessor and no categories in slot 0 of the current
     * list. The other slots are left as they are. The running maximum and total are reset.
     */
    public void initialize(int pattern_index, float logproba) {

        current_list_of_solutions[0]      = new ReductionSolution(null, pattern_index, null);
        current_list_of_logproba[0]       = logproba;
        current_logproba_max              = 0.0f;
        current_logproba_max_index        = 0;
        current_total_logproba            = 0.0f;
        number_of_breaking_categories_case = 0;

        if (create_solutions_tree) {
            // Création du noeud racine de l'arbre
            current_list_of_solutions_tree_nodes = new IntNode[maximal_number_of_solutions];
            current_list_of_solutions_tree_nodes[0] = new IntNode(0, current_list_of_solutions[0]);
            solutions_tree = new IntTree(current_list_of_solutions_tree_nodes[0]);
            if (new_list_of_solutions_tree_nodes == null)
                new_list_of_solutions_tree_nodes = new IntNode[maximal_number_of_solutions];
        }

    }

    /**
     * Returns EMPTY_SOLUTION for an unfilled slot instead of throwing.
     */
    public int getPatternIndex(int solution_index) {

        if (current_list_of_solutions[solution_index] == null)
            return EMPTY_SOLUTION;
        else
            return current_list_of_solutions[solution_index].getLastPatternIndex();

    }

    public float getCumulativeLogProba(int solution_index) {

        return  current_list_of_logproba[solution_index];
    }

    public ReductionSolution getSolution(int solution_index) {

        return current_list_of_solutions[solution_index];

    }

    public ReductionSolution getNewSolution(int solution_index) {

        return new_list_of_solutions[solution_index];

    }

    public void addIterativeReductionSolution(float logproba, int pattern_index) {

        current_list_of_iterative_reduction_solutions.add(logproba,pattern_index);
    }

    /**
     * Valid only after backtrackToOpeningCategoryToClose returned OPENING_CATEGORY_FOUND, because
     * it reads the opening index and the position set there.
     */
    public void computeReductionVariables() {
        // -----------------------------------------------------------------------------------------
        // 1. Recherche du pattern de la categorie feuille ajoutée
        // -----------------------------------------------------------------------------------------
        g_source_pattern_index = g_backtracking_solution.previous_solution.pattern_index;
        // Index obtained from the opening category with selector 2.
        g_leaf_category_index  = categories_definition.getAssociatedGlobalTreeIndex(gd_opening_category_index,(byte) 2);

        // -----------------------------------------------------------------------------------------
        // 2. Recopie de la liste entiere de predecesseurs, avec l'ajout de la categorie feuille
        // -----------------------------------------------------------------------------------------
        g_array_of_predecessors = new int[g_inserted_category_position + 2];
        // The backtrack left the position one below the opening entry. The entries before that
        // entry are copied, and the leaf takes the opening entry's place. Example: opening found
        // at 2, position now 1, so the array has size 3 with entries 0 and 1 followed by the leaf.
        for (int i = 0; i < g_inserted_category_position+1; i++) {
            g_array_of_predecessors[i] = gd_array_of_inserted_category_index[i];
        }
        g_array_of_predecessors[g_inserted_category_position + 1] = g_leaf_category_index;

   }

    /**
     * Starts a backtrack from one solution of the current list with a zero closure count,
     * beginning at the last inserted category.
     */
    public void initializeBacktrackingOperation(int solution_index) {

        // -----------------------------------------------------------------------------------------
        // Cree une solution prolongation, vide, pour stocker les predecesseurs (categories)
        // -----------------------------------------------------------------------------------------
        current_list_of_iterative_reduction_solutions = new IterativeReductionSolution();
        g_backtracking_solution = current_list_of_solutions[solution_index];

        // -----------------------------------------------------------------------------------------
        // initialise la liste de predecesseurs et le compteur de fermetures
        // -----------------------------------------------------------------------------------------
        g_closure_count = 0;
        // An empty array gives -1, which makes the first backtrack call move straight to the
        // previous solution.
        g_inserted_category_position = g_backtracking_solution.array_of_inserted_category_index.length-1;

    }

   /**
    * Scans inserted categories from the end back towards the root, resuming where the previous
    * call stopped. State 3 raises the count and state 1 lowers it. The first time the count goes
    * below 0 is the unmatched opening entry. The root solution's own categories are never scanned.
    */
   public int backtrackToOpeningCategoryToClose() {

        int backtrackMode = this.STARTING_PATTERN_REACHED;

        // A position of -1 means the current solution is exhausted, so the scan resumes on its
        // predecessor.
        if (g_inserted_category_position == -1) {
            g_backtracking_solution = g_backtracking_solution.previous_solution;
        }

        while ((g_backtracking_solution.previous_solution != null)) {
            // Traitement de la solution en cours

            gd_array_of_inserted_category_index = g_backtracking_solution.array_of_inserted_category_index;

            // Si g_inserted_category_position vaut -1, on utilise la longueur maximale
            if (g_inserted_category_position == -1)
                g_inserted_category_position = gd_array_of_inserted_category_index.length-1;

            while (g_inserted_category_position >= 0) {
                // Calcule le type de la categorie suivante
                gd_node_state = categories_definition.getNodeStateFromGlobalTreeIndex(gd_array_of_inserted_category_index[g_inserted_category_position]);
                // Node states other than 3 and 1 do not change the count.
                if (gd_node_state == 3) {
                    g_closure_count = g_closure_count + 1;
                } else if (gd_node_state == 1) {
                    g_closure_count = g_closure_count - 1;
                    if (g_closure_count == -1) {
                        // Une categorie ouvrante a été trouvee en tête de liste
                        backtrackMode = this.OPENING_CATEGORY_FOUND;
                        gd_opening_category_index = gd_array_of_inserted_category_index[g_inserted_category_position];
                        g_closing_category_index = categories_definition.getAssociatedGlobalTreeIndex(gd_opening_category_index,(byte) 3);


                        // Stepping past the found entry lets the next call resume just before it.
                        // Resetting the count lets that search start fresh.
                        g_inserted_category_position = g_inserted_category_position - 1;
                        g_closure_count = 0;
                        return backtrackMode;
                    }
                }
                g_inserted_category_position = g_inserted_category_position - 1;
            } // Fin du parcours secondaire de la solution (categories)

            // Passage a la solution precedente (pattern)
            g_backtracking_solution = g_backtracking_solution.previous_solution;
        }

        // Cette ligne est atteinte si le backtrack a atteint le pattern de depart
        return backtrackMode;

    }


   /**
    * Stores an extension of a solution if there is room or if it scores at least the current
    * minimum. Returns the slot used, or SOLUTION_NOT_ADDED.
    */
   public int tryToAddSolutionElement(ReductionSolution solution, int ancestor_index, float logproba, int pattern_index, int[] category_indexes){

        // While filling, the minimum is not tracked. It is computed only once the last free slot
        // is taken.
        if (first_empty_solution_index < maximal_number_of_solutions) {

            // Ajout de solution en fin de liste.
            new_list_of_solutions[first_empty_solution_index] = new ReductionSolution(solution, pattern_index,category_indexes);
            new_list_of_logproba[first_empty_solution_index]  = logproba;
            array_of_ancestor_index[first_empty_solution_index] = ancestor_index;

            if (create_solutions_tree) {
                System.out.println("Empty : Node " + ancestor_index + "  " +first_empty_solution_index);

                new_list_of_solutions_tree_nodes[first_empty_solution_index] = new IntNode(first_empty_solution_index, new_list_of_solutions[first_empty_solution_index]);
                // ancestor_index refers to the current list, so its tree node must already exist.
                current_list_of_solutions_tree_nodes[ancestor_index].addChildNode(new_list_of_solutions_tree_nodes[first_empty_solution_index]);
            }

            if(this.categories_definition.containsLeafOrOpenRootOrBreakingCategory(category_indexes)) {
                number_of_breaking_categories_case++;
                }

            first_empty_solution_index++;
            // Si la liste de solutions est remplie, recherche du min
            if (first_empty_solution_index == maximal_number_of_solutions)
                computeNewLogprobaInf();

            // The slot just written.
            return first_empty_solution_index-1;

        } else {
            // La liste des solutions est remplie : on ne stocke la solution
            // que si son logproba est supérieur au logproba le plus faible
            if (logproba >= new_logproba_inf) {
                boolean replaced_was_breaking = this.categories_definition.containsLeafOrOpenRootOrBreakingCategory(new_list_of_solutions[new_log_proba_inf_index].array_of_inserted_category_index);

                // The comparison uses >=, so a candidate that ties the minimum replaces it.
                new_list_of_solutions[new_log_proba_inf_index] = new ReductionSolution(solution, pattern_index, category_indexes);
                new_list_of_logproba[new_log_proba_inf_index]  = logproba;
                new_previous_logproba_inf_index                = new_log_proba_inf_index;
                array_of_ancestor_index[new_log_proba_inf_index] = ancestor_index;
                // The minimum must be recomputed after every replacement, because the replaced
                // slot may have held the only lowest value.
                computeNewLogprobaInf();
                // On met à jour le nb de cas de terminaison
                if (this.categories_definition.containsLeafOrOpenRootOrBreakingCategory(category_indexes)) {
                    // terminaison
                    this.number_of_breaking_categories_case++;
                }
                if (replaced_was_breaking)
                    this.number_of_breaking_categories_case--;


                if (create_solutions_tree) {
                    // On remplace le noeud correspondant dans l'arbre
                    System.out.println("Full : Node " + ancestor_index + "  " +first_empty_solution_index);
                    new_list_of_solutions_tree_nodes[new_log_proba_inf_index] = new IntNode(new_log_proba_inf_index, new_list_of_solutions[new_log_proba_inf_index]);
                    current_list_of_solutions_tree_nodes[ancestor_index].addChildNode(new_list_of_solutions_tree_nodes[new_log_proba_inf_index]);
                }

                return new_previous_logproba_inf_index;
            }
            else {
              return  SOLUTION_NOT_ADDED;
            }
        }
  }

    /**
     * Keeps only the new solutions whose previous_solution is the same object as the kept one's,
     * moved to the front in their original order. kept_index must be below
     * first_empty_solution_index.
     */
    public void purgeNewListOfSolutionsExcept(int kept_index) {
        // Supprime de la liste des nouvelles solutions(temporaire) toutes
        // les solution dont le préfixe n'est pas le préfixe de :
        // new_listOfSolutions_[kept_index]

            // 1. Extrait les noeuds antérieurs à la solution en cours
        ReductionSolution previous_solution = new_list_of_solutions[kept_index].previous_solution;

        // 2. Compacte la liste d'origine : mise à jour de la liste des solutions,
        //    mise à jour de la liste des logproba
        int m = 0;
        for (int i=0;i < first_empty_solution_index;i++) {
            // Compares references, not contents.
            if (previous_solution == new_list_of_solutions[i].previous_solution) {
                new_list_of_logproba[m] = new_list_of_logproba[i];
                new_list_of_solutions[m] = new_list_of_solutions[i];
                array_of_ancestor_index[m] = array_of_ancestor_index[i];
                m++;
            }
            if (i >= m) {
                new_list_of_logproba[i] = 0.0f;
                new_list_of_solutions[i] = null;
            }
        }
        // 3. Mise à jour de l'indice vide de début
        first_empty_solution_index = m;
    }



    /**
     * True when every stored new solution was counted as breaking. An empty list gives 0 == 0, so
     * it is true.
     */
    public boolean  allTheSolutionsContainBreakingOrRootCategoriesClosure() {
        return (first_empty_solution_index == number_of_breaking_categories_case);

    }

    /**
     * Scans until the first null slot. With the strict > comparison, ties keep the earliest index.
     */
    public void computeNewLogprobaInf() {
        // Appelée lorsque toutes les solutions possibles sont prises en compte
        // Objectif : repérer le premier logproba le plus faible
        new_logproba_inf = LOGPROBA_INF_STARTING_VALUE;

        for (int i=0; i < new_list_of_solutions.length; i++) {
            if (new_list_of_solutions[i] == null) break;
            if ((new_logproba_inf == LOGPROBA_INF_STARTING_VALUE) || (new_logproba_inf > new_list_of_logproba[i])) {
                new_logproba_inf     = new_list_of_logproba[i];
                new_log_proba_inf_index = i;
            }
        }
    }


    /**
     * Gap between the highest and lowest log probability in the new list. An empty list returns
     * 1.0 - 1.0 = 0.
     */
    public float computeProbabilitySpread() {
        float logproba_inf  = LOGPROBA_INF_STARTING_VALUE;
        float logproba_sup  = LOGPROBA_INF_STARTING_VALUE;

        for (int i=0; i < new_list_of_solutions.length; i++) {
            if (new_list_of_solutions[i] == null) continue;

            if ((logproba_inf == LOGPROBA_INF_STARTING_VALUE) || (logproba_inf > new_list_of_logproba[i])) {
                logproba_inf = new_list_of_logproba[i];
            }
            if ((logproba_sup == LOGPROBA_INF_STARTING_VALUE) || (logproba_sup < new_list_of_logproba[i])) {
                logproba_sup = new_list_of_logproba[i];
            }

        }
        return logproba_sup - logproba_inf;
    }




    /**
     * Index of the highest log probability in the new list, with the earliest index winning ties.
     * Returns -1 when every slot is null.
     */
    public int computeMaximalSolutionIndex() {
        float logproba_sup = LOGPROBA_INF_STARTING_VALUE;
        int   current_best_index = -1;

        for (int i=0; i < new_list_of_solutions.length; i++){

            if (new_list_of_solutions[i] == null) continue;

            if ((logproba_sup == LOGPROBA_INF_STARTING_VALUE) || (logproba_sup < new_list_of_logproba[i])) {
                logproba_sup = new_list_of_logproba[i];
                current_best_index = i;
            }
        }

        return current_best_index;
    }

    //on recherche le max de log proba parmi les résultats valides (voir isValid(...))
    public int computeMaximalValidSolutionIndex(int number_of_pending_categories) {

        // As computeMaximalSolutionIndex, but only over solutions that pass isValid. Returns -1
        // when none pass.
        float logproba_sup = LOGPROBA_INF_STARTING_VALUE;
        int current_best_index = -1;

        for (int i = 0; i < new_list_of_solutions.length; i++) {

            if (new_list_of_solutions[i] == null) continue;

            if (isValid(new_list_of_solutions[i], number_of_pending_categories))
                if ((logproba_sup == LOGPROBA_INF_STARTING_VALUE) || (logproba_sup < new_list_of_logproba[i])) {
                    logproba_sup = new_list_of_logproba[i];
                    current_best_index = i;
                }
        }

        return current_best_index;
    }


    /**
     * Appends one ItemScore for the step. It must run before nextStep, while both lists are still
     * available. Ambiguity is this step's entropy minus the ambiguity of the last score, or the
     * entropy itself when the score list is empty or ends with null.
     */
    public Vector addItemScore(ViterbiPattern current_sub_pattern, float logproba_min, Vector score_list) {
        // Necessite simultanement les infos de la solution precedente et de la solution en cours

        int      position_count        = STARTING_COUNTER_VALUE;
        int      index_maximal_logproba_in_solution;

        float    surprisal = 0.0f;
        float    ambiguity = 0.0f;

        ReductionSolution current_solution;
        float[]      entropy_and_probability = new float[2];

        int[]      array_of_category_scores;

        // 1. Recherche l'indice de la meilleure solution suffixe en cours
        // Attention : new_list_of_solutions cotient la precedente, et
        //             current_list_of_solutions la solution en cours
        current_solution = current_list_of_solutions[current_logproba_max_index];

        // The index used here is the best one found in the previous call. It is updated further
        // down.
        current_logproba_max = current_list_of_logproba[current_logproba_max_index];


        // 2. Recherche l'indice de la meilleure solution, tous preambules confondus
        index_maximal_logproba_in_solution = this.computeMaximalSolutionIndex() ;

        // 3. Extraction de ce qui a ete produit dans le tableau precedent
        // 3.1 Valeur de surprise (en logproba)
        surprisal   = this.computeSolutionSurprisal(current_sub_pattern,index_maximal_logproba_in_solution);

        // 3.2 Score de revision (en nb de categories)
        array_of_category_scores = current_solution.computeRevisionScoreArray(new_list_of_solutions[index_maximal_logproba_in_solution].previous_solution);
        if (array_of_category_scores != null) {
            position_count = array_of_category_scores.length;

            for (int i=0; i < array_of_category_scores.length; i++) {
                // Revision scores go onto the last entries of score_list, aligned to its end.
                // Nothing is added when the list is shorter than the score array.
                if (score_list.size() - array_of_category_scores.length >= 0)
                    ((ItemScore)score_list.get(score_list.size() - array_of_category_scores.length + i)).revision_score += (float) array_of_category_scores[i];
            }
        }

        // Tout est extrait, on met a jour l'indice de la meilleure
        // solution precedemment trouvee
        current_logproba_max_index   = index_maximal_logproba_in_solution;

        // 4. Calcul de la somme des probas des solutions possedant le preambule
        //    [current_logproba_max_index]
           entropy_and_probability = computeSurprisalAndEntropy(current_sub_pattern);

        // 5. Calcul de l'Ambiguite    x   se fonde sur la valeur precedente
        if ((score_list.size() == 0) || (score_list.lastElement() == null))
            ambiguity = entropy_and_probability[1];
        else
            ambiguity = entropy_and_probability[1] - ((ItemScore)score_list.lastElement()).ambiguity;

            // 6. stockage des infos dans une place dediee
        score_list.add(new ItemScore(new_list_of_logproba[index_maximal_logproba_in_solution],
                                     surprisal,
                                     entropy_and_probability[0],   // proportion( moyenne)
                                     entropy_and_probability[1],
                                     ambiguity,
                                     position_count
                       )
           );

        return score_list;
    }

    /**
     * Log probability of the ancestor, minus the new solution's log probability, plus the
     * sub-pattern term. Example: ancestor -2, new -5, term -0.5 gives -2 + 5 - 0.5 = 2.5.
     */
    public float computeSolutionSurprisal(ViterbiPattern current_sub_pattern, int index_maximal_logproba_in_solution) {
        // Extrait la valeur de surprise de la solution [fin_de_preambule]
        return current_list_of_logproba[array_of_ancestor_index[index_maximal_logproba_in_solution]] - new_list_of_logproba[index_maximal_logproba_in_solution] +
                            current_sub_pattern.getLogProbability(new_list_of_solutions[index_maximal_logproba_in_solution].getObservedCategoryIndex(),0);
    }

    /**
     * Returns {weighted mean surprisal, entropy} over the filled new slots. Expects at least one
     * filled slot, since the first step divides by their count.
     */
    public float[] computeSurprisalAndEntropy(ViterbiPattern current_sub_pattern) {


        // 1 - Initialisation des transconditionnelles
        int number_of_surprisal =  first_empty_solution_index;
        double sum_of_surprisal  = 0.0d;
        double entropy = 0.0d;
        double probabilite = 0.0d;

        // 1.1
        for (int m=0; m < number_of_surprisal; m++) {
            sum_of_surprisal += new_list_of_logproba[m];
        }
        // The mean log probability is subtracted before exponentiating. This keeps exp() near 1,
        // and the shift cancels after dividing by probabilite.
        sum_of_surprisal = sum_of_surprisal / number_of_surprisal;


        // 1.2
        double current_surprisal = 0.d;
        double somme_surprise    = 0.d;

        for (int p=0; p < number_of_surprisal; p++) {
            current_surprisal = computeSolutionSurprisal(current_sub_pattern,p);
            // Weights are proportional to exp(logproba), so each solution weighs in proportion to
            // its probability.
            somme_surprise    = somme_surprise + Math.exp(new_list_of_logproba[p] - sum_of_surprisal) * current_surprisal;
            probabilite = probabilite + Math.exp(new_list_of_logproba[p] - sum_of_surprisal);

        }

        // Surprise moyenne ponderee ; probabilite reste la somme de normalisation
        double mean_surprisal = somme_surprise / probabilite;


        somme_surprise = 0.d;

        for (int p=0; p < number_of_surprisal; p++) {
            // Shannon entropy in natural log of the normalised weights. Example: two equal log
            // probabilities give ln 2, about 0.693.
            somme_surprise = somme_surprise -  (Math.exp(new_list_of_logproba[p]-sum_of_surprisal)/probabilite) *
                                               Math.log((Math.exp(new_list_of_logproba[p]-sum_of_surprisal))/probabilite);
        }
        entropy = somme_surprise;

        float[] value = new float[2];
        value[0] = (float)mean_surprisal;
        value[1] = (float)entropy;
        return value;
    }

    /**
     * One minus the solution's share of the linear total proba. Example: probability 0.25 with
     * proba 1.0 gives 0.75.
     */
    public float computeAmbiguityRate(int solution_index, double proba) {

        return (float) (1.0d - Math.exp(new_list_of_logproba[solution_index]) / proba);
    }

    public float computeTotalLogproba() {
        // Obtention du total des surprises : somme des proba des solutions
        float total_logproba = 0.0f;
        double total_surprisal = 0.0d;

        // Sums linear probabilities, then takes the log. Example: -1 and -1 give about -0.307. An
        // empty list, or a sum that underflows to 0, yields -Infinity.
        for (int k = 0; k < first_empty_solution_index; k++) {
            total_surprisal += Math.exp(new_list_of_logproba[k]);
        }

        total_logproba = (float) Math.log(total_surprisal);

        return total_logproba;
    }

   /**
    * Checks, from the solution back to just before the root, that each state-1 category met while
    * a state-3 entry is pending matches it. State-1 entries with nothing pending are counted, and
    * that count must equal number_of_pending_categories. State-3 entries left unmatched do not
    * affect the result.
    */
   public boolean isValid(ReductionSolution solution, int number_of_pending_categories) {

      IntVector closing_stack = new IntVector();
      ReductionSolution current_solution = null;
      int[] array = null;
      int pending_category_counter = 0;


      current_solution = solution;
      array = null;

      while (current_solution.previous_solution != null)
      {
        array = current_solution.array_of_inserted_category_index;

        for (int m = array.length-1; m >= 0; m--)
        {

          // Within each solution, entries are read last to first, so closings are seen before
          // their openings.
          if (this.categories_definition.getNodeStateFromGlobalTreeIndex(array[m]) == 3)
            closing_stack.add(array[m]);
          else if (this.categories_definition.getNodeStateFromGlobalTreeIndex(array[m]) == 1)
          {
            // The expected match is the index obtained with selector 1 from the most recent
            // pending state-3 entry.
            if (closing_stack.size() == 0)
              pending_category_counter++;
            else if (array[m] != this.categories_definition.getAssociatedGlobalTreeIndex(closing_stack.lastElement(), (byte) 1))
              return false;
            else closing_stack.remove(closing_stack.size()-1);
          }

        }

        current_solution = current_solution.previous_solution;

      }

      if (pending_category_counter != number_of_pending_categories) return false;

    return true;
    }





}
