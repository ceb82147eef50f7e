package statistiques;

/**
 * Fonctions statistiques, y compris les fonctions fort utiles pour les calculs
 * de tests statistiques
 */
public class Fonction {
    /**
     * Coefficients and the two SER constants of the series summed in gammln; they are used nowhere
     * else.
     */
    public static final double cofgamma[] = {76.18009172947146,-86.50532032941678,
    		24.01409824083091,-1.231739572450155,1.208650973866179e-3,-5.395239384953e-6};
    public static final double SER1 = 1.000000000190015;
    public static final double SER2 = 2.5066282746310007;
    /**
     * This cache is shared by all callers and allocated on the first factln call. Slot n-1 holds
     * ln(n!), and 0.0 marks a slot not yet filled.
     */
    public static double [] factln_memory = null;
    public static final int N_FACTLN_MEMORY = 1000; // Nombre max d'éléments pour la mémoire de factln
    public static final int ITMAX = 100;	// Maximum allowed number of iterations.
	public static final double EPS = 3.0e-7; // Relative accuracy.
    public static final double FPMIN = 1.0e-30;
    /**
     * Calcule le gamma logarithme de la fonction factorielle
     * @param x L'argument de la fonction (doit être positif)
     * @return La valeur du gamma logarithme de <I>x</I>, ie <I>ln(\u0393(x))</I>
     * @throws FonctionException Si x<0 (hors du domaine de définition de Log gamma) 
     */
    public static double gammln(double x) throws FonctionException {
        if( x<0.0 ) {
        	throw new FonctionException(FonctionException.OUT_OF_DEFINITION_DOMAIN);
        }
        // Returning here avoids the division by x in the final step.
        if (x==0.0) {
        	return 0.0;
        }
        double y=x, t=x+5.5, ser, result;
		t -= (x+0.5)*Math.log(t);
		ser=SER1;
		// ++y increments first, so term j is cofgamma[j]/(x+1+j).
		for(int j=0;j<cofgamma.length;j++) ser += cofgamma[j]/++y;
		result = -t+Math.log(SER2*ser/x);
        return result;
    }

    /**
     * Calcule le logarithme de la fonction factorielle
     * @param n L'argument de la fonction
     * @return Le logarithme de la fonction factorielle de <I>n</I>, ie <I>ln(n!)</I>
     * @throws FonctionException Si n<0, hors du domaine de définition de Log factoriel
     */
    public static double factln(int n) throws FonctionException {
        if (n<0) {
        	throw new FonctionException(FonctionException.OUT_OF_DEFINITION_DOMAIN);
        }
        if (n==0) {
        	return 0.0;
        }
        if (factln_memory == null) {
        	factln_memory = new double[N_FACTLN_MEMORY];
        }
        // Only n from 1 to N_FACTLN_MEMORY is cached; larger n is recomputed on every call.
        if ( n>N_FACTLN_MEMORY ) {
        	return gammln(n+1);
        }
        // A stored value of exactly 0.0 cannot be told from an empty slot, so it is recomputed
        // each time.
        if ( factln_memory[n-1]!=0.0 ) {
        	return factln_memory[n-1];
        }
        factln_memory[n-1] = gammln(n+1);
        return factln_memory[n-1];
    }
    
    /**
     * Calcule la fonction factorielle
     * 
     * @param n Un entier
     * 
     * @return Le nombre <CODE>n</CODE> factoriel, cad <I>n!</I>
     */
    public static long factrl(int n) {
        try {
			// Adding 0.5 before the cast rounds to nearest. A cast of a double too large for long
			// gives Long.MAX_VALUE, and negative n gives 0.
			return (long) (0.5 + Math.exp(Fonction.factln(n)));
		} catch (FonctionException e) {
			e.printStackTrace();
			return 0;
		}
    }
    
    /**
     * Calcule le nombre de combinaisons définies comme le rapport de deux factorielles
     * @param n entier plus grand que <CODE>k</CODE>
     * @param k entier plus petit que <CODE>n</CODE>
     * @return <I>(n \u005E k)</I>, ou Coeff(n,k)
     * @throws FonctionException Si l'une ou deux des factorielles n'est pas définie. 
     */
    public static long bico(int n,int k) throws FonctionException {
        try {
			// The catch takes bicoln's k > n exception, so 0 is returned and nothing is thrown
			// out.
			return (long) (0.5 + Math.exp(bicoln(n,k)));
		} catch (FonctionException e) {
			e.printStackTrace();
			return 0;
		}
    }
    
    /**
     * Calcule le logarithme du nombre de combinaisons définies comme le rapport de deux factorielles
     * @param n entier plus grand que <CODE>k</CODE>
     * @param k entier plus petit que <CODE>n</CODE>
     * @return <I>log(n \u005E k)</I>, ou log(Coeff(n,k))
     * @throws FonctionException Si l'une ou deux des factorielles n'est pas définie. 
     */
    public static double bicoln(int n,int k) throws FonctionException {
        // k > n throws here. A negative argument makes factln throw, which is
        // printed and thrown again. For example bicoln(4,2) = ln 24 - 2 ln 2 = ln 6.
        if (k>n) {
        	throw new FonctionException(FonctionException.INVALID_PARAMETERS);
        }
        try {
			return factln(n) - factln(n-k) - factln(k);
		} catch (FonctionException e) {
			e.printStackTrace();
			throw e;
		}
    }
    /**
     * gln must be gammln(a). The method throws if ITMAX terms do not bring the last term below EPS
     * times the sum.
     */
    public static double gser(double a, double x, double gln) throws FonctionException {
    	double sum,del,ap;
    	if( x<0.0 ) {
    		throw new FonctionException(FonctionException.OUT_OF_DEFINITION_DOMAIN);
    	}
    	if (x == 0.0) {
    		return 0.0;
    	}
    	ap=a;
    	del=sum=1.0/a;
    	for (int n=1;n<=ITMAX;n++) {
    		++ap;
    		del *= x/ap;
    		sum += del;
    		if (Math.abs(del) < Math.abs(sum)*EPS) {
    			return sum*Math.exp(-x+a*Math.log(x)-gln);
    		}
    	}
    	throw new FonctionException(FonctionException.NUMBER_OF_ITERATIONS_TOO_SMALL);
    }
    public static double gcf(double a, double x, double gln) throws FonctionException {
    	double an,b,c,d,del,h;
    	if( x<0.0 ) {
    		throw new FonctionException(FonctionException.OUT_OF_DEFINITION_DOMAIN);
    	}
    	if (x == 0.0) {
    		return 0.0;
    	}
    	b=x+1.0-a; // Set up for evaluating continued fraction by modified Lentz's method
    	c=1.0/FPMIN;// with b0 = 0.
    	d=1.0/b;
    	h=d;
    	int i;
    	for (i=1;i<=ITMAX;i++) { // Iterate to converge.
    		an = -i*(i-a);
    		b += 2.0;
    		d=an*d+b;
    		// Clamping to FPMIN keeps the later divisions finite when d or c gets near zero.
    		if (Math.abs(d) < FPMIN) {
    			d=FPMIN;
    		}
    		c=b+an/c;
    		if (Math.abs(c) < FPMIN) {
    			c=FPMIN;
    		}
    		d=1.0/d;
    		del=d*c;
    		h *= del;
    		if (Math.abs(del-1.0) < EPS) {
    			break;
    		}
    	}
    	// i only passes ITMAX when the loop ran out without the break.
    	if(i>ITMAX) {
    		throw new FonctionException(FonctionException.NUMBER_OF_ITERATIONS_TOO_SMALL);
    	}
    	return Math.exp(-x+a*Math.log(x)-gln)*h;
    }
    /**
     * Retourne la fonction gamma complémentaire, ie <I>1-P(a,x) = 1 - (1/\u0393(a)) \u222b \u0394(0,x) t^(a-1) e^(-t) dt</I>
     * @param a Le premier paramètre de la fonction gamma incomplète
     * @param x La borne d'intégration supérieure, égale à la variable sur laquelle s'appuie la fonction
     * @return GC(a, x)
     * @throws FonctionException Si x<=0 (hors du domaine de définition de la gamma incomplète) ou si les fonctions de calcul internes buggent
     */
    public static double gammq(double a, double x) throws FonctionException {
    	double gamser,gammcf,gln;
    	if( x<0.0 ) {
    		throw new FonctionException(FonctionException.OUT_OF_DEFINITION_DOMAIN);
    	}
    	// This throws for x == 0 too, so the return below is never reached.
    	if( x<=0.0 ) {
    		throw new FonctionException(FonctionException.OUT_OF_DEFINITION_DOMAIN);
    	}
    	if (x == 0.0) {
    		return 0.0;
    	}
    	gln = gammln(a);
    	// gser gives the lower part P, hence 1 - P; gcf gives the complement directly.
    	if (x < (a+1.0)) { // Use the series representation.
    		gamser=gser(a,x,gln);
    		return 1.0-gamser;
    	} else { // Use the continued fraction representation.
    		gammcf=gcf(a,x,gln);
    		return gammcf;
    	}
    }
    /**
     * Retourne le risque d'une valeur reférencée à une distribution Chi2
     * @param v le degré de liberté de la distribution utilisé comme paramètre
     * @param chi2 le facteur Chi2 à tester
     * @return Le risque associé à la valeur de Chi2
     */
    public static double risqueChi2(double v,double chi2) {
		// This is Q(v/2, chi2/2). An exception with chi2 <= 0 gives a risk of 1; with chi2 > 0, NaN.
		try {
			return Fonction.gammq(0.5 * v, 0.5 * chi2);
		} catch (FonctionException e) {
			if (chi2 > 0.0) {
				return Double.NaN;
			}
			return 1;
		}
    }
    
}
