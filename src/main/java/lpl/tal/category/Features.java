/*
 * Holds one byte code per feature and compares two such vectors, either wholly through matches or
 * per feature through agreement, which maps a pair of codes to an AGREEMENT constant; copy gives
 * an independent vector.
 */
package lpl.tal.category;

public class Features {

    public static final byte UNDEFINED = -2;

    public static final byte UNSPECIFIED = -1;

    public static final byte AGREEMENT_OTHER = 0;

    public static final byte AGREEMENT_TRUE = 1;

    public static final byte AGREEMENT_FALSE = 2;

    /**
     * Array of values. One for each feature of the system.
     */
    public byte[] values;

    public Features(byte[] values) {
        this.values = values;
    }

    public byte getValue(int index) {
        return values[index];
    }

    /**
     * Two null arrays match, one null never does; otherwise the loop runs over this vector's
     * length, so extra entries in fts are ignored and a shorter fts throws an index exception.
     */
    public boolean matches(Features fts) {
        if (values == null) {
            if (fts.values == null) {
                return true;
            } else {
                return false;
            }
        } else if (fts.values == null) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != fts.values[i]) {
                return false;
            }
        }
        return true;
    }

    public byte agreement(int featureIndex, Features featuresToBeComparedTo) {
        // UNDEFINED on either side is checked before equality, while UNSPECIFIED compares like any
        // value: UNSPECIFIED against UNSPECIFIED gives AGREEMENT_TRUE, against 3 gives
        // AGREEMENT_FALSE.
        if (values[featureIndex] == UNDEFINED
                || featuresToBeComparedTo.values[featureIndex] == UNDEFINED) {
            // if one of the features is UNDEFINED, what you are saying
            // might very well apply to the object too
            return AGREEMENT_OTHER;
        } else if (values[featureIndex] != UNDEFINED
                && featuresToBeComparedTo.values[featureIndex] != UNDEFINED) {
            // if both features have a specified value
            if (values[featureIndex] == featuresToBeComparedTo.values[featureIndex]) {
                return AGREEMENT_TRUE;
            } 
            else {
                return AGREEMENT_FALSE;
            }
        }
        return AGREEMENT_OTHER;
    }

    public Features copy() {
        // A fresh array keeps later edits to the copy away from this vector.
        byte[] copy = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i];
        }
        return new Features(copy);
    }
}
