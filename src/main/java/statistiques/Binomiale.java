package statistiques;

/**
 * M&eacute;thodes concernant la distribution binomiale
 */
public class Binomiale {
	/**
	 * Calcule le produit $p^k(1-p)^(n-k)$, qui est $f(k,p)$ pour une distribution binomiale
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * @param p probabilité élémentaire de succès
	 * 
	 * @return <I>p<sup>k</sup>(1-p)<sup>n-k</sup></I>
	 */
	public static double f(int n, int k, double p) {
		// There is no boundary case: Math.pow(0, 0) is 1, so p = 0 with k = 0 gives 1, and p = 1
		// with k = n gives 1.
		return Math.pow(p, k) * Math.pow(1 - p, n - k);
	}
	
	/**
	 * Calcule le logarithme du produit $p^k(1-p)^(n-k)$, qui est $f(k,p)$ pour une distribution binomiale
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * @param p probabilité élémentaire de succès
	 * 
	 * @return <I>log(p<sup>k</sup>(1-p)<sup>n-k</sup>)</I>, cad $k\ln(p)+(n-k)\ln(1-p)$
	 */
	public static double lnf(int n, int k, double p) {
		// At p = 0 or p = 1 the result is fixed at 0, so Math.log(0) is never taken; otherwise k =
		// 0 with p = 0 would give 0 * -Infinity, which is NaN.
		if (p == 0 || p == 1)
			return 0;
		return k * Math.log(p) + (n - k) * Math.log(1 - p);
	}
	
	/**
	 * Calcule le logarithme du nombre de possibilités d'arrangement de k succès parmi n réalisations,
	 * qui est $\log(k|n)=\log(\frac{n!}{k!(n-k)!})$ pour une distribution binomiale
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * 
	 * @return <I>log(C(k,n))</I>, cad $\log(n!)-\log(k!)-\log((n-k)!)$
	 */
	public static double lncoeff(int n, int k) {
		try {
			// bicoln throws only when k > n, and 0 is returned then, the same value as for k = 0
			// or k = n.
			return Fonction.bicoln(n, k);
		} catch (FonctionException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Calcule le logarithme de la probabilité d'avoir <CODE>k1</CODE> succès parmi $n_1$ réalisations dans le premier groupe et <CODE>k2</CODE> succès parmi $n_2$ réalisations dans le
	 * second groupe selon la loi de Fisher
	 * 
	 * @param n1 nombre de réalisations d'une expérience de Bernoulli d'un groupe
	 * @param k1 nombre de succès parmi ces réalisations de ce groupe
	 * @param n2 nombre de réalisations d'une expérience de Bernoulli d'un second groupe
	 * @param k2 nombre de succès parmi ces réalisations de ce second groupe
	 * 
	 * @return <I>log(PƒFisher(k1,k2))</I>, cad $\log\left(\left| \frac{\binom{n_1}{k_1}\binom{n_2}{k_2}}{\binom{n_1+n_2}{k_1+k_2}} \right| \right)$
	 */
	public static double lnFisher(int n1, int k1, int n2, int k2) {
		try {
			// Summing logs keeps the factorials out of range trouble, e.g. n1=2,k1=1,n2=2,k2=1
			// gives ln(2*2/6) = ln(2/3). If any term throws, the whole result is 0.
			return Fonction.bicoln(n1, k1) + Fonction.bicoln(n2, k2) - Fonction.bicoln(n1 + n2, k1 + k2);
		} catch (FonctionException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Calcule $P\{X\geq k_2\}-P\{X=k_2\}/2$, où X est le nombre de succès du second groupe
	 * selon la loi de Fisher (le nombre total de succès $k_1+k_2$ étant fixé)
	 * 
	 * @param n1 nombre de réalisations d'une expérience de Bernoulli d'un groupe
	 * @param k1 nombre de succès parmi ces réalisations de ce groupe
	 * @param n2 nombre de réalisations d'une expérience de Bernoulli d'un second groupe
	 * @param k2 nombre de succès parmi ces réalisations de ce second groupe
	 * 
	 * @return $P\{X\geq k_2\}-P\{X=k_2\}/2$
	 */
	public static double vaFisher(int n1, int k1, int n2, int k2) {
		// The groups are swapped so n1 is never the smaller one; after one swap n1 >= n2, so the
		// recursion stops.
		if (n1 < n2)
			return vaFisher(n2, k2, n1, k1);
		int maxK2 = k1 + k2;
		if (maxK2 > n2)
			maxK2 = n2;
		double result = 0;
		double cumulResult = 0;
		// j is the second group's success count. It runs down from min(k1+k2, n2) while the first
		// group's count k1+k2-j stays within n1, so cumulResult builds P{X >= j}.
		for (int j = maxK2; j > -1 && k1 + k2 - j <= n1; j--) {
			cumulResult += Math.exp(lnFisher(n1, k1 + k2 - j, n2, j));
			// On reaching k2, half the point mass is removed. If the loop ends without j == k2, 0
			// is returned.
			if (j == k2) {
				result = cumulResult - Math.exp(lnFisher(n1, k1 + k2 - j, n2, j)) / 2;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Etant données les valeurs possibles pour <CODE>k1</CODE>, retourne la probabilité de <CODE>k1</CODE> pour chacune de ces valeurs
	 * 
	 * @param n1 nombre de réalisations d'une expérience de Bernoulli d'un groupe
	 * @param k1 nombre de succès parmi ces réalisations de ce groupe
	 * @param n2 nombre de réalisations d'une expérience de Bernoulli d'un second groupe
	 * @param k2 nombre de succès parmi ces réalisations de ce second groupe
	 * 
	 * @return la densité associée à chacune des valeurs $k\in[max(0,k1+k2-n2),min(k1+k2,n1)]$, $PƒFisher(k)|k\in[max(0,k1+k2-n2),min(k1+k2,n1)]$
	 */
	public static double[] pdfFisher(int n1, int k1, int n2, int k2) {
		if (n1 < n2)
			return pdfFisher(n2, k2, n1, k1);
		int maxK2 = k1 + k2;
		if (maxK2 > n2)
			maxK2 = n2;
		// Index i holds j = maxK2 - i, so the order is by falling second-group count. Slots the
		// loop never reaches, and all slots after an exception, stay 0.
		double[] result = new double[maxK2 + 1];
		try {
			// The shared denominator is computed once, outside the loop.
			double ch2 = Fonction.bicoln(n1 + n2, k1 + k2);
			for (int j = maxK2; j > -1 && k1 + k2 - j <= n1; j--)
				result[maxK2 - j] = Math.exp(Fonction.bicoln(n1, k1 + k2 - j) + Fonction.bicoln(n2, j) - ch2);
		} catch (FonctionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Retourne le rang et par conséquent l'indice de la probabilité de <CODE>k1</CODE> observée parmi
	 * les densités associées aux valeurs possibles de <CODE>k1</CODE>
	 * 
	 * @param n1 nombre de réalisations d'une expérience de Bernoulli d'un groupe
	 * @param k1 nombre de succès parmi ces réalisations de ce groupe
	 * @param n2 nombre de réalisations d'une expérience de Bernoulli d'un second groupe
	 * @param k2 nombre de succès parmi ces réalisations de ce second groupe
	 * 
	 * @return l'indice $obs=\left|\{k\in[max(0,k1+k2-n2),min(k1+k2,n1)] \text{ / } k<k1\}\right|$
	 */
	public static int indicepdfobsFisher(int n1, int k1, int n2, int k2) {
		if (n1 < n2)
			return indicepdfobsFisher(n2, k2, n1, k1);
		// This is the position of j = k2 in pdfFisher's array, maxK2 - k2. For example
		// n1=5,k1=3,n2=4,k2=2 gives maxK2 = 4 and index 2.
		if (k1 + k2 > n2)
			return n2 - k2;
		return k1;
	}
	
	/**
	 * Retourne le logarithme de la probabilité de <CODE>k1</CODE> la plus probable
	 * 
	 * @param n1 nombre de réalisations d'une expérience de Bernoulli d'un groupe
	 * @param k1 nombre de succès parmi ces réalisations de ce groupe
	 * @param n2 nombre de réalisations d'une expérience de Bernoulli d'un second groupe
	 * @param k2 nombre de succès parmi ces réalisations de ce second groupe
	 * 
	 * @return max(log(PƒFisher(k|k=]-Inf,+Inf[)))
	 */
	public static double maxlnFisher(int n1, int k1, int n2, int k2) {
		// Groups are not swapped here. Apart from k2 = 0 or n2, k1 is ignored and the two counts
		// around k2*n1/n2 are compared (integer division), e.g. n1=10,n2=4,k2=1 compares 2 and 3.
		if (k2 == n2)
			return lnFisher(n1, n1, n2, k2);
		if (k2 == 0)
			return lnFisher(n1, 0, n2, k2);
		double ml = lnFisher(n1, (k2 * n1) / n2, n2, k2);
		double mlp = lnFisher(n1, (k2 * n1) / n2 + 1, n2, k2);
		return (ml < mlp ? mlp : ml);
	}
	
	/**
	 * Retourne la critère du rapport de vraisemblance maximum de <CODE>k1</CODE>
	 * 
	 * @param n1 nombre de réalisations d'une expérience de Bernoulli d'un groupe
	 * @param k1 nombre de succès parmi ces réalisations de ce groupe
	 * @param n2 nombre de réalisations d'une expérience de Bernoulli d'un second groupe
	 * @param k2 nombre de succès parmi ces réalisations de ce second groupe
	 * 
	 * @return mlr=$2\times \left( max(log(PƒFisher(k|k\in[max(0,k1+k2-n2),min(k1+k2,n1)]))) - log(PƒFisher(k1)) \right) $
	 */
	public static double MLRFisher(int n1, int k1, int n2, int k2) {
		if (n1 < n2) {
			return MLRFisher(n2, k2, n1, k1);
		}
		int maxK2 = k1 + k2;
		if (maxK2 > n2)
			maxK2 = n2;
		// Starting at negative infinity lets the first finite log win. The result is twice the log
		// gap between the most likely split and the observed one.
		double maxLogProbab = Double.NEGATIVE_INFINITY;
		for (int j = maxK2; j > -1 && k1 + k2 - j <= n1; j--)
			if (maxLogProbab < lnFisher(n1,k1 + k2 - j,n2,j))
				maxLogProbab = lnFisher(n1,k1 + k2 - j,n2,j);
		return 2 * (maxLogProbab - lnFisher(n1,k1,n2,k2));
	}
	
	/**
	 * Retourne une estimation de la probabilité lorsque k=0 ou k=n, sinon retourne la fréquence empirique
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * 
	 * @return $n,k=0\text{ ou }k=n\rightarrow max Logƒ(k/n,n)\quad, \quad majorant_{max Ln ƒ(k/n,n)}$
	 */
	public static double MLEstimateSpecial(int n, int k) {
		// At k = n or k = 0 the frequency would be exactly 1 or 0. Instead this is the midpoint
		// between that extreme and the z = 1 bound.
		if (k == n)
			return (1 + confidenceLevelLeft(n, k, 1, 1.0e-6)) / 2;
		if (k == 0)
			return confidenceLevelRight(n, k, 1, 1.0e-6) / 2;
		return (double) k / (double) n;
	}
	
	/**
	 * Etant donné k pour n essais, pour un niveau de confiance donné par z, retourne une estimation ponctuelle de la proportion selon
	 * la méthode d'Agresti-Caffo; dans le cas où les lois a priori et a posteriori suivent une distribution Bêta $B(k,n)$
	 * (loi binomiale échangée) on a un estimateur Baysien, soit, le mode de la distribution a posteriori
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * @param z le quantile normal pour la valeur de confiance à tester
	 * 
	 * @return $\frac{k+\frac{z^2}{2}}{n+z^2}$ (également le "Pseudo-max de Ln pour AC"
	 */
	public static double ACEstimate(int n, int k, double z) {
		// On ajoute z²/2 succès sur n+z² échantillons (donc z²/2 échecs aussi )
		// Estimation quand succès et échecs suivent une Beta Bayes(&alpha>0, &beta>0)
		// On a Bayes(1,1) = uniforme (U(0,1)) donc AC équivaut à Laplace pour z²=2
		return (k + z * z / 2) / (n + z * z);
	}
	
	/**
	 * Etant donné k pour n essais, retourne la borne supérieure de l'intervalle de confiance de risque risque.
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * @param z le quantile normal pour la valeur de confiance à tester
	 * @param tolerance précision de la résolution, typiquement 1.0e-6
	 * 
	 * @return l'abscisse où la droite <I>z²/2</I> croise <I>-log(f(p|n,k))</I> à droite du max de
	 *         log(f(p|n,k)), c'est à dire la borne supérieure de l'intervalle de confiance
	 */
	public static double confidenceLevelRight(int n, int k, double z, double tolerance) {
		// For k < n the search runs on [k/n, 1], where the log likelihood falls as p grows.
		if (k == n)
			return 1.0;
		// Chercher la borne supérieure de l'intervalle de confiance
		double high = (double) k / n;
		// Here low is the upper end of the bracket and high the lower one; high starts at the
		// maximum k/n.
		double low = 1;
		// The loop stops where lnf(middle) = lnf(k/n) - z²/2, i.e. the log likelihood has dropped
		// by z²/2 from its maximum.
		double targetHeight = z * z / 2 - lnf(n, k, high);
		double middle = (low - high) / 2 + high;
		double height = lnf(n, k, middle);
		// The tolerance applies to the log value, not to p, and the loop has no iteration limit.
		while (Math.abs(-height - targetHeight) > tolerance) {
			// A drop larger than the target means the crossing lies left of middle.
			if (-height > targetHeight)
				low = middle;
			else if (-height < targetHeight)
				high = middle;
			middle = (low - high) / 2 + high;
			height = lnf(n, k, middle);
		}
		return middle;
	}
	
	/**
	 * Etant donné k pour n essais, retourne la borne inférieure de l'intervalle de confiance de risque risque.
	 * 
	 * @param n nombre de réalisations d'une expérience de Bernoulli
	 * @param k nombre de succès parmi ces réalisations
	 * @param z le quantile normal pour la valeur de confiance à tester
	 * @param tolerance précision de la résolution, typiquement 1.0e-6
	 * 
	 * @return l'abscisse où la droite <I>z²/2</I> croise <I>-log(f(p|n,k))</I> à gauche du max de
	 *         log(f(p|n,k)), c'est à dire la borne inférieure de l'intervalle de confiance
	 */
	public static double confidenceLevelLeft(int n, int k, double z, double tolerance) {
		// For k > 0 the search runs on [0, k/n], where the log likelihood rises with p.
		if (k == 0)
			return 0;
		// Chercher la borne inférieure de l'intervalle de confiance
		double low = 0;
		double high = (double) k / n;
		double targetHeight = z * z / 2 - lnf(n, k, high);
		double middle = (high - low) / 2 + low;
		double height = lnf(n, k, middle);
		while (Math.abs(-height - targetHeight) > tolerance) {
			// Left of the maximum, a drop smaller than the target means the crossing lies below
			// middle.
			if (-height < targetHeight)
				high = middle;
			else if (-height > targetHeight)
				low = middle;
			middle = (high - low) / 2 + low;
			height = lnf(n, k, middle);
		}
		return middle;
	}
}
