package lpl.tal.category;

import java.util.Arrays;

/**
 * Probability vector over the values of one feature; most methods expect it to sum to 1 and any
 * other vector to have the same length.
 */
public class FeatureObs {

    public float[] probas;

    /**
     * Keeps the given array itself, so later writes to it show through here.
     */
    public FeatureObs(float[] probas) {
        this.probas = probas;
    }

    public FeatureObs(int size) {
        probas = new float[size];
    }

    /**
     * Copies the array, so the result can be changed without touching this one.
     */
    public FeatureObs copy() {
        return new FeatureObs(Arrays.copyOf(probas, probas.length));
    }

    /**
     * Given an agreement value, computes the FeatureObs a category should have
     * after interaction. The agreement weight stays on the same coordinate, the
     * rest is spread evenly over the other coordinates.
     */
    public FeatureObs computePredictedFeatureObs(float agreement) {
        FeatureObs predicted = new FeatureObs(probas.length);
        for (int i = 0; i < probas.length; i++) {
            // Predicted obs corresponds to new conditionned probability.
            // If category agreement is 1.0, new vector is exactly the same.
            // If category agreement is specified, with next loop, we end up with
            // coordinates = agreement-parameter*originalCoordinate, and if this has
            // to sum to 1, normalization reaches values given to category
            for (int j = 0; j < probas.length; j++) {
                // agreement mainly occurs on the property conditionned on which
                // interaction was elicited, all other properties are less
                // likely to be in common ground...
                if (i != j) {
                    // Each source coordinate keeps agreement on itself and sends
                    // (1-agreement)/(n-1) to every other one, so the total sum is kept. With
                    // {1,0,0} and agreement 0.8 this gives {0.8,0.1,0.1}.
                    predicted.probas[i] += (1 - agreement) / (probas.length - 1f) * probas[j];
                } else {
                    predicted.probas[i] += agreement * probas[j];
                }
            }
        }
        return predicted;
    }

    public FeatureObs agreementSolution(float agreement, FeatureObs obs) {
        // Below 0.8 no conditioning is applied and obs comes back as a copy.
        if (agreement < 0.8) {
            return obs.copy();
        }
        // Ill-formed inputs are only logged; the computation goes on.
        if (obs.isIllFormed()) {
            System.out.println("ILL FORMED FeatureObs in agreementSolution : OBS TERM");
        }
        if (isIllFormed()) {
            System.out.println("ILL FORMED FeatureObs in agreementSolution : CONDITIONNED TERM");
        }
        FeatureObs predicted = new FeatureObs(probas.length);
        for (int i = 0; i < probas.length; i++) {
            // Predicted obs corresponds to new conditionned probability.
            // If category agreement is 1.0, new vector is exactly the same.
            // If category agreement is specified, with next loop, we end up with
            // coordinates = agreement-parameter*originalCoordinate, and if this has
            // to sum to 1, normalization reaches values given to category
            for (int j = 0; j < probas.length; j++) {
                // agreement mainly occurs on the property conditionned on which
                // interaction was elicited, all other properties are less
                // likely to be in common ground...
                if (i != j) {
                    predicted.probas[i] += (1 - agreement) / ((float) probas.length - 1f) * probas[j];
                } else {
                    predicted.probas[i] += agreement * probas[j];
                }
            }
        }
        float denom = 0;
        for (int i = 0; i < probas.length; i++) {
            // Elementwise product with obs, then normalized. {0.8,0.1,0.1} times {0.5,0.5,0} gives
            // {0.4,0.05,0}, sum 0.45, result about {0.889,0.111,0}.
            predicted.probas[i] = predicted.probas[i] * obs.probas[i];
            denom += predicted.probas[i];
        }
        // No overlap at all: obs is taken as is rather than dividing by zero.
        if (denom == 0) {
            String str = new String("WARNING : DESAGREEMENT = ");
            for (int i = 0; i < probas.length; i++) {
                predicted.probas[i] = obs.probas[i];
                str += probas[i] + "\t" + obs.probas[i] + "\t";
            }
        } else {
            for (int i = 0; i < probas.length; i++) {
                predicted.probas[i] = predicted.probas[i] / denom;
            }
        }
        return predicted;
    }

    public float probaAgreement(float agreement, FeatureObs obs) {
        if (agreement < 0.8) {
            return 1f;
        }
        if (obs.isIllFormed()) {
            System.out.println("ILL FORMED FeatureObs in probaAgreement : OBS TERM");
        }
        if (isIllFormed()) {
            System.out.println("ILL FORMED FeatureObs in probaAgreement : CONDITIONNED TERM");
        }
        float prod = 0;
        for (int i = 0; i < probas.length; i++) {
            prod += probas[i] * obs.probas[i];
        }
        // Overlap below 1/(n+1), 0.25 for three values, counts as disagreement.
        if (prod < (1 / ((float) probas.length + 1))) {
            // The clamp keeps the returned probability at least 1e-6, never zero.
            if (1 - agreement < 0.000001) {
                agreement = 0.999999f;
            }
            return (1 - agreement);
        }
        return 1f;
    }

    public boolean isIllFormed() {
        float s = 0;
        for (int i = 0; i < probas.length; i++) {
            if ((probas[i] < 0) || (probas[i] > 1)) {
                return true;
            }
            s += probas[i];
        }
        // The tolerance absorbs float rounding; a sum above 1 passes unless a single value exceeds
        // 1.
        if (s < 0.999) {
            System.out.println("Normalization = " + s);
            return true;
        }
        return false;
    }

    public float normalizedScalarProduct(FeatureObs other) {
        float prod = 0;
        float norm1 = 0;
        float norm2 = 0;
        for (int i = 0; i < probas.length; i++) {
            prod += probas[i] * other.probas[i];
            norm1 += probas[i] * probas[i];
            norm2 += other.probas[i] * other.probas[i];
        }
        // Cosine similarity; an all-zero vector gives NaN.
        return prod / ((float) Math.sqrt(norm1) * (float) Math.sqrt(norm2));
    }
}
