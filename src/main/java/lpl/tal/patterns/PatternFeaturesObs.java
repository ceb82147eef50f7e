/*
 * Keeps one FeaturesObs per position of a pattern whose length comes from
 * PatronViterbi.getLongueur(), with the last slot holding the newest observation. The chaining
 * constructor shifts an earlier instance's slots one step left and fills the last slot from the
 * new inputs. leftAgreement then lets a right-hand observation rewrite the slots named by an
 * InformationAccords, and computePredictedFeaturesObs reads those same slots to predict features.
 */
package lpl.tal.patterns;

import lpl.tal.category.FeatureObs;
import lpl.tal.category.FeaturesDefinition;
import lpl.tal.category.FeaturesObs;

import talvaLio.InformationAccords;
import talvaLio.PatronViterbi;

public class PatternFeaturesObs  {

	/**
	 * Indexed by pattern position; a slot is null when nothing is known for that position.
	 */
	public FeaturesObs[] pattern_features_obs;

	public PatternFeaturesObs(PatronViterbi v) {
		pattern_features_obs= new FeaturesObs[v.getLongueur()];
	}

	/**
	 * Builds the array for v, sets the last slot from the three new inputs, then copies the
	 * earlier instance right-aligned into the slots before it: with a new length 3 and an old
	 * length 4, slot 1 gets old slot 3 and slot 0 gets old slot 2, while an old length 2 fills
	 * slots 1 and 0 from old slots 1 and 0.
	 */
	public PatternFeaturesObs(PatternFeaturesObs new_local_features_obs,
							  InformationAccords new_information_accords,
							  FeaturesObs new_features_obs,
						      PatronViterbi v) {

		this(v);

		pattern_features_obs[pattern_features_obs.length-1]=FeaturesObs.computeFeaturesObs(new_local_features_obs,
																						   new_information_accords,
																						   new_features_obs);
		if (new_local_features_obs==null) {
			for (int i=pattern_features_obs.length-2;i>=0;i--) {
				pattern_features_obs[i]=null;
			}
		}
		else {
			// j walks the earlier array backwards; once it drops below zero the remaining front
			// slots keep the null they got from this(v).
			int j=new_local_features_obs.pattern_features_obs.length-1;

			for (int i=pattern_features_obs.length-2;i>=0;i--) {
				if (j>=0) {
					pattern_features_obs[i]=new_local_features_obs.pattern_features_obs[j];
				}
				j--;
			}
		}
	}



	/**
	 * Does nothing unless the right observation, the accords and this pattern all carry
	 * information. For each feature k, position_accords[k] names the pattern slot whose feature k
	 * must agree with the right term; that left value is replaced by its agreementSolution with
	 * proba_accords[k]. Features with no data on either side or a negative position are skipped.
	 */
	public void leftAgreement(InformationAccords information_accords,
		    				  FeaturesObs right_features_obs) {

		if (FeaturesObs.containsFeaturesInformation(right_features_obs)==false) {
			return;
		}
		if (InformationAccords.containsFeaturesInformation(information_accords)==false) {
			return;
		}
		if (containsFeaturesInformation()==false) {
			return;
		}

		for (int k=0;k<right_features_obs.array.length;k++) {
			if (right_features_obs.array[k]==null) {
				continue;
			}
			if (right_features_obs.array[k].probas==null) {
				continue;
			}

			if (pattern_features_obs==null) {
				continue;
			}
			if (information_accords.position_accords[k]<0) {
				continue;
			}

			if (pattern_features_obs[information_accords.position_accords[k]]==null) {
				continue;
			}

			if (pattern_features_obs[information_accords.position_accords[k]].array[k]==null) {
				continue;
			}

			// Ill-formed terms are only reported on standard output; the agreement is still
			// computed and stored.
			if (pattern_features_obs[information_accords.position_accords[k]].array[k].isIllFormed()) {
				System.out.println("ILL FORMED FeatureObs in leftAgreement : LEFT TERM");
			}
			if (right_features_obs.array[k].isIllFormed()) {
				System.out.println("ILL FORMED FeatureObs in leftAgreement : RIGHT TERM");
			}

			pattern_features_obs[information_accords.position_accords[k]].array[k]=
			pattern_features_obs[information_accords.position_accords[k]].array[k].agreementSolution(
				information_accords.proba_accords[k],right_features_obs.array[k]);

			if (pattern_features_obs[information_accords.position_accords[k]].array[k].isIllFormed()) {
				System.out.println("ILL FORMED FeatureObs in leftAgreement");
			}
		}
	}

	/**
	 * The slot filled from the newest observation by the chaining constructor.
	 */
	public FeaturesObs getFeaturesObsLastCategory() {
		return (pattern_features_obs[pattern_features_obs.length-1]);
	}

	/**
	 * False when every slot is null, and also for a zero-length pattern.
	 */
	public boolean containsFeaturesInformation() {
		for (int i=0;i<pattern_features_obs.length;i++) {
			if (pattern_features_obs[i]!=null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when there is no pattern or the accords carry no information. Otherwise feature
	 * i is predicted from the slot at position_accords[i] with proba_accords[i], and stays null
	 * when the accords hold nothing for i or that slot or feature is missing.
	 */
	public static FeaturesObs computePredictedFeaturesObs(PatternFeaturesObs local_features_obs,
														  InformationAccords accords) {

		if ((local_features_obs!=null)&&
			(InformationAccords.containsFeaturesInformation(accords)==false)) {
			return null;
		}

		if (local_features_obs==null) {
			return null;
		}

		FeaturesObs features_obs=new FeaturesObs(FeaturesDefinition.getNbrFeatures());

		// The loop follows the accords' length, so the accords must not have more entries than
		// FeaturesDefinition.getNbrFeatures().
		for (int i=0;i<accords.position_accords.length;i++) {
			if (accords.containsInformation(i)==false) {
				features_obs.array[i]=null;
				continue;
			}
			if (local_features_obs.pattern_features_obs==null) {
				features_obs.array[i]=null;
			}
			else {
				if (local_features_obs.pattern_features_obs[accords.position_accords[i]]==null) {
					features_obs.array[i]=null;
				}
				else {
					FeatureObs feature_obs=local_features_obs.pattern_features_obs[accords.position_accords[i]].array[i];
					if (feature_obs==null) {
						features_obs.array[i]=null;
					}
					else {
						features_obs.array[i]=feature_obs.computePredictedFeatureObs(accords.proba_accords[i]);
					}
				}
			}
		}

		return features_obs;
	}
}
