/*
 * Static helpers for WLFxb TCF data: an ordering for text spans, reading the numeric suffix of an
 * id, mapping output field names or a bracketed list of names to layer tag sets, converting
 * morphology features into ones owned by a stored layer, and rendering features as text.
 */
package fr.lordania.weblicht;

import eu.clarin.weblicht.wlfxb.tc.api.Feature;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyAnalysis;
import eu.clarin.weblicht.wlfxb.tc.api.TextSpan;
import eu.clarin.weblicht.wlfxb.tc.xb.FeatureStored;
import eu.clarin.weblicht.wlfxb.tc.xb.MorphologyLayerStored;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusLayerTag;
import eu.clarin.weblicht.wlfxb.tc.xb.TextSpanStored;
import eu.clarin.weblicht.wlfxb.tc.xb.TextSpanStoreds;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;

public class WebLichtTools {

    /**
     * Nulls sort first and identical or equal spans compare 0. Spans are then ordered by start
     * character, then end character, when both spans have them. Otherwise stored spans are ordered
     * by the numeric suffix of their start token id, then end token id, and anything still
     * undecided compares 0.
     */
    public static Comparator<TextSpan> TEXTSPAN_STARTEND_COMPARATOR = new Comparator<TextSpan>() {
	    
	    @Override
		public int compare(TextSpan o1, TextSpan o2) {
	        if (o1 == o2) {
	            return 0;
	        }
	        if (o1 == null) {
	            return -1;
	        }
	        if (o2 == null) {
	            return 1;
	        }
	        if (o1.equals(o2)) {
	            return 0;
	        }
	        int compare = 0;
	        Integer start1 = o1.getStartChar();
	        Integer start2 = o2.getStartChar();
	        if (start1 != null && start2 != null) {
	            compare = start1.compareTo(start2);
	            if (compare != 0) return compare;
	            Integer end1 = o1.getEndChar();
	            Integer end2 = o2.getEndChar();
	            if (end1 != null && end2 != null) {
	                return end1.compareTo(end2);
	            }
	        }
	        // Also reached when both start characters are present and equal but an end character
	        // is missing.
	        if (o1 instanceof TextSpanStored && o2 instanceof TextSpanStored) {
	            TextSpanStored tss1 = (TextSpanStored)o1;
	            TextSpanStored tss2 = (TextSpanStored)o2;
	            String stok1 = TextSpanStoreds.getStartToken(tss1);  
	            String stok2 = TextSpanStoreds.getStartToken(tss2);  
	            int starttok1 =  idIndex(stok1);
	            int starttok2 =  idIndex(stok2);
	            if (starttok1 >= 0 && starttok2 >= 0) {
	                compare = Integer.valueOf(starttok1).compareTo(starttok2);
	                if (compare != 0) return compare;
	                String etok1 = TextSpanStoreds.getEndToken(tss1);
	                String etok2 = TextSpanStoreds.getEndToken(tss2);
	                int endtok1 =  idIndex(etok1);
	                int endtok2 =  idIndex(etok2);
		            if (endtok1 >= 0 && endtok2 >= 0) {
		                return Integer.valueOf(endtok1).compareTo(endtok2);
		            }
	            }
	        }
	        return 0;
	    }
	};

	/**
	 * Returns the integer after the last underscore: "t_12" gives 12, while "t_x", "t12", null or
	 * "" give -1. A signed suffix such as "t_-3" parses to -3, which the comparator treats like a
	 * missing index.
	 */
	public static int idIndex(String id) {
		if (id == null || id.isEmpty()) {
			return -1;
		}
		int lastUnderscore = id.lastIndexOf('_');
		if (lastUnderscore >= 0) {
			try {
				return Integer.parseInt(id.substring(lastUnderscore+1));
			} catch (NumberFormatException e) {
				return -1;
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * TOKENS is always included. "lemma" adds LEMMAS, "pos" adds POSTAGS, and any of the four msi
	 * names adds MORPHOLOGY; other names are ignored.
	 */
	public static EnumSet<TextCorpusLayerTag> tokenFormatters2TextCorpusLayerTags(Collection<String> fields) {
		EnumSet<TextCorpusLayerTag> res = EnumSet.of(TextCorpusLayerTag.TOKENS);
		for (String field : fields) {
			if ("lemma".equals(field)) {
				res.add(TextCorpusLayerTag.LEMMAS);
			} else if ("pos".equals(field)) {
				res.add(TextCorpusLayerTag.POSTAGS);
			} else if ("msi".equals(field) || "best-msi".equals(field) || "msis".equals(field) || "weighted-msis".equals(field)) {
				res.add(TextCorpusLayerTag.MORPHOLOGY);
			}
		}
		return res;
	}
	
	/**
	 * A feature that is already stored is returned as is. A terminal feature is re-created by the
	 * layer from its name and value, and a non-terminal one is rebuilt after its subfeatures are
	 * converted recursively.
	 */
	protected static FeatureStored toFeatureStored(MorphologyLayerStored morphologyLayer, Feature feature) {
		if (feature instanceof FeatureStored) {
			return (FeatureStored)feature;
		} else if (feature.isTerminal()) {
			return (FeatureStored) morphologyLayer.createFeature(feature.getName(), feature.getValue());
		} else {
			Feature[] subFeatures = feature.getSubfeatures();
			Feature[] storedSubFeatures = toFeatureStored(morphologyLayer, subFeatures);
			return (FeatureStored) morphologyLayer.createFeature(feature.getName(), Arrays.asList(storedSubFeatures));
		}
	}
	/**
	 * A null array gives null; otherwise the result is a same-length array converted element by
	 * element.
	 */
	protected static Feature[] toFeatureStored(MorphologyLayerStored morphologyLayer, Feature[] features) {
		if (features == null) {
			return null;
		}
		Feature[] res = new Feature[features.length];
		for (int i = 0; i < features.length; i++) {
			res[i] = toFeatureStored(morphologyLayer, features[i]);
		}
		return res;
	}
	
	/**
	 * Joins features with ";" as name=value, nesting non-terminals: a terminal case=nom followed
	 * by agr with subfeature num=sg gives "case=nom;agr:subfeatures=[num=sg]". Null gives "".
	 */
	protected final static String showFeatures(Feature[] features) {
		StringBuffer sb = new StringBuffer();
		if (features != null) {
			boolean first = true;
			for (Feature f : features) {
				if (first) {
					first = false;
				} else {
					sb.append(";");
				}
				if (f.isTerminal()) {
					sb.append(f.getName()).append("=").append(f.getValue());
				} else {
					sb.append(f.getName()).append(":subfeatures=[").append(showFeatures(f.getSubfeatures())).append("]");
				}
			}
		}
		return sb.toString();
	}
	
	protected final static String showFeatures(MorphologyAnalysis ma) {
		StringBuffer sb = new StringBuffer("features:[");
		sb.append(showFeatures(ma.getFeatures()));
		sb.append("]");
		return sb.toString();
	}

    /**
     * Parses enum constant names, case-sensitive, separated by commas, with optional brackets and
     * spaces, into a set; an unknown name or an empty item makes the whole result null. "[LEMMAS,
     * POSTAGS]" gives {LEMMAS, POSTAGS}, and "[]" gives an empty set.
     */
    protected static EnumSet<TextCorpusLayerTag> fromStringTextCorpusLayerTagSet(String s) {
        EnumSet<TextCorpusLayerTag> res = EnumSet.noneOf(TextCorpusLayerTag.class);
        s = s.trim();
        int start = 0;
        while(start < s.length() && Character.isWhitespace(s.charAt(start))) {
            start++; 
        }
        if (start < s.length() && s.charAt(start) == '[') {
            start++;
        }
        while(start < s.length() && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        int nextComma = s.indexOf(',', start);
        // Each pass takes the item before the next comma, trims its trailing spaces and skips
        // spaces after the comma.
        while(nextComma > start) { 
            //start..(nextcomma-1)
            int end = nextComma-1;
            while (end > start && Character.isWhitespace(s.charAt(end))) {
                end--;
            }
            if (end > start) {
                try {
                    TextCorpusLayerTag tag = TextCorpusLayerTag.valueOf(s.substring(start, end+1));
                    res.add(tag);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                start = nextComma+1;
                while(start < s.length() && Character.isWhitespace(s.charAt(start))) {
                    start++;
                }
                if (start < s.length()) {
                    nextComma = s.indexOf(',', start);
                } else {
                    nextComma = -1;
                }
            } else {
                return null;
            }
        }
        // The final item has no trailing comma; a closing ']' and the spaces before it are
        // stripped first.
        if (start < s.length()) {
            int end = s.length() - 1;
            while (end > start && Character.isWhitespace(s.charAt(end))) {
                end--;
            }
            if (s.charAt(end) == ']') {
                end--;
                while (end > start && Character.isWhitespace(s.charAt(end))) {
                    end--;
                }
            }
            if (end > start) {
                try {
                    TextCorpusLayerTag tag = TextCorpusLayerTag.valueOf(s.substring(start, end+1));
                    res.add(tag);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return res;
    }
}
