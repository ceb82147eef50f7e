package lpl.util.sort;

import divers.ByteTools;

import lpl.util.vector.IntVector;

/**
 * Permet de faire un rang rapide sur un tableau de chaînes de caractères ou autres Points à tester : attention à la casse parfois... il faudrait
 * éviter effectivement... quant à la sensibilité à l'accent... il me semble que c'est mieux d'avoir les accent après les non accentués.
 */
public class Sort {

	// -------------------------------------------------------------------------------------------------------------------

	public static void main(String[] args) {
		check("computeRanks");
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * lance le programme et paramétrage
	 */
	private static void check(String s) {
		if (s.equals("computeRanks")) {
			double[] d = { -1, 0.25, -0.5, 0.3, 0.3, 0.5, 0.6, 0.5, 0.0,
					0.35 };
			int[] r = computeSortedIndexes(0, d.length - 1, d, true);
			for (int i = 0; i < d.length; i++) {
				System.out.println(i + "\t" + d[i] + "\t" + r[i]);
			}
		}

	}// ----------------------------------------------------------------------------------------

	/**
	 * lecture du rang d'un point donné.
	 * 
	 * @return si on le trouve, on a dans les négatifs un indice ou l'insérer, ou positif le rang du point dans le tableau si existe
	 */

	public static int rang(int[] t, int first, int last, int point) {
		// si le point sort du tableau alors pas la peine de chercher
		int rang = -1;
		if (first > last)
			rang = -first - 1;
		else if (point < t[first])
			rang = -first - 1;
		else if (point > t[last])
			rang = -(last + 1) - 1;
		// sinon on cherche
		else if (point == t[last])
			rang = last;
		// mais on peux en avoir marre de chercher
		else {
			int first2 = first;
			int last2 = last;
			int point2 = 0;
			while (first2 < (last2 - 1)) {
				// on dichotomize
				point2 = (first2 + last2) / 2;
				if (point >= t[point2])
					first2 = point2;
				else
					last2 = point2;
			}
			if (point == t[last2 - 1]) {
				rang = last2 - 1;// valeur trouvée
			} else {
				rang = -last2 - 1;// rien trouvé mais on donne l'endroit où insérer
			}
		}
		// si jamais on est pas sortis
		return rang;
	}// ----------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * QuickSort the array by using an index array, by decreasing order of the values
	 * 
	 * @param lo0  left boundary of array partition
	 * @param hi0  right boundary of array partition
	 * @param idx  index array to sort
	 * @param diff values array
	 */
	public static void sortByDecreasingOrder(int lo0, int hi0, int[] idx, IntVector diff) {
		int lo = lo0;
		int hi = hi0;

		if (hi0 > lo0) {
			/*
			 * Arbitrarily establishing partition element as the midpoint of the array.
			 */
			int mid = diff.get(idx[(lo0 + hi0) / 2]);

			// loop through the array until indices cross
			while (lo <= hi) {
				// find the first element that is smaller than or equal to
				// the partition element starting from the left Index.
				while ((lo < hi0) && (diff.get(idx[lo]) > mid))
					++lo;

				// find an element that is greater than or equal to
				// the partition element starting from the right Index.
				while ((hi > lo0) && (diff.get(idx[hi]) < mid))
					--hi;

				// if the indexes have not crossed, swap
				if (lo <= hi) {
					// swap the values
					int v = idx[lo];
					idx[lo] = idx[hi];
					idx[hi] = v;

					++lo;
					--hi;
				}
			}

			/*
			 * If the right index has not reached the left side of array must now sort the left partition.
			 */
			if (lo0 < hi)
				sortByDecreasingOrder(lo0, hi, idx, diff);

			/*
			 * If the left index has not reached the right side of array must now sort the right partition.
			 */
			if (lo < hi0)
				sortByDecreasingOrder(lo, hi0, idx, diff);
		}
	} // --------------------------------------------------------------------------------------

	/**
	 * QuickSort the array by using an index array, by decreasing order of the values
	 * 
	 * @param first left boundary of array partition
	 * @param last  right boundary of array partition
	 * @param index index array to sort
	 * @param diff  values array
	 */
	public static void sortByDecreasingOrder(int first, int last, int[] index, int[] diff) {
		int lo = first;
		int hi = last;

		if (last > first) {
			// Arbitrarily establishing partition element as the midpoint of the array.
			int mid = diff[index[(first + last) / 2]];

			// loop through the array until indices cross
			while (lo <= hi) {
				// find the first element that is smaller than or equal to
				// the partition element starting from the left Index.
				while ((lo < last) && (diff[index[lo]] > mid)) {
					lo++;
				}

				// find an element that is greater than or equal to
				// the partition element starting from the right Index.
				while ((hi > first) && (diff[index[hi]] < mid)) {
					hi--;
				}

				// if the indexes have not crossed, swap
				if (lo <= hi) {
					// swap the values
					int v = index[lo];
					index[lo] = index[hi];
					index[hi] = v;

					lo++;
					hi--;
				}
			}

			// If the right index has not reached the left side of array must now sort the left partition.
			if (first < hi) {
				sortByDecreasingOrder(first, hi, index, diff);
			}

			// If the left index has not reached the right side of array must now sort the right partition.
			if (lo < last) {
				sortByDecreasingOrder(lo, last, index, diff);
			}
		}
	} // --------------------------------------------------------------------------------------

	/**
	 * QuickSort the array by using an index array, by decreasing order of the values
	 * 
	 * @param first left boundary of array partition
	 * @param last  right boundary of array partition
	 * @param index index array to sort
	 * @param diff  values array
	 */
	public static void sortByDecreasingOrder(int first, int last, int[] index, double[] diff) {
		int lo = first;
		int hi = last;

		if (last > first) {
			/*
			 * Arbitrarily establishing partition element as the midpoint of the array.
			 */
			double mid = diff[index[(first + last) / 2]];

			// loop through the array until indices cross
			while (lo <= hi) {
				// find the first element that is smaller than or equal to the partition element starting from the left Index.
				while ((lo < last) && (diff[index[lo]] > mid)) {
					lo++;
				}

				// find an element that is greater than or equal to the partition element starting from the right Index.
				while ((hi > first) && (diff[index[hi]] < mid)) {
					hi--;
				}

				// if the indexes have not crossed, swap
				if (lo <= hi) {
					// swap the values
					int v = index[lo];
					index[lo] = index[hi];
					index[hi] = v;

					lo++;
					hi--;
				}
			}

			/*
			 * If the right index has not reached the left side of array must now sort the left partition.
			 */
			if (first < hi) {
				sortByDecreasingOrder(first, hi, index, diff);
			}

			/*
			 * If the left index has not reached the right side of array must now sort the right partition.
			 */
			if (lo < last) {
				sortByDecreasingOrder(lo, last, index, diff);
			}
		}
	} // --------------------------------------------------------------------------------------

	/**
	 * QuickSort the array by using an index array, by decreasing order of the values
	 * 
	 * @param first left boundary of array partition
	 * @param last  right boundary of array partition
	 * @param index index array to sort
	 * @param diff  values array
	 */
	public static void sortByDecreasingOrder(int first, int last, int[] index, float[] diff) {
		int lo = first;
		int hi = last;

		if (last > first) {
			// Arbitrarily establishing partition element as the midpoint of the array.
			float mid = diff[index[(first + last) / 2]];

			// loop through the array until indices cross
			while (lo <= hi) {
				// find the first element that is smaller than or equal to the partition element starting from the left Index.
				while ((lo < last) && (diff[index[lo]] > mid)) {
					lo++;
				}

				// find an element that is greater than or equal to the partition element starting from the right Index.
				while ((hi > first) && (diff[index[hi]] < mid)) {
					hi--;
				}

				// if the indexes have not crossed, swap
				if (lo <= hi) {
					// swap the values
					int v = index[lo];
					index[lo] = index[hi];
					index[hi] = v;

					lo++;
					hi--;
				}
			}

			/*
			 * If the right index has not reached the left side of array must now sort the left partition.
			 */
			if (first < hi) {
				sortByDecreasingOrder(first, hi, index, diff);
			}

			/*
			 * If the left index has not reached the right side of array must now sort the right partition.
			 */
			if (lo < last) {
				sortByDecreasingOrder(lo, last, index, diff);
			}
		}
	} // --------------------------------------------------------------------------------------

	/**
	 * nouvelle méthode, mieux pour la compréhension...
	 * 
	 * @param first indice premier
	 * @param last  index dernier du tableau à trier
	 * @param tab   la table de mots à sipporter dans l'ordre
	 * @return le tableau des adresses triées dans l'ordre alpha, null si la table est nulle ou vide
	 */
	public static int[] triAlphabetique(int first, int last, String[] tab) {
		if (tab == null || tab.length == 0)
			return null;
		else {
			// le tableau qui va reservé la place
			int[] index = new int[tab.length];
			// le tableau des string découpés
			byte[][] tab2 = new byte[tab.length][];
			// on rempli avant le remplacement des adresses dans l'ordre
			for (int i = 0; i < tab.length; i++) {
				// on découpe les mots, une entrée nulle compte comme un mot vide
				tab2[i] = (tab[i] != null) ? tab[i].getBytes() : new byte[0];
				index[i] = i;
			}
			return qsort(first, last, index, tab2);
		}
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * ce qui va demander une symétrie absolu entre les adresses à partir du dernier (calculé) et les string à comparer
	 * 
	 * @param first adresse permettant d'isoler le premier mot à tester
	 * @param last  adresse du dernier mot du set à considérer
	 * @param index le tableau des articles à considérer
	 * @param tab2  le tableau contenant les mots string à comparer
	 * @return le tableau des adresses triées alphabétiquement
	 */
	private static int[] qsort(int first, int last, int[] index, byte[][] tab2) {
		byte[] tab3 = tab2[index[first]];
		byte[] tab4 = tab2[index[last]];
		int lo = first;
		int hi = last;
		int test = 0;
		// on va commencer par trier
		if (last > first) {
			// on prend le pivot au milieu du paquet
			int pivot = index[(first + last) / 2];

			// on va implémenter le test
			while (lo <= hi) {
				// on teste d'abord les inférieurs
				while ((lo < last) && (CompareMots(tab2[index[lo]], tab2[pivot]) < 0)) {
					lo++;
				}
				// après les supérieurs
				while ((hi > first) && (CompareMots(tab2[index[hi]], tab2[pivot]) > 0)) {
					hi--;
				}
				// puis on voit si l'on continue ou non, évitez de
				// croiser les 2...
				if (lo <= hi) {
					test = index[lo];
					index[lo] = index[hi];
					index[hi] = test;
					lo++;
					hi--;
				}
			}
			// puis on sort
			if (first < hi) {
				// si l'on peut part en récursif au-dessus
				qsort(first, hi, index, tab2);
			}
			if (lo < last) {
				// et là en récursif en-dessous
				qsort(lo, last, index, tab2);
			}
		}
		return index;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * un simple tri alphabétique par la méthode bulle, robuste au minuscules/majuscules
	 * 
	 * @param s le tableau de chaînes, trié sur place
	 */
	public static void TriAlphabetique(String s[]) {
		int e = s.length;
		// on tri avec la méthode bulle...
		for (int i = 0; i < e - 1; i++) {
			for (int j = 0; j < e - 1 - i; j++) {
				if ((s[j].toLowerCase()).compareTo(s[j + 1].toLowerCase()) > 0) {
					String s2 = s[j];
					s[j] = s[j + 1];
					s[j + 1] = s2;
				}
			}
		}
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Une méthode qui compare 2 byte[] sans accent, et sans investiguer trop loin dans la casse. Elle peut donc être utilisée par le tri d'un
	 * String[] en appelant au préalable un découpage en byte[]
	 * 
	 * @param tab1 entry 1
	 * @param tab2 entry 2
	 * @return retourne < 0 si s1 précède s2, 0 s'ils sont équivalents, et > 0 si s2 précède s1...
	 * 
	 * @see lpl.util.sort.Sort#triAlphabetique(int, int, String[])
	 */
	public static int CompareMots(byte[] tab1, byte[] tab2) {
		return ByteTools.CompareBytesSansAccentNiCasse(tab1, tab2);
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Utilise quick sort permettant de trier les tableaux à partir d'un petit 'first' jusqu'à 'last'
	 * 
	 * @param first   le premier indexe à considérer
	 * @param last    le dernier
	 * @param values  un double[] mais au final on veux un ordre décroissant dans le tableau indexes, c'est à dire que dans les valeurs, les indexes
	 *                les plus remplis doivent être en indexes[0]. Le tableau indexes est rempli à l'initiation comme suit : 0,1,2,3...
	 *                lenght-1.
	 * @param reverse si vrai, l'ordre des indexes est inversé
	 */
	public static int[] computeSortedIndexes(int first, int last, double[] values, boolean reverse) {
		// on remplis donc le tableau
		int[] indexes = new int[values.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = i;
		}

		sortByDecreasingOrder(first, last, indexes, values);
		if (!reverse)
			return indexes;
		else {
			// on retourne tout avant de renvoyer
			int[] indexes2 = new int[values.length];
			for (int i = 0; i < indexes.length; i++) {
				indexes2[i] = indexes[indexes.length - i - 1];
			}
			return indexes2;
		}
	}// --------------------------------------------------------------------------------------

	/**
	 * Utilise quick sort permettant de trier les tableaux à partir d'un petit 'first' jusqu'à 'last'
	 * 
	 * @param first   le premier indexe à considérer
	 * @param last    le dernier
	 * @param values  un float[] mais au final on veux un ordre décroissant dans le tableau indexes, c'est à dire que dans les valeurs, les indexes
	 *                les plus remplis doivent être en indexes[0]. Le tableau indexes est rempli à l'initiation comme suit : 0,1,2,3...
	 *                lenght-1.
	 * @param reverse si vrai, l'ordre des indexes est inversé
	 */
	public static int[] computeSortedIndexes(int first, int last, float[] values, boolean reverse) {
		// on remplis donc le tableau
		int[] indexes = new int[values.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = i;
		}

		sortByDecreasingOrder(first, last, indexes, values);
		if (!reverse)
			return indexes;
		else {
			// on retourne tout avant de renvoyer
			int[] indexes2 = new int[values.length];
			for (int i = 0; i < indexes.length; i++) {
				indexes2[i] = indexes[indexes.length - i - 1];
			}
			return indexes2;
		}

	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Utilise quick sort permettant de trier les tableaux à partir d'un petit 'first' jusqu'à 'last'
	 * 
	 * @param first   le premier indexe à considérer
	 * @param last    le dernier
	 * @param values  un int[] mais au final on veux un ordre décroissant dans le tableau indexes, c'est à dire que dans les valeurs, les indexes les
	 *                plus remplis doivent être en indexes[0]. Le tableau indexes est rempli à l'initiation comme suit : 0,1,2,3... lenght-1.
	 * @param reverse si vrai, l'ordre des indexes est inversé
	 */
	public static int[] computeSortedIndexes(int first, int last, int[] values, boolean reverse) {
		// on remplis donc le tableau
		int[] indexes = new int[values.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = i;
		}

		sortByDecreasingOrder(first, last, indexes, values);
		if (!reverse)
			return indexes;
		else {
			// on retourne tout avant de renvoyer
			int[] indexes2 = new int[values.length];
			for (int i = 0; i < indexes.length; i++) {
				indexes2[i] = indexes[indexes.length - i - 1];
			}
			return indexes2;
		}

	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Utilise quick sort permettant de trier les tableaux à partir d'un petit 'first' jusqu'à 'last'
	 * 
	 * @param first   le premier indexe à considérer
	 * @param last    le dernier
	 * @param values  un IntVector mais au final on veux un ordre décroissant dans le tableau indexes, c'est à dire que dans les valeurs, les
	 *                indexes les plus remplis doivent être en indexes[0]. Le tableau indexes est rempli à l'initiation comme suit : 0,1,2,3...
	 *                lenght-1.
	 * @param reverse si vrai, l'ordre des indexes est inversé
	 */
	public static int[] computeSortedIndexes(int first, int last, IntVector values, boolean reverse) {
		// on remplis donc le tableau
		int[] indexes = new int[values.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = i;
		}

		sortByDecreasingOrder(first, last, indexes, values);
		if (!reverse)
			return indexes;
		else {
			// on retourne tout avant de renvoyer
			int[] indexes2 = new int[values.size()];
			for (int i = 0; i < indexes.length; i++) {
				indexes2[i] = indexes[indexes.length - i - 1];
			}
			return indexes2;
		}

	}// -------------------------------------------------------------------------------------------------------------------

}
