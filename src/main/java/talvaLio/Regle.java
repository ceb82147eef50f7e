/*
 * Holds one rule as an ordered list of textual category identifiers and converts it to category
 * indices, either through a Categorie array or through the CategoriesDefinition set on it. Static
 * helpers handle rules as int[] index sequences: a suffix test, appending one index, and reading
 * or writing lists of them in a numeric text layout or in a defRules XML document. The XML readers
 * parse with DefRulesParser and map each parsed Regle to its index sequence, so every reader
 * returns a Vector of int[], the same shape the writers take.
 */
package talvaLio;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.category.CategoriesDefinition;

public
class Regle {

	/**
	 * Category identifiers in rule order, filled by addCategorie.
	 */
	public Vector identifiants;
	public CategoriesDefinition categories_definition;

	public Regle( ) {
		identifiants = new Vector();
	}
	public void addCategorie( String categorie) {
		identifiants.add( categorie);
	}
	public String getIdentifiant( int position) {
		return (String)identifiants.get( position);
	}
	/**
	 * Maps each identifier with Categorie.calculIndiceCategorie, giving one index per identifier
	 * in the same order.
	 */
	public int[] getIndicesSequence( Categorie liste_categories[]) {
		int indices_sequence [] = new int [ identifiants.size()];
		for ( int i=0; i<identifiants.size(); i++)
			indices_sequence[i] = Categorie.calculIndiceCategorie( liste_categories, (String)identifiants.get( i));
		return indices_sequence;
	}
	/**
	 * Requires categories_definition to be set through setCategoriesDefinition beforehand.
	 */
	public int[] getIndicesSequence( ) {
		int indices_sequence [] = new int [ identifiants.size()];
		for ( int i=0; i<identifiants.size(); i++)
			indices_sequence[i] = categories_definition.computeIndexFromId((String)identifiants.get( i));
		return indices_sequence;
	}
	public int getTailleSequence( ) {
		return identifiants.size();
	}
	/**
	 * True when sequence_courte is a suffix of sequence_longue, compared from the last element
	 * back: {1,2,3} ends with {2,3} but not with {1,2}. A null on either side gives false; an
	 * empty short sequence gives true.
	 */
	public static boolean endsWith( int sequence_longue[], int sequence_courte[]) {
		if ( sequence_courte == null) return false;
		if ( sequence_longue == null) return false;
		if ( sequence_courte.length > sequence_longue.length) return false;
		for( int i = 0; i < sequence_courte.length; i++) {
			if ( sequence_courte[sequence_courte.length-1-i] != sequence_longue[sequence_longue.length-1-i])
				return false;
		}
		return true;
	}
	/**
	 * Returns a new array with nouvel_indice appended: {4,9} with 2 gives {4,9,2}; null indices
	 * give {2}.
	 */
	public static int [] indicesRegle( int indices[], int nouvel_indice) {
		int nouveaux_indices[] = null;
		if ( indices == null) {
			nouveaux_indices = new int[1];
			nouveaux_indices[0] = nouvel_indice;
		}
		else {
			nouveaux_indices = new int [ indices.length+1];
			for( int i=0; i<indices.length; i++) nouveaux_indices[i] = indices[i];
			nouveaux_indices[indices.length] = nouvel_indice;
		}
		return nouveaux_indices;
	}

	/**
	 * Layout is the rule count on its own line, then one line per rule holding its length followed
	 * by its indices, which is what lireListeReglesIndice reads back; each Vector element must be
	 * an int[].
	 */
	public static
	void ecrireListeReglesIndice( File e_repertoire, String e_nom_fichier, Vector liste_regles) {
/*************************************************************************/
// ecriture de la liste des regles sous la forme d'indices de categories //
/*************************************************************************/
		FileWriter fw_regles = new FileWriter( 0, e_repertoire, e_nom_fichier);
		int[] indices_sequence;
		fw_regles.WritelnInteger( liste_regles.size());
		for( int i=0; i<liste_regles.size(); i++) {
			indices_sequence = (int[])liste_regles.get( i);
			fw_regles.WriteInteger( indices_sequence.length);
			for( int j=0; j<indices_sequence.length; j++) fw_regles.WriteInteger( indices_sequence[ j]);
			fw_regles.WriteEOL();
		}
		fw_regles.close();
	}
	/**
	 * Writes a defRules XML document with one rule element per int[] and one category element per
	 * index, converting each index back to its textual identifier through liste_categories.
	 */
	public static
	void ecrireListeRegles( File e_repertoire, String e_nom_fichier, Vector liste_regles, Categorie liste_categories []) {
/**********************************************************************************************************/
// ecriture de la liste des regles sous la forme d'identifiants de categories textuels respectant le LTHE //
/**********************************************************************************************************/
		FileWriter fw_regles = new FileWriter( 0, e_repertoire, e_nom_fichier);
		int[] indices_sequence;
		fw_regles.WritelnString( new String("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" +
			"<!DOCTYPE defRules SYSTEM \"defRules.dtd\">\n" +
			"<?xml-stylesheet type=\"text/xsl\" href=\"defRules.xsl\"?>\n\n" +
			"<defRules label=\"Règles d'exclusion observées\" comment=\"Fichier créé automatiquement par apprentissage | version 1.0\" type=\"??\">"));
		fw_regles.WritelnString( "");
		for( int i=0; i<liste_regles.size(); i++) {
			fw_regles.WritelnString( new String("	<rule id=\"Exclusion\" comment=\"\">"));
			indices_sequence = (int[])liste_regles.get( i);
			for( int j=0; j<indices_sequence.length; j++) fw_regles.WritelnString( new String("		<category id=\"" +
				Categorie.calculIdentifiantCategorie( liste_categories, indices_sequence[ j]) + "\"> </category>"));
			fw_regles.WritelnString( new String("	</rule>"));
		}
		fw_regles.WritelnString( new String("</defRules>"));
		fw_regles.close();
	}
	/**
	 * Reads the numeric layout of ecrireListeReglesIndice, giving one int[] per rule in file
	 * order.
	 */
	public static
	Vector lireListeReglesIndice( File e_repertoire, String e_nom_fichier) {
/*************************************************************************/
// lecture de la liste des regles sous la forme d'indices de categories //
/*************************************************************************/
		FileReader fr_regles = new FileReader( 0, e_repertoire, e_nom_fichier);
		Vector liste_regles = new Vector();
		int nbr_regles = fr_regles.ReadInteger();
		int indices_sequence[];
		for( int i=0; i<nbr_regles; i++) {
			indices_sequence = new int[ fr_regles.ReadInteger()];
			for( int j=0; j<indices_sequence.length; j++) indices_sequence[j] = fr_regles.ReadInteger();
			liste_regles.add( indices_sequence);
		}
		fr_regles.close();
		return liste_regles;
	}
	public static
	Vector lireListeRegles( File e_repertoire, String e_nom_fichier, Categorie liste_categories []) {
/****************************************************************************************************************/
// lecture de la liste des regles sous la forme d'indices de categories a partir d'un fichier LTHE respectant la
// norme XML
/****************************************************************************************************************/
		Vector liste_regles = new Vector();
		// A parse failure is printed to standard output and rethrown.
		DefRulesParser sp = new DefRulesParser();
		try {
			sp.parse( e_repertoire, e_nom_fichier);
		} catch (Exception e) {
			System.out.println(e);
			throw new RuntimeException(e);
		}
		// Each parsed Regle is converted to indices through liste_categories before being added.
		Vector vecteur_regles = sp.getListeRegles();
		Regle regles [] = new Regle [ vecteur_regles.size()];
		for( int i=0; i<vecteur_regles.size(); i++) {
			regles[i] = (Regle) vecteur_regles.get( i);
			liste_regles.add( regles[i].getIndicesSequence( liste_categories));
		}
		return liste_regles;
	}
	/**
	 * Same as the reader above, except that each parsed Regle converts itself through its own
	 * categories_definition, which must already be set on it.
	 */
	public static
	Vector lireListeRegles( File e_repertoire, String e_nom_fichier) {
// pour categories_definition deja initialise
		Vector liste_regles = new Vector();
		DefRulesParser sp = new DefRulesParser();
		try {
			sp.parse( e_repertoire, e_nom_fichier);
		} catch (Exception e) {
			System.out.println(e);
			throw new RuntimeException(e);
		}
		Vector vecteur_regles = sp.getListeRegles();
		Regle regles [] = new Regle [ vecteur_regles.size()];
		for( int i=0; i<vecteur_regles.size(); i++) {
			regles[i] = (Regle) vecteur_regles.get( i);
			liste_regles.add( regles[i].getIndicesSequence( ));
		}
		return liste_regles;
	}
	public void setCategoriesDefinition( CategoriesDefinition e_categories_definition) {
		categories_definition =  e_categories_definition;
	}
}
