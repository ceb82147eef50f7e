package lpl.tal.category;

import lpl.tal.patterns.PatternFeaturesObs;

import talvaLio.InformationAccords;

public class FeaturesObs {

  /**
   * Indexed like the feature list of FeaturesDefinition; a null entry means there is no
   * observation for that feature.
   */
  public FeatureObs[] array;


  public FeaturesObs(FeatureObs[] array) {
    this.array = array;
  }


  public FeaturesObs(int size) {
    this.array = new FeatureObs[size];
  }


  /**
   * copy(): Copy *this in a new FeaturesObs
   */
  public FeaturesObs copy() {

    // Deep copy: each FeatureObs is copied, so changes to the result leave this object untouched.
    // Expects array to be non-null.
    FeaturesObs newFeat;
    newFeat = new FeaturesObs(this.array.length);

    for (int i = 0; i < this.array.length; i++) {
      if (this.array[i] == null) {
        newFeat.array[i] = null;
      } else {
        newFeat.array[i] = this.array[i].copy();
      }
    }
    return newFeat;
  }


  public static Features getMaximalFeatures(FeaturesObs function_value) {

    byte[] max_feature_value;
    float max_feature_weight;

    max_feature_value = new byte[FeaturesDefinition.getNbrFeatures()];

    if (function_value == null || function_value.array == null) {
      for (int i = 0; i < max_feature_value.length; i++) {
        max_feature_value[i] = FeaturesDefinition.NO_FEATURE;
      }
      return new Features(max_feature_value);
    }

    // Iterates over the defined feature count, so array must be at least that long.
    for (int i = 0; i < max_feature_value.length; i++) {

      if (function_value.array[i] == null
          || function_value.array[i].probas == null) {
        max_feature_value[i] = FeaturesDefinition.NO_FEATURE;

      } else {
        // Picks the value with the highest probability, and ties keep the earlier value. If no
        // probability exceeds 0 the result is -1, the DEFAULT_FEATURE marker. Example: {0.2, 0.5,
        // 0.5} gives 1.
        max_feature_weight = 0.0f;
        max_feature_value[i] = -1;

        for (int j = 0; j < function_value.array[i].probas.length; j++) {
          if (function_value.array[i].probas[j] > max_feature_weight) {
            max_feature_weight = function_value.array[i].probas[j];
            max_feature_value[i] = (byte) j;
          }
        }
      }
    }
    return new Features(max_feature_value);
  }


  /**
   * Compute the resulting FeaturesObs depending on the InformationAccords
   * (synchronic information) and on the PatternFeaturesObs (diachronic information).
   * 
   * If there in no information to be taken into account, then it returns a copy of
   * the FeaturesObs function_value.
   */
  public static FeaturesObs computeFeaturesObs(PatternFeaturesObs pattern_features,
                  InformationAccords feature_accords,
                  FeaturesObs function_value) {

    FeaturesObs new_features_obs;
    FeatureObs pattern_feature;

    /*
     * ---------------------------------------------------------------------------
     * Preliminary conditions on the parameters
     * ---------------------------------------------------------------------------
     */

    if (function_value == null) {
      return null;
    }

    if (!InformationAccords.containsFeaturesInformation(feature_accords)
        || pattern_features == null) {
      // A copy rather than function_value itself, so the result can be changed independently in
      // every branch.
      return function_value.copy();
    }

    /*
     * ---------------------------------------------------------------------------
     * feature_accords contains information and pattern_features is not null
     * ---------------------------------------------------------------------------
     */

    new_features_obs = new FeaturesObs(FeaturesDefinition.getNbrFeatures());

    for (int i = 0; i < function_value.array.length; i++) {

      if (function_value.array[i] == null) {
        /*
         * Case where there in no information to be put in the ith position
         */
        new_features_obs.array[i] = null;

      } else if (!feature_accords.containsInformation(i)) {
        /*
         * Case where there in no synchronic information to be taken into account for
         * the ith position
         */
        new_features_obs.array[i] = function_value.array[i].copy();

      } else {
        /*
         * Case where there is synchronic information to be taken into account for the
         * ith parsed position
         */

        if (pattern_features.pattern_features_obs == null
            || pattern_features.pattern_features_obs[feature_accords.position_accords[i]] == null) {
          /*
           * Case where there in no diachronic information to be taken into account for
           * the ith position
           */
          new_features_obs.array[i] = function_value.array[i].copy();

        } else {
          // position_accords[i] selects which pattern observation supplies feature i; the feature
          // index i is then reused inside it.
          pattern_feature =
              pattern_features.pattern_features_obs[feature_accords.position_accords[i]].array[i];

          if (pattern_feature == null) {
            /*
             * Case where there in no diachronic information to be taken into account for
             * the ith position
             */
            new_features_obs.array[i] = function_value.array[i].copy();

          } else {
            /*
             * Case where there both diachronic and synchronic information to be taken
             * into account for the ith position
             */
            new_features_obs.array[i] =
                pattern_feature.agreementSolution(
                    feature_accords.proba_accords[i],
                    function_value.array[i]);
            
            // An ill-formed result is reported but still kept.
            if (new_features_obs.array[i].isIllFormed()) {
              System.out.println("ILL FORMED FeatureObs in computeFeatureObs");
            }

          }
        }
      }
    }
    return new_features_obs;
  }


  public static boolean containsFeaturesInformation(FeaturesObs f_obs) {
    if (f_obs == null) {
      return false;
    }

    if (f_obs.array == null) {
      return false;
    }

    for (int i = 0; i < f_obs.array.length; i++) {
      if (f_obs.array[i] != null) {
        return true;
      }
    }
    return false;
  }


  public static float[] correlation(FeaturesObs featObs1,
      FeaturesObs featObs2) {

    float[] corrFeat;

    if (!containsFeaturesInformation(featObs1)
        || !containsFeaturesInformation(featObs2)) {
      return null;
    }
    corrFeat = new float[featObs1.array.length];

    for (int i = 0; i < featObs1.array.length; i++) {

      // A feature missing on either side scores 0. The whole result is null when either side has
      // no observation at all.
      if ((featObs1.array[i] == null) || (featObs2.array[i] == null)) {
        corrFeat[i] = 0.0f;
      }
      else {
        corrFeat[i] =
            featObs1.array[i].normalizedScalarProduct(featObs2.array[i]);
      }
    }
    return corrFeat;
  }
}
