package lpl.statistics;

import lpl.util.array.ArrayOfInt;
import lpl.util.sort.Sort;

public class Descriptive {

	/**
	 * Occurences selon les classes
	 */
	public static float[] occupancy (int[] n) {
		// Each entry is its count's share of the total, so the result sums to 1. For example,
		// {1,3} gives {0.25,0.75}. If all counts are zero, every entry is 0/0, which is NaN.
		float N = ArrayOfInt.sum(n);
		float[] p = new float[n.length];
		for (int i=0 ; i<n.length ; i++) {
			p[i] = (float)n[i]/N;
		}
		return p;
	}

	/**
	 * Entropie
	 */
	public static float entropy (float[] p) {
		float entropie=0;
		for (int i=0 ; i<p.length; i++) {
			// Zero probabilities are skipped because 0*log(0) would be NaN; their contribution is
			// taken as 0. The logarithm is natural, so the result is in nats.
			if (p[i]!=0) { entropie += -p[i]*(float)Math.log(p[i]);}
		}
		return entropie;
	}

	/**
	 * Entropie
	 */
	public static float entropy (double[] p) {
		float entropie=0;
		for (int i=0;i<p.length; i++) {
			// The double term is narrowed to float by the compound assignment, so precision is
			// float even for double input.
			if (p[i]!=0) { entropie += -p[i]*Math.log(p[i]);}
		}
		return entropie;
	}

	/**
	 * Ecart type
	 */
	public static  float standardDeviation (float[] x) {
		int N = x.length;
		float	sum = 0,
				sum2 = 0;
		for (int i=0 ;  i<x.length ; i++) {
			sum += x[i] ;
			sum2 += x[i]*x[i];
		}
		float mean = sum / N;
		// This is the population deviation (divide by N), computed as sqrt(E[x^2] - mean^2). For
		// example, {1,3} gives sum 4, sum2 10, mean 2, and sqrt(5-4) = 1.
		float std = (float) Math.sqrt(sum2/N - mean*mean);
		return std;
	}

	/**
	 * Ecart type
	 */
	public static  double standardDeviation (double[] x) {
		int N = x.length;
		double	sum = 0,
				sum2 = 0;
		for (int i=0 ;  i<x.length ; i++) {
			sum += x[i] ;
			sum2 += x[i]*x[i];
		}
		double mean = sum / (double)N;
		double std = Math.sqrt(sum2/(double)N - mean*mean);
		return std;
	}

	/**
	 * Moyenne
	 */
	public static float mean (float[] x) {
		int N = x.length;
		float	sum = 0;
		for (int i=0 ;  i<x.length ; i++) { sum += x[i] ;}
		// An empty array gives 0/0, which is NaN.
		return sum / N;
	}

	/**
	 * Moyenne
	 */
	public static double mean (double[] x) {
		int N = x.length;
		double	sum = 0;
		for (int i=0 ;  i<x.length ; i++) { sum += x[i] ;}
		return sum / N;
	}

	/* ========================================
	 * 
	 * V e c t o r   o p e r a t i o n s   t o o l s
	 * 
	 ======================================== */
	/**
	 * Add two vectors, return the result of the addition
	 */
	public static float[] sum (float[] x1 , float[] x2) {
		// The length comes from x1, so x2 must be at least as long.
		float [] newVector = new float[x1.length];
		for (int i=0; i<newVector.length; i++) {
			newVector[i] = x1[i] + x2[i];
		}
		return newVector;
	}

	/* ========================================
	 * 
	 * C o e f f i c i e n t    d e    C o r r e l a t i o n     d e     P e a r s o n    
	 * 
	 ======================================== */

	/**
	 * Le coefficient de Pearson permet de mesurer la force et l'orientation du lien unissant deux variables
	 * telles que leurs distributions aient des formes semblables.
	 * Ce coefficient est une mesure de la corrélation [-1,+1] des deux variables metriques ou ordinales.
	 * Il s'agit d'un coefficient de corrélation paramétrique car il nécessite que les données suivent
	 * une loi normale
	 * @param x1
	 * @param x2
	 * @param st
	 * @param en
	 * @return
	 */
	public static float correlationPearson(float[]x1,float[]x2,int st,int en)
	{
		// The range is [st,en) with en exclusive. Both terms use the same en-st-1 divisor, so it
		// cancels in the ratio.
		double cova = covariance(x1,x2,st,en);
		double correlation =cova /  Math.sqrt( covariance(x1,x1,st,en) * covariance(x2,x2,st,en) );
		return (float)correlation;
	}

	public static double atanh(double x)
	{
		// Computes 0.5*ln((1+x)/(1-x)), defined for -1<x<1. At x=1 the result is +Infinity, and at
		// x=-1 it is -Infinity.
		double s=1.0+x;
		double var2 = 1.0-x;
		double res = 0.5*(Math.log(s) - Math.log(var2));
		return (res);
	}
	/**
	 * C a l c u l   d e    l a    v a r i a n c e  		C o v ( x1 , x2 )
	 * @param x1
	 * @param x2
	 * @param st
	 * @param en
	 * @return
	 */
	public static float covariance(float[]x1,float[]x2,int st,int en)
	{
		// This is the sample covariance over [st,en), divided by en-st-1, so the range needs at
		// least two elements. For example, x1=x2={1,3} gives means 2, sp 2 and result 2.
		float mean1 = mean(x1,st,en) ;
		float mean2 = mean(x2,st,en);

		float sp=0;
		for (int i=st;i<en;i++)
		{
			sp += (x1[i]-mean1)*(x2[i] - mean2) ;
		}
		return (sp/(en-st-1));
	}
	
	/* ========================================
	 * 
	 * R é g r e s s i o n   l i n é a i r e    s i m p l e
	 * 
	 ======================================== */
	/**
	 * Pente de la droite de régression linéaire simple
	 * R = docovar(x, y) / docovar(x, x)
	 * 						
	 */
	public static float slope(float[]x,float[]y,int st,int en)
	{
		// The same divisor in both covariances cancels, leaving sum((x-mx)(y-my))/sum((x-mx)^2).
		double b1= covariance(x,y,st,en) / covariance(x,x,st,en) ;
		return (float)b1;
	}

	/**
	 * Intercept de la droite de régression linéaire simple
	 * R = moy(y) - R*moy(x)
	 * 						
	 */
	public static float intercept(float b1 , float[]x,float[]y,int st,int en)
	{
		// b1 is expected to be the slope() result over the same range.
		double b0 = mean(y,st,en)  -  b1*mean(x,st,en) ;
		return (float)b0;
	}

	/**
	 * Ecart type
	 * S = racine(docovar(x, x))
	 * 						
	 */
	public static float standardDeviation(float[]x,int st,int en)
	{
		// Divides by n-1, unlike standardDeviation(float[]), which divides by N.
		return (float)Math.sqrt(covariance(x,x,st,en));
	}

	/**
	 * Moyenne
	 * 						
	 */
	public static float mean(float[]x,int st,int en)
	{
		float sp=0;
		for (int i=st;i<en;i++)
		{
			sp += x[i];
		}
		// en is exclusive. An empty range gives NaN.
		return (sp/(en-st));
	}

	/**
	 * Soustraction de deux vecteurs
	 * @param x1
	 * @param x2
	 * @return
	 */
	public static float[] difference (float[] x1 , float[] x2) {
		float [] newVector = new float[x1.length];
		for (int i=0; i<newVector.length; i++) {
			newVector[i] = x1[i] - x2[i];
		}
		return newVector;
	}

	/* ========================================
	 * 
	 * N o r m a l i s a t i o n     d e    l a      s e r i e
	 * 
	 ======================================== */

	/**
	 * Calcule le Z score
	 * @param x
	 * @return
	 */
	public static float [] zScore(float[] x)
	{
		float [] zscore = new float[x.length];
		float mu = mean(x);
		// Uses the population deviation. A constant series has sd 0 and yields all zeros instead
		// of NaN.
		float sd = standardDeviation(x);

		for (int i=0;i<x.length;i++)
		{
			if(sd==0) zscore[i]=0;
			else 	zscore[i] = (x[i] -  mu)/sd;

		}
		return (zscore);
	}

	/* ========================================
	 * 
	 * L e s     s e r i e s    e t    l e u r    c a r a c t e r i s t i q u e  . . .
	 * 
	 ======================================== */
	/**
	 * Taux de passage par l'axe des abscisses de la série
	 * @param x
	 * @return
	 */
	public static float  abscissaCrossingRate (float[] x) {

		float res=0 ;
		// Seeding lastB with x[0] means the first element counts only if it is zero. An empty
		// array throws here.
		float lastB = x[0];
		int i;

		for (i=0; i<x.length; i++)
		{
			if (x[i] > 0) {
				if (lastB < 0 ) res++; //on a croisé l'axe des abcisses
			} else if (x[i] < 0) {
				if (lastB > 0 ) res++; //on a croisé l'axe des abcisses
			} else {
				res++; //on passe par zéro !
			}
			lastB = x[i];
		}
		// After the loop i equals x.length. For example, {1,-1,0,2} counts the change to -1 and
		// the zero, giving 2/4 = 0.5.
		res = res/ (float)i;
		return(res);
	}

	/**
	 * Entropie
	 * @param a
	 * @return
	 */
	public static float entropy(float a)
	{
		// Uses the convention 0*log(0) = 0.
		if (a==0) return (0);
		return -a*(float)Math.log(a);
	}
	
	/**
	 * Returns sorted sample values 
	 * @param sampleDistribution
	 * @return
	 */
	public static double[] sampleCumulativeDistributionFunction (double[] sampleDistribution) {
		
		// Bounds are inclusive (0..length-1). computeQuartileInterval and getMedian read the
		// result as ascending.
		int[] sampleDistributionSortedIndexes = Sort.computeSortedIndexes(0, sampleDistribution.length-1, sampleDistribution, true);
		double[] sampleDistributionSorted = new double[sampleDistributionSortedIndexes.length];
		for (int i=0 ; i<sampleDistributionSortedIndexes.length ; i++)
			sampleDistributionSorted[i] = sampleDistribution[sampleDistributionSortedIndexes[i]];
		return sampleDistributionSorted;
	}
	
	/*
	 * Returns the value associated with the quartile in a sorted sample set
	 */
	public static double getQuartileAssociatedValue (double[] sampleCDF, double quartile) {
		// The index is truncated, not interpolated. For example, length 4 and 0.5 give index 1
		// (the lower middle value). quartile must lie in [0,1].
		return (sampleCDF[(int)((sampleCDF.length-1)*quartile)]);
	}
	
	/**
	 * Returns the quartile interval of a value in a sorted sample set
	 * @param sampleCDF
	 * @param sampleValue
	 * @return
	 */
	public static double[] computeQuartileInterval (double[] sampleCDF, double sampleValue) {
	
		// -1- find quartile interval in the cdf (minX maxX)
		double[] quartileInterval = new double[2];
		quartileInterval[0]=0;
		for (int j=0 ; j<sampleCDF.length ; j++) {
			// [0] ends at the last position strictly below the value, and [1] at the last position
			// less than or equal to it. For example, {1,2,2,3} with value 2 gives [0, 2/3]. A
			// value below all samples gives [0,0].
			if (sampleCDF[j]>sampleValue) return quartileInterval;
			else {
				quartileInterval[1] = (double)j/((double)sampleCDF.length-1);
				if (sampleCDF[j]<sampleValue){
					quartileInterval[0] = (double)j/((double)sampleCDF.length-1);
				}
			}
		}
		return quartileInterval;
	}

	/**
	 * Returns quartiles for an empirical sampleCDF
	 * @param sampleCDF
	 * @param samples
	 * @return
	 */
	public static double[] computeQuartile (double[] sampleCDF, double[] samples) {
	
		// -1- compute adequate quartiles compared to empirical cdf values
		double[] quartiles = null;
		quartiles = new double[samples.length];
		
		for (int i=0 ; i<samples.length ; i++) {
			// -1- find quartile interval in the cdf (minX maxX)
			double[] quartileInterval = computeQuartileInterval (sampleCDF, samples[i]);
			
			// -2- take the middle of the interval as the quartile value
			quartiles[i] = (quartileInterval[1]+quartileInterval[0])/2;
		}
		return quartiles;
	}
	
	/*
	 * Returns the median value for an ordered set 
	 */
	public static double getMedian (double[] sampleCDF) {
		return getQuartileAssociatedValue (sampleCDF, 0.5);
	}
	
}
