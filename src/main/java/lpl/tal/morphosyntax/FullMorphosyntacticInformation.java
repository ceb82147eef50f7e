/*
 * Pairs a MorphosyntacticPropositionList with a projected observation that the merge and count
 * methods cast to MSObservation. Merging combines the two parts separately and wraps the results
 * in a new object.
 */
package lpl.tal.morphosyntax;

import java.util.Vector;

import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSObservation;

public class FullMorphosyntacticInformation
{
	/**
	 * Read as an MSObservation by getNumberOfOccurrences and mergeObservation, so another type
	 * there makes them throw ClassCastException.
	 */
	public Object projected_information = null;
	public MorphosyntacticPropositionList  propositions = null;

	public FullMorphosyntacticInformation()
	{
		propositions = new MorphosyntacticPropositionList();
	}
	public FullMorphosyntacticInformation(MorphosyntacticPropositionList prop, Object inf)
	{
		propositions = prop;
		projected_information = inf;
	}
	public void setProjectedInformation(Object inf) {
		projected_information = inf;
	}
	public Object getProjectedInformation() {
		return projected_information;
	}
	/**
	 * Splits each element into its two parts, keeping their order, and merges proposition lists
	 * and MSObservations with their own static mergers; every element must be a
	 * FullMorphosyntacticInformation.
	 */
	static public FullMorphosyntacticInformation mergeObservations(Vector full_information)
	{
		FullMorphosyntacticInformation result  = new FullMorphosyntacticInformation();
		Vector propositions = new Vector();
		Vector projections = new Vector();
		
		for (int i=0; i< full_information.size(); ++i) {
			propositions.add(((FullMorphosyntacticInformation)(full_information.get(i))).propositions);
			projections.add(((FullMorphosyntacticInformation)(full_information.get(i))).projected_information);
		}
		
		result.propositions = MorphosyntacticPropositionList.mergeObservations(propositions);
		result.projected_information = MSObservation.mergeObservations(projections);
		
		return result;
	}
	
	/**
	 * The weight is only applied to the MSObservation merge; the proposition lists merge without
	 * it, and the result is a new wrapper.
	 */
	public FullMorphosyntacticInformation mergeObservation(FullMorphosyntacticInformation observation, int number_of_occurrences_obs)
	{
		return new FullMorphosyntacticInformation(propositions.mergeObservation(observation.propositions),
			((MSObservation)projected_information).mergeObservation((MSObservation)observation.getProjectedInformation(), 
					number_of_occurrences_obs));
	}
	
	public int getNumberOfOccurrences() {
		return ((MSObservation)projected_information).number_of_occurrences;
	}
	
	public void setPropositions(MorphosyntacticPropositionList prop){
		propositions = prop;
	}
	
	public String computeOptimalProposition(CategoriesDefinition cd, int format) {
		return cd.computeOptimalProposition(format, propositions);
	}
}
