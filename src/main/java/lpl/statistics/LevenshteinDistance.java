package lpl.statistics;

import lpl.io.file.DefaultPath;
import lpl.util.array.ArrayOfInt;
import lpl.util.vector.IntVector;

/**
 * calcul de la distance de Levenshtein entre 2 séquences
 * Utilise la programmation dynamique.
 *
 */
public class LevenshteinDistance
{ 
	/**
	 * These fields are filled by the last LD call. printMatrix and back read them, so they must
	 * run after LD on the same instance.
	 */
	int[][] matrix;
	int m;
	int n;
	int[] transfo1;
	int[] transfo2;
	
	/**
	 * Codes stored in transfo1 and transfo2; 0 means a position was never set. MinimumRank reuses
	 * REMOVED and SUBSTITUTED as "second argument" and "third argument".
	 */
	public static final int CONSERVED=3;
	/*
	 * Itinerary
	 */
	public static final int SUBSTITUTED=2;
	public static final int REMOVED=1;
	
	
  //****************************
  // Get minimum of three values
  //****************************
  private int Minimum( int a, int b, int c)
  {
    int mi;

    mi=a;
    if(b<mi) {
      mi = b;
    }
    if(c < mi) {
      mi = c;
    }
    return mi;

  }


  //*****************************
  // Compute Levenshtein distance
  //*****************************
  public int LD(String s, String t)
  {

    //Step 2
    m = s.length();
    n = t.length();
    matrix=new int[m+1][n+1];
    //Step 3
    int i,j;
    for(  i = 0; i <= m; i++)
    {
      // Row 0 and column 0 hold the cost of building a prefix from nothing. For example, "UMBO"
      // against "GAMBOL" ends at 3.
      matrix[i][0]=i;
    }

    for( i = 0;i <= n; i++) {
      matrix[0][i]=i;
    }
    if(m == 0) {
      return n;
    }
    if(n == 0) {
      return m;
    }
    //Step 4

    for(  i = 1;i <= m; i++)
    {
      char ch1 = s.charAt(i-1);

      //Step 5
      for(  j = 1;j <= n; j++)
      {
          char ch2 = t.charAt(j-1);

      //Step 6

        int cost=0;
        if ( ch1 == ch2) cost=0;
        else cost=1;

        //Step 6A: Cell d[i,j] of '2-D matrix is equal to the minimum of:
        //d[i-1,j] + 1; // Deletion
        //d[i,j-1] + 1; //Insertion
        //d[i-1,j-1] + cost; // Substitution
        
        matrix[i][j]=Minimum(matrix[i-1][j] +1,matrix[i][j-1] +1,matrix[i-1][j-1] + cost);
      }
    }
    //Step 7
    return matrix[m][n];
  }

  public int LD(IntVector s, IntVector t)
  {

	//Step 2
	m = s.size();
	n = t.size();
	matrix=new int[m+1][n+1];
	//Step 3
	int i,j;
	for(  i = 0; i <= m; i++)
	{
	  matrix[i][0]=i;
	}

	for( i = 0;i <= n; i++) {
	  matrix[0][i]=i;
	}
	if(m == 0) {
	  return n;
	}
	if(n == 0) {
	  return m;
	}
	//Step 4

	for(  i = 1;i <= m; i++)
	{
	  // Same recurrence as the String version, comparing int elements.
	  int ch1 = s.get(i-1);  

	  //Step 5
	  for(  j = 1;j <= n; j++)
	  {
		  int ch2 = t.get(j-1);

	  //Step 6

		int cost=0;
		if ( ch1 == ch2) cost=0;
		else cost=1;
		
		//Step 6A: Cell d[i,j] of '2-D matrix is equal to the minimum of:
		//d[i-1,j] + 1; // Deletion
		//d[i,j-1] + 1; //Insertion
		//d[i-1,j-1] + cost; // Substitution
		matrix[i][j]=Minimum(matrix[i-1][j] +1,matrix[i][j-1] +1,matrix[i-1][j-1] + cost);
	  }
	}
	//Step 7
	return matrix[m][n];
  }
  
  
  public String printMatrix()
  {String s=new String();
  String r=new String();
  String sNum = null;
  for(int i=0;i<this.m+1;i++)
  {
	  r= new String();
	  for(int j=0;j<this.n+1;j++)
	  {
		  r+="\t"+this.matrix[i][j];
	  }
	  s+="\n"+r;
  }
	 return(s);
  }
  
  /*
   * Rank of minimum  => to compute sequence transform 
   */
  private int MinimumRank( int a, int b, int c)
  {
    // The strict comparisons let the earlier argument win ties, so the first (diagonal) argument
    // is preferred.
    int mi;
    int rank=0;
    mi=a;
    if(b<mi) {
      mi = b;
      rank=REMOVED;
    }
    if(c < mi) {
      mi = c;
      rank=SUBSTITUTED;
    }
    return rank;

  }
  /**
   * Compute the transformation of each sequence from the distance matrix
   */
  public void back()
  {
	int i=m,j=n;
	transfo1=new int[this.m];
	transfo2=new int[this.n];
	// A REMOVED rank consumes an element of the second sequence and a SUBSTITUTED rank one of the
	// first. d swaps which neighbour is tested second.
	boolean d=m>n;
	while  (i>0 && j>0)
	{
		int  minRank;
		/*
		 * DEPENDING ON WHICH LENGTH IS GREATER, WE HAVE A ASYMETRY ON THE COMPUTATION
		 * WHICH STRING WOULD BE MOST OPTIMAL: start from the less common branch in
		 * Levenshtein Table
		 */
		if(d) { minRank=MinimumRank(matrix[i-1][j-1],matrix[i-1][j], matrix[i][j-1]); if(minRank!=0) minRank=REMOVED+SUBSTITUTED-minRank; }
		else  minRank=MinimumRank(matrix[i-1][j-1],matrix[i][j-1], matrix[i-1][j]);
		if ( minRank==REMOVED)
		{
			transfo2[j-1]=REMOVED;
			j--;
		}
		else if ( minRank==SUBSTITUTED)
		{
			transfo1[i-1]=REMOVED;
			i--;
		}

		else 
		{
			// An unchanged value across the diagonal means zero cost, that is, equal elements.
			if(matrix[i-1][j-1]==matrix[i][j])
			{
				transfo2[j-1]=CONSERVED;
				transfo1[i-1]=CONSERVED;
			}
			else
			{
				transfo2[j-1]=SUBSTITUTED;
				transfo1[i-1]=SUBSTITUTED;
			}
			i--;j--;
		}
	}
	// Once one sequence is used up, the rest of the other is marked REMOVED.
	while (i>0)
	{
		transfo1[i-1]=REMOVED;
		i--;
	}
	while (j>0)
	{
		transfo2[j-1]=REMOVED;
		j--;
	}

	
  }
  

  

  /*
   * return the desired transformation result
   */
  public int[] getTransformationResult (int element) {
	  // 0 selects the first sequence and any other value the second. Both are null until back has
	  // run.
	  if (element==0) return transfo1;
	  else return transfo2;
  }

  

  //****************************
  // Usage example
  //****************************
  public static void main(String[] args)
  {
	  DefaultPath df=new DefaultPath();
	  LevenshteinDistance ld=new LevenshteinDistance();
	  
	  
	  String a1="UMBO";
	  String a2="GAMBOL";
	  int distance=ld.LD(a1,a2);
	  
	  System.out.println(a1+"\t"+a2+"\t"+distance);
	  
	   a1="ELEFACVINT";
	   a2="ELEPHACVANT";
	  
		 a1 = "éléphantfmjqfuzapùdsqjdùdqsùjddajifhdfdsdqsdQ*dk dzdk*dD*^dD¨*FJofµfqslm*ff*QfdQSµfµfQsQFf";
		 a2= "éléfantsdqsdazreARFGGLKEDPZDLDFZAM%IKZADAZ%MDAZDµMDZA%DMLDM%µDKQSDQSDDDKSDSQLMDqsmdlsdqdqdddqsdqd";
		 int distance2= ld.LD(a1,a2);
		 System.out.println(a1+"\t"+a2+"\t"+distance2);

		 System.out.println(ld.printMatrix());
		 ld.back();
		 System.out.println(ArrayOfInt.toString(ld.transfo1));
		 System.out.println(ArrayOfInt.toString(ld.transfo2));
  }
}
