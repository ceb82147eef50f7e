/*
 * A raw Vector of elements that pair a pattern index with the cumulative log probability reached
 * up to that element.
 */
package lpl.ml.patterns;

import java.util.Vector;

public class IterativeReductionSolution extends Vector
{
	
	/**
	 * Note the argument order: log probability first, then pattern index.
	 */
	public void add(float _cumulative_logproba,int _pattern_id)
	{
		add(new IterativeReductionSolutionElement(_cumulative_logproba,_pattern_id));
	}
	
	public int getPatternIndex(int i)
	{
		// Every element must have been added through add(float,int), or this cast throws
		// ClassCastException.
		return ((IterativeReductionSolutionElement) get(i)).pattern_index;
	}
	
	public float getCumulativeLogproba(int i)
	{
		return ((IterativeReductionSolutionElement) get(i)).cumulative_logproba;
	}
	

	
	public class IterativeReductionSolutionElement // probas should be in log space of course...
	{
		public int pattern_index;
		public float cumulative_logproba;

		public IterativeReductionSolutionElement(float _cumulative_logproba,int _pattern_index)
		{
			pattern_index = _pattern_index;
			cumulative_logproba = _cumulative_logproba;
		}
	}
}
