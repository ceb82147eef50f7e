/*
 * Decodes a sequence of observations with a Viterbi-style beam search over pattern states,
 * building a tree of categories along the way. computeOptimalPath seeds time 0 with one starting
 * state. For each observation, evolution closes tree levels through backtracking reductions, then
 * expands every active state by each observed category into a new list for the next time.
 * g_list_of_transitions holds one ListOfActivePatterns per time, and the g_ and gd_ fields carry
 * intermediate results from one method to the next, so the methods rely on being called in that
 * order. After the last observation, recoverTheSolution follows source indices back from the best
 * terminal state to rebuild one row of categories per time.
 */
package lpl.ml.patterns;

import java.util.Vector;

import lpl.io.file.FileWriter;
import lpl.tal.category.FeaturesObs;
import lpl.tal.category.MSObservation;
import lpl.tal.patterns.PatternFeaturesObs;
import lpl.util.array.ArrayOfInt;

public class ViterbiLikeCRTP extends ContextReductionTreeParser {
	/**
	 * Penalty added to each fallback transition in addObservedCategory; it is used only when no
	 * regular transition produced a state.
	 */
	public static final float LOG_PROBA_NO_SOLUTION = -100;
	
	/**
	 * starting_log_proba_gap is the gap each evolution step tries first; current_log_proba_gap is
	 * reset to it there and grows by 1 per retry, so its initial 3 is overwritten before use.
	 */
	protected float starting_log_proba_gap=5f, current_log_proba_gap=3f;
	/**
	 * evolution keeps widening the gap only while the next list holds fewer states than this.
	 */
	protected int minimal_number_of_solutions=100;
	
	/**
	 * The list being filled; after evolution it is the same object stored in g_list_of_transitions
	 * at g_viterbi_time, so states appended through it are also seen by index through the vector.
	 */
	protected ListOfActivePatterns g_list_of_active_patterns;
	/**
	 * One ListOfActivePatterns per Viterbi time, indexed by time; states refer back to earlier
	 * entries by time and vector index, and entries are only appended or replaced.
	 */
	protected Vector g_list_of_transitions;
	
	protected int gd_entry_index;
	/**
	 * gd_opening_category_found marks, during a backtracking walk, that the expected opening
	 * category has been met.
	 */
	protected boolean gd_opening_category_found=false, gd_root_pattern_reached=false;
	
	/**
	 * Time reached so far while walking back in backtrackToSourcePattern; backtrackingReduction
	 * reads it after a successful walk.
	 */
	protected int g_backtracking_time;
	/**
	 * Score of the reduced state before the reduction's transition is added.
	 */
	protected float gd_previous_cumulative_logproba;
	protected int gd_current_tree_depth;
	/**
	 * Vector index of the state reached, in the list at g_backtracking_time during a walk.
	 */
	protected int g_current_pattern_vector_index;
	protected int gd_tree_depth_reconstructed_sequence;
	/**
	 * Opening and leaf categories of the transition being reduced, derived from the transition
	 * index.
	 */
	protected int gd_opening_category_index;
	protected int gd_leaf_category_index;
	/**
	 * Categories collected during backtracking, in left-to-right order, ending with the leaf
	 * category once a target is searched.
	 */
	protected int[] g_array_of_predecessors;
	protected float[] g_local_maximum_cumulative_logproba;
	protected int[] g_local_maximum_target_pattern_index;
	
	// -------------------------------------------------------------------------------------
	// initialize function
	public void initialize (int ms_observation_vector_size){
		// Drops the lists of any previous run so that index 0 is free for the initial list created
		// next.
		g_list_of_transitions = new Vector();
	}
	
	// **********************************************
	/* file_writer */
	public FileWriter file_writer=null;
	/**
	 * file_writer_2 is written only by printListOfAcitvePatterns.
	 */
	public FileWriter file_writer_2=null;
	/**
	 * Holds the last message built; it is rebuilt before each write.
	 */
	public String debug_message=null;
	// *********************************************
	
	// *************************************
	// constructors
	// *************************************
	public ViterbiLikeCRTP(){
		super();
	}
	public ViterbiLikeCRTP (Vector vector_of_patterns){
		super(vector_of_patterns);
	}
	public ViterbiLikeCRTP (ViterbiPattern[] array_of_static_patterns){
		super (array_of_static_patterns);
	}
	
	// *************************************************************
	protected PatternFeaturesObs[][] g_pattern_features_obs_max; 
	protected FeaturesObs [] solution_features_obs; 
	private int maximal_tree_depth = 100;
	
	/**
	 * Decodes with the root closing category as the terminal category.
	 */
	public int[][] computeOptimalPath (int starting_pattern_index, Vector observations) 
	{
		return (computeOptimalPath (starting_pattern_index, observations, root_node_closing_category_index));
	}

	/**
	 * Returns one row per time from 0 to observations.size(): row 0 starts with the root opening
	 * category and the last row is replaced by the root closing category alone. For three
	 * observations g_viterbi_time ends at 3, so the result has four rows.
	 */
	public int[][] computeOptimalPath (int starting_pattern_index, Vector observations, int terminal_category_index) 
	{
	
		initialize (observations.size());
		g_viterbi_time = 0;
		
		// adding initial state vector
		initializeListOfActivePatterns(g_viterbi_time,0f,starting_log_proba_gap,0f,1);
		// The starting state has no inserted path, source indices of -1, depth 1 and score 0; its
		// null path is what ends any backtracking walk that reaches it.
		g_list_of_active_patterns.activatePatternState (false, starting_pattern_index, 0, 0f, null, -1, -1, true, 1);
		
		// main loop 
		for (int t=0; t<observations.size(); t++){
			System.out.println(t + "\t" + cd.toString((MSObservation)observations.get(t)));
			// Each observation is added before evolution expands the states of this time.
			addObservation ((MSObservation)observations.get(t)); 
			evolution ();
		}
		
		// generating reduced patterns
		generateReductionPatterns(true);

		// The returned index is the best state's position in the list at g_viterbi_time, which
		// recoverTheSolution starts from.
		int max_index = g_list_of_active_patterns.computeLogProbaMaxAndThreshold(g_viterbi_time, terminal_category_index);

		int[][] detected_sequence = recoverTheSolution (g_viterbi_time, max_index);
		int[] tmp_category_index = new int[1];
		tmp_category_index[0]=root_node_closing_category_index;
		// Overwrites whatever recoverTheSolution put in the last row.
		detected_sequence[g_viterbi_time]=tmp_category_index;
		
		return (detected_sequence);
	}
	
	// +--------------------------+
	// | backtracking_reduction   |
	// +--------------------------+
	
	/* generateReductionPatterns ()
	 *
	 * generates reduction patterns for the active patterns of the current time
	 *
	 * - if final_reductions is true: the patterns already present get no reduction
	 * - if final_reductions is false: reductions are generated for all patterns,
	 * including the ones added by the reductions themselves
	 */
	
	public void generateReductionPatterns(boolean final_reductions) 
	{
		
		// At time 0 only the starting state exists, and it has no inserted path to backtrack
		// through.
		if (g_viterbi_time == 0)
			return; // nothing to do for the initial state
		
		// ***********************
		debug_message =  new String ("------------- G1C " +g_viterbi_time);
		if (file_writer!=null)
			file_writer.WritelnString(debug_message);	
		// ***********************
		
		int initial_number_of_patterns = g_list_of_active_patterns.size();
		// The count is fixed first so this pass visits only states present before reduction; with
		// final_reductions true, backtrackingReduction skips every transition slot, so nothing is
		// appended.
		for (int s_apv=0; s_apv<initial_number_of_patterns; s_apv++){
			// ***********************
			debug_message =  new String ("SOLUTION AT "+ g_viterbi_time + " FOR PATTERN " + s_apv);
			if (file_writer!=null)
				file_writer.WritelnString(debug_message);	
			// ***********************
			backtrackingReduction(s_apv, final_reductions);
		}

		
		// ***********************
		debug_message =  new String ("------------- G2C " +g_viterbi_time);
		if (file_writer!=null)
			file_writer.WritelnString(debug_message);	
		// ***********************

		// reduction patterns added above are reduced in turn
		for (int i=initial_number_of_patterns; i< g_list_of_active_patterns.size(); i++){
			// The list's size is read on each iteration, so states appended by these reductions
			// are reduced in turn until the index catches up with the size.
			backtrackingReduction(i,false);	
		}
		System.out.println("NAP ERS = "+g_list_of_active_patterns.size());

	}
	
	/**
	 * Tries each reduction the given state's pattern allows and appends a state for each one that
	 * passes the score test; it returns END_OF_BACKTRACKING whether or not anything was added.
	 */
	public int backtrackingReduction(int current_active_pattern_vector_index, boolean final_reduction) 
	{
						
		if (g_viterbi_time == 0)
			return END_OF_BACKTRACKING; // nothing to do for the initial state
		
		// Reads the state from g_list_of_transitions, which at this point is the same list
		// g_list_of_active_patterns appends to.
		int source_pattern_index = ((ListOfActivePatterns.PatternStateData)(((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(current_active_pattern_vector_index))).pattern_index;
		
		g_current_pattern_vector_index = current_active_pattern_vector_index;
		
		if (viterbi_patterns[source_pattern_index].array_of_transitions == null){
			return (END_OF_BACKTRACKING);
		}
		
		// Transition slots are visited from index 2 in steps of 3; a slot is skipped for final
		// reductions, for the root closing category, or when it is empty.
		for(int j=2; j<viterbi_patterns[source_pattern_index].array_of_transitions.length; j+=3){
			if ((final_reduction==true)||(j == root_node_closing_category_index)||(viterbi_patterns[source_pattern_index].array_of_transitions[j]== null ))
				continue;
			else {
				// A failed walk leaves this category without a reduction, and the loop moves on to
				// the next slot.
				if (backtrackToSourcePattern (current_active_pattern_vector_index,j)==BACKTRACKING_FAILED){ // updates g_backtracking_time, gd_target_pattern_index and g_array_of_predecessors
					continue;
				}
			}
			
			// The score starts from the reduced state itself, not from the state reached by
			// backtracking.
			gd_previous_cumulative_logproba =((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(current_active_pattern_vector_index)).log_proba;
			gd_cumulative_logproba = gd_previous_cumulative_logproba + viterbi_patterns[source_pattern_index].getLogProbability(j,0);
			gd_current_tree_depth = ((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(current_active_pattern_vector_index)).tree_depth;
			gd_current_tree_depth--; // the reduction closes one tree level
						
			boolean new_active_pattern_state_added = false;
			// A state is added only if the transition's log-probability exceeds the category's
			// non-contextual log-probability minus 3; for a non-contextual value of -2, the
			// transition must score above -5.
			if (gd_cumulative_logproba> (gd_previous_cumulative_logproba + getNonContextualLogProba(j)-3)){
				// Passes the time and vector index reached by backtracking, the reduced state's
				// own index in the current list, and new_time false, which recoverTheSolution
				// reads as staying in the same time.
				new_active_pattern_state_added = g_list_of_active_patterns.activatePatternState(gd_target_pattern_index, g_backtracking_time, gd_cumulative_logproba, g_array_of_predecessors, g_current_pattern_vector_index, current_active_pattern_vector_index, false, gd_current_tree_depth);
			}
			// ***************
			debug_message =  new String (new_active_pattern_state_added + "  t = " + g_viterbi_time + " C = " + j + " SPP " + source_pattern_index + " NP "+ gd_target_pattern_index + " : "+ cd.toCategoriesString(viterbi_patterns[gd_target_pattern_index].pattern_id)
			+ " ic = "+ cd.toCategoriesString(g_array_of_predecessors)+ " p = " + gd_cumulative_logproba+" s = " +
			cd.toCategoriesString(viterbi_patterns[g_current_pattern_index].pattern_id) + " rs = " +
			cd.toCategoriesString(viterbi_patterns[source_pattern_index].pattern_id) + " bt = " +g_backtracking_time);
			
			if (file_writer!=null)
				file_writer.WritelnString(debug_message);	
			// ***************
		}
		return(END_OF_BACKTRACKING);
	}
			
	
	/* backtrackToSourcePattern (current pattern)
	 *
	 * goes back through the preceding patterns until the opening category of the
	 * transition category is found, collecting the opening categories met after it
	 * as predecessors, then searches the target pattern of the reduction
	 */
	
	public int backtrackToSourcePattern(int current_pattern_vector_index, int transition_index){
		
		// The walk starts at the given state in the current time; the g_ and gd_ fields it leaves
		// behind are the results backtrackingReduction reads.
		g_backtracking_time = g_viterbi_time;
		g_current_pattern_vector_index = current_pattern_vector_index;
		g_current_pattern_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(g_backtracking_time)).get(g_current_pattern_vector_index))).pattern_index;
		
		if (viterbi_patterns[g_current_pattern_index].array_of_transitions[transition_index] == null){ // no transition for this category
			return (BACKTRACKING_FAILED);
		}
		
		gd_array_of_inserted_category_index = null; // intermediate category index path
		// Calls with arguments 1 and 2 map the transition category to the opening category the
		// walk looks for and the leaf category appended at the end.
		gd_opening_category_index=categories_definition.getAssociatedGlobalTreeIndex(transition_index,(byte)1);
		gd_leaf_category_index=categories_definition.getAssociatedGlobalTreeIndex(transition_index,(byte)2);

		g_array_of_predecessors=null;
		gd_opening_category_found=false;
		boolean root_pattern_reached=false;
		
		// Steps back through states until the opening category is found; a state with a null
		// inserted path, such as the starting state, ends the walk as a failure.
		while((gd_opening_category_found==false) && (g_backtracking_time >= 0)){
								
			gd_array_of_inserted_category_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(g_backtracking_time)).get(g_current_pattern_vector_index))).array_of_inserted_category_index;
				
			if (gd_array_of_inserted_category_index == null) {
				return (BACKTRACKING_FAILED);
			}
				
				
			// A root category matches at once, without scanning, when the state inserted a single
			// category and its pattern starts with the root opening category.
			if ( categories_definition.isRootNodeCategoryFromGlobalTreeIndex(transition_index,3) && (gd_array_of_inserted_category_index.length == 1) && (startsWithOpeningRootCategory(viterbi_patterns[g_current_pattern_index])==true)){
				gd_opening_category_found=true;
				root_pattern_reached=true;
			}
				
			else {
				// Scans the inserted path from its end, looking only at entries with node state 1.
				// The first such entry must be the expected opening category, and later ones are
				// prepended to the predecessors. Example: expecting A over [X, A] finds A, then
				// gives predecessors [X]; over [A, X] it meets X first and fails.
				for (int i=(gd_array_of_inserted_category_index.length-1); i>=0; i--){
					
					if ((categories_definition.getNodeStateFromGlobalTreeIndex(gd_array_of_inserted_category_index[i]))==1){
						
						if((gd_opening_category_found==false) && (gd_array_of_inserted_category_index[i]==gd_opening_category_index)){
							gd_opening_category_found=true;
						}
						
						else if(gd_opening_category_found==true){
							g_array_of_predecessors = ArrayOfInt.concatenate (gd_array_of_inserted_category_index[i], g_array_of_predecessors);				
						}
						
						else {
							// another opening category was met before the expected one
							return (BACKTRACKING_FAILED);
						}
					}
					
				}
			}
			// Not found in this state: steps back to its source state and scans that one's path
			// next.
			if (gd_opening_category_found == false) {
				backToPrecedingPattern();
				continue;
			}
			else{
				if (root_pattern_reached==false){
					// Found: one more step back gives the pattern the reduction continues from,
					// and the leaf is appended as the last predecessor before that pattern's
					// targets are searched.
					backToPrecedingPattern();
				
					g_array_of_predecessors = ArrayOfInt.concatenate(g_array_of_predecessors,gd_leaf_category_index);
					gd_target_pattern_index=viterbi_patterns[g_current_pattern_index].searchForTargetPatternIndex(gd_leaf_category_index,g_array_of_predecessors);
				}
				else{
					// Root reductions go to the root opening pattern with predecessors [root
					// closing, root opening].
					gd_target_pattern_index=root_node_opening_pattern_index;

					g_array_of_predecessors=ArrayOfInt.concatenate(null,root_node_closing_category_index);
					g_array_of_predecessors=ArrayOfInt.concatenate(g_array_of_predecessors,root_node_opening_category_index);
				}
			}
			
			// No target pattern for these predecessors fails the reduction; otherwise the loop
			// ends, since the opening category is found.
			if (gd_target_pattern_index == -1)
				return (BACKTRACKING_FAILED);
		}
			
		return(END_OF_BACKTRACKING);
	}
	
	/**
	 * Moves to the current state's source, using its stored time and source_reduction index, then
	 * reloads the pattern index. The time goes through a temporary because the index must still be
	 * read at the old time.
	 */
	private void backToPrecedingPattern(){
		int tmp_backtracking_time = ((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_backtracking_time)).get(g_current_pattern_vector_index)).viterbi_time;
		g_current_pattern_vector_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(g_backtracking_time)).get(g_current_pattern_vector_index))).source_reduction_active_pattern_vector_index;
		g_backtracking_time = tmp_backtracking_time ;
		g_current_pattern_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(g_backtracking_time)).get(g_current_pattern_vector_index))).pattern_index;
	}
	
	// creates the list of active patterns for the given time, appending it or replacing the existing one
	public void initializeListOfActivePatterns(int viterbi_time, float max_log_proba, float log_proba_gap, float max_mean_log_proba, int max_tree_depth){
		g_list_of_active_patterns = new ListOfActivePatterns(max_log_proba, log_proba_gap, max_mean_log_proba, max_tree_depth);
		// Appending needs viterbi_time equal to the current size; a smaller time replaces that
		// entry, as when addObservedCategory retries with a wider gap, and a larger one makes
		// setElementAt throw.
		if (g_list_of_transitions.size() == viterbi_time){
			g_list_of_transitions.add(g_list_of_active_patterns);
		}
		else{
			g_list_of_transitions.setElementAt(g_list_of_active_patterns, viterbi_time);
		}
	}
	
	/* evolution () 
	 * 
	 *  1) compute the max and the threshold
	 *  2) generate the reduced patterns
	 *  3) add the observed categories, widening the log-probability gap while
	 *  transitions are rejected and too few patterns are active
	 */
	
	public void evolution(){
			
		// verbose is forced on here, so the messages below and those in addObservedCategory are
		// built on every step.
		verbose=true;
		if (verbose==true) {
			// ***************
			debug_message =  new String ("************ Evolution Viterbi t = " + g_viterbi_time);
			if (file_writer==null){
				System.out.println(debug_message);
			}
			else{
				file_writer.WritelnString(debug_message);
			}
		}
	
		// At time 0 the list holds only the starting state, so no maximum and threshold are
		// computed; elsewhere -1 is passed instead of a terminal category.
		if (g_viterbi_time != 0) {
			g_list_of_active_patterns.computeLogProbaMaxAndThreshold(g_viterbi_time, -1);
		}
		
		// Reductions run before expansion so that states closing tree levels can also take the new
		// observation.
		generateReductionPatterns(false);

		// * next: search transitions from new active states *
		// ---------------------------------------------------
		
		current_log_proba_gap=starting_log_proba_gap;
		// Each call rebuilds the next list from scratch; while some transitions were refused and
		// fewer than minimal_number_of_solutions states exist, the gap widens by 1. Example: gap 5
		// refuses some and keeps 40 states, so it retries at 6, and stops once nothing is refused
		// or 100 states are reached.
		while (addObservedCategory(current_log_proba_gap)!= 0 && g_list_of_active_patterns.size() < minimal_number_of_solutions){
			current_log_proba_gap += 1f;
			System.out.println("CLPG " + current_log_proba_gap);
		}
		
		System.out.println("NAP EOE = "+g_list_of_active_patterns.size());
		
		// Advancing time makes g_list_of_active_patterns, which now holds the next list, the list
		// of the current time.
		g_viterbi_time++;
	}
	
	// ****************************
	
	public int addObservedCategory(float threshold_log_proba){ // for t+1
		
		// Counts transitions that activatePatternState refused; this count drives the widening
		// loop in evolution.
		int addOC_null_pointers = 0;
		// The list for time t+1 inherits the running maximum, mean and depth of the list at t,
		// with the given gap.
		initializeListOfActivePatterns (g_viterbi_time+1, g_list_of_active_patterns.current_max_log_proba, threshold_log_proba, g_list_of_active_patterns.current_max_mean_log_proba, g_list_of_active_patterns.current_max_tree_depth);
	
		// Each state at time t is combined with each observed category and each target transition
		// its pattern has for that category.
		for (int nas0=0; nas0<((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).size(); nas0++){
			
			g_current_pattern_vector_index = nas0;
			g_current_pattern_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(nas0))).pattern_index; 
			
			for (int observations=0; observations<current_observation.mscategories_obs.size(); observations++){
				
				g_current_category_index = current_observation.mscategories_obs.get(observations).index;
				g_current_probability_of_observation = current_observation.mscategories_obs.get(observations).proba; 
				
				g_list_of_active_patterns.log_proba_category = getNonContextualLogProba(g_current_category_index);
				for(int nas1=0 ; nas1<viterbi_patterns[g_current_pattern_index].getNumberOfCategoryTargetPatternTransitions(g_current_category_index) ; nas1++) {
					
					// The score adds the state's score, the transition's log-probability and the
					// natural log of the observation's probability. Example: -4.0 plus -1.5 plus
					// ln 0.5 (about -0.69) gives about -6.19; a probability of 0 gives negative
					// infinity.
					gd_cumulative_logproba =  ((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(nas0)).log_proba ;
					// computing log-probability
					gd_cumulative_logproba += viterbi_patterns[g_current_pattern_index].getLogProbability(g_current_category_index, nas1) + (float)Math.log(g_current_probability_of_observation);
								
					gd_target_pattern_index = viterbi_patterns[g_current_pattern_index].getTargetPatternIndex(g_current_category_index, nas1); // using category index
					
					gd_current_tree_depth = ((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(nas0)).tree_depth;
					// Depth grows by the number of opening categories in the inserted path, the
					// counterpart of the decrement each reduction applies.
					gd_current_tree_depth += numberOfOpeningCategories(viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index,nas1));
					
					// activate the new state
					if (g_list_of_active_patterns.activatePatternState (true, gd_target_pattern_index, g_viterbi_time, gd_cumulative_logproba, viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index,nas1), g_current_pattern_vector_index, g_current_pattern_vector_index, true, gd_current_tree_depth) == false) {
						
						// A refused transition adds no state and counts as a rejection.
						addOC_null_pointers++;
					}
					else {
						
						// ***************
						if (verbose==true){
							debug_message =  new String ("t = " + g_viterbi_time + " SPP " + g_current_pattern_index + " NP "+ gd_target_pattern_index + " s = " +
							cd.toCategoriesString(viterbi_patterns[g_current_pattern_index].pattern_id) + " ta = " + cd.toCategoriesString(viterbi_patterns[gd_target_pattern_index].pattern_id) +
							" c = " + cd.toString(g_current_category_index) + " p = " +
							gd_cumulative_logproba + " ic = "+
							cd.toCategoriesString(viterbi_patterns[g_current_pattern_index].getInsertedCategoryPath(g_current_category_index,nas1))
							+ " bt = " +g_viterbi_time);
						
							if (file_writer!=null)
								file_writer.WritelnString(debug_message);	
						}
						// ***************
					}
				}
			}
		}
	
		// Nothing survived any transition, so the fallback below rebuilds the next list.
		if (g_list_of_active_patterns.size() == 0){
			
			// Points back at the list for time t, since the next list's settings are read from it.
			g_list_of_active_patterns = (ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time);
			
			// add unknown transitions
			System.out.println("WARNING : NO SOLUTION FOUND");
			
			// Fallback with a gap of at least 100: every state and observed category goes to pattern 0 at a
			// penalty of LOG_PROBA_NO_SOLUTION. The category alone is the inserted path, and the
			// tree depth is unchanged.
			initializeListOfActivePatterns (g_viterbi_time+1, g_list_of_active_patterns.current_max_log_proba, Math.max(100f, threshold_log_proba), g_list_of_active_patterns.current_max_mean_log_proba, g_list_of_active_patterns.current_max_tree_depth);
			// Only fallback refusals are reported, so those are what the widening loop in
			// evolution sees.
			addOC_null_pointers = 0;
			
			for (int nas0=0; nas0<((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).size(); nas0++){
				
				g_current_pattern_vector_index = nas0;
				g_current_pattern_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(nas0))).pattern_index; 
			
				for (int observations=0; observations<current_observation.mscategories_obs.size(); observations++){
					
					g_current_category_index = current_observation.mscategories_obs.get(observations).index;
					
					g_list_of_active_patterns.log_proba_category = getNonContextualLogProba(g_current_category_index);
					
					gd_cumulative_logproba =  ((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(nas0)).log_proba ;
					gd_cumulative_logproba += LOG_PROBA_NO_SOLUTION;
										
					gd_target_pattern_index = 0;
									
					gd_current_tree_depth = ((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(nas0)).tree_depth;
										
					gd_array_of_inserted_category_index = new int [1];
					gd_array_of_inserted_category_index[0]=g_current_category_index;
					
					// activate the new state
					if (g_list_of_active_patterns.activatePatternState (true, gd_target_pattern_index, g_viterbi_time, gd_cumulative_logproba, gd_array_of_inserted_category_index, g_current_pattern_vector_index, g_current_pattern_vector_index, true, gd_current_tree_depth) == false) {
						
						addOC_null_pointers++;
					}
				}
			}
		}
		
		return(addOC_null_pointers);
	}
	
	// *************************************
	
	public int bestSolutionIsRootSolution(){

		// At time 0 only the starting state exists.
		if (g_viterbi_time == 0){
			return(ROOT_SOLUTION_IS_NOT_THE_BEST_SOLUTION);
		}
		
		// Takes the best state recorded by the last maximum computation on the current list.
		ListOfActivePatterns.PatternStateData best_state = (ListOfActivePatterns.PatternStateData)g_list_of_active_patterns.get(g_list_of_active_patterns.current_max_vector_index);
		int source_recovering_active_pattern_vector_index = best_state.source_recovering_active_pattern_vector_index;
		
		// A new-time state links to a state of the previous time and a reduction state to one of
		// the same time, as recoverTheSolution also assumes.
		int source_recovering_time = best_state.new_time ? g_viterbi_time-1 : g_viterbi_time;
		gd_array_of_inserted_category_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(source_recovering_time)).get(source_recovering_active_pattern_vector_index))).array_of_inserted_category_index;

		// Returns the source state's index when its inserted path begins with the root closing
		// category, otherwise the constant.
		if (ArrayOfInt.firstValue(gd_array_of_inserted_category_index) == root_node_closing_category_index){
			return(source_recovering_active_pattern_vector_index);
		}
		else{
			return(ROOT_SOLUTION_IS_NOT_THE_BEST_SOLUTION);
		}

	}
	
	/* recoverTheSolution () 
	 *
	 * backtracks from the given terminal pattern and rebuilds, for each time,
	 * the sequence of inserted categories
	 */

	public int[][] recoverTheSolution (int terminal_time, int terminal_pattern_vector_index){
		
		// ***************
		debug_message =  new String ("recover = " + terminal_pattern_vector_index + "  lic = " + cd.toCategoriesString(viterbi_patterns[((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(terminal_time)).get(terminal_pattern_vector_index))).pattern_index].pattern_id) +" vt = "+ terminal_time);
		if (file_writer==null){
			System.out.println(debug_message);
		}
		else{
			file_writer.WritelnString(debug_message);
		}
		// ***************
		
		int current_time = terminal_time;
		// ci is the state's index at current_time and ti the row being filled; ti can run ahead of
		// current_time, because each category not in node state 1 moves it down one row.
		int ci = terminal_pattern_vector_index;
		int ti = current_time;
		boolean r = false;
		int si = -1, ct = -1;
		// One row per time from 0 to terminal_time; rows are built by prepending, so each ends up
		// in path order.
		int[][] recovered_path = new int [terminal_time+1][];
		
		// The starting state at time 0 is never read; the walk stops on reaching time 0.
		while (current_time > 0) {
			
			gd_array_of_inserted_category_index = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(current_time)).get(ci))).array_of_inserted_category_index;
			
			si = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(current_time)).get(ci))).source_recovering_active_pattern_vector_index;
			ct = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(current_time)).get(ci))).viterbi_time;
			r = ((ListOfActivePatterns.PatternStateData)( ((ListOfActivePatterns)g_list_of_transitions.get(current_time)).get(ci))).new_time;

			// Scans a new-time state's path from its end: entries with node state 1 are prepended
			// to the current row, and any other entry starts the row below. Example: at ti 3, path
			// [A, c] with only A in state 1 sets row 2 to [c], then to [A, c].
			for (int wj=gd_array_of_inserted_category_index.length-1; wj>=0; wj--){
				
				// reduction state: only the associated category of the last inserted one is kept
				if (r == false){
					recovered_path[ti]=ArrayOfInt.concatenate(categories_definition.getAssociatedGlobalTreeIndex(gd_array_of_inserted_category_index[wj], (byte)3),recovered_path[ti]);
					break;
				}
				
				if (categories_definition.getNodeStateFromGlobalTreeIndex(gd_array_of_inserted_category_index[wj])==1){
					recovered_path[ti]=ArrayOfInt.concatenate(gd_array_of_inserted_category_index[wj],recovered_path[ti]);
				}
				else{
					ti--;
					recovered_path[ti]=ArrayOfInt.concatenate(gd_array_of_inserted_category_index[wj],null);
				}
			}
			
			// Moves to the source state; only new-time states lower the time, so reductions are
			// followed within the same list.
			ci = si;
			
			if (r == true) {					
				current_time--;		
			}
		}
		
		// Row 0 gets the root opening category in front.
		recovered_path[0]=ArrayOfInt.concatenate(root_node_opening_category_index,recovered_path[0]);
		// ************* 
			for (int k=0;k<recovered_path.length; k++) {
				debug_message =  new String ("VT " +k + "   rec = " +cd.toCategoriesString(recovered_path[k]));
				if (file_writer==null){
					System.out.println(debug_message);
				}
				else{
					file_writer.WritelnString(debug_message);
				}
			}
		// ************
		return (recovered_path);
	}	
	
	// **************************************
	// ViterbiPatternTable utilities functions
	// *************************************
	
	// ************************************************
	public void printSolution(int[][] detected_sequence){
			// Prints each row in the same format as recoverTheSolution's own output.
			for (int i=0; i<detected_sequence.length ; i++){
				System.out.println("VT " + i + "   rec = " + cd.toCategoriesString(detected_sequence[i]));
			}
		}
	
	// ************************************************
	public void printListOfAcitvePatterns(){
		
		ListOfActivePatterns.PatternStateData psd = null;
		String string_line = new String ();
		String patt_header = new String ("-------- Active patterns : Viterbi time = " +g_viterbi_time);
		// The header and lines go to file_writer_2 when it is set; each line is also printed to
		// standard output.
		if (file_writer_2!=null){
			file_writer_2.WritelnString(patt_header);
		}
		
		for (int i=0; i<g_list_of_active_patterns.size();i++){
			string_line = new String ();
			string_line+= i ;
			psd = (ListOfActivePatterns.PatternStateData)g_list_of_active_patterns.get(i);
			
			// Columns: index, pattern, score, pattern id, inserted path, reduction source index,
			// stored time, recovery source index, new_time, depth, then the two source patterns.
			string_line+= "\t" + psd.pattern_index ;
			string_line+= "\t" + psd.log_proba ;
			string_line+= "\t" + cd.toCategoriesString(viterbi_patterns[psd.pattern_index].pattern_id," ");
			string_line+= "\t" + cd.toCategoriesString(psd.array_of_inserted_category_index," ");
			string_line+= "\t" + psd.source_reduction_active_pattern_vector_index;
			string_line+= "\t" + psd.viterbi_time;
			string_line+= "\t" + psd.source_recovering_active_pattern_vector_index ;
			string_line+= "\t" + psd.new_time ;
			string_line+= "\t" + psd.tree_depth;
			
			// The two source-pattern columns are skipped at time 0, where the starting state's
			// source indices are -1.
			if (g_viterbi_time != 0) {
				// The reduction source is looked up at the state's own stored time.
				string_line+= "\t" + cd.toCategoriesString(viterbi_patterns[((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(psd.viterbi_time)).get(psd.source_reduction_active_pattern_vector_index)).pattern_index].pattern_id," ");
			}
			
			if (g_viterbi_time != 0) {
				// The recovery source is looked up one time earlier for new-time states and in the
				// current list otherwise.
				if (psd.new_time == true){
					string_line+= "\t" + cd.toCategoriesString(viterbi_patterns[((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time-1)).get(psd.source_recovering_active_pattern_vector_index)).pattern_index].pattern_id," ");
				}
				else{
					string_line+= "\t" + cd.toCategoriesString(viterbi_patterns[((ListOfActivePatterns.PatternStateData)((ListOfActivePatterns)g_list_of_transitions.get(g_viterbi_time)).get(psd.source_recovering_active_pattern_vector_index)).pattern_index].pattern_id," ");
				}
			}
			
			if (file_writer_2!=null){
				file_writer_2.WritelnString(string_line);
			}
			System.out.println(string_line);	
		}
	}
}
