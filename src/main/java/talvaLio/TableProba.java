/*
 * Holds a distribution over categories together with its total occurrences and per-category
 * counts, and derives entropy and per-category confidence bounds from them; a Pattern reaches one
 * through its indiceTableProba. The constructor leaves proba null, so setProba must come before
 * any method using the category count, which is taken from proba's length.
 */
package talvaLio;

import statistiques.Binomiale;

/**
nbrOccurrences: part de l'effectif pour le patron
tabOccurrences: info pour chaque categorie
**/

public
class TableProba {
	public float proba[];
	public int nbrOccurrences;		// nombre d'occurrences du patron
	public int tabOccurrences []; // nombre d'occurences par categorie
	public float CIinf[];
	public float CIsup[];
	
	public TableProba ( int e_nbrOccurrences, int e_tabOccurrences []) {
		nbrOccurrences = e_nbrOccurrences;
		tabOccurrences = e_tabOccurrences;
	}
	public void setNbrOccurrences ( int e_nbr) { nbrOccurrences = e_nbr; }
	public int [] getTabOccurrences () { return tabOccurrences; }
	public int getNbrOccurrences () { return nbrOccurrences; }
	public float [] getCIinf () { return CIinf; }
	public float [] getCIsup () { return CIsup; }

	public float [] getProba () { return proba; }
	public float getProba (int i ) { return proba[i]; }

	public void setProba ( float t [] ) { proba = t; }

	public int getNbrCategories() {
		return getProba().length;
	}
	/**
	 * Natural-log Shannon entropy that skips zero probabilities, the same computation as in
	 * Pattern.
	 */
	public float calculEntropie( ) {
		float entropie = (float)0.0;
		for( int i=0; i<getNbrCategories(); i++)
			if ( proba[i] != (float)0.0) entropie += -proba[i]*(float)Math.log(proba[i]);
		return entropie;
	}
	public boolean memeDistributionObservation( Pattern pattern) {
		for( int i=0; i<getNbrCategories(); i++)
			if ( proba[i] != pattern.getProba( i)) return false;
		return true;
	}
	public float calculEntropieNormalisee( ) {
		return calculEntropie( ) / (float)Math.log((double)getNbrCategories());
	}
	public float calculEntropieMaximale( ) {
		return (float)Math.log((double)getNbrCategories());
	}
	/**
	 * Bounds come from nbrOccurrences and each tabOccurrences[i] through Binomiale; tabOccurrences
	 * needs at least as many entries as proba.
	 */
	public void calculCIproba( double alpha_inf, double alpha_sup) {
		CIinf = new float[getNbrCategories()];
		CIsup = new float[getNbrCategories()];
		for ( int i=0; i<getNbrCategories(); i++) {
			CIinf[i] = (float)Binomiale.confidenceLevelLeft( nbrOccurrences, tabOccurrences[i], alpha_inf, alpha_sup);
			CIsup[i] = (float)Binomiale.confidenceLevelRight( nbrOccurrences, tabOccurrences[i], alpha_inf, alpha_sup);
		}
	}
}
