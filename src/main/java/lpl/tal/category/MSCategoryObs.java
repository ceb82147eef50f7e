/*
 * Holds a category index, a probability weight in proba and observed feature probabilities in
 * features_obs. The String constructor builds features_obs through
 * FeaturesDefinition.computeFeaturesObs. merge folds another observation into this one slot by
 * slot: a slot that is null here takes the other's slot object, and a slot present on both sides
 * becomes a weighted mean.
 */
package lpl.tal.category;

	public class MSCategoryObs extends Category {
	
	//// attributs
	
		public FeaturesObs features_obs;
		public float proba;
	
	//////
	// constructeurs	
	
		public MSCategoryObs(int index, String features) {
			super(index);
			features_obs = FeaturesDefinition.computeFeaturesObs(features);
			}
			
		public MSCategoryObs(int index, float prob, FeaturesObs features_obs) {
			super(index);
			proba = prob;
			setFeaturesObs(features_obs);
			}
			
	//////
	// methodes pour fusionner (merge) l'observations a une autre MSCategory avec poids
		public void merge(MSCategoryObs cat_obs, float w1, float w2) {
			if (cat_obs.features_obs != null) {
				for (int i = 0; i < this.features_obs.array.length; i++) {
					// This branch stores the other observation's slot object itself, so the two
					// observations then share it.
					if (this.features_obs.array[i] == null) {
						this.features_obs.array[i] = cat_obs.features_obs.array[i];
						} 
					else {
						if (cat_obs.features_obs.array[i] != null){
							for(int j = 0; j<this.features_obs.array[i].probas.length;j++) {
								// Weighted mean of the two values: with w1=2, w2=1, this=0.4 and
								// other=0.7, the result is (0.8+0.7)/3 = 0.5.
								this.features_obs.array[i].probas[j]= w1*this.features_obs.array[i].probas[j]+w2*cat_obs.features_obs.array[i].probas[j];
								this.features_obs.array[i].probas[j]/=(w1+w2);
								}
							}
						}

					}
				} 
			}
	
	public void setFeaturesObs(FeaturesObs features_obs) {
		this.features_obs = features_obs;
		}
		
	public FeaturesObs getFeaturesObs() {
		return features_obs;
		}
		
	public float getProba() {
		return proba;
		}
	}
