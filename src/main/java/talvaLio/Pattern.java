/*
 * Holds one pattern: a sequence of category indices (null meaning the unconditioned pattern), a
 * distribution over categories, occurrence counts, per-category links to following patterns and
 * optional agreement data, plus helpers to build, compare and persist such sequences. Sequences
 * grow by appending a category (formerIdentifiant) or prepending one (formerSuffixe), and the
 * suffix tests memeIdentifiant, isReferent and plusCatEndsWith compare them from the right end.
 * Probabilities live either in proba or, for patterns built with a table index, in a TableProba
 * held in an outside Vector and addressed by indiceTableProba. ecrireListePatrons and
 * lireListePatrons share one text layout, so the field order in both must change together.
 */
package talvaLio;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.category.FeaturesDefinition;

import statistiques.Binomiale;

// chaque pattern est constitue d'une sequence de categories (<= a n), d'une proba et d'un nombre d'occurrences
// probaOccupation : nombre d'occurrences du patron rapporte au nombre d'occurrences du patron de longueur n-1 immediatement inferieur

public
class Pattern {

	public static final int I_NON_CONDITIONNE = 0;
	/**
	 * Sentinel for indiceTableProba meaning no TableProba is attached; getTabOccurrences(Vector)
	 * returns null for it.
	 */
	public static final int INDICE_TABLE_PROBA_NULL = -1;
	/**
	 * Values stored in type, set by the last constructor or by setType.
	 */
	public static final int AUTHENTIQUE = 0;
	public static final int PASSERELLE = 1;
	public static final int TRANSITION = 2;
	public static final int A_TRAITER = 3;

	public int identifiant [];
	/**
	 * One entry per category: the index of the pattern reached when that category follows this
	 * one; zero-filled whenever a constructor allocates it.
	 */
	public int indicePatronSuivant [];
	public float proba[];
	public int nbrOccurrences;		// nombre d'occurrences du patron
	/**
	 * Read by calculCIproba, so it must be set (fourth constructor or setTabOccurrences) before
	 * bounds are computed.
	 */
	public int tabOccurrences []; // nombre d'occurences par categorie
	public float probaOccupation;
	/**
	 * Per-category confidence bounds, null until calculCIproba fills them.
	 */
	public float CIinf[];
	public float CIsup[];
	public double risque; // indice de risque
	public boolean laisserZeros = false;	// S'agit-il d'un patron composé de 0 ? Pour ne pas les utiliser dans la suite du programme
	public int indiceTableProba = INDICE_TABLE_PROBA_NULL;
	// 'nul' peut etre utilise pour les algorithmes qui n'utilisent pas l'indice de la table des proba

	public TableAccords table_accords;
	public int type;

	/**
	 * Stores the caller's arrays by reference, so later changes the caller makes to them show
	 * through this pattern.
	 */
	public Pattern ( int e_identifiant [], float e_proba [], int e_indicePatronSuivant[] ) {
		identifiant = e_identifiant;
		proba = e_proba;
		indicePatronSuivant = e_indicePatronSuivant;
	}
	/**
	 * Allocates a zero-filled successor array sized from proba, so proba must not be null here.
	 */
	public Pattern ( int e_identifiant [], float e_proba [], int e_nbrOccurrences ) {
		identifiant = e_identifiant;
		proba = e_proba;
		nbrOccurrences = e_nbrOccurrences;
		indicePatronSuivant = new int[proba.length];
	}
	public Pattern ( int e_identifiant [], float e_proba [], int e_nbrOccurrences, int e_tabOccurrences []) {
		identifiant = e_identifiant;
		proba = e_proba;
		nbrOccurrences = e_nbrOccurrences;
		tabOccurrences = e_tabOccurrences;
		indicePatronSuivant = new int[proba.length];
	}
	/**
	 * Leaves proba null because the distribution is kept in the TableProba at e_indiceTableProba;
	 * indicePatronSuivant stays null until setIndicePatronSuivant, so toString and
	 * ecrireListePatrons need it set first.
	 */
	public Pattern ( int e_identifiant [], int e_indiceTableProba) {
		identifiant = e_identifiant;
		indiceTableProba = e_indiceTableProba;
		indicePatronSuivant = null;
	}
	/**
	 * Sizes the successor array from nbr_categories since no proba array is given to measure.
	 */
	public Pattern ( int e_identifiant [], int nbr_categories, int e_indiceTableProba, int e_type) {
		identifiant = e_identifiant;
		indiceTableProba = e_indiceTableProba;
		type = e_type;
		indicePatronSuivant = new int[nbr_categories];
	}


	public void setIdentifiant ( int e_identifiant [] ) { identifiant = e_identifiant; }
	public void setTableAccords ( TableAccords e_table_accords ) { table_accords = e_table_accords; }
	public void setNbrOccurrences ( int e_nbr ) { nbrOccurrences = e_nbr; }
	public void setProbaOccupation ( float e_proba ) { probaOccupation = e_proba; }
	public float getProbaOccupation ( ) { return probaOccupation; }
	public void setRisque ( double e_risque ) { risque = e_risque; }
	public double getRisque ( ) { return risque; }
	public int[] getTabOccurrences( ) { return tabOccurrences; }
	/**
	 * Fetches the counts from the TableProba at indiceTableProba inside tableaux_proba rather than
	 * from this pattern's own field.
	 */
	public int [] getTabOccurrences( Vector tableaux_proba ) {
		if( indiceTableProba == INDICE_TABLE_PROBA_NULL ) return null;
		else return ((TableProba)tableaux_proba.get( indiceTableProba)).getTabOccurrences();
	}

	public int getIndiceTableProba ( ) { return indiceTableProba; }
	public int getType ( ) { return type; }
	public void setType ( int e_type ) { type = e_type; }
	public void setIndiceTableProba ( int e_indice ) { indiceTableProba = e_indice; }
	public int [] getIdentifiant () { return identifiant; }
	/**
	 * Returns -1 for a null identifiant; for {3,5} it returns 5.
	 */
	public int getDerniereCategorieIdentifiant() {
		if ( identifiant == null) return -1;
		return identifiant[identifiant.length-1];
	}
	public int getPremiereCategorieIdentifiant() {
		if ( identifiant == null) return -1;
		return identifiant[0];
	}
	public int getNbrOccurrences () { return nbrOccurrences; }
	public float [] getCIinf () { return CIinf; }
	public float [] getCIsup () { return CIsup; }
	public void setIndicePatronSuivant ( int e_indicePatronSuivant [] ) { indicePatronSuivant = e_indicePatronSuivant; }
	/**
	 * Builds "<" followed by each index and a '|': {3,5} gives "<3|5|", a null identifiant gives
	 * "<|".
	 */
	public String getStringIdentifiant () {
		if ( identifiant == null) return new String("<|");
		String mot = new String("<");
		for( int i=0; i<identifiant.length; i++) mot += identifiant[i] + "|";
		return mot;
	}
	/**
	 * Same layout, but each index is first turned into its textual category identifier through the
	 * given array.
	 */
	public String getStringIdentifiant ( Categorie categorie[]) {
		if ( identifiant == null) return new String("<|");
		String mot = new String("<");
		for( int i=0; i<identifiant.length; i++) mot += Categorie.calculIdentifiantCategorie ( categorie, identifiant[i]) + "|";
		return mot;
	}
	/**
	 * A null identifiant counts as length 0, the unconditioned pattern.
	 */
	public int getLongueur () {
		if ( identifiant == null) return 0;
		return identifiant.length;
	}
	public float [] getProba () { return proba; }
	public float getProba (int i ) { return proba[i]; }

	public void setProba ( float t [] ) { proba = t; }
	public void setTabOccurrences ( int t [] ) { tabOccurrences = t; }

	public int [] getIndicePatronSuivant () { return indicePatronSuivant; }
	public int getIndicePatronSuivant ( int i ) { return indicePatronSuivant[i]; }

	/**
	 * True only for a non-null identifiant holding exactly one category.
	 */
	static
	public boolean isMonogramme ( Pattern pattern) {
		if ( pattern.getIdentifiant() != null)
			if ( pattern.getIdentifiant().length == 1)
				return true;
		return false;
	}
	static
	public int calculMonogrammeAssocie ( Pattern liste_patrons[], int categorie) {
		for ( int i=0; i<liste_patrons.length; i++) {
			if ( liste_patrons[i].getIdentifiant() != null)
				if ( liste_patrons[i].getIdentifiant().length == 1)
					if ( liste_patrons[i].getIdentifiant()[0] == categorie)
				return i;
		}
		return 0;
	}
	static
	public int[] formerIdentifiant ( Pattern pattern, int nouvelle_categorie) {
		if ( (pattern != null) && (pattern.getIdentifiant() != null)) {
			int identifiant[] = new int[pattern.getIdentifiant().length+1];
			for( int i=0; i<pattern.getIdentifiant().length; i++) identifiant[i] = pattern.getIdentifiant()[i];
			identifiant[identifiant.length-1] = nouvelle_categorie;
			return identifiant;
		}
		else {
			int identifiant[] = new int[1];
			identifiant[0] = nouvelle_categorie;
			return identifiant;
		}
	}
	static
	public int[] formerSuffixe ( int nouvelle_categorie, Pattern pattern) {
		if ( (pattern != null) && (pattern.getIdentifiant() != null)) {
			int identifiant[] = new int[pattern.getIdentifiant().length+1];
			identifiant[0] = nouvelle_categorie;
			for( int i=0; i<pattern.getIdentifiant().length; i++) identifiant[1+i] = pattern.getIdentifiant()[i];
			return identifiant;
		}
		else {
			int identifiant[] = new int[1];
			identifiant[0] = nouvelle_categorie;
			return identifiant;
		}
	}
	/**
	 * Two nulls match and one null alone does not; otherwise the lengths must be equal and every
	 * element equal, compared from the last one back.
	 */
	public boolean memeIdentifiant( int t[]) {
		if ( identifiant == null) {
			if ( t == null) return true;
			else return false;
		}
		else {
			if ( t==null) return false;
		}
		if ( t.length != identifiant.length) return false;

		for ( int i=0; i < identifiant.length; i++) {
			if ( identifiant[identifiant.length-1-i] != t[t.length-1-i]) return false;
		}
		return true;
	}
	/**
	 * True when t is a suffix of identifiant extended by categorie: t must end with categorie and
	 * the rest of t must match the tail of identifiant. With identifiant {4,7} and categorie 2, t
	 * {7,2} and {2} match but {4,2} does not. t must be non-null and non-empty, since its last
	 * element is read first.
	 */
	public boolean plusCatEndsWith ( int categorie, int t[]) {
		if ( categorie != t[t.length-1]) return false;
		if ( identifiant == null) {
			if ( t.length == 1)
				if ( t[0] == categorie) return true;
			return false;
		}
		// A t longer than identifiant plus the one added category cannot be a suffix of the
		// extended sequence.
		if ( (identifiant.length+1) < t.length) return false;
		for ( int i=0; i<(t.length-1); i++) {
			if ( identifiant[identifiant.length-1-i] != t[t.length-2-i])
				return false;
		}
		return true;
	}
	/**
	 * True when this identifiant is a strict suffix of the other pattern's: {7} is referent of
	 * {4,7} but not of {7} or {5,8}. A null identifiant is referent of every pattern, and a
	 * pattern with a null identifiant is referent of none.
	 */
	public boolean isReferent( Pattern pattern) {
		if ( identifiant == null) return true;
		int t[] = pattern.getIdentifiant();
		if ( t == null) return false;
		if ( t.length <= identifiant.length) return false;
		for ( int i=0; i < identifiant.length; i++) {
			if ( identifiant[identifiant.length-1-i] != t[t.length-1-i]) return false;
		}
		return true;
	}
	/**
	 * Same strict-suffix test applied to a raw sequence instead of a pattern.
	 */
	public boolean isReferent( int t[]) {
		if ( identifiant == null) return true;
		if ( t == null) return false;
		if ( t.length <= identifiant.length) return false;
		for ( int i=0; i < identifiant.length; i++) {
			if ( identifiant[identifiant.length-1-i] != t[t.length-1-i]) return false;
		}
		return true;
	}
	/**
	 * Indices separated by tabs with a '|' after the last: {3,5} gives 3, a tab, then 5|.
	 */
	public String toStringIdentifiant () {
		if ( getLongueur() == 0)
			return("NON-CONDITIONNE");
		String mot = new String();
		for( int i=0; i<getLongueur(); i++) {
			if ( i == getLongueur()-1) mot += getIdentifiant()[i] + "|";
			else mot += getIdentifiant()[i] + "\t";
		}
		return mot;
	}
	/**
	 * Produces the length (alone on its line when 0, otherwise followed by the indices), then a
	 * line of probabilities, then a line of successor indices, all tab-separated; proba and
	 * indicePatronSuivant must both be non-null.
	 */
	public String toString () {
		String mot = new String();
// Longueur du patron
		if ( getLongueur() == 0) mot += getLongueur() + "\n";
		else mot += getLongueur() + "\t";
// Identifiants
		for( int i=0; i<getLongueur(); i++) {
			if ( i == getLongueur()-1) mot += getIdentifiant()[i] + "\n";
			else mot += getIdentifiant()[i] + "\t";
		}
// Probabilités
		for( int i=0; i<getProba().length; i++) {
			if ( i == getProba().length-1) mot += getProba()[i] + "\n";
			else mot += getProba()[i] + "\t";
		}
		for( int i=0; i<getIndicePatronSuivant().length; i++) {
			if ( i == getIndicePatronSuivant().length-1) mot += getIndicePatronSuivant()[i] + "\n";
			else mot += getIndicePatronSuivant()[i] + "\t";
		}
		return mot;
	}

	static
	public void ecrireListePatrons ( File repertoire, String nom_fichier, Vector liste_patrons) {
		FileWriter fw_liste_patrons = new FileWriter( 0, repertoire, nom_fichier);
		Pattern pattern;
		// The category count is taken from the first pattern, so the list must be non-empty and
		// every pattern needs at least that many probabilities and successors.
		int nbr_categories = ((Pattern)liste_patrons.get(0)).getProba().length;
		fw_liste_patrons.WriteInteger( liste_patrons.size());
		fw_liste_patrons.WritelnInteger( nbr_categories);
		for( int i=0; i<liste_patrons.size(); i++) {
			pattern = (Pattern)liste_patrons.get(i);
			fw_liste_patrons.WriteInteger( pattern.getNbrOccurrences());
			fw_liste_patrons.WriteFloat( pattern.getProbaOccupation());
			fw_liste_patrons.WriteInteger( pattern.getLongueur());
			for ( int j=0; j<pattern.getLongueur(); j++) fw_liste_patrons.WriteInteger( pattern.getIdentifiant()[j]);
			fw_liste_patrons.WriteEOL();
			for ( int j=0; j<nbr_categories; j++) fw_liste_patrons.WriteFloat( pattern.getProba()[j]);
			fw_liste_patrons.WriteEOL();
			for ( int j=0; j<nbr_categories; j++) fw_liste_patrons.WriteInteger( pattern.getIndicePatronSuivant()[j]);
			fw_liste_patrons.WriteEOL();

			if ( pattern.table_accords != null) {
				fw_liste_patrons.WriteInteger( pattern.table_accords.calculNbrAccords());
				fw_liste_patrons.WriteEOL();
				for ( int j=0; j<nbr_categories; j++) {
					if( pattern.table_accords.informations[j] != null) {
						fw_liste_patrons.WriteInteger( j);
						// The number of pairs written follows proba_accords' length, while
						// lireListePatrons reads FeaturesDefinition.getNbrFeatures() pairs, so the
						// two must be equal.
						for ( int k=0; k<pattern.table_accords.informations[j].proba_accords.length; k++) {
							fw_liste_patrons.WriteInteger( pattern.table_accords.informations[j].position_accords[k]);
							fw_liste_patrons.WriteFloat( pattern.table_accords.informations[j].proba_accords[k]);
						}
						fw_liste_patrons.WriteEOL();
					}
				}
			}
		}
		fw_liste_patrons.close();
	}

	static
	public Pattern[] lireListePatrons ( File repertoire, String nom_fichier) {
		// Reads patterns without agreement tables.
		return lireListePatrons ( repertoire, nom_fichier, false);
	}
	static
	public Pattern[] lireListePatrons ( File repertoire, String nom_fichier, boolean avec_table_accords_) {
		FileReader fr_liste_patrons = new FileReader( 0, repertoire, nom_fichier);
		// The array is sized from the leading pattern count; the next integer is the category
		// count used for every pattern.
		Pattern liste_patrons[] = new Pattern [ fr_liste_patrons.ReadInteger()];
		int nbr_categories = fr_liste_patrons.ReadInteger();
		int nbr_occurrences;
		float proba_occupation;
		int identifiant [] = null;
		float proba [] = null;
		int indicePatronSuivant [] = null;
		int nbr_accords, index_categorie_support;
		float proba_accords[];
		int position_accords[];

		for ( int i=0; i<liste_patrons.length; i++) {
			nbr_occurrences = fr_liste_patrons.ReadInteger();
			proba_occupation = fr_liste_patrons.ReadFloat();
// Identifiant
			identifiant = new int[fr_liste_patrons.ReadInteger()];
			// A stored length of 0 becomes a null identifiant, matching how getLongueur and the
			// writer treat the unconditioned pattern.
			if ( identifiant.length == 0) identifiant = null;
			else for ( int j=0; j<identifiant.length; j++) identifiant[j] = fr_liste_patrons.ReadInteger();
// Probas
			proba = new float[nbr_categories];
			for ( int j=0; j<proba.length; j++) proba[j] = fr_liste_patrons.ReadFloat();
			indicePatronSuivant = new int[nbr_categories];
			for ( int j=0; j<indicePatronSuivant.length; j++) indicePatronSuivant[j] = fr_liste_patrons.ReadInteger();
			// Uses the constructor that keeps the freshly read arrays as they are.
			liste_patrons[i] = new Pattern( identifiant, proba, indicePatronSuivant);
			liste_patrons[i].setNbrOccurrences( nbr_occurrences);
			liste_patrons[i].setProbaOccupation( proba_occupation);

			// Expects an agreement count after every pattern, so this flag suits only files whose
			// patterns all carried a table when written.
			if ( avec_table_accords_ ) {
				TableAccords table_accords_ = new TableAccords( nbr_categories);
				nbr_accords = fr_liste_patrons.ReadInteger();
				if ( nbr_accords > 0) {
					for( int j=0; j<nbr_accords; j++) {
						index_categorie_support = fr_liste_patrons.ReadInteger();
						proba_accords = new float [ FeaturesDefinition.getNbrFeatures()];
						position_accords = new int [ FeaturesDefinition.getNbrFeatures()];
						for( int k=0; k<proba_accords.length; k++) {
							position_accords[k] = fr_liste_patrons.ReadInteger();
							proba_accords[k] = fr_liste_patrons.ReadFloat();
						}
						// A category index read twice replaces the earlier entry.
						table_accords_.informations[ index_categorie_support] = new InformationAccords();
						table_accords_.informations[ index_categorie_support].position_accords = position_accords;
						table_accords_.informations[ index_categorie_support].proba_accords = proba_accords;

					}
				}
				// A count of 0 still attaches a table, with every entry null.
				liste_patrons[i].setTableAccords( table_accords_);
			}
		}

		fr_liste_patrons.close();
		return liste_patrons;
	}

	static
	public int getNbrCategories( Pattern liste_patrons[]) {
		if ( (liste_patrons == null) || (liste_patrons.length == 0)) return 0;
		return liste_patrons[0].getProba().length;
	}
	public int getNbrCategories() {
		return getProba().length;
	}
	/**
	 * Shannon entropy with the natural logarithm, skipping zero probabilities since their term
	 * counts as 0: {0.5,0.5,0} gives ln 2, about 0.693.
	 */
	public float calculEntropie( ) {
		float entropie = (float)0.0;
		for( int i=0; i<getNbrCategories(); i++)
			if ( proba[i] != (float)0.0) entropie += -proba[i]*(float)Math.log(proba[i]);
		return entropie;
	}
	/**
	 * Compares probabilities by exact float equality over this pattern's category count; the other
	 * pattern needs at least as many.
	 */
	public boolean memeDistributionObservation( Pattern pattern) {
		for( int i=0; i<getNbrCategories(); i++)
			if ( proba[i] != pattern.getProba( i)) return false;
		return true;
	}
	/**
	 * Divides by ln of the category count, the maximum entropy, so a uniform distribution gives 1:
	 * {0.5,0.5,0} gives 0.693/1.099, about 0.63.
	 */
	public float calculEntropieNormalisee( ) {
		return calculEntropie( ) / (float)Math.log((double)getNbrCategories());
	}
	public float calculEntropieMaximale( ) {
		return (float)Math.log((double)getNbrCategories());
	}
	/**
	 * Recreates both bound arrays and fills one lower and one upper bound per category from the
	 * total occurrences and that category's count through Binomiale with the two risk levels;
	 * proba and tabOccurrences must both be set.
	 */
	public void calculCIproba( double alpha_inf, double alpha_sup) {
		CIinf = new float[getNbrCategories()];
		CIsup = new float[getNbrCategories()];
		for ( int i=0; i<getNbrCategories(); i++) {
			CIinf[i] = (float)Binomiale.confidenceLevelLeft( nbrOccurrences, tabOccurrences[i], alpha_inf, alpha_sup);
			CIsup[i] = (float)Binomiale.confidenceLevelRight( nbrOccurrences, tabOccurrences[i], alpha_inf, alpha_sup);
		}
	}
	public boolean laisserZeros( ) {
		return laisserZeros;
	}
	public void setLaisserZeros( boolean laisserZeros_) {
		laisserZeros = laisserZeros_;
	}
}
