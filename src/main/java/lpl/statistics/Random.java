package lpl.statistics;

import lpl.util.sort.Sort;

/**
 * Random functions
 * 
 */
public class Random {

    // The list of cumulative empirical distribution probability for a multinomial distribution random generation
	private double[] probas_cumul =null;
	
	
	// Definition of the random number generator
		private int 
		iff,			
		inext,
		inextp,
		ma[],
		MBIG=1000000000,
		MSEED=161803398,
		MZ=0; 
		
	/**
	 * Scales integers in [0,MBIG) into [0,1).
	 */
	private float FAC= (1.0f/MBIG);
	
	private int entier;
	
/**
 * Initialize a random call with a given random seed
 * @param seed
 */
	public Random(int seed) {
	    
		iff=0;
		
		// Only a negative seed fills ma; any other seed is refused.
		if (seed<0) 
	    {
	      iff = 1;
	      int  zmj,mj,i,ii,mk;
	      int k;

	      mj=modulo((MSEED + seed),MBIG); 
	      ma= new int[56];
	      // Slots 1..55 are used, and slot 0 is never read, because the indices wrap from 56 to 1.
	      ma[55]=mj;
	      ma[0]=0;
	      mk=1;
	      for(i=1;i<55;i++) 
	      {       
	        // 21 and 55 share no factor, so i=1..54 fills every slot 1..54 exactly once.
	        ii=modulo(21*i,55);
	        ma[ii]=mk;
	        mk=mj-mk;
	        mj=ma[ii];
	        if (mk < MZ) mk += MBIG;
	      }
	      for (k=1;k<5;k++)
	        for(i=1;i<56;i++)  
	        {
	          zmj=i+30;
	          ii=1+modulo(zmj,55);
	          ma[i] -= ma[ii];
	          if (ma[i] < MZ) ma[i] += MBIG;
	        }
	      inext=0;
	      // The two indices advance together and wrap identically, so their lag of 31 never
	      // changes.
	      inextp=31;

	    }
	  else
	     
		  throw new IllegalArgumentException("La graine "+(seed)+" doit etre négative !");
	}
	/**
	 * Random algorithm
	 * @return
	 */
	 public float ran3() {
/*----------------------------------------------------------------
-  Random number generator from Numerical Recipes 
-  return a uniform random deviate between 0.0 and 1.0.
 */
	      long mj;	

	      inext++;
	      if (inext == 56) inext=1;
	      inextp++;
	      if (inextp == 56) inextp =1;
	      mj=ma[inext]-ma[inextp];
	      if(mj < MZ) mj += MBIG;
	      ma[inext]=(int)mj;
	      // mj lies in [0,MBIG). Float rounding of mj*FAC can still produce 1.0.
	      return ( mj*FAC);
	 }
	 /**
	  * Random call
	  * @param min
	  * @param max
	  * @return
	  */
	public float ranReel(float min,float max)
	 {
		 return (ran3()*(max-min)+min);
	 }

	/**
	 * Random value in a vector
	 * 
	 */
	public double ranValue( double[] values)
    {
    	// ranInteger includes its bound, so every index 0..length-1 can be drawn.
    	return(values[ranInteger(values.length-1)]);
    }
	
	/**
	 * create gaussian cumulative density function inverse table
	 * Number of values driven by seed 
	 */
	public static double[] createGaussianCDFInverseTable (int seed, double mean, double standardDeviation) {

		//compute a Gaussian table by inverting the normal CDF
		double[] table = new double[seed];
		
		// reduce gaussian law
		double normal = 0;
		double integrale = 0;
		double pas = 0.0001;
		double racine = Math.sqrt(2);
		// val is the standard normal z, divided by sqrt(2) before the cdf call. The scan starts at
		// -2*log10(seed), for example -4 for 100 entries, and climbs by pas.
		double val = -2 * Math.log10(seed);

		// table building
		for (int i = 0; i < seed; i++) {

			// With this p, for example 3 entries give 0.25, 0.5 and 0.75. p avoids 0 and 1, whose
			// quantiles are infinite. val is not reset, since p only grows.
			double p = (i + 1) / (double) (seed + 1);
		
			// CDF building
			while (p > integrale ) {
					try {
						integrale= SpecialFunctions.cdf_normal_law(val/racine);
					} catch (ExceptionFunction e) {
						e.printStackTrace();
					}
					val += pas;
			}
			normal= val;
			table[i]=  mean + normal*standardDeviation ;
		   }
		return table;
	}

/**
 * Random entier
 */
 public int ranInteger(int max)
	 {
	  // This clamp covers ran3 rounding up to 1.0. The result lies in [0,max].
	  entier=(int)(ran3()*(max+1));
	  if(entier==max+1) return(max);
	  else return(entier);
	 }
 
 /**
  * Random entier
  */
 public int ranInteger(int min,int max)
  {
	  float a=(ran3()*(1+max-min));
	  if(a==1+max-min) return(max);
	  else return(min+(int)a);
  }
 
 /**
  * Random permutation of n indexes
  * @param n
  * @return indexes sorted by independant random values
  */
 public int[] ranIndexes(int n)
 {
	 float[] a = new float[n];
	 for (int i=0;i<a.length;i++)
	 { 
		 a[i]=ran3();
	 }
	 // Sorting indexes by independent random keys yields a permutation of 0..n-1.
	 return (Sort.computeSortedIndexes(0, n-1, a, true));

 }

 /**
  * Create a random filter to extract p ids from a total <eta
  * Remove redundant numbers if appear such, so the filter is composed of p values to true.
  * 
  */
 public  boolean[] ranFilter(int eta,int p)
 {
	 boolean[] res=  new boolean[eta];
	 int rnd,i=0;

	for(i=0;i<p;i++)
	 	{
	 		rnd=-1;
	 		while (rnd==-1 || res[rnd]) rnd=ranInteger(eta-1);
	         res[rnd]=true;
	    }
	 return (res);
 }
 
 /**
  * Create a cumulative distribution function from a multinomial distribution 
  * 
  */
 public void createCumulativeDistributionFromMultinomial(double[] distrib) {

	 // The table has length+1 entries starting at 0. For example, {0.2,0.8} gives {0,0.2,1.0}.
	 probas_cumul = new double[distrib.length+1];
	 probas_cumul[0]=0.0;
	 for (int i=1 ; i<probas_cumul.length ; i++) {
		 probas_cumul[i]=probas_cumul[i-1]+distrib[i-1];
	 }
 }
 
 /**
  * Set the cumulative distribution function from a multinomial distribution 
  */
 public void setCumulativeDistribution (double[] probas_cumul) {
	 this.probas_cumul = probas_cumul;
 }
 
 /**
  * Get the cumulative distribution function from a multinomial distribution 
  * 
  */
 public double[] getCDFInverseTable () {
	 return probas_cumul;
 }
 
 /**
  * Draw a multinomial distribution from a given cumulative empirical distribution
  * @param samples
  * @return
  */
 public int[] ranMultinomial (int samples) {

	 int[] multinomial = new int[probas_cumul.length-1];
	 for (int i=0 ; i<samples ; i++) {
		 multinomial[ranMultinomial()]++;
	 }
	 return multinomial;
 }
 
 /**
  * Create a random sampling from a multinomial distribution
  */

 public int[] ranSampleMultinomial (int samples) {
	 
	 int[] sampling = new int[samples];
	 for (int i=0 ; i<samples ; i++) {
		 sampling[i]=ranMultinomial();
	 }
	 return sampling;
 }
 
 /**
  * One mutinomial draw from the CDF
  */

  public int ranMultinomial () {

	 double probaCumul = ran3();
	 int j=0;
	 // j becomes the last index whose cumulative value is less than or equal to the draw. For
	 // example, with {0,0.2,1.0} a draw of 0.5 gives j=1.
	 for (int i=1; i<probas_cumul.length && 
			 		!(probaCumul<probas_cumul[i]) ; i++) j=i;
	 // A draw at or above the final total falls into the last category.
	 if (j==probas_cumul.length-1) return j-1;
	 else return j;
 }
  
 /**
  * Remainder of the integer division of a by b
  * @param a
  * @param b
  * @return
  */
 private int modulo(int a,int b)
 { 
     // This matches Java's % for ints: the remainder takes the sign of a.
     return (a-((a/b)*b));
 }


}
