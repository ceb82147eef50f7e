/*
 * Holds the configured token filters keyed by type name, each with a string rank, and turns them
 * into one filter pipe ordered by that rank. Known types take their rank and factory from the
 * PFilter enum. Other types get a rank built from the rank of the last inserted ranked filter,
 * which places them just after it when sorted. The tokenizer entry is kept apart: it yields no
 * pipe filter and is used instead by getTokenizer. The oral and lazy flags are read when the pipe
 * or the tokenizer is built.
 */
package fr.lordania.ui;

import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter;
import fr.lordania.token.TokensFiltersPipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessFiltersList extends LinkedHashMap<String,ProcessFiltersList.ProcessFilter> implements Map<String,ProcessFiltersList.ProcessFilter> {
    public static final Logger logger = LoggerFactory.getLogger(ProcessFiltersList.class);

    /**
     * Filter type
     */
    public enum PFilter {
        /**
         * Ranks are strings and are compared as text, so they sort correctly only while they keep
         * the same leading digits as these two-digit values.
         */
        TOKENIZER("tokenizer", "20"),
        MORPHOSYNTAXER("morphosyntaxer","50"),
        POSTAGGER("postagger","60"),
        CHUNKER("chunker","70"),
        PARSER("parser","80");

        public final String type;
        final String rank;

        PFilter(String type, String rank) {
            this.type = type;
            this.rank = rank;
        }

        public TokensFilter toTokensFilter(String name, boolean oral) {
            TokensFilter res = null;
            switch (this) {
                case MORPHOSYNTAXER:
                    res = UITools.createMorphosyntaxer(name, oral);
                    break;
                case POSTAGGER:
                    res = UITools.createPOSTagger(name, oral);
                    break;
                case CHUNKER:
                    res = UITools.createChunker(name, oral);
                    break;
                case PARSER:
                    res = UITools.createParser(name, oral);
                    break;
                // TOKENIZER falls here, so a tokenizer entry never becomes a filter in the pipe.
                default:
                    break;
            }
            return res;
        }
    }

    /**
     * Tokens filter descriptor
     */
    public static class ProcessFilter {
        public PFilter pFilter;
        public String filterClass;
        public String rank;
        public PUMapOptions options;

        public ProcessFilter(PFilter pFilter, String filterClass, String rank) {
            options = new PUMapOptions();
            this.pFilter = pFilter;
            this.filterClass = filterClass;
            this.rank = rank;
        }

        public TokensFilter toTokensFilter() {
            return toTokensFilter(false);
        }

        public TokensFilter toTokensFilter(boolean oral) {
            return pFilter != null ? pFilter.toTokensFilter(filterClass, oral) : null;
        }
    }

    public boolean oral = false;
    public boolean lazy = false;

    /**
     * Update or add filter, type should match a filter in PFilter
     * (otherwise a rank is derived from the last filter's rank).
     * @param type
     * @param filterClass
     * @return
     */
    public ProcessFilter setFilter(String type, String filterClass) {
        // The lookup uses the type exactly as given, while the enum match below uses its
        // upper-case form, so "POSTAGGER" and "postagger" become two entries that share the same
        // PFilter.
        ProcessFilter res = get(type);
        PFilter pFilter = null;
        try { pFilter = PFilter.valueOf(type.toUpperCase()); }
        catch (Exception e) {
            // An unmatched type is still stored, but with a null PFilter, so it later contributes
            // no filter to the pipe.
            logger.warn("Any PFilter defined for type '{}'", type.toUpperCase());
        }
        if (res == null) {
            String rank = pFilter != null ? pFilter.rank : null;
            if (rank == null) {
                String prefix = "0";
                ListIterator<ProcessFilter> itFilter = filtersReverseIterator();
                while (itFilter.hasNext()) {
                    ProcessFilter filter = itFilter.next();
                    if (filter.rank != null) {
                        prefix = filter.rank;
                        break;
                    }
                }
                // With tokenizer (rank 20) and postagger (rank 60) already set, a new unknown type
                // gets "60" plus "002", that is "60002", which sorts after "60" and before "70".
                rank = prefix + String.format("%03d",size());
                logger.info("No rank for the filter of type '{}', we use the rank of last element as prefix => rank={}",
                        type, rank);
            }
            res = new ProcessFilter(pFilter, filterClass, rank);

            put(type, res);
        } else {
            // An existing entry keeps its rank and PFilter; only its class name changes.
            res.filterClass = filterClass;
        }
        return res;
    }

    /**
     * Build a TokensFilter pipe with its subcomponent(s), sorted by rank
     * @return
     */
    public TokensFilter toTokensFilter() {
        logger.info("Build TokensFilter's pipe ...");

        TokensFiltersPipe pipefilter = new TokensFiltersPipe();
        ArrayList<ProcessFilter> filters = new ArrayList<>(this.values());
        // The values are copied before sorting, so the map's insertion order is left untouched.
        Collections.sort(filters, PF_RANKCOMPARATOR);
        for (ProcessFilter filter: filters) {
            TokensFilter tokensFilter = filter.toTokensFilter(oral);
            // Entries whose PFilter is null or TOKENIZER yield null and are logged and skipped.
            if (tokensFilter != null) {
                logger.info("[{},{}] Add TokensFilter's to the pipe", filter.rank, filter.filterClass);
                pipefilter.add(tokensFilter);
            } else {
                logger.info("[{},{}] NO TokensFilter for the pipe", filter.rank, filter.filterClass);
            }
        }
        // Lazy mode is set before init so that init runs with the chosen mode.
        pipefilter.setLazy(this.lazy);
        pipefilter.init();
        return pipefilter;
    }

    /**
     * Return Tokenizer
     * @return
     */
    public Tokenizer getTokenizer() {
        // Only an entry stored under the lower-case key "tokenizer" is found here; without one the
        // default is "lpl", or "lpl-oral" in oral mode.
        ProcessFilter tokPF = get(PFilter.TOKENIZER.type);
        String name = tokPF == null ? null : tokPF.filterClass;
        return name != null ? UITools.createTokenizer(name, oral) : UITools.createTokenizer(oral ? "lpl-oral" : "lpl");
    }

    /**
     * Iterator on process filters, in insertion order
     */
    public ListIterator<ProcessFilter> filtersIterator() {
        ArrayList<ProcessFilter> filters = new ArrayList<ProcessFilter>(this.values());
        return filters.listIterator();
    }

    /**
     * Return ListIterator<ProcessFilter> in reverse order of regular Iterator<ProcessFilter>
     * @return
     */
    public ListIterator<ProcessFilter> filtersReverseIterator() {
        // Iterates a reversed copy of the values, so changes made through this iterator do not
        // reach the map.
        ArrayList<ProcessFilter> filters = new ArrayList<ProcessFilter>(this.values());
        Collections.reverse(filters);
        return filters.listIterator();
    }

    /**
     * ProcessFilter comparator according to their rank (null filter or rank counts as "")
     */
    public static final Comparator<ProcessFilter> PF_RANKCOMPARATOR = new Comparator<ProcessFilter>() {
        @Override
        public int compare(ProcessFilter o1, ProcessFilter o2) {
            // Missing filters or ranks count as the empty string and so sort first; ranks compare
            // as text, so "100" sorts before "20".
            String r1 = (o1 == null || o1.rank==null) ? "" : o1.rank;
            String r2 = (o2 == null || o2.rank==null) ? "" : o2.rank;
            return r1.compareTo(r2);
        }
    };
}
