/*
 * Holds one item's scores: maximum log probability, surprisal values, ambiguity and its variation,
 * and revision measures.
 */
package lpl.ml.patterns;

public class ItemScore
{
	public float logprobamax=0;
	public float max_surprisal=0;
	public float revision_distance=0;
	public float revision_score=0;
	public float ambiguity_variation=0;
	public float ambiguity=0;
	public float surprisal=0;
	
	/**
	 * The argument order differs from the field order, and revision_score is not set, so it stays
	 * 0.
	 */
	public ItemScore(float _logprobamax,float _max_surprisal,float _surprisal,float _ambiguity,float _ambiguity_variation,int _revision_distance)
	{
		logprobamax = _logprobamax;
		max_surprisal = _max_surprisal;
		revision_distance = _revision_distance;
		surprisal = _surprisal;
		ambiguity = _ambiguity;
		ambiguity_variation = _ambiguity_variation;
	}
}
