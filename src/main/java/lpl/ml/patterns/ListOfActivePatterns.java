/*
 * A raw Vector of PatternStateData, the candidate states of one decoding step, with pruning and
 * best-state tracking. activatePatternState adds a state, optionally rejecting it when it falls
 * below a threshold taken from the previous step's maximum, and records the running maximum.
 * computeLogProbaMaxAndThreshold rescans the states, picks the best one, and rolls the current
 * maximum into the previous_max fields for the next step. When no state matches,
 * computeSmallestTreeDepthSolution picks the best state among the shallowest trees.
 */
package lpl.ml.patterns;

import java.util.Vector;

public class ListOfActivePatterns extends Vector
{
	public static final float NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA = 1; // 0 is a valid log proba, so 1 marks an unset maximum

	public static final int NO_VALUE_FOR_CURRENT_MAX_TREE_DEPTH = -1;
	
	/**
	 * The previous_max values come from the step before; they are set by the constructor and by
	 * computeLogProbaMaxAndThreshold.
	 */
	public float previous_max_log_proba = 0;
	
	public float previous_max_mean_log_proba = 0;
	public int previous_max_tree_depth = 0;
	
	public float current_max_log_proba = 0;
		
	public float current_max_mean_log_proba = 0;
	public int current_max_tree_depth = 0;
	
	public int current_max_vector_index = 0;
	
	/**
	 * Recomputed here, but the pruning in activatePatternState compares against
	 * computeThresholdLogProba instead.
	 */
	public float threshold_log_proba = 0;
	
	public float delta_log_proba=(float) 2.;
	
	public float log_proba_gap=(float) 2.;
	
	/**
	 * Added to the pruning threshold; it starts at 0 and is only set from outside this class.
	 */
	public float log_proba_category;
	
	public ListOfActivePatterns(float _previous_max_log_proba,float _log_proba_gap,float _previous_max_mean_log_proba,int _previous_max_tree_depth)
	{
		previous_max_log_proba = _previous_max_log_proba;
		previous_max_mean_log_proba = _previous_max_mean_log_proba;
		previous_max_tree_depth = _previous_max_tree_depth;
		
		log_proba_gap = _log_proba_gap;
		// With a previous maximum of -10 and the default delta of 2, this gives -12.
		threshold_log_proba = previous_max_log_proba - delta_log_proba;
		
		current_max_log_proba = NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA;
		
		System.out.println("C X = "+current_max_mean_log_proba+"\t"+current_max_tree_depth+"\t"+current_max_log_proba);		
	}
	
	public boolean activatePatternState(boolean use_threshold,int _pattern_index,int _viterbi_time,float _log_proba,int[] _array_of_inserted_category_index,int _source_reduction_active_pattern_vector_index,int _source_recovering_active_pattern_vector_index,boolean _new_time,int _tree_depth)
	{
		if (use_threshold)
		{
			// Example: previous maximum -10, gap 2 and category term -1 give a threshold of -13,
			// so a state at -14 is rejected and not stored.
			if (_log_proba < computeThresholdLogProba(_tree_depth)) 
			{
				return false;
			}
		}
			
			add(new PatternStateData(_pattern_index,_viterbi_time,_log_proba,_array_of_inserted_category_index,_source_reduction_active_pattern_vector_index,_source_recovering_active_pattern_vector_index,_new_time,_tree_depth));
			
			if ((current_max_log_proba == NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA) || (_log_proba > current_max_log_proba))
			{
				current_max_log_proba = _log_proba; current_max_vector_index = size()-1;
				
				// A tree depth of 0 gives an infinite or NaN mean, not an exception.
				current_max_mean_log_proba = _log_proba/_tree_depth;
				current_max_tree_depth = _tree_depth;
			}

			return true; 
		
	}
	
	/**
	 * Adds the state unconditionally and leaves the running maximum untouched.
	 */
	public boolean activatePatternState(int _pattern_index,int _viterbi_time,float _log_proba,int[] _array_of_inserted_category_index,int _source_reduction_active_pattern_vector_index,int _source_recovering_active_pattern_vector_index,boolean _new_time,int tree_depth)
	{
			add(new PatternStateData(_pattern_index,_viterbi_time,_log_proba,_array_of_inserted_category_index,_source_reduction_active_pattern_vector_index,_source_recovering_active_pattern_vector_index,_new_time,tree_depth));

			return true; 
	}
	
	/**
	 * The result does not depend on tree_depth.
	 */
	private float computeThresholdLogProba(float tree_depth)
	{
		return previous_max_log_proba - log_proba_gap + log_proba_category;
	}
	
	/**
	 * With before_index -1 every state competes; otherwise only states whose first inserted
	 * category equals before_index compete. Ties keep the earliest state. Each state's category
	 * array must be non-empty, as element 0 is read for every state.
	 */
	public int computeLogProbaMaxAndThreshold(int time,int before_index)
	{
		current_max_log_proba = NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA;
		float logproba=0;
		int match_before_index = -1;
		
		int max_list_of_active_pattern_index=-1;
		for (int i=0;i<size();i++)
		{
			logproba = ((PatternStateData) get(i)).log_proba;
			
			match_before_index = ((PatternStateData) get(i)).array_of_inserted_category_index[0];
			
			if (((current_max_log_proba == NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA) || (logproba > current_max_log_proba)) && ((before_index == -1) || (match_before_index == before_index)))
			{
					current_max_log_proba = logproba;
					current_max_vector_index = i;
					
					current_max_tree_depth = ((PatternStateData) get(i)).tree_depth;
					current_max_mean_log_proba = logproba/current_max_tree_depth;
				
			}
		}
		
		threshold_log_proba = current_max_log_proba - delta_log_proba;	
		
		// These are overwritten even when nothing matched, in which case previous_max_log_proba
		// holds the marker 1.
		previous_max_log_proba = current_max_log_proba;
		
		previous_max_mean_log_proba = current_max_mean_log_proba;
		previous_max_tree_depth = current_max_tree_depth;
		
		if (current_max_log_proba == NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA)
		{
			// no matching state: fall back to the shallowest tree
			return computeSmallestTreeDepthSolution(time);
		}
		else
			System.out.println("MA X = "+current_max_mean_log_proba+"\t"+current_max_tree_depth+"\t"+current_max_log_proba);	
		
		
		
		return current_max_vector_index;
	}
	
	/**
	 * Picks the smallest tree depth and, at that depth, the highest log probability. Example:
	 * states (depth 3, -5), (depth 2, -9), (depth 2, -7) select index 2. On an empty list it
	 * returns whatever current_max_vector_index already held.
	 */
	public int computeSmallestTreeDepthSolution(int time)
	{
		current_max_log_proba = NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA;
		float logproba=0;
		
		current_max_tree_depth = NO_VALUE_FOR_CURRENT_MAX_TREE_DEPTH;
		int tree_depth=-1;
		
		int max_list_of_active_pattern_index=0;
		
		for (int i=0;i<size();i++)
		{
			logproba = ((PatternStateData) get(i)).log_proba;
			tree_depth = ((PatternStateData) get(i)).tree_depth;
			
			
			// A strictly smaller depth restarts the search, so maxima found at deeper trees are
			// discarded.
			if ((current_max_tree_depth == NO_VALUE_FOR_CURRENT_MAX_TREE_DEPTH) || (tree_depth < current_max_tree_depth)) // initialisation
			{
				current_max_log_proba = NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA; // reset the maximum for the new smallest depth
				current_max_tree_depth = tree_depth;
			}
			if ((tree_depth == current_max_tree_depth) && ((current_max_log_proba == NO_VALUE_FOR_CURRENT_MAX_LOG_PROBA) || (logproba > current_max_log_proba)))
			{
				current_max_log_proba = logproba;
				current_max_vector_index = i;
			}
		}
		
		System.out.println("MA Y = \t"+current_max_tree_depth+"\t"+current_max_log_proba);	
		
		return current_max_vector_index;
	}
	
	/**
	 * An inner class, so each instance keeps a reference to the list that created it. Element 0 of
	 * array_of_inserted_category_index is what before_index is matched against, and tree_depth
	 * drives both the mean and the shallow-tree fallback.
	 */
	public class PatternStateData
	{
		public int pattern_index;
		public int viterbi_time;
		public float log_proba;
		public int[] array_of_inserted_category_index;
		public int source_reduction_active_pattern_vector_index;
		public int source_recovering_active_pattern_vector_index; 
		
		public boolean new_time;
		
		public int tree_depth;
		
		public PatternStateData(int _pattern_index,int _viterbi_time,float _log_proba,int[] _array_of_inserted_category_index,int _source_reduction_active_pattern_vector_index,int _source_recovering_active_pattern_vector_index,boolean _new_time,int _tree_depth)
		{
			pattern_index = _pattern_index;
			viterbi_time = _viterbi_time;
			log_proba = _log_proba;
			array_of_inserted_category_index = _array_of_inserted_category_index;
			source_reduction_active_pattern_vector_index = _source_reduction_active_pattern_vector_index;
			source_recovering_active_pattern_vector_index = _source_recovering_active_pattern_vector_index;
			new_time = _new_time;
			tree_depth = _tree_depth;
		}
	}
}
