/*
 * Keeps a beam of scored partial reductions over a tree of CanonicalNodeReductionSolution nodes,
 * advancing one step at a time. Each step extends solutions of the current generation into a new
 * generation held in two arrays: a bounded best-N list, which evicts its lowest log probability
 * once full, and a per-pattern array holding one best solution per merged observed category index,
 * whose displaced entries fall back into the best-N list. nextStep prunes childless leaves of the
 * current generation and promotes the new arrays to current, so scoring calls such as addItemScore
 * must run before it. Backtracking shares the g_ and gd_ fields and needs
 * initializeBacktrackingOperation first. Both backtracking and isValid balance categories of node
 * state 1 against their state-3 counterparts.
 */
package lpl.ml.patterns;

import java.util.Vector;

import lpl.ml.category.ImportCategoriesDefinition;
import lpl.util.vector.IntVector;

/**
 * Gets categories_definition from ImportCategoriesDefinition, which supplies node states and
 * associated category indexes for every category test below.
 */
public class ListOfBestCanonicalSolutionsEngine extends ImportCategoriesDefinition {

    /**
     * EMPTY_SOLUTION, SOLUTION_NOT_ADDED and BACKTRACK all equal -1, so a caller cannot tell them
     * apart by value. Non-negative add results are slot indexes in new_list_of_solutions.
     */
    public static final int EMPTY_SOLUTION = -1;
    public static final int SOLUTION_NOT_ADDED = -1;
    public static final int ADDED_TO_TARGET_PATTERN_SOLUTION = -2;
    public static final int REPLACED_TARGET_PATTERN_SOLUTION = -3;
    /**
     * Sentinel meaning "no minimum yet". The min and max scans below treat a stored value of
     * exactly 1.0 as unset, so they rely on real log probabilities never taking that value.
     */
    public static final float LOGPROBA_INF_STARTING_VALUE = 1.0f;
    public static final int STARTING_COUNTER_VALUE = 0;
    public static final int OPENING_CATEGORY_FOUND = 0;
    public static final int STARTING_PATTERN_REACHED = 1;
    public static final int BACKTRACK = -1;

    /**
     * Current generation, the one being extended. The solution array and the log probability array
     * are parallel, slot for slot. The pattern arrays are indexed by merged observed category
     * index.
     */
    public CanonicalNodeReductionSolution[] current_list_of_solutions = null;
    public CanonicalNodeReductionSolution[] current_list_of_pattern_solutions = null;
    public float[] current_list_of_pattern_logproba = null;
    public float[] current_list_of_logproba = null;

    /**
     * New generation being filled this step. Slots 0 to first_empty_solution_index - 1 of
     * new_list_of_solutions are filled contiguously: replacement only rewrites a filled slot and
     * purging compacts, so the first null marks the end.
     */
    public CanonicalNodeReductionSolution[] new_list_of_solutions = null;
    public CanonicalNodeReductionSolution[] new_list_of_pattern_solutions = null;
    public float[] new_list_of_logproba = null;
    public float[] new_list_of_pattern_logproba = null;

    /**
     * For each new slot, the caller-given index of the current-list slot the solution derives
     * from. computeSolutionSurprisal reads it against current_list_of_logproba, so it is only
     * meaningful until nextStep.
     */
    public int[] array_of_ancestor_index = null;
    public int[] array_of_pattern_ancestor_index = null;

    public CanonicalNodeReductionSolution root_node_solutions_tree = null;
    public boolean create_solutions_tree = false;

    protected int maximal_number_of_solutions, number_of_patterns;
    protected float new_logproba_inf;

    /**
     * current_logproba_max_index holds the slot of the best solution chosen by the last
     * addItemScore call. It is set from a new-list index, which becomes the matching current-list
     * index after nextStep.
     */
    protected float current_logproba_max = 0.0f;
    protected int current_logproba_max_index = 0;
    protected float current_total_logproba = 0.0f;
    /**
     * Slot that the most recent replacement in the full best-N list overwrote. This is returned to
     * the caller.
     */
    protected int new_previous_logproba_inf_index;

    /**
     * Slot holding the lowest log probability of the full best-N list. It is only refreshed by
     * computeNewLogprobaInf.
     */
    protected int new_log_proba_inf_index;
    public int first_empty_solution_index;

    /**
     * Resumable backtracking state. Together these let backtrackToOpeningCategoryToClose be called
     * repeatedly, each call continuing where the previous one stopped.
     */
    protected CanonicalNodeReductionSolution g_backtracking_solution, g_source_backtracking_solution;
    protected int g_inserted_category_position;
    protected int[] g_array_of_predecessors;
    protected CanonicalNodeReductionSolution g_current_solution;
    protected int g_closure_count;

    protected int[] gd_array_of_inserted_category_index;
    protected int gd_category_index, gd_node_state, gd_opening_category_index;

    protected int g_source_pattern_index, g_leaf_category_index, g_closing_category_index;

    /**
     * Allocates both generations. Best-N arrays get maximal_number_of_solutions slots and pattern
     * arrays get number_of_patterns slots, so every merged_observed_cat_index passed later must be
     * below number_of_patterns.
     */
    public ListOfBestCanonicalSolutionsEngine(int maximal_number_of_solutions, int number_of_patterns) {
        this.number_of_patterns = number_of_patterns;
        this.maximal_number_of_solutions = maximal_number_of_solutions;

        current_list_of_solutions = new CanonicalNodeReductionSolution[maximal_number_of_solutions];
        current_list_of_logproba = new float[maximal_number_of_solutions];

        new_list_of_solutions = new CanonicalNodeReductionSolution[maximal_number_of_solutions];
        new_list_of_logproba = new float[maximal_number_of_solutions];

        current_list_of_pattern_solutions = new CanonicalNodeReductionSolution[number_of_patterns];
        current_list_of_pattern_logproba = new float[number_of_patterns];

        new_list_of_pattern_solutions = new CanonicalNodeReductionSolution[number_of_patterns];
        new_list_of_pattern_logproba = new float[number_of_patterns];

        array_of_ancestor_index = new int[maximal_number_of_solutions];
        array_of_pattern_ancestor_index = new int[number_of_patterns];

        first_empty_solution_index = 0;
        new_logproba_inf = LOGPROBA_INF_STARTING_VALUE;
    }

    /**
     * Must run before nextStep swaps generations, because it reads the current arrays. A current
     * solution that received no child during this step is a dead end and is removed from the tree.
     */
    public void purgeSolutionTree() {

        // Childless solutions of the old lists are purged from the solutions tree

        int z = 0;

        // Beginning with top-level pattern chain
        CanonicalNodeReductionSolution o = null;

        // REMINDER : solutions are stored in two distinct arrays , one for the "top-level" patterns
        // the other for the complete set of the solutions

        for (int i = 0; i < current_list_of_pattern_solutions.length; i++) {
            // A node can be in both arrays. After the first loop removes it, the second loop
            // checks it again.
            o = current_list_of_pattern_solutions[i];
            if (o != null) {
                if (o.child_nodes.size() == 0) {
                    z++;
                    o.removeRecursivelySolutionWithNoChildNode();
                }
            }
        }

        for (int i = 0; i < current_list_of_solutions.length; i++) {
            o = current_list_of_solutions[i];
            if (o != null) {
                if (o.child_nodes.size() == 0) {
                    z++;
                    o.removeRecursivelySolutionWithNoChildNode();
                }
            }
        }
    }

    /**
     * Order matters here. The tree is pruned through the old current lists before they are
     * dropped, then the new arrays become current and fresh empty ones are allocated. The ancestor
     * arrays are reset, so surprisal must be computed before this call.
     */
    public void nextStep() {

        purgeSolutionTree();

        current_list_of_solutions = new_list_of_solutions;
        current_list_of_logproba = new_list_of_logproba;
        new_list_of_solutions = new CanonicalNodeReductionSolution[maximal_number_of_solutions];
        new_list_of_logproba = new float[maximal_number_of_solutions];

        current_list_of_pattern_solutions = new_list_of_pattern_solutions;
        current_list_of_pattern_logproba = new_list_of_pattern_logproba;
        new_list_of_pattern_solutions = new CanonicalNodeReductionSolution[number_of_patterns];
        new_list_of_pattern_logproba = new float[number_of_patterns];

        array_of_ancestor_index = new int[maximal_number_of_solutions];
        array_of_pattern_ancestor_index = new int[number_of_patterns];

        first_empty_solution_index = 0;
        // Resetting to the sentinel makes the next fill start with no known minimum.
        new_logproba_inf = LOGPROBA_INF_STARTING_VALUE;
    }

    /**
     * Builds the tree root with category index -1 and no parent. It is stored in slot 0 of both
     * current arrays, so the first step has one solution to extend from. The maximum and total
     * trackers are reset as well.
     */
    public void initialize(int pattern_index, float log_proba) {
        root_node_solutions_tree = new CanonicalNodeReductionSolution(null, pattern_index, SOLUTION_NOT_ADDED, log_proba);
        current_list_of_solutions[0] = root_node_solutions_tree;
        current_list_of_logproba[0] = log_proba;
        current_list_of_pattern_solutions[0] = root_node_solutions_tree;
        current_list_of_pattern_logproba[0] = log_proba;
        current_logproba_max = 0.0f;
        current_logproba_max_index = 0;
        current_total_logproba = 0.0f;
    }

    /**
     * When replace_pattern is true, the lookup uses the per-pattern array, and number is a merged
     * observed category index. Otherwise it uses the best-N list. An empty slot yields
     * SOLUTION_NOT_ADDED (-1).
     */
    public int getPatternIndex(boolean replace_pattern, int number) {
        if (replace_pattern == true) {
            if (current_list_of_pattern_solutions[number] == null) {
                return SOLUTION_NOT_ADDED;
            }
            return current_list_of_pattern_solutions[number].getLastPatternIndex();
        } else {
            if (current_list_of_solutions[number] == null) {
                return SOLUTION_NOT_ADDED;
            }
            return current_list_of_solutions[number].getLastPatternIndex();
        }
    }

    /**
     * Same array choice as getPatternIndex, on the current generation. An unfilled slot reads as
     * 0.0.
     */
    public float getCumulativeLogProba(boolean replace_pattern, int number) {
        if (replace_pattern == true) {
            return current_list_of_pattern_logproba[number];
        } else {
            return current_list_of_logproba[number];
        }
    }

    /**
     * Same array choice, reading the generation being filled.
     */
    public float getNewCumulativeLogProba(boolean replace_pattern, int number) {
        if (replace_pattern == true) {
            return new_list_of_pattern_logproba[number];
        } else {
            return new_list_of_logproba[number];
        }
    }

    public CanonicalNodeReductionSolution getSolution(boolean replace_pattern, int number) {

        if (replace_pattern == true) {
            return current_list_of_pattern_solutions[number];
        } else {
            return current_list_of_solutions[number];
        }
    }

    public CanonicalNodeReductionSolution getNewSolution(boolean replace_pattern, int number) {
        if (replace_pattern == true) {
            return new_list_of_pattern_solutions[number];
        } else {
            return new_list_of_solutions[number];
        }
    }

    /**
     * Each breaking category index is mapped to its state-3 counterpart before the test, so only
     * the closing form of a breaking category is matched. Without breaking categories the method
     * returns false.
     */
    public boolean lastClosingCategoryIsABreakingCategory(CanonicalNodeReductionSolution o) {

        if (categories_definition.breaking_category_indexes == null) {
            return false;
        }

        for (int i = 0; i < categories_definition.breaking_category_indexes.length; i++) {
            if (lastClosingCategoryIs(o, categories_definition.getAssociatedGlobalTreeIndex(
                    categories_definition.breaking_category_indexes[i], (byte) 3)) == true) {
                return true;
            }
        }
        return false;
    }

    // Returns true if last closing category is 'category_index'

    public boolean lastClosingCategoryIs(CanonicalNodeReductionSolution o, int category_index) {

        // The node itself may be the closing category. If it is any other closing category, it is
        // the last closing one and the answer is false.
        if (o.category_index == category_index) {
            return true;
        }

        // Node state 3 is the closing state throughout this class.
        if (categories_definition.getNodeStateFromGlobalTreeIndex(o.category_index) == 3) {
            return false;
        }

        // Walks up until a closing category or a node carrying a pattern index is reached
        CanonicalNodeReductionSolution t = o.parent_node;
        // The walk also stops at a pattern-bearing node, whose category is then compared instead.
        // For example, an intermediate node whose parent has closing category C gives C ==
        // category_index.
        while (t != null) {
            if (categories_definition.getNodeStateFromGlobalTreeIndex(t.category_index) == 3) {
                break;
            }
            if (t.pattern_index != -1) {
                break;
            }
            t = t.parent_node;
        }

        if (t == null) {
            return false;
        }

        if (t.category_index == category_index) {
            return true;
        }
        return false;
    }

    /**
     * Precondition: backtrackToOpeningCategoryToClose has just returned OPENING_CATEGORY_FOUND,
     * which already moved g_inserted_category_position past the opening category. The walk up
     * assumes a pattern-bearing ancestor exists above g_backtracking_solution.
     */
    public void computeReductionVariables() {

        CanonicalNodeReductionSolution o = g_backtracking_solution.parent_node;

        // Skips nodes carrying no pattern index
        while (o.pattern_index == -1) {
            o = o.parent_node;
        }

        // The source is the nearest pattern-bearing ancestor strictly above the node where the
        // opening category was found.
        g_source_pattern_index = o.pattern_index;

        g_source_backtracking_solution = o;

        // The opening category found by backtracking is mapped to its state-2 counterpart, which
        // ends the predecessor array.
        g_leaf_category_index = categories_definition.getAssociatedGlobalTreeIndex(gd_opening_category_index,
                (byte) 2);

        // Inserted categories up to the current position, followed by the leaf category
        g_array_of_predecessors = new int[g_inserted_category_position + 2];

        // Worked example: inserted categories [A, B, C] with opening B found at position 1 leaves
        // position 0. The array becomes [A, leaf-of-B], of length 2. If B was first, position is
        // -1 and the array holds only the leaf.
        for (int i = 0; i < g_inserted_category_position + 1; i++) {
            g_array_of_predecessors[i] = gd_array_of_inserted_category_index[i];
        }

        g_array_of_predecessors[g_inserted_category_position + 1] = g_leaf_category_index;
    }

    /**
     * Must precede backtrackToOpeningCategoryToClose. The scan starts at the last inserted
     * category with a zero balance. An empty inserted array leaves the position at -1 (BACKTRACK),
     * so the first backtrack call moves straight up.
     */
    public void initializeBacktrackingOperation(boolean replace_existing_pattern, int number) {

        if (replace_existing_pattern == true) {
            g_backtracking_solution = current_list_of_pattern_solutions[number];
        } else {
            g_backtracking_solution = current_list_of_solutions[number];
        }

        g_closure_count = STARTING_COUNTER_VALUE;
        gd_array_of_inserted_category_index = g_backtracking_solution.computeArrayOfInsertedCategoryIndex();
        g_inserted_category_position = gd_array_of_inserted_category_index.length - 1;
    }

    // Returns STARTING_PATTERN_REACHED when solution reached starting pattern
    // and OPENING_CATEGORY_FOUND when proper opening category found (stored in gd_opening_category_index)

    public int backtrackToOpeningCategoryToClose() {

        // A position of -1 means the previous call exhausted this node's categories, so scanning
        // resumes at the nearest pattern-bearing ancestor.
        if (g_inserted_category_position == BACKTRACK) {
            g_backtracking_solution = g_backtracking_solution.parent_node;
            while (g_backtracking_solution.pattern_index == -1) {
                g_backtracking_solution = g_backtracking_solution.parent_node;
            }
        }

        // The scan stops at the node without a parent, the tree root, so the root's own categories
        // are never scanned.
        while (g_backtracking_solution.parent_node != null) {
            gd_array_of_inserted_category_index = g_backtracking_solution.computeArrayOfInsertedCategoryIndex();
            // Fresh node: the scan restarts from its last inserted category. A resumed call keeps
            // its saved position.
            if (g_inserted_category_position == BACKTRACK) {
                g_inserted_category_position = gd_array_of_inserted_category_index.length - 1;
            }

            // Scans inserted categories backwards, balancing closing against opening categories
            while (g_inserted_category_position >= 0) {
                // Scanning backwards, a closing category (3) raises the balance and an opening one
                // (1) lowers it. The first time the balance drops to -1 marks an opening category
                // with no closing after it. Example: [O1, O2, C2] gives C2 1, O2 0, O1 -1, so O1
                // is found.
                gd_node_state = categories_definition.getNodeStateFromGlobalTreeIndex(gd_array_of_inserted_category_index[g_inserted_category_position]);
                if (gd_node_state == 3) {
                    g_closure_count++;
                } else if (gd_node_state == 1) {
                    g_closure_count--;
                    if (g_closure_count == -1) {
                        gd_opening_category_index = gd_array_of_inserted_category_index[g_inserted_category_position];
                        g_closing_category_index = categories_definition.getAssociatedGlobalTreeIndex(gd_opening_category_index, (byte) 3);
                        // Steps past the found category and resets the balance. A repeated call
                        // then looks for the next unmatched opening category further up.
                        g_inserted_category_position--;
                        g_closure_count = 0;
                        return OPENING_CATEGORY_FOUND;
                    }
                }
                g_inserted_category_position--;
            }

            // After the inner loop the position is -1, so the next node is rescanned from its end.
            // Nodes without a pattern index are skipped, as their categories belong to the node
            // they lead to.
            g_backtracking_solution = g_backtracking_solution.parent_node;
            while (g_backtracking_solution.pattern_index == -1) {
                g_backtracking_solution = g_backtracking_solution.parent_node;
            }
        }
        return STARTING_PATTERN_REACHED;
    }

    /**
     * Returns ADDED_TO_TARGET_PATTERN_SOLUTION when the pattern slot was empty and
     * REPLACED_TARGET_PATTERN_SOLUTION when the new solution beat it. Otherwise it returns the
     * best-N result: a slot index or SOLUTION_NOT_ADDED.
     */
    public int tryToAddSolutionElement(CanonicalNodeReductionSolution o,
            int ancestor_index, float logproba, int merged_observed_cat_index,
            int[] real_inserted_category_indexes) {

        // Viterbi solutions tree
        if (o.down(real_inserted_category_indexes) != null) {
            // addSolution walks the same category sequence from o. When down already yields a node
            // for it, nothing is added to either list.
            return SOLUTION_NOT_ADDED;
        }

        // First solution for this pattern
        if (new_list_of_pattern_solutions[merged_observed_cat_index] == null) {
            new_list_of_pattern_solutions[merged_observed_cat_index] = addSolution(o, logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_pattern_logproba[merged_observed_cat_index] = logproba;
            array_of_pattern_ancestor_index[merged_observed_cat_index] = ancestor_index;
            return ADDED_TO_TARGET_PATTERN_SOLUTION;
        }

        // Ties keep the existing pattern solution. The newcomer then competes for the best-N list
        // instead.
        if (new_list_of_pattern_logproba[merged_observed_cat_index] >= logproba) {
            return tryToAddSolutionToBestSolutionList(o, ancestor_index, logproba, merged_observed_cat_index, real_inserted_category_indexes);
        } else {
            // Particular case : only best solution for each answer is kept
            tryToAddSolutionToBestSolutionList(new_list_of_pattern_solutions[merged_observed_cat_index],
                    array_of_pattern_ancestor_index[merged_observed_cat_index],
                    new_list_of_pattern_logproba[merged_observed_cat_index]);

            // The displaced pattern solution was offered to the best-N list unchanged, since it
            // already sits in the tree, and its result is ignored. The newcomer then takes the
            // pattern slot with its own ancestor index.
            new_list_of_pattern_solutions[merged_observed_cat_index] = addSolution(o, logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_pattern_logproba[merged_observed_cat_index] = logproba;
            array_of_pattern_ancestor_index[merged_observed_cat_index] = ancestor_index;

            return REPLACED_TARGET_PATTERN_SOLUTION;
        }
    }

    /**
     * Fills empty slots in order, then replaces the current minimum. Example: with 3 slots holding
     * -2, -5, -3, the minimum is -5 at slot 1. Adding -4 overwrites slot 1 and returns 1, and the
     * next minimum becomes -3 at slot 2.
     */
    public int tryToAddSolutionToBestSolutionList(CanonicalNodeReductionSolution o,
            int ancestor_index, float logproba, int merged_observed_cat_index, int[] real_inserted_category_indexes) {

        // Viterbi solutions tree
        if (o.down(real_inserted_category_indexes) != null) {
            return SOLUTION_NOT_ADDED;
        }

        if (first_empty_solution_index < maximal_number_of_solutions) {
            new_list_of_solutions[first_empty_solution_index] = addSolution(o, logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_logproba[first_empty_solution_index] = logproba;
            array_of_ancestor_index[first_empty_solution_index] = ancestor_index;

            first_empty_solution_index++;
            // The minimum is first computed when the list becomes full. Before that the
            // replacement branch cannot be reached.
            if (first_empty_solution_index == maximal_number_of_solutions) {
                computeNewLogprobaInf();
            }
            return (first_empty_solution_index - 1);
        } else if (logproba >= new_logproba_inf) {
            // The lowest solution of the full list is replaced
            new_list_of_solutions[new_log_proba_inf_index] = addSolution(o, logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_logproba[new_log_proba_inf_index] = logproba;
            new_previous_logproba_inf_index = new_log_proba_inf_index;
            array_of_ancestor_index[new_log_proba_inf_index] = ancestor_index;

            computeNewLogprobaInf();
            return new_previous_logproba_inf_index;
        } else {
            return SOLUTION_NOT_ADDED;
        }
    }

    // intermediate categories are added with logproba equal to 1
    private CanonicalNodeReductionSolution addSolution(CanonicalNodeReductionSolution o, float logproba, int merged_observed_cat_index,
            int[] real_inserted_category_indexes) {

        // real_inserted_category_indexes must be non-empty, because its last element is always
        // read. Each earlier category becomes an intermediate node with pattern index -1 and log
        // probability 1.0.
        CanonicalNodeReductionSolution z = o;

        for (int i = 0; i < real_inserted_category_indexes.length - 1; i++) {
            z = z.addOrDownToChildNode(-1, real_inserted_category_indexes[i], 1.0f);
        }

        // N'oublions pas le dernier !
        return z.addOrDownToChildNode(merged_observed_cat_index, real_inserted_category_indexes[real_inserted_category_indexes.length - 1], logproba);
    }

    /**
     * Like the shorter overload, but the branch first goes through opening_category_indexes before
     * the real inserted categories. The duplicate test therefore follows both sequences from o.
     */
    public int tryToAddSolutionElement(CanonicalNodeReductionSolution o,
            int ancestor_index, float logproba, int[] opening_category_indexes,
            int[] observed_category_indexes, float[] child_logproba, int merged_observed_cat_index,
            int[] real_inserted_category_indexes) {

        CanonicalNodeReductionSolution k = o, u;

        // Viterbi solutions tree
        u = o.down(opening_category_indexes);

        // The solution is a duplicate only when both the opening path and, below it, the inserted
        // path already exist.
        if (u != null && u.down(real_inserted_category_indexes) != null) {
            return SOLUTION_NOT_ADDED;
        }

        // First solution for this pattern
        if (new_list_of_pattern_solutions[merged_observed_cat_index] == null) {
            new_list_of_pattern_solutions[merged_observed_cat_index] = addSolution(o, logproba, opening_category_indexes, observed_category_indexes, child_logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_pattern_logproba[merged_observed_cat_index] = logproba;
            array_of_pattern_ancestor_index[merged_observed_cat_index] = ancestor_index;
            return ADDED_TO_TARGET_PATTERN_SOLUTION;
        }

        // Ties keep the existing pattern solution, and the newcomer goes to the best-N list, as in
        // the shorter overload.
        if (new_list_of_pattern_logproba[merged_observed_cat_index] >= logproba) {
            return tryToAddSolutionToBestSolutionList(o, ancestor_index, logproba, opening_category_indexes, observed_category_indexes, child_logproba, merged_observed_cat_index, real_inserted_category_indexes);
        }

        // Particular case : only best solution for each answer is kept
        tryToAddSolutionToBestSolutionList(new_list_of_pattern_solutions[merged_observed_cat_index],
                array_of_pattern_ancestor_index[merged_observed_cat_index],
                new_list_of_pattern_logproba[merged_observed_cat_index]);

        new_list_of_pattern_solutions[merged_observed_cat_index] = addSolution(o, logproba, opening_category_indexes, observed_category_indexes, child_logproba, merged_observed_cat_index, real_inserted_category_indexes);
        new_list_of_pattern_logproba[merged_observed_cat_index] = logproba;
        array_of_pattern_ancestor_index[merged_observed_cat_index] = ancestor_index;

        return REPLACED_TARGET_PATTERN_SOLUTION;
    }

    /**
     * Stores an existing tree node as it is, without extending the tree. It is used only to demote
     * a displaced pattern solution, and it has the same fill-then-replace rules as the public
     * overload.
     */
    private int tryToAddSolutionToBestSolutionList(CanonicalNodeReductionSolution o,
            int ancestor_index, float logproba) {

        if (first_empty_solution_index < maximal_number_of_solutions) {

            new_list_of_solutions[first_empty_solution_index] = o;
            new_list_of_logproba[first_empty_solution_index] = logproba;
            array_of_ancestor_index[first_empty_solution_index] = ancestor_index;

            first_empty_solution_index++;

            if (first_empty_solution_index == maximal_number_of_solutions) {
                computeNewLogprobaInf();
            }
            return (first_empty_solution_index - 1);
        } else if (logproba >= new_logproba_inf) {

            new_list_of_solutions[new_log_proba_inf_index] = o;
            new_list_of_logproba[new_log_proba_inf_index] = logproba;
            new_previous_logproba_inf_index = new_log_proba_inf_index;
            array_of_ancestor_index[new_log_proba_inf_index] = ancestor_index;
            computeNewLogprobaInf();
            return new_previous_logproba_inf_index;
        } else {
            return SOLUTION_NOT_ADDED;
        }
    }

    /**
     * Same slot logic as the public overload, but each stored solution is built through the
     * opening-category form of addSolution.
     */
    private int tryToAddSolutionToBestSolutionList(CanonicalNodeReductionSolution o,
            int ancestor_index, float logproba, int[] opening_category_indexes,
            int[] observed_category_indexes, float[] child_logproba, int merged_observed_cat_index,
            int[] real_inserted_category_indexes) {

        if (first_empty_solution_index < maximal_number_of_solutions) {
            new_list_of_solutions[first_empty_solution_index] = addSolution(o, logproba, opening_category_indexes, observed_category_indexes, child_logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_logproba[first_empty_solution_index] = logproba;
            array_of_ancestor_index[first_empty_solution_index] = ancestor_index;

            first_empty_solution_index++;

            if (first_empty_solution_index == maximal_number_of_solutions) {
                computeNewLogprobaInf();
            }
            return (first_empty_solution_index - 1);
        } else if (logproba >= new_logproba_inf) {
            new_list_of_solutions[new_log_proba_inf_index] = addSolution(o, logproba, opening_category_indexes, observed_category_indexes, child_logproba, merged_observed_cat_index, real_inserted_category_indexes);
            new_list_of_logproba[new_log_proba_inf_index] = logproba;
            new_previous_logproba_inf_index = new_log_proba_inf_index;
            array_of_ancestor_index[new_log_proba_inf_index] = ancestor_index;

            computeNewLogprobaInf();
            return new_previous_logproba_inf_index;
        } else {
            return SOLUTION_NOT_ADDED;
        }
    }

    /**
     * Extends the tree from o along opening_category_indexes, then along
     * real_inserted_category_indexes, reusing existing children through addOrDownToChildNode. The
     * returned node is the final leaf.
     */
    private CanonicalNodeReductionSolution addSolution(CanonicalNodeReductionSolution o, float logproba, int[] opening_category_indexes,
            int[] observed_category_indexes, float[] child_logproba, int merged_observed_cat_index,
            int[] real_inserted_category_indexes) {

        int p = 0;
        CanonicalNodeReductionSolution k = o;

        for (int i = 0; i < opening_category_indexes.length; i++) {

            // Creates a solution path for each category of the link
            if (categories_definition.getNodeStateFromGlobalTreeIndex(opening_category_indexes[i]) == 3) {

                // Each closing category consumes the next entry of observed_category_indexes and
                // child_logproba. Both arrays therefore need at least as many entries as there are
                // state-3 categories in opening_category_indexes.
                k = k.addOrDownToChildNode(observed_category_indexes[p], opening_category_indexes[i], child_logproba[p]);
                p++;

            } else {
                // Non-closing categories become intermediate nodes with no pattern index and log
                // probability 1.0.
                k = k.addOrDownToChildNode(-1, opening_category_indexes[i], 1.0f);
            }
        }

        // Performs the same tree extension but for the real inserted category
        // N.B. Only the last category gets the given log proba, the others get 1
        for (int i = 0; i < real_inserted_category_indexes.length - 1; i++) {
            k = k.addOrDownToChildNode(-1, real_inserted_category_indexes[i], 1.0f);
        }

        return k.addOrDownToChildNode(merged_observed_cat_index, real_inserted_category_indexes[real_inserted_category_indexes.length - 1], logproba);
    }

    public void purgeNewListOfSolutionsExcept(int position) {

        // Keeps only the new solutions sharing the pattern ancestor of the given solution,
        // then rebuilds a fresh solutions tree holding their branches

        int i1 = 0, j = 0;
        CanonicalNodeReductionSolution k;
        // The reference group is the nearest pattern-bearing ancestor above the kept solution's
        // parent. position must be a filled slot.
        CanonicalNodeReductionSolution z = new_list_of_solutions[position].parent_node;

        // Skips nodes carrying no pattern index
        while (z.pattern_index == -1) {
            z = z.parent_node;
        }

        // Compacts kept entries to the front in one pass. Example: [A(z), B, C(z)] becomes [A, C,
        // null], with first_empty_solution_index 2.
        for (i1 = 0; i1 < first_empty_solution_index; i1++) {
            k = new_list_of_solutions[i1].parent_node;

            // Skips nodes carrying no pattern index
            while (k.pattern_index == -1) {
                k = k.parent_node;
            }

            if (z == k) {
                new_list_of_logproba[j] = new_list_of_logproba[i1];
                new_list_of_solutions[j] = new_list_of_solutions[i1];
                j++;
            }
            // A slot is cleared once it lies at or past the write index, whether its entry was
            // moved forward or dropped. A kept entry already in place has i1 < j and stays.
            if (i1 >= j) {
                new_list_of_logproba[i1] = 0.0f;
                new_list_of_solutions[i1] = null;
            }
        }

        first_empty_solution_index = j;

        // Reconstruct an unique solution path
        CanonicalNodeReductionSolution m = new CanonicalNodeReductionSolution(null, root_node_solutions_tree.pattern_index, root_node_solutions_tree.category_index, root_node_solutions_tree.logproba);

        for (int i = 0; i < first_empty_solution_index; i++) {
            new_list_of_solutions[i] = m.addBranch(root_node_solutions_tree, new_list_of_solutions[i], new_list_of_logproba[i]);
        }

        root_node_solutions_tree = m;
    }

    /**
     * Linear scan for the minimum, stopping at the first empty slot. Strict comparison keeps the
     * earliest slot among equal minima. On an empty list the value stays at the sentinel and the
     * index keeps its old value.
     */
    public void computeNewLogprobaInf() {

        new_logproba_inf = LOGPROBA_INF_STARTING_VALUE;

        // Stops at the first empty slot
        for (int i = 0; i < new_list_of_solutions.length && new_list_of_solutions[i] != null; i++) {
            if (new_logproba_inf == LOGPROBA_INF_STARTING_VALUE) {
                new_logproba_inf = new_list_of_logproba[i];
                new_log_proba_inf_index = i;
            } else if (new_logproba_inf > new_list_of_logproba[i]) {
                new_logproba_inf = new_list_of_logproba[i];
                new_log_proba_inf_index = i;
            }
        }
    }

    /**
     * Range of log probabilities over all filled new slots. An empty list returns 1.0 - 1.0 = 0.
     */
    public float computeProbabilitySpread() {

        float minimal_log_proba = 1.0f;
        float maximal_log_proba = 1.0f;

        for (int i = 0; i < new_list_of_solutions.length; i++) {
            if (new_list_of_solutions[i] != null) {

                if (minimal_log_proba == 1.0f) {
                    minimal_log_proba = new_list_of_logproba[i];
                } else if (minimal_log_proba > new_list_of_logproba[i]) {
                    minimal_log_proba = new_list_of_logproba[i];
                }

                if (maximal_log_proba == 1.0f) {
                    maximal_log_proba = new_list_of_logproba[i];
                } else if (maximal_log_proba < new_list_of_logproba[i]) {
                    maximal_log_proba = new_list_of_logproba[i];
                }
            }
        }
        return (maximal_log_proba - minimal_log_proba);
    }

    /**
     * Index of the highest new log probability. The earliest slot wins ties, and -1 means the list
     * is empty.
     */
    public int computeMaximalSolutionIndex() {

        float m = 1.0f;
        int j = -1;

        for (int i = 0; i < new_list_of_solutions.length; i++) {
            if (new_list_of_solutions[i] != null) {
                if (m == 1.0f) {
                    m = new_list_of_logproba[i];
                    j = i;
                } else if (m < new_list_of_logproba[i]) {
                    m = new_list_of_logproba[i];
                    j = i;
                }
            }
        }
        return j;
    }

    /**
     * Same as computeMaximalSolutionIndex, restricted to solutions that isValid accepts for the
     * given closure count. It returns -1 when none qualifies.
     */
    public int computeMaximalValidSolutionIndex(int maximal_closure_count) {

        float m = 1.0f;
        int j = -1;

        for (int i = 0; i < new_list_of_solutions.length; i++) {
            if (new_list_of_solutions[i] != null && isValid(new_list_of_solutions[i], maximal_closure_count)) {
                if (m == 1.0f) {
                    m = new_list_of_logproba[i];
                    j = i;
                } else if (m < new_list_of_logproba[i]) {
                    m = new_list_of_logproba[i];
                    j = i;
                }
            }
        }
        return j;
    }

    /**
     * Pattern solutions are scanned first with a strict comparison. A best-N solution only wins by
     * being strictly higher, and null is returned when both arrays are empty.
     */
    public CanonicalNodeReductionSolution computeMaximalSolution() {

        float m = 1.0f;
        int j = -1;
        boolean in_pattern_array = false;
        CanonicalNodeReductionSolution maximal_solution = null;

        for (int i = 0; i < new_list_of_pattern_solutions.length; i++) {
            if (new_list_of_pattern_solutions[i] != null) {
                if (m == 1.0f) {
                    m = new_list_of_pattern_logproba[i];
                    j = i;
                    in_pattern_array = true;
                    maximal_solution = new_list_of_pattern_solutions[i];
                } else if (m < new_list_of_pattern_logproba[i]) {
                    m = new_list_of_pattern_logproba[i];
                    j = i;
                    in_pattern_array = true;
                    maximal_solution = new_list_of_pattern_solutions[i];
                }
            }
        }

        // NB : on equal log proba, the pattern solution found above is kept
        for (int i = 0; i < new_list_of_solutions.length; i++) {
            if (new_list_of_solutions[i] != null) {
                if (m == 1.0f) {
                    m = new_list_of_logproba[i];
                    j = i;
                    in_pattern_array = false;
                    maximal_solution = new_list_of_solutions[i];
                } else if (m < new_list_of_logproba[i]) {
                    m = new_list_of_logproba[i];
                    j = i;
                    in_pattern_array = false;
                    maximal_solution = new_list_of_solutions[i];
                }
            }
        }
        return maximal_solution;
    }

    // Appends the score of the best new solution and adds revision scores to the previous items

    public Vector addItemScore(ViterbiPattern last_weak_or_primary_pattern, float maximal_log_proba, Vector success_pattern_items_answers) {

        // This is the best solution chosen at the previous call, read from the current generation.
        // Its index was set from the new list before the last nextStep.
        CanonicalNodeReductionSolution o = current_list_of_solutions[current_logproba_max_index];
        current_logproba_max = current_list_of_logproba[current_logproba_max_index];

        // The new list must be non-empty here, since j = -1 would fail on the array accesses
        // below.
        int j = computeMaximalSolutionIndex();
        float item_solution_surprisal = computeSolutionSurprisal(last_weak_or_primary_pattern, j);

        int applied_node_indexes_array[], revision_score;

        // The revision array is built from the previous best and the new best's parent.
        applied_node_indexes_array = o.computeRevisionScoreArray(new_list_of_solutions[j].parent_node);
        revision_score = 0;

        if (applied_node_indexes_array != null) {

            revision_score = applied_node_indexes_array.length;

            for (int i = 0; i < applied_node_indexes_array.length; i++) {
                // Each entry i of the revision array is added to the i-th of the last
                // revision_score items. Nothing is added when fewer items exist than the array's
                // length.
                if (success_pattern_items_answers.size() - applied_node_indexes_array.length >= 0) {
                    ((ItemScore) (success_pattern_items_answers.get(success_pattern_items_answers.size() - applied_node_indexes_array.length + i))).revision_score += applied_node_indexes_array[i];
                }
            }
        }

        // Remembered for the next call, when nextStep will have made this slot part of the current
        // list.
        current_logproba_max_index = j;

        // Surprisal and entropy values
        float s[] = computeSurprisalAndEntropy(last_weak_or_primary_pattern);

        float r = 0.0f;

        // r is this step's entropy minus the previous item's ambiguity. With no previous item, or
        // a null one, the entropy itself is used.
        if (success_pattern_items_answers.size() != 0) {
            if (success_pattern_items_answers.lastElement() != null) {
                r = s[1] - ((ItemScore) success_pattern_items_answers.lastElement()).ambiguity;
            } else {
                r = s[1];
            }
        } else {
            r = s[1];
        }

        ItemScore item_score = new ItemScore(new_list_of_logproba[j], item_solution_surprisal, s[0], s[1], r, revision_score);
        success_pattern_items_answers.add(item_score);

        return success_pattern_items_answers;
    }

    /**
     * Reads the ancestor through array_of_ancestor_index, so j must be a best-N slot and the call
     * must precede nextStep. Example: ancestor -2.0, new -3.5 and pattern term -0.5 give 1.5 - 0.5
     * = 1.0.
     */
    public float computeSolutionSurprisal(ViterbiPattern last_weak_or_primary_pattern, int j) {

        // Computes solution surprisal
        float r = (current_list_of_logproba[array_of_ancestor_index[j]] - new_list_of_logproba[j]
                + last_weak_or_primary_pattern.getLogProbability(new_list_of_solutions[j].getObservedCategoryIndex(), 0));

        return r;
    }

    public float[] computeSurprisalAndEntropy(ViterbiPattern last_weak_or_primary_pattern) {

        // Subtracting the mean log probability before exponentiating keeps the exp values in range
        // without changing the normalized weights. With no filled slot the mean divides 0.0 by 0,
        // and both results are NaN.
        double a = 0.0;

        for (int i = 0; i < first_empty_solution_index; i++) {
            a += new_list_of_logproba[i];
        }

        a /= first_empty_solution_index;

        double sa = 0.0;
        double v = 0.0;

        for (int i = 0; i < first_empty_solution_index; i++) {

            sa += java.lang.Math.exp((new_list_of_logproba[i] - a)) * computeSolutionSurprisal(last_weak_or_primary_pattern, i);
            v += java.lang.Math.exp((new_list_of_logproba[i] - a));
        }

        // m corresponds to the solution mean surprisal
        double m = sa / v;

        // Computes mean entropy
        double e = 0.0;

        // Shannon entropy in nats of the normalized distribution. For example, two solutions with
        // equal log probability give ln 2, about 0.693.
        for (int i = 0; i < first_empty_solution_index; i++) {
            e += -(java.lang.Math.exp((new_list_of_logproba[i] - a))) / v * (java.lang.Math.log(java.lang.Math.exp((new_list_of_logproba[i] - a)) / v));
        }

        float[] r = new float[2];

        r[0] = (float) m;
        r[1] = (float) e;

        return r;
    }

    // Computes the proportion of remaining probabilities among the total probabilities
    public float computeAmbiguityRate(int j, double total) {

        // Computes current ambiguity rate
        return (float) ((1 - java.lang.Math.exp(new_list_of_logproba[j]) / total));
    }

    /**
     * Log of the summed probabilities of the filled slots, with no shift before exp. Example: two
     * at -1 give -1 + ln 2, about -0.307. An empty list gives log(0), which is negative infinity.
     */
    public float computeTotalLogproba() {
        double m = 0.0;

        for (int i = 0; i < first_empty_solution_index; i++) {
            m += java.lang.Math.exp(new_list_of_logproba[i]);
        }
        m = java.lang.Math.log(m);

        return (float) m;
    }

    /**
     * Walks upward from t to just below the root, pushing closing categories. Each opening
     * category must match the state-1 counterpart of the top closing category, or the solution is
     * invalid. Opening categories met with an empty stack count as still open.
     */
    public boolean isValid(CanonicalNodeReductionSolution t, int maximal_closure_count) {

        IntVector l = new IntVector();
        CanonicalNodeReductionSolution k = t;
        int category_index = -1, pseudo_category_index = -1;
        CanonicalNodeReductionSolution z = null;
        int closure_count = 0;

        while (k.parent_node != null) {
            category_index = k.category_index;
            byte state = categories_definition.getNodeStateFromGlobalTreeIndex(category_index);

            if (state == 3) {
                l.add(category_index);
            } else if (state == 1) {
                if (l.size() == 0) {
                    closure_count++;
                } else {
                    // Because the walk goes upward, a closing category is met before its opening
                    // one. A mismatched pair makes the nesting invalid.
                    if (category_index == (categories_definition.getAssociatedGlobalTreeIndex(l.lastElement(), (byte) 1))) {
                        l.remove(l.size() - 1);
                    } else {
                        return false;
                    }
                }
            }
            k = k.parent_node;
        }

        // The count of still-open categories must equal maximal_closure_count exactly. Example:
        // path O1, O2, C2 from the root leaves O1 open, so it is valid only for 1. Closing
        // categories left on the stack do not affect the result.
        if (closure_count != maximal_closure_count) {
            return false;
        } else {
            return true;
        }
    }
}
