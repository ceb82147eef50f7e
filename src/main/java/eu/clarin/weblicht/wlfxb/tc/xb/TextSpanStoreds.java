package eu.clarin.weblicht.wlfxb.tc.xb;

/**
 * Static accessors for the token identifiers of a TextSpanStored; a null argument throws
 * NullPointerException.
 */
public class TextSpanStoreds {

    /**
     * Get the start token identifier.
     *
     * @return the start token identifier.
     */
    public static String getStartToken(TextSpanStored tss) {
        return tss.startToken;
    }

    /**
     * Get the end token identifier.
     *
     * @return the end token identifier.
     */
    public static String getEndToken(TextSpanStored tss) {
        return tss.endToken;
    }

}
