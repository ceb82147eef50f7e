/*
 * Keeps one stored instance per distinct value, and returns the already stored equal entry instead
 * of the given one when there is one.
 */
package fr.lordania.tools;

import java.util.ArrayList;
import java.util.Collections;

public class UniqDictionaryImpl<U extends Comparable<U>> implements UniqDictionary<U> {

    ArrayList<U> sortedList = new ArrayList<U>();

    @Override
    public U uniq(U entry) {
    	int iEntry = Collections.binarySearch(sortedList, entry);
        if (iEntry < 0) { 
            // On a miss binarySearch returns -(insertion point)-1, so -3 becomes slot 2, which
            // keeps the list sorted.
            iEntry = -(iEntry+1);
            sortedList.add(iEntry, entry);
            return entry;
    	} else
    		return sortedList.get(iEntry);
    }

}
