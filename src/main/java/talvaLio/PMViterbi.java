package talvaLio;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Représente une matrice de patrons de Markov et son parcours de Viterbi.
 */
public class PMViterbi
{
	/** Stocke les patrons du génome composant la matrice. */
	protected PatronViterbi[] patronsViterbi;

	/** Nombre de catégories de l'alphabet. */
	protected int nbrCategories;

	/** Nombre de catégories de l'alphabet associées à des patrons de Markov. */
	protected int nbrCategoriesObs;

	/** Nombre de patrons au total (y inclus les catégories non observées). */
	protected int nbrPatrons;
	
	/** 
	 * Indice de densité pour laquelle un pic est observé 
	 * (cas des analyses multicentriques avec cohérence d'échelle).
	 */
  protected int indice_densite_pur;
	
	/** 
	 * Indice de l'observation pour laquelle un pic est observé 
	 * (cas des corrélations point à point).
	 */
  protected int indice_observation_courante_pur;

	/** Super vecteur observation courante, test d'éligibilité pour chaque catégory de l'alphabet. */
	protected float observation_courante[];
	
	/** Observation uniforme sur toutes les catégories. */
	protected float OBS_PAS_D_INFORMATION[];

	/** Vecteur des logproba optimum, à chaque pas de temps et pour chaque patron. */
	protected float g_logproba_max[][];

	/** Indices de patrons dans le vecteur global ayant le maximum de vraisemblance. */
	protected int g_indice_max[][];

	/** Vecteur des séquences de vraisemblance maximum. */
	protected int g_sequence_max[][][];

	/** Temps de Viterbi. */
	protected int g_t_viterbi;
	
	/** 
	 * Correspondance entre les indices du vecteur global de patrons contigus 
	 * et les indices des patrons sur le vecteur global qui passent le test d'éligibilité.
	 */
	protected int g_correspondance_Vector_Indice[];
	
	/** Indice du patron de logproba maximum au dernier pas de temps. */
	protected int g_ipatronmax;

	/** Solution optimum de l'algorithme de Viterbi. */
	protected int solutionOptimum[][];
		
	/** Forcer le découpage de la séquence de manière à ne dépasser certaine taille. */
	protected int tailleSequenceMaximum=500;

	/** Est-ce que la séquence totale a été découpée. */
	protected boolean decoupageSolution;

	/** Log proba du chemin optimum, normalisée par la longueur de la séquence. */
	protected float g_logproba_optimum = 0;
	
	/** Log proba non normalisée du chemin optimum. */
	protected float g_nn_logproba_optimum = 0;

	/**
	 * Crée une matrice de patrons de Markov.
	 * @param repStockageSC Répertoire dans lequel la matrice est stockée.
	 * @param mode Mode de lecture des patrons.
	 */
	public PMViterbi(File repStockageSC, String mode)
	{
		this.patronsViterbi = PatronViterbi.lireListePatrons(repStockageSC, mode);
		initialisationParametres();
	}
	
	/**
	 * Crée une matrice de patrons de Markov.
	 * @param vPatronsViterbi Vecteur de patrons.
	 */
	public PMViterbi(Vector<PatronViterbi> vPatronsViterbi)
	{
		patronsViterbi = new PatronViterbi[vPatronsViterbi.size()];
		for (int i=0;i<vPatronsViterbi.size();i++)
			patronsViterbi[i] = vPatronsViterbi.get(i);
		initialisationParametres();
	}
	
	/**
	 * Crée une matrice de patrons de Markov.
	 * @param patronsViterbi Liste des patrons.
	 */
	public PMViterbi(PatronViterbi[] patronsViterbi)
	{
		this.patronsViterbi = patronsViterbi;
		initialisationParametres();
	}

	/**
	 * Initialise certains paramètres globaux.
	 */
	private void initialisationParametres()
	{
		// At least one pattern is required. The category counts of the first pattern are taken as
		// valid for all of them.
		nbrCategories = patronsViterbi[0].getNbrCategories();
		nbrCategoriesObs = patronsViterbi[0].calculNbrCategoriesObservees();
		nbrPatrons = patronsViterbi.length;
		
		observation_courante = new float[nbrCategories];
		
		OBS_PAS_D_INFORMATION = new float[nbrCategories];
		// For example, 4 categories give 0.25 each.
		float proba = 1.0f/nbrCategories;
		for (int nc=0;nc<nbrCategories;nc++)
			OBS_PAS_D_INFORMATION[nc] = proba;
		
		g_correspondance_Vector_Indice = new int[nbrPatrons];		
	}

	/**
	 * Initialise les variables de Viterbi, g_logproba_max, g_indice_max et g_sequence_max.
	 * @param tailleSequence Nombre de positions dans la séquence.
	 */
	public void initialisationViterbi(int tailleSequence)
	{
		// A value of -1 disables chunking. Otherwise, a length equal to the maximum already counts
		// as too long. Row 0 holds the initial state, hence the +1, and evolutionViterbi can be
		// called at most that many times before the next reset.
		if ((tailleSequenceMaximum == -1) || (tailleSequence < tailleSequenceMaximum))
		{
			decoupageSolution=false;
			g_logproba_max = new float[tailleSequence+1][nbrPatrons];
			g_indice_max = new int[tailleSequence+1][nbrPatrons];
			g_sequence_max = new int[tailleSequence+1][nbrPatrons][];			
		}
		else
		{
			decoupageSolution=true;
			g_logproba_max = new float[tailleSequenceMaximum+1][nbrPatrons];
			g_indice_max = new int[tailleSequenceMaximum+1][nbrPatrons];
			g_sequence_max = new int[tailleSequenceMaximum+1][nbrPatrons][];
		}
			
		g_t_viterbi = 0; // initialisation du temps de l'algo de Viterbi
	}
		
	/**
	 * Retourne le nombre de catégories du super vecteur d'observation.
	 * @return Taille du super vecteur d'observation.
	 */
	public int getNbrCategories()
	{
		return nbrCategories;
	}
	
	/**
	 * Enregistre une nouvelle observation.
	 * @param probaObcervation Vecteur de probabilités d'observation.
	 */
	public void addObservation(float[] probaObcervation) 
	{
		// Only the first nbrCategories values are copied, so the array must be at least that long.
		for (int nc=0; nc<nbrCategories; nc++) 
			observation_courante[nc] = probaObcervation[nc];	
	}

	/**
	 * Enregistre une nouvelle observation.
	 * @param obsCategorie Catégorie observée.
	 */
	public void addObservation(int obsCategorie) 
	{
		// One-hot observation. The category must be within 0..nbrCategories-1.
		Arrays.fill(observation_courante, 0);
		observation_courante[obsCategorie] = 1;
	}

	/**
	 * Crée un constructeur d'observations où une seule catégorie est observée.
	 * @param nbrCategories Nombre de catégories de l'observation.
	 * @return Le constructeur d'observations.
	 */
	public static ObservationBuilder<Integer> uneCategorieObsBuilder(final int nbrCategories)
	{
		return new ObservationBuilder<Integer>() {
			
			@Override
			public float[] buildObservation(Integer input)
			{
				float[] observation = new float[nbrCategories];
				// A null or out-of-range input gives an all-zero observation, which leads
				// evolutionViterbi to carry every pattern forward unchanged.
				int obsCategorie = input!=null? input:-1;
				if (obsCategorie >= 0 && obsCategorie < nbrCategories)
					observation[obsCategorie] = 1;
				return observation;
			}
		};
	}

	/**
	 * Ajoute une nouvelle observation correspondant à une catégorie de la matrice 
	 * pour des cas purs (analyse point à point indépendante ou analyse multicentrique).
	 * @param indiceObservation Indice de la catégorie observée.
	 */
	public void addObservationCasPur(int indiceObservation)
	{			
		indice_observation_courante_pur = indiceObservation;
	}

	/**
	 * Effectue la correspondance entre l'indice du vecteur des patrons et 
	 * l'indice dans le vecteur des patrons qui ont passé le test d'éligibilité
	 */
	public void calculCorrespondanceVectorIndice()
	{		
		int iref=0;
		// Patterns reached at row 0 get consecutive indices in ip order, and the others get -1.
		for (int ip=0;ip<patronsViterbi.length;ip++) {
			if (g_logproba_max[0][ip]!=0) {
				g_correspondance_Vector_Indice[ip] = iref;
				iref++;
			}
			else
				g_correspondance_Vector_Indice[ip] = -1;
		}
	}
	
	/**
	 * Cherche le chemin optimum dans la séquence.
	 * @param indexPatronInit Index du patron initial.
	 * @param seqCategories Séquence à étudier.  
	 * @param indexPositionArretSimulation Position a exclure (-1 si pas de position à exclure)
	 * @return Le chemin optimum.  
	 */
	public int[][] calculCheminOptimum(int indexPatronInit, Vector<float[]> seqCategories, int indexPositionArretSimulation)
	{
		// A negative position means nothing is excluded.
		return calculCheminOptimum(indexPatronInit, seqCategories, null, indexPositionArretSimulation<0?null:Arrays.asList(new Integer[]{indexPositionArretSimulation}));
	}
	
	/**
	 * Cherche le chemin optimum dans la séquence, en la découpant en morceaux si elle dépasse la taille maximum.
	 * @param indexPatronInit Index du patron initial.
	 * @param seqCategories Séquence à étudier.
	 * @param observationBuilder Constructeur des observations (null si la séquence contient déjà des observations).
	 * @param indexPositionArretSimulation Positions à exclure (null si pas de position à exclure).
	 * @return Le chemin optimum.
	 */
  public <T> int[][] calculCheminOptimum(int indexPatronInit, List<? extends T> seqCategories,
      ObservationBuilder<T> observationBuilder,
      Collection<Integer> indexPositionArretSimulation)
  {
    int solution[][];

    // Every entry of the exclusion collection is subtracted, so entries are expected to be
    // distinct positions within the list.
    int tailleSequence = seqCategories.size() - (indexPositionArretSimulation == null ? 0:indexPositionArretSimulation.size());

    if ((tailleSequenceMaximum == -1) || (tailleSequence < tailleSequenceMaximum)) {
      // ne depasse pas la taille max
      decoupageSolution = false;
      initialisationViterbi(tailleSequence);
      // Row 0 is seeded with a tiny negative value rather than log(1) = 0, because 0 marks a
      // pattern as unreached everywhere in this class. The start pattern must be non-zero, and
      // negative so that evolutionViterbi expands it.
      g_logproba_max[0][indexPatronInit] = -(float) 1e-11;
      for (int i=0; i<seqCategories.size(); i++) {
        if (indexPositionArretSimulation == null || !indexPositionArretSimulation.contains(i)) {
          // Without a builder, the elements must already be float[] observation vectors, or the
          // cast fails.
          addObservation(observationBuilder==null ? (float[]) seqCategories.get(i):observationBuilder.buildObservation(seqCategories.get(i)));
          evolutionViterbi();
        }
      }
      solution = calculSolutionViterbi();
      solutionOptimum = solution;
      return solutionOptimum;
    } else {
      // depasse la taille max -----------------------------------------------
      decoupageSolution = true;
      initialisationViterbi(tailleSequence);
      g_logproba_max[0][indexPatronInit] = -(float) 1e-11;
      // creation des tampons de solutions
      int tailleMorceau = tailleSequenceMaximum;
      int i = 0;
      // nombre d'observations deja traitees
      int nbObservations = 0;
      // coupe la sequence en morceau de taille tailleSequenceMaximum
      Vector<Vector<int[][]>> vSolutions=new Vector<Vector<int[][]>>();
      int solution_indice = -1;
      // pour chaque morceau, indice d'origine de chaque solution dans le morceau precedent
      Vector<Vector<Integer>> vSolutions_indices = new Vector<Vector<Integer>>();
      float[] logproba_max = null;
      int isolutionOptimum = -1;
      // Chunked mode: the sequence is processed in windows of at most tailleSequenceMaximum kept
      // positions. Each window's terminal log probas seed row 0 of the next one. For example, with
      // a maximum of 500, 1200 kept positions give windows of 500, 500 and 200.
      while (nbObservations < tailleSequence) {
        int k = 0;
        while (k < tailleMorceau)
        {
          // k counts only kept positions, while i walks over every position including excluded
          // ones. So i ends ahead of nbObservations whenever positions were skipped.
          if (indexPositionArretSimulation == null || !indexPositionArretSimulation.contains(i)) {
            k++;
            addObservation(observationBuilder==null ? (float[]) seqCategories.get(i):observationBuilder.buildObservation(seqCategories.get(i)));
            evolutionViterbi();
          }
          i++;
        }
        nbObservations += k;
        
        // ajout de la solution dans le tampon
        calculCorrespondanceVectorIndice();
        Vector<int[][]> vSolution=new Vector<int[][]>();
        Vector<Integer> vSolution_indices=new Vector<Integer>();
        for (int p = 0; p < patronsViterbi.length; p++) {
          int[][] solution_=calculSolutionViterbi(p);
          if(solution_!=null) {
            vSolution.add(solution_);
            // This is the position of the origin pattern within the previous window's solution
            // list, used to chain windows during reconstruction.
            int course_index= calculIndiceVectorOrigine(p);
            vSolution_indices.add(new Integer(course_index));
          }
        }
        vSolutions.add(vSolution);
        vSolutions_indices.add(vSolution_indices);

        // recuperation et reinitialisation du logproba_max 
        logproba_max = getLogprobaViterbiTerminales();
        tailleMorceau = tailleSequence - nbObservations;
        if (tailleMorceau > tailleSequenceMaximum) {
          tailleMorceau = tailleSequenceMaximum;
        }
        initialisationViterbi(tailleMorceau);
        g_t_viterbi = 0; // initialisation du temps de l'algo de Viterbi
        for (int p = 0; p < patronsViterbi.length; p++) {
          g_logproba_max[g_t_viterbi][p] = logproba_max[p];
        }
      }

      float max = 0;
      int count=0;
      // calcul de l'indice, parmi les solutions du dernier morceau, du meilleur resultat
      for(int p = 0; p < patronsViterbi.length; p++) {
        if(logproba_max[p]!=0) {
          if (max == 0 || logproba_max[p] > max) {
            max = logproba_max[p];
            isolutionOptimum = count;
          }  
          count++;
        }
      }

      // Normalised by the number of kept positions over all windows, not by the window length.
      g_logproba_optimum = max / tailleSequence;
      g_nn_logproba_optimum = max;
      solution=new int[tailleSequence][];
      solutionOptimum = solution;
      
      // composition des solutions partielles
      int i_solution=solution.length-1;

      // With no reached pattern at the end, the result keeps its length but every row is null.
      if(count==0) {
        System.err.println("Any patron solution for sequence (size="+tailleSequence+
            ",#mcx="+vSolutions.size()+",tailleMorceau="+tailleMorceau+")");
        return solution;
      }
      
      int[][] sol_p1, sol_p2;
      
      sol_p1 = (int[][]) null;

      // Reconstruction walks the windows from last to first and fills the result from its end.
      // Inner arrays are copied, so the result does not share row arrays with g_sequence_max.
      for(i = vSolutions.size() - 1; i >= 0; i--) {
        sol_p2=vSolutions.get(i).get(isolutionOptimum);      	
        for(int j=sol_p2.length-1;j>=0;j--){
      	  if(sol_p2[j]==null){
      		  solution[i_solution]=null;
      	    }else{
      	      solution[i_solution]=new int[sol_p2[j].length];
     		  for(int s=0;s<sol_p2[j].length;s++){
     			solution[i_solution][s]=sol_p2[j][s];
     		  }
     	    }
     		i_solution--; 
      	   }  
        // indice de la solution correspondante dans le morceau precedent
        isolutionOptimum = vSolutions_indices.get(i).get(isolutionOptimum);
      }
       
      return solution;
    }
  }

  /**
	 * Fait évoluer les parcours des patrons dans la séquence observée.
	 */
	public void evolutionViterbi()
	{
		boolean zerotransition=true;
		float nxlogproba_max = 0.0f;
		int ip, np, nc, ipcible;
		
		for (ip=0; ip<patronsViterbi.length;ip++)
			if (g_logproba_max[g_t_viterbi][ip]<0)	// le patron candidat doit avoir une probabilite > 0
				for (nc=0; nc<nbrCategories; nc++)
					if (observation_courante[nc]!=0) {
						for (np=0; np<patronsViterbi[ip].getNbrCas(nc); np++) {
							zerotransition=false;
							// calcul logproba
							nxlogproba_max = (float)Math.log(patronsViterbi[ip].getProba(nc, np)) + g_logproba_max[g_t_viterbi][ip]+
	                 (float)Math.log(observation_courante[nc]);
							ipcible = patronsViterbi[ip].getIndicePatronCible(nc, np);
							// sauvegarde le max +  backtracking
							if ((g_logproba_max[g_t_viterbi+1][ipcible]==0) || (nxlogproba_max >= g_logproba_max[g_t_viterbi+1][ipcible])) {
								g_logproba_max[g_t_viterbi+1][ipcible] = nxlogproba_max;
								g_indice_max[g_t_viterbi+1][ipcible] = ip;
								g_sequence_max[g_t_viterbi+1][ipcible] = patronsViterbi[ip].getSequence(nc, np);
							}
						}
					}

		// When no transition fired (no reached pattern, or an all-zero observation), each pattern
		// keeps its log proba and points back to itself. The step gets a null sequence, which
		// later shows up as a null row in the solution.
		if(zerotransition) {
			// proba 0, chain etat anterieur qq soit l'indice
			for (ip=0; ip<patronsViterbi.length;ip++) {
				g_logproba_max[g_t_viterbi+1][ip] = g_logproba_max[g_t_viterbi][ip];
        g_indice_max[g_t_viterbi+1][ip] = ip;
				g_sequence_max[g_t_viterbi+1][ip] = null;
			}
		}

		g_t_viterbi++;
	}

	/**
	 * Calcule la solution de Viterbi du patron de logproba maximum et remet le temps de Viterbi à 0.
	 * @return La solution de Viterbi du patron de logproba maximum.
	 */
	public int[][] calculSolutionViterbi()
	{
		// As a side effect, g_t_viterbi is brought back to 0. The tables must be re-initialised
		// before another run.
		int[][] solution=new int[g_t_viterbi][];
		int ip, pchaine, ipatroncourant;
		float max = g_logproba_max[g_t_viterbi][0];	// logprobabilité maximum de la séquence complete

		// ---------- recherche n° patron de proba max -------------
		g_ipatronmax = 0;
		// 0 means unreached, so it is ignored. If nothing is reached, g_ipatronmax stays 0.
		for (ip=0;ip<patronsViterbi.length;ip++)	// on recherche parmi les proba logs celle qui est max
			if (g_logproba_max[g_t_viterbi][ip]!=0)
							if ((max==0)||(g_logproba_max[g_t_viterbi][ip]>max)) {
								max = g_logproba_max[g_t_viterbi][ip];
								g_ipatronmax=ip;								
							}
		g_logproba_optimum = max/g_t_viterbi;
		g_nn_logproba_optimum = max;
		
		// ----- recuperation chaine d optimum a partir du patron de proba max ------
		pchaine = g_ipatronmax;
		ipatroncourant = pchaine;
		
		while (g_t_viterbi>0) {
      solution[g_t_viterbi-1] = g_sequence_max[g_t_viterbi][ipatroncourant];
      ipatroncourant = g_indice_max[g_t_viterbi][ipatroncourant];
      g_t_viterbi--;
    }
		
		return solution;
	}

	/**
	 * Retourne un tableau de logproba associé aux dernières positions de la séquence.
	 * @return Tableau de logproba.
	 */
	public float[] getLogprobaViterbiTerminales()
	{
		float[] Tlogproba_viterbi_terminales = new float[patronsViterbi.length];
		
		for(int p = 0; p < patronsViterbi.length; p++)
			Tlogproba_viterbi_terminales[p] = g_logproba_max[g_t_viterbi][p];
		
		return Tlogproba_viterbi_terminales;
	}

	/**
	 * Retrace le parcours d'un patron jusqu'au début et retourne l'indice d'éligibilité du patron d'origine.
	 * @param ip Indice du patron au dernier pas de temps.
	 * @return L'indice du patron d'origine parmi les patrons éligibles, -1 si le patron n'est pas atteint.
	 */
	public int calculIndiceVectorOrigine(int ip) {
		// --------retracement d'un patron particulier
		int indice_vector_origine = -1;

		// Returns -1 for an unreached pattern. Otherwise it follows the back-pointers down to row
		// 0 and maps that pattern through the current correspondence table.
		if (g_logproba_max[g_t_viterbi][ip]==0) {
			return indice_vector_origine;
		}

		int pchaine = ip;
		int ipatroncourant = pchaine;

		for (int t = g_t_viterbi; t > 0; t--) {
			ipatroncourant = g_indice_max[t][ipatroncourant];
		}
		indice_vector_origine=g_correspondance_Vector_Indice[ipatroncourant];
		return indice_vector_origine;
	}
	
	/**
	 * Calcule la solution de Viterbi se terminant sur un patron donné.
	 * @param ip Indice du patron au dernier pas de temps.
	 * @return La solution, ou null si le patron n'est pas atteint.
	 */
	public int[][] calculSolutionViterbi(int ip)
	{
		// sortie de la solution
		int[][] solution;
		float max = g_logproba_max[g_t_viterbi][ip];
		int ipatroncourant=ip;
		
		// Unreached patterns yield null. Unlike calculSolutionViterbi(), g_t_viterbi is left
		// unchanged, so this can be called for every pattern in turn.
		if (max==0) {
			return (int[][])null;
		}
		
		solution = new int[g_t_viterbi][];
		// recuperation chaine d optimum a partir du patron
		for (int t = g_t_viterbi; t > 0; t--) {
			solution[t-1] = g_sequence_max[t][ipatroncourant];
			ipatroncourant = g_indice_max[t][ipatroncourant];
		}
		
		g_logproba_optimum = max/g_t_viterbi;
		g_nn_logproba_optimum = max;
		
		return solution;
	}
	
	/** Retourne la solution optimum de l'algorithme de Viterbi. */
	public int[][] getSolutionOptimum()
	{
		return solutionOptimum;
	}
	
	/** Retourne la log proba associée au chemin optimum. */
	public float getLogprobaSolutionOptimum()
	{
		return g_logproba_optimum;
	}
	
	/** Retourne la log proba non normalisée associée au chemin optimum. */
	public float getNonNormalizedLogprobaSolutionOptimum()
	{
		return g_nn_logproba_optimum;
	}
	
	
	/**
	 * Retourne la probabilité non conditionnée d'occurence d'une categorie
	 * @param idx Indice de la catégorie.
	 * @return La probabilité non conditionnée d'occurence d'une categorie
	 */
	public float getProbasPatronNonConditionnee(int idx)
	{
		// Reads case 0 of the given category on the first pattern.
		return patronsViterbi[0].getProba(idx, 0);
	}
	
	/** Retourne les patrons du génome composant la matrice. */
  public PatronViterbi[] getPatrons()
  {
    return patronsViterbi;
  }
  
	public static interface ObservationBuilder<T>
	{
		public float[] buildObservation(T input);
	}
}
