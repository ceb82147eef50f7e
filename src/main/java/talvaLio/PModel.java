/*
 * Scores observation sequences with a probabilistic automaton whose states are the `Pattern`
 * objects. Each pattern gives a probability for each category (`getProba`) and the pattern reached
 * after it (`getIndicePatronSuivant`). `evolution` pushes a normalised density over patterns
 * forward one observation at a time and adds the log of each step's likelihood to `logproba`;
 * `evolutionCasPur` does the same while following a single pattern. The sequence tools build on
 * this: total probability, per-position acceptability, pairwise correlation, recursive
 * segmentation into an `IntTree`, and a Viterbi best path. They all share the mutable fields
 * `densite`, `g_densite`, `logproba` and `observation_courante`, so `initialisation` must run
 * before each `calculLogprobaSequence`, and `initialisationViterbi` must run before the
 * `evolutionViterbi` steps that feed `calculSolutionViterbi`.
 */
package talvaLio;

import java.io.File;
import java.util.Vector;

import lpl.util.tree.IntTree;

import statistiques.Binomiale;

public class PModel {

  /**
   * Indices into this array identify the states, since `getIndicePatronSuivant` returns indices
   * into it; pattern 0 is the default start and the reference in the information and variation
   * methods.
   */
  private Pattern[] patterns;
  private int nbrCategories;
  private int nbrPatrons;

  /**
   * Weight of each pattern after the observations so far; `evolution` rescales it to sum to 1.
   */
  private float[] densite;
  private int indice_densite_pur;
  private int indice_observation_courante_pur;
  /**
   * Sum of the logs of the per-step likelihoods since the last `initialisation`.
   */
  private float logproba;
  private float proba;

  private float[] observation_courante;
  /**
   * Scratch buffer that receives the unnormalised next density; `evolution` zeroes it after
   * copying, so each step starts from zeros.
   */
  private float[] g_densite;
  private float g_moyenne;

  /**
   * Uniform weights of 1/nbrCategories, used in `calculCorrelationT1T2` to blank one observation;
   * with 4 categories each entry is 0.25.
   */
  public float[] OBS_PAS_D_INFORMATION;
  /**
   * All-ones observation. Substituting it at a position lets every category through with weight 1,
   * which sums out that observation; the same array instance is placed temporarily into callers'
   * sequences.
   */
  public float[] TOUS_LES_CAS;

  /**
   * Best Viterbi log score per time step and pattern. The value 0 means the state has not been
   * reached, because real scores are negative.
   */
  private float[][] g_logproba_max;
  /**
   * Back-pointer for each Viterbi entry: the pattern at t-1 that produced the best score.
   */
  private int[][] g_indice_max;
  private int g_t_viterbi;

  /**
   * For each category, the pattern index chosen by `Pattern.calculMonogrammeAssocie`; used as the
   * start state when a segment or path begins at that category.
   */
  private int[] monogrammesAssocies;

  public PModel(File file, String charsetName) {
    patterns = Pattern.lireListePatrons(file, charsetName);
    initialisationParametres();
  }

  public PModel(Vector<Pattern> lp) {
    patterns = new Pattern[lp.size()];
    for (int i = 0; i < lp.size(); i++)
      patterns[i] = lp.get(i);
    initialisationParametres();
  }

  public PModel(Pattern[] lp) {
    patterns = lp;
    initialisationParametres();
  }

  private void initialisationParametres() {
    // The category count must be known before the observation and reference arrays are sized.
    nbrCategories = Pattern.getNbrCategories(patterns);
    nbrPatrons = patterns.length;
    observation_courante = new float[nbrCategories];
    OBS_PAS_D_INFORMATION = new float[nbrCategories];
    float H0 = 1.0f / (float) nbrCategories;
    for (int i = 0; i < nbrCategories; i++)
      OBS_PAS_D_INFORMATION[i] = H0;

    TOUS_LES_CAS = new float[nbrCategories];
    for (int i = 0; i < nbrCategories; i++)
      TOUS_LES_CAS[i] = 1;

    monogrammesAssocies = new int[nbrCategories];
    for (int i = 0; i < nbrCategories; i++)
      monogrammesAssocies[i] = Pattern.calculMonogrammeAssocie(patterns, i);

    // The default start state is pattern 0 with the log probability reset.
    initialisation(0);
  }

  /**
   * Allocates fresh arrays and puts all mass on one pattern, so the index must be in [0,
   * nbrPatrons). Earlier references returned by `getDensite` keep their old contents.
   */
  public void initialisation(int indice_densite_pur) {
    densite = new float[nbrPatrons];
    densite[indice_densite_pur] = 1.0f;
    logproba = 0.0f;
    g_densite = new float[nbrPatrons];
    this.indice_densite_pur = indice_densite_pur;
  }

  /**
   * @param indiceCategorieAInitialiser
   *          int
   * @param nbrObservations
   *          int
   */
  public void initialisationViterbi(int indiceCategorieAInitialiser, int nbrObservations) {
    // Row 0 holds the start, and rows 1..nbrObservations hold one row per observation step.
    g_logproba_max = new float[nbrObservations + 1][nbrPatrons];// t de 0 à
    // nbrobsservations

    g_indice_max = new int[nbrObservations + 1][nbrPatrons];// t de 0 à nbrobsservations
    // A tiny negative value marks the start state as reached with a log score of about 0, which
    // keeps it distinct from the "unreached" marker 0.
    g_logproba_max[0][monogrammesAssocies[indiceCategorieAInitialiser]] = -0.00000000001f;

    g_t_viterbi = 0;
  }

  /**
   * Copies only the first nbrCategories values, so `obs` must be at least that long; later changes
   * to `obs` do not affect the model.
   */
  public void addObservation(float[] obs) {
    for (int i = 0; i < nbrCategories; i++)
      observation_courante[i] = obs[i];
  }

  /**
   * @param indice_categorie_courante
   *          int
   */
  public void addObservation(int indice_categorie_courante) {
    // Builds a one-hot observation, for example category 2 of 4 gives {0,0,1,0}.
    for (int i = 0; i < nbrCategories; i++) {
      if (i == indice_categorie_courante)
        observation_courante[i] = 1.0f;
      else
        observation_courante[i] = 0.0f;
    }
  }

  public void addObservationCasPur(int indice_observation_courante_pur) {
    this.indice_observation_courante_pur = indice_observation_courante_pur;
  }

  /**
   * Follows a single deterministic path. A zero probability makes `logproba` equal to -Infinity
   * from then on.
   */
  public void evolutionCasPur() {
    proba = patterns[indice_densite_pur].getProba(indice_observation_courante_pur);
    indice_densite_pur = patterns[indice_densite_pur]
        .getIndicePatronSuivant(indice_observation_courante_pur);
    logproba += (float) Math.log(proba);
  }

  /**
   * On suppose - l'initialisation a recemment eu lieu - obervation courante est
   * non nulle (si equiprob a prvoir dans le cas ou 0 par ex)
   */
  public void evolution() {
    // Forward step. For each observed category m and each pattern a with mass, term =
    // P(m|a)·obs[m]·densite[a] goes to a's successor, and `proba` collects the total. Example: all
    // mass on a, one-hot m, P(m|a)=0.2 gives proba 0.2, logproba changes by about -1.609, and the
    // successor ends with density 1.
    proba = 0.0f;
    for (int dernier_m = 0; dernier_m < nbrCategories; dernier_m++) {
      if (observation_courante[dernier_m] != 0f) {
        for (int a = 0; a < nbrPatrons; a++) {
          if (densite[a] != 0f) {
            float term = patterns[a].getProba(dernier_m) * observation_courante[dernier_m]
                * densite[a];
            g_densite[patterns[a].getIndicePatronSuivant(dernier_m)] += term;
            proba += term;
          }
        }
      }
    }
    logproba += (float) Math.log(proba);
    // normalisation
    g_moyenne = 0.0f;
    for (int a = 0; a < nbrPatrons; a++)
      g_moyenne += g_densite[a];
    for (int a = 0; a < nbrPatrons; a++) {
      densite[a] = g_densite[a] / g_moyenne;
      g_densite[a] = 0f;
    }
  }

  /**
   * Does not initialise, so the result continues from whatever state the model is in. Callers
   * reset it first with `initialisation`.
   */
  public float calculLogprobaSequence(Vector<float[]> sequence) {
    float[] obs;
    for (int i = 0; i < sequence.size(); i++) {
      obs = sequence.get(i);
      addObservation(obs);
      evolution();
    }
    return logproba;
  }

  /**
   * Sum of each pattern's entropy weighted by its occupation probability.
   */
  public float calculEntropieModele() {
    float entropie = 0.0f;
    // Calcul de l'entropie en introduisant l'occupation du patron
    for (int a = 0; a < patterns.length; a++)
      entropie += (patterns[a].getProbaOccupation() * patterns[a].calculEntropie());
    return entropie;
  }

  /**
   * Kullback–Leibler-style divergence of the chosen pattern's category distribution from pattern
   * 0's. Categories where either probability is 0 are skipped, so they add nothing.
   */
  public float calculInformationMutuelle(int indice_patron) {
    float informationMutuelle = 0.0f;
    for (int m = 0; m < nbrCategories; m++)
      if (patterns[0].getProba(m) != 0f && patterns[indice_patron].getProba(m) != 0f) {
        informationMutuelle += patterns[indice_patron].getProba(m)
            * ((float) Math.log(patterns[indice_patron].getProba(m))
                - (float) Math.log(patterns[0].getProba(m)));
      }
    return informationMutuelle;
  }

  /**
   * Difference from pattern 0 divided by the binomial standard error sqrt(p(1-p)/n). Example:
   * p=0.5, p0=0.3, n=100 gives se=0.05 and result 4. When p is 0 the difference is multiplied by n
   * instead.
   */
  public float calculVariationCRProba(int indice_patron, int indice_categorie) {
    float variation_erreur_relative = 0.0f;
    if (patterns[indice_patron].getProba(indice_categorie) != 0f)
      variation_erreur_relative = (patterns[indice_patron].getProba(indice_categorie) - patterns[0]
          .getProba(indice_categorie))
          / (float) Math
              .sqrt(patterns[indice_patron].getProba(indice_categorie)
                  * (1f - patterns[indice_patron].getProba(indice_categorie))
                  / patterns[indice_patron].getNbrOccurrences());
    else
      variation_erreur_relative = (patterns[indice_patron].getProba(indice_categorie) - patterns[0]
          .getProba(indice_categorie))
          * patterns[indice_patron].getNbrOccurrences();
    return variation_erreur_relative;
  }

  /**
   * The result is p − p0 in either branch, for example 0.5 − 0.3 = 0.2.
   */
  public float calculVariationProba(int indice_patron, int indice_categorie) {
    float variation_erreur_relative = 0.0f;
    if (patterns[indice_patron].getProba(indice_categorie) != 0f)
      variation_erreur_relative = patterns[indice_patron].getProba(indice_categorie) - patterns[0]
          .getProba(indice_categorie);
    else
      variation_erreur_relative = patterns[indice_patron].getProba(indice_categorie) - patterns[0]
          .getProba(indice_categorie);
    return variation_erreur_relative;
  }

  /**
   * Binomial standard error of the pattern's probability; when p is 0, 1/n is used instead, for
   * example 0.01 for n=100.
   */
  public float calculErreurProba(int indice_patron, int indice_categorie) {
    float erreur = 0.0f;
    if (patterns[indice_patron].getProba(indice_categorie) != 0f)
      erreur = (float) Math
          .sqrt(patterns[indice_patron].getProba(indice_categorie)
              * (1f - patterns[indice_patron].getProba(indice_categorie))
              / patterns[indice_patron].getNbrOccurrences());
    else
      erreur = 1f / patterns[indice_patron].getNbrOccurrences();

    return erreur;
  }

  public float calculCILproba(int indice_patron, int indice_categorie, double contreExemples,
      double pours) {
    int n = patterns[indice_patron].getNbrOccurrences();
    // The success count is truncated: n=10 and p=0.37 give x=3. The two double arguments are
    // passed unchanged to `Binomiale`.
    int x = (int) (n * patterns[indice_patron].getProba(indice_categorie));
    return (float) (Binomiale.confidenceLevelLeft(n, x, contreExemples, pours));
  }

  public float calculCIRproba(int indice_patron, int indice_categorie, double contreExemples,
      double pours) {
    int n = patterns[indice_patron].getNbrOccurrences();
    int x = (int) (n * patterns[indice_patron].getProba(indice_categorie));
    return (float) (Binomiale.confidenceLevelRight(n, x, contreExemples, pours));
  }

  public float calculProbaSequence(int indice_densite_initiale, Vector<float[]> sequence) {
    initialisation(indice_densite_initiale);
    float logprobaComplete = calculLogprobaSequence(sequence);
    // A NaN log probability is reported as probability 0.
    if (Float.isNaN(logprobaComplete))
      return 0.0f;
    else
      return (float) Math.exp(logprobaComplete);
  }

  /**
   * On sidere de chaque observation on recherche si elle est accpetable ou non
   */
  public float[] calculAcceptabiliteSequence(int indice_densite_initiale,
      Vector<float[]> sequence) {
    initialisation(indice_densite_initiale);
    float logprobaComplete = calculLogprobaSequence(sequence);
    // acceptabilite[i] = full log probability minus the log probability with position i summed out
    // via `TOUS_LES_CAS`. Example: −5.2 full and −3.0 marginal give −2.2.
    float[] acceptabilite = new float[sequence.size()];
    for (int i = 0; i < sequence.size(); i++) {
      // The caller's vector is modified during the loop. It is restored with a copy of the row,
      // not the original array object.
      float[] miniActu = new float[nbrCategories];
      for (int k = 0; k < nbrCategories; k++)
        miniActu[k] = (sequence.get(i))[k];
      sequence.set(i, TOUS_LES_CAS);
      initialisation(indice_densite_initiale);
      acceptabilite[i] = logprobaComplete - calculLogprobaSequence(sequence);
      sequence.set(i, miniActu);
    }
    return acceptabilite;
  }

  /**
   * int typeOrdre : 1 si ordre 0 ; 2 si ordre lié à la categorie passée en
   * deuxième paramètre. Renvoie l'arbre des découpages dont le coût ne dépasse
   * pas le seuil.
   */
  public IntTree calculGroupageSequence(int typeOrdre, int indiceCategorie, float seuil,
      Vector<float[]> sequence) {
    return calculGroupageRecursif(typeOrdre, indiceCategorie, seuil, sequence, null, 0);
  }

  public IntTree calculGroupageRecursif(int typeOrdre, int indiceCategorie, float seuil,
      Vector<float[]> sequence, IntTree arbreRecursif, int indiceBordGauche) {
    // A one-element segment is never split; at top level this returns null.
    if (sequence.size() == 1) {
      return arbreRecursif;
    } else {
      if (arbreRecursif == null) {
        arbreRecursif = new IntTree();
        indiceBordGauche = 0; // non encore calculee en entree
      }
      // Large sentinel so that the first admissible cut always replaces it.
      float minLogproba = 999999.0f;
      int indiceMinLogproba = -1;
      int indiceCatAssocieeBordGauche = -1;
      int indiceCatAssocieeBordDroit = -1;
      // par defaut
      int indiceCategorieCourantePourOrdre = -1;
      int indiceCategorieBordDroitCourant = -1;
      float logprobaGauche;
      float logprobaDroite;
      // on rappelle que indiceCategorie n'a de sens que dans le cas de typeOrdre
      // ==2 et lors du premier appel a cette fonction
      if (typeOrdre == 1)
        this.initialisation(0);
      else
        this.initialisation(monogrammesAssocies[indiceCategorie]);
      float logprobaComplete = calculLogprobaSequence(sequence);
      Vector<float[]> sequenceGauche = new Vector<float[]>();
      Vector<float[]> sequenceDroite = new Vector<float[]>();
      for (int i = 0; i < sequence.size(); i++)
        sequenceDroite.add(sequence.get(i));

      // Cut b gives left = [0..b] and right = [b+1..end], so each side is non-empty.
      for (int indiceBordDroit = 0; indiceBordDroit < sequence.size() - 1; indiceBordDroit++) {
        sequenceGauche.add(sequence.get(indiceBordDroit));
        sequenceDroite.remove(0);
        if (typeOrdre == 2) {
          indiceCategorieCourantePourOrdre = indiceCategorie;
          // The right part starts from the monogram of the category at the cut position, which
          // must be one-hot; otherwise the lookup returns −1 and indexing fails.
          indiceCategorieBordDroitCourant = rechercherIndiceCategorie(sequence.get(indiceBordDroit));
        }
        if (typeOrdre == 1)
          this.initialisation(0);
        else
          this.initialisation(monogrammesAssocies[indiceCategorieCourantePourOrdre]);
        logprobaGauche = calculLogprobaSequence(sequenceGauche);
        if (typeOrdre == 1)
          this.initialisation(0);
        else
          this.initialisation(monogrammesAssocies[indiceCategorieBordDroitCourant]);
        logprobaDroite = calculLogprobaSequence(sequenceDroite);
        // Cost = full − left − right. Example: −10 − (−4) − (−5) = −1. The smallest cost not above
        // `seuil` wins, and because the comparison is `>=`, later ties replace earlier ones.
        if (minLogproba >= logprobaComplete - logprobaGauche - logprobaDroite
            && seuil >= logprobaComplete - logprobaGauche - logprobaDroite) {
          minLogproba = logprobaComplete - logprobaGauche - logprobaDroite;
          indiceMinLogproba = indiceBordDroit;
          indiceCatAssocieeBordGauche = indiceCategorieCourantePourOrdre;
          indiceCatAssocieeBordDroit = indiceCategorieBordDroitCourant;
        }

      }
      if (indiceMinLogproba == -1)
        return arbreRecursif;// aucune coupure
      else {
        // TODO : il faudrait un outil pour retrouver l'indice absolu du groupe en cours...
        int bordGaucheDeLarbre[] = new int[2];
        // Child intervals are absolute and inclusive. Example: left edge 2, size 5, cut at 1 gives
        // [2,3] and [4,6].
        bordGaucheDeLarbre[0] = indiceBordGauche + 0;
        bordGaucheDeLarbre[1] = indiceBordGauche + indiceMinLogproba;
        arbreRecursif.addOrReplaceNonNullChildNode(0, bordGaucheDeLarbre);
        int bordDroitDeLarbre[] = new int[2];
        bordDroitDeLarbre[0] = indiceBordGauche + indiceMinLogproba + 1;
        bordDroitDeLarbre[1] = indiceBordGauche + sequence.size() - 1;
        arbreRecursif.addOrReplaceNonNullChildNode(1, bordDroitDeLarbre);
        Vector<float[]> sequenceBordGauche = new Vector<float[]>();
        Vector<float[]> sequenceBordDroit = new Vector<float[]>();
        for (int i = 0; i < sequence.size(); i++)
          if (i <= indiceMinLogproba)
            sequenceBordGauche.add(sequence.get(i));
          else
            sequenceBordDroit.add(sequence.get(i));

        // The tree is navigated as a cursor: down to child 0, recurse, up, down to child 1,
        // recurse, up. The tree is returned positioned on the node this call started at.
        arbreRecursif.downToChildNode(0);
        IntTree a1 = calculGroupageRecursif(typeOrdre, indiceCatAssocieeBordGauche, seuil,
            sequenceBordGauche, arbreRecursif, indiceBordGauche);
        a1.up();
        a1.downToChildNode(1);
        IntTree a2 = calculGroupageRecursif(typeOrdre, indiceCatAssocieeBordDroit, seuil,
            sequenceBordDroit, a1, ((int[]) a1.getCurrentNode().getData())[0]);
        a2.up();
        return a2;
      }

    }
  }

  /**
   * TODO: verifier le tableau
   */
  public float[][] calculCorrelationSequence(int indice_densite_initiale, float nbfrigo,
      Vector<float[]> sequence) {
    // Prints each log probability to standard output along the way.
    initialisation(indice_densite_initiale);
    float logprobaComplete = calculLogprobaSequence(sequence);
    System.out.println("LPTT : FULL " + logprobaComplete);
    float[] logprobaSimple = new float[sequence.size()];
    for (int i = 0; i < sequence.size(); i++) {
      float[] miniActu = new float[nbrCategories];
      for (int k = 0; k < nbrCategories; k++)
        miniActu[k] = (sequence.get(i))[k];

      sequence.set(i, TOUS_LES_CAS);
      initialisation(indice_densite_initiale);
      logprobaSimple[i] = calculLogprobaSequence(sequence);
      System.out.println("LPT : " + i + "     " + logprobaSimple[i]);
      sequence.set(i, miniActu);
    }
    float[][] correlation;
    correlation = new float[sequence.size()][];
    for (int k1 = 0; k1 < sequence.size(); k1++) {
      float[] miniActu1 = new float[nbrCategories];
      for (int j = 0; j < nbrCategories; j++)
        miniActu1[j] = (sequence.get(k1))[j];
      sequence.set(k1, TOUS_LES_CAS);
      // Triangular storage: pair (k1,k2) with k2>k1 goes to correlation[k1][k2−k1−1], so the last
      // row is empty.
      correlation[k1] = new float[sequence.size() - k1 - 1];
      for (int k2 = k1 + 1; k2 < sequence.size(); k2++) {
        float[] miniActu2 = new float[nbrCategories];
        for (int j = 0; j < nbrCategories; j++)
          miniActu2[j] = (sequence.get(k2))[j];
        sequence.set(k2, TOUS_LES_CAS);
        initialisation(indice_densite_initiale);
        float j1plusj2 = calculLogprobaSequence(sequence);
        // Inclusion–exclusion on log probabilities: full − without k1 − without k2 + without both.
        correlation[k1][k2 - k1 - 1] = logprobaComplete - logprobaSimple[k1] - logprobaSimple[k2]
            + j1plusj2;
        System.out.println(k1 + " " + k2 + "       " + correlation[k1][k2 - k1 - 1]);
        sequence.set(k2, miniActu2);
      }
      sequence.set(k1, miniActu1);
    }

    return correlation;
  }

  public float calculCorrelationT1T2(int indice_densite_initiale, Vector<float[]> sequence, int t_1,
      int t_2) {
    float correlation = 0.0f;
    float enTocar = 0.0f;
    float S_j = 0.0f;
    float S_k = 0.0f;

    // For each category present at t_2, compares the predicted probability of that category after
    // the real prefix (S_j) with the prediction after the prefix where t_1 is blanked (S_k).
    for (int cat = 0; cat < nbrCategories; cat++) {
      if ((sequence.get(t_2))[cat] != 0f) {
        S_j = 0.0f;
        S_k = 0.0f;

        // On tire le premier
        initialisation(indice_densite_initiale);
        for (int i = 0; i < t_2; i++) {
          addObservation(sequence.get(i));
          evolution();
        }
        for (int ff = 0; ff < patterns.length; ff++) {
          S_j += patterns[ff].getProba(cat) * densite[ff];
        }
        // second
        initialisation(indice_densite_initiale);
        for (int i = 0; i < t_2; i++) {
          // Blanking only has an effect when t_1 < t_2, since the loop stops before t_2.
          if (i == t_1)
            addObservation(OBS_PAS_D_INFORMATION);
          else
            addObservation(sequence.get(i));
          evolution();
        }
        for (int ff = 0; ff < patterns.length; ff++) {
          S_k += patterns[ff].getProba(cat) * densite[ff];
        }

        // Normalised difference in [−1, 1]: S_j=0.6 and S_k=0.2 give 0.5. This is weighted by the
        // observation's weight for the category.
        enTocar = (S_j - S_k) / (S_j + S_k);

        correlation += ((sequence.get(t_2))[cat]) * enTocar;

      }
    }
    return correlation;
  }

  public int[] calculCheminOptimum(int indicePremierePos, Vector<float[]> sequence) {
    initialisationViterbi(indicePremierePos, sequence.size());
    for (int i = 0; i < sequence.size(); i++) {
      addObservation(sequence.get(i));
      evolutionViterbi();
    }
    return calculSolutionViterbi();
  }

  /**
   * Viterbi step. From each reached pattern, for each category with nonzero observation, the score
   * is log P + previous score. The maximum at each successor is kept with its back-pointer, and
   * with `>=` later patterns win ties. Observation weights beyond being nonzero are ignored.
   */
  public void evolutionViterbi() {
    float term;
    for (int i = 0; i < patterns.length; i++) {
      if (g_logproba_max[g_t_viterbi][i] < 0f) {// 0 signifie : etat non atteint
        for (int dernier_m = 0; dernier_m < nbrCategories; dernier_m++) {
          if (observation_courante[dernier_m] != 0f) {
            term = (float) Math.log(patterns[i].getProba(dernier_m)) + g_logproba_max[g_t_viterbi][i];
            if (g_logproba_max[g_t_viterbi + 1][patterns[i].getIndicePatronSuivant(dernier_m)] == 0f
                || term >= g_logproba_max[g_t_viterbi + 1][patterns[i]
                    .getIndicePatronSuivant(dernier_m)]) {
              g_logproba_max[g_t_viterbi + 1][patterns[i].getIndicePatronSuivant(dernier_m)] = term;
              g_indice_max[g_t_viterbi + 1][patterns[i].getIndicePatronSuivant(dernier_m)] = i;
            }
          }
        }
      }
    }
    g_t_viterbi++;
  }

  public int[] calculSolutionViterbi() {
    int chemin[] = new int[g_t_viterbi];

    // Picks the best reached final pattern. Unreached entries (0) are skipped unless every entry
    // is 0, in which case pattern 0 is used.
    float max = g_logproba_max[g_t_viterbi][0];
    int cht = 0;
    int indicemm = 0;
    for (int i = 0; i < patterns.length; i++)
      if (g_logproba_max[g_t_viterbi][i] != 0f
          && (max == 0f || g_logproba_max[g_t_viterbi][i] > max)) {
        max = g_logproba_max[g_t_viterbi][i];
        indicemm = i;
      }
    // Backtracks from the end and writes each pattern's last category. `g_t_viterbi` is
    // decremented to 0, so the solution can be read only once per run.
    while (g_t_viterbi > 0) {
      chemin[g_t_viterbi - 1] = patterns[indicemm].getDerniereCategorieIdentifiant();
      indicemm = g_indice_max[g_t_viterbi][indicemm];
      g_t_viterbi--;
    }
    return chemin;
  }

  public float getLogproba() {
    return logproba;
  }

  public float getProba() {
    return (float) (Math.exp(logproba));
  }

  /**
   * Returns the live internal array, which `evolution` overwrites in place.
   */
  public float[] getDensite() {
    return densite;
  }

  public int getIndiceDensiteCasPur() {
    return indice_densite_pur;
  }

  /**
   * Returns the first entry exactly equal to 1, or −1 when the vector is not one-hot.
   */
  public int rechercherIndiceCategorie(float[] vecteurMono) {
    for (int i = 0; i < vecteurMono.length; i++)
      if (vecteurMono[i] == 1f)
        return i;

    return -1;
  }

}
