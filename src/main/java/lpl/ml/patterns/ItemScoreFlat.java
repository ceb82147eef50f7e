/*
 * Holds three per-item measures: two negated log probabilities and an entropy change.
 */
package lpl.ml.patterns;

public class ItemScoreFlat
{
	public float minus_logproba=0;
	
	public float minus_form_logproba=0;
	public float delta_entropy=0;
	
	public ItemScoreFlat(float _minus_logproba,float _minus_form_logproba,float _delta_entropy)
	{
		minus_logproba = _minus_logproba;
		minus_form_logproba = _minus_form_logproba;
		delta_entropy = _delta_entropy;
	}
}
