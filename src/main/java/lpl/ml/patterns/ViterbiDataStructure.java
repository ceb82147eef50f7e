package lpl.ml.patterns;

import talvaLio.InformationAccords;

/**
 * A ViterbiDataStructure objects store a possible path to be explored
 *
 *
 */
public class ViterbiDataStructure {


/* STATIC CONST ************************************************************/

  public static final float NULL_PROBABILITY = (float) 1.0;

  /**
   * This is -1, which is never a valid index into path, so it marks a structure with no
   * constituent under test.
   */
  public static final int NO_TARGET_PATTERN = -1;


/* DATA MEMBERS ************************************************************/

  /**
   * Possible path as defined by the sequence of concatenated patterns to match
   * during viterbi computation
   */
  public int[] path = null;

  /**
   * Probability associated to the current path (modified at each iteration of
   * the viterbi algorithm.
   * The logarithm of the probability is computed here.
   */
  public float log_probability = NULL_PROBABILITY;

  /**
   * Index of the constituent of the path tested by viterbi algorithm
   */
  public int target_pattern_index = NO_TARGET_PATTERN;



/* CONSTRUCTOR **************************************************************/

  /**
   * Class constuctor specifying the path , the probability and the
   * target_pattern_index
   * @param path the path (sequence of patterns) to be explored
   * @param log_probability the log probability associated to the current path
   * @param target_pattern_index index of the constituent of the path tested by viterbi algorithm
   */
  public ViterbiDataStructure(int[] path, float log_probability, int target_pattern_index) {
    // The array is stored by reference, so changes the caller makes to it show through.
    this.path = path;
    // The log of a probability is at most 0. The default of 1.0 is therefore never a real value
    // and marks an unset probability.
    this.log_probability = log_probability;
    this.target_pattern_index = target_pattern_index;
  }

  /**
   * Class constuctor
   */
  public ViterbiDataStructure() {
  }


/* Methods ******************************************************************/

  /**
   * Sets the information accords; does nothing in this class
   * @param inform_accords the information accords
   */
  public void setInformationAccords(InformationAccords[][] inform_accords) {

  }


}
