package talvaLio;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.Features;
import lpl.tal.category.FeaturesDefinition;
import lpl.tal.category.MSCategory;
import lpl.tal.patterns.PatternsDefinition;
import lpl.tal.sample.Sample;
import lpl.util.tree.IntNode;
import lpl.util.tree.IntTree;

import statistiques.Multinomiale;

public class Apprentissage {

	/**
	 * Minimum number of occurrences a context needs before it is kept and extended;
	 * constructionPModel overwrites it with each entry of tab_nbr_occurrences_min in turn.
	 */
	private int nbr_occurrences_minimal = 50;
	public int nbrCategories;
	/**
	 * Training sequence of category indices, each expected in 0..nbrCategories-1; read instead of
	 * msc_sequence unless traitement_accord is set.
	 */
	public int[] DTSample;
	/**
	 * Training sequence used instead of DTSample when traitement_accord is set; each element's
	 * index is its category and its features feed calculTableAccords.
	 */
	public MSCategory[] msc_sequence;
	/**
	 * Sequence replayed to measure how often each pattern is occupied; constructionPModel falls
	 * back to DTSample when it is null.
	 */
	public int[] DESample;
	public int[] terminaisons;
	/**
	 * Scratch counts per category, reassigned by every recursive call, so a caller must copy what
	 * it needs before recursing.
	 */
	int[] g_occurrences;
	int[] g_id;
	/**
	 * Patterns in extraction order; both extraction paths add the empty-context pattern first,
	 * which smoothing and the referent tree treat as index 0.
	 */
	Vector patrons;
	
	/**
	 * For each pattern index, the index of the pattern its probabilities were smoothed against,
	 * filled by lissageProba.
	 */
	public int[] indicePatronsReferent;
	File cheminFichierPatron;
	String nomFichierPatron;
	/**
	 * Tree keyed by each pattern's identifier reversed with 1 added to every category, holding the
	 * pattern's index; key 0 under the root is kept for the empty context.
	 */
	IntTree arbrePatronsReferent;

	private boolean include_bigrams = false;
	private boolean laisserOccurrenceZero;
	private boolean reglesOccurrencesZero = false;
	/**
	 * Per pattern and category, false when a rule forces the smoothed probability to 0; only read
	 * when reglesOccurrencesZero is set.
	 */
	private boolean[][] interpolerProba = (boolean[][]) null;
	private Vector listeRegles = null;
	/**
	 * Per category, true when the category is observed; calculDonneesViterbi needs it set.
	 */
	private boolean[] statutCategories = null;
	private boolean[] statutPatrons = null;
	private int nbrPatronsObs, nbrPatronsNonObs;
	/**
	 * Maps a rank among observed patterns to the pattern's index in patrons; IOPatronsNonObs does
	 * the same for non-observed patterns.
	 */
	private int[] IOPatronsObs = null;
	private int[] IOPatronsNonObs = null;
	/**
	 * Maps an index in patrons to its rank within its own group, observed or non-observed, so a
	 * value only has meaning together with statutPatrons.
	 */
	private int[] IRPatrons = null;
	private Vector patronsViterbi = null;
	/**
	 * Minimal-occurrence thresholds tried in turn; each yields one entropy and one pattern count.
	 */
	private int[] tab_nbr_occurrences_min = null;
	private float[] tab_entropies;
	private int[] tab_nbr_patrons;
	private boolean calculReglesObservees = false;
	private Vector listeReglesObservees = null;
	/**
	 * kappa and PRECISION are passed to calculCIproba to obtain each pattern's confidence bounds.
	 */
	private double kappa = 2.0;
	private double PRECISION = 0.000001;
	/**
	 * A child context gets its own count table only when the risk from Multinomiale.risqueTG2 is
	 * below this value.
	 */
	private double risque_seuil = 0.05;
	/**
	 * Count tables shared by suffix-tree patterns; a pattern stores an index into this list, and
	 * index 0 is the root's table because the root is built first.
	 */
	private Vector tablesProba = null;
	IntTree arbreSuffixes;
	/**
	 * Selects suffix-tree extraction in constructionPModel; when false, exhaustive extraction is
	 * followed by nettoyageListePatrons.
	 */
	boolean extractionOptimale = true;
	private DefinitionCategories definitionCategories;

	private boolean traitement_accord = false;
	/**
	 * Minimal agreement ratio calculTableAccords needs before recording a feature position.
	 */
	private float seuil_proba_accord=0.8f;	
	
	/**
	 * Category passed to the root call of both recursive extractions to mark the empty context.
	 */
	private static final int NUM_CAT_INIT = -1;

	/**
	 * Stored instead of a zero probability in calculDonneesViterbi so the target still counts as
	 * reached, since later steps treat 0 as unreached.
	 */
	private static final float SMALL_BUT_NOT_NULL = (float) 0.0000000001;

	/**
	 * Reads the training sequence at construction through chargementDTSample, so that file must
	 * exist in the count-then-values layout.
	 */
	public Apprentissage(int nbrCategories, File cheminFichierTexte, String nomFichierDTSample, File cheminFichierPatron,
			String nomFichierPatron) {
		this.cheminFichierPatron = cheminFichierPatron;
		this.nomFichierPatron = nomFichierPatron;
		this.nbrCategories = nbrCategories;
		this.DTSample = chargementDTSample(cheminFichierTexte, nomFichierDTSample);
	}

	public Apprentissage(int nbrCategories, int[] tabNumCategories, File cheminFichier, String nomFichierPatrons) {
		this.cheminFichierPatron = cheminFichier;
		this.nomFichierPatron = nomFichierPatrons;
		this.nbrCategories = nbrCategories;
		this.DTSample = tabNumCategories;
	}

	public Apprentissage(int nbrCategories, int[] tabNumCategories) {
		this.nbrCategories = nbrCategories;
		this.DTSample = tabNumCategories;
	}

	/**
	 * Leaves every sample unset; setDTSample must be called before constructionPModel.
	 */
	public Apprentissage(int nbrCategories) {
		this.nbrCategories = nbrCategories;
	}

	public Apprentissage() {
	}

	/**
	 * Leaves patrons, the referent tree and the next-pattern links of the last threshold in the
	 * fields, and stores each threshold's entropy and pattern count for sauverEntropies.
	 */
	public void constructionPModel(boolean affichage) {

		laisserOccurrenceZero = true;

		// Occupation and entropy are measured on the training sequence itself unless setDESample
		// supplied another.
		if (DESample == null)
			DESample = DTSample;
		

		// Without explicit thresholds a single one is used: 2 for suffix-tree extraction,
		// nbrCategories for exhaustive extraction.
		if (tab_nbr_occurrences_min == null) {
			tab_nbr_occurrences_min = new int[1];
			if (extractionOptimale)
				tab_nbr_occurrences_min[0] = 2;
			else
				tab_nbr_occurrences_min[0] = nbrCategories;
		}

		tab_entropies = new float[tab_nbr_occurrences_min.length];
		tab_nbr_patrons = new int[tab_nbr_occurrences_min.length];
		
		for (int i = 0; i < tab_nbr_occurrences_min.length; i++) {
			nbr_occurrences_minimal = tab_nbr_occurrences_min[i];
			
			if (affichage)
				System.out.println("NBR_OCCURRENCES_MIN = " + nbr_occurrences_minimal);
			patrons = new Vector();

			if (extractionOptimale)
				calculBrutPatronsArbreSuffixes(tab_nbr_occurrences_min[i], affichage);
			else
				calculBrutPatrons();
			if (affichage)
				System.out.println("CALCUL PATRON BRUT, nbrPatrons = " + patrons.size());

			// Rebuilt after every extraction because smoothing and next-pattern lookup both search
			// it by identifier.
			arbrePatronsReferent = calculArbrePatronsReferent();
			if (affichage)
				System.out.println("ARBRE PATRONS REFERENTS ");

			// Interpolation decisions must exist before lissageProba, which reads interpolerProba
			// whenever rules are set.
			if (reglesOccurrencesZero)
				calculDecisionInterpolationProba();
			if (affichage)
				System.out.println("INTERPOLATION PROBAS ");

			// Zero-probability rules are collected from the raw maximum-likelihood probabilities,
			// before smoothing replaces them.
			if (calculReglesObservees) {
				calculReglesOccurrencesZeroObservees();
				if (affichage)
					System.out.println("REGLES EXCLUSION OBSERVEES ");
			}

			lissageProba();
			if (affichage)
				System.out.println("LISSAGE PROBAS ");

			// Only exhaustive extraction is pruned here; the suffix-tree path already lets an
			// extension share its parent's table when the risk test does not separate them.
			if (extractionOptimale == false) {
				nettoyageListePatrons();
				if (affichage)
					System.out.println("NETTOYAGE LISTE PATRONS 1 : " + patrons.size());
			}

			// Next-pattern links come last because cleaning changes pattern indices.
			affectationIndicePatronSuivant();
			if (affichage)
				System.out.println("AFFECTATION PATRONS CIBLES ");

			// The pure-case occupation assigns each position to a single pattern, unlike the
			// density-based variant.
			tab_entropies[i] = calculEntropieNormalisee(true);
			tab_nbr_patrons[i] = patrons.size();
		}

		// The first row gives the sample length, 1 and the entropy of pattern 0, the empty
		// context; each following row gives a threshold, its pattern count and its entropy.
		if (affichage) {
			int j = 0;
			if (traitement_accord)
				System.out.println((msc_sequence.length + "\t" + "1" + "\t" + ((Pattern) patrons.get(j))
						.calculEntropieNormalisee()));
			else
				System.out.println((DTSample.length + "\t" + "1" + "\t" + ((Pattern) patrons.get(j))
						.calculEntropieNormalisee()));
			for (int i = 0; i < tab_nbr_occurrences_min.length; i++) {
				System.out.println((tab_nbr_occurrences_min[i] + "\t" + tab_nbr_patrons[i] + "\t" + tab_entropies[i]));
			}
		}

	}

	/**
	 * Writes the table constructionPModel prints, one row per line, so constructionPModel must run
	 * first to fill tab_nbr_patrons and tab_entropies.
	 */
	public void sauverEntropies(File fichier, String nom_fichier) {
		int compareur = 0;

		FileWriter fichier_entropie = new FileWriter(0, fichier, nom_fichier);
		if (traitement_accord)
			fichier_entropie.WriteInteger(msc_sequence.length);
		else
			fichier_entropie.WriteInteger(DTSample.length);
		fichier_entropie.WriteInteger(1);
		fichier_entropie.WriteFloat(((Pattern) patrons.get(compareur)).calculEntropieNormalisee());
		fichier_entropie.WriteEOL();

		for (int i = 0; i < tab_nbr_occurrences_min.length; i++) {
			fichier_entropie.WriteInteger(tab_nbr_occurrences_min[i]);
			fichier_entropie.WriteInteger(tab_nbr_patrons[i]);
			fichier_entropie.WriteFloat(tab_entropies[i]);
			fichier_entropie.WriteEOL();
		}
		fichier_entropie.close();

	}

	/**
	 * Enumerates every context met at least nbr_occurrences_minimal times by extending contexts
	 * forward one category at a time.
	 */
	private void calculBrutPatrons() {
		Pattern pattern = null;
		int[] tabPositions;

		// Positions start at -1 so that the root's successors, read at position+1, cover the whole
		// sequence from index 0.
		if (traitement_accord) {
			tabPositions = new int[msc_sequence.length];
			for (int i = 0; i < msc_sequence.length; i++)
				tabPositions[i] = i - 1;
		} else {
			tabPositions = new int[DTSample.length];
			for (int i = 0; i < DTSample.length; i++)
				tabPositions[i] = i - 1;
		}

		calculBrutPatronsRecursif(pattern, tabPositions, NUM_CAT_INIT);
	}

	/**
	 * occurrences holds the positions of the context's last category; the next category is read at
	 * position+1, which becomes a child's position, so each child appends one category. With
	 * DTSample [3,1,3,2] the root gets positions -1..2 and counts one 1, one 2 and two 3, and
	 * child 3 gets positions 0 and 2.
	 */
	private void calculBrutPatronsRecursif(Pattern patron, int[] occurrences, int num_categorie) {
		// Below the threshold the context is dropped, except that with include_bigrams the
		// children of the empty context are kept whatever their count.
		if (occurrences.length < nbr_occurrences_minimal) {
			if (include_bigrams == false || patron.getIdentifiant() != null)
				return;
		}
		// A category in terminaisons is not appended to a non-empty context; that context and
		// everything below it are not created.
		if (patron != null && patron.getLongueur() >= 1) {
			if (terminaisons != null)
				for (int i = 0; i < terminaisons.length; i++) {
					if (num_categorie == terminaisons[i]) {
						return;
					}
				}
		}


		g_occurrences = new int[nbrCategories];
		if (traitement_accord) {
			// A position whose successor would fall past the end adds no count.
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] + 1 < msc_sequence.length)
			        g_occurrences[msc_sequence[occurrences[i] + 1].index]++;
			}
		} else {
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] + 1 < DTSample.length)
					g_occurrences[DTSample[occurrences[i] + 1]]++;
			}
		}

		if (num_categorie == -1)
			g_id = null;
		else
			g_id = Pattern.formerIdentifiant(patron, num_categorie);

		// The counts are copied for the pattern because g_occurrences is zeroed below and reused
		// as write cursors.
		int[] g_occurrences2 = new int[nbrCategories];
		for (int j = 0; j < nbrCategories; j++) {
			g_occurrences2[j] = g_occurrences[j];
		}

		Pattern patt;

		patt = new Pattern(g_id, calculProbaML(occurrences.length, g_occurrences), occurrences.length, g_occurrences2);
		patt.calculCIproba(kappa, PRECISION);

		patrons.add(patt);

		// Two passes bucket positions by next category: array sizes come from the counts, then the
		// zeroed counts serve as fill positions.
		int[][] occurrences_des_categories = new int[nbrCategories][];
		for (int i = 0; i < nbrCategories; i++) {
			occurrences_des_categories[i] = new int[g_occurrences[i]];
			g_occurrences[i] = 0;
		}
		if (traitement_accord) {
			for (int i = 0; i < occurrences.length; i++){ 
				if (occurrences[i] + 1 < msc_sequence.length) {	
			    occurrences_des_categories[msc_sequence[occurrences[i] + 1].index][g_occurrences[msc_sequence[occurrences[i] + 1].index]] = occurrences[i] + 1;
			    g_occurrences[msc_sequence[occurrences[i] + 1].index]++;
				}
		}} else {
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] + 1 < DTSample.length) {
					occurrences_des_categories[DTSample[occurrences[i] + 1]][g_occurrences[DTSample[occurrences[i] + 1]]] = occurrences[i] + 1;
					g_occurrences[DTSample[occurrences[i] + 1]]++;
				}
			}
		}

		// Recursion reassigns g_occurrences and g_id, so this frame no longer reads them; patterns
		// are added in depth-first preorder, keeping the root at index 0.
		for (int i = 0; i < nbrCategories; i++) {
			calculBrutPatronsRecursif(patt, occurrences_des_categories[i], i);
		}

	}

	/**
	 * Smooths every pattern against its referent; source marks finished patterns and index 0, the
	 * empty context, starts finished and is never smoothed.
	 */
	private void lissageProba() {
		boolean[] source = new boolean[patrons.size()];
		source[0] = true;
		indicePatronsReferent = new int[patrons.size()];

		for (int i = 0; i < patrons.size(); i++) {
			source = lissageProbaRecursif(i, source);
		}

	}


	/**
	 * A referent not yet finished is smoothed first, so the pattern is compared with the
	 * referent's smoothed rather than raw probabilities.
	 */
	private boolean[] lissageProbaRecursif(int indice_patron_cible, boolean[] source) {
		if (source[indice_patron_cible])
			return source;
		indicePatronsReferent[indice_patron_cible] = calculNumPatronReferentMax(indice_patron_cible);

		if (source[indicePatronsReferent[indice_patron_cible]] == false)
			source = lissageProbaRecursif(indicePatronsReferent[indice_patron_cible], source);
		// Patterns flagged laisserZeros, which allocationTableProbasGroupes sets for group tables,
		// keep their maximum-likelihood probabilities.
		if (((Pattern) patrons.get(indice_patron_cible)).laisserZeros() == false)
			((Pattern) patrons.get(indice_patron_cible)).setProba(calculProbaLisse(indice_patron_cible,
					(Pattern) patrons.get(indice_patron_cible),
					(Pattern) patrons.get(indicePatronsReferent[indice_patron_cible])));

		source[indice_patron_cible] = true;
		return source;
	}
		
	

	private float[] calculProbaLisse(int indicePatron, Pattern patron_source, Pattern patron_cible) {
		if (patron_cible == null)
			return patron_source.getProba();

		return formerProbaLisse(indicePatron, patron_source.getProba(), patron_source.getCIinf(),
				patron_source.getCIsup(), patron_cible.getProba());
	}

	/**
	 * Per category: 0 when a rule forbids interpolation; otherwise the referent's value when it
	 * lies inside the source's confidence interval; else the source value, or half the upper bound
	 * when that is 0. Renormalizes only when a value was set other than by copying the referent.
	 * Example: source [0.6,0.4,0], bounds [0.5,0.3,0] to [0.7,0.5,0.1], referent [0.55,0.3,0.15]
	 * give 0.55, 0.3 and 0.05, divided by 0.9 to about [0.611,0.333,0.056].
	 */
	private float[] formerProbaLisse(int indicePatron, float[] proba_source, float[] proba_inf, float[] proba_sup,
			float[] proba_cible) {

		float[] f_probaLisse = new float[proba_source.length];
		boolean Modifie = false;

		for (int j = 0; j < proba_source.length; j++) {
			if (reglesOccurrencesZero && interpolerProba[indicePatron][j] == false) {
				f_probaLisse[j] = 0;
				if (proba_cible[j] != 0)
					Modifie = true;
			} else {
				if (proba_cible[j] >= proba_inf[j] && proba_cible[j] <= proba_sup[j])
					f_probaLisse[j] = proba_cible[j];
				else {
					if (proba_source[j] != 0.0) {
						f_probaLisse[j] = proba_source[j];
					} else {
						f_probaLisse[j] = proba_sup[j] / 2;
					}
					Modifie = true;
				}
			}
		}

		if (Modifie) {
			float normalisation = 0;
			for (int j = 0; j < proba_source.length; j++) {
				normalisation += f_probaLisse[j];
			}
			for (int j = 0; j < proba_source.length; j++) {
				f_probaLisse[j] /= normalisation;
			}
		}

		return f_probaLisse;
	}

	private float[] calculProbaLisse(int nbrOccurrencesNonNulles, int indicePatron, float[] proba_source,
			float[] proba_referent) {

		float[] f_probaLisse = new float[proba_source.length];
		boolean[] ajust = new boolean[proba_source.length];
		int compteur = 0;

		for (int j = 0; j < proba_source.length; j++) {

			if ((proba_source[j] - proba_referent[j]) * (proba_source[j] - proba_referent[j]) < (proba_referent[j]
					* (1 - proba_referent[j]) / nbrOccurrencesNonNulles)) {
				f_probaLisse[j] = proba_referent[j];
				if (reglesOccurrencesZero && interpolerProba[indicePatron][j] == false) {
					f_probaLisse[j] = 0;
				}

			} else {
				if (proba_source[j] != 0.0) {
					f_probaLisse[j] = proba_source[j];
				} else {
					compteur++;
					ajust[j] = true;
				}
			}

		}


		for (int j = 0; j < proba_source.length; j++) {
			if (ajust[j]) {
				f_probaLisse[j] = 1 / (((float) nbrOccurrencesNonNulles) * compteur);

				if (reglesOccurrencesZero && interpolerProba[indicePatron][j] == false) {
					f_probaLisse[j] = 0;
				}
			}
		}


		float normalisation = 0;
		for (int j = 0; j < proba_source.length; j++) {
			normalisation += f_probaLisse[j];
		}

		for (int j = 0; j < proba_source.length; j++) {
			f_probaLisse[j] /= normalisation;
		}

		return f_probaLisse;
	}

	/**
	 * Each count is divided by the total, so total 4 with counts [1,3,0] gives [0.25,0.75,0]; a
	 * total of 0 or less gives null.
	 */
	public static float[] calculProbaML(int nb_total_occurrences, int[] occurrences) {
		if (nb_total_occurrences <= 0)
			return null;

		float[] proba = new float[occurrences.length];
		for (int i = 0; i < occurrences.length; i++) {
			proba[i] = (float) occurrences[i] / nb_total_occurrences;
		}

		return proba;
	}

	/**
	 * Stores, for every pattern and category, the index of the pattern reached after that
	 * category; arbrePatronsReferent must match the current list.
	 */
	private void affectationIndicePatronSuivant() {

		Pattern patron;
		int[] tab_indice_suivant = null;

		for (int i = 0; i < patrons.size(); i++) {
			patron = (Pattern) patrons.get(i);
			tab_indice_suivant = new int[nbrCategories];
			for (int j = 0; j < nbrCategories; j++) {
				tab_indice_suivant[j] = calculIndicePatronSuivant((Pattern) patrons.get(i), j);
			}
			patron.setIndicePatronSuivant(tab_indice_suivant);
		}

	}

	/**
	 * Drops every pattern but index 0 whose observed distribution memeDistributionObservation
	 * finds equal to its referent's; with include_bigrams single-category patterns are always
	 * kept. Must follow lissageProba, which fills indicePatronsReferent.
	 */
	private void nettoyageListePatrons() {

		boolean[] boolean_nettoyage = new boolean[patrons.size()];
		int compteur = 0;

		boolean_nettoyage[0] = false;
		for (int i = 1; i < patrons.size(); i++) {

			if (include_bigrams && ((Pattern) patrons.get(i)).getIdentifiant() != null
					&& ((Pattern) patrons.get(i)).getIdentifiant().length == 1) {
				boolean_nettoyage[i] = false;
				compteur++;
			} else if (((Pattern) patrons.get(i)).memeDistributionObservation(((Pattern) patrons
					.get(indicePatronsReferent[i])))) {

				boolean_nettoyage[i] = true;
			} else {
				boolean_nettoyage[i] = false;
				compteur++;
			}
		}

		Vector oldPatrons = patrons;
		patrons = new Vector();

		for (int i = 0; i < oldPatrons.size(); i++)
			if (boolean_nettoyage[i] == false)
				patrons.add(oldPatrons.get(i));

		// Removal shifts indices, so the referent tree is rebuilt; indicePatronsReferent is not
		// updated and still refers to the list before removal.
		arbrePatronsReferent = calculArbrePatronsReferent();
	}

	private void nettoyagePatronsProbaNulle() {
		affectationIndicePatronSuivant();
		int compteur = 0;

		float[] proba_occupation = calculProbaOccupationPatronsCasPur();
		boolean[] boolean_nettoyage = new boolean[patrons.size()];
		boolean_nettoyage[0] = false;

		for (int i = 1; i < patrons.size(); i++) {
			if (include_bigrams && ((Pattern) patrons.get(i)).getIdentifiant() != null
					&& ((Pattern) patrons.get(i)).getIdentifiant().length == 1) {
				boolean_nettoyage[i] = false;
				compteur++;
			} else if (proba_occupation[i] == 0) {
				boolean_nettoyage[i] = true;
			} else {
				boolean_nettoyage[i] = false;
				compteur++;
			}
		}

		Vector oldPatrons = patrons;
		patrons = new Vector();

		for (int i = 0; i < oldPatrons.size(); i++)
			if (boolean_nettoyage[i] == false)
				patrons.add(oldPatrons.get(i));

		arbrePatronsReferent = calculArbrePatronsReferent();
	}

	/**
	 * Keys each pattern by its identifier reversed, last category first, each plus 1 so key 0
	 * stays free; identifier [2,5,7] is stored along 8, 6, 3. The empty context goes under key 0
	 * with index 0 whatever its position.
	 */
	private IntTree calculArbrePatronsReferent() {
		IntTree arbrePatronsReferent = new IntTree();
		Pattern referent;
		int[] id_referent = null;
		int[] sequenceRacine = null;

		for (int i = 0; i < patrons.size(); i++) {
			referent = (Pattern) patrons.get(i);
			id_referent = referent.getIdentifiant();
			sequenceRacine = null;
			Integer data;

			if (id_referent == null) {
				sequenceRacine = new int[1];
				data = new Integer(0);
				sequenceRacine[0] = 0;
			} else {
				sequenceRacine = new int[id_referent.length];

				for (int j = 0; j < sequenceRacine.length; j++) {
					sequenceRacine[j] = id_referent[sequenceRacine.length - 1 - j] + 1;
				}

				data = new Integer(i);
			}

			// addBranch starts at the current node, so the traversal returns to the root before
			// each insertion.
			arbrePatronsReferent.upToRootNode();
			arbrePatronsReferent.addBranch(sequenceRacine, data);
		}
		return arbrePatronsReferent;
	}

	/**
	 * Appends the category to the source identifier and walks the referent tree along the reversed
	 * result while descendreDataNonNul succeeds, returning the index on the node reached; source
	 * [2,5] with category 7 walks keys 8, 6, 3. A node without an index gives 0, the empty
	 * context.
	 */
	private int calculIndicePatronSuivant(Pattern patron_source, int num_categorie) {

		int[] identifiant_source = patron_source.getIdentifiant();
		Pattern patron_cible;
		int[] identifiant_cible = null;
		int[] id_cible = null;
		int[] sequenceRacine = null;
		int l = 0;
		int indiceCible;

		if (identifiant_source == null) {
			identifiant_cible = new int[1];
			identifiant_cible[0] = num_categorie;
		} else {
			identifiant_cible = new int[identifiant_source.length + 1];

			for (int i = 0; i < identifiant_cible.length - 1; i++) {
				identifiant_cible[i] = identifiant_source[i];
			}
			identifiant_cible[identifiant_cible.length - 1] = num_categorie;
		}

		id_cible = null;
		sequenceRacine = new int[identifiant_cible.length];

		for (int i = 0; i < sequenceRacine.length; i++) {
			sequenceRacine[i] = identifiant_cible[sequenceRacine.length - 1 - i] + 1;
		}

		l = 0;
		arbrePatronsReferent.upToRootNode();
		while (l < sequenceRacine.length
				&& arbrePatronsReferent.descendreDataNonNul(sequenceRacine[l]) != null) {
			l++;
		}

		if (arbrePatronsReferent.getCurrentNode().getData() == null) {
			return 0;
		}

		indiceCible = ((Integer) arbrePatronsReferent.getCurrentNode().getData()).intValue();
		patron_cible = ((Pattern) patrons.get(indiceCible));
		
		return indiceCible;
	}
	
	private int computeTargetPattern(Pattern pattern_source, int num_categorie) {

		int[] identifiant_source = pattern_source.getIdentifiant();
		Pattern patron_cible;
		int[] identifiant_cible = null;
		int[] id_cible = null;
		int[] sequenceRacine = null;
		int l = 0;
		int indiceCible;

		if (identifiant_source == null) {
			identifiant_cible = new int[1];
			identifiant_cible[0] = num_categorie;
		} else {
			identifiant_cible = new int[identifiant_source.length + 1];

			for (int i = 0; i < identifiant_cible.length - 1; i++) {
				identifiant_cible[i] = identifiant_source[i];
			}
			identifiant_cible[identifiant_cible.length - 1] = num_categorie;
		}

		id_cible = null;
		sequenceRacine = new int[identifiant_cible.length];

		for (int i = 0; i < sequenceRacine.length; i++) {
			sequenceRacine[i] = identifiant_cible[sequenceRacine.length - 1 - i] + 1;
		}

		l = 0;
		arbrePatronsReferent.upToRootNode();
		while (l < sequenceRacine.length
				&& arbrePatronsReferent.descendreDataNonNul(sequenceRacine[l]) != null) {
			l++;
		}

		indiceCible = ((Integer) arbrePatronsReferent.getCurrentNode().getData()).intValue();
		patron_cible = ((Pattern) patrons.get(indiceCible));
		
		return indiceCible;
	}


	/**
	 * The empty context gives -1 and a single category gives 0; longer identifiers walk their
	 * reversed keys for at most length-1 steps, so the pattern itself is never reached. For
	 * [2,5,7] the walk tries 8 then 6, ending at [5,7] when both steps succeed, else at [7].
	 */
	private int calculNumPatronReferentMax(int indicePatron) {

		Pattern patronReferent;
		Pattern patron_cible = (Pattern) patrons.get(indicePatron);
		int[] identifiant_cible = ((Pattern) patrons.get(indicePatron)).getIdentifiant();
		int l, indiceReferent;
		int[] sequenceRacine = null;

		if (identifiant_cible == null)
			return -1;
		else if (identifiant_cible.length == 1)
			return 0;
		else {
			sequenceRacine = new int[identifiant_cible.length];

			for (int j = 0; j < sequenceRacine.length; j++) {
				sequenceRacine[j] = identifiant_cible[sequenceRacine.length - 1 - j] + 1;
			}

			l = 0;
			arbrePatronsReferent.upToRootNode();
			while (l < sequenceRacine.length - 1
					&& arbrePatronsReferent.descendreDataNonNul(sequenceRacine[l]) != null) {
				l++;
			}
			indiceReferent = ((Integer) arbrePatronsReferent.getCurrentNode().getData()).intValue();
			return indiceReferent;
		}
	}

	
	/**
	 * Replays the sequence through a PModel in the pure case, counts the single pattern it is in
	 * at each position and divides by the sequence length, so 4 of 10 positions in pattern 3 give
	 * 0.4.
	 */
	private float[] calculProbaOccupationPatronsCasPur() {
		float[] proba_occupation = new float[patrons.size()];
		float denominateur = 0;

		Pattern patron;
		PModel pModel = new PModel(patrons);

		if (traitement_accord) {
			for (int i = 0; i < msc_sequence.length; i++) {
				pModel.addObservationCasPur(msc_sequence[i].index);
				pModel.evolutionCasPur();
				proba_occupation[pModel.getIndiceDensiteCasPur()] += 1;
				denominateur++;
			}
		} else {
			for (int i = 0; i < DESample.length; i++) {
				pModel.addObservationCasPur(DESample[i]);
				pModel.evolutionCasPur();
				proba_occupation[pModel.getIndiceDensiteCasPur()] += 1;
				denominateur++;
			}
		}

		for (int i = 0; i < patrons.size(); i++) {
			proba_occupation[i] /= denominateur;

		}

		return proba_occupation;
	}

	/**
	 * Sums the PModel density of every pattern at each position of DESample and divides by the
	 * total mass, so the shares sum to 1 whenever any density is nonzero.
	 */
	private float[] calculProbaOccupationPatrons() {

		float[] proba_occupation = new float[patrons.size()];
		float denominateur = 0;

		Pattern patron;
		PModel pModel = new PModel(patrons);

		for (int i = 0; i < DESample.length; i++) {
			pModel.addObservation(DESample[i]);
			pModel.evolution();

			for (int j = 0; j < patrons.size(); j++) {
				proba_occupation[j] += pModel.getDensite()[j];
				denominateur += pModel.getDensite()[j];
			}
		}

		for (int i = 0; i < patrons.size(); i++) {
			proba_occupation[i] /= denominateur;

		}

		return proba_occupation;
	}

	/**
	 * Averages each pattern's normalized entropy weighted by its occupation probability, and
	 * stores that occupation on each pattern.
	 */
	private float calculEntropieNormalisee(boolean ModeCasPur) {

		float entropie = 0;
		float proba_occupation_patrons[] = null;

		if (ModeCasPur)
			proba_occupation_patrons = calculProbaOccupationPatronsCasPur();
		else
			proba_occupation_patrons = calculProbaOccupationPatrons();

		for (int i = 0; i < patrons.size(); i++) {
			entropie += proba_occupation_patrons[i] * ((Pattern) patrons.get(i)).calculEntropieNormalisee();
			((Pattern) patrons.get(i)).setProbaOccupation(proba_occupation_patrons[i]);
		}
		return entropie;

	}

	public void setTraitementAccord(boolean traitement_accord) {
        this.traitement_accord = traitement_accord;		
	}
	
	/**
	 * Sets only msc_sequence and leaves DTSample as it was, so it goes with
	 * setTraitementAccord(true).
	 */
	public void setDTSample(Sample sample) {
		this.msc_sequence = sample.getMSCategorySequence();
	}
	

	/**
	 * Expects a count on the first line, then that many category indices, one per line.
	 */
	private int[] chargementDTSample(File cheminFichier, String nomFichier) {

		int[] occurrences = null;
		FileReader fichier_texte = new FileReader(0, cheminFichier, nomFichier);

		occurrences = new int[fichier_texte.ReadlnInteger()];
		for (int i = 0; i < occurrences.length; i++) {
			occurrences[i] = fichier_texte.ReadlnInteger();
		}

		fichier_texte.close();
		return occurrences;
	}
	
	
	public int[] getDTSample() {
		return DTSample;

	}

	public void setDESample(int[] DESample) {
		this.DESample = DESample;
	}
	
	public void setCalculReglesObservees(boolean bool) {
		calculReglesObservees = bool;
	}

	public void setDTSample(int[] DTSample) {
		this.DTSample = DTSample;
	}

	public void setNbrCategories(int nbrCategories) {
		this.nbrCategories = nbrCategories;
	}
	
	public void setSeuilProbaAccord(float seuil) {	
		this.seuil_proba_accord = seuil;
	}
	
	public void setTerminaisons(int[] terminaisons) {
		this.terminaisons = terminaisons;
	}
	

	
	public void setNbrOccurrencesMin(int[] tab_nbr_occurrences_min) {
		this.tab_nbr_occurrences_min = tab_nbr_occurrences_min;
	}
	
	/**
	 * Also turns on reglesOccurrencesZero, so constructionPModel derives interpolerProba from
	 * these rules before smoothing.
	 */
	public void setListeRegles(Vector listeRegles) {
		reglesOccurrencesZero = true;
		this.listeRegles = listeRegles;
	}

	public Vector getListeReglesObservees() {
		return listeReglesObservees;
	}

	public Vector getListeProbaTable() {
		return tablesProba;
	}

	public IntTree getArbreSuffixes() {
		return arbreSuffixes;
	}

	public void setStatutCategories(boolean[] statut_categories) {
		this.statutCategories = statut_categories;
	}

	/**
	 * Replaces the pattern list only; the referent tree and next-pattern links are not rebuilt
	 * here.
	 */
	public void chargementPatrons(File cheminFichier, String nomFichier) {
		Pattern[] tablePatrons = Pattern.lireListePatrons(cheminFichier, nomFichier);
		patrons = new Vector();

		for (int i = 0; i < tablePatrons.length; i++)
			patrons.add(tablePatrons[i]);

	}

	public void setListePatrons(Pattern[] tablePatrons) {
		patrons = new Vector();

		for (int i = 0; i < tablePatrons.length; i++)
			patrons.add(tablePatrons[i]);
	}

	/**
	 * Turns every zero probability into a rule built by Regle.indicesRegle from the pattern's
	 * identifier and the category. A rule is skipped when Regle.endsWith holds against one already
	 * collected, and the second pass keeps a rule only when endsWith holds against none collected
	 * after it, so the order of patrons decides which rules survive.
	 */
	private void calculReglesOccurrencesZeroObservees() {
		Pattern patron;
		int[] tabRegle = null;
		int[] tabIdentifiantComplet = null;
		boolean nouvelleRegle = false;
		Vector listeReglesComplete = new Vector();

		for (int i = 0; i < patrons.size(); i++) {
			for (int j = 0; j < nbrCategories; j++) {

				if (((Pattern) patrons.get(i)).getProba(j) == 0) {
					tabRegle = Regle.indicesRegle(((Pattern) patrons.get(i)).getIdentifiant(), j);
					nouvelleRegle = true;

					for (int k = 0; k < listeReglesComplete.size(); k++) {
						if (Regle.endsWith(tabRegle, (int[]) listeReglesComplete.get(k)) == true) {
							nouvelleRegle = false;
							break;
						}
					}

					if (nouvelleRegle)
						listeReglesComplete.add(tabRegle);

				}
			}
		}

		listeReglesObservees = new Vector();
		for (int i = 0; i < listeReglesComplete.size(); i++) {
			nouvelleRegle = true;

			for (int j = i + 1; j < listeReglesComplete.size(); j++) {
				if (Regle.endsWith((int[]) listeReglesComplete.get(i), (int[]) listeReglesComplete.get(j))) {
					nouvelleRegle = false;
					break;
				}
			}

			if (nouvelleRegle) {
				listeReglesObservees.add(listeReglesComplete.get(i));
			}

		}

	}

	/**
	 * interpolerProba[i][j] is false when pattern i followed by j ends with any rule, and
	 * smoothing then forces that probability to 0. With an empty rule list every entry is
	 * true.
	 */
	private void calculDecisionInterpolationProba() {
		Pattern patron_source;
		int[] tab_identifiants;
		// Needs listeRegles non-null; setListeRegles supplies it along with the flag that leads
		// constructionPModel here.
		interpolerProba = new boolean[patrons.size()][nbrCategories];
		for (int i = 0; i < patrons.size(); i++) {
			for (int j = 0; j < nbrCategories; j++) {
				interpolerProba[i][j] = true;
				for (int k = 0; k < listeRegles.size(); k++) {
					interpolerProba[i][j] = !((Pattern) patrons.get(i))
							.plusCatEndsWith(j, (int[]) listeRegles.get(k));

					if (interpolerProba[i][j] == false) {
						break;
					}

				}
			}
		}
	}

	public void sauverDonneesViterbi(File cheminFichierPatron, String nomFichierPatron) {
		PatronViterbi.ecrireListePatrons(cheminFichierPatron, nomFichierPatron, patronsViterbi, false);
	}

	/**
	 * XML output is chosen only for the format "xml" and also receives definitionCategories; null
	 * or any other format uses the plain writer.
	 */
	public void sauverDonneesViterbi(File cheminFichier, String nomFichierPatron, boolean archive, String format) {
		
		if (format == null)
			PatronViterbi.ecrireListePatrons(cheminFichier, nomFichierPatron, patronsViterbi, archive);
		else if (format.equals("xml")) {
			PatronViterbi.ecrireListePatronsXML(cheminFichier, nomFichierPatron, patronsViterbi, archive, definitionCategories);
		}
		else 
			PatronViterbi.ecrireListePatrons(cheminFichier, nomFichierPatron, patronsViterbi, archive);
	}	

	public void sauverPatrons(File cheminFichierPatron, String nomFichierPatron) {
		Pattern.ecrireListePatrons(cheminFichierPatron, nomFichierPatron, patrons);
	}

	

	
	/**
	 * Splits patterns by whether the last category of their identifier is observed, then builds
	 * one PatronViterbi per observed pattern; statutCategories and the links from
	 * affectationIndicePatronSuivant must exist.
	 */
	public void calculDonneesViterbi(boolean affichage) {

		int i;
		if (affichage )
			System.out.println("Number of patterns = "+ patrons.size());
		nbrPatronsObs = 0;
		nbrPatronsNonObs = 0;
		statutPatrons = new boolean[patrons.size()];

		// The empty context has no last category, so it is placed among the observed patterns
		// explicitly.
		statutPatrons[0] = true;
		nbrPatronsObs++;
		for (i = 1; i < patrons.size(); i++) {
			if (statutCategories[((Pattern) patrons.get(i)).getDerniereCategorieIdentifiant()]) {
				statutPatrons[i] = true;
				nbrPatronsObs++;
			} else {
				statutPatrons[i] = false;
				nbrPatronsNonObs++;
			}
		}
		if (affichage) {
			System.out.println("Number of observed patterns = "+ nbrPatronsObs);
			System.out.println("Number of non-observed patterns = "+ nbrPatronsNonObs);
		}
		IOPatronsObs = new int[nbrPatronsObs];
		IOPatronsNonObs = new int[nbrPatronsNonObs];
		IRPatrons = new int[patrons.size()];
		// The counters restart and serve as running ranks; statuses [observed, non-observed,
		// observed] give IOPatronsObs [0,2], IOPatronsNonObs [1] and IRPatrons [0,0,1].
		nbrPatronsObs = 0;
		nbrPatronsNonObs = 0;

		for (i = 0; i < patrons.size(); i++) {
			if (statutPatrons[i]) {
				IOPatronsObs[nbrPatronsObs] = i;
				IRPatrons[i] = nbrPatronsObs;
				nbrPatronsObs++;
			} else {
				IOPatronsNonObs[nbrPatronsNonObs] = i;
				IRPatrons[i] = nbrPatronsNonObs;
				nbrPatronsNonObs++;
			}
		}

		patronsViterbi = new Vector();

		for (i = 0; i < nbrPatronsObs; i++)
			patronsViterbi.add(calculDonneesViterbi(i));
	}

	/**
	 * From observed pattern p, finds for each observed pattern the best probability of reaching it
	 * through zero or more non-observed categories and then one observed category. For
	 * non-observed patterns it keeps per stage the best probability, predecessor and category, so
	 * the path can be rebuilt.
	 */
	private PatronViterbi calculDonneesViterbi(int p) {

		float[] f_proba_obs = new float[nbrPatronsObs];
		int[] i_predecesseur = new int[nbrPatronsObs];
		int[] i_etape = new int[nbrPatronsObs];
		// -1 marks a target reached straight from p; otherwise the value is the stage of its
		// non-observed predecessor.
		for (int i = 0; i < nbrPatronsObs; i++) {
			i_etape[i] = -1;
		}

		Vector f_proba_nonobs_et = new Vector();
		Vector i_predecesseur_nonobs_et = new Vector();
		Vector i_cat_nonobs_et = new Vector();

		int et = 0;
		float[] f_proba_nonobs;
		int[] i_predecesseur_nonobs;
		int[] i_cat_nonobs;
		int i, j;
		int compteur = 0;
		float max = 0;
		boolean modifie;
		boolean continuer = true;
		float proba_obs;

		i = IOPatronsObs[p];
		f_proba_nonobs = new float[nbrPatronsNonObs];
		f_proba_nonobs_et.add((Object) f_proba_nonobs);

		i_predecesseur_nonobs = new int[nbrPatronsNonObs];
		i_predecesseur_nonobs_et.add((Object) i_predecesseur_nonobs);

		i_cat_nonobs = new int[nbrPatronsNonObs];
		i_cat_nonobs_et.add((Object) i_cat_nonobs);

		// Stage 0: each category from p leads either straight to an observed target or into the
		// stage-0 non-observed arrays.
		for (j = 0; j < nbrCategories; j++) {

			proba_obs = ((Pattern) patrons.get(IOPatronsObs[p])).getProba(j);
			max = proba_obs;
			int i_patron_suivant = ((Pattern) patrons.get(IOPatronsObs[p])).getIndicePatronSuivant(j);

			if (statutCategories[j]) {
				// The >= lets a zero probability claim a target still at 0, stored then as
				// SMALL_BUT_NOT_NULL; on ties the later category wins.
				if (proba_obs >= f_proba_obs[IRPatrons[i_patron_suivant]]) {
					if (proba_obs == 0)
						f_proba_obs[IRPatrons[i_patron_suivant]] = SMALL_BUT_NOT_NULL;
					else
						f_proba_obs[IRPatrons[i_patron_suivant]] = proba_obs;
					i_predecesseur[IRPatrons[i_patron_suivant]] = IOPatronsObs[p];
					i_etape[IRPatrons[i_patron_suivant]] = -1;
				}
			} else {
				if (proba_obs > f_proba_nonobs[IRPatrons[i_patron_suivant]]) {
					f_proba_nonobs[IRPatrons[i_patron_suivant]] = proba_obs;
					i_predecesseur_nonobs[IRPatrons[i_patron_suivant]] = IOPatronsObs[p];

					i_cat_nonobs[IRPatrons[i_patron_suivant]] = j;

				}
			}
		}

		et = 1;
		max = 0;

		// propagate through non-observed patterns until no observed pattern improves
		while (continuer) {

			// Each stage appends fresh arrays to the stage vectors, so stage z is read back with
			// get(z) during path reconstruction.
			f_proba_nonobs = new float[nbrPatronsNonObs];
			f_proba_nonobs_et.add((Object) f_proba_nonobs);

			i_predecesseur_nonobs = new int[nbrPatronsNonObs];
			i_predecesseur_nonobs_et.add((Object) i_predecesseur_nonobs);

			i_cat_nonobs = new int[nbrPatronsNonObs];
			i_cat_nonobs_et.add((Object) i_cat_nonobs);


			continuer = false;

			// Only non-observed patterns reached at the previous stage are expanded, each
			// transition multiplying the path probability.
			for (int in = 0; in < nbrPatronsNonObs; in++) {
				proba_obs = ((float[]) f_proba_nonobs_et.get(et - 1))[in];
				if (proba_obs != 0) {
					for (j = 0; j < nbrCategories; j++) {
						max = proba_obs * ((Pattern) patrons.get(IOPatronsNonObs[in])).getProba(j);
						int i_patron_suivant = ((Pattern) patrons.get(IOPatronsNonObs[in]))
								.getIndicePatronSuivant(j);
						if (statutCategories[j]) {

							if (max > f_proba_obs[IRPatrons[i_patron_suivant]]) {
								f_proba_obs[IRPatrons[i_patron_suivant]] = max;
								i_predecesseur[IRPatrons[i_patron_suivant]] = IOPatronsNonObs[in];
								continuer = true;
								// The predecessor sits at stage et-1, and i_etape+2 later gives
								// the length of the category sequence.
								i_etape[IRPatrons[i_patron_suivant]] = et - 1;
							}
						} else if (max > f_proba_nonobs[IRPatrons[i_patron_suivant]]) {
							f_proba_nonobs[IRPatrons[i_patron_suivant]] = max;

							i_predecesseur_nonobs[IRPatrons[i_patron_suivant]] = IOPatronsNonObs[in];

							i_cat_nonobs[IRPatrons[i_patron_suivant]] = j;

						}
					}
				}

			}
			et++;
		}

		// Observed categories get compact ranks and non-observed ones -1, so statuses
		// [true,false,true] give [0,-1,1].
		int nbrCategoriesObservees = 0;
		int[] tab_cat_observees = new int[nbrCategories];
		for (i = 0; i < nbrCategories; i++) {
			if (statutCategories[i]) {
				tab_cat_observees[i] = nbrCategoriesObservees;
				nbrCategoriesObservees++;
			} else
				tab_cat_observees[i] = -1;
		}

		// Counts reached observed targets per last category to size the per-category arrays; the
		// counts are then zeroed and reused as fill positions.
		int[] tab_patrons_observes_par_categories = new int[nbrCategoriesObservees];

		for (i = 0; i < nbrPatronsObs; i++) {
			if (f_proba_obs[i] != 0) {
				tab_patrons_observes_par_categories[tab_cat_observees[((Pattern) patrons.get(IOPatronsObs[i]))
						.getDerniereCategorieIdentifiant()]]++;
			}
		}


		float[][] f_proba = new float[nbrCategoriesObservees][];
		int[][] i_patron_observe = new int[nbrCategoriesObservees][];
		int[][][] i_sequence = new int[nbrCategoriesObservees][][];
		InformationAccords[][] table_informations_accords = null;
		
		if (traitement_accord)
			table_informations_accords = new InformationAccords[nbrCategoriesObservees][];
		
		for (i = 0; i < nbrCategoriesObservees; i++) {
			f_proba[i] = new float[tab_patrons_observes_par_categories[i]];
			i_patron_observe[i] = new int[tab_patrons_observes_par_categories[i]];
			i_sequence[i] = new int[tab_patrons_observes_par_categories[i]][];
			
			if (traitement_accord)
			   table_informations_accords[i] = new InformationAccords[tab_patrons_observes_par_categories[i]];

			tab_patrons_observes_par_categories[i] = 0;
		}

		for (i = 0; i < nbrPatronsObs; i++) {
			if (f_proba_obs[i] != 0) {
				j = ((Pattern) patrons.get(IOPatronsObs[i])).getDerniereCategorieIdentifiant();
				f_proba[tab_cat_observees[j]][tab_patrons_observes_par_categories[tab_cat_observees[j]]] = f_proba_obs[i];
				i_patron_observe[tab_cat_observees[j]][tab_patrons_observes_par_categories[tab_cat_observees[j]]] = i;
				int[] o = null;
				// Rebuilds the categories backwards: o ends with j, and each earlier slot z takes
				// the category stored for rank r at stage z before r moves to that entry's
				// predecessor. With i_etape 1 the result holds the stage-0 category, the stage-1
				// category, then j.
				if (statutPatrons[i_predecesseur[i]] == false) {



					o = new int[i_etape[i] + 2];
					int z = o.length - 1;
					o[z] = j;
					z--;
					int r = IRPatrons[i_predecesseur[i]];
					while (z >= 0) {
						o[z] = ((int[]) i_cat_nonobs_et.get(z))[r];
						r = IRPatrons[((int[]) i_predecesseur_nonobs_et.get(z))[r]];
						z--;
					}
				} else {
					o = new int[1];
					o[0] = j;

				}
				i_sequence[tab_cat_observees[j]][tab_patrons_observes_par_categories[tab_cat_observees[j]]] = o;

				// Agreement data come from the predecessor's table for category j; with one
				// category the entry is used as is, otherwise a copy is shifted by o.length-1.
				if (traitement_accord) {
				   Object ops = null;
				   InformationAccords infos = ((Pattern)patrons.get(i_predecesseur[i])).table_accords.informations[j];

				   if (o.length == 1)
					  ops = infos;
				   else if (infos != null) {
					  ops = infos.copie();
					  ((InformationAccords) ops).decale(o.length - 1);
				   }
				   table_informations_accords[tab_cat_observees[j]][tab_patrons_observes_par_categories[tab_cat_observees[j]]] = (InformationAccords) ops;
				}
				
				tab_patrons_observes_par_categories[tab_cat_observees[j]]++;
			}
		}

		// The PatronViterbi carries the observed rank p, and its target indices are observed
		// ranks, not indices in patrons.
		PatronViterbi pViterbi = new PatronViterbi(p, tab_cat_observees);
		pViterbi.setIdentifiant(((Pattern) patrons.get(IOPatronsObs[p])).getIdentifiant());
		pViterbi.setProba(f_proba);
		pViterbi.setIndicePatronCible(i_patron_observe);
		pViterbi.setSequence(i_sequence);
		
		if (traitement_accord)
			pViterbi.setInformationAccords(table_informations_accords);
		
		return pViterbi;
	}
	



	public void setIncludeBigrams(boolean include_bigrams) {
		this.include_bigrams = include_bigrams;
	}

	/**
	 * Builds the suffix tree from the whole sequence, adds group tables when defined, completes
	 * the tree, then flattens it into patrons.
	 */
	private void calculBrutPatronsArbreSuffixes(int nbr_occurrences_min, boolean affichage) {
		if (affichage)
			System.out.println("BUILD SUFFIX TREE");

		Pattern pattern = null;
		int[] occurrences;

		if (traitement_accord)
			occurrences = new int[msc_sequence.length];
		else
			occurrences = new int[DTSample.length];

		for (int i = 0; i < occurrences.length; i++)
			occurrences[i] = i - 1;

		arbreSuffixes = new IntTree();
		arbreSuffixes.initializeTreeTraversal();

		patrons = new Vector();
		tablesProba = new Vector();
		
		// Called from constructionPModel, the thresholds array is never null here, so the field
		// takes the parameter.
		if (tab_nbr_occurrences_min == null)
			nbr_occurrences_min = 2;
		else
			nbr_occurrences_minimal = nbr_occurrences_min;

		calculArbreSuffixeRecursif(pattern, occurrences, NUM_CAT_INIT);

		// Group tables are allocated only when definitionCategories is set and defines groups.
		if (definitionCategories != null && definitionCategories.groupeCategories != null)
			allocationTableProbasGroupes();

		completerArbreSuffixes();

		// Flattening comes last so probabilities are read from the final tables and tree.
		formerListePatronsParArbreSuffixes();


	}

	/**
	 * Same construction as the private one, using the first threshold or 2 when none was set;
	 * patrons is left without smoothing or next-pattern links.
	 */
	public void constructionArbreSuffixe(boolean affichage) {
		if (affichage)
			System.out.println("BUILD SUFFIX TREE");
		Pattern pattern = null;
		int[] occurrences;

		if (traitement_accord) {
			occurrences = new int[msc_sequence.length];
			System.out.println("A = " + msc_sequence.length);
			for (int i = 0; i < msc_sequence.length; i++)
				occurrences[i] = i - 1;
		} else {
			occurrences = new int[DTSample.length];
			for (int i = 0; i < DTSample.length; i++)
				occurrences[i] = i - 1;
		}

		arbreSuffixes = new IntTree();
		arbreSuffixes.initializeTreeTraversal();

		patrons = new Vector();
		tablesProba = new Vector();
		
		if (tab_nbr_occurrences_min == null)
			nbr_occurrences_minimal = 2;
		else
			nbr_occurrences_minimal = tab_nbr_occurrences_min[0];
		
		calculArbreSuffixeRecursif(pattern, occurrences, NUM_CAT_INIT);

		if (definitionCategories != null && definitionCategories.groupeCategories != null)
			allocationTableProbasGroupes();

		completerArbreSuffixes();

		formerListePatronsParArbreSuffixes();
		

	}

	/**
	 * Extends contexts backwards: occurrences are positions of the context's last category, the
	 * next category is read at position+1, and children are split by the category at position
	 * minus the context length, which formerSuffixe prepends. A context [5,7] at position 10 has 5
	 * at 9 and 7 at 10, and its children look at position 8.
	 */
	private boolean calculArbreSuffixeRecursif(Pattern pattern, int[] occurrences, int num_categorie) {
		// Below the threshold the context is dropped, except single-category children of the root
		// when include_bigrams is set.
		if (occurrences.length < nbr_occurrences_minimal) {
			if (include_bigrams == false || pattern.getIdentifiant() != null) return false;
			if (include_bigrams && pattern.getLongueur() > 1) return false;
		}

		// A parent whose first category is in terminaisons gets no children, so no context holds a
		// category before a terminal one.
		if (pattern != null && pattern.getLongueur() >= 1)
		if (terminaisons != null)
			for (int i = 0; i < terminaisons.length; i++)
			if (pattern.getPremiereCategorieIdentifiant() == terminaisons[i])
			return false;

		g_occurrences = new int[nbrCategories];
		if (traitement_accord) {
			for (int i = 0; i < occurrences.length; i++)
				if (occurrences[i] + 1 < msc_sequence.length)
			    g_occurrences[msc_sequence[occurrences[i] + 1].index]++;
		} else {	
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] + 1 < DTSample.length) {
					g_occurrences[DTSample[occurrences[i] + 1]]++;
				}
			}
		}
		int indiceTableProba;
		boolean nouvelleTable = false;
		double alpha, risque = 1.0;

		// The root always opens a table, which is therefore table 0, with risk 0.
		if (num_categorie == -1) {
			g_id = null;
			nouvelleTable = true;
			risque = 0.0;
		} else {
			g_id = Pattern.formerSuffixe(num_categorie, pattern);
			// difference holds the counts of the parent's table minus this child's, so the test
			// compares the child with the remaining occurrences pooled in that table.
			int[] difference = new int[nbrCategories];
			
			for (int i = 0; i < nbrCategories; i++)
				difference[i] = pattern.getTabOccurrences(tablesProba)[i] - g_occurrences[i];

			risque = Multinomiale.risqueTG2(g_occurrences, difference);
			if (risque < risque_seuil)
				nouvelleTable = true;

		}
		indiceTableProba = -1;
		if (nouvelleTable) {
			// The counts are copied because g_occurrences is reused for the split below.
			int[] occurrences_copie = new int[nbrCategories];

			for (int i = 0; i < occurrences_copie.length; i++) {
				occurrences_copie[i] = g_occurrences[i];
			}

			tablesProba.add(new TableProba(occurrences.length, occurrences_copie));
			indiceTableProba = tablesProba.size() - 1;
		} else {
			indiceTableProba = pattern.getIndiceTableProba();
		}

		TableAccords table_accords = null;

		if (traitement_accord) {
			table_accords = calculTableAccords(nbrCategories, g_id, occurrences, g_occurrences);

		}

		Pattern child = null;

		// Type 0 marks a pattern with its own table, as do single-category children of the root
		// under include_bigrams; type 3 marks one sharing its parent's table, which the pass below
		// may remove or relabel.
		if (nouvelleTable) {
			child = new Pattern(g_id, nbrCategories, indiceTableProba, 0);
			if (traitement_accord)
				child.setTableAccords(table_accords);
		} else if (include_bigrams && pattern.getLongueur() == 0) {
			child = new Pattern(g_id, nbrCategories, indiceTableProba, 0);
			if (traitement_accord)
				child.setTableAccords(table_accords);
		} else {
			child = new Pattern(g_id, nbrCategories, indiceTableProba, 3);
			if (traitement_accord)
				child.setTableAccords(table_accords);
		}

		child.setRisque(risque);

		// The root pattern goes on the current node; any other pattern goes into a child the
		// traversal moves down to, and the up() at the end returns to the parent.
		if (num_categorie == -1)
			arbreSuffixes.getCurrentNode().setData(child);
		else
			arbreSuffixes.addOrReplaceNonNullChildAndDown(num_categorie, child);

		int longueur = child.getLongueur();

		// Two passes bucket positions by the preceding category: sizes first, then the zeroed
		// counts as fill positions.
		int[][] occurrences_serie = new int[nbrCategories][];
		for (int i = 0; i < nbrCategories; i++)
			g_occurrences[i] = 0;
		if (traitement_accord) {
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] - longueur >= 0)
				    g_occurrences[msc_sequence[occurrences[i] - longueur].index]++;
			}
		} else {
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] - longueur >= 0)
					g_occurrences[DTSample[occurrences[i] - longueur]]++;
			}
		}

		for (int i = 0; i < nbrCategories; i++) {
			occurrences_serie[i] = new int[g_occurrences[i]];
			g_occurrences[i] = 0;
		}

		if (traitement_accord) {
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] - longueur >= 0) {
					occurrences_serie[msc_sequence[occurrences[i] - longueur].index][g_occurrences[msc_sequence[occurrences[i]
							- longueur].index]] = occurrences[i];
					g_occurrences[msc_sequence[occurrences[i] - longueur].index]++;
				}
			}
		} else {
			for (int i = 0; i < occurrences.length; i++) {
				if (occurrences[i] - longueur >= 0) {
					occurrences_serie[DTSample[occurrences[i] - longueur]][g_occurrences[DTSample[occurrences[i]
							- longueur]]] = occurrences[i];
					g_occurrences[DTSample[occurrences[i] - longueur]]++;
				}
			}
		}

		for (int i = 0; i < nbrCategories; i++) {
			calculArbreSuffixeRecursif(child, occurrences_serie[i], i);
		}

		Vector indices_arbre_a_effacer = new Vector();
		Integer construitAvant;

		// For each child of this node: a different table turns this node from type 3 into type 1,
		// and a child sharing this node's table that is still type 3 is removed with everything
		// under it.
		int nbrDescendance = arbreSuffixes.getCurrentNode().getChildNumber();

		for (int j = 0; j < nbrDescendance; j++) {
			Pattern patronFrere = (Pattern) arbreSuffixes.getCurrentNode().getChild(j).getData();

			if (child.getIndiceTableProba() != patronFrere.getIndiceTableProba()) {
				if (child.getType() == 3) {
					((Pattern) arbreSuffixes.getCurrentNode().getData()).setType(1);
				}
			} else {
				if (patronFrere.getType() == 3) {
					indices_arbre_a_effacer.add(new Integer(j));
				}
			}

		}

		arbreSuffixes.getCurrentNode().removeElements(indices_arbre_a_effacer);
		arbreSuffixes.up();

		return true;
	}



	/**
	 * For each category that follows the context more than twice and has pertinent features, finds
	 * for each pertinent feature k the context position whose features agree most often with the
	 * following item's, keeping it only above seuil_proba_accord. Categories with no such feature
	 * keep a null entry. Reads msc_sequence, so traitement_accord must be set.
	 */
	public TableAccords calculTableAccords(int nbr_categories, int[] identifiant, int[] occurrences,
			int[] nbr_occurrences) {

		TableAccords table = new TableAccords(nbr_categories);

		int[] position = null;
		float[] proba = null;
		int n, p = 0;

		Features f1 = null;
		Features f2 = null;
		
		int taille = 0;
		
		if (identifiant == null)
			return table;

		for (int i = 0; i < nbr_categories; i++) {
			boolean exist_pattern = false;

			if ((CategoriesDefinition.pertinent_features[i] != null) && (nbr_occurrences[i] > 2)) {
				taille = nbr_occurrences[i];
				int[] occurrences_adj = new int[taille];	
				
				n = 0;
				for (int j = 0; j < occurrences.length; j++) {
					// Gathers the positions right after the context where category i occurs; their
					// number matches nbr_occurrences[i].
					if ((occurrences[j] + 1 < msc_sequence.length) && (msc_sequence[occurrences[j] + 1].index == i)) {
						occurrences_adj[n] = occurrences[j] + 1;
						n++;
					}
				}

				position = new int[CategoriesDefinition.pertinent_features[i].length];
				proba = new float[CategoriesDefinition.pertinent_features[i].length];

				for (int k = 0; k < CategoriesDefinition.pertinent_features[i].length; k++) {
					position[k] = -1;
					proba[k] = 0;
					boolean left_right;
					
					if (CategoriesDefinition.pertinent_features[i][k]) {
						left_right = CategoriesDefinition.default_features[i][k];						
						
						for (int l = 0; l < identifiant.length; l++) {
							// A position counts only when feature k is pertinent for its category
							// and, when k is a default of category i, not a default of that
							// position's category.
							if ( (CategoriesDefinition.pertinent_features[identifiant[l]] != null)
									&& CategoriesDefinition.pertinent_features[identifiant[l]][k] 
									      && (!left_right || CategoriesDefinition.default_features[identifiant[l]][k] == false)) {
								int cpt1 = 0;
								int cpt2 = 0;
								float p2;
								for (int j = 0; j < occurrences_adj.length; j++) {
									// The context fills the identifiant.length positions just
									// before the next item, so with length 3 and next item at 20,
									// l = 0 reads position 17.
									f1 = msc_sequence[occurrences_adj[j] - identifiant.length + l].features;
									f2 = msc_sequence[occurrences_adj[j]].features;

									if (f1 != null) {
										int result = f1.agreement(k, f2);

										// Result 2 adds to cpt2 only, result 1 to both, other
										// results to neither; p2 is cpt1/cpt2, so 9 of 10 gives
										// 0.9, above 0.8.
										if (result == 2)
											cpt2++;
										else if (result == 1) {
											cpt1++;
											cpt2++;
										}
									}
								}

								if ((cpt1 == 0) || (cpt2 == 0))
									continue;

								p2 = (float) cpt1 / cpt2;

								if ((p2 > seuil_proba_accord) && (p2 > proba[k])) {
									position[k] = l;
									proba[k] = p2;

									if (p2 > seuil_proba_accord)
										exist_pattern = true;
								}
							}
						}

					}
				}

			}

			if (exist_pattern) {
				table.informations[i] = new InformationAccords();
				table.informations[i].proba_accords = proba;
				table.informations[i].position_accords = position;
			}
		}

		return table;
	}


	/**
	 * Adds one count table per distinct group, counting what follows every position whose category
	 * is in the group. Each pattern still on table 0, the root's, then gets the table of its last
	 * category's group and is marked laisserZeros so smoothing leaves it as is.
	 */
	private void allocationTableProbasGroupes() {
		int indiceTableProba = -1;
		int[] groupe_categories = definitionCategories.getGroupeCategories();
		
		int groupe;
		Vector liste_groupes = new Vector();
		// Groups are listed in order of first appearance, and the group value is used directly as
		// an index into indicesTables.
		liste_groupes.add(new Integer(groupe_categories[0]));

		int cpt = 0;

		for (int i = 1; i < groupe_categories.length; i++) {
			cpt = 0;

			while ((cpt < liste_groupes.size()) && (groupe_categories[i] != ((Integer) liste_groupes.get(cpt))
					.intValue()))
				cpt++;

			if (cpt == liste_groupes.size())
				liste_groupes.add(new Integer(groupe_categories[i]));
		}

		int indicesTables[] = new int[liste_groupes.size()];

		for (int i = 0; i < liste_groupes.size(); i++) {
			groupe = ((Integer) liste_groupes.get(i)).intValue();

			g_occurrences = new int[nbrCategories];
			cpt = 0;

			if (traitement_accord) {
				for (int j = 0; j < msc_sequence.length; j++) {
					if (groupe_categories[msc_sequence[j].index] == groupe) {
						// The last position has no successor and adds nothing.
						if (j < msc_sequence.length - 1) {
							g_occurrences[msc_sequence[j + 1].index]++;
							cpt++;
						}

					}
				}
			} else {
				for (int j = 0; j < DTSample.length; j++) {
					if (groupe_categories[DTSample[j]] == groupe) {
						if (j < DTSample.length - 1) {
							g_occurrences[DTSample[j + 1]]++;
							cpt++;
						}

					}
				}
			}

			int[] occurrences_copie = new int[nbrCategories];

			for (int j = 0; j < occurrences_copie.length; j++) {
				occurrences_copie[j] = g_occurrences[j];
			}

			tablesProba.add(new TableProba(cpt, occurrences_copie));
			indicesTables[i] = tablesProba.size() - 1;
		}

		int[] identifiant = null;
		int indice = 0;
		Pattern pattern_courant;
		int indiceTable = -1;
		arbreSuffixes.initializeTreeTraversal();

		while (arbreSuffixes.traverse(1, 2) != null) {

			pattern_courant = (Pattern) arbreSuffixes.getCurrentNode().getData();

			if (pattern_courant.getIndiceTableProba() == 0) {
				indice = pattern_courant.getDerniereCategorieIdentifiant();

				if (indice != -1) {
					pattern_courant.setIndiceTableProba(indicesTables[groupe_categories[indice]]);
					pattern_courant.setLaisserZeros(true);
				}
			}
		}
	}

	/**
	 * For each type-0 pattern, walks every suffix of its identifier in a copy of the tree; missing
	 * nodes are created sharing the table of the deepest node found, type 1 on the way and type 2
	 * at the end, and an existing end node of type 1 or 3 becomes type 2. Every such suffix then
	 * ends at a type-0 or type-2 node, the types the flattening keeps.
	 */
	private void completerArbreSuffixes() {
		// Changes go to the copy, so the traversal of arbreSuffixes never meets the nodes being
		// added.
		IntTree arbreCopie = arbreSuffixes.copyStructure();
		Pattern pattern = null;

		int[] identifiant = null;
		Pattern child = null;
		int indice = -1;
		int indiceTableProba;
		Pattern pattern_courant, pattern_en_construction = null;
		IntNode node = null;
		arbreSuffixes.initializeTreeTraversal();

		while (arbreSuffixes.traverse(1, 2) != null) {

			pattern_courant = (Pattern) arbreSuffixes.getCurrentNode().getData();
			
			identifiant = pattern_courant.getIdentifiant();

			if (pattern_courant.getType() == 0 && identifiant != null) {
				for (int k = 1; k <= identifiant.length; k++) {
					arbreCopie.upToRootNode();

					// The last k categories, reversed into a tree path: [2,5,7] with k = 2 gives
					// [7,5].
					int[] suffixe = new int[k];
					for (int i = 0; i < k; i++) {
						suffixe[i] = identifiant[k - 1 - i];
					}

					node = arbreCopie.downToMaximalDepth(suffixe);
					int profondeur_actuelle = arbreCopie.getCurrentNodeDepth() - 1;

					if (profondeur_actuelle < suffixe.length - 1) {

						for (int i = profondeur_actuelle + 1; i < suffixe.length; i++) {

							// Each new node takes the table of the node above it.
							pattern_en_construction = (Pattern) node.getData();
							indiceTableProba = pattern_en_construction.getIndiceTableProba();
							int[] nouveauSuffixe = Pattern.formerSuffixe(suffixe[i], pattern_en_construction);

							TableAccords tableAccord = null;

							if (traitement_accord) {
								if (pattern_en_construction.table_accords == null)
									tableAccord = null;
								else
									tableAccord = new TableAccords(pattern_en_construction.table_accords, -1);
							}

							Pattern newPattern = null;
							if (i == suffixe.length - 1)
								newPattern = new Pattern(nouveauSuffixe, nbrCategories, indiceTableProba, 2);
							else
								newPattern = new Pattern(nouveauSuffixe, nbrCategories, indiceTableProba, 1);

							if (traitement_accord)
								newPattern.setTableAccords(tableAccord);

							arbreCopie.addOrReplaceNonNullChildAndDown(suffixe[i], newPattern);

							node = arbreCopie.getCurrentNode();
						}
					} else if (((Pattern) node.getData()).getType() == 1
							|| ((Pattern) node.getData()).getType() == 3) {
						((Pattern) node.getData()).setType(2);
					}
				}
			}
		}

		arbreSuffixes = arbreCopie;

	}

	/**
	 * Puts the root first at index 0, then every type-0 or type-2 node with an identifier in
	 * traversal order, each taking maximum-likelihood probabilities, counts and confidence bounds
	 * from its table, so patterns sharing a table share a distribution.
	 */
	private void formerListePatronsParArbreSuffixes() {
		Pattern pattern_courant = null;
		int[] identifiant = null;

		int type = -1;
		arbreSuffixes.initializeTreeTraversal();
		pattern_courant = (Pattern) arbreSuffixes.getCurrentNode().getData();
		int indiceTableProba;

		identifiant = pattern_courant.getIdentifiant();
		type = pattern_courant.getType();
		
		TableProba tableProba = (TableProba) tablesProba.get(pattern_courant.getIndiceTableProba());
		indiceTableProba = tableProba.getNbrOccurrences();
		pattern_courant.setProba(calculProbaML(tableProba.getNbrOccurrences(), tableProba.getTabOccurrences()));
		pattern_courant.setNbrOccurrences(tableProba.getNbrOccurrences());
		pattern_courant.setTabOccurrences(tableProba.getTabOccurrences());
		pattern_courant.calculCIproba(kappa, PRECISION);
		patrons.add(pattern_courant);

		while (arbreSuffixes.traverse(1, 2) != null) {
			pattern_courant = (Pattern) arbreSuffixes.getCurrentNode().getData();
			identifiant = pattern_courant.getIdentifiant();
			type = pattern_courant.getType();

			if (type == 0 || type == 2) {
				if (identifiant != null) {
					
					tableProba = (TableProba) tablesProba.get(pattern_courant.getIndiceTableProba());
					indiceTableProba = tableProba.getNbrOccurrences();
					pattern_courant.setProba(calculProbaML(tableProba.getNbrOccurrences(),
									tableProba.getTabOccurrences()));
					pattern_courant.setNbrOccurrences(tableProba.getNbrOccurrences());
					pattern_courant.setTabOccurrences(tableProba.getTabOccurrences());
					pattern_courant.calculCIproba(kappa, PRECISION);
					patrons.add(pattern_courant);
				}
			}
		}
	}

	public void setDefinitionCategories(DefinitionCategories definition_categories) {
		this.definitionCategories = definition_categories;
	}	
	
	/**
	 * Example run with agreement: loads category and feature definitions, computes pertinent and
	 * default features, loads annotated texts, learns with threshold 50, bigrams and agreement
	 * threshold 0.8, ends contexts at category "Wd", then writes the patterns and the suffix tree
	 * with its tables.
	 */
	public static void main(String args[]) {
		new DefaultPath();
		Sample ref = new Sample("data_training_sample");
		File repertoire = new File(DefaultPath.RESSOURCE, "GRACE");
		String nom_fichier = "categories_definition_v_1_0_SR" + ".xml";

		CategoriesDefinition categories_definition = new CategoriesDefinition();
		categories_definition.readCategoriesDefinition(repertoire, nom_fichier);

		nom_fichier = "features_definition_v_1_0_SR" + ".xml";
		FeaturesDefinition features_definition = new FeaturesDefinition(false);
		features_definition.readFeaturesDefinition(repertoire, nom_fichier);

		categories_definition.computePertinentFeatures(features_definition);
		categories_definition.computeDefaultFeatures(features_definition);
		
		ref.setCategoriesDefinition(categories_definition);
		

		repertoire = new File(DefaultPath.RESSOURCE, "GRACE//XML//REFERENCE_MARS_ENONCE");
		String type_categorisation = "manual";
		Vector liste_texte = new Vector();
		
		liste_texte.add("lemon01.xml");
		liste_texte.add("lemon02.xml");
		liste_texte.add("lemon03.xml");
		liste_texte.add("lemon04.xml");
		liste_texte.add("lemon05.xml");
		liste_texte.add("lemon06.xml");
		liste_texte.add("lemon07.xml");
		liste_texte.add("lemon08.xml");
		liste_texte.add("lemon09.xml");
		liste_texte.add("lemon10.xml");
		liste_texte.add("lemon11.xml");
		liste_texte.add("lemon12.xml");
		liste_texte.add("lemon13.xml");
		liste_texte.add("lemon14.xml");
		liste_texte.add("lemon15.xml");
		liste_texte.add("lemon16.xml");
		liste_texte.add("M784.xml");
		liste_texte.add("M736.xml");
		liste_texte.add("M652.xml");
		liste_texte.add("M386.xml");
		liste_texte.add("M384.xml");
		liste_texte.add("M362.xml");
		liste_texte.add("M279.xml");
		liste_texte.add("L782.xml");
		liste_texte.add("L243.xml");

		liste_texte.add("P938.xml");
		
		ref.loadSampleFormatMARS(repertoire, liste_texte, type_categorisation, true);
		
		Apprentissage calcul = new Apprentissage(categories_definition.number_of_categories);
		calcul.setTraitementAccord(true);
		calcul.setDTSample(ref);
		
		int[] tab_nbr_occurrences_min = new int[1];
		tab_nbr_occurrences_min[0] = 50; 
		calcul.setNbrOccurrencesMin(tab_nbr_occurrences_min);
		calcul.setIncludeBigrams(true);
		calcul.setSeuilProbaAccord(0.8f);

		int[] indices_terminaux = new int[1];
		indices_terminaux[0] = categories_definition.computeIndexFromId("Wd");
		calcul.setTerminaisons(indices_terminaux);
		// extractionOptimale is left true, so this builds the suffix tree and table list that
		// getArbreSuffixes and getListeProbaTable return below.
		calcul.constructionPModel(true);

		repertoire = new File(DefaultPath.RESSOURCE, "GRACE");
		nom_fichier = "PMP_accord_test.dat";
		calcul.sauverPatrons(repertoire, nom_fichier);
		
		nom_fichier = "PM_information_suffix_tree_accord_test" + ".xml";

		
		PatternsDefinition patterns_definition = new PatternsDefinition();
		
		patterns_definition.setSuffixTree(calcul.getArbreSuffixes()); 
		patterns_definition.setListProbabilityTable(calcul.getListeProbaTable());
		
		patterns_definition.writePatternsSuffixTreeXmlFile(repertoire, nom_fichier);
		
	}
}
