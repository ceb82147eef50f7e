/*
 * Index-based sorting and searching helpers: most sorts leave the data alone and return an int
 * array where position k holds the index of the element that belongs at rank k. The numeric sorts
 * are Hoare-style quicksorts with a middle pivot over inclusive bounds, sup being the low index
 * and inf the high one; doubles are sorted descending and then reversed to get ascending order.
 * triAlphabetique encodes each word to bytes once and orders them through CompareMots, which
 * ignores accents and case via ByteTools, while the TriAlphabetique bubble sorts compare
 * lowercased strings and reorder the caller's data in place.
 */
package divers;

import java.util.Vector;

public class Tri {
	// Binary search of key in tab[sup..inf]: index if found, otherwise -(insertion point)-1
	static public int rang(int[] tab, int sup, int inf, int key) {
		int temp = 0; 
		
		// An empty range (sup > inf) reports insertion at sup.
		if (sup > inf) temp = -sup-1;
		else if (key < tab[sup]) temp = -sup - 1;
		else if (key > tab[inf]) temp = -(inf + 1) - 1;
		else if  (key == tab[inf])
			temp = inf;
		else {
			
			// tab[rinf] <= key < tab[rsup] holds from the start, so when they meet rinf is the
			// last index whose value is <= key, the last equal one among duplicates. Example tab
			// {1,3,5,7}, key 4: rinf goes 0 to 1, rsup 3 to 2, tab[1]=3 is not 4, so the result is
			// -3, insertion point 2.
			int hiddle, rinf=sup, rsup=inf, supold=0;
			while (rinf < rsup-1) {
				hiddle = (rinf + rsup) / 2;
				if (key >= tab[hiddle]) rinf = hiddle;
				else rsup = hiddle;
			}
			if(key == tab[rsup-1]) temp = rsup-1;
			else temp = -rsup-1;
		}
		return temp;
	}
	
	/**
	 * Only positions sup..inf are ordered, largest value first; the others keep their identity
	 * index.
	 */
	static public int[] triDecroissant(int sup, int inf, int[] table) {
		int[] fin = new int[table.length];
		for (int i = 0; i < fin.length; i++)
			fin[i] = i;
		fonctionTri(sup, inf, fin, table);
		return fin;
	}
	static public void fonctionTri(int sup, int inf, int[] fin, int[] table) {
		int i = sup, j = inf;
		if (inf > sup) {
			int pivot = table[fin[(sup + inf) / 2]], temp;
			do {
				// Entries equal to the pivot stop both scans and get swapped, which keeps i and j
				// moving even when many values tie.
				while ((i < inf) && (table[fin[i]] > pivot))
					i++;
				while ((j > sup) && (table[fin[j]] < pivot))
					j--;
				if (i <= j) {
					temp = fin[i];
					fin[i] = fin[j];
					fin[j] = temp;
					i++;
					j--;
				}
			} while (i <= j);
			if (sup < j) fonctionTri(sup, j, fin, table);
			if (i < inf) fonctionTri(i, inf, fin, table);
		}
	}

	/**
	 * Returns null for a null or empty table. Otherwise it returns indices sorted ascending,
	 * ignoring accents and case. A null entry sorts as an empty word.
	 */
	static public int[] triAlphabetique(int sup, int inf, String[] table) {
		if( table == null || table.length == 0 ) return null; 
		int[] fin = new int[table.length];
		byte[][] bt = new byte[table.length][];
		for( int i=0; i<table.length; i++ ) {
			bt[i] = ( table[i] != null ) ? table[i].getBytes() : new byte[0];
			fin[i] = i;
		}
		return qsort( sup, inf, fin,bt );
	}
	/**
	 * Each non-null element is cast to String, so any other type throws ClassCastException.
	 */
	static public int[] triAlphabetique(int sup, int inf, Vector table) {
		if( table == null || table.size() == 0 ) return null; 
		int[] fin = new int[table.size()];
		byte[][] bt = new byte[table.size()][];
		for( int i=0; i<table.size(); i++ ) {
			bt[i] = ( table.get(i) != null ) ? ((String) table.get(i)).getBytes() : new byte[0];
			fin[i] = i;
		}
		return qsort( sup, inf, fin, bt );
	}
	/**
	 * Sorts fin[sup..inf] ascending by CompareMots and returns the same fin array it was given.
	 */
	private static int[] qsort(int sup, int inf, int[] fin, byte[][]s) {
		int i, j;
		byte[] str1 = s[fin[sup]];
		byte[] str2 = s[fin[inf]];
		i = sup;
		j = inf;
		if (inf > sup) {
			// The pivot is kept as a word index, not a position, so swaps in fin do not change
			// which word is compared against.
			int pivot = fin[(sup + inf) / 2], temp;
			do {
				while ((i < inf) && Tri.CompareMots(s[fin[i]], s[pivot]) < 0) i++;
				while ((j > sup) && Tri.CompareMots(s[fin[j]], s[pivot]) > 0) j--;
				if (i <= j) {
					temp = fin[i];
					fin[i] = fin[j];
					fin[j] = temp;
					i++;
					j--;
				}
			} while (i <= j);
			if (sup < j) qsort(sup, j, fin, s);
			if (i < inf) qsort(i, inf, fin, s);
		}
		return fin;
	}
	
	/**
	 * Bubble sort of the array itself by lowercased String.compareTo, so accents are not folded as
	 * in triAlphabetique, and a null entry throws NullPointerException.
	 */
	static public void TriAlphabetique(String[] s) {
		int borneSup = s.length;
		for (int j = 0; j < borneSup - 1; j++) {
			for (int k = 0; k < borneSup - 1 - j; k++) {
				if (s[k].toLowerCase().compareTo(s[k + 1].toLowerCase()) > 0) {
					String temp = s[k];
					s[k] = s[k + 1];
					s[k + 1] = temp;
				}
			}
		}
	}
	/**
	 * Reorders the Vector in place and returns, for each new position, the element's original
	 * index: ["b","a"] becomes ["a","b"] with {1,0}.
	 */
	static public int[] TriAlphabetique(Vector s) {
		int borneSup = s.size();
		int[] retour = new int[borneSup];
		for (int i = 0; i < borneSup; i++) retour[i] = i;
		for (int j = 0; j < borneSup - 1; j++) {
			for (int k = 0; k < borneSup - 1 - j; k++) {
				if (((String) s.get(k)).toLowerCase().compareTo(((String) s.get(k + 1)).toLowerCase()) > 0) {
					String temp = (String) s.get(k);
					s.set(k, (String) s.get(k + 1));
					int tempIdx = retour[k];
					retour[k] = retour[k + 1];
					s.set(k + 1, temp);
					retour[k + 1] = tempIdx;
				}
			}
		}
		return retour;
	}
	
	/**
	 * Shared word order for qsort; changing it changes every triAlphabetique result.
	 */
	public static int CompareMots( byte[] b1, byte[] b2 ) {
		return ByteTools.CompareBytesSansAccentNiCasse(b1, b2);
	}








	static public int[] triCroissant(int sup, int inf, double[] table) {
		int[] fin = new int[table.length];
		int[] retour = new int[table.length];
		for (int i = 0; i < fin.length; i++)
			fin[i] = i;
		fonctionTriDecroissant(sup, inf, fin, table);
			
		// The reversal spans the whole array, not just sup..inf. Example {2.0,5.0,1.0}: descending
		// gives {1,0,2}, reversed {2,0,1}, that is 1.0, 2.0, 5.0.
		for( int i=0; i<fin.length;i++ ) retour[i] = fin[fin.length-i-1 ];
		return retour;
	}
	/**
	 * Same partitioning as fonctionTri, applied to doubles.
	 */
	static public void fonctionTriDecroissant(int sup, int inf, int[] fin, double[] table) {
		int i = sup, j = inf;
		if (inf > sup) {
			double pivot = table[fin[(sup + inf) / 2]];
			int temp;
			do {
				while ((i < inf) && (table[fin[i]] > pivot))
					i++;
				while ((j > sup) && (table[fin[j]] < pivot))
					j--;
				if (i <= j) {
					temp = fin[i]; fin[i] = fin[j]; fin[j] = temp; i++; j--;
				}
			} while (i <= j);
			if (sup < j) fonctionTriDecroissant(sup, j, fin, table);
			if (i < inf) fonctionTriDecroissant(i, inf, fin, table);
		}
	}

	
}
