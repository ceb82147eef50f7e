package lpl.statistics;

/**
 * This class is a self enclosed version of "Numerical Recipes in C, Second Edition"
 * It permits to avoid to refer this book to get statistical functions... 
 *
 */
public class SpecialFunctions {

/* ========================================
 * 
 * C o e f f i c i e n t s
 * 
 ====================================== */
public static final double[] cofgamma={76.18009172947146,
	-86.50532032941678, 
	24.01409824083091,
	-1.231739572450155, 
	0.001208650973866179,
	-5.395239384953e-6};

	public static final double 	SER1=1.000000000190015,
	SER2=2.5066282746310007;

	/**
	 * Shared lazily filled cache where slot n-1 holds ln(n!). A 0 means "not yet computed", so n=1
	 * (ln 1 = 0) is recomputed every time.
	 */
	public static double[] factln_memory=null;
	public static final int N_FACTLN_MEMORY=1000;

	public static final int ITMAX=100;
	public static final double EPS=3e-7;  
	public static final double FPMIN=1.0e-30;  // FPMIN a number near the smallest representable floating-point number

/* ========================================
 * 
 * P u b l i c   f u n c t i o n s
 * 
 ====================================== */	

/**
 * gamma function ln(gamma(x))
 * From NUmerical Recipes in C 
 * 
 * Input parameters
 * double : x
 * Output
 * gamma value
 */
public static double gammln(double x) 
					throws ExceptionFunction
{
  int i;
  double y,tmp,ser;

  if (x<0.0) throw new ExceptionFunction(ExceptionFunction.OUT_OF_DEFINITION_DOMAIN);
  // x=0 returns 0 here instead of the pole.
  if (x==0.0) return 0.0;
  else
  {
	  y=x;
	  tmp=x+5.5;
	  tmp -= (x+0.5)*Math.log(tmp);
	  ser=SER1;
	  for (i=0;i<cofgamma.length;i++) ser += cofgamma[i]/(++y);

	  return (-tmp+Math.log(SER2*ser/x));
  }
}

/**
 * Logarithm of the factorial
 * For n, return ln(n!) 
 * 
 * Input
 * n : number
 * Output 
 * ln(n!) value
 */
public static double factln(int n) 
						throws ExceptionFunction
{
  if (n<0) throw new ExceptionFunction(ExceptionFunction.OUT_OF_DEFINITION_DOMAIN);
	  if ( n==0 ) return(0.0);
  else 
  {
	if (factln_memory==null) factln_memory=new double[N_FACTLN_MEMORY];
	// Values above N_FACTLN_MEMORY bypass the cache. n equal to it still fits in slot n-1.
	if (n>N_FACTLN_MEMORY)	return (gammln(1+n));
	if (factln_memory[n-1]!=0) return (factln_memory[n-1]);
	else
	{
		factln_memory[n-1]=gammln(1+n);
		return (factln_memory[n-1]);
	}
  }
}

/*
 * Returns factorial magnitude
 */
public static long factrl(int n)
{
	try {
		// exp(ln n!) is not an exact integer, so adding 0.5 before truncation rounds. For example,
		// 119.9999 becomes 120.
		return ((long)(0.5+Math.exp(factln(n))));
	} catch (ExceptionFunction e) {
		e.printStackTrace();
		return 0;
	}
}

/*
 * Calcule n!/(k!(n-k)!)
 * i.e. le nombre de façons de choisir k elements parmi n
 */
public static long bico(int n, int k) 
					throws ExceptionFunction
{
	 try {
		return ((long)(0.5+Math.exp(bicoln(n,k))));
	} catch (ExceptionFunction e) {
		e.printStackTrace();
		return 0;
	}
}

public static double bicoln(int n,int k) 
					throws ExceptionFunction
{

	 if (k>n) throw new ExceptionFunction(ExceptionFunction.INVALID_PARAMETERS);
	 
	try {
		return (factln(n)-factln(n-k)-(factln(k)));
	} catch (ExceptionFunction e) {
		e.printStackTrace();
		throw e;
	}
}

/**
 * From a binome law B(n,p), return the probability of k successes, n trials and p the success probability
 * @param n
 * @param k
 * @param p
 * @return
 * @throws ExceptionFunction
 */
public static double bidensity(int n,int k,double p) 
				throws ExceptionFunction
{

	 if (k>n) throw new ExceptionFunction(ExceptionFunction.INVALID_PARAMETERS);
	 
	try {
		// Working in log space keeps the large binomial coefficient from overflowing before it is
		// multiplied by small powers.
		return (Math.exp(bicoln(n,k)+(k==0?0.:k*Math.log(p))+(n-k==0?0.:(n-k)*Math.log(1.-p))));
	} catch (ExceptionFunction e) {
		e.printStackTrace();
		return 0;
	}
}

/**
 * Series representation of incomplete Gamma function
 * @param a
 * @param x
 * @param gln
 * @return
 * @throws ExceptionFunction 
 */
public static double gser(double a, double x, double gln) 
				throws ExceptionFunction 
{   
	int n; 
	double sum,del,ap;
 
	double gamser=0;

	if (x<0.0) throw new ExceptionFunction(ExceptionFunction.OUT_OF_DEFINITION_DOMAIN);
	if (x==0.0) gamser=0.0;
	else 
	{ 
		ap=a; 
		del=sum=1.0/a; 
		for (n=1;n<=ITMAX;n++)
		  { 
			++ap; 
			del *= x/ap; 
			sum += del; 
			// Stops once the new term is below EPS relative to the sum. Otherwise it throws after
			// ITMAX terms.
			if (Math.abs(del) < Math.abs(sum)*EPS)
			{ 
				return (sum*Math.exp(-x+a*Math.log(x)-(gln))); 
			} 
		  } throw new ExceptionFunction(ExceptionFunction.NUMBER_OF_ITERATIONS_TOO_SMALL);
	}
	return gamser;
}

/**
 * Continued fraction representation of incomplete Gamma function
 * @param a
 * @param x
 * @param gln
 * @return
 * @throws ExceptionFunction 
 */
public static double gcf(double a, double x, double gln) 
	throws ExceptionFunction
 {	
	int i;
	double del,h,an,b,c,d;
	double gammf;
	
    if (x<0.0) throw new ExceptionFunction(ExceptionFunction.OUT_OF_DEFINITION_DOMAIN);
	if (x==0.0) gammf=0.0;
	else
	{  
		b=x+1.0-a; 
		c=1.0/FPMIN; 
		d=1.0/b; 
		h=d;  

		/*
		Continued fraction evaluated by modified Lentz's method with b0 = 0.
		*/  
		for (i=1;i<=ITMAX;i++) 
		{ 
			// Each step applies one partial numerator an and denominator b of the continued
			// fraction. FPMIN keeps c and d away from zero.
			an = -i*(i-a); 
			b += 2.0; 
			d=an*d+b; 
			if (Math.abs(d) < FPMIN) d=FPMIN; 
			c=b+an/c; 
			if (Math.abs(c) < FPMIN) c=FPMIN; 
			d=1.0/d; 
			del=d*c; 
			h *= del; 
			if (Math.abs(del-1.0) < EPS) break; 
		} 
 
		// i exceeds ITMAX only if the loop ended without converging.
		if (i>ITMAX) throw new ExceptionFunction(ExceptionFunction.NUMBER_OF_ITERATIONS_TOO_SMALL);
		return h*Math.exp(-x+a*Math.log(x)-(gln));
  }
  return gammf;
}

public static double gammq(double a, double x) 
					throws ExceptionFunction
{
	double gamser,gammcf,gln;

	if (x<0.0) throw new ExceptionFunction(ExceptionFunction.OUT_OF_DEFINITION_DOMAIN);
	if (a<=0.0) throw new ExceptionFunction(ExceptionFunction.OUT_OF_DEFINITION_DOMAIN);

	gln=gammln(a);
	// The series converges quickly for x < a+1 and the continued fraction above it. gser yields
	// P(a,x), so Q = 1-P.
	if (x < (a+1.0)) 
	{
	  gamser=gser(a,x,gln); 
	  return 1.0-gamser;           
	} else {  
	  gammcf=gcf(a,x,gln); 
	  return gammcf;           
	}
}

public static double erff(double x) 
					throws ExceptionFunction
{
  // Uses erf(x) = P(1/2, x^2) for x >= 0, mirrored for negative x because erf is odd.
  return x < 0.0 ? gammq(0.5,x*x)-1.0 : 1.0-gammq(0.5,x*x);
}

public static double erfc(double x) 
						throws ExceptionFunction
{
  return x < 0.0 ? 2.0-gammq(0.5,x*x) : gammq(0.5,x*x);

}

/**
 * 
 * @param q The reduced value already divided by the square root of 2   q = (x-mu)/(sigma*sqrt(2))
 * @return The cdf normal law
 * @throws ExceptionFunction
 */
public static double cdf_normal_law(double q) 
						throws ExceptionFunction
{
	// Phi(z) = (1 + erf(z/sqrt(2)))/2. The caller passes z/sqrt(2). For example, q=0 gives 0.5.
	return (1.+erff(q))/2.0;
}

/**
 * 
 * @param nu The number of degrees of freedom
 * @param chi2 The chi-square value to compute the risk
 * @return The Risk
 */

public static double chi2Risk (double nu,double chi2) 
{
	try 
	{
		// Upper-tail chi-square probability Q(nu/2, chi2/2). An exception with chi2 <= 0 yields 1;
		// with chi2 > 0, NaN.
		return gammq(0.5*nu,0.5*chi2);
	} catch (ExceptionFunction e) {
		if (chi2 > 0.0) {
			return Double.NaN;
		}
		return (1.);
	}
}
}
