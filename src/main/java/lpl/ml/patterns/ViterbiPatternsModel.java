/*
 * Finds the most probable sequence of pattern states for a sequence of multi-candidate
 * observations with a Viterbi search over ViterbiPattern transitions, and drives the tree
 * factorization that repeats that search. Each step extends every pattern reached so far by the
 * transitions its candidate categories allow. Scores are summed log-probabilities kept per time
 * row and target pattern, with a back-pointer, the transition index and the inserted category
 * path. A per-pattern stack can reject a transition, and when no transition fits, a heavily
 * penalised bigram fallback is used. Long sequences are cut into windows whose terminal scores
 * seed the next window. Throughout, 0.0f in a score row means the pattern is not reached, and
 * initializeGlobalParameters must run before any search.
 */
package lpl.ml.patterns;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.ml.category.SequenceStack;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.Features;
import lpl.tal.category.FeaturesDefinition;
import lpl.tal.category.FeaturesObs;
import lpl.tal.category.MSObservation;
import lpl.tal.category.MSTreeCategory;
import lpl.tal.patterns.PatternFeaturesObs;
import lpl.tal.patterns.PatternsDefinition;
import lpl.tal.sample.TreeSample;
import lpl.util.array.ArrayOfInt;

import talvaLio.InformationAccords;

public class ViterbiPatternsModel extends AbstractTreeParser
{
	/**
	 * Penalty added to each fallback transition to a bigram pattern, so such paths lose to any
	 * path built from real transitions of similar length.
	 */
	static public final float LOG_PROBA_NO_SOLUTION = -100.0f;
	// pour le parcours d'arbre et factorisation de phrases
	protected MSObservation msobservation_root_closing = null;
	protected MSObservation msobservation_root_opening = null;

	/**
	 * Per-pattern stacks for the current time row (source) and for the row being built (target);
	 * evolutionViterbi swaps them at the end of each step, and initialize clears both.
	 */
	SequenceStack [] g_source_stack_array;
	SequenceStack [] g_target_stack_array;
	public CategoriesDefinition cd = null;
	protected int indice_densite_pur;
	protected int indice_observation_courante_pur;
	
	/**
	 * Filled by initializeGlobalParameters with a uniform distribution, e.g. a range of 50 gives
	 * 0.02 in every cell.
	 */
	protected float [] OBS_PAS_D_INFORMATION;
	// Viterbi
	protected float   [][] g_logproba_max;
	/**
	 * Back-pointer tables indexed [time][target pattern]: the source pattern of the best
	 * transition and, in g_sequence_max, the category path it inserted; row 0 holds start scores
	 * only.
	 */
	protected int     [][] g_indice_max;
	protected int     [][][] g_sequence_max;
	/**
	 * Number of observations consumed in the current window; row g_t_viterbi holds the newest
	 * scores.
	 */
	protected int g_t_viterbi;
	
	/**
	 * Maps each pattern index to its rank among the patterns reached in row 0 of the current
	 * window, or -1; links one window's solutions to the previous window's.
	 */
	protected int   [] g_correspondance_Vector_Indice;
	protected int g_ipatronmax;
	/**
	 * Set only by the unsplit branch of computeOptimalPath.
	 */
	protected int [][]	 solutionOptimum;
	/**
	 * Sequences with at least this many observations are split into windows of this length; -1
	 * disables splitting.
	 */
	protected int	         tailleSequenceMaximum = 10;
	protected boolean        decoupageSolution;
	protected float g_logproba_optimum = 0.0f;
	protected MSObservation observation_courante;
	protected PatternFeaturesObs [][] g_pattern_features_obs_max;
	protected FeaturesObs solution_features_obs [];
	/**
	 * Index of the winning transition per [time][target pattern]; -1 marks a bigram fallback.
	 */
	protected int [][] g_cas_max;
	public boolean verbose = false;
	public boolean one_pattern = true;
	/**
	 * Category index to the index of the pattern whose bigram category it is, built by
	 * computeBigramPatternIndexes.
	 */
	private int [] bigram_pattern_indexes;


	//************************************************************** METHODES
	
//	Constructor
	public ViterbiPatternsModel(File pathname,String filename)
	{
		// Reads the pattern count, then that many patterns, from the given file.
		viterbi_patterns =loadViterbiPatterns(pathname, filename);				
	}
	
	/**
	 * Each element of the vector must be a ViterbiPattern, or the cast throws ClassCastException.
	 */
	public ViterbiPatternsModel(Vector v_pattern_array)
	{
		viterbi_patterns = new ViterbiPattern [v_pattern_array.size()];			  
		for (int i=0;i< v_pattern_array.size();i++)			 
			viterbi_patterns[i]=(ViterbiPattern)v_pattern_array.get(i);
	}

	public ViterbiPatternsModel(ViterbiPattern [] pvpatterns)
	{
		// Keeps the given array itself, so later changes to it are seen by the model.
		viterbi_patterns = pvpatterns;	
	}	
	
	
	@Override
	public void initializeGlobalParameters()
	{
		int i;
		// Takes the category range from the first pattern, so the pattern array must not be empty.
		category_indexes_range= viterbi_patterns[0].getCategoryIndexesRange();
		number_of_patterns =viterbi_patterns.length;
		
	
		/* Initialisations :
		 * OBS_PAS_D_INFORMATION
		 */
		OBS_PAS_D_INFORMATION = new float[category_indexes_range];
		float proba = (float)1.0/(float)category_indexes_range;
		for (i=0;i<category_indexes_range;i++)
			OBS_PAS_D_INFORMATION[i] = proba;	
				
		g_correspondance_Vector_Indice = new int[number_of_patterns];
		// computeBigramPatternIndexes reads categories_definition, which must be set before this
		// call, as main does with setCategoriesDefinition.
		initializeRootNodeVariables();
		computeBigramPatternIndexes();
	}


	@Override
	public void initialize(int dimensionSequence)
	{
		// Rows are dimensionSequence+1 because row 0 holds the start scores and row t the scores
		// after t observations. When splitting, rows are capped: with tailleSequenceMaximum 10 and
		// 25 observations, dimensionSequence becomes 11 and 12 rows are allocated.
		if (tailleSequenceMaximum== -1 || dimensionSequence < tailleSequenceMaximum)
		{
			decoupageSolution = false;
		}
		else
		{
			decoupageSolution = true;
			dimensionSequence = tailleSequenceMaximum+1;
		}

		// New Java arrays are zero-filled, so every pattern starts as not reached.
		g_logproba_max  = new float            [dimensionSequence+1][number_of_patterns];
		g_indice_max    = new int              [dimensionSequence+1][number_of_patterns];

		g_cas_max		= new int			   [dimensionSequence+1][number_of_patterns];

		g_sequence_max  = new int  [dimensionSequence+1][number_of_patterns][];
		g_pattern_features_obs_max = new PatternFeaturesObs [dimensionSequence+1][number_of_patterns];
		// Fresh stack arrays: evolutionViterbi rebuilds a source stack from the pattern id when
		// none is present.
		g_source_stack_array = new SequenceStack [number_of_patterns];
		g_target_stack_array = new SequenceStack [number_of_patterns];
		g_t_viterbi = 0;
	}

	public void addObservation(MSObservation obs)
	{
		// Stores the observation that the next evolutionViterbi call will consume.
		this.observation_courante = obs;		
	}
	/**
	 * Calcule le chemin optimal de Viterbi pour la séquence d'observations.
	 */
	@Override
	public int[][] computeOptimalPath(int rootIndex, Vector v_observations)
	{
		// Same threshold as initialize: with tailleSequenceMaximum 10, a 9-observation sequence is
		// decoded whole and a 10-observation one in windows.
		if (tailleSequenceMaximum== -1 || v_observations.size() < tailleSequenceMaximum)
		{
			decoupageSolution = false;
			
		}
		else
		{
			decoupageSolution = true;
			
		}

	    if (decoupageSolution) System.out.println("PMV Accord : Découpage solution = " + decoupageSolution );
	    if (! decoupageSolution) System.out.println("PMV Accord : Sans découpage solution = ");
 
		if (decoupageSolution)
		{

/*............  PHRASE TROP LONGUE POUR ETRE ANALYSEE TELLE QUELLE  ............*/

			int i, j, k, n, compt, i0;
			float log0;
			Vector v_tree_structure = new Vector();
			Vector v_correspondance = new Vector();
			int iprochain, iobservation, index_solution;
			float [] mimic0 = null;
			int [][] solution, this_solution;
			Vector this_vector, this_vector2;

			// Sizes the tables for one window, not for the whole sequence.
			this.initialize(v_observations.size());

			// A tiny negative start score marks the root pattern as reached, since
			// evolutionViterbi only expands patterns whose score is below zero and 0.0f means
			// unreached.
			g_logproba_max[0][rootIndex] = -1e-11f;

			iobservation = 0;
			// Length of the first window; later windows take what remains, capped at
			// tailleSequenceMaximum.
			iprochain = tailleSequenceMaximum;

			while (iobservation < v_observations.size())
			{
				for (n = 0; n < iprochain; n++)
				{
					this.addObservation((MSObservation)v_observations.get(iobservation));
					this.evolutionViterbi();
					iobservation ++;
				}

				// Ranks the patterns reached at this window's start; these are the previous
				// window's reached end patterns, in the same order, since row 0 was seeded from
				// its terminal scores.
				calculCorrespondanceVectorIndice();

				Vector v_solutions_optimales = new Vector();
				Vector v_correspondance0 = new Vector();

				// Backtracks from every pattern reached at the window end. The two vectors stay
				// parallel, so the solution at rank r comes with the rank of its start pattern
				// among row 0's reached patterns.
				for (i=0; i < viterbi_patterns.length; i++)
				{
					int [][] solutionOptimale = calculSolutionViterbi(i);
					if (solutionOptimale != null)
					{
						v_solutions_optimales.add(solutionOptimale);
						i0 = calculIndiceVectorOrigine(i);
						v_correspondance0.add(new Integer(i0));
					}
				}

				v_tree_structure.add(v_solutions_optimales);
				v_correspondance.add(v_correspondance0);
				// Terminal scores of this window, used to seed the next one and, after the last
				// window, to choose the best path.
				mimic0 = this.getLogprobaViterbiTerminales();

				// Remaining observations, capped; e.g. 25 observations with windows of 10 give
				// windows of 10, 10 and 5, and the loop ends when none remain.
				iprochain = v_observations.size()-iobservation;
				if (iprochain > tailleSequenceMaximum) iprochain = tailleSequenceMaximum;
				// Reinitialising discards back-pointers and stacks, so copying the terminal scores
				// into row 0 is what carries the paths into the next window.
				this.initialize(iprochain);
				g_t_viterbi = 0;
				for (i = 0; i < viterbi_patterns.length; i ++)
				{
					g_logproba_max[g_t_viterbi][i] = mimic0[i];
				}
			}

			// i0 : rang du meilleur patron parmi les patrons atteints
			i0 = - 1;
			// Picks the best reached terminal pattern and keeps its rank among reached patterns,
			// since the stored solutions are indexed by rank. E.g. scores {0, -5, -3}: pattern 1
			// gets rank 0 with -5, then pattern 2 gets rank 1 and wins with -3, so i0 is 1.
			compt = 0;
			log0 = 0.0f;
			for (i = 0; i < viterbi_patterns.length; i ++)
			{
				if (mimic0[i] != 0.0f)
				{
					if ((log0 == 0.0f) || (mimic0[i] > log0))
					{
						log0 = mimic0[i];
						i0 = compt;
					}
					compt ++;
				}
			}

			// Average log-probability per observation over the whole sequence.
			this.g_logproba_optimum = log0 / (float)v_observations.size();

			// Filled from the last row backwards, one window at a time.
			solution = new int[v_observations.size()][];
			index_solution = solution.length - 1;

// Récup. des temporaires pour former la solution
			for (k = v_tree_structure.size() - 1; k >= 0; k --)
			{
				// Goes through the windows from last to first: i0 selects the solution of window k
				// by rank, and its recorded origin rank then selects the solution in window k-1.
				this_vector = (Vector)v_tree_structure.get(k);
				this_vector2 = (Vector)v_correspondance.get(k);
				this_solution = (int[][])this_vector.get(i0);

				// Copies this window's rows in reverse, so they land just before the rows of the
				// later windows already placed.
				for (i = this_solution.length - 1; i >= 0; i --)
				{
					solution[index_solution] = new int[this_solution[i].length];
					for (j = 0; j < this_solution[i].length; j ++)
					{
						solution[index_solution][j] = this_solution[i][j];
					}
					index_solution --;
				}

				i0 = ((Integer)this_vector2.get(i0)).intValue();
			}
			return solution;
		}
		else
/*............  PHRASE ASSEZ COURTE POUR ETRE ANALYSEE TELLE QUELLE  ............*/
		{
			// Short sequence: one pass with a single final backtrack.
			this.initialize(v_observations.size());

			g_logproba_max[0][rootIndex] = -1e-11f;
			for (int i=0; i < v_observations.size(); i++)
			{
				this.addObservation((MSObservation)v_observations.get(i));
				this.evolutionViterbi();
			}
			// This backtrack brings g_t_viterbi back to 0.
			int [][] solution = this.calculSolutionViterbi();
			this.solutionOptimum = solution;
			return solution;
		}
	}

	/**
	 * Example: with patterns 0 and 2 reached in row 0 and pattern 1 not, the table becomes {0, -1,
	 * 1}.
	 */
	public void calculCorrespondanceVectorIndice()
	{
		int i;
		int compt=0;
		for (i=0; i<viterbi_patterns.length; i++)
		{
			if (g_logproba_max[0][i] != 0.0f)
			{
				g_correspondance_Vector_Indice[i] = compt;
				compt++;
			}
			else g_correspondance_Vector_Indice[i] = -1;
		}
	}
	
	/**
	 * Advances the search by one observation: fills row g_t_viterbi+1 from row g_t_viterbi, falls
	 * back to bigram patterns if nothing was written, then swaps the stacks and increments
	 * g_t_viterbi. addObservation must be called first.
	 */
	public void evolutionViterbi()
	{
		int p, i;
		float proba;

		// Selects the stack-checked transition rule below.
		boolean STACKS_MODELS = true; // model_patterns avec piles

        int top_stack_category_index=-1;
		SequenceStack result_stack = null;
		boolean aucune_solution = true;

		this.verbose = false;

if (this.verbose) System.out.println("********************************************************");
if (this.verbose) System.out.println("Evolution Viterbi t = "+ g_t_viterbi);

	    // Only reached patterns, those with a negative score, are expanded.
	    for ( p=0; p < viterbi_patterns.length; p++)
	    {			
		float g_logproba_max_source = g_logproba_max[g_t_viterbi][p];
		if (g_logproba_max_source < 0)
		{
if (this.verbose) System.out.println("--------------------------------------------------");
if (this.verbose) System.out.println("pattern "+p+" : "+cd.toCategoriesString(viterbi_patterns[p].pattern_id));
if (g_sequence_max[g_t_viterbi][p]!=null)
{
if (this.verbose) System.out.println("path "+p+" : "+cd.toCategoriesString(g_sequence_max[g_t_viterbi][p]));
}
		// Builds a stack from the pattern id when none was carried over, as on a window's first
		// step or after a fallback step.
		if ((STACKS_MODELS == true)
		&&  (g_source_stack_array[p] == null))
			  g_source_stack_array[p] =
			  SequenceStack.createStack(categories_definition, viterbi_patterns[p].pattern_id, 1);



// Each candidate category of the observation is tried with its own probability.
for (i=0; i != observation_courante.mscategories_obs.size(); i++)
{
	int my_category_index=observation_courante.mscategories_obs.get(i).index;
	float mp=observation_courante.mscategories_obs.get(i).proba;


	for (int motif = 0; motif < viterbi_patterns[p].getNumberOfCategoryTargetPatternTransitions(my_category_index); motif++)
	{
		// Score of a transition: e.g. source -2.0, transition -1.5 and candidate probability 0.5
		// give -2.0 - 1.5 - 0.69 = -4.19.
		proba = g_logproba_max_source
		+        viterbi_patterns[p].getLogProbability(my_category_index, motif)
		+        (float) Math.log(mp);

 				int my_pattern_index=viterbi_patterns[p].getTargetPatternIndex(my_category_index, motif);

	if (STACKS_MODELS)
	{

		// Applies the inserted category path to the source pattern's stack; a null result rejects
		// this transition.
		result_stack = 
			g_source_stack_array[p]
			.formStack(categories_definition,
		viterbi_patterns[p].getInsertedCategoryPath(my_category_index,motif),1);


if (this.verbose) 
{
if (result_stack!=null)
System.out.println(motif + "   insert = "+cd.toCategoriesString(viterbi_patterns[p].getInsertedCategoryPath(my_category_index,motif))+ "  target = "+cd.toCategoriesString(viterbi_patterns[my_pattern_index].pattern_id)+ "proba = " +proba + "    Syntax = " + true + " " +cd.getIdFromGlobalTreeIndex(my_category_index) +" : "+cd.toCategoriesString(result_stack.stack));
else
System.out.println(motif + "   insert = "+cd.toCategoriesString(viterbi_patterns[p].getInsertedCategoryPath(my_category_index,motif))+ "  target = "+cd.toCategoriesString(viterbi_patterns[my_pattern_index].pattern_id)+ "proba = " +proba + "    Syntax = " + false + " ");
}

// An unreached target takes any score; otherwise the new score must be at least the stored one, so
// on ties the later source or transition wins.
if ( result_stack != null
&&   ((g_logproba_max[g_t_viterbi+1][my_pattern_index] == 0.0f) || 
	  (proba >= g_logproba_max[g_t_viterbi+1][my_pattern_index]) ))
{
	//1max. MAX backpointing
					g_logproba_max[g_t_viterbi+1][my_pattern_index] =
						proba;

				g_indice_max[g_t_viterbi+1]  [my_pattern_index] =p;
				g_cas_max   [g_t_viterbi+1]      [my_pattern_index] =motif;

				
	g_sequence_max[g_t_viterbi+1][my_pattern_index] =
		viterbi_patterns[p].getInsertedCategoryPath(my_category_index,motif);

	// The target stack is replaced together with its score, so it always matches the winning path
	// into that pattern.
	g_target_stack_array[my_pattern_index] = result_stack;

	aucune_solution = false;
					}// si maximum locaux

		}// fin pas de result_stack sans syntaxe (SYNTAX MODEL)

else   // PAS DE PILE (MODELE SANS SYNTAXE)
{
	if  ((g_logproba_max[g_t_viterbi+1][my_pattern_index] == 0.0f) || 
	  (proba >= g_logproba_max[g_t_viterbi+1][my_pattern_index]))
	{
	//1max. MAX backpointing
	g_logproba_max[g_t_viterbi+1]    [my_pattern_index] = proba;
	g_indice_max[g_t_viterbi+1]      [my_pattern_index] = p;
	g_cas_max[g_t_viterbi+1]      [my_pattern_index] = motif;

		g_sequence_max[g_t_viterbi+1][my_pattern_index] =
		viterbi_patterns[p].getInsertedCategoryPath(my_category_index,motif);

		aucune_solution = false;
			}
	}//Fin if procedure "normale"

		}// fin cas
}//pour tous les cas motifs

}// observations 
	}	//p boucle


	// Aucune transition possible : on passe par les patrons bigrammes avec une forte pénalité
	if (aucune_solution)
	{
		// Fallback: each reached pattern is linked to the bigram pattern of each candidate
		// category, with the fixed penalty instead of a transition probability.
		System.out.println("NO SOLUTION AT VITERBI TIME " + g_t_viterbi);
		this.verbose = false;

if (this.verbose) System.out.println("********************************************************");
if (this.verbose) System.out.println("Evolution Viterbi t = "+ g_t_viterbi);

	    for ( p=0; p < viterbi_patterns.length; p++)
	    {
		float g_logproba_max_source = g_logproba_max[g_t_viterbi][p];
		if (g_logproba_max_source < 0)
		{
if (this.verbose) System.out.println("--------------------------------------------------");
if (this.verbose) System.out.println("pattern "+p+" : "+cd.toCategoriesString(viterbi_patterns[p].pattern_id));
if (g_sequence_max[g_t_viterbi][p]!=null)
{
if (this.verbose) System.out.println("path "+p+" : "+cd.toCategoriesString(g_sequence_max[g_t_viterbi][p]));
}
		if (STACKS_MODELS)
		{
			// The top of the source stack, if any, is put in front of the category in the inserted
			// path.
			top_stack_category_index = g_source_stack_array[p].getTopStackCategoryIndex();
if (this.verbose) System.out.println("top_stack_category_index " + top_stack_category_index);
		}

for (i=0; i != observation_courante.mscategories_obs.size(); i++)
{
	int my_category_index=observation_courante.mscategories_obs.get(i).index;
	float mp=observation_courante.mscategories_obs.get(i).proba;

	int [] inserted_path;
	if (top_stack_category_index == -1)
	{
		inserted_path = new int[1];
		inserted_path[0] = my_category_index;
	}
	else
	{
		inserted_path = new int[2];
		inserted_path[0] = categories_definition.getAssociatedGlobalTreeIndex(top_stack_category_index, (byte) 3);
		inserted_path[1] = my_category_index;
	}

	// A category with no bigram pattern reads 0, the table's default value.
	int bigram_pattern_index = getBigramPatternIndex(my_category_index);
	System.out.println("PC = " + bigram_pattern_index);

	// E.g. source -4.0 with candidate probability 0.5 gives -4.0 - 0.69 - 100 = -104.69.
	proba = g_logproba_max_source
	+        (float) Math.log(mp)
	+        LOG_PROBA_NO_SOLUTION;

if (this.verbose) 
{
if (result_stack!=null)
System.out.println("NS   insert = "+cd.toCategoriesString(inserted_path)+ "  target = "+cd.toCategoriesString(viterbi_patterns[bigram_pattern_index].pattern_id)+ "proba = " +proba + "    Syntax = " + true + " " +cd.getIdFromGlobalTreeIndex(my_category_index) +" : "+cd.toCategoriesString(result_stack.stack));
else
System.out.println("NS   insert = "+cd.toCategoriesString(inserted_path)+ "  target = "+cd.toCategoriesString(viterbi_patterns[bigram_pattern_index].pattern_id)+ "proba = " +proba + "    Syntax = " + false + " ");
}

	// Same max rule as regular transitions. No target stack is stored, so the next step rebuilds
	// one from the target's pattern id.
	if  ((g_logproba_max[g_t_viterbi+1][bigram_pattern_index] == 0.0f) || 
	  (proba >= g_logproba_max[g_t_viterbi+1][bigram_pattern_index]))
	{
	g_logproba_max[g_t_viterbi+1]    [bigram_pattern_index] = proba;
	g_indice_max[g_t_viterbi+1]      [bigram_pattern_index] = p;
	g_cas_max[g_t_viterbi+1]      [bigram_pattern_index] = -1;
	g_sequence_max[g_t_viterbi+1][bigram_pattern_index] = inserted_path;
	aucune_solution = false;
	}
}// observations
		}
	    }	//p boucle
		this.verbose = false;
	}

	// Here row g_t_viterbi+1 stays all zero, so later steps reach no pattern.
	if (aucune_solution)
	{
		for (i=0; i < observation_courante.mscategories_obs.size(); i++)
		{
			int my_category_index=observation_courante.mscategories_obs.get(i).index;
			System.out.println("NO SOLUTION AT ALL FOR CATEGORY " + cd.toString(my_category_index));
		}
	}
	
	// Target stacks become the source stacks of the next step; patterns not reached get null.
	if (STACKS_MODELS) 
	{
	   for (i=0; i < number_of_patterns; i++) 
	   {
	       g_source_stack_array[i] = g_target_stack_array[i];
	       g_target_stack_array[i] = null;
	   }				
	}
	++g_t_viterbi;
	} //fin evolutionViterbi()  


	private int getBigramPatternIndex(int category_index)
	{
		return bigram_pattern_indexes[category_index];
	}

	// Associe à chaque catégorie l'indice de son patron bigramme
	private void computeBigramPatternIndexes()
	{
		// If several patterns share a bigram category, the last one in array order is kept.
		bigram_pattern_indexes = new int[categories_definition.category_index_range];
		for (int p=0; p < viterbi_patterns.length; p++)
		{
			int bigram_category_index = viterbi_patterns[p].getBigramAssociatedCategoryIndex();
			if (bigram_category_index != -1)
				bigram_pattern_indexes[bigram_category_index] = p;
		}
	}

	/**
	 * Sums the log agreement probabilities of the features for which accords carries information,
	 * using the pattern feature observation at that feature's recorded position. Returns 0.0f when
	 * features_obs is null or accords has no information.
	 */
	public float logprobaFiltreAccords(PatternFeaturesObs pattern_features_obs, InformationAccords accords, FeaturesObs features_obs)
	{
		if (features_obs == null) return 0.0f;
		new FeaturesObs(FeaturesDefinition.getNbrFeatures());
		if (accords != null && accords.containsInformation())
		{
			float logproba = 0.0f;
			for (int i=0; i < features_obs.array.length; i++)
			{
				if (accords.containsInformation(i))
					logproba = (float) (logproba + Math.log(pattern_features_obs.pattern_features_obs[accords.position_accords[i]].array[i]
							.probaAgreement(accords.proba_accords[i], features_obs.array[i])));
			}
			return logproba;
		}
		return 0.0f;
	}

	/**
	 * Sums the log of the normalized scalar product over features present in both observations.
	 * The floor of 1e-6, about -13.8 in log, keeps a zero product from giving negative infinity. A
	 * null argument gives 0.0f.
	 */
	public float logprobaFiltreAccords(FeaturesObs features_obs1, FeaturesObs features_obs2)
	{
		if (features_obs2 != null && features_obs1 != null)
		{
			float logproba = 0.0f;
			for (int i=0; i < features_obs2.array.length; i++)
			{
				if (features_obs2.array[i] != null && features_obs1.array[i] != null)
				{
					float scalar_product = features_obs1.array[i].normalizedScalarProduct(features_obs2.array[i]);
					if (scalar_product < 1e-06) scalar_product = 1e-06f;
					logproba = (float) (logproba + Math.log(scalar_product));
				}
			}
			return logproba;
		}
		return 0.0f;
	}

	/**
	 * Selects the best reached pattern in the last row, keeping the first one on ties, stores the
	 * average log-probability, then follows back-pointers to build one inserted path per step.
	 * g_t_viterbi is decremented down to 0 while doing so, so row-based methods called afterwards
	 * read row 0.
	 */
	public int[][] calculSolutionViterbi()
	{
		int [][] solution = new int[g_t_viterbi][];
		solution_features_obs = new FeaturesObs[g_t_viterbi];
		FeaturesObs features_obs = null;
		float logproba_max = g_logproba_max[g_t_viterbi][0];
		this.g_ipatronmax = 0;
		for (int p=0; p < viterbi_patterns.length; p++)
		{
			if (g_logproba_max[g_t_viterbi][p] != 0.0f
			&& (logproba_max == 0.0f || g_logproba_max[g_t_viterbi][p] > logproba_max))
			{
				logproba_max = g_logproba_max[g_t_viterbi][p];
				this.g_ipatronmax = p;
			}
		}
		g_logproba_optimum = logproba_max / g_t_viterbi;
		int ipatron = this.g_ipatronmax;
		while (g_t_viterbi > 0)
		{
			solution[g_t_viterbi-1] = g_sequence_max[g_t_viterbi][ipatron];
			int cas = g_cas_max[g_t_viterbi][ipatron];
			int last_category_index = g_sequence_max[g_t_viterbi][ipatron][g_sequence_max[g_t_viterbi][ipatron].length-1];
			solution_features_obs[g_t_viterbi-1] = features_obs;
			ipatron = g_indice_max[g_t_viterbi][ipatron];
			ViterbiPattern viterbi_pattern = viterbi_patterns[ipatron];
			g_t_viterbi--;
		}
		return solution;
	}

	/**
	 * Copies the scores of the current row, where 0.0f still marks unreached patterns.
	 */
	public float[] getLogprobaViterbiTerminales()
	{
		float [] logprobas = new float[viterbi_patterns.length];
		for (int p=0; p < viterbi_patterns.length; p++)
			logprobas[p] = g_logproba_max[g_t_viterbi][p];
		return logprobas;
	}

	/**
	 * Follows back-pointers from the given end pattern to row 0 and returns that start pattern's
	 * rank. Needs calculCorrespondanceVectorIndice to have run for this window, and returns -1 for
	 * an unreached end pattern.
	 */
	public int calculIndiceVectorOrigine(int pattern_index)
	{
		if (g_logproba_max[this.g_t_viterbi][pattern_index] == 0.0f) return -1;
		int ipatron = pattern_index;
		for (int t = this.g_t_viterbi; t > 0; t--)
			ipatron = g_indice_max[t][ipatron];
		return g_correspondance_Vector_Indice[ipatron];
	}

	/**
	 * Backtracks from one given end pattern without changing g_t_viterbi, so it can be called for
	 * every pattern in turn; null when the pattern is unreached.
	 */
	public int[][] calculSolutionViterbi(int pattern_index)
	{
		float logproba = g_logproba_max[this.g_t_viterbi][pattern_index];
		int ipatron = pattern_index;
		if (logproba == 0.0f) return null;
		int [][] solution = new int[this.g_t_viterbi][];
		for (int t = this.g_t_viterbi; t > 0; t--)
		{
			solution[t-1] = g_sequence_max[t][ipatron];
			ipatron = g_indice_max[t][ipatron];
		}
		g_logproba_optimum = logproba / this.g_t_viterbi;
		return solution;
	}

	/**
	 * Relies on solution_features_obs having been filled by calculSolutionViterbi().
	 */
	public Features[] getSolutionFeatures()
	{
		Features [] features = new Features[solution_features_obs.length];
		for (int i=0; i < solution_features_obs.length; i++)
			features[i] = FeaturesObs.getMaximalFeatures(solution_features_obs[i]);
		return features;
	}

    /**
     * Checks the inserted paths of every pattern; problems are only reported on standard error.
     */
    public boolean isValidPatternsModel(CategoriesDefinition categories_definition)
    {
	for (int i=0;i<this.viterbi_patterns.length;i++)
	    {
	    this.isValidViterbiPattern(categories_definition, viterbi_patterns[i]);
	    }
	    return true;
	}

    static public boolean isValidViterbiPattern(CategoriesDefinition categories_definition, ViterbiPattern viterbi_pattern)
    {
  	    for (int k = 0; k < viterbi_pattern.getCategoryIndexesRange(); k++)
  	    for (int m = 0; m < viterbi_pattern.getNumberOfCategoryTargetPatternTransitions(k); m++)
  	    {
  	    	ViterbiPatternsModel.isValidPath( categories_definition,
  	    									  viterbi_pattern.getInsertedCategoryPath(k, m) );
  	    }//for m

  	    return true;
}

	/**
	 * A path is reported when any element but the last has node state 2; null paths and paths
	 * shorter than two elements are never reported.
	 */
	static public boolean isValidPath(CategoriesDefinition categories_definition, int [] path)
	{
		boolean result = true;
	if (path==null) return result;
	if (path.length<2) return result;

	for (int i=0;i<path.length-1;i++){
	if (categories_definition.getNodeStateFromGlobalTreeIndex(path[i]) ==  2)
            {
		System.err.println("INVALID PATH "+ ArrayOfInt.toString(path));
            }
	}

	return result;
	}

    // *************************************************************** save
    static public void saveViterbiPatterns(File pathname, String filename, Vector vviterbi_patterns)
    {
    	FileWriter file=null;
    	file = new FileWriter(0,pathname,filename);
    	file.WriteInteger(vviterbi_patterns.size());
    	file.WriteEOL();
    	for (int i=0;i< vviterbi_patterns.size();i++)
    		ViterbiPattern.write(file,  ((ViterbiPattern)vviterbi_patterns.get(i)));
    	file.close();
    }
    
    // *************************************************************** load
    static public ViterbiPattern loadNonConditionalViterbiPattern(File pathname, String filename)
    {
       	FileReader fi=null;	
    	ViterbiPattern lviterbi_pattern =null;
    	fi = new FileReader(0,pathname,filename);
    	int l=fi.ReadInteger();    	
    	lviterbi_pattern = ViterbiPattern.read(fi);
	   	fi.close();	
    	return lviterbi_pattern;
    }

    
    /**
     * The leading count fixes the array size and the number of patterns read.
     */
    static public ViterbiPattern [] loadViterbiPatterns(File pathname, String filename)
    {
    	FileReader fi=null;
    	fi = new FileReader(0,pathname,filename);
    	int l=fi.ReadInteger();
        ViterbiPattern [] lviterbi_pattern_array=new ViterbiPattern[l];    
       	for (int i=0;i< l;i++)
    	lviterbi_pattern_array[i]= ViterbiPattern.read(fi);
	   	fi.close();	
    	return lviterbi_pattern_array;
    }

// *************************************************************** Search match

	@Override
	public int	searchForRootNodePatternIndex(byte chord_tree_state)	{   	    
	    
	   int	result_pattern_index = -1;
	   
	   // Global tree index of the root node category in the given state; the first pattern of
	   // length 1 starting with it is returned, or -1.
	   int synt_category_index = categories_definition.getGlobalTreeIndex(
				 					 categories_definition.root_node_category_index,
									 chord_tree_state, 0);
					
	   for (int i=0;i<viterbi_patterns.length;i++){
			if (viterbi_patterns[i].getLength() == 1 && 
				viterbi_patterns[i].getPatternIdFirstCategoryIndex() == synt_category_index){ 
				return i;			 			
			}				
		}
	    return -1;
	} // fin	searchForRootNodePatternIndex

	/**
	 * Repeats full searches until the factorizer reports no further step. Each pass appends the
	 * root closing observation to the current vector, the caller's own vector on the first pass,
	 * decodes it from the root closing pattern and lets the factorizer derive the observations for
	 * the next pass.
	 */
	public Vector computeViterbiTreeStructure(Vector v_observations, boolean verbose_mode)
	{
		boolean next_step = true;
		factorization_step_index = 0;
		while (next_step)
		{
			v_observations.add(msobservation_root_closing);
			initialize(v_observations.size());
			int [][] solution = computeOptimalPath(root_node_closing_pattern_index, v_observations);
			next_step = tree_sequence_factorizer.computeNextObservations(solution, v_observations);
			if (next_step) v_observations = tree_sequence_factorizer.getCurrentMSObservations();
			factorization_step_index++;
		}
		return tree_sequence_factorizer.getListOfTrees();
	}

	@Override
	public void initializeFactorization(Vector dynamic_ms_observations, boolean verbose_mode)
	{
		// Resets the step counter and factorizer before the computeNextFactorization calls.
		factorization_step_index = 0;
		this.dynamic_ms_observations = dynamic_ms_observations;
		tree_sequence_factorizer.initialize();
	}

	@Override
	public Vector treatmentOfIsolatedCategories(Vector v_observations)
	{
		// Only the first candidate category of each observation is used.
		int [] category_indexes = new int[v_observations.size()];
		// Only the first candidate of each observation is kept.
		for (int i=0; i < v_observations.size(); i++)
			category_indexes[i] = ((MSObservation)v_observations.get(i)).getIndexMSCategoryObs(0);
		list_of_trees = tree_sequence_factorizer.createIsolatedCategoriesListOfTrees(category_indexes);
		return list_of_trees;
	}

	@Override
	public boolean computeNextFactorization(boolean verbose_mode)
	{
		// One factorization step per call: the root closing observation is appended only when the
		// last tree is not already a root tree. Returns whether another step remains.
		if (!endsWithRootTree()) dynamic_ms_observations.add(msobservation_root_closing);
		initialize(dynamic_ms_observations.size());
		dynamic_viterbi_solution = computeOptimalPath(root_node_closing_pattern_index, dynamic_ms_observations);
		boolean next_step = tree_sequence_factorizer.computeNextObservations(dynamic_viterbi_solution,
				dynamic_ms_observations);
		if (next_step) dynamic_ms_observations = tree_sequence_factorizer.getCurrentMSObservations();
		factorization_step_index++;
		list_of_trees = tree_sequence_factorizer.getListOfTrees();
		return next_step;
	}

	@Override
	public boolean endsWithRootTree()
	{
		// True only when the last tree's root id equals root_node_leaf_category_index; false for a
		// null or empty list.
		if (list_of_trees != null && list_of_trees.size() != 0)
		{
			if (((TreeSequenceFactorizer.TreeSequenceElement)list_of_trees.lastElement()).getRootNode().getId()
					!= root_node_leaf_category_index) return false;
			return true;
		}
		return false;
	}

	@Override
	public boolean startsWithRootTree()
	{
		// Same test as endsWithRootTree, applied to the first tree.
		if (list_of_trees != null && list_of_trees.size() != 0)
		{
			if (((TreeSequenceFactorizer.TreeSequenceElement)list_of_trees.firstElement()).getRootNode().getId()
					!= root_node_leaf_category_index) return false;
			return true;
		}
		return false;
	}

	public float computeLogProbability(int index, float value)
	{
		return 0.0f;
	}

    /**
     * Per category with transitions, the header is printed only if the best transition
     * log-probability exceeds threshold, and then only the transitions above threshold are listed.
     */
    public void print(int pattern_index, PatternsDefinition patterns_definition, float threshold)
    {
     
    	int i,j;
    	String line;
    	String line2;
    	float logproba_max = -1000.0f;
    	ViterbiPattern viterbi_pattern = viterbi_patterns[pattern_index];

	    line = new String();
	    line += "Viterbi pattern "+viterbi_pattern.pattern_index+" : Id = "+patterns_definition.getPatternFullStringIdFromGlobalTreeIndex(viterbi_pattern.pattern_id);
	    System.out.println(line);
	    for ( i=0; i<viterbi_pattern.array_of_transitions.length; i++)
	    {
		if (viterbi_pattern.array_of_transitions[i] != null)
		{  
	      	 logproba_max = - 1000.0f;           

	      	 for ( j=0; j<viterbi_pattern.array_of_transitions[i].length; j++)
      	    	      {
                      if (viterbi_pattern.array_of_transitions[i][j].log_probability>logproba_max) logproba_max = viterbi_pattern.array_of_transitions[i][j].log_probability;
 			 }

                 if (logproba_max > threshold)
                 {
                  line2 = new String();                    
                  line2 += 
                  "\t Transitions to category  "+
                  patterns_definition.categories_definition.toString(i) +
                  " : Number of transitions = "+
		  viterbi_pattern.array_of_transitions[i].length;
		  System.out.println(line2);

		  for (j=0; j<viterbi_pattern.array_of_transitions[i].length; j++)
		  {
		  line2 = new String();
		  line2 += j+"\t\t Target pattern id = ";
		  line2 += patterns_definition.getPatternFullStringIdFromGlobalTreeIndex(viterbi_patterns[viterbi_pattern.array_of_transitions[i][j].target_pattern_index].pattern_id);

                  if (viterbi_pattern.array_of_transitions[i][j].log_probability != 2.0f*100.0f) line2 += " : proba = " + viterbi_pattern.array_of_transitions[i][j].log_probability;
		  line2 += " : path = "+patterns_definition.getPatternFullStringIdFromGlobalTreeIndex(viterbi_pattern.array_of_transitions[i][j].path);

                  if (viterbi_pattern.array_of_transitions[i][j].log_probability > threshold)
                       System.out.println(line2);
		  } // Fin boucle sur transitions

                 } // fin on affiche le pattern car probabilité suffisante

    		}

	    } // boucle i category

    } // fin print

	/**
	 * Loads a categories definition and a pattern set, checks the patterns, loads a sample and
	 * turns its tree categories into observations, skipping those for which formsObservation
	 * returns null. Then runs the full factorization.
	 */
	public static void main(String[] args)
	{
		new DefaultPath();
		File pathname = new File(DefaultPath.RESSOURCE, "GRACE");
		String filename = "CDTS_v_synt_1_1.xml";
		CategoriesDefinition categories_definition = new CategoriesDefinition();
		categories_definition.readCategoriesDefinition(pathname, filename);
		categories_definition.computeNumberOfTreeCategories();
		categories_definition.computeRootNodeIndex();

		File patterns_pathname = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE");
		String patterns_filename = "vp.txt";
		System.out.println("Load Viterbi patterns...");
		ViterbiPatternsModel model = new ViterbiPatternsModel(loadViterbiPatterns(patterns_pathname, patterns_filename));
		model.setCategoriesDefinition(categories_definition);
		model.isValidPatternsModel(categories_definition);
		System.out.println("Viterbi patterns loaded");

		Vector v_filenames = new Vector();
		new PatternsDefinition().setCategoriesDefinition(categories_definition);
		File sample_pathname = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE");
		v_filenames.add("test.lgram.xml");
		TreeSample sample = new TreeSample("data_training_sample");
		sample.setCategoriesDefinition(categories_definition);
		sample.loadSampleFormatSYNT(sample_pathname, v_filenames, true);

		MSTreeCategory [] ms_tree_categories = sample.getMSTreeCategorySequence();
		int [] global_tree_indexes = new int[ms_tree_categories.length];
		Vector v_observations = new Vector();
		for (int i=0; i < ms_tree_categories.length; i++)
		{
			global_tree_indexes[i] = categories_definition.getGlobalTreeIndex(ms_tree_categories[i]);
			System.out.println(global_tree_indexes[i] + "\t" + categories_definition.getGroupIndexFromGlobalTreeIndex(global_tree_indexes[i]) + "\t"
					+ categories_definition.getTreeIndexFromGlobalTreeIndex(global_tree_indexes[i]) + "\t"
					+ categories_definition.getIndexFromGlobalTreeIndex(global_tree_indexes[i]) + "\t"
					+ categories_definition.toString(categories_definition.getSuffixTreePath(global_tree_indexes[i])) + "\t"
					+ categories_definition.getIdFromGlobalTreeIndex(global_tree_indexes[i]) + "\t" + categories_definition.toString(ms_tree_categories[i]));
			MSObservation observation = MSObservation.formsObservation(categories_definition, ms_tree_categories[i], true);
			if (observation != null)
			{
				v_observations.add(observation);
				System.out.println("----- Terminal --------");
			}
		}
		model.initializeGlobalParameters();
		model.initializeRootNodeVariables();
		model.computeViterbiTreeStructure(v_observations, false);
	}
}
